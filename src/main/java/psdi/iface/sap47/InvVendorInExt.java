/*
 * Converts each inbound SAP inventory-vendor record into Maximo values. setDataIn switches the
 * data to the Maximo namespace and then walks its integration objects in a do-while loop, so the
 * first object is handled before moveToNextIntObject is checked. For each object, setInvVendorData
 * cross-references the IDs, strips leading zeros and converts numbers, dates and flags. Records
 * with BULKLOAD set to Y also call enableSAPCronTask for their organization and are then skipped.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

public class InvVendorInExt extends ERPInExt 
{
	/*************************************************************************************/
	public StructureData setDataIn(StructureData ifData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering InvVendorInExt:setDataIn");

		StructureData MXData = setMaximoNamespace(ifData);
       	do {
			setInvVendorData(MXData);
			String bulkload = MXData.getCurrentData("BULKLOAD");
			// isNull is checked first so equalsIgnoreCase never runs on a null value; "y" matches
			// as well as "Y".
			if(!isNull(bulkload) && bulkload.equalsIgnoreCase("Y"))
			{
				// This runs after setInvVendorData, so ORGID here already holds the
				// cross-referenced Maximo value, not the SAP one.
				enableSAPCronTask("INVVENDOR", MXData.getCurrentData("ORGID"));
				// The skipped record has still been converted, and the loop goes on to the next
				// object.
				skipIntegrationObject(MXData);
			}
        } 
       	while (MXData.moveToNextIntObject());
		
		integrationLogger.debug("Leaving InvVendorInExt:setDataIn");

		return MXData;
	}
	
	/*************************************************************************************/
	private void setInvVendorData(StructureData MXData) throws MXException, RemoteException 
	{
		integrationLogger.debug("InvVendorInExt:setInvVendorData");
		
		MXData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", MXData.getCurrentData("ITEMSETID"), false));
		MXData.setCurrentData("ORGID", getXREFControl("SAPORGID", MXData.getCurrentData("ORGID"), false));
		MXData.setCurrentData("SITEID", getXREFControl("SAPSITEID", MXData.getCurrentData("SITEID"), false));
		//Remove leading zeros from ItemNum and Vendor
		MXData.setCurrentData("ITEMNUM", removeLeadingZero(MXData.getCurrentData("ITEMNUM")));
		MXData.setCurrentData("VENDOR", removeLeadingZero(MXData.getCurrentData("VENDOR")));
		MXData.setCurrentData("PROMDELIVERYTIME", numberToMaximo(MXData.getCurrentData("PROMDELIVERYTIME")));
		//Change dates format
		MXData.setCurrentData("LASTDATE", dateToMaximo(MXData.getCurrentData("LASTDATE")));
		//Change decimal separator to MAXIMO format
		MXData.setCurrentData("LASTCOST", numberToMaximo(MXData.getCurrentData("LASTCOST")));
		//Change dates format
		MXData.setCurrentData("BIDDATE", dateToMaximo(MXData.getCurrentData("BIDDATE")));
		//Change decimal separator to MAXIMO format
		MXData.setCurrentData("BIDPRICE", numberToMaximo(MXData.getCurrentData("BIDPRICE")));
		//Convert the ISDEFAULT, EXT_ACTIVE and SAP_UPDATE flags to Y or N
		MXData.setCurrentData("ISDEFAULT", getYorN(MXData.getCurrentData("ISDEFAULT")));
		MXData.setCurrentData("EXT_ACTIVE", getYorN(MXData.getCurrentData("EXT_ACTIVE")));
		MXData.setCurrentData("SAP_UPDATE", getYorN(MXData.getCurrentData("SAP_UPDATE")));
		
		setSysID(MXData);
		
	}	
}
