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
 * Outbound extension that sends new purchase requisitions to the external ERP, validating and
 * rewriting header and lines like the PO extension.
 */
public class PROutExt extends ERPOutExt
{
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering PROutExt:setDataOut");

		StructureData erData = (StructureData) irData.clone();

		checkSenderSysID(erData);

		// 2 = skip, 1 = process
		if( checkBusinessRules(erData) == 2 ) {
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface", "skip_transaction");
		}

		setHeaderValues(erData, "msg_T_MX6_PURCHREQ");
		
		// Unlike the PO, the purchasing group is checked on each line, not on the header.
		validatePrData(erData);

		MboSetRemote prLineSet = erData.getCurrentMbo().getMboSet("PRLINE");
		List allLines = erData.getChildrenData("PRLINE");
		if( !allLines.isEmpty() )
		{
			int linesSize = allLines.size();

			for (int i=0; i<linesSize; i++)
			{
				erData.setAsCurrent(allLines, i);
				MboRemote prLine = prLineSet.getMboForUniqueId(erData.getCurrentDataAsLong("PRLINEID"));
				validateLineData(erData, prLine);
				setLineData(erData);
				erData.setParentAsCurrent();
			}
		}

		// Header values are rewritten after the loop because the lines read the header PRNUM and
		// SITEID through getParentData.
		setPrData(erData);

		integrationLogger.debug("Leaving PROutExt:setDataOut");
		return setSAPNamespace(erData);

	} //setDataOut()

	private void validatePrData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("PROutExt:validatePrData");

		// Make sure that sending vendor is activated for itegration
		if( !erData.isCurrentDataNull("VENDOR") )
		{
			MboRemote comp = erData.getCurrentMbo().getMboSet("PR_VENDOR").moveFirst();
			if(comp != null)
			{
				if( !comp.getBoolean("EXT_ACTIVE") )
				{
					String[] params = {erData.getCurrentData("VENDOR")};
					throw new MXApplicationException("iface","sap_disabledSAPVendor", params);
				}
			}
		}

		
	}	//validatePrData()

	private void setPrData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("PROutExt:setPrData");

		String orgID = erData.getCurrentData("ORGID");
		String siteID = erData.getCurrentData("SITEID");
		boolean sapUpg = erData.getCurrentDataAsBoolean("SAP_UPG");

		erData.setCurrentData("PRNUM", getPRNumOut(erData.getCurrentData("PRNUM"), true, sapUpg, orgID, siteID));
		erData.setCurrentData("CHANGEDATE", dateToSAP(erData.getCurrentData("CHANGEDATE")));
		erData.setCurrentData("SAP_PRTYPE", getValueControl("SAPPRTYPE"));
		erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteID, true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	}	//setPrData()

	/**
	 * Line validation as for POs, plus conversion of quantity and cost to the inventory issue
	 * unit.
	 */
	private void validateLineData(StructureData erData, MboRemote prLine) throws MXException, RemoteException
	{
		integrationLogger.debug("PROutExt:validateLineData");

		if( erData.isCurrentDataNull("SAP_PURCH_GRP") )
			throw new MXApplicationException("iface","sap_noSAPPurchGroup");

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
			MboRemote item = prLine.getMboSet("ITEM").moveFirst();
			if( item != null )
			{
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
					inv = prLine.getMboSet("INVENTORY").moveFirst(); //0,1:N relationship between ITEM and INVENTORY
				} //if()

				if( inv != null )
				{
					//Overwrite Category with the one set in Maximo
					if( erData.isCurrentDataNull("CATEGORY") )
						erData.setCurrentData("CATEGORY", inv.getString("CATEGORY")); //value sent in POR is not required

					//Verify UOM, update values to ISSUE UOM if needed
					if( !erData.getCurrentData("ORDERUNIT").equals(inv.getString("ISSUEUNIT")) )
					{
						// CONVERSION 0 leaves the line unchanged; 1 means none was given, so one
						// is looked up from the item's conversion records.
						double conversion = erData.getCurrentDataAsDouble("CONVERSION");
						boolean setBaseUnit = true;
						if (conversion != 0)
						{
							//UOM is not ISSUE UOM, and conversion was not passed, check if there's an internal conversion to ISSUE UOM
							// An ITEM line without an item record has none and keeps the incoming UOM.
							if( conversion == 1 && item == null )
								setBaseUnit = false;
							else if( conversion == 1 )
							{
								MboSetRemote convSet = item.getMboSet("CONVERSION");
								int count = convSet.count();

								//Look for an internal conversion relationship with ISSUE UOM
								boolean foundConv = false;
								for (int i=0; i<count; i++)
								{
									MboRemote conv = convSet.moveTo(i);

									// The first conversion between the order unit and the issue
									// unit wins; one from the issue unit to the order unit is
									// inverted.
									if( erData.getCurrentData("ORDERUNIT").equals(conv.getString("FROMMEASUREUNIT")) && inv.getString("ISSUEUNIT").equals(conv.getString("TOMEASUREUNIT")) || erData.getCurrentData("ORDERUNIT").equals(conv.getString("TOMEASUREUNIT")) && inv.getString("ISSUEUNIT").equals(conv.getString("FROMMEASUREUNIT")) )
									{
										conversion = conv.getDouble("CONVERSION");
										if( erData.getCurrentData("ORDERUNIT").equals(conv.getString("TOMEASUREUNIT")) )
											conversion = 1 / conversion;
										erData.setCurrentData("CONVERSION", conversion);
										foundConv = true;
										break;
									}
								}
								convSet.close();
								//No conversion was found for incoming UOM, keep the incoming UOM
								if( !foundConv )
									setBaseUnit = false;
							} //if(conversion==1)

							//A valid conversion was found, perform the UOM transformation
							if( setBaseUnit )
							{
								// Quantity is multiplied and cost divided so the line total stays
								// the same: 2 BOX at 30.00 with conversion 12 becomes 24 of the
								// issue unit at 2.50.
								erData.setCurrentData("ORDERQTY", erData.getCurrentDataAsDouble("ORDERQTY")*conversion);
								erData.setCurrentData("UNITCOST", erData.getCurrentDataAsDouble("UNITCOST")/conversion);
								erData.setCurrentData("ORDERUNIT", inv.getString("ISSUEUNIT"));
							} //if(setBaseUnit)
						} //if(conversion!=0)
					} //if(!UOM->BASEUNIT)

					//Check if Inventory rec is enabled for purchasing & accounting
					if( "STK".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) || "NS".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) )
					{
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

		if( !erData.isCurrentDataNull("REFWO") && isControlTrue("SAPWOOUT") )
		{
			String ioType=getIOType(erData,"GLDEBITACCT");
			String orgID = erData.getCurrentData("ORGID");
			// PR lines take the site from the header, unlike PO lines that use TOSITEID.
			String siteID = erData.getParentData("SITEID");
			erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType, false, false, orgID, siteID));
			erData.setCurrentData("SAP_AAC", "F");	// special WO type
			erData.setCurrentDataNull("SAP_COSTOBJ");
			erData.setCurrentDataNull("SAP_BUSAREA");
		} else	{
			erData.setCurrentData("SAP_AAC", getAAC(erData,"GLDEBITACCT"));
			erData.setCurrentData("SAP_COSTOBJ", getCostObject(erData,"GLDEBITACCT", erData.getCurrentData("SAP_AAC")));
			erData.setCurrentData("SAP_BUSAREA", getBusArea(erData,"GLDEBITACCT"));
		} //if()

		//Store Location only for STK Items
		if( "NS".equals(MicUtil.getInternalValueList("CATEGORY", erData.getCurrentData("CATEGORY"))) )
			erData.setCurrentDataNull("STORELOC");
	} //validateLineData()

	private void setLineData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("PROutExt:setLineData");

		String orgID = erData.getCurrentData("ORGID");
		String siteID = erData.getParentData("SITEID");

		// Take PRNUM from the header
		erData.setCurrentData("PRNUM", erData.getParentData("PRNUM"));

		// Get REQDELIVERYDATE in External ERP format
		erData.setCurrentData("REQDELIVERYDATE", checkDateToSAP(erData.getCurrentData("REQDELIVERYDATE")));

		// Get STORELOC in External ERP format
		erData.setCurrentData("STORELOC", getXREFControl("SAPSTORERM", orgID, siteID, erData.getCurrentData("STORELOC"), true));
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true));
	} //setLineData()

	private int checkBusinessRules(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("PROutExt:checkBusinessRules");

		// Check if status allows sending the change
		if( checkStatus(erData, "PRSEND", erData.getCurrentData("ORGID"), erData.getCurrentData("SITEID")) )
		{
			// Only new requisitions are sent; changes to an existing PR are always skipped, even
			// when its status is allowed.
			if( erData.getAction().equals("Add") )
				return 1;
			else
				return 2;
		} 

		return 2;
		
	} //checkBusinessRules()

}
