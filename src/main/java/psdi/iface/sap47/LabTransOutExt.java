package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class LabTransOutExt extends ERPOutExt
{
	/**
	* Main method to process the outgoing Integration Object (LABORHOURS object).
	*/
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering LabTransOutExt:setDataOut");
		StructureData erData = (StructureData)irData.clone(); //start with new structure
			//Rest of HEADER fields (if any)
			setHeaderValues(erData, "msg_T_MX6_LABORHOURS");
			validateLabTransData(erData);
			setLabTransData(erData);
		integrationLogger.debug("Leaving LabTransOutExt:setDataOut");
		return setSAPNamespace(erData); //switch to SAP namespace
	}

	private void validateLabTransData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("LabTransOutExt:validateLabTransData");
		//Only if REGULARHRS not null (mandatory) and not 0
		if(erData.isCurrentDataNull("REGULARHRS") || erData.getCurrentDataAsDouble("REGULARHRS") == 0)
		{
			String [] params = new String[1]; //1 parameter
			params[0] = "REGULARHRS"; //regular hours
			throw new MXApplicationException("iface", "sap_zeroValue", params);			
		}
		else //else -> check for SAP owned and active craft
		{
			MboRemote craft = erData.getCurrentMbo().getMboSet("CRAFT").moveFirst(); 
			if(craft != null) //If craft was found
			{
				// Crafts not owned by the external system cause the whole transaction to be
				// skipped quietly instead of failing; a missing craft passes both checks.
				if(!craft.getString("OWNERSYSID").equals(getExtSystem())) //check owner equals sap
				{
					if(infoEnabled) integrationLogger.info("LabTransOutExt: No SAP owned craft '"+erData.getCurrentData("CRAFT")+"' - SKIP.");
					throw new MXApplicationException("iface", "skip_transaction");	
				}
				//check craft is active
				if(!craft.getBoolean("EXT_ACTIVE"))
				{
					String [] params = new String[1]; 
					params[0] = erData.getCurrentData("CRAFT"); 
					throw new MXApplicationException("iface","sap_disabledSAPItem", params);
				}
			}
			//For Update action - subtract previous hours value from current hours value
			if(erData.getAction().equals("Replace") || erData.getAction().equals("Change"))
			{
				double currHrs = erData.getCurrentMbo().getDouble("REGULARHRS"); //Current hrs value
				// SAP receives only the difference: a new value of 8 with a stored value of 6 is
				// sent as 2.
				double newHrs = erData.getCurrentDataAsDouble("REGULARHRS")-currHrs; //Subtracts hours 
				erData.setCurrentData("REGULARHRS", newHrs); //new hrs
			}
			//For Delete action - substract current hours from total (-)
			if(erData.getAction().equals("Delete"))
			{
				// A delete is sent as negative hours, so 6 becomes -6.
				double newHrs = erData.getCurrentDataAsDouble("REGULARHRS")*(-1.0);//Subtracts all hr
				erData.setCurrentData("REGULARHRS", newHrs); //new hrs
			}
		}
	}	

	private void setLabTransData(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("LabTransOutExt:setLabTransData");
		// The IO type is read before the action and fields below are rewritten.
		String ioType = getIOType(erData, "GLDEBITACCT"); //PM or MM?
		//organisation and site values
		String orgID = erData.getCurrentData("ORGID");
		String siteID = erData.getCurrentData("SITEID");
		//Action for SAP -> to ADD
		erData.setAction("Add");
		erData.setCurrentData("TRANSDATE", checkDateToSAP(erData.getCurrentData("TRANSDATE")));
		erData.setCurrentData("ENTERDATE", dateToSAP(erData.getCurrentData("ENTERDATE"))); //Enter date		
		erData.setCurrentData("REGULARHRS", numberToSAP(erData.getCurrentData("REGULARHRS"))); //Hours worked
		//Map WONumber - pass ORGID and SITEID
		erData.setCurrentData("REFWO", getWONumOut(erData.getCurrentData("REFWO"), ioType, false, false, orgID, siteID));
		//SITEID, 
		erData.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteID, true)); //SAP site
		//ORGID
		erData.setCurrentData("ORGID", getXREFControl("SAPORGID", orgID, true)); //SAP plant
	
	}
}
