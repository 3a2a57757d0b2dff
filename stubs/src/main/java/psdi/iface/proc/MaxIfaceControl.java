/*
 * Stand-in for the host: the integration controls of the external systems, one IFACECONTROL row
 * per value; VALUE is the internal value, EXTVALUE the external one of a cross-reference control.
 */
package psdi.iface.proc;

import java.util.ArrayList;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class MaxIfaceControl
{
	private static final MaxIfaceControl ifaceControl = new MaxIfaceControl();

	public static MaxIfaceControl getIfaceControl()
	{
		return ifaceControl;
	}

	private List<String[]> rows(String extSystem, String control) throws MXException
	{
		return MicUtil.query("SELECT VALUE, EXTVALUE, ORGID, SITEID FROM IFACECONTROL WHERE EXTSYSNAME = ? AND CONTROL = ? ORDER BY _ROWID_", extSystem, control);
	}

	public String getValueControl(String extSystem, String control) throws MXException
	{
		return getValueControl(extSystem, control, null, null);
	}

	public String getValueControl(String extSystem, String control, String orgID, String siteID) throws MXException
	{
		List<String> values = getListControl(extSystem, control, orgID, siteID);
		return values.isEmpty() ? null : values.get(0);
	}

	public boolean isControlTrue(String extSystem, String control) throws MXException
	{
		return isControlTrue(extSystem, control, null, null);
	}

	public boolean isControlTrue(String extSystem, String control, String orgID, String siteID) throws MXException
	{
		return MXFormat.stringToBoolean(getValueControl(extSystem, control, orgID, siteID));
	}

	public List getListControl(String extSystem, String control) throws MXException
	{
		return getListControl(extSystem, control, null, null);
	}

	public List<String> getListControl(String extSystem, String control, String orgID, String siteID) throws MXException
	{
		List<String> values = new ArrayList<String>();
		for (String[] row : MicUtil.mostSpecific(rows(extSystem, control), orgID, siteID))
			values.add(row[0]);
		return values;
	}

	/** The rows that map the value: from the internal value when fromMaximo, else from the external one. */
	private List<String[]> xref(String extSystem, String control, String orgID, String siteID, String value, boolean fromMaximo) throws MXException
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows(extSystem, control))
			if (value != null && value.equals(row[fromMaximo ? 0 : 1]))
				found.add(row);
		return MicUtil.mostSpecific(found, orgID, siteID);
	}

	public String getXREFControlValue(String extSystem, String control, String orgID, String siteID, String value, boolean fromMaximo) throws MXException
	{
		List<String[]> found = xref(extSystem, control, orgID, siteID, value, fromMaximo);
		return found.isEmpty() ? value : found.get(0)[fromMaximo ? 1 : 0];
	}

	public boolean doesXREFExist(String extSystem, String control, String orgID, String siteID, String value, boolean fromMaximo) throws MXException
	{
		return !xref(extSystem, control, orgID, siteID, value, fromMaximo).isEmpty();
	}

	public List getXREFControlValues(String extSystem, String control) throws MXException
	{
		List<String> values = new ArrayList<String>();
		for (String[] row : rows(extSystem, control))
			if (!values.contains(row[0]))
				values.add(row[0]);
		return values;
	}

	public List getXREFControl(String extSystem, String control, String value, boolean fromMaximo) throws MXException
	{
		List<String> values = new ArrayList<String>();
		for (String[] row : xref(extSystem, control, null, null, value, fromMaximo))
			values.add(row[fromMaximo ? 1 : 0]);
		return values;
	}

	public boolean isControlExists(String extSystem, String control) throws MXException
	{
		return !rows(extSystem, control).isEmpty();
	}
}
