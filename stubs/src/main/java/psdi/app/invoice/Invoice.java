/* Stand-in for the host: an invoice record. */
package psdi.app.invoice;

import psdi.mbo.Mbo;

public class Invoice extends Mbo implements InvoiceRemote
{
}
