package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Inbound extension that applies status updates for purchase requisitions coming from the external
 * ERP.
 */
public class PRInExt extends ERPInExt
{
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{ 
		integrationLogger.debug("Entering PRInExt:setDataIn");
		
		// Edit ERP Data to Maximo Data
		StructureData irData = setMaximoNamespace(erData);

		boolean setStatus = true;

		// do/while handles the first object before moveToNextIntObject is tested, so a message
		// holding a single object is still processed.
		do{
			//Update PR Data
			setPRData(irData);

			//Update PR Status
			setStatus = setNewStatus(irData);

			if (!setStatus)
				skipIntegrationObject(irData);
		
		}while( irData.moveToNextIntObject() );

		
		integrationLogger.debug("Leaving PRInExt:setDataIn");
		return irData;	
	} //setDataIn()

	private void setPRData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("PRInExt:setPRData");

		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
		String siteID = getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false);

		// Delete records can be handled as status changes to CAN
		irData.setAction("Change");
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("SITEID", siteID);
		// The status is mapped with the already translated site and org, so this step has to
		// follow the two assignments above.
		irData.setCurrentData("STATUS", MicUtil.getExternalValueList("PRSTATUS", irData.getCurrentData("STATUS"), siteID, orgID));
		irData.setCurrentData("STATUSDATE", dateToMaximo(irData.getCurrentData("STATUSDATE")));

		//Set flag for update
		irData.setCurrentData("STATUSIFACE", 1);
	}

	private boolean setNewStatus(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("PRInExt:setNewStatus");

		String orgID = irData.getCurrentData("ORGID");
		String siteID = irData.getCurrentData("SITEID");
		String prNum = getPRNumIn(irData.getCurrentData("PRNUM"), orgID, siteID);
		irData.setCurrentData("PRNUM", prNum);


		boolean setNewStatus = true;

		// Verify that PR exists		
		SqlFormat sqf = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
		sqf.setObject(1, "PR", "PRNUM", prNum);
		sqf.setObject(2, "PR", "SITEID", siteID);
		MboSetRemote prSet = getMboSet("PR");
		prSet.setWhere(sqf.format());
		prSet.reset();
		MboRemote pr = prSet.moveFirst();

		if(pr!=null)
		{
			// check if PR status allows external updates
			String currStatus = MicUtil.getInternalValueList("PRSTATUS", pr.getString("STATUS"));
			// CAN and COMP are final here; later status updates for such a PR are ignored.
			if( currStatus.equals("CAN") || currStatus.equals("COMP")  ) 
			{
				// log that this record does not allow status updates
				if(infoEnabled)
					integrationLogger.info("PRInExt: PR " + prNum + " in Site " + siteID + " is already closed or cancelled. - SKIP.");
				setNewStatus = false;
			} 
		} else {
			// log that it does not exist
			if(infoEnabled)
				integrationLogger.info("PRInExt: PR " + prNum + " in Site " + siteID + " does not exist in Maximo. - SKIP.");
			setNewStatus = false;
		} //if pr!=null

		// The set is closed on every path because the flag is returned instead of exiting early.
		prSet.close();
		return setNewStatus;
	} //setNewStatus()

}
