/* Stand-in for the host: the set of invoice line records. */
package psdi.app.invoice;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.security.UserInfo;

public class InvoiceLineSet extends MboSet implements InvoiceLineSetRemote
{
	public InvoiceLineSet(String name, UserInfo userInfo, Mbo owner)
	{
		super(name, userInfo, owner);
	}
}
