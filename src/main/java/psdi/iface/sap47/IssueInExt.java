package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
  * Inbound Issue for SAP 47
  */
public class IssueInExt extends ERPInExt
{   
  /**
   * Extended Inbound processing
   * Build required structure for Issue processing
   *
   * @param erData StructureData
   * @return Structure for issue inbound processing
   * @exception MXException thrown by invoked methods
   * @exception RemoteException required
   */
  public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
  {
    integrationLogger.debug("Entering IssueInExt:setDataIn");
    StructureData irData = setMaximoNamespace(erData); // switch to use PSDI.xxxx namespace
    
    do {
      // Mapping runs before the duplicate check so EXTERNALREFID and the other fields are read in
      // internal form.
      setIssueData(irData);
      
      if (externalRefIDExist(irData))
      {
        if (infoEnabled)
          integrationLogger.info( "IssueInExt: Transaction already performed for this receipt because EXTERNALREFID is matched - SKIP Integration Object.");
        // A duplicate only skips this integration object; the remaining objects in the message are
        // still processed.
        skipIntegrationObject(irData);
      }
      else 
        validateIssueData(irData);
    } while (irData.moveToNextIntObject());
      
    integrationLogger.debug("Leaving IssueInExt:setDataIn");
    return irData;
    
  }
  
  /**
   * Private helper method to map attribute values of the structure
   *
   * @param irData structure holding current data
   * @exception RemoteException required
   * @exception MXException
   */
  private void setIssueData(StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("IssueInExt:setIssueData");
    
    //Orgid and siteid
    String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
    String siteID = getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false);

    irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
    irData.setCurrentData("ORGID", orgID);
    irData.setCurrentData("SITEID", siteID);
    // Storeroom translation needs the already translated org and site, so it follows them.
    irData.setCurrentData("STORELOC", getXREFControl("SAPSTORERM", orgID, siteID, irData.getCurrentData("STORELOC"), false));
    irData.setCurrentData("TRANSDATE", dateToMaximo(irData.getCurrentData("TRANSDATE")));
    irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
    irData.setCurrentData("WONUM", getWONumIn(irData.getCurrentData("WONUM"), orgID, siteID));
    irData.setCurrentData("QUANTITY", numberToMaximo(irData.getCurrentData("QUANTITY")));
    irData.setCurrentData("LINECOST", numberToMaximo(irData.getCurrentData("LINECOST")));
    irData.setCurrentData("EXCHANGERATE", numberToMaximo(irData.getCurrentData("EXCHANGERATE")));
    irData.setCurrentData("ISSUETYPE", MicUtil.getExternalValueList("ISSUETYP", irData.getCurrentData("ISSUETYPE"), siteID, orgID)); 
    setSysID(irData);
  }
  
  /**
   * Checks for the external reference ID
   * @param irData StructureData
   * @return boolean true for transaction for which MatUseTrans is already created - else false
   * @exception MXException
   * @exception RemoteException required
   */
  private boolean externalRefIDExist(StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("IssueInExt:externalRefIDExist");
    boolean extRefIDExist = false;
    // Without an EXTERNALREFID the object is never treated as a duplicate.
    if (!irData.isCurrentDataNull("EXTERNALREFID"))
    {
      MboSetRemote matuseSet = getMboSet("MATUSETRANS");
      SqlFormat sqfMatuse = new SqlFormat(getUserInfo(), "externalrefid = :1");
      sqfMatuse.setObject(1, "MATUSETRANS", "EXTERNALREFID", irData.getCurrentData("EXTERNALREFID"));
      matuseSet.setWhere(sqfMatuse.format());
      matuseSet.reset();
      if (!matuseSet.isEmpty())
        extRefIDExist = true;
      matuseSet.close();
    }
    return extRefIDExist;
  }
  
  /**
   * Makes verification of critical fields before posting an Issue
   * @param irData StructureData
   * @exception MXException
   * @exception RemoteException required
   */
  private void validateIssueData(StructureData irData) throws MXException, RemoteException
  {
    integrationLogger.debug("IssueInExt:validateIssueData");
    
    if (irData.isCurrentDataNull("ITEMNUM"))
      throw new MXApplicationException("iface", "sap_noITEMNUM");
    // Zero quantity is rejected here, which also keeps the unit cost division below from dividing
    // by zero.
    if (irData.getCurrentDataAsDouble("QUANTITY") == 0)
    {
      String[] params = {"QUANTITY"};
      throw new MXApplicationException("iface", "sap_zeroValue", params);
    }
    
    //set unitcost
    irData.setCurrentData("UNITCOST", irData.getCurrentDataAsDouble("LINECOST") / irData.getCurrentDataAsDouble("QUANTITY") );
    
    //Correction for return quantity: quantity shall be negative value
    if ("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", irData.getCurrentData("ISSUETYPE"))))
    {
      double qty = string2Double(irData.getCurrentData("QUANTITY"));
      if (qty > 0)
        irData.setCurrentData("QUANTITY", qty * (-1));                
    }
  }

}
