/*
 * Turns inbound GL component records into one GLCOMPONENTS inbound structure. Each incoming object
 * is mapped to an organization through SAPORGID. A bulk-load flag only enables the GLCOMPONENTS
 * cron task for that organization. For other objects, each child field is checked against the
 * SAPGLCOMP cross-reference to find its GL order. Unique components are gathered in a map keyed
 * "1", "2", ... and then written, one object each, into a new StructureData. If nothing is
 * gathered, the transaction is skipped by throwing an exception.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class GLCompInExt extends ERPInExt
{

	public StructureData setDataIn(StructureData erData)	
		throws MXException, RemoteException
	{
		integrationLogger.debug("Entering GLCompInExt:setDataIn");
		erData = setMaximoNamespace(erData);
		
		//Collect the GL components by ORGID, GLORDER and COMPVALUE so that
		//duplicates within the input data are merged into one record.
		HashMap<String, HashMap> holdElements = new HashMap<String, HashMap>();
		int mapSize = 0;
		do		
		{
			// Read once per object, so objects in one batch may belong to different organizations.
			String orgID = getXREFControl("SAPORGID",  erData.getCurrentData("BUKRS"), false); 
			String bulkload = erData.getCurrentData("BULKLOAD");		
			
			if (!isNull(bulkload) && bulkload.equalsIgnoreCase("Y"))
			{
				enableSAPCronTask("GLCOMPONENTS", orgID);
			}
			else
			{				
				List allComp = erData.getChildrenData();				
				int compSize = allComp.size();				
					
				for (int j = 0; j < compSize; j++)				
				{				
					erData.setAsCurrent(allComp, j);				
					String key = erData.getCurrentData().getName();				
					String value = erData.getCurrentData().getTextTrim();			
					// Going back to the parent makes the TXT_, ACT_ and SAP_UPDATE reads below,
					// and the next setAsCurrent, work on the object rather than on this child.
					erData.setParentAsCurrent();			
					if (isNull(key) || isNull(value) || key.startsWith("TXT_") || key.startsWith("ACT_") || key.equals("BUKRS") || key.equals("BULKLOAD") || 
						key.equals("COACOMBINE") || key.equals("ACTIVE"))
						continue;				
					else				
					{				
						// The control value becomes GLORDER; a missing entry, an empty value or
						// "NULL" in any case means the field is no GL component, so it is skipped.
						String control = getXREFControl("SAPGLCOMP", orgID, null, key, false);				
						if (!doesXREFExist("SAPGLCOMP", orgID, null, key, false) || isNull(control) || control.equalsIgnoreCase("NULL"))				
							continue;				
						else				
						{				
							value = buildGLCompValue(key, value, orgID, erData);	
														
							boolean elementExist = false;
							int k = 0;
							
							// Linear search over keys "1" to size; this needs contiguous keys,
							// which holds because mapSize grows by one with every put and so
							// always equals the map size.
							while ( k<holdElements.size() )
							{	
								HashMap holdTags = holdElements.get( Integer.toString(k + 1) );	
												
								if (	holdTags.get("ORGID").equals(orgID) &&
										holdTags.get("COMPVALUE").equals(value) &&
										holdTags.get("GLORDER").equals(control)
									)	
								{
									// Merged duplicates keep the first text and SAP_UPDATE; only
									// an inactive flag (N or none) is replaced by the duplicate's flag.
									if (getYorN((String) holdTags.get("ACTIVE")) == 0) // an inactive entry takes the active flag of the duplicate
									{
										holdTags.remove("ACTIVE");
										holdTags.put("ACTIVE", erData.getCurrentData("ACT_" + key));
									}							
									
									elementExist = true;
									break;
								}	
								k++;
							}
							
							if (!elementExist)
							{	
								mapSize++;
								
								HashMap holdTags = new HashMap();
								holdTags.put("ORGID", orgID);						
								holdTags.put("COMPVALUE", value);
								holdTags.put("GLORDER", control);
								holdTags.put("COMPTEXT", erData.getCurrentData("TXT_" + key));
								holdTags.put("ACTIVE", erData.getCurrentData("ACT_" + key));
								holdTags.put("SAP_UPDATE", erData.getCurrentData("SAP_UPDATE"));
								
								// Example: two objects sending the same field value for the same
								// org and GL order give one entry "1"; the second can only change
								// ACTIVE.
								holdElements.put( Integer.toString(mapSize),  holdTags);
							}
						}		
					}		
				}
			}
		}
		while ( erData.moveToNextIntObject() );
		
		if (holdElements.size() < 1)
		{
			integrationLogger.info("skip transaction");
			throw new MXApplicationException("iface","skip_transaction");
		}	
			
		// Sized to the number of merged entries, so each pass fills one object and then moves to
		// the next.
		StructureData irData = new StructureData(getIntPointName(), getExtSystem(), holdElements.size(), false);
		
		for (int i = 0; i < holdElements.size(); i++)				
		{				
			HashMap holdTags = holdElements.get( Integer.toString(i + 1) );
		 
			irData.setPrimaryObject("GLCOMPONENTS");
			irData.setCurrentData("ORGID", (String)holdTags.get("ORGID"));
			irData.setCurrentData("GLORDER", (String)holdTags.get("GLORDER"));
			irData.setCurrentData("COMPVALUE", (String)holdTags.get("COMPVALUE"));
			irData.setCurrentData("COMPTEXT", (String)holdTags.get("COMPTEXT"));
			// ACTIVE and SAP_UPDATE go through getYorN here, the same conversion used while
			// merging.
			irData.setCurrentData("ACTIVE", getYorN( (String)holdTags.get("ACTIVE") ) );
			irData.setCurrentData("SAP_UPDATE", getYorN( (String)holdTags.get("SAP_UPDATE") ) );
			setSysID(irData);			
			irData.moveToNextIntObject();
		}	

		integrationLogger.debug("Leaving GLCompInExt:setDataIn");
		return irData;
	}
}
