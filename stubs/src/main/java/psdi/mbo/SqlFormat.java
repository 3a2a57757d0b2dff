/* Stand-in for the host: puts values into a where clause as quoted SQL literals. */
package psdi.mbo;

import java.util.TreeMap;

import psdi.security.UserInfo;

public class SqlFormat
{
	private final String clause;
	private final TreeMap<Integer, String> values = new TreeMap<Integer, String>();

	public SqlFormat(UserInfo userInfo, String clause)
	{
		this(clause);
	}

	public SqlFormat(String clause)
	{
		this.clause = clause;
	}

	public void setObject(int position, String object, String attribute, String value)
	{
		values.put(position, value);
	}

	public String format()
	{
		String result = clause;
		// the highest position first, so that :1 does not replace the start of :10
		for (Integer position : values.descendingKeySet()) {
			String value = values.get(position);
			String literal = value == null ? "null" : "'" + value.replace("'", "''") + "'";
			result = result.replace(":" + position, literal);
		}
		return result;
	}
}
