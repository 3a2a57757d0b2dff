/* Stand-in for the host: a purchase order line record. */
package psdi.app.po;

import psdi.mbo.Mbo;

public class POLine extends Mbo implements POLineRemote
{
	public boolean isInspectionRequired()
	{
		return getBoolean("INSPECTIONREQUIRED");
	}
}
