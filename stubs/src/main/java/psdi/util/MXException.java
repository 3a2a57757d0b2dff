/* Stand-in for the host: the checked exception of the asset-management server. */
package psdi.util;

public class MXException extends Exception
{
	private final String group;
	private final String key;
	private final String[] params;

	public MXException(String group, String key, String[] params)
	{
		super(group + "#" + key + (params == null ? "" : " " + java.util.Arrays.toString(params)));
		this.group = group;
		this.key = key;
		this.params = params;
	}

	public String getErrorGroup() { return group; }

	public String getErrorKey() { return key; }

	public String[] getParameters() { return params; }
}
