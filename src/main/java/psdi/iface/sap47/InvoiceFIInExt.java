/*
 * Handles inbound SAP financial invoices. For each invoice it maps the header, walks the
 * INVOICELINE children to map and default their fields, and numbers each line's INVOICECOST
 * children and resolves their REFWO. The message has no site. The site is taken from the first
 * line that has cost lines: the REFWO of its first cost line is matched against the WORKORDERNUM
 * autokey prefixes of the org. invoiceSiteID carries that site to setCostData and to the header
 * SITEID and STATUS.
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

public class InvoiceFIInExt extends ERPInExt {

	/**
	 * This is found once per invoice from its first line with cost lines and is read by
	 * setCostData for the cost lines of every line.
	 */
	private String invoiceSiteID;

	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("Entering InvoiceFIInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData);

		do {
			setInvoiceData(irData);

			// Reset per invoice so a site found for the previous invoice is never reused.
			invoiceSiteID = null;

			List allLines = irData.getChildrenData("INVOICELINE");
			if (!allLines.isEmpty()) {
				int linesSize = allLines.size();
				for (int i=0; i<linesSize; i++) {
					irData.setAsCurrent(allLines, i);
					setLineData(irData);
					// Runs after setLineData because the quantity check needs the converted
					// INVOICEQTY.
					validateLineData(irData);

					// Checked before the cost loop so the REFWO lookups of this line's cost lines
					// already get the site. If no line has cost lines, the site stays null.
					if (invoiceSiteID == null && !irData.getChildrenData("INVOICECOST").isEmpty()) {
						// sets the SITEID from the WO
						invoiceSiteID = getSiteID(irData);
					}

					List allCosts = irData.getChildrenData("INVOICECOST");
					if (!allCosts.isEmpty()) {
						int costsSize = allCosts.size();
						for (int j=0; j<costsSize; j++) {
							irData.setAsCurrent(allCosts, j);
							// Cost lines are numbered 1, 2, ... within their invoice line.
							irData.setCurrentData("COSTLINENUM", j + 1);
							setCostData(irData);
							irData.setParentAsCurrent();
						}
					}
					irData.setParentAsCurrent();
				}
			}
			// Written after all lines, so the header gets the site found on the lines, or null.
			irData.setCurrentData("SITEID", invoiceSiteID);
			// The external PAID value is resolved for the invoice's site and org.
			irData.setCurrentData("STATUS", MicUtil.getExternalValueList("IVSTATUS", "PAID", invoiceSiteID, irData.getCurrentData("ORGID")));
		} while (irData.moveToNextIntObject());

		integrationLogger.debug("Leaving InvoiceFIInExt:setDataIn");
		return irData;
	}

	/* Copy data from external keyword to Maximo keyword */
	public void setInvoiceData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceFIInExt:setInvoiceData");

		// enterDate is converted once and also used as STATUSDATE.
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
		String enterDate = dateToMaximo(irData.getCurrentData("ENTERDATE"));

		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
		irData.setCurrentData("INVOICEDATE", dateToMaximo(irData.getCurrentData("INVOICEDATE")));
		irData.setCurrentData("ENTERDATE", enterDate);
		irData.setCurrentData("STATUSDATE", enterDate);
		setSysID(irData);
	}

	/* Copy data from external keyword to Maximo keyword */
	public void setLineData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceFIInExt:setLineData");

		// The line's ORGID is mapped on its own and is later read by setCostData through
		// getParentData.
		irData.setCurrentData("ORGID", getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false));
		irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
		irData.setCurrentData("INVOICEQTY", numberToMaximo(irData.getCurrentData("INVOICEQTY")));
		irData.setCurrentData("LINECOST", numberToMaximo(irData.getCurrentData("LINECOST")));
		irData.setCurrentData("PRICEVAR", "0");
	}

	public void validateLineData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceFIInExt:validateLineData");

		// The null test comes first, so the numeric read is skipped for a missing quantity. Only 0
		// and null become 1; a negative quantity is kept.
		if ((irData.isCurrentDataNull("INVOICEQTY")) || (irData.getCurrentDataAsDouble("INVOICEQTY") == 0)) {
			irData.setCurrentData("INVOICEQTY", 1);
		}
	}

	/* Copy data from external keyword to Maximo keyword */
	public void setCostData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceFIInExt:setCostData");

		// Runs with the invoice line as parent. After validateLineData, a line quantity of 0
		// reaches its cost lines as 1.
		irData.setCurrentData("REFWO", getWONumIn(irData.getCurrentData("REFWO"), irData.getParentData("ORGID"), invoiceSiteID));
		irData.setCurrentData("QUANTITY", irData.getParentData("INVOICEQTY"));
	}

	// Finds the site whose WORKORDERNUM autokey prefix matches the REFWO
	// of the current line's first cost line and sets it as SITEID on the current line.
	public String getSiteID(StructureData irData) throws MXException, RemoteException {	
		integrationLogger.debug("InvoiceFIInExt:getSiteID");

		// Reads the first cost line's REFWO with no org or site, then puts the invoice line back
		// as current.
		irData.setAsCurrent(irData.getChildrenData("INVOICECOST"), 0);
		String refWO = getWONumIn(irData.getCurrentData("REFWO"), null, null);
		irData.setParentAsCurrent();

		if (isNull(refWO)) {
			throw new MXApplicationException("iface", "sap_noREFWO");
		} else {
			String siteID = null;

			MboSetRemote autoKeySet = getMboSet("AUTOKEY");
			SqlFormat sqf = new SqlFormat(getUserInfo(), "orgid = :1 and " + "autokeyname = :2");
			// The invoice line is current here, so getParentData reads the invoice header's ORGID.
			sqf.setObject(1, "AUTOKEY", "ORGID", irData.getParentData("ORGID"));
			sqf.setObject(2, "AUTOKEY", "AUTOKEYNAME", "WORKORDERNUM"); 
			autoKeySet.setWhere(sqf.format());
			autoKeySet.reset();
			int count = autoKeySet.count();

			MboRemote autoKey;
			// The first autokey whose non-null prefix starts REFWO wins. For example, prefix "AB"
			// matches REFWO "AB1234". Order follows the set's query.
			for (int i=0; i<count; i++) {
				autoKey = autoKeySet.moveTo(i);
				if (!isNull(autoKey.getString("PREFIX")) && refWO.startsWith(autoKey.getString("PREFIX"))) {
					siteID = autoKey.getString("SITEID");
					break;
				}
			}
			autoKeySet.close();

			if (isNull(siteID)) {
				throw new MXApplicationException("iface", "sap_noWOAutoKey");
			} else {
				if (debugEnabled) {
					integrationLogger.debug("InvoiceFIInExt: SITEID from REFWO prefix=" + siteID);
				}
				irData.setCurrentData("SITEID", siteID);
				return siteID;
			}
		}
	}

}
