package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.app.invoice.InvoiceLine;
import psdi.app.invoice.InvoiceLineSetRemote;
import psdi.app.invoice.InvoiceRemote;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
  * Inbound Invoice Variance for SAP 47
  */
public class InvoiceVarInExt extends ERPInExt
{  
  /**
   * Extended Inbound processing
   * Creates the variances for all invoice lines and then skips the transaction
   *
   * @param erData StructureData
   * @return never returns normally
   * @exception MXException always thrown to skip the transaction, or thrown by invoked methods
   * @exception RemoteException required
   */
  public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("Entering InvoiceVarInExt:setDataIn");
    // irData is the namespace-switched structure itself, walked object by object and line by line.
    StructureData irData = setMaximoNamespace(erData); // switch to use PSDI.xxxx namespace
    
    do {
      List allLines = irData.getChildrenData("INVOICELINE");
      if (!allLines.isEmpty())
      {
        for (int i = 0, linesSize = allLines.size(); i < linesSize; i++)
        {
          irData.setAsCurrent(allLines, i);
          createVariance(irData);
          irData.setParentAsCurrent();          
        } 
      }
    } while (irData.moveToNextIntObject());
    
    integrationLogger.debug("Leaving InvoiceVarInExt:setDataIn");
    // The exception is always thrown after all variances are created, so no structure is ever
    // passed on for normal inbound processing.
    throw new MXApplicationException("iface", "skip_transaction");
  }
  

  /**
   * Create variance if requested from SAP
   *
   * @param irData StructureData
   * @exception MXException thrown by invoked methids
   * @exception RemoteException required
   */
  private void createVariance(StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("InvoiceVarInExt:createVariance");

    //use the invoice ORGID for PO number and invoice number validation
    String orgID = getXREFControl("SAPORGID", irData.getParentData("ORGID"), false);
    String siteID = getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false);
    String poNum = getPONumIn(irData.getCurrentData("PONUM"), irData.getCurrentData("MX5PO"), orgID, siteID);
    String poLineNum = removeLeadingZero(irData.getCurrentData("POLINENUM")); 

    MboSetRemote poLineSet = getMboSet("POLINE");
    SqlFormat sqfPoLine = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
    sqfPoLine.setObject(1, "POLINE", "PONUM", poNum);
    sqfPoLine.setObject(2, "POLINE", "POLINENUM", poLineNum);
    sqfPoLine.setObject(3, "POLINE", "TOSITEID", siteID);
    poLineSet.setWhere(sqfPoLine.format());
    if (poLineSet.isEmpty())
    {
      String[] params = {poNum, poLineNum}; 
      throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
    }
    MboRemote poLine = poLineSet.moveFirst();
    // Only the PO line site is read before the set is closed; poLine is still read for
    // SAP_RECV_REQ further down.
    String poLineSiteID = poLine.getString("SITEID");
    poLineSet.close(); //release the line after acquiring the siteid
    
    if (debugEnabled)
    {
      integrationLogger.debug( "InvoiceVarInExt: SITEID from POLINE=" + poLineSiteID);
    }
    
    SqlFormat sqfInvoice = new SqlFormat(getUserInfo(), "invoicenum = :1 and siteid = :2");
    sqfInvoice.setObject(1, "INVOICE", "INVOICENUM", irData.getParentData("INVOICENUM"));
    // The invoice is searched at the PO line's site, not the site sent in the message.
    sqfInvoice.setObject(2, "INVOICE", "SITEID", poLineSiteID);
    MboSetRemote invoiceSet = getMboSet("INVOICE");
    invoiceSet.setWhere(sqfInvoice.format());           
    invoiceSet.reset();
    // If no invoice matches, nothing is created and the line is silently passed over.
    if (!invoiceSet.isEmpty())
    {
      InvoiceRemote invoice = (InvoiceRemote)invoiceSet.moveFirst();
      SqlFormat sqfInvoiceLine = new SqlFormat(getUserInfo(), "invoicenum = :1 and siteid = :2 and ponum = :3 and polinenum = :4");
      sqfInvoiceLine.setObject(1, "INVOICELINE", "INVOICENUM", irData.getParentData("INVOICENUM"));
      sqfInvoiceLine.setObject(2, "INVOICELINE", "SITEID", poLineSiteID);
      sqfInvoiceLine.setObject(3, "INVOICELINE", "PONUM", poNum);
      sqfInvoiceLine.setObject(4, "INVOICELINE", "POLINENUM", poLineNum);
      
      InvoiceLineSetRemote invoiceLineSet = (InvoiceLineSetRemote)invoice.getMboSet("INVOICELINE");
      invoiceLineSet.setWhere(sqfInvoiceLine.format());
      invoiceLineSet.reset();
      // The first matching invoice line is used; if none matches, no variance is created.
      InvoiceLine invoiceLine = (InvoiceLine)invoiceLineSet.moveFirst();
      
      if (invoiceLine != null && !poLine.getBoolean("SAP_RECV_REQ")) //no receipt requirement
      {
        // The SAP price variance is divided by the invoice exchange rate; for example, 30 at rate
        // 1.5 gives 20.
        double priceVar = string2Double(irData.getCurrentData("PRICEVAR")) / invoice.getDouble("EXCHANGERATE");
        if (debugEnabled)
          integrationLogger.debug( "InvoiceVarInExt: Creating variance for Invoice " + irData.getParentData("INVOICENUM") + 
                        " and InvoiceLine " + irData.getCurrentData("INVOICELINENUM") + ". PRICEVAR=" + priceVar);

        invoiceLineSet.setMXTransaction(getMXTransaction());
        // The shared transaction is flagged as integration-originated, with the sender set, before
        // the variance transactions are created.
        getMXTransaction().put("INTEGRATION", true);
        getMXTransaction().put("SENDER", getExtSystem());
        invoiceLine.createTransactionsAfterAppr(0, priceVar);
        // The where clause is cleared and the set reset before saving.
        invoiceLineSet.setWhere("");
        invoiceLineSet.reset();
        invoiceLineSet.save();
      }
      else
        invoiceLineSet.close();
    }
    invoiceSet.close();     
  }
}
