/* Stand-in for the host: the lines of an invoice. */
package psdi.app.invoice;

import psdi.mbo.MboSetRemote;

public interface InvoiceLineSetRemote extends MboSetRemote
{
}
