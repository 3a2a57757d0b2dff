/*
 * Converts inbound SAP contract structures to Maximo form in place. setDataIn walks each
 * integration object, marks it AddChange and maps the header, then either skips the object or
 * validates the header and maps every CONTRACTLINE and CONTRACTAUTH child. The helpers read and
 * write the StructureData's current element, so each child loop makes the child current before
 * mapping and restores the parent afterward. Header mapping must run before the authorization
 * mapping, because the authorizations copy ORGID and VENDOR from the already converted header.
 */
package psdi.iface.sap47;

import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;

public class ContractInExt extends ERPInExt {
    /**
     * constructor
     */
    public ContractInExt() {
    }

    // Inbound Access Interface
    public StructureData setDataIn(StructureData erData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("Entering ContractInExt:setDataIn");

        // Get the Set Namespace of the Integration Point
        StructureData irData = setMaximoNamespace(erData);

        // The do-while always handles the first object, then keeps going while moveToNextIntObject
        // reports another one.
        do {

            // send all entries to Maximo as Add/Change actions
            irData.setCurrentAction("AddChange");

            // Map the Contract header data
            setContractData(irData);

            // The header has already been mapped at this point; a skipped object is neither
            // validated nor given mapped lines or authorizations.
            if ( mixedPlants(irData) ) {
				if (infoEnabled) {
					integrationLogger.info("ContractInExt: The Contract Lines for the SAP Contract '" + irData.getCurrentData("CONTRACTNUM") + "' contains mixed Plants. - SKIP Integration Object.");
				}
                skipIntegrationObject(irData);
            }
            else {
                // Validate Contract Data
                validateContractData(irData);

                // Process Contract Line ObjectType
                List allLines = irData.getChildrenData("CONTRACTLINE");
                if (!allLines.isEmpty()) {
                    int linesSize = allLines.size();
                    for (int i = 0; i < linesSize; i++) {
                        irData.setAsCurrent(allLines,i);

                        // Map the Contract Line data
                        setLineData(irData);

                        // Validate Contract Line Data
                        validateLineData(irData);

                        // The header must be current again so the later
                        // getChildrenData("CONTRACTAUTH") call and the move to the next object
                        // start from the contract rather than the last line.
                        irData.setParentAsCurrent();
                    }
                }

                // Process Contract Auth ObjectType
                List allAuth = irData.getChildrenData("CONTRACTAUTH");
                if (!allAuth.isEmpty()) {
                    int authSize = allAuth.size();
                    for (int i = 0; i < authSize; i++ ) {
                        irData.setAsCurrent(allAuth,i);

                        // Map the Contract Authorization data
                        setContractAuthData(irData);

                        irData.setParentAsCurrent();
                    }
                }
            }

        } while (irData.moveToNextIntObject());

        integrationLogger.debug("Leaving ContractInExt:setDataIn");
        return irData;
    }

    // set Contract Data
    private void setContractData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:setContractData");
        // The SAP organization is turned into the Maximo ORGID through the SAPORGID
        // cross-reference, and that value then scopes the value-list lookups below.
        String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);

        irData.setCurrentData("ORGID", orgID);
        irData.setCurrentData("VENDOR", removeLeadingZero(irData.getCurrentData("VENDOR")));
        irData.setCurrentData("STARTDATE", dateToMaximo(irData.getCurrentData("STARTDATE")));
        irData.setCurrentData("ENDDATE", dateToMaximo(irData.getCurrentData("ENDDATE")));
        // The header status is always the external value of APPR, whatever status SAP sent.
        irData.setCurrentData("STATUS", MicUtil.getExternalValueList("CONTRACTSTATUS", "APPR", null, orgID));
        irData.setCurrentData("EXCHANGERATE", numberToMaximo(irData.getCurrentData("EXCHANGERATE")));
        irData.setCurrentData("MAXVOL", numberToMaximo(irData.getCurrentData("MAXVOL")));
        irData.setCurrentData("BUYAHEAD", 1 );
        // The SAP contract type goes through the SAPCONTRACTTYPE cross-reference first, and the
        // result is then turned into this organization's external CONTRACTTYPE value.
        irData.setCurrentData("CONTRACTTYPE", MicUtil.getExternalValueList("CONTRACTTYPE", getXREFControl("SAPCONTRACTTYPE", irData.getCurrentData("CONTRACTTYPE"), false), null, orgID));
        setSysID(irData);
    }

    // Check for Mixed Plants
    private boolean mixedPlants(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:mixedPlants");
        // Any getYorN result other than 0 counts as a single plant, so the object is processed.
        if (getYorN(irData.getCurrentData("SAP_UNIQUE_LEVEL")) == 0) {
            return true;
        }
        return false;
    }

    // Validate the Contract Data
    private void validateContractData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:validateContractData");

        // if the Contract Type is Blanket then we set some additional defaults
        if ("BLANKET".equals(MicUtil.getInternalValueList("CONTRACTTYPE", irData.getCurrentData("CONTRACTTYPE")))) {
            irData.setCurrentData("CREATEREL", 1 );
            irData.setCurrentData("CHGQTYONUSE", 1 );
            irData.setCurrentData("CHGPRICEONUSE", 1 );
        }
    }

    // set Contract Line Data
    private void setLineData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:setLineData");
        // Each line converts its own ORGID field rather than copying the header's value.
        String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);

        irData.setCurrentData("ORGID", orgID);
        irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
        irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
        irData.setCurrentData("ENTERDATE", dateToMaximo(irData.getCurrentData("ENTERDATE")));
        irData.setCurrentData("ORDERQTY", numberToMaximo(irData.getCurrentData("ORDERQTY")));
        irData.setCurrentData("UNITCOST", numberToMaximo(irData.getCurrentData("UNITCOST")));
        // Unlike the header, the line status comes from the incoming LINESTATUS value.
        irData.setCurrentData("LINESTATUS", MicUtil.getExternalValueList("CONTRACTSTATUS", irData.getCurrentData("LINESTATUS"), null, orgID));
        // This must follow the two numeric conversions above; for example, UNITCOST "2.5" and
        // ORDERQTY "4" give "10.0". If either value is blank, LINECOST becomes null, and if either
        // cannot be parsed it gets the unit cost.
        irData.setCurrentData("LINECOST", multiplyValues(irData.getCurrentData("UNITCOST"), irData.getCurrentData("ORDERQTY")));
    }

    // Validate the Contract Line Data
    private void validateLineData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:validateLineData");

        // if the Item Number is null then the Linetype comes from the SAPLINETYPE XREF
        // (by GL account, then DEFAULT) or falls back to SERVICE; otherwise it is ITEM
        if (irData.isCurrentDataNull("ITEMNUM")) {
        	// This runs after setLineData, so ORGID is already the Maximo organization; existence
        	// is checked first so the control is only read for a key that is present.
        	if (doesXREFExist("SAPLINETYPE", irData.getCurrentData("ORGID"), null, irData.getCurrentData("SAP_GLACCOUNT"), false)) {
        		irData.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", irData.getCurrentData("ORGID"), null, irData.getCurrentData("SAP_GLACCOUNT"), false));
            }
        	else if (doesXREFExist("SAPLINETYPE", irData.getCurrentData("ORGID"), null, "DEFAULT", false)) {
        		irData.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", irData.getCurrentData("ORGID"), null, "DEFAULT", false));
            } else {
        		irData.setCurrentData("LINETYPE", "SERVICE");
            }
        } else {
            irData.setCurrentData("LINETYPE", MicUtil.getExternalValueList("LINETYPE", "ITEM", null, irData.getCurrentData("ORGID")));
        }
    }

    // set Contract Authorization Data
    private void setContractAuthData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException {
        integrationLogger.debug("ContractInExt:setContractAuthData");

        // The header's ORGID and VENDOR were converted by setContractData, so the authorization
        // gets the Maximo organization and the vendor without leading zeros.
        irData.setCurrentData("AUTHORGID", irData.getParentData("ORGID"));
        irData.setCurrentData("AUTHSITEID", getXREFControl("SAPSITEID", irData.getCurrentData("AUTHSITEID"), false));
        irData.setCurrentData("VENDOR", irData.getParentData("VENDOR"));
    }
}
