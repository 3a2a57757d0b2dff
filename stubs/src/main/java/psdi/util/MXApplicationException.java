/* Stand-in for the host: an application error named by group and key. */
package psdi.util;

public class MXApplicationException extends MXException
{
	public MXApplicationException(String group, String key)
	{
		super(group, key, null);
	}

	public MXApplicationException(String group, String key, String[] params)
	{
		super(group, key, params);
	}
}
