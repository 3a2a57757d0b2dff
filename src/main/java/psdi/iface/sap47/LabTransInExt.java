package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class LabTransInExt extends ERPInExt
{
	/**
	* Main method to process the incoming Integration Object (LaborTrans object).
	* Labor transactions are added directly, so the transaction itself is skipped.
	*/
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering LabTransInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData); //switch to Maximo namespace to read the XML file properly
			do //for each IO
			{
				setLabTransData(irData);
				addLabTrans(irData);
			} 
			while(irData.moveToNextIntObject());
		integrationLogger.debug("Leaving LabTransInExt:setDataIn");
		// Every labor transaction has already been saved by addLabTrans, so skip_transaction is
		// always thrown after the loop and the normal inbound processing is never reached.
		throw new MXApplicationException("iface", "skip_transaction");
	}

	public void setLabTransData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LabTransInExt:setLabTransData");
		//Map org id
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false); //SAP Organisation
		irData.setCurrentData("ORGID", orgID);
		//SITEID
		String siteID = getSiteID(irData);
		irData.setCurrentData("SITEID", siteID);
		//Dates in Maximo format
		irData.setCurrentData("TRANSDATE", dateToMaximo(irData.getCurrentData("TRANSDATE")));
		irData.setCurrentData("ENTERDATE", dateToMaximo(irData.getCurrentData("ENTERDATE"))); //Enter date
		// Start and finish times are built from the raw SAP dates, so they must be converted
		// before STARTDATE and FINISHDATE are replaced below.
		irData.setCurrentData("STARTTIME", timeToMaximo(irData.getCurrentData("STARTDATE"), irData.getCurrentData("STARTTIME")));
		irData.setCurrentData("FINISHTIME", timeToMaximo(irData.getCurrentData("FINISHDATE"), irData.getCurrentData("FINISHTIME")));
		irData.setCurrentData("STARTDATE", dateToMaximo(irData.getCurrentData("STARTDATE")));
		irData.setCurrentData("FINISHDATE", dateToMaximo(irData.getCurrentData("FINISHDATE")));
		irData.setCurrentData("REGULARHRS", numberToMaximo(irData.getCurrentData("REGULARHRS")));
		//WO
		irData.setCurrentData("REFWO", getWONumIn(irData.getCurrentData("REFWO"), orgID, siteID));
		//SENDERSYSID
		setSysID(irData);
	}	

	public void addLabTrans(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LabTransInExt:addLabTrans");
		//get Pay Rate per org/laborcode/craft/skill level
		String payRate = null;
		MboSetRemote labCraftRateSet = getMboSet("LABORCRAFTRATE");
		SqlFormat sqfRate = new SqlFormat(getUserInfo(),
												"orgid = :1 and laborcode = :2 and craft = :3 and skilllevel = :4");
			sqfRate.setObject(1, "LABORCRAFTRATE", "ORGID", irData.getCurrentData("ORGID"));
			sqfRate.setObject(2, "LABORCRAFTRATE", "LABORCODE", irData.getCurrentData("LABORCODE"));
			sqfRate.setObject(3, "LABORCRAFTRATE", "CRAFT", irData.getCurrentData("CRAFT"));
			sqfRate.setObject(4, "LABORCRAFTRATE", "SKILLLEVEL", irData.getCurrentData("SKILLLEVEL"));
		labCraftRateSet.setWhere(sqfRate.format());
		labCraftRateSet.reset();
		// With no matching craft rate the transaction fails, so payRate is never null past this
		// point.
		if(labCraftRateSet.isEmpty()) //If no record found
		{
			String [] params = new String[1]; //1 parameter
			params[0] = "LABORCRAFTRATE.RATE"; //not found
			labCraftRateSet.close();
			throw new MXApplicationException("iface", "sap_zeroValue", params);			
		}
		else //if record found -> take its rate
		{
			// Only the first matching rate is used if several rows match.
			MboRemote labCraftRate =  labCraftRateSet.moveFirst();
			payRate = labCraftRate.getString("RATE"); //get labour rate	
		}
		labCraftRateSet.close();
		//Get correct labtrans set
		MboSetRemote labTransSet = getMboSet("LABTRANS");
			SqlFormat sqf = new SqlFormat(getUserInfo(),
											"laborcode = :1 and siteid = :2");
				sqf.setObject(1, "LABTRANS", "LABORCODE", irData.getCurrentData("LABORCODE"));	
				sqf.setObject(2, "LABTRANS", "SITEID", irData.getCurrentData("SITEID"));	
		labTransSet.setMXTransaction(getMXTransaction());
		getMXTransaction().put("INTEGRATION", true);
		getMXTransaction().put("SENDER", getExtSystem());
		labTransSet.setWhere(sqf.format());
		labTransSet.reset();
		// The set is filtered by labor code and site before the new row is added to it.
		MboRemote newLabTrans = labTransSet.add(); //add new transaction
		//Mandatory fields first
		newLabTrans.setValue("ORGID", irData.getCurrentData("ORGID"), 6L);
		newLabTrans.setValue("SITEID", irData.getCurrentData("SITEID"), 6L);
		newLabTrans.setValue("LABORCODE", irData.getCurrentData("LABORCODE"), 6L); //Laborcode
		newLabTrans.setValue("TRANSTYPE", irData.getCurrentData("TRANSTYPE"), 6L); //Transaction type
		newLabTrans.setValue("CRAFT", irData.getCurrentData("CRAFT"), 6L); //Craft
		newLabTrans.setValue("SKILLLEVEL", irData.getCurrentData("SKILLLEVEL"), 6L); //Skill level
		newLabTrans.setValue("REFWO", irData.getCurrentData("REFWO"), 6L); //REFWo
		
		//SENDERSYSID
		newLabTrans.setValue("SENDERSYSID", irData.getCurrentData("SENDERSYSID"), 6L); //Sender System
		//OWNERSYSID
		newLabTrans.setValue("OWNERSYSID", irData.getCurrentData("OWNERSYSID"), 6L); //Owner System
		//SOURCESYSID
		newLabTrans.setValue("SOURCESYSID", irData.getCurrentData("SOURCESYSID"), 6L); //Source System
		newLabTrans.setValue("TRANSDATE", irData.getCurrentDataAsDate("TRANSDATE"), 6L); //Trans Date
		newLabTrans.setValue("ENTERDATE", irData.getCurrentDataAsDate("ENTERDATE"), 6L); //Enter Date
		// Times and dates after this point use flag 3L rather than 6L, and hours, rate and cost
		// use 11L.
		newLabTrans.setValue("STARTTIME", irData.getCurrentDataAsDate("STARTTIME"), 3L); //Start time
		newLabTrans.setValue("FINISHTIME", irData.getCurrentDataAsDate("FINISHTIME"), 3L); //Finish time
		newLabTrans.setValue("STARTDATE", irData.getCurrentDataAsDate("STARTDATE"), 3L); //Start date
		newLabTrans.setValue("FINISHDATE", irData.getCurrentDataAsDate("FINISHDATE"), 3L); //Finish date
		newLabTrans.setValue("REGULARHRS", irData.getCurrentDataAsDouble("REGULARHRS"), 11L); //Regular hours
		//Set Pay Rate and Cost (Line Cost)
		if(payRate != null) //if not null
		{ 
			double dPayRate = MXFormat.stringToDouble(payRate); //convert
			newLabTrans.setValue("PAYRATE", dPayRate, 11L); //Pay rate
			// Line cost is hours times pay rate; for example 7.5 hours at a rate of 40 gives 300.
			newLabTrans.setValue("LINECOST", (irData.getCurrentDataAsDouble("REGULARHRS")*dPayRate), 11L); //Cost 
		}
		// The set is saved here for each record, since the transaction itself is later skipped.
		labTransSet.save(); //FORCE SAVE
		labTransSet.close();
	}

	public String getSiteID(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("LabTransInExt:getSiteID");
		//get refwo
		String refWO = getWONumIn(irData.getCurrentData("REFWO"), null, null);
		//if Null throw exception
		if(isNull(refWO)) throw new MXApplicationException("iface", "sap_noREFWO");
		String siteID = null; //Dflt
		//get autokey set
		MboSetRemote autoKeySet = getMboSet("AUTOKEY");
			SqlFormat sqf = new SqlFormat(getUserInfo(),
											"orgid = :1 and autokeyname = :2");
				sqf.setObject(1, "AUTOKEY", "ORGID", irData.getCurrentData("ORGID"));	
				sqf.setObject(2, "AUTOKEY", "AUTOKEYNAME", "WORKORDERNUM");				
		autoKeySet.setWhere(sqf.format());
		autoKeySet.reset();
		int count = autoKeySet.count();
		for(int i = 0; i < count; i++)
		{
			MboRemote autoKey = autoKeySet.moveTo(i);
			// The first auto key with a non-empty prefix that starts the work order number decides
			// the site; keys with empty prefixes are ignored.
			if(!isNull(autoKey.getString("PREFIX")) && refWO.startsWith(autoKey.getString("PREFIX"))) //if prefix in WO number
			{
				siteID = autoKey.getString("SITEID"); //set SITEID
				break;
			}
		}
		autoKeySet.close();
		//if siteID is null throw exception
		if(isNull(siteID)) throw new MXApplicationException("iface", "sap_noWOAutoKey");
		if(debugEnabled) integrationLogger.debug("LabTransInExt: SITEID from REFWO prefix="+siteID);
		return siteID;
	}
}
