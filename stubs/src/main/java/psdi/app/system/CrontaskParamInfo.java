/* Stand-in for the host: name, description and default of a cron task parameter. */
package psdi.app.system;

public class CrontaskParamInfo
{
	private String name;
	private String description;
	private String defaultValue;

	public void setName(String name) { this.name = name; }

	public String getName() { return name; }

	public void setDescription(String description) { this.description = description; }

	public void setDefault(String defaultValue) { this.defaultValue = defaultValue; }

	public String getDefault() { return defaultValue; }
}
