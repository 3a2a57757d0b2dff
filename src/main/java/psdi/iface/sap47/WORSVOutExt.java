/*
 * Prepares an outbound work order with its inventory reservations for SAP. The work is done on a
 * clone of the incoming data. If the work order rules return 2, the whole transaction is skipped
 * with a skip_transaction error. Otherwise the work order numbers and cost fields are set, then
 * each INVRESERVE child is either removed (when the reservation rules return 2) or validated and
 * translated. Last, the work order status, site and organization are translated and the result is
 * converted to the SAP namespace.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WORSVOutExt extends ERPOutExt {

	public WORSVOutExt() {
		super();

	}

    public StructureData setDataOut(StructureData irData ) throws MXException, RemoteException  {
	    integrationLogger.debug("Entering WORSVOutExt:setDataOut");
        StructureData erData = (StructureData) irData.clone();

        checkSenderSysID(erData);

        // The rule methods return 1 to send and 2 to skip.
        if (checkWOBusinessRules(erData) == 2) {
          	integrationLogger.info("skip transaction");
          	throw new MXApplicationException("iface", "skip_transaction");
        }

        setHeaderValues(erData, "msg_T_MX6_WORKORDER");
        validateWoData(erData);

        // The reservation set is used to find the stored record for each child by its
        // INVRESERVEID.
        MboSetRemote invReserveSet = erData.getCurrentMbo().getMboSet("INVRESERVE");
        List allInvRes = erData.getChildrenData("INVRESERVE");

        if (!allInvRes.isEmpty()) {
    	    int linesSize = allInvRes.size();
            for (int i=0; i<linesSize; i++) {
                erData.setAsCurrent(allInvRes, i);
            
                // If no record has that id, invReserve stays null; the rule and validation methods
                // below then skip every record-based check.
                MboRemote invReserve = invReserveSet.getMboForUniqueId(erData.getCurrentDataAsLong("INVRESERVEID"));

                // After a removal, both the index and the size go back by one, so the element that
                // moved into slot i is not skipped. With three children and slot 1 removed, i
                // returns to 0 and then to 1, which is the former third child.
                if (checkRSVBusinessRules(erData, invReserve) == 2) {
                    if (debugEnabled) integrationLogger.debug("skip INVRESERVE object '" + Integer.toString(i + 1) + "' from WO integration object");
                    // The parent must be current again before its child list is changed and before
                    // the next child is selected.
                    erData.setParentAsCurrent();
                    erData.removeChildData("INVRESERVE", i);
                    allInvRes.remove(i);
                    linesSize--;
                    i--;
                } else {
                    validateInvResData(erData, invReserve);
                    setInvResData(erData);
                    erData.setParentAsCurrent();
                }
            }
        }

        // Each reservation has already copied the parent WONUM, which validateWoData converted
        // earlier, so the reservations carry the outbound work order number.
        setWoData(erData);

	    integrationLogger.debug("Leaving WORSVOutExt:setDataOut");
        return setSAPNamespace(erData);
    }

    public void validateWoData(StructureData erData)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:validateWoData");
        String ioType = getIOType(erData, "GLACCOUNT");
        String sapAAC = getAAC(erData, "GLACCOUNT");
        boolean sapUpg = erData.getCurrentDataAsBoolean("SAP_UPG");
        String orgID = erData.getCurrentData("ORGID");
        String siteID = erData.getCurrentData("SITEID");

        // WONUM, PARENT and WOGROUP are all converted with the same IO type, organization and site
        // taken from the work order.
        erData.setCurrentData("WONUM", getWONumOut(erData.getCurrentData("WONUM"), ioType, true, sapUpg, orgID, siteID));
        erData.setCurrentData("PARENT", getWONumOut(erData.getCurrentData("PARENT"), ioType, true, sapUpg, orgID, siteID));
        erData.setCurrentData("WOGROUP", getWONumOut(erData.getCurrentData("WOGROUP"), ioType, true, sapUpg, orgID, siteID));
        erData.setCurrentData("SAP_IOTYPE", ioType);
        erData.setCurrentData("SAP_AAC", sapAAC);
        erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData, "GLACCOUNT", sapAAC));
        erData.setCurrentData("SAP_BUSAREA", getBusArea(erData, "GLACCOUNT"));
    }

    public void setWoData(StructureData erData)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:setWoData");
        erData.setCurrentData("STATUS", getXREFControl("SAPIOSTATUS", erData.getCurrentData("STATUS"), true));
        erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", erData.getCurrentData("SITEID"), true));
        erData.setCurrentData("ORGID", getXREFControl("SAPORGID", erData.getCurrentData("ORGID"), true));
    }

    public void validateInvResData(StructureData erData, MboRemote invReserve)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:validateInvResData");
        if (erData.isCurrentDataNull("ITEMNUM")) {
          	throw new MXApplicationException("iface", "sap_noITEMNUM");
        }

        // A reserved quantity of exactly zero is rejected, naming the field in the message.
        if (erData.getCurrentDataAsDouble("RESERVEDQTY") == 0) {
          	String[] params = {"RESERVEDQTY"};
          	throw new MXApplicationException("iface", "sap_zeroValue", params);
        }

        // The item checks run only when both the reservation record and its ITEM are found.
        MboRemote item = invReserve == null ? null : invReserve.getMboSet("ITEM").moveFirst();
        if (item != null) {
            // An item owned by a system other than this external system makes the whole
            // transaction skip, not just this reservation.
            if (!item.getString("OWNERSYSID").equals(getExtSystem())) {
	            if (infoEnabled) integrationLogger.info("WORSVOutExt: No SAP owned item '" + erData.getCurrentData("ITEMNUM") + "' - SKIP.");
              	throw new MXApplicationException("iface", "skip_transaction");
            }

            if (!item.getBoolean("EXT_ACTIVE")) {
              	String[] params = {erData.getCurrentData("ITEMNUM")};
              	throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
            }
        }

        MboRemote inv = invReserve == null ? null : invReserve.getMboSet("INVENTORY").moveFirst();
        if (inv != null) {
            // The inventory CATEGORY is mapped to its internal value, and the internal value NS is
            // rejected.
            if ("NS".equals(MicUtil.getInternalValueList("CATEGORY", inv.getString("CATEGORY")))) {
              	String[] params = {erData.getCurrentData("ITEMNUM")};
              	throw new MXApplicationException("iface", "sap_nsItem", params);
            }

            if (!checkSAPInvAccounting(inv)) {
              	String[] params = {erData.getCurrentData("ITEMNUM")};
              	throw new MXApplicationException("iface", "sap_invalidInvAcct", params);
            }
        }
    }

    public void setInvResData(StructureData erData)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:setInvResData");
        // Each sent reservation is marked as an Add, whatever the work order's action is.
        erData.setCurrentAction("Add");
        // The Maximo organization and site are captured first, because the storeroom lookup below
        // needs them before ORGID and STORELOCSITEID are overwritten with SAP values.
        String maxOrg = erData.getCurrentData("ORGID");
        String maxSite = erData.getCurrentData("STORELOCSITEID");

        erData.setCurrentData("WONUM", erData.getParentData("WONUM"));
        erData.setCurrentData("SAP_AAC", "F");
        erData.setCurrentData("REQUIREDDATE", dateToSAP(erData.getCurrentData("REQUIREDDATE")));

        erData.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", maxOrg, maxSite, erData.getCurrentData("LOCATION"), true));
        erData.setCurrentData("STORELOCSITEID", getXREFControl("SAPSITEID", maxSite, true));
        erData.setCurrentData("ORGID", getXREFControl("SAPORGID", maxOrg, true));
    }

    public int checkWOBusinessRules(StructureData erData)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:checkWOBusinessRules");
        // When the SAPWOOUT control is off, every work order is skipped.
        if (!isControlTrue("SAPWOOUT")) return 2;

        if (checkStatus(erData, "WOSEND", erData.getCurrentData("ORGID"), erData.getCurrentData("SITEID"))) {
          	return 1;
        } else return 2;
    }

    public int checkRSVBusinessRules(StructureData erData, MboRemote invReserve)
        throws MXException, RemoteException
    {
        integrationLogger.debug("WORSVOutExt:checkRSVBusinessRules");
        if (!isControlTrue("SAPRSVOUT")) return 2;

        // A reservation is sent when the message action is Add, or when its stored record has no
        // SENDERSYSID; every other case returns 2 and is dropped.
        if (erData.getAction().equals("Add")) return 1;
        if ((invReserve != null) && invReserve.isNull("SENDERSYSID")) return 1;

        return 2;
    }
}
