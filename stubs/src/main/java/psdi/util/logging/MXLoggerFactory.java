/* Stand-in for the host: hands out named loggers. */
package psdi.util.logging;

public class MXLoggerFactory
{
	public static MXLogger getLogger(String name)
	{
		return new MXLogger(name);
	}
}
