/* Stand-in for the host: the integration logger, the host's date string and the synonym domains. */
package psdi.iface.mic;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MicUtil
{
	public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("integration");

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	public static String dateToJmigString(Date date)
	{
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static Date jmigStringToDateTime(String date) throws MXException
	{
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException | NullPointerException e) {
			throw new MXException("system", "invaliddate", new String[] {date});
		}
	}

	/** The external value of an internal value of a synonym domain, the default row first. */
	public static String getExternalValueList(String domainID, String maxValue, String siteID, String orgID) throws MXException
	{
		List<String[]> rows = mostSpecific(query("SELECT VALUE, DEFAULTS, ORGID, SITEID FROM SYNONYMDOMAIN WHERE DOMAINID = ? AND MAXVALUE = ? ORDER BY DEFAULTS DESC, _ROWID_",
				domainID, maxValue), orgID, siteID);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** The internal value of an external value of a synonym domain. */
	public static String getInternalValueList(String domainID, String value) throws MXException
	{
		List<String[]> rows = query("SELECT MAXVALUE FROM SYNONYMDOMAIN WHERE DOMAINID = ? AND VALUE = ?", domainID, value);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** The rows of the org and site, else of the org alone, else the global rows; columns 2 and 3 are ORGID and SITEID. */
	public static List<String[]> mostSpecific(List<String[]> rows, String orgID, String siteID)
	{
		for (int level = 0; level < 3; level++) {
			List<String[]> found = new ArrayList<String[]>();
			for (String[] row : rows) {
				boolean match = level == 0 ? orgID != null && siteID != null && orgID.equals(row[2]) && siteID.equals(row[3])
						: level == 1 ? orgID != null && orgID.equals(row[2]) && row[3] == null
						: row[2] == null && row[3] == null;
				if (match)
					found.add(row);
			}
			if (!found.isEmpty())
				return found;
		}
		return new ArrayList<String[]>();
	}

	/** Runs a query of the host's own tables with its values as parameters. */
	public static List<String[]> query(String sql, Object... params) throws MXException
	{
		List<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			try (ResultSet rs = st.executeQuery()) {
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new MXApplicationException("system", "sql", new String[] {e.getMessage()});
		}
		return rows;
	}
}
