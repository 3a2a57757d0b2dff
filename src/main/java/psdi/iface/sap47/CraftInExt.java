package psdi.iface.sap47;

import java.util.List;

import psdi.iface.mic.StructureData;

/**
 * Inbound processing for the Craft integration object
 */
public class CraftInExt extends ERPInExt
{
    /**
     * constructor
     */
    public CraftInExt()
    {
    }

    // Inbound Access Interface
    public StructureData setDataIn(StructureData erData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("Entering CraftInExt:setDataIn");

        // Get the Set Namespace of the Integration Point
        StructureData irData = setMaximoNamespace(erData);

        // The cron check reads the mapped ORGID, so setCraftData must run first.
        do
        {

            // Set Craft Data Object Type
            setCraftData(irData);

			// **************************************************************************
			// * Bulk Load Test if "Y" then enable SAP Cron Task and Skip Craft          *
			// * Otherwise allow process to continue.                                    *
			// **************************************************************************
			String bulkload = irData.getCurrentData("BULKLOAD");
			if ( !isNull(bulkload) && bulkload.equalsIgnoreCase("Y") ) {
					enableSAPCronTask("CRAFT", irData.getCurrentData("ORGID"));
					// A bulk-load craft only enables the cron task; its skills are left
					// unprocessed.
					skipIntegrationObject(irData);
			}
			else {
					// Process Craft Skill ObjectType
					List allSkills = irData.getChildrenData("CRAFTSKILL");
					if (!allSkills.isEmpty()) {
						int linesSize = allSkills.size();
						for (int i = 0; i < linesSize; i++)
						{
							irData.setAsCurrent(allSkills,i);

							// Get Craft Skill Data
							setCraftSkillData(irData);

							irData.setParentAsCurrent();
						}
					}
			}

        } while (irData.moveToNextIntObject());

        integrationLogger.debug("Leaving CraftInExt:setDataIn");
        return irData;
    }

    // set Craft Data
    private void setCraftData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("CraftInExt:setCraftData");

        irData.setCurrentData("ORGID", getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false));
        // SAP flags are converted to Maximo booleans through getYorN.
        irData.setCurrentData("EXT_ACTIVE", getYorN(irData.getCurrentData("EXT_ACTIVE")));
        irData.setCurrentData("SAP_UPDATE", getYorN(irData.getCurrentData("SAP_UPDATE")));

        // Set the SYSID
        setSysID(irData);
    }

    // get Craft Skill Data
    private void setCraftSkillData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("CraftInExt:setCraftSkillData");

        // The rate is converted to Maximo number format; the other skill fields pass through
        // unchanged.
        irData.setCurrentData("STANDARDRATE", numberToMaximo(irData.getCurrentData("STANDARDRATE")));
    }
}
