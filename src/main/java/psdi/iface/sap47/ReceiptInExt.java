package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Inbound receipt extension. Each integration object in the message is mapped, checked for a
 * duplicate, then validated, in turn.
 */
public class ReceiptInExt extends ERPInExt
{
	/**
	 * Add Receipt.
	 * 1. Set Receipt Data
	 * 2. Check if the ExternalRefID already exists
	 * 3. Validate Receipt Data
	 * 4. Return StructureData
	 */
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		integrationLogger.debug("Entering ReceiptInExt:setDataIn");
		StructureData irData = setMaximoNamespace(erData);
		do
		{
			// Set Receipt
			setReceiptData(irData);
			// Check if the ExternalRefID already exists
			if(externalRefIDExist(irData))
			{
				if(infoEnabled)
				{
					integrationLogger.info("ReceiptInExt: Transaction already performed for this receipt because EXTERNALREFID is matched - SKIP Integration Object.");
				}
				// An object whose EXTERNALREFID already exists on a material or service receipt is
				// skipped, not rejected, so a re-sent message does not post twice. Mapping has
				// already run for it.
				skipIntegrationObject(irData);
			}
			else
			{
				// Validate the incoming data
				validateReceiptData(irData);
			}
		}while(irData.moveToNextIntObject());
		integrationLogger.debug("Leaving ReceiptInExt:setDataIn");
		return irData;
	}

	/**
	 * Interpret the information coming from SAP and set Receipt values
	 */
	public void setReceiptData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ReceiptInExt:setReceiptData");
		// ORGID and SITEID are translated first; the storeroom, PO, issue type and WO mappings
		// below all take these translated Maximo values.
		String orgID = getXREFControl("SAPORGID", irData.getCurrentData("ORGID"), false);
		String siteID = getXREFControl("SAPSITEID", irData.getCurrentData("SITEID"), false);

		irData.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", irData.getCurrentData("ITEMSETID"), false));
		irData.setCurrentData("ORGID", orgID);
		irData.setCurrentData("SITEID", siteID);
		irData.setCurrentData("TOSTORELOC",getXREFControl("SAPSTORERM", orgID, siteID, irData.getCurrentData("TOSTORELOC"), false));
		irData.setCurrentData("TRANSDATE", dateToMaximo(irData.getCurrentData("TRANSDATE")));
		irData.setCurrentData("PONUM", getPONumIn(irData.getCurrentData("PONUM"), irData.getCurrentData("MX5PO"), orgID, siteID));
		irData.setCurrentData("ITEMNUM", removeLeadingZero(irData.getCurrentData("ITEMNUM")));
		irData.setCurrentData("EXCHANGERATE", numberToMaximo(irData.getCurrentData("EXCHANGERATE")));
		irData.setCurrentData("ISSUETYPE", MicUtil.getExternalValueList("ISSUETYP", irData.getCurrentData("ISSUETYPE"), siteID, orgID));
		// POSITEID must be set before REFWO, which uses it. getSiteID reads PONUM and SITEID, so
		// it must come after their conversion above.
		irData.setCurrentData("POSITEID", getSiteID(irData));
		irData.setCurrentData("REFWO", getWONumIn(irData.getCurrentData("REFWO"), orgID, irData.getCurrentData("POSITEID")));
		irData.setCurrentData("EXT_RCV_COST", getYorN(irData.getCurrentData("EXT_RCV_COST")));
		setSysID(irData);
	}

	/**
	 * Checks if the ExternalRefID already exists
	 */
	public boolean externalRefIDExist(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ReceiptInExt:externalRefIDExist");
		boolean extRefIDExist = false;
		// A null EXTERNALREFID is never treated as a duplicate; the method returns false.
		if(!irData.isCurrentDataNull("EXTERNALREFID"))
		{
			// Create the set 
			MboSetRemote matrecSet = getMboSet("MATRECTRANS");
			MboSetRemote servrecSet = getMboSet("SERVRECTRANS");

			// To prevent SQL inject attempts, create a SqlFormat clause using a parameter
			SqlFormat sqfMat = new SqlFormat(getUserInfo(), "externalrefid = :1");
			SqlFormat sqfServ = new SqlFormat(getUserInfo(), "externalrefid = :1");
			// The value assigned to each parameter is SQL encoded and safely inserted into the clause
			sqfMat.setObject(1, "MATRECTRANS", "EXTERNALREFID", irData.getCurrentData("EXTERNALREFID"));
			sqfServ.setObject(1, "SERVRECTRANS", "EXTERNALREFID", irData.getCurrentData("EXTERNALREFID"));
			matrecSet.setWhere(sqfMat.format());
			servrecSet.setWhere(sqfServ.format());
			matrecSet.reset();
			servrecSet.reset();

			// Set extRefExist to true if an MBO is retrieved
			if(!matrecSet.isEmpty() || !servrecSet.isEmpty())
			{
				// A match in either MATRECTRANS or SERVRECTRANS counts as a duplicate.
				extRefIDExist = true;
			}

			// Close the set
			matrecSet.close();
			servrecSet.close();
		}
		return extRefIDExist;
	}

	/**
	 * Validate the data in the structuredata against Maximo.
	 * Throw Exceptions if data does not comply to Maximo rules.
	 * Sets hardcoded defaults if data does not comply to Maximo rules.
	 */
	public void validateReceiptData(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ReceiptInExt:validateReceiptData");
		// Raise error if mandatory
		if(irData.isCurrentDataNull("PONUM"))
		{
			throw new MXApplicationException("iface", "sap_noPONUM");
		}

		// Set number values to 1 if no values or 0 are sent.
		if(irData.isCurrentDataNull("QUANTITY") || string2Double(irData.getCurrentData("QUANTITY")) == 0D)
		{
			// Null and zero both become 1 rather than raising an error, for example QUANTITY "0"
			// becomes 1; negative values are kept.
			irData.setCurrentData("QUANTITY", 1);
		}
		if(irData.isCurrentDataNull("RECEIPTQUANTITY") || string2Double(irData.getCurrentData("RECEIPTQUANTITY")) == 0D)
		{
			irData.setCurrentData("RECEIPTQUANTITY", 1);
		}
		if(irData.isCurrentDataNull("QTYTORECEIVE") || string2Double(irData.getCurrentData("QTYTORECEIVE")) == 0D)
		{
			irData.setCurrentData("QTYTORECEIVE", 1);
		}
		if(irData.isCurrentDataNull("ACCEPTEDQTY") || string2Double(irData.getCurrentData("ACCEPTEDQTY")) == 0D)
		{
			irData.setCurrentData("ACCEPTEDQTY", 1);
		}

		// If ITEMNUM Is Null, assume that it is a service receipt
		if(irData.isCurrentDataNull("ITEMNUM"))
		{
			// ITEMNUM and TOSTORELOC are removed from the structure rather than left null, so the
			// receipt is processed as a service receipt.
			irData.removeFromCurrentData("ITEMNUM");
			irData.removeFromCurrentData("TOSTORELOC");
		}
		// If WO Is Null, assume that receipt will not be linked to any WO
		if(irData.isCurrentDataNull("REFWO"))
		{
			irData.removeFromCurrentData("REFWO");
		}

		// Convert the costs using the exchange rate of the PO
		if(irData.getCurrentDataAsBoolean("EXT_RCV_COST"))
		{
			MboSetRemote poSet = getMboSet("PO");
			// To prevent SQL inject attempts, create a SqlFormat clause using a parameter
			SqlFormat sqfPo = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
			// The value assigned to each parameter is SQL encoded and safely inserted into the clause
			sqfPo.setObject(1, "PO", "PONUM", irData.getCurrentData("PONUM"));
			sqfPo.setObject(2, "PO", "SITEID", irData.getCurrentData("POSITEID"));
			poSet.setWhere(sqfPo.format());
			// The PO is found by PONUM and POSITEID, which is the PO line's site taken from
			// getSiteID, not the receiving SITEID.
			MboRemote po = poSet.moveFirst();
			double exRate = po.getDouble("EXCHANGERATE");
			poSet.close();

			// Compute cost to transaction currency
			double qty = string2Double(irData.getCurrentData("QUANTITY"));
			double lineCost = string2Double(irData.getCurrentData("CURRENCYLINECOST"));
			irData.setCurrentData("CURRENCYLINECOST", (lineCost / exRate));
			// Worked example: CURRENCYLINECOST 200, PO rate 2 and QUANTITY 4 give a line cost of
			// 100 and a unit cost of 25. QUANTITY was already defaulted away from null and zero
			// above.
			irData.setCurrentData("CURRENCYUNITCOST", (lineCost / exRate / qty));
		}
	}

	/**
	 * Get SiteID from PO.
	 */
	public String getSiteID(StructureData irData) throws MXException, RemoteException
	{
		integrationLogger.debug("ReceiptInExt:getSiteID");
		String poSiteID = null;
		String poNum = irData.getCurrentData("PONUM");
		String poLineNum = removeLeadingZero(irData.getCurrentData("POLINENUM"));
		// The line is matched on PONUM, POLINENUM with leading zeros removed, and the receiving
		// SITEID as TOSITEID. If nothing matches, an error names the PO and line; otherwise the
		// first match's SITEID is used.
		MboSetRemote poLineSet = getMboSet("POLINE");
		// To prevent SQL inject attempts, create a SqlFormat clause using a parameter
		SqlFormat sqfPoLine = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
		// The value assigned to each parameter is SQL encoded and safely inserted into the clause
		sqfPoLine.setObject(1, "POLINE", "PONUM", poNum);
		sqfPoLine.setObject(2, "POLINE", "POLINENUM", poLineNum);
		sqfPoLine.setObject(3, "POLINE", "TOSITEID", irData.getCurrentData("SITEID"));
		poLineSet.setWhere(sqfPoLine.format());
		if(poLineSet.isEmpty())
		{
			String[] params = {poNum, poLineNum};
			poLineSet.close();
			throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
		}
		MboRemote poLine = poLineSet.moveFirst();
		poSiteID = poLine.getString("SITEID");
		poLineSet.close();
		if(debugEnabled)
		{
			integrationLogger.debug("ReceiptInExt: POSITEID="+ poSiteID);
		}
		return poSiteID;
	}
}
