/* Stand-in for the host: an invoice line. */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface InvoiceLineRemote extends MboRemote
{
	boolean getIssue() throws MXException, RemoteException;
}
