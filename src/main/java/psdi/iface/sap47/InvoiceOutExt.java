package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class InvoiceOutExt extends ERPOutExt{

	
	 //Maps the MAXIMO invoice into the SAP structure.
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException {
		
		integrationLogger.debug("Entering InvoiceOutExt:setDataOut");

		/* --- Always clone the input structure first --- */
		StructureData erData = (StructureData)irData.clone();
		/* --------------------------------- */

		if (checkBusinessRules(erData)==2){
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface", "skip_transaction");
		}

		setHeaderValues(erData, "msg_T_MX6_INVOICE");
		
		validateInvoiceData(erData);
		
		// The AP type is worked out before the line loop, while every line still has its Maximo
		// PONUM.
		setAPType(erData);

		List allLines = erData.getChildrenData("INVOICELINE");
		if (!allLines.isEmpty()) {
			int linesSize = allLines.size();
			for (int i = 0; i < linesSize; i++) {
				erData.setAsCurrent(allLines, i);
				validateLineData(erData);
									
				String toSiteID = null;
				List allCosts = erData.getChildrenData("INVOICECOST");
				if (!allCosts.isEmpty()) {
					int costsSize = allCosts.size();
					for (int j = 0; j < costsSize; j++) {
						erData.setAsCurrent(allCosts, j);						
						
						// Only the last cost row's TOSITEID reaches setLineData; with no cost rows
						// the PO is looked up with a null site.
						toSiteID = erData.getCurrentData("TOSITEID");
						validateCostData(erData);
						setCostData(erData);

						erData.setParentAsCurrent();						
					}
				}
				setLineData(erData, toSiteID);
				erData.setParentAsCurrent();
			}

		}
		
		setInvoiceData(erData);
				
		integrationLogger.debug("Leaving InvoiceOutExt:setDataOut");
	
		/* --- Always call the setSAPNamespace method last --- */
		return setSAPNamespace(erData);
	}

	private void validateInvoiceData(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:validateInvoiceData");
		
		// A zero total is rejected; negative totals pass.
		if (erData.getCurrentDataAsDouble("TOTALCOST") == 0) {
			String[] params = { "TOTALCOST" };
			throw new	MXApplicationException("iface", "sap_zeroValue", params);
		}
	}

	private void setInvoiceData(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:setInvoiceData");
		erData.setAction("Add");
		erData.setCurrentData("INVOICEDATE", checkDateToSAP(erData.getCurrentData("INVOICEDATE")));
		erData.setCurrentData("STATUSDATE", checkDateToSAP(erData.getCurrentData("STATUSDATE")));

		// Site and organization are translated last, since the line and cost steps read the Maximo
		// header values.
		erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", 
				erData.getCurrentData("SITEID"), true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", erData.getCurrentData("ORGID"), true));		
	}


	
	private void validateLineData(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:validateLineData");
	 
		// Set default value to 1
		if (erData.getCurrentDataAsDouble("INVOICEQTY") == 0){
			// A zero quantity is sent as 1.
			erData.setCurrentData("INVOICEQTY", 1);
		}	
	}

	
	private void setLineData(StructureData erData, String toSiteID) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:setLineData");
		
		String orgID = erData.getCurrentData("ORGID");
		// The Maximo organization is read before it is replaced by the SAP value.
		erData.setCurrentData("PONUM", getPONumOut(erData.getCurrentData("PONUM"), false, false, orgID, toSiteID));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	}

	
	private void validateCostData(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:validateCostData");
		//
		// If SAPWOOUT = false do not convert WO TICKET to ORDER
        //
		if (!isControlTrue("SAPWOOUT")) {
	        erData.setCurrentDataNull("REFWO");
		}
		
		// Without a linked WO, derive AAC, cost object and business area from the GL account;
		// otherwise translate the WO and use AAC "F"
		if (erData.isCurrentDataNull("REFWO") || !isControlTrue("SAPWOOUT")) {
			erData.setCurrentData("SAP_AAC", getAAC(erData, "GLDEBITACCT"));
	        erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData, "GLDEBITACCT", erData.getCurrentData("SAP_AAC")));
	        erData.setCurrentData("SAP_BUSAREA", getBusArea(erData, "GLDEBITACCT"));
		} else {	
			String ioType = getIOType(erData, "GLDEBITACCT");
			String orgID = erData.getCurrentData("ORGID");
			String siteID = erData.getCurrentData("TOSITEID");
						
			erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType , false, false, orgID, siteID));
			// With a work order, the account assignment is "F" and the GL-derived cost object and
			// business area are cleared.
			erData.setCurrentData("SAP_AAC", "F");
			erData.setCurrentDataNull("SAP_COSTOBJ");
			erData.setCurrentDataNull("SAP_BUSAREA");
		}
		

		// get SAP GL Account
		String glAccount = getGLAccount(erData, "GLDEBITACCT");
		// An empty SAP GL account falls back to the SAPFIGLACCT value for the organization and
		// site.
		if (isNull(glAccount)){
			erData.setCurrentData("SAP_GLACCOUNT", getValueControl("SAPFIGLACCT", erData.getCurrentData("ORGID"), 
					erData.getCurrentData("SITEID")));	
		} else {
			erData.setCurrentData("SAP_GLACCOUNT", glAccount);
		}
	}

	private void setCostData(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:setCostData");
		
		erData.setCurrentData("LINECOST", erData.getCurrentData("LINECOST"));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", erData.getCurrentData("ORGID"), true));
	}

	/*
	 *	The AP type is of 2 types: Financial (FI) or Materials management (MM)
	 *	If not set, the type can be obtained from the Invoice lines. If an invoice line
	 *	has a PO associated to it, then the type must be 'MM' else 'FI'.
	 *	If the invoice lines have both PO and non PO associated with them, then it is
	 *	a problem that must be informed to the user through the Integration Error.
	 */
	private void setAPType(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("InvoiceOutExt:setAPType");
		
		//
		// First check the control for a value set by the user
		//
		String apVal = getValueControl("SAPAPTYPE");
		
		// Only an empty value or "MM" is derived from the lines; "FI" is forced and anything else
		// is an error.
		if (isNull(apVal) || (apVal.equalsIgnoreCase("MM"))) {
		//
		// Value was null or "MM" therefore automatically get the type depending on whether the PONUM exists 
		// or not on each invoice line
		//
			int isPONUM = -1;
			boolean mixedLines = false; 
			List allLines = erData.getChildrenData("INVOICELINE");
			if (!allLines.isEmpty()) {
				int linesSize = allLines.size();
				for (int i = 0; i < linesSize; i++) {
					erData.setAsCurrent(allLines, i);
				
					if (erData.isCurrentDataNull("PONUM")) {
						//This line has no PONUM but a previous line has one
						if (isPONUM == 1) {
							mixedLines=true;
							// Breaking here leaves a line current instead of the header, but the
							// exception that follows makes that harmless.
							break;
						}
						isPONUM = 0;
					} else {
						//This line has a PONUM but a previous line does not
						if (isPONUM == 0) {
							mixedLines = true;
							break;
						}
						isPONUM = 1;
					}
					erData.setParentAsCurrent();
				}
			}
			if (mixedLines) {
				throw new MXApplicationException("iface", "sap_invalidInvoiceLines");
			} else {
				// An invoice with no lines keeps -1 and is typed "MM".
				if (isPONUM == 0) {
					erData.setCurrentData("SAP_APTYPE", "FI");
				} else {
					erData.setCurrentData("SAP_APTYPE", "MM");
				}
			}
		} else if (apVal.equalsIgnoreCase("FI")) {
			erData.setCurrentData("SAP_APTYPE", "FI");
		} else {
			//
			// Neither 'MM' nor "FI" therefore throw an exception
			//
			String[] params = { apVal };
			throw new	MXApplicationException("iface", "sap_invalidAPType", params);
		}
		if (debugEnabled){
			integrationLogger.debug("InvoiceOutExt: SAP AP Type:"+erData.getCurrentData("SAP_APTYPE"));	
		}
	}

	
	private int checkBusinessRules(StructureData erData) throws MXException, RemoteException {

		integrationLogger.debug("InvoiceOutExt:checkBusinessRules");
		if (checkStatus(erData, "IVSEND", erData.getCurrentData("ORGID"),
				erData.getCurrentData("SITEID"))) {
			return 1;
		} else {
			return 2;
		}
	}	

}
