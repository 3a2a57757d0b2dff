/* Stand-in for the host: an invoice. */
package psdi.app.invoice;

import psdi.mbo.MboRemote;

public interface InvoiceRemote extends MboRemote
{
}
