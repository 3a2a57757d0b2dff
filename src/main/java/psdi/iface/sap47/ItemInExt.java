package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ItemInExt extends ERPInExt
{
	/**
	* Main method to process the incoming Integration Object (Item object).
	*/
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering ItemInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData); //switch to Maximo namespace to read the XML file properly
			do //for each IO
			{
				String verb = irData.getAction(); //check action
				// Records with action Change are passed through untouched; the Change records
				// appended later in validateItemData are reached by this same loop and so skip
				// mapping and validation.
				if(!"Change".equals(verb)) //Only if ACTION is not Change
				{
					setItemData(irData);
					validateItemData(irData); //validates and sets data
				}
			} 
			while(irData.moveToNextIntObject());
		integrationLogger.debug("Leaving ItemInExt:setDataIn");
		return irData;
	}

	private void setItemData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ItemInExt:setItemData");
		//Map 'Item Set' from SAP to Maximo
		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false)); //SAPITEMSETID XREF control
		//remove leading zero
		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM"))); //Item Number
		//For EXT_ACTIVE switch value
		irData.setCurrentData("EXT_ACTIVE", getYorN(irData.getCurrentData("EXT_ACTIVE"))); //SAP item/inventory
		//SENDERSYSID
		setSysID(irData);	
		//get value from CONVERSION and remove the object
		double conversion = string2Double(irData.getCurrentData("CONVERSION"));
		// CONVERSION is removed from the item level before any child is built, so it only reaches
		// the CONVERSION child and only when it is not 1.
		irData.removeFromCurrentData("CONVERSION");
		//CONVERSION only if conversion not equal to 1 
		if(conversion != 1)
		{
			//create child ConversionStructure
			irData.createChildrenData("CONVERSION", true);
			//mandatory fields in MAXIMO UOMCONVERSION
			irData.setCurrentData("FROMMEASUREUNIT", irData.getParentData("ORDERUNIT")); //order unit from Item structure
			// The conversion child copies the order and issue units from the parent item, so both
			// must already be set on the incoming item.
			irData.setCurrentData("TOMEASUREUNIT", irData.getParentData("ISSUEUNIT")); //issue unit from Item structure
			irData.setCurrentData("CONVERSION", conversion); //Conversion
			//switch back to parent structure
			irData.setParentAsCurrent();
		}
	}

	private void validateItemData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ItemInExt:validateItemData");
		// The item number and item set are mapped again from the raw fields here because the
		// values are also reused for the added translation objects below.
		String itemNum = removeLeadingZero(irData.getCurrentData("ITEMNUM")); //without leading zero
		String itemSetID = getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false); //mapped SAP item set
		//update UOM of existing Inventory records
		SqlFormat sqfInv = new SqlFormat(getUserInfo(),
												"itemnum = :1 and itemsetid = :2");
		sqfInv.setObject(1, "INVENTORY", "ITEMNUM", itemNum);
		sqfInv.setObject(2, "INVENTORY", "ITEMSETID", itemSetID);
		MboSetRemote invSet = getMboSet("INVENTORY");
		invSet.setMXTransaction(getMXTransaction());
		// The transaction flags mark inventory changes as coming from integration and name the
		// sending system, so they are set before any inventory value is changed.
		getMXTransaction().put("INTEGRATION", true);
		getMXTransaction().put("SENDER", getExtSystem());
		invSet.setWhere(sqfInv.format());
		invSet.reset();
		int count = invSet.count();
		//UPDATE UOM for any Inventory 
		for(int i = 0; i< count; i++)
		{
			MboRemote inv = invSet.moveTo(i);
			try
			{
				inv.setValue("ISSUEUNIT", irData.getCurrentData("ISSUEUNIT"), 6L); //Issue Unit
				inv.setValue("ORDERUNIT", irData.getCurrentData("ORDERUNIT"), 6L); //Order Unit
				if(debugEnabled) integrationLogger.debug("ItemInExt: Updated Inventory UOM for Item " + irData.getCurrentData("ITEMNUM") + " in ItemSet " + irData.getCurrentData("ITEMSETID"));
			}
			catch(MXException mxe) //thrown if any possible validation errors
			{
				String[] params = new String[]{irData.getCurrentData("ITEMNUM"), irData.getCurrentData("ITEMSETID")};
				// Any validation error on one inventory row stops the whole item with a single
				// message naming the item number and item set.
				throw new MXApplicationException("iface", "sap_updateInventoryFailed", params);
			}
		}
		//Special handling for Trans Languages (L_DESC/ITEM)
		int pos = irData.getCurrentPosition(); //Save current position
		if(debugEnabled) integrationLogger.debug("ItemInExt: Current Position of Integration Object is " + pos);
		List descChild = irData.getChildrenData("L_DESC"); //get childrens of parent object
		if(!descChild.isEmpty())
		{
			irData.setAsCurrent(descChild, 0); //set children as parent/current Integration Data	
			List descLines = irData.getChildrenData("item"); //get desc items
			if(!descLines.isEmpty()) //Only if children exist
			{
				int descSize = descLines.size(); 
				for(int i = 0; i < descSize; i++) 
				{	
					irData.setAsCurrent(descLines, i); //set current children data
					// Translation lines without TRANS_LANGCODE are skipped and create no object.
					if(irData.isInCurrentData("TRANS_LANGCODE")) //Only if Code exists
					{
						//create new Integration Object for each set and use as current Integration Data
						String lang = irData.getCurrentData("TRANS_LANGCODE"); //save trans language
						String desc = irData.getCurrentData("DESCRIPTION"); //save trans description
						String lDesc = irData.getCurrentData("DESCRIPTION_LONGDESCRIPTION"); //save trans long description
						// One new Change object is added per language; it carries only the keys,
						// language, descriptions and system IDs, so setDataIn leaves it
						// unprocessed.
						irData.addIntObject(); //Switched to new Integration Object
						irData.setPrimaryObject("ITEM");  //Primary Maximo Object
						irData.setAction("Change"); //Action to Change Item
						// mandatory values
						irData.setCurrentData("ITEMSETID", itemSetID); //Itemset ID
						irData.setCurrentData("ITEMNUM", itemNum); //Item Number
						irData.setCurrentData("TRANS_LANGCODE", lang); //Language
						irData.setCurrentData("DESCRIPTION", desc); //Description 
						irData.setCurrentData("DESCRIPTION_LONGDESCRIPTION", lDesc); //Long description
						// add SENDERSYSID
						setSysID(irData);
						if(debugEnabled) integrationLogger.debug("ItemInExt: Added new Integration Object for Item " + itemNum + " and Language " + lang + " on Position " + irData.getCurrentPosition() );

					}
				}
			}
		}
		irData.setCurrentPosition(pos); //Switch back to saved position
		// breakIntObject is called after returning to the saved position so that the source item
		// is written on its own, apart from the appended translation objects.
		irData.breakIntObject(); //break Integration Object
		if(debugEnabled) integrationLogger.debug("ItemInExt: Go back to source Integration Object on Position " + pos);
		// The L_DESC children are removed once their data has been copied into separate objects.
		irData.removeChildren("L_DESC"); //Remove translation children data
	}
}
