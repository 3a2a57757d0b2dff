/*
 * Prepares inbound vendor data for processing by converting it to the Maximo namespace and then
 * adjusting each integration object it holds. For every object, the company set and organization
 * IDs are translated through the SAPCOMPSETID and SAPORGID cross-references. The company number
 * has leading zeros removed, the EXT_ACTIVE and SAP_UPDATE values are turned into Y/N, and the
 * system ID is set. An object flagged BULKLOAD = Y is skipped, and it enables the SAP cron task
 * for the COMPANIES table for its organization.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

public class VendorInExt extends ERPInExt {

	public VendorInExt() {
		super();

	}

    public StructureData setDataIn(StructureData erData ) throws MXException, RemoteException  {
	    integrationLogger.debug("Entering VendorInExt:setDataIn");
	    StructureData irData = setMaximoNamespace(erData);
	    String bulkload;
    
        // The do-while handles the current object before advancing, so the first object is always
        // processed; moveToNextIntObject returning false ends the loop.
        do {
	        setCompaniesData(irData);
	        
            bulkload = irData.getCurrentData("BULKLOAD");
            if (!isNull(bulkload)) {
                if (bulkload.equalsIgnoreCase("Y")) {
                    // ORGID has already been translated by setCompaniesData, so the cron task is
                    // enabled for the translated organization.
                    enableSAPCronTask("COMPANIES", irData.getCurrentData("ORGID"));
                    skipIntegrationObject(irData);
                }
            }

        } while (irData.moveToNextIntObject());
    
	    integrationLogger.debug("Leaving VendorInExt:setDataIn");
	    return irData;
    }

    /**
     * Each value is read and written back on the current integration object, so this must run
     * after the loop has positioned on it.
     */
    private void setCompaniesData(StructureData irData)
        throws MXException, RemoteException
    {
        integrationLogger.debug("VendorInExt:setCompData");

        irData.setCurrentData("COMPANYSETID", getXREFControl("SAPCOMPSETID", irData.getCurrentData("COMPANYSETID"), false));
        irData.setCurrentData("ORGID", getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false));
        irData.setCurrentData("COMPANY", removeLeadingZero(irData.getCurrentData("COMPANY")));
        irData.setCurrentData("EXT_ACTIVE", getYorN(irData.getCurrentData("EXT_ACTIVE")));
        irData.setCurrentData("SAP_UPDATE", getYorN(irData.getCurrentData("SAP_UPDATE")));
	    setSysID(irData);
    }

	

	
    }
