/* Stand-in for the host: one row of a table of the H2 database. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Keeps each row's columns in a map that is written only when its set saves; unlike the host,
 * where setValue honours its flags and runs the object's field validation and actions, every
 * setValue here ignores the flags and only stores the value, and delete only marks the row.
 */
public class Mbo implements MboRemote
{
	private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	MboSet set;
	Long rowId;
	boolean isNew;
	boolean toDelete;
	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	final Set<String> changed = new LinkedHashSet<String>();
	private final Map<String, MboSet> related = new HashMap<String, MboSet>();

	public String getName() { return set.getName(); }

	public MboRemote getOwner() { return set.getOwner(); }

	public MboSetRemote getThisMboSet() { return set; }

	/** The columns of this record, in table order; the start builds messages from them. */
	public Map<String, Object> getValues() { return values; }

	public String getString(String attribute)
	{
		Object value = values.get(attribute.toUpperCase());
		if (value == null)
			return "";
		if (value instanceof Date)
			return MicUtil.dateToJmigString((Date) value);
		return value.toString();
	}

	public double getDouble(String attribute) throws MXException
	{
		Object value = values.get(attribute.toUpperCase());
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return isNull(attribute) ? 0 : MXFormat.stringToDouble(value.toString());
	}

	public boolean getBoolean(String attribute)
	{
		return MXFormat.stringToBoolean(getString(attribute));
	}

	public boolean isNull(String attribute)
	{
		return getString(attribute).isEmpty();
	}

	private void set(String attribute, Object value)
	{
		attribute = attribute.toUpperCase();
		values.put(attribute, value);
		changed.add(attribute);
	}

	public void setValue(String attribute, String value, long flags) { set(attribute, value); }

	public void setValue(String attribute, double value, long flags) { set(attribute, value); }

	public void setValue(String attribute, boolean value, long flags) { set(attribute, value ? 1 : 0); }

	public void setValue(String attribute, Date value, long flags)
	{
		set(attribute, value == null ? null : new Timestamp(value.getTime()));
	}

	public void setValueNull(String attribute, long flags) { set(attribute, null); }

	public void delete(long flags) { toDelete = true; }

	/**
	 * The child set of a relationship of the RELATIONSHIP table, its where clause bound from this
	 * record; it joins the transaction of this record's set.
	 */
	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException
	{
		String key = relationship.toUpperCase();
		MboSet child = related.get(key);
		if (child != null)
			return child;
		String sql = "SELECT CHILD, WHERECLAUSE FROM RELATIONSHIP WHERE PARENT = ? AND NAME = ?";
		try (PreparedStatement st = MboSet.connection().prepareStatement(sql)) {
			st.setString(1, getName());
			st.setString(2, key);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next())
					throw new MXApplicationException("system", "norelationship", new String[] {getName(), key});
				child = MboSet.create(rs.getString(1), set.getUserInfo(), this);
				Matcher m = BIND.matcher(rs.getString(2));
				List<Object> params = new ArrayList<Object>();
				while (m.find())
					params.add(values.get(m.group(1).toUpperCase()));
				child.setWhere(m.replaceAll("?"), params.toArray());
			}
		} catch (SQLException e) {
			throw MboSet.sqlError(e);
		}
		if (set.getMXTransaction() != null)
			child.setMXTransaction(set.getMXTransaction());
		related.put(key, child);
		return child;
	}
}
