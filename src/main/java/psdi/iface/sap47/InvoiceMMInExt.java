/*
 * Converts an inbound SAP invoice into Maximo form, and skips it when an invoice with the same
 * EXTERNALREFID already exists. setDataIn first translates the header in setInvoiceData. It then
 * walks each INVOICELINE through setLineData and validateLineData, which collect the distinct
 * PO-line sites and PO numbers into the shared posites and ponum lists. The header takes its
 * SITEID from the first line's PO line. When more than one site and more than one PO number are
 * found, splitInvoice turns the message into one invoice per site.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class InvoiceMMInExt extends ERPInExt {

	// Maps the SAP invoice into the MAXIMO structure, splitting it per PO site when needed.
	public StructureData setDataIn(StructureData erData) throws MXException,
			RemoteException {

		integrationLogger.debug("Entering InvoiceMMInExt:setDataIn");

		/* --- Always call the setMaximoNamespace method first --- */
		StructureData irData = setMaximoNamespace(erData);
		/* ---------------------- */

		setInvoiceData(irData);

		// Skip invoices that were already processed
		if (externalRefIDExist(irData)) {
			if (infoEnabled){
				integrationLogger.info("InvoiceMMInExt: Transaction already performed for this invoice because EXTERNALREFID is matched - SKIP Integration Object.");
			}
			skipIntegrationObject(irData);
		}
		
		// Both lists are rebuilt on every call so values from an earlier message do not carry
		// over; validateLineData needs them to be non-null before the first line is processed.
		posites = new ArrayList();
		ponum = new ArrayList();

		String invoiceSiteID = null;

		List allLines = irData.getChildrenData("INVOICELINE");
		if (!allLines.isEmpty()) {
			int linesSize = allLines.size();
			for (int i = 0; i < linesSize; i++) {
				irData.setAsCurrent(allLines, i);
				setLineData(irData);
				validateLineData(irData);
				// Only the first line sets the header site, so the header SITEID is the PO-line
				// site of line one; getSiteID is queried again here after validateLineData has
				// already queried it for the same line.
				if (invoiceSiteID == null){
					invoiceSiteID = getSiteID(irData);
				}
				irData.setParentAsCurrent();
			}
		}
		
		// Set the Invoice SITEID
		irData.setCurrentData("SITEID", invoiceSiteID);
		// STATUS is the external IVSTATUS value for PAID in that site and the header's already
		// translated ORGID.
		irData.setCurrentData("STATUS", MicUtil.getExternalValueList("IVSTATUS", "PAID", invoiceSiteID, irData.getCurrentData("ORGID")));
						
		// With a single site, the header PONUM is the first distinct PO number, even if ponum
		// holds several.
		if (posites.size() == 1){
			if (debugEnabled){
				integrationLogger.debug("InvoiceMMInExt: Map PONUM to Invoice Header");
			}			
			irData.setCurrentData("PONUM", (String) ponum.get(0));
		}
		
		// A split needs both lists to hold more than one entry, so several sites that share one PO
		// number are not split.
		if (posites.size() > 1 && ponum.size() > 1){
			splitInvoice(irData);
		}		

		integrationLogger.debug("Leaving InvoiceMMInExt:setDataIn");

		return irData;
	}

	// Distinct PO sites of the invoice lines
	private List posites;
	
	// Distinct PO numbers of the invoice lines
	private List ponum;

	public void setInvoiceData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceMMInExt:setInvoiceData");
	
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
	
		// ENTERDATE is converted once and reused, so STATUSDATE always equals ENTERDATE.
		String enterDate = dateToMaximo(irData.getCurrentData("ENTERDATE"));
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
		irData.setCurrentData("INVOICEDATE", dateToMaximo(irData.getCurrentData("INVOICEDATE")));
		irData.setCurrentData("ENTERDATE", enterDate);
		irData.setCurrentData("STATUSDATE", enterDate);
		
		setSysID(irData);
	}
	
	
	// Checks whether an invoice with the same EXTERNALREFID already exists
	public boolean externalRefIDExist(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceMMInExt:externalRefIDExist");
		
		boolean extRefIDExist = false;
		
		// Without an EXTERNALREFID the method returns false, so such invoices are never treated as
		// duplicates.
		if (!irData.isCurrentDataNull("EXTERNALREFID")){
			MboSetRemote invoiceSet = getMboSet("INVOICE");
			SqlFormat sqfInvoice = new SqlFormat(getUserInfo(), "externalrefid = :1");
			sqfInvoice.setObject(1, "INVOICE", "EXTERNALREFID", irData.getCurrentData("EXTERNALREFID"));
			invoiceSet.setWhere(sqfInvoice.format());
			invoiceSet.reset();
			
			if (!invoiceSet.isEmpty()){
				extRefIDExist = true;				
			}
			invoiceSet.close();
		}
		
		return extRefIDExist;
	}

	public void setLineData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceMMInExt:setLineData");
		irData.setCurrentData("SITEID", getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"),
														false));
		irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
		
		// The PO lookup reads the parent ORGID translated by setInvoiceData and this line's SITEID
		// translated just above, so both of those steps must run first.
		irData.setCurrentData("PONUM", getPONumIn(irData.getCurrentData("PONUM"),
				irData.getCurrentData("MX5PO"), irData.getParentData("ORGID"), irData.getCurrentData("SITEID")));			
		
		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", 
				irData.getCurrentData("ITEMSETID"), false));
		irData.setCurrentData("INVOICEQTY", numberToMaximo(irData.getCurrentData("INVOICEQTY")));
		irData.setCurrentData("LINECOST", numberToMaximo(irData.getCurrentData("LINECOST")));
		irData.setCurrentData("PRICEVAR", "0");
	}
	
	public void validateLineData(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceMMInExt:validateLineData");	
		if (irData.isCurrentDataNull("PONUM")) {
			throw new MXApplicationException("iface", "sap_noPONUM");
		}
	
		double qty = irData.getCurrentDataAsDouble("INVOICEQTY");
		// A negative quantity flips the sign of the cost, e.g. INVOICEQTY -2 with LINECOST 100
		// gives LINECOST -100.
		if (qty < 0.0) {
			irData.setCurrentData("LINECOST", irData.getCurrentDataAsDouble("LINECOST") * -1);
		}
		// Store site id
		String poSiteID = getSiteID(irData);
		// The lists keep first-seen order, and duplicates are dropped by value.
		if (!posites.contains(poSiteID)){
			posites.add(poSiteID);
		}
		
		if (!ponum.contains(irData.getCurrentData("PONUM"))){
			ponum.add(irData.getCurrentData("PONUM"));
		}
	}
	// Get SITEID for the line from its PO line
	public String getSiteID(StructureData irData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceMMInExt:getSiteID");
		
		String poSiteID = null;
		String poNum = irData.getCurrentData("PONUM");
		String poLineNum = removeLeadingZero(irData.getCurrentData("POLINENUM"));
		
		MboSetRemote poLineSet = getMboSet("POLINE");
		// The PO line is matched on PO number, line number without leading zeros, and the line's
		// SITEID as TOSITEID; the SITEID of the first match is returned, and if there is no match
		// sap_noPOLINEinMAX is raised with the PO and line numbers.
		SqlFormat sqfPoLine = new SqlFormat(getUserInfo(),"ponum = :1 and polinenum = :2 and tositeid = :3");
		sqfPoLine.setObject(1, "POLINE", "PONUM", poNum);
		sqfPoLine.setObject(2, "POLINE", "POLINENUM", poLineNum);
		sqfPoLine.setObject(3, "POLINE", "TOSITEID", irData.getCurrentData("SITEID"));
		poLineSet.setWhere(sqfPoLine.format());
		
		
		if (poLineSet.isEmpty()){
			String[] params = {poNum, poLineNum};
			poLineSet.close();
			throw new	MXApplicationException("iface", "sap_noPOLINEinMAX", params);
		} else {
			MboRemote poLine = poLineSet.moveFirst();
			poSiteID = poLine.getString("SITEID");
		}

		poLineSet.close();
		if (debugEnabled){
			integrationLogger.debug("InvoiceMMInExt: SITEID from POLINE="+poSiteID);	
		}		
		return poSiteID;
	}
	
	// Split Invoice into one INVOICE per PO site
	public void splitInvoice(StructureData irData) throws MXException, RemoteException {
		/* Add as many INVOICEs as required */
		if (debugEnabled){
			integrationLogger.debug("InvoiceMMInExt: Invoice contains PO's in different sites - SPLIT!");
		}
		// 	parent moved position by moveToNextIntObject
		int pos = irData.getCurrentPosition();
		// One extra invoice is added per site beyond the first, e.g. 3 sites give 2 copies, 3 in
		// all; each copy is the INVOICE element detached from a clone of the whole structure.
		for (int i = 1; i < posites.size(); i++) {
			irData.addIntObject();
			irData.setPrimaryObject(((StructureData) irData.clone()).getData().getRootElement().getChild("Content", Namespace.getNamespace("http://www.mro.com/mx/integration"))
					.getChild("MXINVOICE", Namespace.getNamespace("http://www.mro.com/mx/integration")).getChild("INVOICE", Namespace.getNamespace("http://www.mro.com/mx/integration"))
					.detach());
		}
		// reset position after addIntObject
		irData.setCurrentPosition(pos);
		// Position back to the start
		irData.breakIntObject();		
		List procSites = new ArrayList(); // processed sites		
		
		do {
			List allLines = irData.getChildrenData("INVOICELINE");
			if (!allLines.isEmpty()){
				String currSite = null;
				int linesSize = allLines.size();
				for (int i = 0; i < linesSize; i++) {
					irData.setAsCurrent(allLines,i);						
					String siteID = irData.getCurrentData("SITEID");
					String poNum = irData.getCurrentData("PONUM");
					
					// A copy claims a site from its first line whose site is not yet processed,
					// and the header takes that line's SITEID and PONUM. Later lines with a
					// different site are removed, as are lines whose site was already claimed
					// before this copy claims one. For example, with lines A and B, copy 1 keeps A
					// and drops B, and copy 2 drops A and claims B.
					if (procSites.size() == 0 || !(procSites.contains(siteID) || currSite != null) ){
						procSites.add(siteID);
						currSite = siteID;
						irData.setParentAsCurrent();
						irData.setCurrentData("SITEID", siteID);
						irData.setCurrentData("PONUM", poNum);				
					} else {
						
						if (!isNull(currSite)){
							if (!currSite.equals(siteID)){
								irData.removeCurrentData();									
							}
						} else if (procSites.contains(siteID)){
							irData.removeCurrentData();
						}						
					}
				}
			}
		} while(irData.moveToNextIntObject());
	}

}
