package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

public class InvBalInExt extends ERPInExt 
{	
	/*************************************************************************************/
	public StructureData setDataIn(StructureData ifaceData) throws MXException, RemoteException 
	{
		integrationLogger.debug("Entering InvBalInExt:setDataIn");
		StructureData MXData = setMaximoNamespace(ifaceData);
		
		// Processes every integration object in the message. The first one is handled before the
		// cursor moves, so a single-object message is still converted.
		do {
			setInvBalData(MXData);
		} while(MXData.moveToNextIntObject());
		
		integrationLogger.debug("Leaving InvBalInExt:setDataIn");
		return MXData;
	}
		
	private void setInvBalData(StructureData MXData) throws MXException, RemoteException 
	{
		integrationLogger.debug("InvBalInExt:setInvBalData");
		
		//Check ORGID, SITEID, LOCATION, changing it to  Maximo values
		String orgid  = getXREFControl("SAPORGID", MXData.getCurrentData("ORGID"), false);
		String siteid = getXREFControl("SAPSITEID", MXData.getCurrentData("SITEID"), false);
		
		MXData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", MXData.getCurrentData("ITEMSETID"), false));
		MXData.setCurrentData("ORGID", orgid);
		MXData.setCurrentData("SITEID", siteid);
		MXData.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", orgid,siteid,MXData.getCurrentData("LOCATION"),false));
		//Remove Leading Zeroes
		MXData.setCurrentData("ITEMNUM", removeLeadingZero(MXData.getCurrentData("ITEMNUM")));
		//Change decimal separator to MAXIMO format
		MXData.setCurrentData("CURBAL", numberToMaximo(MXData.getCurrentData("CURBAL")));
		//Change decimal separator to MAXIMO format
		MXData.setCurrentData("PHYSCNT", numberToMaximo(MXData.getCurrentData("PHYSCNT")));
		//Set valid date for physical count to the current date
		MXData.setCurrentData("PHYSCNTDATE", getCurrentDate());
		
		// Called last, after all fields have been converted for this object.
		setSysID(MXData);
	}	
	
}
