package psdi.iface.sap47;

import java.util.HashMap;
import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.util.MXApplicationException;

/**
 * Inbound exit that flattens each SAP chart-of-accounts set into one CHARTOFACCOUNTS record, with
 * one GLCOMPnn value per mapped component.
 */
public class COAInExt extends ERPInExt
{
	/**
	 * constructor
	 */
	public COAInExt()
	{
		super();
	}

    public StructureData setDataIn(StructureData erData) throws psdi.util.MXException, java.rmi.RemoteException
    {
        integrationLogger.debug("Entering COAInExt:setDataIn");

        StructureData irData = null;
        // Get the Set Namespace of the Integration Point
        erData = setMaximoNamespace(erData);

        // Kept sets are stored under the keys "1", "2", ... in input order, so the copy loop below
        // can read them back in the same order.
        HashMap holdElements = new HashMap();
        int mapSize = 0;

		do {
			boolean skip = false;
			// ********************************************************************************
            // * Skip the current set if COACOMBINE is "N".
            // ********************************************************************************
                String coacombine = erData.getCurrentData("COACOMBINE");
                // Only an explicit N skips the set; a blank or missing COACOMBINE lets it through.
                if ( !isNull(coacombine) && coacombine.equalsIgnoreCase("N") )  {
                integrationLogger.info("Skip Integration Object because COACOMBINE=N.");
                    skip = true;
                }

            // if skip = false then build the List
            if ( !skip) {
                String orgID = getXREFControl("SAPORGID", erData.getCurrentData("BUKRS"), false);

				// **************************************************************************
                // * Bulk Load Test if "Y" then enable SAP Cron Task and skip the set.       *
                // * Otherwise allow process to continue.                                    *
                // **************************************************************************
				String bulkload = erData.getCurrentData("BULKLOAD");
				if ( !isNull(bulkload) ) {
					if ( bulkload.equalsIgnoreCase("Y") ) {
						// A bulk-load set only starts the cron task and is never turned into a
						// record.
						enableSAPCronTask("CHARTOFACCOUNTS", orgID);
						skip = true;
					}
				}
				if ( !skip ) {
					// Holds ORGID, ACTIVE and SAP_UPDATE plus one value and one TXT_ entry per
					// mapped component; the size arithmetic further down depends on this layout.
					HashMap holdTags = new HashMap();
					holdTags.put("ORGID", orgID);
					holdTags.put("ACTIVE", erData.getCurrentData("ACTIVE"));
					holdTags.put("SAP_UPDATE", erData.getCurrentData("SAP_UPDATE"));

					List allComp = erData.getChildrenData();
					int compSize = allComp.size();
					for (int j = 0; j < compSize; j++) {
						// Each child is made current just long enough to read its name and text,
						// and the parent is restored before any lookup that reads parent fields.
						erData.setAsCurrent(allComp,j);
						String key = erData.getCurrentData().getName();
						String value = erData.getCurrentData().getTextTrim();
						erData.setParentAsCurrent();
						if ( !isNull(key) && !isNull(value) ) {
							// Text, ACT_ and header children are left out so that only component
							// fields reach the XREF lookup.
							if ( !key.startsWith("TXT_") && !key.startsWith("ACT_") && !key.equals("BUKRS") && !key.equals("BULKLOAD") && !key.equals("COACOMBINE") && !key.equals("ACTIVE") ) {
								String control = getXREFControl("SAPGLCOMP", orgID, null, key, false);
								if ( doesXREFExist("SAPGLCOMP", orgID, null, key, false) ) {
									// A control of "NULL" means the component is cross-referenced
									// on purpose but not carried into the record.
									if ( !control.equalsIgnoreCase("NULL") && !isNull(control) ) {
										// build the GL component value
										value = buildGLCompValue(key, value, orgID, erData);
										holdTags.put(control, value);
										holdTags.put("TXT_" + control, erData.getCurrentData("TXT_" + key));
									}
								}
							}
						}
					}
					mapSize = mapSize + 1;
					holdElements.put(Integer.toString(mapSize), holdTags);
				}
			}
        } while ( erData.moveToNextIntObject() );

		// If every set was skipped, nothing is sent on; the exception abandons this input object.
		if (holdElements.size() < 1) {
		    // Abort the processing of the current input object and move on to the
		    // next object. We achieve this by throwing an MXApplicationException.
		    integrationLogger.info("skip transaction");
            throw new MXApplicationException("iface","skip_transaction");
		}

        //Initialize the IR set
        irData = new StructureData(getIntPointName(), getExtSystem(), holdElements.size(), false);

        //Loop Through Holding Array and Copy Set Data
        for ( int i = 0; i < holdElements.size(); i++ ) {
            // Keys start at "1" to match mapSize, which is incremented before each put.
            HashMap holdTags = (HashMap) holdElements.get(Integer.toString(i+1));

            //Set Current Object
            irData.setPrimaryObject("CHARTOFACCOUNTS");

			//Set Base Attributes
            irData.setCurrentData("ORGID", (String) holdTags.get("ORGID") );

            String accountName = null;
			// This removes the three fixed entries and halves the rest for value and TXT_ pairs.
			// Example: 3 fixed plus 2 components gives 7 entries, and (7-2)/2 = 2. The integer
			// division absorbs the odd extra entry.
			int size = (holdTags.size()-2)/2;
			for ( int j = 0; j < size; j++ ) {
				String compColName = null;

				// Convert numbers to text value and map to MAXIMO Attribute
				if (j < 9) {
					// The position is zero-padded to two digits, so j=0 gives GLCOMP01 and j=9
					// gives GLCOMP10.
					compColName="GLCOMP0" + Integer.toString(j+1);
				}
				else {
					compColName="GLCOMP" + Integer.toString(j+1);
				}

				// This relies on the XREF control values being "0", "1", ... in component order;
				// any other control name is not read here.
				irData.setCurrentData(compColName, (String) holdTags.get(Integer.toString(j)) );
				// Build account name
				if (isNull(accountName)) {
					accountName = (String) holdTags.get("TXT_" + Integer.toString(j));
				}
				else {
					// Component texts are joined with "+", for example "A+B". A missing text is
					// joined as the word "null".
					accountName = accountName + "+" + holdTags.get("TXT_" + Integer.toString(j));
				}
			}
			irData.setCurrentData("ACCOUNTNAME", accountName );
            irData.setCurrentData("ACTIVE", getYorN((String) holdTags.get("ACTIVE")) );
            irData.setCurrentData("SAP_UPDATE", getYorN((String) holdTags.get("SAP_UPDATE")) );
            //Set Base Attributes
            irData.setCurrentDataNull("GLACCOUNT");

            // Set the SYSID
            setSysID(irData);
            // Moves on to the next IR record, which was presized to holdElements.size().
            irData.moveToNextIntObject();
		}
		integrationLogger.debug("Leaving COAInExt:setDataIn");
    	return irData;
    }

}
