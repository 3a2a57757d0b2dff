package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.app.invoice.InvoiceLineRemote;
import psdi.app.po.POLineRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class GLOutExt extends ERPOutExt 
{
	private String sourceMbo;

	/*************************************************************************************/
	public StructureData setDataOut(StructureData intData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering GLOutExt:setDataOut");
		// The copy is what gets modified and returned, so the caller's structure keeps its
		// original values even when a skip or validation exception is thrown later.
		intData = (StructureData) intData.clone();  //Work on a copy of the received data
		sourceMbo = intData.getCurrentData("SOURCEMBO");
		// Returns 2 to skip; any other value continues. sourceMbo must be set before this call
		// because checkBusinessRules and validateGLData branch on it.
		if(checkBusinessRules(intData) == 2) //2 = skip; a reject is thrown from checkBusinessRules
		{
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface", "skip_transaction");
		}
		
		setHeaderValues(intData, "msg_T_MX6_GLTXN");
		
		//Validate
		validateGLData(intData);
		
		//Set the GL data
		setGLData(intData);

		integrationLogger.debug("Leaving GLOutExt:setDataOut");
		
		//Set SAP namespace at the end!
		return setSAPNamespace(intData);
	}

	/*************************************************************************************/
	public void validateGLData(StructureData intData)throws MXException, RemoteException
	{
		integrationLogger.debug("GLOutExt:validateGLData");
		MboSetRemote poLineSet = null;
		POLineRemote poLine = null;
		boolean inspRequired = false;
		
		//Only for MATRECTRANS referencing a PO line
		if(sourceMbo.equals("MATRECTRANS") && !isNull(intData.getCurrentData("PONUM")) && !isNull(intData.getCurrentData("POLINENUM"))) 
		{
			// Runs only after checkBusinessRules has returned 1. For a MATRECTRANS receipt that
			// step already skipped lines needing inspection, so the swap below only affects RETURN
			// and TRANSFER rows.
			poLineSet = intData.getCurrentMbo().getMboSet("POLINE");
			poLine = (POLineRemote) poLineSet.moveFirst();
			if (poLine == null)
			{
				String[] params = {intData.getCurrentData("PONUM"), intData.getCurrentData("POLINENUM")};
				throw new MXApplicationException("iface", "sap_noPOLINEinMAX",params);
			}
			else
			{
				inspRequired = poLine.isInspectionRequired();
			}
			if (inspRequired)
			{
				// Both values are read from the PO line before either field is written, so the
				// order of these two writes does not matter.
				intData.setCurrentData("GLCREDITACCT", poLine.getString("GLDEBITACCT")); //Credit and Debit are taken swapped from the PO line
				intData.setCurrentData("GLDEBITACCT", poLine.getString("GLCREDITACCT"));
				//The field below tells us if the current IO record generate only one IDOC (vendor Balance) or two IDocs (+Stock inventory correction)
				intData.setCurrentData("SAP_CREATEREC", "N");
				//the line below checks to the MATRECTRANS.ISSUETYPE value
				String issueType = MicUtil.getInternalValueList("ISSUETYP", intData.getCurrentData("ISSUETYPE")); 
				if ("RETURN".equals(issueType))
				{
					intData.setCurrentData("SAP_CREATEREC", "Y");
					//Change the sign of the Quantity, because for SAP this is a receipt...
					double qty = intData.getCurrentDataAsDouble("QUANTITY");
					// Only positive quantities are negated, so a quantity that is already negative
					// is sent unchanged. For example, 5 becomes -5 and -5 stays -5.
					if (qty > 0) intData.setCurrentData("QUANTITY", qty * -1);
					intData.setCurrentData("TOSTORELOC", poLine.getString("STORELOC"));  //For the Inventory correction IDoc
				}
			}
		}

		//Validate GL Accounts
		if (isNull(intData.getGL("GLDEBITACCT")))
		{
			String[] params = {"GLDEBITACCT"};
			throw new MXApplicationException("iface", "sap_noGLAcct", params);
		}
		
		if (isNull(intData.getGL("GLCREDITACCT")))
		{
			String[] params = {"GLCREDITACCT"};
			throw new MXApplicationException("iface", "sap_noGLAcct", params);
		}

		// For receipts LINECOST is replaced by LOADEDCOST before the final check, so a zero
		// LOADEDCOST is reported here and not as a zero LINECOST.
		if(sourceMbo.equals("SERVRECTRANS") || sourceMbo.equals("MATRECTRANS"))
		{
			if (intData.isCurrentDataNull("QUANTITY") || intData.getCurrentDataAsDouble("QUANTITY") ==  0)
			{
				//Raise exception!
				String[] params = {"QUANTITY"};
				throw new MXApplicationException("iface", "sap_zeroValue", params);
			}
			if (intData.isCurrentDataNull("LOADEDCOST") || intData.getCurrentDataAsDouble("LOADEDCOST") ==  0)
			{
				//Raise exception!
				String[] params = {"LOADEDCOST"};
				throw new MXApplicationException("iface", "sap_zeroValue", params);
			}
			//LINECOST takes the LOADEDCOST value for receipts
			intData.setCurrentData("LINECOST", intData.getCurrentData("LOADEDCOST"));
		}
		// Other sources keep their own LINECOST. A null or 0 value stops the message.
		if (intData.isCurrentDataNull("LINECOST") || intData.getCurrentDataAsDouble("LINECOST") ==  0)
		{
			//Raise exception!
			String[] params = {"LINECOST"};
			throw new MXApplicationException("iface", "sap_zeroValue", params);
		}
	}
	
	/*************************************************************************************/
	public void setGLData(StructureData intData)throws MXException, RemoteException 
	{
		integrationLogger.debug("GLOutExt:setGLData");
		String orgID = intData.getCurrentData("ORGID");
		String siteID = intData.getCurrentData("SITEID");
		String poSiteID = intData.getCurrentData("POSITEID");
		// The account codes are read before any SAP fields are written, so they still see the
		// validated Maximo GL values.
		String creditAAC = getAAC(intData,"GLCREDITACCT");	       	    
		String debitAAC = getAAC(intData,"GLDEBITACCT");	       	    

		// Every GL transaction is sent with the Add action, whatever the source action was.
		intData.setAction("Add");

		//Material usage transactions are sent without a PONUM
		if("MATUSETRANS".equalsIgnoreCase(sourceMbo))
		{
			intData.setCurrentDataNull("PONUM");
		}
		else
		{
			intData.setCurrentData("PONUM", getPONumOut(intData.getCurrentData("PONUM"),false,false,orgID,poSiteID));
		}
		intData.setCurrentData("TRANSDATE", checkDateToSAP(intData.getCurrentData("TRANSDATE")));
		intData.setCurrentData("STATUSDATE", dateToSAP(intData.getCurrentData("STATUSDATE")));
		intData.setCurrentData("SAP_AAC_CR", creditAAC);
		intData.setCurrentData("SAP_AAC_DB", debitAAC);
		// Cost Object IDs for Debit and Credit
		intData.setCurrentData("SAP_COSTOBJ_CR", getCostObject(intData, "GLCREDITACCT", creditAAC));
		intData.setCurrentData("SAP_COSTOBJ_DB", getCostObject(intData, "GLDEBITACCT", debitAAC));
		intData.setCurrentData("SAP_BUSAREA_CR", getBusArea(intData, "GLCREDITACCT"));
		intData.setCurrentData("SAP_BUSAREA_DB", getBusArea(intData, "GLDEBITACCT"));
		intData.setCurrentData("SAP_GLACCOUNT_CR", getGLAccount(intData, "GLCREDITACCT"));
		intData.setCurrentData("SAP_GLACCOUNT_DB", getGLAccount(intData, "GLDEBITACCT"));
		// orgID and siteID hold the Maximo values. ORGID and SITEID are
		// cross-referenced last, so these lookups run before those fields are overwritten.
		intData.setCurrentData("TOSTORELOC", getXREFControl("SAPSTORERM", orgID,siteID,intData.getCurrentData("TOSTORELOC"),true));	
		intData.setCurrentData("FROMSTORELOC", getXREFControl("SAPSTORERM", orgID,siteID,intData.getCurrentData("FROMSTORELOC"),true));	
		intData.setCurrentData("FROMSITEID", getXREFControl("SAPSITEID", intData.getCurrentData("FROMSITEID"),true));	
		intData.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteID, true));	
		intData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	}
		
	//Returns 1 to send the transaction, 2 to skip it
	public int checkBusinessRules(StructureData intData) throws MXException, RemoteException 
	{
		integrationLogger.debug("GLOutExt:checkBusinessRules");

		//Checking control GLSOURCE
		List glSource = getListControl("GLSOURCE", intData.getCurrentData("ORGID"), intData.getCurrentData("SITEID"));
		// Any source MBO listed in the GLSOURCE control for this org and site is skipped before
		// any other rule is checked.
		if (glSource.contains(sourceMbo))
			return 2;
		
		if(sourceMbo.equals("SERVRECTRANS") || sourceMbo.equals("MATRECTRANS")) 
		{
			//Here we need to verify the actual type of transaction
			//ISSUETYPE
			
			if (!"COMP".equals(MicUtil.getInternalValueList("RECEIPTSTATUS", intData.getCurrentData("STATUS")))) return 2; //Only "Complete" transactions should move to SAP

			String issueType = MicUtil.getInternalValueList("ISSUETYP", intData.getCurrentData("ISSUETYPE"));
			if ("RECEIPT".equals(issueType))
			{
				if (sourceMbo.equals("MATRECTRANS"))
				{
					POLineRemote poLine = null;
					MboSetRemote poLineSet = intData.getCurrentMbo().getMboSet("POLINE");
					poLine = (POLineRemote) poLineSet.moveFirst();
					if (poLine == null)
					{
						String[] params = {intData.getCurrentData("PONUM"), intData.getCurrentData("POLINENUM")}; //Turn them into parameters to display them in the error message
						throw new MXApplicationException("iface", "sap_noPOLINEinMAX",params);
					}
					boolean inspRequired = poLine.isInspectionRequired();
					// A receipt that needs inspection is skipped here. Its posting goes through
					// the inspection path instead.
					if (inspRequired) return 2;
					else return 1;					
				}
				else return 1;
			}
			else if ("TRANSFER".equals(MicUtil.getInternalValueList("ISSUETYP", intData.getCurrentData("ISSUETYPE"))))
			{
				//Only material transfers are sent
				if (sourceMbo.equals("MATRECTRANS"))
				{
					return 1;
				}
				else return 2;
			}
			else if ("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", intData.getCurrentData("ISSUETYPE"))))
			{
				// Returns fall through to validateGLData, which swaps the accounts when inspection
				// is required.
				return 1;
			}
		}
		// A receipt with any other issue type falls through and is sent with 1.
		if(sourceMbo.equals("INVOICETRANS")) 
		{
			if (isControlTrue("SAPAPOUT")) //If control is active, skip TAX and TOTAL creation
			{
				// This is only evaluated when the SAPAPOUT control is true. With the control off,
				// every invoice transaction type is sent.
				String trxtype = MicUtil.getInternalValueList("INVCXTYP", intData.getCurrentData("TRANSTYPE")).toUpperCase(); //Transformed transaction...
				if(trxtype.equals("TOTAL"))
				{
					integrationLogger.info("Skipping TOTAL for Invoice Journal.");
					return 2;
				}
				if(trxtype.startsWith("TAX"))
				{
					//Get the corresponding Invoice Line, so we can verify if the line references a Direct Issue,
					//and its invoice, to check for included tax.
					InvoiceLineRemote invoiceLine = (InvoiceLineRemote) intData.getCurrentMbo().getMboSet("INVOICELINE").moveFirst();
					// Assumes the transaction has an invoice line and the line has an invoice. If
					// none is found, the next call fails with an exception instead of a skip.
					MboRemote invoice = invoiceLine.getMboSet("INVOICE").getMbo(0);
					
					//Get the TAXTYPE to verify if it is an addition to the values
					MboSetRemote taxtypeSet = getMboSet("TAXTYPE");
					// Only TAXTYPE rows with type code 1 and an indicator of 0 or 1 count. If no
					// row matches, the tax row is skipped.
					SqlFormat taxSql = new SqlFormat("typecode = :1 and (addtaxindcr = :2 or addtaxindcr = :3)");
					taxSql.setObject(1, "TAXTYPE", "TYPECODE", "1");
					taxSql.setObject(2, "TAXTYPE", "ADDTAXINDCR", "0");
					taxSql.setObject(3, "TAXTYPE", "ADDTAXINDCR", "1");
					taxtypeSet.setWhere(taxSql.format());
					taxtypeSet.reset();
					MboRemote taxtype = taxtypeSet.moveFirst();
					
					//Skip when no TAXTYPE is found or the invoice has included tax
					if (taxtype == null || invoice.getBoolean("INCLUSIVE1"))
					{
						integrationLogger.info("Skipping TAX for Invoice Journal.");
						return 2;
					}
					//Skip additional tax on a line referencing a Direct Issue
					if (taxtype.getString("ADDTAXINDCR").equals("1") && invoiceLine.getIssue())
					{
						integrationLogger.info("Skipping TAX for Invoice Journal referencing to a direct issue.");
						return 2;
					}
				}		
			}
			return 1;
		}
		return 1;

	}
	
}
