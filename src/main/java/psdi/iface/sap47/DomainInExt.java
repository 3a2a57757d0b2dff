package psdi.iface.sap47;

import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Inbound exit for ALN domains that decides between Add, Change and Replace and clears an org's
 * old values before a Change.
 */
public class DomainInExt extends ERPInExt
{
    /**
     * constructor
     */
    public DomainInExt()
    {
    }

    // Inbound Access Interface
    public StructureData setDataIn(StructureData erData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("Entering DomainInExt:setDataIn");

        // Get the Set Namespace of the Integration Point
        StructureData irData = setMaximoNamespace(erData);

        do
        {

            // Set the Action for the DOMAIN depending on whether it already exists in Maximo
            setAction(irData);

            // Set the SYSID
            setSysID(irData);

            // Process ALN Domain ObjectType
            List allDomains = irData.getChildrenData("ALNDOMAIN");
            if (!allDomains.isEmpty()) {
                int domainSize = allDomains.size();
                for (int i = 0; i < domainSize; i++) {
                    irData.setAsCurrent(allDomains,i);

                    // Map ORGID, SITEID and LENGTH of the ALN Domain value
                    setDomainData(irData);

                    // Delete the original ALN Domain values if the first value has an ORGID
                    if (i == 0 && !irData.isCurrentDataNull("ORGID") && !irData.getAction().equals("Add")) {
                        deleteDomains(irData);
                    }

                    irData.setParentAsCurrent();
                }
            }

        } while (irData.moveToNextIntObject());

        integrationLogger.debug("Leaving DomainInExt:setDataIn");
        return irData;
    }

    // set Domain Data
    private void setDomainData(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("DomainInExt:setDomainData");

        irData.setCurrentData("ORGID", getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false));
        irData.setCurrentData("SITEID", getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false));
        irData.setCurrentData("LENGTH", numberToMaximo(irData.getCurrentData("LENGTH")));
    }

    // Set the Action for the DOMAIN to Add if it does not exist in Maximo,
    // otherwise to Change (first value has an ORGID, or no value is sent) or Replace
    private void setAction(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("DomainInExt:setAction");
        // The domain id is bound as a parameter rather than joined into the where clause.
        SqlFormat sqf = new SqlFormat(getUserInfo(), "domainid = :1");
        sqf.setObject(1, "MAXDOMAIN", "DOMAINID", irData.getCurrentData("DOMAINID"));

        MboSetRemote domSet = getMboSet("MAXDOMAIN");
        domSet.setWhere(sqf.format());
        domSet.reset();

        // Set the Action to Add in IR Data
        if (domSet.isEmpty()) {
            irData.setAction("Add");
        }
        else if (irData.getChildrenData("ALNDOMAIN").isEmpty()) {
            // A domain sent without values only changes the domain itself.
            irData.setAction("Change");
        }
        else {
            // Only the first ALN value decides between Change and Replace.
            irData.setAsCurrent(irData.getChildrenData("ALNDOMAIN"), 0);
            if (!irData.isCurrentDataNull("ORGID")) {
                irData.setAction("Change");
            }
            else {
                irData.setAction("Replace");
            }
            irData.setParentAsCurrent();
        }
        domSet.close();
    }

    private void deleteDomains(StructureData irData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("DomainInExt:deleteDomains");
        SqlFormat sqf = new SqlFormat(getUserInfo(), "domainid = :1 and orgid = :2");
        sqf.setObject(1, "ALNDOMAIN", "DOMAINID", irData.getParentData("DOMAINID"));
        sqf.setObject(2, "ALNDOMAIN", "ORGID", irData.getCurrentData("ORGID"));

        MboSetRemote alnDomSet = getMboSet("ALNDOMAIN");
        // The deletes share this exit's transaction, which is flagged as an integration from this
        // external system.
        alnDomSet.setMXTransaction(this.getMXTransaction());
        this.getMXTransaction().put("INTEGRATION", true);
        this.getMXTransaction().put("SENDER", getExtSystem());
        alnDomSet.setWhere(sqf.format());
        alnDomSet.reset();

        int count = alnDomSet.count();
        for (int i = 0; i < count; i++)
        {
            MboRemote alnDom = alnDomSet.moveTo(i);
            try {
                // Any failure is rethrown with the domain and value, which stops the whole input
                // object.
                alnDom.delete(6);
                if (debugEnabled) {
                    integrationLogger.debug("DomainInExt: Deleted ALN Domain:" + alnDom.getString("DOMAINID") + "|" + alnDom.getString("VALUE") + " in Org " + alnDom.getString("ORGID"));
                }
            }
            catch (MXException mxe) {
                String[] params = {alnDom.getString("DOMAINID"), alnDom.getString("VALUE")};
                alnDomSet.close();
                throw new psdi.util.MXApplicationException("iface", "sap_deleteALNDomainFailed", params);
            }
        }
        // Nothing is removed until this save succeeds.
        alnDomSet.save();
        alnDomSet.close();
    }
}
