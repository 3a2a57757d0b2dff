/*
 * Handles inbound SAP inventory messages. For each integration object it maps the external keys to
 * Maximo values, then queries INVENTORY rows for the item, item set and site. checkBusinessRules
 * turns that query into the insert and update flags. setDataIn reads those flags to change
 * existing rows in place and to keep or skip the object. setInventoryData must run before
 * getInventorySet, because the query binds the mapped ITEMNUM, ITEMSETID and SITEID.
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
 * MBO Inventory extender class
 * ERP Maximo - SAP interface
 * 
 */

public class InventoryInExt extends ERPInExt {

	/**
	 * Set in every non-throwing branch of checkBusinessRules, so a value from the previous object
	 * never carries over. When false, the object is skipped; when true, it goes on to be inserted.
	 */
	private boolean insert;
	private boolean update;

	public InventoryInExt() {
	}

	/**
	 * Processes every integration object in the message in turn and returns the same structure
	 * with Maximo keywords.
	 */
	public StructureData setDataIn(StructureData erData) throws MXException,
			RemoteException {
		integrationLogger.debug("Entering InventoryInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData);

		do {
			setInventoryData(irData);

			MboSetRemote invSet = getInventorySet(irData);
			checkBusinessRules(irData, invSet);

			// Runs before the skip decision, so existing rows are changed even when the object
			// itself is skipped.
			if (update) {
				updateInvSet(irData, invSet);
			}
			invSet.close();

			if (!insert) {
				integrationLogger.debug("InventoryInExt:skip integration object");
				skipIntegrationObject(irData);
			} else {
				integrationLogger.debug("InventoryInExt:insert");
			}

		} while (irData.moveToNextIntObject());

		integrationLogger.debug("Leaving InventoryInExt:setDataIn");
		return irData;
	}

	/* Copy data from external keyword to Maximo keyword */
	private void setInventoryData(StructureData irData) throws MXException,
			RemoteException {
		integrationLogger.debug("InventoryInExt:setInventoryData");

		// Org and site are mapped first because the storeroom lookup for LOCATION takes the mapped
		// values as its keys.
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
		String siteID = getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false);
	
		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("SITEID", siteID);

		irData.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", orgID, siteID, irData.getCurrentData("LOCATION"), false));

		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
		irData.setCurrentData("CATEGORY", getXREFControl("SAPMATLTYPE", irData.getCurrentData("CATEGORY"), false));
		setSysID(irData);

		// order quantity is at least 1
		if (irData.getCurrentDataAsDouble("ORDERQTY") < 1.0) {
			irData.setCurrentData("ORDERQTY", 1);
		}

		// Each INVCOST child gets the mapped org and converted costs. setParentAsCurrent returns
		// the cursor to the inventory record, so the next setAsCurrent and later reads act on the
		// right level.
		List invCostLines = irData.getChildrenData("INVCOST");
		if (!invCostLines.isEmpty()) {
			int size = invCostLines.size();
			for (int i=0; i<size; i++) {
				irData.setAsCurrent(invCostLines, i);
				irData.setCurrentData("ORGID", orgID);
				irData.setCurrentData("STDCOST", numberToMaximo(irData.getCurrentData("STDCOST")));
				irData.setCurrentData("AVGCOST", numberToMaximo(irData.getCurrentData("AVGCOST")));
				irData.setCurrentData("LASTCOST", numberToMaximo(irData.getCurrentData("LASTCOST")));
				irData.setParentAsCurrent();
			}
		}

	}

	/* Update INVENTORY SET */
	private void updateInvSet(StructureData irData, MboSetRemote invSet) throws MXException, RemoteException {
		integrationLogger.debug("InventoryInExt:update");

		// Puts the set in the current MX transaction and records INTEGRATION and the external
		// system as SENDER in it.
		invSet.setMXTransaction(getMXTransaction());
		getMXTransaction().put("INTEGRATION", true);
		getMXTransaction().put("SENDER", getExtSystem());

		int invCount = invSet.count();
		MboRemote inv;
		MboRemote invCost;

		// Every row found for the item at the site gets the same values, whatever its location. A
		// null in the message clears the field, except ORDERQTY, which falls back to 1.
		for (int i=0; i<invCount; i++) {
			inv = invSet.moveTo(i);

			if (irData.isCurrentDataNull("ISSUEUNIT")) {
				inv.setValueNull("ISSUEUNIT", 6L);
			} else {
				inv.setValue("ISSUEUNIT", irData.getCurrentData("ISSUEUNIT"), 6L);
			}

			if (irData.isCurrentDataNull("ORDERUNIT")) {
				inv.setValueNull("ORDERUNIT", 6L);
			} else {
				inv.setValue("ORDERUNIT", irData.getCurrentData("ORDERUNIT"), 6L);
			}

			if (irData.isCurrentDataNull("CATEGORY")) {
				inv.setValueNull("CATEGORY", 6L);
			} else {
				inv.setValue("CATEGORY", irData.getCurrentData("CATEGORY"), 6L);
			}

			if (irData.isCurrentDataNull("ABCTYPE")) {
				inv.setValueNull("ABCTYPE", 6L);
			} else {
				inv.setValue("ABCTYPE", irData.getCurrentData("ABCTYPE"), 6L);
			}

			if (irData.isCurrentDataNull("DELIVERYTIME")) {
				inv.setValueNull("DELIVERYTIME", 6L);
			} else {
				inv.setValue("DELIVERYTIME", irData.getCurrentDataAsDouble("DELIVERYTIME"), 6L);
			}

			if (irData.isCurrentDataNull("MINLEVEL")) {
				inv.setValueNull("MINLEVEL", 6L);
			} else {
				inv.setValue("MINLEVEL", irData.getCurrentDataAsDouble("MINLEVEL"), 6L);
			}

			if (irData.isCurrentDataNull("MAXLEVEL")) {
				inv.setValueNull("MAXLEVEL", 6L);
			} else {
				inv.setValue("MAXLEVEL", irData.getCurrentDataAsDouble("MAXLEVEL"), 6L);
			}

			if (irData.isCurrentDataNull("SSTOCK")) {
				inv.setValueNull("SSTOCK", 6L);
			} else {
				inv.setValue("SSTOCK", irData.getCurrentDataAsDouble("SSTOCK"), 6L);
			}

			if (irData.isCurrentDataNull("ORDERQTY")) {
				// default order quantity when none is given
				inv.setValue("ORDERQTY", 1, 6L);
			} else {
				inv.setValue("ORDERQTY", irData.getCurrentDataAsDouble("ORDERQTY"), 6L);
			}

			if (irData.isCurrentDataNull("SAP_MATLVIEWS")) {
				inv.setValueNull("SAP_MATLVIEWS", 6L);
			} else {
				inv.setValue("SAP_MATLVIEWS", irData.getCurrentData("SAP_MATLVIEWS"), 6L);
			}
			if (irData.isCurrentDataNull("SAP_PURCH_GRP")) {
				inv.setValueNull("SAP_PURCH_GRP", 6L);
			} else {
				inv.setValue("SAP_PURCH_GRP", irData.getCurrentData("SAP_PURCH_GRP"), 6L);
			}

			// Cost records are paired with the incoming INVCOST children by position j; cost
			// records without a child are left as they are.
			MboSetRemote invCostSet = inv.getMboSet("INVCOST");
			// Example: with 3 cost records and 2 incoming children, j runs 0 and 1, and the third
			// record keeps its values.
			int invCostCount = Math.min(invCostSet.count(), irData.getChildrenData("INVCOST").size());

			for (int j=0; j<invCostCount; j++) {
				// The children list is re-read from the inventory record, so the parent must be
				// current again at the end of each pass.
				irData.setAsCurrent(irData.getChildrenData("INVCOST"), j);
				invCost = invCostSet.moveTo(j);

				if (irData.isCurrentDataNull("AVGCOST")) {
					invCost.setValueNull("AVGCOST", 6L);
				} else {
					invCost.setValue("AVGCOST", irData.getCurrentDataAsDouble("AVGCOST"), 6L);
				}

				if (irData.isCurrentDataNull("STDCOST")) {
					invCost.setValueNull("STDCOST", 6L);
				} else {
					invCost.setValue("STDCOST", irData.getCurrentDataAsDouble("STDCOST"), 6L);
				}

				if (irData.isCurrentDataNull("LASTCOST")) {
					invCost.setValueNull("LASTCOST", 6L);
				} else {
					invCost.setValue("LASTCOST", irData.getCurrentDataAsDouble("LASTCOST"), 6L);
				}

				irData.setParentAsCurrent();
			}

		}
	}

	/* get INVENTORY SET for further processing */
	private MboSetRemote getInventorySet(StructureData irData) throws MXException, RemoteException {
		// The filter has no location, so the set holds the item's rows at every location of the
		// site; reset runs the query.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "itemnum = :1 and " + "itemsetid = :2 and siteid = :3");
		sqf.setObject(1, "INVENTORY", "ITEMNUM", irData.getCurrentData("ITEMNUM"));
		sqf.setObject(2, "INVENTORY", "ITEMSETID", irData.getCurrentData("ITEMSETID"));
		sqf.setObject(3, "INVENTORY", "SITEID", irData.getCurrentData("SITEID"));
		MboSetRemote invSet = getMboSet("INVENTORY");
		invSet.setWhere(sqf.format());
		invSet.reset();
		return invSet;
	}

	/* check business rules to figure out insert or update actions */
	private void checkBusinessRules(StructureData irData, MboSetRemote invSet) throws MXException, RemoteException {
		
		// Outcomes: the item is at the site and its location has a row, so update only. The item
		// is at the site and the given location has no row, so update the existing rows and
		// insert. The item is at the site with no location, so update only. The item is not at the
		// site and a location is given, so insert only. No item and no location: skip when the
		// category is STK, otherwise insert at the site's SAPNSTKROOM storeroom.
		boolean isLocationExist = true;
		boolean isItemExist;

		if (irData.isCurrentDataNull("LOCATION")) {	
			isLocationExist = false;
		}

		isItemExist = !invSet.isEmpty();

		if (isItemExist) {
			if (isLocationExist) {
				// Narrows the lookup to the given location to tell an update from a new location
				// for an existing item.
				SqlFormat sqf = new SqlFormat(getUserInfo(),
						"itemnum = :1 and " +
						"itemsetid = :2 and " +
						"siteid = :3 and " +
						"location =:4");
				sqf.setObject(1, "INVENTORY", "ITEMNUM", irData.getCurrentData("ITEMNUM"));
				sqf.setObject(2, "INVENTORY", "ITEMSETID", irData.getCurrentData("ITEMSETID"));
				sqf.setObject(3, "INVENTORY", "SITEID", irData.getCurrentData("SITEID"));
				sqf.setObject(4, "INVENTORY", "LOCATION", irData.getCurrentData("LOCATION"));
				MboSetRemote invLocSet = getMboSet("INVENTORY");
				invLocSet.setWhere(sqf.format());
				invLocSet.reset();
				boolean isItemLocExist = !invLocSet.isEmpty(); // get the correct item+location instance
				invLocSet.close();

				if (isItemLocExist) { // item and location exist
					insert = false;
					update = true;
				} else { // item exists but not location
					insert = true; // create new inventory record
					update = true;
				}
			} else { // location not set by iface record, invSet ok
				insert = false;
				update = true;
			}
		} else {
			if (isLocationExist) { // create new, location is that exists
				insert = true;
				update = false;
			} else {
					// check if item type is STK and then skip
					// if item is not STK then get default none-stock storeroom and insert it
					if ( "STK".equals(MicUtil.getInternalValueList("CATEGORY", irData.getCurrentData("CATEGORY")))) {
						insert = false;
						update = false;
					} else {
						// The storeroom comes from the SAPNSTKROOM control for the org and site.
						// If it is unset, the whole object fails with sap_invalidControlSetup.
						String ns = getValueControl("SAPNSTKROOM", irData.getCurrentData("ORGID"), irData.getCurrentData("SITEID"));
						if (isNull(ns)) {
							String params[] = new String[1];
							params[0] = "SAPNSTKROOM";
							throw new MXApplicationException("iface", "sap_invalidControlSetup", params);
						} else {
							irData.setCurrentData("LOCATION", ns);
							insert = true; // new item & location
							update = false;
						}

					}
				}
		}		

	}

}
