package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Extension of Outbound GR Processing.
 */
public class ReceiptOutExt extends ERPOutExt
{
	/**
	 * Set at the start of each setDataOut call; checkBusinessRules and validateReceiptData read
	 * it, so they must only run after it is loaded.
	 */
	private POLineRemote poLine; 
	/**
	 * Add/Change/Delete Receipt.
	 * 1. Get POLine
	 * 2. Set/Validate Header
	 * 3. Validate Receipt
	 * 4. Set Receipt
	 * 5. Set SAP Namespace
	 * 6. Return only SAP Data in StructureData
	 */
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering ReceiptOutExt:setDataOut");
		StructureData erData = (StructureData) irData.clone();

		// Get POLine
		poLine = (POLineRemote)erData.getCurrentMbo().getMboSet("POLINE").moveFirst();
		// The PO line is required before the business rules run, because they read its inspection
		// flag, so a missing line is an error even for records that would be skipped.
		if(poLine == null)
		{
			String[] params = {erData.getCurrentData("PONUM"), erData.getCurrentData("POLINENUM")};
			throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
		}
		// Don't integrate if the business rules say to skip
		if(checkBusinessRules(erData) == 2)
		{
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface", "skip_transaction");
		}

		// Set/Validate header
		setHeaderValues(erData, "msg_T_MX6_RECEIPT");

		// Validate Receipt Data
		validateReceiptData(erData);
		
		// Set Receipt
		setReceiptData(erData);

		integrationLogger.debug("Leaving ReceiptOutExt:setDataOut");
		return setSAPNamespace(erData);

	}

	/**
	 * Validate StructureData object
	 */
	private void validateReceiptData(StructureData erData) throws MXException ,RemoteException
	{
		integrationLogger.debug("ReceiptOutExt:validateReceiptData");
		// Raise error if null and disallowed
		if(erData.isCurrentDataNull("PONUM"))
		{
			throw new MXApplicationException("iface", "sap_noPONUM");
		}

		// Check the item of material receipts
		if("MATRECTRANS".equals(erData.getCurrentMbo().getName()))
		{
			// Only material receipts are checked. Items owned by another system are sent with
			// ITEMNUM and TOSTORELOC nulled instead of being skipped.
			MboRemote item = erData.getCurrentMbo().getMboSet("ITEM").moveFirst();
			if(item != null)
			{
				// Clear item data if the item is not owned by the external system
				if(!item.getString("OWNERSYSID").equals(getExtSystem()))
				{
					erData.setCurrentDataNull("ITEMNUM");
					erData.setCurrentDataNull("TOSTORELOC");
				}
				else
				{
					// Check if item is active
					if(!item.getBoolean("EXT_ACTIVE"))
					{
						String[] params = {erData.getCurrentData("ITEMNUM")};
						throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
					}
				}
			}
		}

		// Substitute ACCEPTED quantity to RECEIPT quantity for service lines
		String lineType = MicUtil.getInternalValueList("LINETYPE", erData.getCurrentData("LINETYPE"));
		// For service lines the accepted quantity replaces the receipt quantity before the zero
		// check below, whose error names QUANTITY.
		if("SERVICE".equals(lineType) || "STDSERVICE".equals(lineType))
		{
			erData.setCurrentData("RECEIPTQUANTITY", erData.getCurrentData("ACCEPTEDQTY"));
		}
		
		if(erData.isCurrentDataNull("RECEIPTQUANTITY") || erData.getCurrentDataAsDouble("RECEIPTQUANTITY") == 0D)
		{
			String[] params = {"QUANTITY"};
			throw new MXApplicationException("iface", "sap_zeroValue", params);
		}

		// Set the ReceivedUnit
		erData.setCurrentData("RECEIVEDUNIT", poLine.getString("ORDERUNIT"));

		// POLINE inspection required is True
		if("MATRECTRANS".equals(erData.getCurrentMbo().getName()) && poLine.isInspectionRequired())
		{
			// Material receipts on inspection-required lines send the PO line accounts crossed:
			// the PO line's debit account becomes the credit account, and the reverse.
			erData.setCurrentData("GLCREDITACCT", poLine.getString("GLDEBITACCT"));
			erData.setCurrentData("GLDEBITACCT", poLine.getString("GLCREDITACCT"));
		}

		// By default no receipt is created in SAP
		erData.setCurrentData("SAP_CREATEREC", "N");
		// Check the record for if it is return after inspection or return from inspection
		if("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
		{
			// SAP_CREATEREC stays "N" except for returns on inspection-required lines. For these,
			// a service receipt with no storeroom and STATUS unchanged gives "Y", and a storeroom
			// of type HOLDING gives "Y". Everything else, including a storeroom not found, stays
			// "N".
			if(poLine.isInspectionRequired())
			{
				String toStoreLoc = erData.getCurrentData("TOSTORELOC");
				if(isNull(toStoreLoc))
				{
					if(isNull(erData.getCurrentData("SERVRECTRANSID")))
					{
						// MATRECTRANS and the To Storeroom is null, then treat it as return after inspection
						erData.setCurrentData("SAP_CREATEREC", "N");
						integrationLogger.debug("ReceiptOutExt: MATRECTRANS and no Storeroom means it is a RETURN after inspection - set SAP_CREATEREC to N");
					}
					else
					{
						// A null "changed" attribute on STATUS means the status was not changed in
						// this transaction.
						String statusChanged = erData.getAttr("STATUS", "changed");
						if(isNull(statusChanged))
						{
							// SERVRECTRANS,status was not changed and storeroom is empty, then treat it as return from inspection
							erData.setCurrentData("SAP_CREATEREC", "Y");
							integrationLogger.debug("ReceiptOutExt: STATUS was not changed, means it is a RETURN from inspection - set SAP_CREATEREC to Y");
						}
						else
						{
							// SERVRECTRANS,status was changed and storeroom is empty, then treat it as return after inspection
							erData.setCurrentData("SAP_CREATEREC", "N");
							integrationLogger.debug("ReceiptOutExt: STATUS was changed, means it is a RETURN after inspection - set SAP_CREATEREC to N");
						}
					}
				}
				else
				{
					MboSetRemote locSet = getMboSet("LOCATIONS");
					SqlFormat sqfLoc = new SqlFormat(getUserInfo(), "location = :1 and siteid = :2");
					sqfLoc.setObject(1, "LOCATIONS", "LOCATION", toStoreLoc);
					sqfLoc.setObject(2, "LOCATIONS", "SITEID", erData.getCurrentData("SITEID"));
					locSet.setWhere(sqfLoc.format());
					locSet.reset(); 
					MboRemote locations = locSet.moveFirst();
					if(locations != null)
					{
						if("HOLDING".equals(MicUtil.getInternalValueList("LOCTYPE", locations.getString("TYPE"))))
						{
							// Check if the to storerooms location type is holding, then treat it as return from inspection
							erData.setCurrentData("SAP_CREATEREC", "Y");
							integrationLogger.debug("ReceiptOutExt: " + toStoreLoc + " is a HOLDING location, means it is a RETURN from inspection - set SAP_CREATEREC to Y");
						}
						else
						{
							// To storeroom location type is not holding, then treat it as return after inspection
							erData.setCurrentData("SAP_CREATEREC", "N");
							integrationLogger.debug("ReceiptOutExt: " + toStoreLoc + " is not a HOLDING location, means it is a RETURN after inspection - set SAP_CREATEREC " +
								"to N");
						}
					}
				}
			}
			// For return the receipt quantity is always negative
			double qty = erData.getCurrentDataAsDouble("RECEIPTQUANTITY");
			// Return quantities are sent negative, for example 5 becomes -5; values already
			// negative are left alone, and zero was rejected earlier.
			if(qty > 0)
			{
				erData.setCurrentData("RECEIPTQUANTITY", qty * -1);
			}
			// For return the requesting Storeroom is the From Storeroom for the transfer
			if("MATRECTRANS".equals(erData.getCurrentMbo().getName()) && !erData.isCurrentDataNull("ITEMNUM"))
			{
				// This runs after SAP_CREATEREC has been decided from the original TOSTORELOC.
				// Material returns with an item then send the PO line's storeroom instead.
				erData.setCurrentData("TOSTORELOC", poLine.getString("STORELOC"));
			}
		}
	}

	/**
	 * Interpret the information coming from Maximo and set the values of StructureData.
	 */
	private void setReceiptData(StructureData erData) throws MXException ,RemoteException
	{
		integrationLogger.debug("ReceiptOutExt:setReceiptData");
		String orgID = erData.getCurrentData("ORGID");
		String siteID = erData.getCurrentData("SITEID");
		String poSiteID = erData.getCurrentData("POSITEID");

		// The action always goes out as "Add", whatever the Maximo action was.
		erData.setAction("Add");
		// PONUM is converted with POSITEID, while the storeroom uses the receiving SITEID. SITEID
		// and ORGID are translated last because the storeroom mapping needs the Maximo values.
		erData.setCurrentData("PONUM", getPONumOut(erData.getCurrentData("PONUM"), false, false, orgID, poSiteID));
		erData.setCurrentData("TRANSDATE", checkDateToSAP(erData.getCurrentData("TRANSDATE")));
		erData.setCurrentData("ACTUALDATE", checkDateToSAP(erData.getCurrentData("ACTUALDATE")));
		erData.setCurrentData("TOSTORELOC", getXREFControl("SAPSTORERM", orgID, siteID, erData.getCurrentData("TOSTORELOC"),true));
		erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteID, true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	}

	/**
	 * Check Business Rules. Returns 2 to skip, 1 to process.
	 */
	private int checkBusinessRules(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("ReceiptOutExt:checkBusinessRules");

		// Only COMP receipts can be processed. RECEIPT is processed unless it is a material
		// receipt on an inspection-required line; TRANSFER only for MATRECTRANS; RETURN always.
		boolean isInspectionRequired = poLine.isInspectionRequired(); 
		if("COMP".equals(MicUtil.getInternalValueList("RECEIPTSTATUS", erData.getCurrentData("STATUS"))))
		{
			// Check the save(receipt processed)
			if("RECEIPT".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
			{
				if("MATRECTRANS".equals(erData.getCurrentMbo().getName()))
				{
					if(isInspectionRequired)
					{
						// Skip if POLINE is inspection required and source record is matrectrans (Inventory) 
						return 2;
					}
					else
					{
						// Integrate if POLINE is not inspection required and source record is matrectrans (Inventory)
						return 1;
					}
				}
				else
				{
					// Integrate if source record is servrectrans (Service)
					return 1;
				}
			}
			else if("TRANSFER".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
			{
				if("MATRECTRANS".equals(erData.getCurrentMbo().getName()))
				{
					// Integrate if source record is matrectrans (Inventory)
					return 1;
				}
				else
				{
					// Skip if source record is not matrectrans
					return 2;
				}
			}
			else if("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", erData.getCurrentData("ISSUETYPE"))))
			{
				// Integrate if return
				return 1;
			}
		}
		// Any other status or issue type is skipped.
		return 2;
	}
}
