/*
 * Turns an inbound invoice into a receipt structure with one MXRECEIPT object for each invoice
 * line that still needs a goods receipt. For each line, isInvoiceReceiptBlocked first looks up the
 * matching PO line and stores it in the shared poLine field. setInvoiceReceiptData then reads
 * item, storeroom, work order and description from that field, so the check must run first for the
 * same line. getSiteID repeats the PO line lookup with the already translated values to fill in
 * the PO's own site.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
  * Inbound Invoice Receipt for SAP 47
  */
public class InvoiceReceiptInExt extends ERPInExt
{
  //PO line - From parent PO document
  private MboRemote poLine;

  /**
   * Extended Inbound processing
   * Build receipt structure from the invoice lines
   *
   * @param erData StructureData
   * @return receipt structure
   * @exception MXException thrown by invoked methods
   * @exception RemoteException required
   */
  public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("Entering InvoiceReceiptInExt:setDataIn");
    erData = setMaximoNamespace(erData); // switch to use PSDI.xxxx namespace
    // The receipt is built as a new structure rather than by editing erData, so the incoming
    // invoice data stays available for the parent reads below.
    StructureData irData = new StructureData(getIntPointName(), getExtSystem(), 0, false);
    List allLines = erData.getChildrenData("INVOICELINE");

    // if no invoice data exists an empty structure is returned
    if (!allLines.isEmpty())
    {
      // Each line is made current so getCurrentData reads line fields and getParentData reads
      // invoice header fields. Returning to the parent after each line lets the next setAsCurrent
      // start from the header.
      for (int i = 0, linesSize = allLines.size(); i < linesSize; i++)
      {
        erData.setAsCurrent(allLines, i);       
        if (!isInvoiceReceiptBlocked(erData))   //statement when invoice line should not be integrated
          setInvoiceReceiptData(erData, irData);
        erData.setParentAsCurrent();
      }
    }
    integrationLogger.debug("Leaving InvoiceReceiptInExt:setDataIn");
    return irData;
  }
  

  /**
   * Helper method to fill in values of the receipt structure from the current invoice line
   *
   * @param erData StructureData
   * @param irData StructureData
   * @exception MXException thrown by invoked methods
   * @exception RemoteException required
   */
  public void setInvoiceReceiptData(StructureData erData, StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("InvoiceReceiptInExt:setInvoiceReceiptData");
    // A new integration object is opened only for lines that pass the check, so skipped lines
    // leave no empty receipt behind.
    irData.addIntObject();
    irData.setPrimaryObject("MXRECEIPT");
    // Costs arrive in invoice currency. The base-currency values below are derived by multiplying
    // by the header exchange rate.
    double exchangeRate = string2Double(erData.getParentData("EXCHANGERATE"));
    double lineCost = string2Double(erData.getCurrentData("LINECOST"));
    double qty = string2Double(erData.getCurrentData("INVOICEQTY"));
    
    //workaround: instead of 0 quantity use 1
    if (qty == 0)
      qty = 1;
    // SAP organization and site codes are translated through cross-reference controls before being
    // used in the PONUM lookup and the output.
    String orgID = getXREFControl("SAPORGID", erData.getParentData("ORGID"), false);
    String siteID = getXREFControl("SAPSITEID", erData.getCurrentData("SITEID"), false);

    irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", erData.getCurrentData("ITEMSETID"), false));
    irData.setCurrentData("ORGID", orgID);
    irData.setCurrentData("SITEID", siteID);
    irData.setCurrentData("LOCATION", poLine.getString("STORELOC")); //attribute is populated, if receipt is required
    irData.setCurrentData("TRANSDATE", dateToMaximo(erData.getParentData("ENTERDATE")));
    // The PO number is resolved from both the SAP PONUM and the MX5PO field within the translated
    // organization and site.
    irData.setCurrentData("PONUM", getPONumIn(erData.getCurrentData("PONUM"), erData.getCurrentData("MX5PO"), orgID, siteID));
    irData.setCurrentData("POLINENUM", removeLeadingZero(erData.getCurrentData("POLINENUM")));
    irData.setCurrentData("ITEMNUM", poLine.getString("ITEMNUM"));
    irData.setCurrentData("REFWO", poLine.getString("REFWO")); //attribute is populated, if receipt is required
    irData.setCurrentData("EXCHANGERATE", numberToMaximo(erData.getCurrentData("EXCHANGERATE")));
    irData.setCurrentData("RECEIPTQUANTITY", qty); 
    irData.setCurrentData("ACCEPTEDQTY", qty); 
    irData.setCurrentData("QTYTORECEIVE", qty); 
    irData.setCurrentData("REJECTQTY", 0);
    irData.setCurrentData("DESCRIPTION", poLine.getString("DESCRIPTION"));
    irData.setCurrentData("EXTERNALREFID", erData.getCurrentData("EXTERNALREFID"));
    irData.setCurrentData("CURRENCYCODE", erData.getParentData("CURRENCYCODE"));
    // Example: a lineCost of 200, a rate of 1.5 and a qty of 4 give LINECOST 300, UNITCOST 75,
    // CURRENCYLINECOST 200 and CURRENCYUNITCOST 50.
    irData.setCurrentData("LINECOST", lineCost * exchangeRate);
    irData.setCurrentData("UNITCOST", lineCost * exchangeRate / qty);
    irData.setCurrentData("CURRENCYLINECOST", lineCost);
    irData.setCurrentData("CURRENCYUNITCOST",  lineCost / qty);
    irData.setCurrentData("EXCHANGERATE", exchangeRate); 
    // Because a zero quantity was replaced by 1 above, only a negative invoice quantity reaches
    // the RETURN issue type.
    if (qty > 0)
      irData.setCurrentData("ISSUETYPE", MicUtil.getExternalValueList("ISSUETYP", "RECEIPT", siteID, orgID));
    else
    {
      irData.setCurrentData("ISSUETYPE", MicUtil.getExternalValueList("ISSUETYP", "RETURN", siteID, orgID));
      qty = qty * (-1);
    }
    // This must follow the PONUM, POLINENUM and SITEID settings above, because getSiteID reads
    // them back from irData.
    irData.setCurrentData("POSITEID", getSiteID(irData));
    irData.setCurrentData("EXT_RCV_COST", getYorN(erData.getCurrentData("EXT_RCV_COST")));
    setSysID(irData);
  }

  /**
   * Checks for the receipt requirement and external reference ID
   * @param erData StructureData
   * @return boolean true for the invoice line for which receipt is not conducted else false
   * @exception MXException raised by invoked methods
   * @exception RemoteException required
   */
  public boolean isInvoiceReceiptBlocked(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("InvoiceReceiptInExt:isInvoiceReceiptBlocked");
    boolean lineIsBlocked = false;
    // poLine is cleared first so that a failed lookup cannot leave the previous line's PO line in
    // place.
    poLine = null;
    String orgID = getXREFControl("SAPORGID", erData.getParentData("ORGID"), false);
    String siteID= getXREFControl("SAPSITEID", erData.getCurrentData("SITEID"), false);
    String poNum = getPONumIn(erData.getCurrentData("PONUM"), erData.getCurrentData("MX5PO"), orgID, siteID);
    String poLineNum = removeLeadingZero(erData.getCurrentData("POLINENUM")); 
    MboSetRemote poLineSet = getMboSet("POLINE");
    // The PO line is matched on number, line number and receiving site (TOSITEID).
    SqlFormat sqfPoLine = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
    sqfPoLine.setObject(1, "POLINE", "PONUM", poNum);
    sqfPoLine.setObject(2, "POLINE", "POLINENUM", poLineNum);
    sqfPoLine.setObject(3, "POLINE", "TOSITEID", siteID);
    poLineSet.setWhere(sqfPoLine.format());
    // A missing PO line aborts the whole message with an application error naming the PO and line.
    // The set is closed before the throw.
    if (poLineSet.isEmpty())
    {
      String[] params = {poNum, poLineNum}; 
      poLineSet.close();
      throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
    }
    poLine = poLineSet.moveFirst();
    // Lines whose PO line does not require an SAP receipt are blocked outright.
    if (poLine.getBoolean("SAP_RECV_REQ"))
    {
      // A receipt-required line with no EXTERNALREFID is never blocked. Otherwise it is blocked
      // when any material or service receipt already carries that reference, which stops a resent
      // message from receiving twice.
      if (!erData.isCurrentDataNull("EXTERNALREFID"))
      {
        MboSetRemote matrecSet = getMboSet("MATRECTRANS");
        MboSetRemote servrecSet = getMboSet("SERVRECTRANS");
        SqlFormat sqfMat = new SqlFormat(getUserInfo(), "externalrefid = :1");
        SqlFormat sqfServ = new SqlFormat(getUserInfo(), "externalrefid = :1");
        sqfMat.setObject(1, "MATRECTRANS", "EXTERNALREFID", erData.getCurrentData("EXTERNALREFID"));
        sqfServ.setObject(1, "SERVRECTRANS", "EXTERNALREFID", erData.getCurrentData("EXTERNALREFID"));
        matrecSet.setWhere(sqfMat.format());          
        servrecSet.setWhere(sqfServ.format());         
        // Both sets are reset so that isEmpty evaluates the new where clause.
        matrecSet.reset();
        servrecSet.reset(); 
        if (matrecSet.isEmpty() && servrecSet.isEmpty())
        {
          if (debugEnabled)
            integrationLogger.debug( "InvoiceReceiptInExt: Non-valued GR for invoice line:" + erData.getCurrentData("INVOICELINENUM") + ". Creating receipt now.");
        }
        else
        {
          lineIsBlocked = true;
          if (debugEnabled)
            integrationLogger.debug( "InvoiceReceiptInExt: Receipt Transaction already performed, because EXTERNALREFID is matched.");
        }
        matrecSet.close();
        servrecSet.close();
      } 
    }
    else 
      lineIsBlocked = true;
    poLineSet.close();
    
    return lineIsBlocked;
  }
  
   
  /**
   * Get SITE ID from PO Line
   *
   * @param irData StructureData
   * @return SITEID
   * @exception MXException
   * @exception RemoteException required
   */
  public String getSiteID(StructureData irData) throws MXException, RemoteException
  {
    // The lookup uses the translated PO number and site already in the receipt, so it matches on
    // TOSITEID but returns the PO line's SITEID, which is the site that owns the PO.
    integrationLogger.debug("InvoiceReceiptInExt:getSiteID");
    String poSiteID = null;
     
    String poNum = irData.getCurrentData("PONUM");
    String poLineNum = removeLeadingZero(irData.getCurrentData("POLINENUM")); 
    MboSetRemote poLineSet = getMboSet("POLINE");
    SqlFormat sqfPoLine = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
    sqfPoLine.setObject(1, "POLINE", "PONUM", poNum);
    sqfPoLine.setObject(2, "POLINE", "POLINENUM", poLineNum);
    sqfPoLine.setObject(3, "POLINE", "TOSITEID", irData.getCurrentData("SITEID"));
    poLineSet.setWhere(sqfPoLine.format());
    // As in the blocking check, a missing PO line raises sap_noPOLINEinMAX instead of leaving
    // POSITEID empty.
    if (poLineSet.isEmpty())
    {
      String[] params = {poNum, poLineNum};
      poLineSet.close();
      throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
    }
    MboRemote poLine = poLineSet.moveFirst();
    poSiteID = poLine.getString("SITEID");
    poLineSet.close();
    if (debugEnabled)
    {
      integrationLogger.debug( "InvoiceReceiptInExt: POSITEID=" + poSiteID);
    }
    
    return poSiteID;
  }
 
}
