package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class LaborInExt extends ERPInExt
{
	/**
	 * This holds the craft rate query for the craft rate line being processed; it is refilled per
	 * line and closed by either blockLaborCraftRate or setLaborCraftRateData.
	 */
	private MboSetRemote craftRateSet;
	/**
	* Main method to process the incoming Integration Object (LABOR object).
	*/
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering LaborInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData); //switch to Maximo namespace to read the XML file properly
			do //for each IO
			{
				//sets Labor data including SENDERSYSID
				setLaborData(irData);
				
				//person data for Labor object
				List allPersons = irData.getChildrenData("PERSON"); //get all PERSON rows from Labor
				//check all children for empty set
				if(!allPersons.isEmpty())
				{
					int linesSize = allPersons.size(); //how many persons data are in element 
					for(int i = 0; i < linesSize; i++)
					{
						irData.setAsCurrent(allPersons, i); //set child as current Integration Data
						setPersonData(irData);
						//switch back to parent structure
						irData.setParentAsCurrent();
					}
				}
				//labor craft/pay rate for Labor object
				List allCraftRates = irData.getChildrenData("LABORCRAFTRATE"); //get all LABORCRAFTRATE rows from Labor
				//check all children for empty set
				if(!allCraftRates.isEmpty())
				{
					int linesSize = allCraftRates.size(); //how many laborcraftrates data are in element 
					for(int i = 0; i < linesSize; i++)
					{
						irData.setAsCurrent(allCraftRates, i); //set child as current Integration Data
						//get Mboset for labor craft rate
						getCraftRateMboSet(irData);
						if(blockLaborCraftRate(irData)) //If no eqivalent craft found
						{
							if(debugEnabled) integrationLogger.debug("LaborInExt: LABORCRAFTRATE for Craft "+irData.getCurrentData("CRAFT")+" is blocked.");
							irData.setParentAsCurrent(); //switched back to parent structure	
							//IMPORTANT - remove current object from Integration Data, adjust size and counter
							irData.removeChildData("LABORCRAFTRATE", i);
							allCraftRates.remove(i);
							linesSize = linesSize - 1;
							i = i -1;
						}
						else
						{					
							setLaborCraftRateData(irData);
							//switch back to parent structure
							irData.setParentAsCurrent();
						}
					}
				}
			} 
			while(irData.moveToNextIntObject());
		integrationLogger.debug("Leaving LaborInExt:setDataIn");
		return irData;
	}

	private void setLaborData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LaborInExt:setLaborData");
		//Map 'Organisation' from SAP to Maximo
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false); //Organisation
		irData.setCurrentData("ORGID", orgID); //ORGID
		//SENDERSYSID
		setSysID(irData);
		//Active status
		if(irData.getCurrentDataAsInt("STATUS") == 1) //1 active 0 inactive
		{
			// STATUS 1 maps to the external ACTIVE value; any other value maps to INACTIVE.
			irData.setCurrentData("STATUS", MicUtil.getExternalValueList("LABORSTATUS", "ACTIVE", null, orgID));
		}
		else
		{
			irData.setCurrentData("STATUS", MicUtil.getExternalValueList("LABORSTATUS", "INACTIVE", null, orgID));
		}
	}

	private void setPersonData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LaborInExt:setPersonData");
		//Dates
		irData.setCurrentData("BIRTHDATE", dateToMaximo(irData.getCurrentData("BIRTHDATE")));
		irData.setCurrentData("HIREDATE", dateToMaximo(irData.getCurrentData("HIREDATE")));
		//SENDERSYSID
		setSysID(irData);
	}

	private void setLaborCraftRateData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LaborInExt:setLaborCraftRateData");	
		//all crafts for all skilllevels selected
		int count = craftRateSet.count();
		for(int i=0; i<count; i++)
		{
			MboRemote craftRate = craftRateSet.moveTo(i);	
			// The first craft rate row fills the incoming line itself; each further row adds a new
			// LABORCRAFTRATE child under the same labor.
			if(i > 0) //If more than one set
			{
				irData.setParentAsCurrent(); //set parent as current (LABOR * CRAFTRATE level)
				irData.createChildrenData("LABORCRAFTRATE", true); //copy just structure not data
			}
			irData.setCurrentData("CRAFT", craftRate.getString("CRAFT")); //Craft value
			irData.setCurrentData("SKILLLEVEL", craftRate.getString("SKILLLEVEL")); //Skill level value
			//SAP Contract NUmber
			irData.setCurrentData("CONTRACTNUM", craftRate.getString("CONTRACTNUM")); //Contract number
			//Vendor
			irData.setCurrentData("VENDOR", craftRate.getString("VENDOR")); //Vendor
			//Inherit
			irData.setCurrentData("INHERIT", 1); //Inherit - always "Yes" (value is 1)
			irData.setCurrentData("DEFAULTCRAFT", 0); //Default Craft - always "No" (value is 0)
		}
		craftRateSet.close(); //close set
	}

	private void getCraftRateMboSet(StructureData irData) throws MXException, RemoteException
	{
		craftRateSet = null; //reset mbo set
		//Get Mbo for craftRateSet
		SqlFormat sqf = new SqlFormat(getUserInfo(),
										"craft = :1 and orgid = :2"); //Crafts selected for craft and org
			sqf.setObject(1, "CRAFTRATE", "CRAFT", irData.getCurrentData("CRAFT"));
			// The org comes from the parent LABOR, which setLaborData has already mapped.
			sqf.setObject(2, "CRAFTRATE", "ORGID", irData.getParentData("ORGID"));			
		craftRateSet = getMboSet("CRAFTRATE");
		craftRateSet.setWhere(sqf.format());
		craftRateSet.reset();
	}

	private boolean blockLaborCraftRate(StructureData irData) throws MXException, RemoteException
	{
		//if found equivalent craft, do not block
		if(craftRateSet.count() != 0)
		{
			return false; //no block
		}
		else //block creation
		{
			craftRateSet.close();
			return true; //block
		}
	}
}
