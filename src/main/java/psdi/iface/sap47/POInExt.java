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

public class POInExt extends ERPInExt
{
	
	/**
	 * SAP 4.7 Inbound extensions for PO data.
	 */
	public POInExt()
	{
  	}

	//******************************************************************************
	// Variables
	//******************************************************************************

    private MboRemote poLine;
    private List poTypes;
    private List allPR;
    private List sites;
    private String mx5PO;
    
      	
	//******************************************************************************
	// EXTENDED METHODS:
	//******************************************************************************
	
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering POInExt:setDataIn");
		
		// by default will create a copy of the external data into max format
		StructureData irData = setMaximoNamespace(erData);
        
        // Read MX5PO before setPOData, because setPOData and setLineData check it through
        // getYorN(mx5PO).
        mx5PO = irData.getCurrentData("MX5PO");

		// set the PO data
        setPOData(irData);
		
		// make the data in our object global variables
		poTypes = new ArrayList();
		// These lists are fields that collect state across the lines of one message, so they are
		// renewed on every call. Otherwise types, PR keys and sites from an earlier message would
		// carry over.
		allPR = new ArrayList();
		sites = new ArrayList();
		String poLineSiteID = null;
		
		// validate the PO header and set its action
		validatePOData(irData);
		
		// set lines
		List allLines = irData.getChildrenData("POLINE");
		if (!allLines.isEmpty())
		{
			int linesSize = allLines.size();
					
			for (int i = 0; i < linesSize; i++)
			{
				irData.setAsCurrent(allLines, i);
				// Line values are converted to Maximo values first, so the lookup in
				// isPOLineBlocked uses the mapped PONUM and TOSITEID.
				setLineData(irData);
				
				// set action
				String currAction = null;
				
				// if the line is blocked - we are going to delete it
				if (isPOLineBlocked(irData))
					currAction = "Delete";
				else if (poLine != null)
					currAction = "Change";
				else
					currAction = "Add";
				
				if (debugEnabled)
					integrationLogger.debug("POInExt: set action=" + currAction + " for POLINE:" + irData.getCurrentData("POLINENUM") + "!");
				irData.setCurrentAction(currAction);
				
				// validate the data
				validateLineData(irData);
				
				// This keeps the TOSITEID of the last line. It is used only when every line shares
				// one site, so which line sets it does not matter.
				if (getYorN(mx5PO) == 1)
					poLineSiteID = irData.getCurrentData("TOSITEID");
					
				// Return to the header so the header-level calls below read and write PO fields,
				// not line fields.
				irData.setParentAsCurrent();
			} // next line
		} // any line data?
		
		// set the PO type
    	setPOType(irData);
    	
    	// MX5PO
    	if (getYorN(mx5PO) == 1 && sites.size() == 1)
    	{
    		// flush the memory in order to get the correct site id on the MBO		
			irData.setCurrentData("PONUM", getPONumIn(irData.getCurrentData("PONUM"), mx5PO, irData.getCurrentData("ORGID"), poLineSiteID));
    		// With a single site, the header takes that site, matching the SITEID that
    		// validateLineData put on each line.
    		irData.setCurrentData("SITEID", poLineSiteID);
    	}
    		
    	// split?
    	if (getYorN(mx5PO) == 1 && sites.size() > 1)
    		splitPO(irData);
			
		integrationLogger.debug("Leaving POInExt:setDataIn");
		return irData;
	}
	
	/**
	 * Sets the PO header data from the external system to the correct
	 * format needed for Maximo. This method should validate that the data
	 * that has come in from the ERP system is correct for the below items
	 * and make any necessary changes before the data is processed by Maximo.
	 * <p> The following is a list of the fields that will be changed.<br>
	 * <ul>
	 * <li> SITEID </li>
	 * <li> ORGID </li>
	 * <li> PONUM </li>
	 * <li> VENDOR </li>
	 * <li> ORDERDATE </li>
	 * <li> STATUS</li>
	 * <li> EXCHANGERATE </li>
	 * </ul>
	 * <p> Invokes:
	 * <ul>
     * <li>getXREFControl - find the Maximo value for a given external value</li>
	 * <li>removeLeadingZero - Strips the leading zero(s) from a value</li>
	 * <li>dateToMaximo - Sets the correct date</li>
	 * <li>numberTOMaximo - Sets the correct number format</li>
	 * <li>getExternalValueList - Uses XREF table</li>
	 * </ul>
	 * 
	 * @param irData The Structure Data object that represents the XML we have sent.
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setPOData(StructureData irData) throws MXException, RemoteException
	{
	    integrationLogger.debug("POInExt:setPOData");
	    
	    // set the new SITEID and ORGID - and flush them
	    String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
		// The site is resolved from the already mapped ORGID and the SAP purchasing organisation,
		// so ORGID must be converted first.
		String siteID = getXREFControl("SAPPURCHSITEID", orgID, null, irData.getCurrentData("SAP_PURCH_ORG"), false);
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("SITEID", siteID);

		// Leading zeros are stripped only outside MX5PO mode. In MX5PO mode getPONumIn builds the
		// number instead.
		if (getYorN(mx5PO) == 0)
			irData.setCurrentData("PONUM", removeLeadingZero(irData.getCurrentData("PONUM")));
		irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
		irData.setCurrentData("ORDERDATE", dateToMaximo(irData.getCurrentData("ORDERDATE")));
		// The incoming PO status is set to the external value mapped to the internal APPR status.
		irData.setCurrentData("STATUS",MicUtil.getExternalValueList("POSTATUS", "APPR", siteID, orgID));
		irData.setCurrentData("EXCHANGERATE", numberToMaximo(irData.getCurrentData("EXCHANGERATE")));
		irData.setCurrentData("BUYAHEAD", 1);
		
		// set the sysid
		setSysID(irData);
	}
	
	/**
	 * This will validate that the PO passed is in fact in the database and
	 * will therefore set the correct action. 
	 * 
	 * @param irData - Contains the data that was returned from the receive
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void validatePOData(StructureData irData) throws MXException, RemoteException
	{
	    integrationLogger.debug("POInExt:validatePOData");
	    
	    String action = null;
	    
	    // if MX5PO is active then ignore this functionality
	    if (getYorN(mx5PO) == 0)
	    {
		    // check if its and ADD or CHANGE. If it doesn't exist we
		    // are going to add it, otherwise change the PO
		    SqlFormat sqfPo = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
		    sqfPo.setObject(1,"PO","PONUM", irData.getCurrentData("PONUM"));
		    sqfPo.setObject(2,"PO","SITEID", irData.getCurrentData("SITEID"));
		    
		    MboSetRemote poSet = getMboSet("PO");
		    poSet.setWhere(sqfPo.format());
		    poSet.reset();
		    
		    MboRemote po = poSet.moveFirst();
		    // The set is closed straight away. The record is only tested for null afterwards.
		    poSet.close();
		    
		    if (po != null)
		        action = "Change";
		    else
		        action = "Add";
		}
		else
	         action = "Change";
		
		if (debugEnabled)
			integrationLogger.debug("POInExt: set action=" + action + " for PO!");
		irData.setAction(action);
		
		/*********************
		 * CONTRACT
		 *********************/
		if (!irData.isCurrentDataNull("CONTRACTREFNUM"))
		{
			MboSetRemote contSet = getMboSet("CONTRACT");
			SqlFormat sqfCont = new SqlFormat(getUserInfo(), "contractnum = :1 and revisionnum = :2 and orgid = :3");
			sqfCont.setObject(1, "CONTRACT", "CONTRACTNUM", irData.getCurrentData("CONTRACTREFNUM"));
			sqfCont.setObject(2, "CONTRACT", "REVISIONNUM", irData.getCurrentData("CONTRACTREFREV"));
			sqfCont.setObject(3, "CONTRACT", "ORGID", irData.getCurrentData("ORGID"));
			contSet.setWhere(sqfCont.format());
			contSet.reset();
			MboRemote cont = contSet.moveFirst();
			
			// If the contract is not found, the header reference is cleared. Lines then see a null
			// CONTRACTREFNUM through getParentData and fall back to STD.
			if (cont == null)
			{
				irData.setCurrentDataNull("CONTRACTREFNUM");
				irData.setCurrentDataNull("CONTRACTREFREV");
			}
			else
				irData.setCurrentData("CONTRACTREFID", cont.getString("CONTRACTID"));
			contSet.close();
		}
		
	}
	
	/**
	 * This will set the values for all of the PO lines held on the Purchase
	 * Order object.
	 * <p> Invokes:
	 * <ul>
	 * <li>getXREFControl - find the Maximo value for a given external value</li>
	 * <li>dateToMaximo - Sets the correct date</li>
	 * <li>numberTOMaximo - Sets the correct number format</li>
	 * <li>removeLeadingZero - removes leading zeros from data</li>
	 * </ul>
	 * 
	 * @param irData - The StructureData object that represents the data
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setLineData(StructureData irData) throws MXException, RemoteException
	{
	    integrationLogger.debug("POInExt:setLineData");
	    
	    // set the new SITEID - and flush them
	    String orgID = irData.getParentData("ORGID");
		String siteID = irData.getParentData("SITEID");
		// TOSITEID is mapped before it is passed to the PONUM, PRNUM, STORELOC and REFWO
		// conversions below.
		String toSiteID = getXREFControl("SAPSITEID", irData.getCurrentData("TOSITEID"), false);
		
		irData.setCurrentData("PONUM", getPONumIn(irData.getCurrentData("PONUM"), mx5PO, orgID, toSiteID));
		irData.setCurrentData("PRNUM", getPRNumIn(irData.getCurrentData("PRNUM"), orgID, toSiteID));
		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("SITEID", siteID);
		irData.setCurrentData("TOSITEID", toSiteID);
	    irData.setCurrentData("VENDELIVERYDATE", dateToMaximo(irData.getCurrentData("VENDELIVERYDATE")));
		irData.setCurrentData("ORDERQTY", numberToMaximo(irData.getCurrentData("ORDERQTY")));
		irData.setCurrentData("UNITCOST", numberToMaximo(irData.getCurrentData("UNITCOST")));
		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
		irData.setCurrentData("STORELOC", getXREFControl("SAPSTORERM", orgID, toSiteID, irData.getCurrentData("STORELOC"), false));
		irData.setCurrentData("REFWO", getWONumIn(irData.getCurrentData("REFWO"), orgID, toSiteID));
		irData.setCurrentData("RECEIPTREQD", getYorN(irData.getCurrentData("RECEIPTREQD")));
		irData.setCurrentData("SAP_RECV_REQ", getYorN(irData.getCurrentData("SAP_RECV_REQ")));
	}
	
	/**
	 * Validates the values of the current PO line and collects its PO type
	 * and site.
	 * <p> Invokes:
	 * <ul>
	 * <li>string2Double - converts a string to a double</li>
	 * <li>getExternalValueList - Uses XREF table</li>
	 * </ul>
	 * 
	 * @param irData - The StructureData object that represents the data
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void validateLineData(StructureData irData) throws MXException, RemoteException
	{
	    integrationLogger.debug("POInExt:validateLineData");
	    
	    // remove the PR information if the PR is
	    // not in a ready status - careful it does
	    // not already exist on the PO...
		if (!irData.isCurrentDataNull("PRNUM"))
		{
			// get the PR number
			String prNum = irData.getCurrentData("PRNUM");

			MboSetRemote prSet = getMboSet("PR");
			SqlFormat sqfPr = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
			sqfPr.setObject(1, "PR", "PRNUM", prNum);
			// The PR is searched in the line's receiving site, not the header site.
			sqfPr.setObject(2, "PR", "SITEID", irData.getCurrentData("TOSITEID"));
			prSet.setWhere(sqfPr.format());
			prSet.reset();
			MboRemote pr = prSet.moveFirst();

			// go through all our PR data to make sure it looks good
			if (pr == null)
			{
				prSet.close();
				String[] params = {prNum};
				// A PR number with no matching PR in Maximo rejects the whole message.
				throw new MXApplicationException("iface", "sap_noPRinMAX", params);
			} // no PR in Maximo

			// Roll of the PR data if it is not in a ready status
			String prStatus = pr.getString("STATUS");
			if (!"APPR".equals(MicUtil.getInternalValueList("PRSTATUS", prStatus)))
			{
				irData.removeFromCurrentData("PRNUM");
				irData.removeFromCurrentData("PRLINENUM");
				
			} // not approved
			else
			{
				// make sure its not already used on the PO
				String prLineNum = removeLeadingZero(irData.getCurrentData("PRLINENUM"));
				// The key is PR number plus line without leading zeros. For example, PR 1001 line
				// "0002" gives "1001-2". A second PO line with the same key loses its PR link, so
				// each PR line is used once per PO.
				if (allPR.contains(prNum + "-" + prLineNum))
				{
					irData.removeFromCurrentData("PRNUM");
					irData.removeFromCurrentData("PRLINENUM");
				}
				else
					allPR.add(prNum + "-" + prLineNum);
			}

			// remove item data if the item is empty
			if (irData.isCurrentDataNull("ITEMNUM"))
			{
				irData.removeFromCurrentData("ITEMNUM");
				irData.removeFromCurrentData("STORELOC");
			} // no itemnum
			
			// remove refwo if empty
			if (irData.isCurrentDataNull("REFWO"))
			{
				irData.removeFromCurrentData("REFWO");
			}
			
			prSet.close();
		}
	    
	    /*****************************************************************
	     * SPECIAL BUSINESS LOGIC
	     * =======================
	     * New lines without LINETYPE and PR:
	     * - no item: STORELOC cleared, LINETYPE from the GL account XREF,
	     *   else the DEFAULT XREF, else SERVICE
	     * - item: LINETYPE = ITEM
	     ****************************************************************/
		if (irData.isCurrentDataNull("LINETYPE") && irData.isCurrentDataNull("PRNUM") && irData.getCurrentAction().equals("Add"))
			if (irData.isCurrentDataNull("ITEMNUM"))
		    {
				irData.setCurrentDataNull("STORELOC");
				
		        // The LINETYPE is chosen in this order: the XREF entry for the GL account, then
		        // the DEFAULT entry, then SERVICE.
		        if (doesXREFExist("SAPLINETYPE", irData.getCurrentData("ORGID"), irData.getCurrentData("SITEID"), irData.getCurrentData("SAP_GLACCOUNT"), false))
		            irData.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", irData.getCurrentData("ORGID"), irData.getCurrentData("SITEID"), irData.getCurrentData("SAP_GLACCOUNT"), false));
		        else
			    
			        // does it have default?
			        if (doesXREFExist("SAPLINETYPE", irData.getCurrentData("ORGID"), irData.getCurrentData("SITEID"), "DEFAULT", false))
			            irData.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", irData.getCurrentData("ORGID"), irData.getCurrentData("SITEID"), "DEFAULT", false));
			        else
			        
			            // set it to service
						irData.setCurrentData("LINETYPE", "SERVICE");
			}
		    else
		    {
		    	irData.setCurrentData("LINETYPE", MicUtil.getExternalValueList("LINETYPE", "ITEM", irData.getCurrentData("SITEID"),irData.getCurrentData("ORGID")));
		    }
	    
	    /*****************************************************************
	     * ORDER TYPES
	     * ======
	     * If contract ref num and contract line are filled in
	     *		1. Find contract line
	     *		2. Get contract in that line
	     *		If contract type -> blanket, then PO type -> REL
	     *		Else PO type = STD
	     * Otherwise PO type = STD
	     ****************************************************************/
	  
		String contNum = irData.getParentData("CONTRACTREFNUM");
		// The contract number comes from the header, which validatePOData may already have
		// cleared.
		String contLineNum = irData.getCurrentData("CONTREFLINEID");
		
		// force to null if 0
		if (string2Double(contLineNum) == 0.0)
		{
			irData.setCurrentDataNull("CONTREFLINEID");
			contLineNum = null;
		}
		
		// if we have all our values set
		if (!isNull(contNum) && !isNull(contLineNum))
		{
			// search for the contract line
			MboSetRemote contLineSet = getMboSet("CONTRACTLINE");
			SqlFormat sqfContLine = new SqlFormat(getUserInfo(), "contractnum = :1 and revisionnum = :2 and contractlinenum = :3 and orgid = :4");
			sqfContLine.setObject(1, "CONTRACTLINE", "CONTRACTNUM", contNum);
			sqfContLine.setObject(2, "CONTRACTLINE", "REVISIONNUM", irData.getParentData("CONTRACTREFREV"));
			sqfContLine.setObject(3, "CONTRACTLINE", "CONTRACTLINENUM", contLineNum);
			sqfContLine.setObject(4, "CONTRACTLINE", "ORGID", irData.getCurrentData("ORGID"));
			contLineSet.setWhere(sqfContLine.format());
			contLineSet.reset();
			MboRemote contLine = contLineSet.moveFirst();
			
			// clear them out if we have not found the contract
			if (contLine == null)
			{
				irData.setCurrentDataNull("CONTRACTREFNUM");
				irData.setCurrentDataNull("CONTREFLINEID");
				// Every path adds exactly one type per line, so poTypes stays the same size as the
				// number of lines.
				poTypes.add("STD");
			}
			else
			{
				// flush the memory
				irData.setCurrentData("CONTRACTREFID", irData.getParentData("CONTRACTREFID"));
				irData.setCurrentData("CONTRACTREFREV", irData.getParentData("CONTRACTREFREV"));
				irData.setCurrentData("CONTREFLINEID", contLine.getString("CONTRACTLINEID"));
				
				// get the corresponding contract
				MboRemote cont = contLine.getMboSet("CONTRACT").moveFirst();
				
				// A line on a BLANKET contract makes a release, and any other contract type makes
				// a standard PO.
				if ("BLANKET".equals(MicUtil.getInternalValueList("CONTRACTTYPE", cont.getString("CONTRACTTYPE"))))
					poTypes.add("REL");
				else
					poTypes.add("STD");
			}
			
			// close set
			contLineSet.close();
		}
		else
		{
			poTypes.add("STD");
		}	
		
		// store the siteid in a variable
		if (!sites.contains(irData.getCurrentData("TOSITEID")))
			sites.add(irData.getCurrentData("TOSITEID"));
		
		// In MX5PO mode each line is owned by its receiving site.
		if (getYorN(mx5PO) == 1)
			irData.setCurrentData("SITEID", irData.getCurrentData("TOSITEID"));
	}
	
	/**
	 * Sets the PO type from the types collected on the lines
	 * 
	 * @param irData The StructureData object presenting the current document
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setPOType(StructureData irData) throws MXException, RemoteException
	{
		// check to see if we have dodgy PO type
    	boolean mixedPO = false;
    	// Any two differing types mark the PO as mixed. For example, [STD, REL, STD] gives STD,
    	// while [REL, REL] gives REL.
    	for (int i = 0; i < poTypes.size(); i++)
    	{
    		String type1 = (String) poTypes.get(i);
    		
    		for (int j = 0; j < poTypes.size(); j++)
    		{
    			String type2 = (String) poTypes.get(j);
    			if (!type1.equals(type2))
    			{
    				mixedPO = true;
    				break;
    			}
    		}
    		
    	} // next po type check
    	
    	// if mixedPO - it's a standard
    	if (mixedPO)
    	{
    		if (debugEnabled)
    			integrationLogger.debug("POInExt: Mixed PO Lines. POTYPE=STD");
    		irData.setCurrentData("POTYPE", MicUtil.getExternalValueList("POTYPE", "STD", irData.getCurrentData("SITEID"),irData.getCurrentData("ORGID")));
    	}
    	// set to whatever type it is
    	else
    	{
    		// The PO is not mixed, so all entries are equal and the first one stands for all of
    		// them; a PO without lines is a standard one.
    		String poType = poTypes.isEmpty() ? "STD" : (String) poTypes.get(0);
    		if (debugEnabled)
    			integrationLogger.debug("POInExt: POTYPE=" + poType);
    		irData.setCurrentData("POTYPE", MicUtil.getExternalValueList("POTYPE", poType, irData.getCurrentData("SITEID"),irData.getCurrentData("ORGID")));
    	}
	}
	
	/**
	 * Determines if the PO Line is blocked or not and sets a global variable
	 * 
	 * @param irData The StructureData object presenting the current document
	 * @throws MXException
	 * @throws RemoteException
	 */
	public boolean isPOLineBlocked(StructureData irData) throws MXException, RemoteException
	{
		// Check to see if Purchase line is all ready
    	// Blocked in Plant
		SqlFormat sqfPoLine = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
		sqfPoLine.setObject(1, "POLINE", "PONUM", irData.getCurrentData("PONUM"));
		sqfPoLine.setObject(2, "POLINE", "POLINENUM", irData.getCurrentData("POLINENUM"));
		sqfPoLine.setObject(3, "POLINE", "TOSITEID", irData.getCurrentData("TOSITEID"));
		MboSetRemote poLineSet = getMboSet("POLINE");
		poLineSet.setWhere(sqfPoLine.format());
		poLineSet.reset();
		// This stores the field read by setDataIn to choose Change or Add, so the lookup must run
		// even when the flag alone decides.
		poLine = poLineSet.moveFirst();
		poLineSet.close();
		
		boolean poLineIsBlocked = true;
		
		// has been blocked, if the active flag is not blocked or blocked but received
		String active = irData.getCurrentData("SAP_POLINE_ACTIVE");
		// A line is blocked only when SAP_POLINE_ACTIVE is S or L (in any case) and nothing has
		// been received. For example, flag "S" with RECEIVEDQTY 2 is not blocked, but flag "S"
		// with RECEIVEDQTY 0 or null is blocked.
		if (!isNull(active) && (active.equalsIgnoreCase("S") || active.equalsIgnoreCase("L")))
		{
			// a line that has already been received is not treated as blocked
			if (poLine != null && !poLine.isNull("RECEIVEDQTY") && poLine.getDouble("RECEIVEDQTY") > 0.0)
			{
				poLineIsBlocked = false;
			}
		}
		else
		{
			poLineIsBlocked = false;
		}
		
		return poLineIsBlocked;
	}
	
	/**
	 * Splits a PO up according to the sites held on a PO. This assumes that the
	 * doc pointer is on the root
	 * 
	 * @param irData The StructureData object presenting the current document
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void splitPO(StructureData irData) throws MXException, RemoteException
	{
		if (debugEnabled)
			integrationLogger.debug("POInExt: MX5PO and PO contains POLine's in different sites - SPLIT!");
		
		// we are going to create all our objects now with this information
		int pos = irData.getCurrentPosition();
		// The loop starts at 1 because the existing object covers one site. Three sites give two
		// added copies of the PO, three objects in all.
		for (int i = 1; i < sites.size(); i++)
		{
			irData.addIntObject();
			irData.setPrimaryObject(((StructureData) irData.clone()).getData().getRootElement().getChild("Content", Namespace.getNamespace("http://www.mro.com/mx/integration")).getChild("MXPO", Namespace.getNamespace("http://www.mro.com/mx/integration")).getChild("PO", Namespace.getNamespace("http://www.mro.com/mx/integration")).detach());
		}
		// Restore the saved position so the loop below starts from the first object.
		irData.setCurrentPosition(pos);
		irData.breakIntObject();
		
		
		
		// loop through each inserting the data
		List procSites = new ArrayList();
		do
		{
			List allLines = irData.getChildrenData("POLINE");
			if (!allLines.isEmpty())
			{
				String currSite = null;
				
				int linesSize = allLines.size();
				for (int i = 0; i < linesSize; i++)
				{
					irData.setAsCurrent(allLines, i);
					
					// get line siteid
					String toSiteID = irData.getCurrentData("TOSITEID");
					String poNum = irData.getCurrentData("PONUM");
						
					// weed out ones we have not processed
					if (procSites.size() == 0  ||( !procSites.contains(toSiteID) && currSite == null))
					{
						procSites.add(toSiteID);
						currSite = toSiteID;
						irData.setCurrentData("SITEID", toSiteID);
						// The header is current after this, and the next iteration makes the next
						// line current again through setAsCurrent.
						irData.setParentAsCurrent();
						irData.setCurrentData("SITEID", toSiteID);
						irData.setCurrentData("PONUM", poNum);
					}  
					else if (!isNull(currSite))
					{
						if (!currSite.equals(toSiteID))
							irData.removeCurrentData();
					}
					else if (procSites.contains(toSiteID))
						irData.removeCurrentData();
		
				} // next line
			} // any line data
		} while (irData.moveToNextIntObject()); // next object
	}
}
