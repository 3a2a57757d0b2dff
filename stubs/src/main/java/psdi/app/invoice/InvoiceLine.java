/* Stand-in for the host: an invoice line record. */
package psdi.app.invoice;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class InvoiceLine extends Mbo implements InvoiceLineRemote
{
	public boolean getIssue()
	{
		return getBoolean("ISSUE");
	}

	/**
	 * Adds one INVOICETRANS record through this line for each non-zero amount; they are written
	 * when the line's set is saved.
	 */
	public void createTransactionsAfterAppr(double currencyVariance, double priceVariance) throws MXException, RemoteException
	{
		addTransaction("CURVAR", currencyVariance);
		addTransaction("PRICEVAR", priceVariance);
	}

	private void addTransaction(String transType, double amount) throws MXException, RemoteException
	{
		if (amount == 0)
			return;
		MboSetRemote transSet = getMboSet("INVOICETRANS");
		MboRemote trans = transSet.add();
		trans.setValue("INVOICENUM", getString("INVOICENUM"), 11L);
		trans.setValue("INVOICELINENUM", getString("INVOICELINENUM"), 11L);
		trans.setValue("SITEID", getString("SITEID"), 11L);
		trans.setValue("ORGID", getString("ORGID"), 11L);
		trans.setValue("TRANSTYPE", transType, 11L);
		trans.setValue("LINECOST", amount, 11L);
		trans.setValue("TRANSDATE", new Date(), 11L);
	}
}
