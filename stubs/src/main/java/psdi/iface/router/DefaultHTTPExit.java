/* Stand-in for the host: the HTTP exit whose URL properties a subclass gives. */
package psdi.iface.router;

import java.util.HashMap;
import java.util.Map;

public class DefaultHTTPExit
{
	public Map getURLProperties(Map map, byte[] data, Map message)
	{
		return new HashMap();
	}
}
