package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
  * Outbound Issue for SAP 47
  */
public class IssueOutExt extends ERPOutExt
{  
 
  /**
   * Standard Outbound data processing for Issues
   * @param irData Structure with MX data to be sent
   * @return Structure converted to the SAP issue message
   * @exception MXException thrown by invoked methods
   * @exception RemoteException thrown by invoked methods
   */
  public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("Entering IssueOutExt:setDataOut");   
    // The structure is cloned so the changes below do not touch the one passed in.
    StructureData erData = (StructureData)irData.clone(); // avoid manipulation of existing structure
    setHeaderValues(erData, "msg_T_MX6_ISSUE");
    validateIssueData(erData);
    setIssueData(erData);

    integrationLogger.debug("Leaving IssueOutExt:setDataOut");
    return setSAPNamespace(erData); // switch to use External System namespace and return 
  }

  /**
   * Makes verification of critical fields before posting an Issue
   * @param erData StructureData - SAP structure to allow data validation
   * @exception MXException
   * @exception RemoteException required
   */
  public void validateIssueData(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("IssueOutExt:validateIssueData");
    if (erData.isCurrentDataNull("ITEMNUM"))
      throw new MXApplicationException("iface", "sap_noITEMNUM");
    
    //check if item belongs to SAP
    MboRemote item = erData.getCurrentMbo().getMboSet("ITEM").moveFirst();
    if (item != null)
    {
      if (!item.getString("OWNERSYSID").equals(getExtSystem()))
      {
        if (infoEnabled)
          integrationLogger.info( "IssueOutExt: No SAP owned item '" + erData.getCurrentData("ITEMNUM") + "' - SKIP.");
        // Items owned by another system are skipped without error, while disabled SAP items raise
        // an error.
        throw new MXApplicationException("iface", "skip_transaction");
      }
      else if (!item.getBoolean("EXT_ACTIVE"))
      {
        String[] params = {erData.getCurrentData("ITEMNUM")};
        throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
      }
    }
    
    //Item shall not be Non-Stock and Inventory accounting shall have SAP values
    MboRemote inv = erData.getCurrentMbo().getMboSet("INVENTORY").moveFirst();
    if (inv != null)
    {
      if ("NS".equals(MicUtil.getInternalValueList("CATEGORY", inv.getString("CATEGORY"))))
      {
        String[] params = {erData.getCurrentData("ITEMNUM")};
        throw new MXApplicationException("iface", "sap_nsItem", params);
      }
      if (!checkSAPInvAccounting(inv))
      {
        String[] params = {erData.getCurrentData("ITEMNUM")};
        throw new MXApplicationException("iface", "sap_invalidInvAcct", params);
      } 
    }
    //invert the sign of the quantity
    double qty = erData.getCurrentDataAsDouble("QUANTITY");
    // The sign is always flipped, e.g. 5 is sent as -5 and -5 as 5.
    erData.setCurrentData("QUANTITY", qty * -1);
    
    // With SAPWOOUT off the work order is cleared, so the account-based branch below is always
    // taken.
    if (!isControlTrue("SAPWOOUT"))
      erData.setCurrentDataNull("REFWO");
    
    if (!erData.isCurrentDataNull("REFWO") && isControlTrue("SAPWOOUT")) 
    {
      String orgID = erData.getCurrentData("ORGID");
      String siteID = erData.getCurrentData("SITEID");
      String ioType;
      // Issues take account data from the debit account; any other issue type uses the credit
      // account.
      if ("ISSUE".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
      { 
        ioType = getIOType(erData, "GLDEBITACCT");
        erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType, false, false, orgID, siteID));
      }
      else
      { 
        ioType = getIOType(erData, "GLCREDITACCT");
        erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType, false, false, orgID, siteID));
      }
      // With a work order the assignment code is fixed and cost object and business area are
      // cleared, so SAP posts to the order.
      erData.setCurrentData("SAP_AAC", "F");
      erData.setCurrentDataNull("SAP_COSTOBJ");
      erData.setCurrentDataNull("SAP_BUSAREA");
    }
    else
    {
      if ("ISSUE".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
      { 
        erData.setCurrentData("SAP_AAC", getAAC(erData, "GLDEBITACCT"));
        erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData, "GLDEBITACCT", erData.getCurrentData("SAP_AAC")));
        erData.setCurrentData("SAP_BUSAREA", getBusArea(erData, "GLDEBITACCT"));
      }
      else
      {
        erData.setCurrentData("SAP_AAC", getAAC(erData, "GLCREDITACCT"));
        erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData, "GLCREDITACCT", erData.getCurrentData("SAP_AAC")));
        erData.setCurrentData("SAP_BUSAREA", getBusArea(erData, "GLCREDITACCT"));
      }
    }
  }
  

  /**
   * Helper method to manipulate Data for Outbound processing for SAP
   * @param erData StructureData - SAP structure to allow data manipulations needed only for SAP OUT
   * @exception MXException
   * @exception RemoteException required
   */
  public void setIssueData(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("IssueOutExt:setIssueData");
    
    String orgID = erData.getCurrentData("ORGID");
    String siteID = erData.getCurrentData("SITEID");

    //any action sent to SAP is 'Add'
    erData.setAction("Add");
    //dates formatted for SAP
    erData.setCurrentData("TRANSDATE", checkDateToSAP(erData.getCurrentData("TRANSDATE")));
    // Site and org are translated last because the storeroom translation still needs the internal
    // values read at the start.
    erData.setCurrentData("ACTUALDATE", checkDateToSAP(erData.getCurrentData("ACTUALDATE")));
    
    //values for SAP according to cross references
    erData.setCurrentData("STORELOC",getXREFControl("SAPSTORERM", orgID, siteID, erData.getCurrentData("STORELOC"), true));
    erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteID, true));
    erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
  }  
}
