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
 * Outbound extension that turns a purchase order into the external ERP message: it validates the
 * header and each line, rewrites keys through cross-references and throws to stop sending.
 */
public class POOutExt extends ERPOutExt
{
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering POOutExt:setDataOut");
		// Work on a clone so the rewrites below (PONUM, ORGID, SITEID, nulling fields) never touch
		// the caller's irData.
		StructureData erData = (StructureData) irData.clone();
		
		checkSenderSysID(erData);

		// 2 = skip, 1 = process
		if( checkBusinessRules(erData) == 2 ) {
			integrationLogger.info("skip transaction");
			// Skipping is signalled by throwing the "skip_transaction" application error rather
			// than by returning null.
			throw new MXApplicationException("iface","skip_transaction");
		}

		setHeaderValues(erData, "msg_T_MX6_PURCHASEORDER");

		validatePoData(erData);
		
		MboSetRemote poLineSet = erData.getCurrentMbo().getMboSet("POLINE");
		List allLines = erData.getChildrenData("POLINE");
		if( !allLines.isEmpty() )
		{
			int linesSize = allLines.size();

			for (int i=0; i<linesSize; i++)
			{
				// Each line becomes the current record in turn; setParentAsCurrent must run before
				// the next iteration, or the next setAsCurrent and the header steps would act on a
				// line.
				erData.setAsCurrent(allLines, i);
				// The line's Mbo is looked up by POLINEID so item and inventory relationships can
				// be read from the database record rather than from the message.
				MboRemote poLine = poLineSet.getMboForUniqueId(erData.getCurrentDataAsLong("POLINEID"));
				validateLineData(erData, poLine);
				setLineData(erData);
				erData.setParentAsCurrent();
			}
		}

		// Header rewrite runs after the lines because setLineData reads the header PONUM with
		// getParentData and must see the internal value, not the one produced by getPONumOut.
		setPoData(erData);

		// When STATUSIFACE is set, the status change is sent without its lines.
		if( erData.getCurrentDataAsBoolean("STATUSIFACE") )
			erData.removeChildren("POLINE");
		
		integrationLogger.debug("Leaving POOutExt:setDataOut");
		return setSAPNamespace(erData);

	} //setDataOut()

	/**
	 * Rejects a PO whose vendor is not EXT_ACTIVE, and one with no SAP_PURCH_GRP; a vendor with no
	 * related record passes.
	 */
	public void validatePoData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("POOutExt:validatePoData");

		// Make sure that sending vendor is activated for itegration
		if( !erData.isCurrentDataNull("VENDOR") )
		{
			MboRemote comp = erData.getCurrentMbo().getMboSet("VENDOR").moveFirst();
			if(comp != null)
			{
				if( !comp.getBoolean("EXT_ACTIVE") )
				{
					String[] params = {erData.getCurrentData("VENDOR")};
					throw new MXApplicationException("iface","sap_disabledSAPVendor", params);
				}
			}
		}

		// Check for SAP Purchasing Group
		if( erData.isCurrentDataNull("SAP_PURCH_GRP") )
			throw new MXApplicationException("iface","sap_noSAPPurchGroup");
	} //validatePoData()

	public void setPoData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("POOutExt:setPoData");

		String orgID = erData.getCurrentData("ORGID");
		String siteID = erData.getCurrentData("SITEID");
		boolean sapUpg = erData.getCurrentDataAsBoolean("SAP_UPG");

		erData.setCurrentData("PONUM", getPONumOut(erData.getCurrentData("PONUM"), true, sapUpg, orgID, siteID));
		erData.setCurrentData("CHANGEDATE", dateToSAP(erData.getCurrentData("CHANGEDATE")));
		erData.setCurrentData("ORDERDATE", dateToSAP(erData.getCurrentData("ORDERDATE")));
		erData.setCurrentData("SAP_POTYPE", getValueControl("SAPPOTYPE"));
		// SITEID is translated before ORGID is overwritten, because both lookups need the internal
		// orgID held in the local variable.
		erData.setCurrentData("SITEID", getXREFControl("SAPPURCHSITEID", orgID, null, siteID, true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", erData.getCurrentData("ORGID"), true));
	} //setPoData()

	/**
	 * Throws for quantity <= 0, missing order unit or zero unit cost (a negative cost passes),
	 * then nulls ITEMNUM and STORELOC for lines that are not to carry them and derives the account
	 * fields.
	 */
	public void validateLineData(StructureData erData, MboRemote poLine) throws MXException, RemoteException
	{
		integrationLogger.debug("POOutExt:validateLineData");

		if( erData.isCurrentDataNull("ORDERQTY") || (erData.getCurrentDataAsDouble("ORDERQTY")<=0) )
		{
			String[] params = {"ORDERQTY"};
			throw new MXApplicationException("iface","sap_noPositiveValue", params);
		}

		if( erData.isCurrentDataNull("ORDERUNIT") )
			throw new MXApplicationException("iface","sap_noOrderUnit");

		if( erData.isCurrentDataNull("UNITCOST") || (erData.getCurrentDataAsDouble("UNITCOST")==0) )
		{
			String[] params = {"UNITCOST"};
			throw new MXApplicationException("iface","sap_zeroValue", params);
		}

		// Check data for items that are ITEM type
		if( "ITEM".equals(MicUtil.getInternalValueList("LINETYPE", erData.getCurrentData("LINETYPE"))) )
		{
			MboRemote item = poLine.getMboSet("ITEM").moveFirst();
			if( item != null )
			{
				// Items owned by another system are sent without item number or storeroom, so they
				// fall under the material-group and GL-account checks further down.
				if( !item.getString("OWNERSYSID").equals(getExtSystem()) )
				{
					// Local Items are not sent to External System
					erData.setCurrentDataNull("ITEMNUM");
					erData.setCurrentDataNull("STORELOC");
				} else if( !item.getBoolean("EXT_ACTIVE") ){
					// External Items should be always active for Integration
					String[] params = {erData.getCurrentData("ITEMNUM")};
					throw new MXApplicationException("iface","sap_disabledSAPItem", params);
				}
			}

			// Retrieve Inventory Rec when the item is still sent
			if( !erData.isCurrentDataNull("ITEMNUM") )
			{
				MboRemote inv;
				// Without a storeroom the first inventory record for the item at the header site
				// is taken; which one comes first is not ordered here.
				if( erData.isCurrentDataNull("STORELOC"))
				{
					MboSetRemote invSet = getMboSet("INVENTORY");
					SqlFormat invSqf = new SqlFormat(getUserInfo(), "itemnum = :1 and siteid = :2 and itemsetid = :3");
					invSqf.setObject(1, "INVENTORY", "ITEMNUM", erData.getCurrentData("ITEMNUM"));
					invSqf.setObject(2, "INVENTORY", "SITEID", erData.getParentData("SITEID"));
					invSqf.setObject(3, "INVENTORY", "ITEMSETID", erData.getCurrentData("ITEMSETID"));
					invSet.setWhere(invSqf.format());
					invSet.reset();
					inv = invSet.moveFirst(); //1:N relationship between ITEM and INVENTORY
				} else {
					inv = poLine.getMboSet("INVENTORY").moveFirst(); //0,1:N relationship between ITEM and INVENTORY
				} //if()

				if( inv != null )
				{
					//Overwrite Category with the one set in Maximo
					if( erData.isCurrentDataNull("CATEGORY") )
						erData.setCurrentData("CATEGORY", inv.getString("CATEGORY")); //value sent in POR is not required

					//Check if Inventory rec is enabled for purchasing & accounting
					if( "STK".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) || "NS".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) )
					{
						// The line is rejected unless the inventory record is enabled for both.
						if( !checkSAPInvPurchasing(inv) || !checkSAPInvAccounting(inv) )
						{
							String[] params = {erData.getCurrentData("ITEMNUM")};
							throw new MXApplicationException("iface","sap_invalidInvPurchAcct", params);
						}
					} //If Category	
				} //If Inv rec
			}    //If ItemNum  
		} else {
			// Non Item Lines do not require ItemNum or StoreLoc
			erData.setCurrentDataNull("ITEMNUM");
			erData.setCurrentDataNull("STORELOC");
		} //If Item

		// For non-Stock items: ItemNum is null and GLCredit is filled => MatlGroup is filled
		if( erData.isCurrentDataNull("ITEMNUM") && erData.isCurrentDataNull("SAP_MATL_GRP") )
			throw new MXApplicationException("iface","sap_noSAPMatGroup");

		// For Stock and non-Stock items: GLDebit is filled => GLAcct is filled
		if( erData.isCurrentDataNull("ITEMNUM") && erData.isCurrentDataNull("SAP_GLACCT") )
			throw new MXApplicationException("iface","sap_noSAPGLAcct");

		// Check WO# only if CI is set to Output
		if( !isControlTrue("SAPWOOUT") )
			erData.setCurrentDataNull("REFWO");

		// Testing isControlTrue again is redundant after the previous step nulls REFWO, but it
		// leaves the branch correct if that step is moved.
		if( !erData.isCurrentDataNull("REFWO") && isControlTrue("SAPWOOUT") )
		{
			//Use ORGID & TOSITEID for WONUM
			String ioType=getIOType(erData,"GLDEBITACCT");
			String orgID = erData.getCurrentData("ORGID");
			String siteID = erData.getCurrentData("TOSITEID");
			erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType, false, false, orgID, siteID));
			// With a work order the account assignment is fixed to "F" and the cost object and
			// business area are cleared, because they would otherwise come from the GL debit
			// account.
			erData.setCurrentData("SAP_AAC", "F");	// special WO type
			erData.setCurrentDataNull("SAP_COSTOBJ");
			erData.setCurrentDataNull("SAP_BUSAREA");
		} else	{
			// Parsing all GLDebit accounts to External
			erData.setCurrentData("SAP_AAC", getAAC(erData,"GLDEBITACCT"));
			erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData,"GLDEBITACCT", erData.getCurrentData("SAP_AAC")));
			erData.setCurrentData("SAP_BUSAREA", getBusArea(erData,"GLDEBITACCT"));
		} //if()

		//Store Location only for STK Items
		if( "NS".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) )
			erData.setCurrentDataNull("STORELOC");
	} //validateLineData()

	public void setLineData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("POOutExt:setLineData");
		
		String orgID = erData.getCurrentData("ORGID");
		// PO lines use the line's TOSITEID for the site, not the header SITEID.
		String siteID = erData.getCurrentData("TOSITEID");
		
		// Take PONUM from the header
		erData.setCurrentData("PONUM", erData.getParentData("PONUM"));

		// Get PRNUM in External ERP format
		erData.setCurrentData("PRNUM", getPRNumOut(erData.getCurrentData("PRNUM"), false, false, orgID, siteID));

		// Get REQDELIVERYDATE in External ERP format
		erData.setCurrentData("REQDELIVERYDATE", checkDateToSAP(erData.getCurrentData("REQDELIVERYDATE")));

		// Get STORELOC in External ERP format
		erData.setCurrentData("STORELOC", getXREFControl("SAPSTORERM", orgID, siteID, erData.getCurrentData("STORELOC"), true));

		erData.setCurrentData("TOSITEID", getXREFControl("SAPSITEID", siteID, true));
		// ORGID is translated last because the lookups above still need the internal value.
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	} //setLineData()

	/**
	 * Returns 1 to send and 2 to skip; a PO is sent only when its status is allowed by the POSEND
	 * control and is not CLOSE.
	 */
	public int checkBusinessRules(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("POOutExt:checkBusinessRules");

		// Check if status allows sending the change
		if( checkStatus(erData, "POSEND", erData.getCurrentData("ORGID"), erData.getCurrentData("SITEID")) )
		{
			// Status changes to CLOSE are not sent
			if( "CLOSE".equals(MicUtil.getInternalValueList("POSTATUS", erData.getCurrentData("STATUS"))) )
				return 2;
			else
				return 1;
		} 

		return 2;
		
	} //checkBusinessRules()
}
