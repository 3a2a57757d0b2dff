package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Outbound reservation extension. Every rejection is a thrown MXApplicationException, and the
 * "skip_transaction" key marks a message to drop rather than an error.
 */
public class RSVOutExt extends ERPOutExt
{
	/**
	 * Add/Change/Delete Reservation.
	 * 1. Set/Validate Header
	 * 2. Validate INVRESERVE
	 * 3. Set INVRESERVE
	 * 4. Set SAP Namespace
	 * 5. Return only SAP Data in StructureData
	 */
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering RSVOutExt:setDataOut");
		StructureData erData = (StructureData) irData.clone();

		// Set/Validate header
		checkSenderSysID(erData);
		// Rules are checked after the sender check and before header values are set; a result of 2
		// ends processing through the skip_transaction exception.
		if(checkBusinessRules(erData) == 2)
		{
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface", "skip_transaction");
		}
		setHeaderValues(erData, "msg_T_MX6_INVRESERVE");

		// Validate INVRESERVE
		if(!erData.getAction().equals("Delete"))
		{
			// Delete messages bypass validation, so they are sent even with no ITEMNUM, a zero
			// quantity or a non-SAP item, and WONUM and the SAP_* account fields stay as received.
			validateInvResData(erData);
		}
		// Set INVRESERVE
		setInvResData(erData);

		integrationLogger.debug("Leaving RSVOutExt:setDataOut");
		return setSAPNamespace(erData);

	}

	/**
	 * Validate INVRESERVE StructureData object
	 */
	public void validateInvResData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("RSVOutExt:validateInvResData");
		// Raise error for mandatory
		if(erData.isCurrentDataNull("ITEMNUM"))
		{
			throw new MXApplicationException("iface", "sap_noITEMNUM");
		}
		// Only exactly zero is rejected; negative quantities pass.
		if(erData.getCurrentDataAsDouble("RESERVEDQTY") == 0)
		{
			String[] params = {"RESERVEDQTY"};
			throw new MXApplicationException("iface", "sap_zeroValue", params);
		}

		// Validate Owner SysID EXT_ACTIVE
		MboRemote item = erData.getCurrentMbo().getMboSet("ITEM").moveFirst();
		// With no related ITEM or INVENTORY record, the owner, active, non-stock and GL account
		// checks are not applied.
		if(item != null)
		{
			// Items owned by another system are dropped quietly with skip_transaction, while
			// inactive SAP items raise an error.
			if(!item.getString("OWNERSYSID").equals(getExtSystem()))
			{
				if(infoEnabled)
				{
		            integrationLogger.info("RSVOutExt: No SAP owned item '" + erData.getCurrentData("ITEMNUM") + "' - SKIP.");
				}
				throw new MXApplicationException("iface", "skip_transaction");
			}
			if(!item.getBoolean("EXT_ACTIVE"))
			{
				String[] params = {erData.getCurrentData("ITEMNUM")};
				throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
			}
		}

		MboRemote inv = erData.getCurrentMbo().getMboSet("INVENTORY").moveFirst();
		if(inv != null)
		{
			// Reject Non-Stock items
			if("NS".equals(MicUtil.getInternalValueList("CATEGORY", inv.getString("CATEGORY"))))
			{
				String[] params = {erData.getCurrentData("ITEMNUM")};
				throw new MXApplicationException("iface", "sap_nsItem", params);
			}

			// Check the validity of the GL Account of the inventory
			if(!checkSAPInvAccounting(inv))
			{
				String[] params = {erData.getCurrentData("ITEMNUM")};
				throw new MXApplicationException("iface", "sap_invalidInvAcct", params);
			}
		}

		// WO Out not enabled, set WONUM to null
		if(!isControlTrue("SAPWOOUT"))
		{
			// With SAPWOOUT off, WONUM is cleared here, so the check below always takes the else
			// branch and derives the account assignment from GLACCOUNT.
			erData.setCurrentDataNull("WONUM");
		}
		// WONUM exists and WO Out is enabled, convert it to the outbound WO number
		if(!erData.isCurrentDataNull("WONUM") && isControlTrue("SAPWOOUT"))
		{
			String ioType = getIOType(erData, "GLACCOUNT");
			String orgID = erData.getCurrentData("ORGID");
			String siteID = erData.getCurrentData("SITEID");
			erData.setCurrentData("WONUM", getWONumOut(erData.getCurrentData("WONUM"), ioType, false, false, orgID, siteID));

			// When a WO reference is sent, the account assignment category is fixed to "F" and
			// cost object and business area go out null.
			erData.setCurrentData("SAP_AAC", "F");
			erData.setCurrentDataNull("SAP_COSTOBJ");
			erData.setCurrentDataNull("SAP_BUSAREA");
		}
		else
		{
			erData.setCurrentData("SAP_AAC", getAAC(erData, "GLACCOUNT"));
			// SAP_COSTOBJ is derived from the SAP_AAC value set on the line above, so these two
			// lines must stay in this order.
			erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData, "GLACCOUNT", erData.getCurrentData("SAP_AAC")));
			erData.setCurrentData("SAP_BUSAREA", getBusArea(erData, "GLACCOUNT"));
		}
	}

	/**
	 * Set the values of the INVRESERVE structure into SAP values
	 */
	public void setInvResData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("RSVOutExt:setInvResData");
		// The Maximo org and site are read before being overwritten, because the storeroom
		// cross-reference needs them; ORGID and STORELOCSITEID must be translated last.
		String maxOrg = erData.getCurrentData("ORGID");
		String maxSite = erData.getCurrentData("STORELOCSITEID");
		erData.setCurrentData("REQUIREDDATE", dateToSAP(erData.getCurrentData("REQUIREDDATE")));
		erData.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", maxOrg, maxSite, erData.getCurrentData("LOCATION"), true));
		erData.setCurrentData("STORELOCSITEID", getXREFControl("SAPSITEID", maxSite, true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", maxOrg, true));
	}

	/**
	 * Check Business Rules. Returns 2 to skip, 1 to process.
	 */
	public int checkBusinessRules(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("RSVOutExt:checkBusinessRules");
		// Return if SAPRSVOUT is false
		if(!isControlTrue("SAPRSVOUT"))
		{
			if(debugEnabled)
			{
				integrationLogger.debug("RSVOutExt: control SAPRSVOUT unchecked - SKIP.");
			}
			return 2;
		}

		// Check if Owner is WO
		boolean ownerIsWO = true;
		// The result is 2 only when SAPRSVOUT is off, or when the owner is WORKORDER, SAPWOOUT is
		// on, and the action is Add or a Delete with WO status WAPPR, CAN or CLOSE. No owner or
		// any other owner always gives 1.
		MboRemote mbo = erData.getCurrentMbo().getOwner();
		if(mbo == null)
		{
			ownerIsWO = false;
		}
		else if(mbo.getName().equalsIgnoreCase("WORKORDER"))
		{
			ownerIsWO = true;
		}
		else
		{
			ownerIsWO = false;
		}

		if(ownerIsWO)
		{
			if(isControlTrue("SAPWOOUT"))
			{
				if(erData.getAction().equals("Add"))
				{
					if(debugEnabled)
					{
						integrationLogger.debug("RSVOutExt: Action = '" + erData.getAction() + "' - SKIP.");
					}
					return 2;
				}
				else if(erData.getAction().equals("Delete"))
				{
					if(debugEnabled)
					{
						integrationLogger.debug("RSVOutExt: Action = '" + erData.getAction() + "'");
					}
					// Process the delete unless the workorder status is WAPPR, CAN or CLOSE
					String woStatus = MicUtil.getInternalValueList("WOSTATUS", mbo.getString("STATUS"));
					// The status is compared by its internal value, ignoring case.
					if(!("WAPPR".equalsIgnoreCase(woStatus) || "CAN".equalsIgnoreCase(woStatus) || "CLOSE".equalsIgnoreCase(woStatus)))
					{
						if(debugEnabled)
						{
							integrationLogger.debug("RSVOutExt: Workorder STATUS = '" + woStatus + "' - PROCESS.");
						}
						return 1;
					}
					else
					{
						if(debugEnabled)
						{
							integrationLogger.debug("RSVOutExt: Workorder STATUS = '" + woStatus + "' - SKIP.");
						}
						return 2;
					}	
				}
				else
				{
					if(debugEnabled)
					{
						integrationLogger.debug("RSVOutExt: Action = '" + erData.getAction() + "' - PROCESS.");
					}
					return 1;
				}
			}
			else
			{
				if(debugEnabled)
				{
					integrationLogger.debug("RSVOutExt: control SAPWOOUT unchecked - PROCESS.");
				}
				return 1;
			}
		}
		else
		{
			if(debugEnabled)
			{
				integrationLogger.debug("RSVOutExt: Owner is not WORKORDER - PROCESS.");
			}
			return 1;
		}
	}
}
