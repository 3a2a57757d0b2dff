package psdi.iface.sap47;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class ERPOutExt extends ERPExt
{	
	/**
	 * Changes the action to Add if the action is not Add yet and the current
	 * record has no SenderSysID.
	 */
	public void checkSenderSysID(StructureData erData)
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:checkSenderSysID");
		if (debugEnabled) {integrationLogger.debug("Current Action is '" + erData.getAction() + "'");}

		// Only non-Add messages are checked; a record that was never sent, having no SenderSysID,
		// must be created in the target, so it becomes Add.
		if (!erData.getAction().equals("Add")) 
		{	
			MboRemote mbo = erData.getCurrentMbo();
			if (isNull(mbo.getString("SENDERSYSID")))
			{
				erData.setAction("Add");
				integrationLogger.info("Set new Action 'Add'");
			}
		}
		
	}
	
	/**
	 * Renames the root element, sets SenderID and RecipientID in the message header
	 * and adds an Interface element with the interface name to the header.
	 */
	public void setHeaderValues(StructureData erData, String rootName)
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:setHeaderValues");

		erData.getData().getRootElement().setName(rootName);

		erData.getMessageHeader().getChild("SenderID", Namespace.getNamespace("http://www.mro.com/mx/integration")).setText(getValueControl("SAPMAXBSNAME"));
		erData.getMessageHeader().getChild("RecipientID", Namespace.getNamespace("http://www.mro.com/mx/integration")).setText(getValueControl("SAPBSNAME"));

		Element ifaceName = new Element("Interface", Namespace.getNamespace("http://www.mro.com/mx/integration"));
		ifaceName.setText(getIfaceName());
		erData.getMessageHeader().addContent(ifaceName);
	}
	

	/**
	 * The control SAPNAMESPACEURI determines if the document will get
 	 * an additional namespace and the control SAPNAMESPACEPREFIX determines the prefix
	 */
	public StructureData setSAPNamespace(StructureData erData)
		throws MXException, RemoteException
	{		
		integrationLogger.debug("ERPOutExt:setSAPNamespace");
		
		String sapNSPrefix = getValueControl("SAPNAMESPACEPREFIX");	
		String sapNSURI = getValueControl("SAPNAMESPACEURI");
		
		// Without a configured URI the data is returned unchanged and uncloned.
		if (isNull(sapNSURI)) {return erData;}

		// The namespace is set on a copy, so the caller's structure keeps its root namespace.
		erData = cloneData(erData, null, null, false);
		Namespace ns = null;
		if (isNull(sapNSPrefix))
			ns = Namespace.getNamespace(sapNSURI);
		else
			ns = Namespace.getNamespace(sapNSPrefix, sapNSURI);
		erData.getData().getRootElement().setNamespace(ns);
		
		return erData;		
	}

	/**
	 * Checks if a date is within the allowed date range in SAP and
	 * converts the date from the Maximo date string
	 * to SAP format yyyyMMdd
     */
	public String checkDateToSAP(String maxDate)
		throws MXException, RemoteException
	{	
		integrationLogger.debug("ERPOutExt:checkDateToSAP");
	
		String sapDate = null;
		try {
			Date date;
			// An empty date is replaced by the current time, so it passes the range check unless
			// SAPCALSTART lies in the future.
			if (isNull(maxDate))
				date = new Date();
			else
				date = MicUtil.jmigStringToDateTime(maxDate);
				
			Date sapCalStart = MXFormat.stringToDate(getValueControl("SAPCALSTART"));
			
			//check if Maximo date is earlier than the START date
			if (date.before(sapCalStart))
			{
				throw new MXApplicationException("iface", "sap_beforeSAPStartDate");
			}
			
			//create the SAP formatted date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	    sapDate = sdf.format(date);
		
		}
		catch (MXApplicationException e)
		{
			// Rethrown unchanged so the before-start-date message is not replaced by the generic
			// invalid-date one below.
			throw e;
		}
		catch (Exception e)
		{
			throw new MXApplicationException("iface", "sap_invalidDate");
		}
		return sapDate;
	}
	
	/**
	 * Converts the date from the Maximo date string
	 * to SAP format yyyyMMdd
     */
	public String dateToSAP(String maxDate)
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:dateToSAP");
		//date is null, don't convert it
		if (isNull(maxDate)) {return null;}

		String sapDate = null;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sapDate = sdf.format(MicUtil.jmigStringToDateTime(maxDate));
		}
		catch (Exception e)
		{
			throw new MXApplicationException("iface", "sap_invalidDate");
		}
		return sapDate;
	}
	
	/**
   	 * Converts the number to SAP format:
	 * - round to three places after the dot (half up)
	 * - show trailing - for negative numbers
     */
    public String numberToSAP(String s) 
        throws MXException, RemoteException{
		integrationLogger.debug("ERPOutExt:numberToSAP");

		if (isNull(s)) {return null;}
		
		//convert string to double
		double d = Double.parseDouble(s);

		BigDecimal bd = BigDecimal.valueOf(d);
		// Rounds half up to exactly three decimals, so "2.5" becomes 2.500 and "-1.2345" becomes
		// -1.235; the string is parsed as a double first, so a non-numeric value throws
		// NumberFormatException here.
		bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);

		//convert back to string
		String formattedNumber = bd.toString();
		
		// move the minus sign of negative numbers to the end
		if (formattedNumber.startsWith("-"))
			formattedNumber = formattedNumber.substring(1) + "-";
		
		return formattedNumber;
    }


	/**
	 * Get the SAP IO Type based on SAPGLCOMP or SAPIOTYPEPREF control
 	 */
	public String getIOType(StructureData erData, String glTagName) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getIOType");
		String ioType = null;
		
		int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
		String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);		
		String glPos = getXREFControl("SAPGLCOMP", "WORKTYPE", false);
				
		if (doesXREFExist("SAPGLCOMP", erData.getCurrentData("ORGID"), null, "WORKTYPE", false) && 
			!glPos.equalsIgnoreCase("NULL") && !isNull(glPos))
		{
			String concatWorkType = getXREFControl("SAPGLCONCAT", "WORKTYPE", false);
			// The whole GL component is used unless concatenation is on and a SAPGLCONCAT entry
			// exists for WORKTYPE with a real value.
			if (concatGL == 0 || !doesXREFExist("SAPGLCONCAT", erData.getCurrentData("ORGID"), null, "WORKTYPE", false) || 
				concatWorkType.equals("NULL") || isNull(concatWorkType))
				ioType = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
			else
			{
				String value = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
				// In concatenated mode the IO type is the text before the first concat character;
				// if that character is absent, indexOf returns -1 and substring throws.
				ioType = value.substring(0, value.indexOf(concatChar));
			}	
		}
		else 
		{
			// Only the first SAPIOTYPEPREF entry is used; an empty list makes next() throw before
			// the control check.
			List allSAPIOTypePref = getXREFControlValues("SAPIOTYPEPREF");
			Iterator itr = allSAPIOTypePref.iterator();
			String firstPref = (String)itr.next();
			String sapIOTypePref = getXREFControl("SAPIOTYPEPREF", firstPref, true);
			if (!doesXREFExist("SAPIOTYPEPREF", erData.getCurrentData("ORGID"), null, firstPref, true) || sapIOTypePref.equalsIgnoreCase("NULL") || isNull(sapIOTypePref))
			{
				String[] params = {"SAPGLCOMP and/or SAPIOTYPEPREF"};
			 	throw new MXApplicationException("iface","sap_invalidControlSetup",params);
			}
			else
				ioType = sapIOTypePref;
		}
		return ioType;
	}
	
	/**
	 * Get the SAP Activity Acc. Assignment Category based on SAPGLCOMP or SAPAAC
 	 */
	public String getAAC(StructureData erData, String glTagName) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getAAC");
		String sapAAC = null; 

		// GL Concat
		int concatGL = Integer.parseInt( getXREFControl("SAPGLCOMP", "CONCATGL", false) );
		String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);		
		String glPos = getXREFControl("SAPGLCOMP", "AACFLAG", false);
				
		if (doesXREFExist("SAPGLCOMP", erData.getCurrentData("ORGID"), null, "AACFLAG", false) && 
			!glPos.equals("NULL") && !isNull(glPos) )
		{
			String concatAACFlag = getXREFControl("SAPGLCONCAT", "AACFLAG", false);
			if (concatGL == 0 || !doesXREFExist("SAPGLCONCAT", erData.getCurrentData("ORGID"), null, "AACFLAG", false) || 
				concatAACFlag.equals("NULL") || isNull(concatAACFlag))
				sapAAC = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
			else
			{
				String value = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
				// Same split as for the IO type: the AAC is the part before the concat character.
				sapAAC = value.substring(0, value.indexOf(concatChar));
			}
		}
		else{
			// Without a SAPGLCOMP position the AAC falls back to the first SAPAAC entry; no null
			// check follows, so the caller may receive an empty value.
			List allSapAACControls = getXREFControlValues("SAPAAC");
			Iterator itr = allSapAACControls.iterator();
			String firstAAC = (String)itr.next();
			sapAAC = getXREFControl("SAPAAC", firstAAC, false);
		}
		
		return sapAAC;
	}
	
	
	/**
	 * Get the SAP Cost Object based on SAPGLCOMP
 	 */
	public String getCostObject(StructureData erData, String glTagName, String sapAAC) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getCostObject");
		String sapCostObj = null;
		
		int concatGL = Integer.parseInt( getXREFControl("SAPGLCOMP", "CONCATGL", false) );
		String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);		
		// The SAPAAC entry for the given category names the SAPGLCOMP key that holds the cost
		// object position.
		String costObjName = getXREFControl("SAPAAC", sapAAC, true);
		String glPos = getXREFControl("SAPGLCOMP", costObjName, false);
		
				
		if (doesXREFExist("SAPGLCOMP", erData.getCurrentData("ORGID"), null, costObjName, false) && 
			!glPos.equals("NULL") && !isNull(glPos) )
			
			if (concatGL == 0)
				sapCostObj = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
			else
			{
				String value = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
				// In concatenated mode the cost object is the text after the first concat
				// character; if it is absent, indexOf gives -1 and the whole value is kept.
				sapCostObj = value.substring(value.indexOf(concatChar) + 1);
			}		
		return sapCostObj;
	}
	
	
	/**
	 * Get the SAP Business Area based on SAPGLCOMP
 	 */
	public String getBusArea(StructureData erData, String glTagName) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getBusArea");
		String sapBusArea = null;
		
		int concatGL = Integer.parseInt( getXREFControl("SAPGLCOMP", "CONCATGL", false) );
		String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);		
		String glPos = getXREFControl("SAPGLCOMP", "BUSAREA", false);
				
		if (doesXREFExist("SAPGLCOMP", erData.getCurrentData("ORGID"), null, "BUSAREA", false) && 
			!glPos.equals("NULL") && !isNull(glPos) )
			
			if (concatGL == 0)
				sapBusArea = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
			else
			{
				String value = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
				// Takes the part after the concat character, as for the cost object; the whole
				// value is kept when the character is missing.
				sapBusArea = value.substring(value.indexOf(concatChar) + 1);
			}		
		return sapBusArea;
	}

	
	/**
	 * Get the SAP GL Account based on SAPGLCOMP
 	 */
	public String getGLAccount(StructureData erData, String glTagName) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getGLAccount");
		String sapGLAccount = null;

		int concatGL = Integer.parseInt( getXREFControl("SAPGLCOMP", "CONCATGL", false) );
		String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);		
		String glPos = getXREFControl("SAPGLCOMP", "GLACCOUNT", false);
				
		if (doesXREFExist("SAPGLCOMP", erData.getCurrentData("ORGID"), null, "GLACCOUNT", false) && 
			!glPos.equals("NULL") && !isNull(glPos) )
			
			if (concatGL == 0)
				sapGLAccount = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
			else
			{
				String value = erData.getGLComponent(glTagName, Integer.parseInt(glPos), erData.getCurrentData("ORGID"));
				// Takes the part after the concat character; the whole value is kept when the
				// character is missing.
				sapGLAccount = value.substring(value.indexOf(concatChar) + 1);
			}		
		return sapGLAccount;
	}
		

	/**
	 * Add the SAPMX5SITEPREFIX prefix to the work order number if SAP_UPG is set
	 * and an IO Type specific prefix if one is defined in SAPIOTYPEPREF.
	 * If SAP_UPG is not known yet, it is read from the work order.
	 * @param woNum
	 * @param sapIOType
	 * @param sapUpgExist
	 * @param sapUpg
	 * @param orgID
	 * @param siteID
	 * @return WONum; prefix added
	 * @throws MXException
	 * @throws RemoteException
	 */
	public String getWONumOut(String woNum, String sapIOType, boolean sapUpgExist, boolean sapUpg, String orgID, String siteID) 
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getWONumOut");
		if ( isNull(woNum) )
			return woNum;
		
		// When the caller has not read SAP_UPG, it is looked up on the stored work order; if none
		// is found, the passed sapUpg value stays in effect.
		if (!sapUpgExist)
		{
			
			MboSetRemote woSet = getMboSet("WORKORDER");
			SqlFormat sqfWO = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
			sqfWO.setObject(1, "WORKORDER", "WONUM", woNum);
			sqfWO.setObject(2, "WORKORDER", "SITEID", siteID);
			woSet.setWhere(sqfWO.format());
			MboRemote wo = woSet.moveFirst();
			woSet.close();
						
			if (wo != null){
				sapUpg = wo.getBoolean("SAP_UPG");
			}
		}
		
		if (sapUpg)
		{
			if (debugEnabled) {integrationLogger.debug("getWONumOut: SAP_UPG=1. Add SAPMX5SITEPREFIX to WONUM!");}
				
			// Add site prefix to order number
			if (isControlExists("SAPMX5SITEPREFIX"))
			{
				String prefix = getValueControl("SAPMX5SITEPREFIX", orgID, siteID);
				if ( !isNull(prefix) )
					woNum = prefix.trim() + woNum;
			}
				
		}//if (sapUpg)

		// The IO type prefix is prepended after the site prefix, so the result reads IO prefix +
		// site prefix + number.
		if ( !isNull(sapIOType) && doesXREFExist("SAPIOTYPEPREF", null, null, sapIOType, true))
		{
			// Add an IO Type specific prefix to the wonum
			String sapIOTypePref = getXREFControl("SAPIOTYPEPREF", sapIOType, true);
			if (!isNull(sapIOTypePref))
				woNum = sapIOTypePref.trim() + woNum;
        }

		return woNum;
	}

	
	/*** 
	 * Add the PRNUM autokey prefix to the purchase request number if SAP_UPG is set.
	 * If SAP_UPG is not known yet, it is read from the purchase request.
     * @param prNum
	 * @param sapUpgExist
	 * @param sapUpg
	 * @param orgID
	 * @param siteID
	 * @return PRNum; prefix added
	 * @throws MXException
	 * @throws RemoteException
 	 */
	
	public String getPRNumOut(String prNum, boolean sapUpgExist, boolean sapUpg, String orgID, String siteID)
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getPRNumOut");
		if (isNull(prNum))
		{
			return prNum;
		}
		
		if (!sapUpgExist)
		{
			MboSetRemote prSet = getMboSet("PR");
			SqlFormat sqfPR = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
			sqfPR.setObject(1, "PR", "PRNUM", prNum);
			sqfPR.setObject(2, "PR", "SITEID", siteID);
			prSet.setWhere(sqfPR.format());
			MboRemote pr = prSet.moveFirst();
			prSet.close();
			
			if (pr != null){
				sapUpg = pr.getBoolean("SAP_UPG");
			}					
		}
		
		// The autokey prefix comes from the PRNUM autokey of this org and site; no prefix is added
		// if no row exists.
		if ( sapUpg )
		{
			if (debugEnabled) {integrationLogger.debug("getPRNumOut: SAP_UPG=1. Add Autokey prefix to PRNUM!");}
			
			MboSetRemote autoKeySet = getMboSet("AUTOKEY");
			SqlFormat sqf = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
			sqf.setObject(1, "AUTOKEY", "ORGID", orgID);
			sqf.setObject(2, "AUTOKEY", "SITEID", siteID);
			sqf.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PRNUM");
			autoKeySet.setWhere(sqf.format());
			autoKeySet.reset();
			
			MboRemote autoKey = autoKeySet.moveFirst();
			autoKeySet.close();
			if (autoKey != null)
			{
				String prPref = autoKey.getString("PREFIX").trim();
				if ( !isNull(prPref) )
					prNum = prPref + prNum;					
			}		
		}
		
		return prNum;
    }
	

	/*** 
	 * If SAP_UPG is set, remove the SAPMX5SITEPREFIX prefix from the purchase order number
	 * if it starts with it, otherwise add the PONUM autokey prefix.
	 * If SAP_UPG is not known yet, it is read from the purchase order.
     * @param poNum
	 * @param sapUpgExist
	 * @param sapUpg
	 * @param orgID
	 * @param siteID
	 * @return PONum; prefix added or removed
	 * @throws MXException
	 * @throws RemoteException
 	 */
	public String getPONumOut(String poNum, boolean sapUpgExist,  boolean sapUpg, String orgID, String siteID) 
		throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:getPONumOut");
		
		if ( isNull(poNum) )
			return poNum;

		if (!sapUpgExist)
		{				
			MboSetRemote poSet = getMboSet("PO");
			SqlFormat sqfPO = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
			sqfPO.setObject(1, "PO", "PONUM", poNum);
			sqfPO.setObject(2, "PO", "SITEID", siteID);
			poSet.setWhere(sqfPO.format());
			MboRemote po = poSet.moveFirst();
			poSet.close();
						
			if (po != null){
				sapUpg = po.getBoolean("SAP_UPG");
			}					
		}
		
		if (sapUpg)
		{
			if (debugEnabled) {integrationLogger.debug("ERPOutExt:getPONumOut: SAP_UPG=1");}
			
			if (isControlExists("SAPMX5SITEPREFIX"))
			{
				// A control with no value for this org and site adds or removes no prefix.
				String prefix = getValueControl("SAPMX5SITEPREFIX", orgID, siteID);
				
				if ( !isNull(prefix) )
				{
					prefix = prefix.trim();
					// A number already starting with the site prefix is stripped of it; any other
					// number gets the PONUM autokey prefix instead, so the two cases never both
					// apply.
					if ( poNum.startsWith(prefix) )
					{
						if (debugEnabled) {integrationLogger.debug("ERPOutExt:getPONumOut: Remove SAPMX5SITEPREFIX from PONUM! (PO was created in SAP)");}
						poNum = poNum.substring (prefix.length()); 	// cut the site prefix
					}		
					else
					{	
						if (debugEnabled) {integrationLogger.debug("ERPOutExt:getPONumOut: Add Autokey prefix to PONUM! (PO was created in Maximo)");}

						// Add autokey prefix to order number
						MboSetRemote autoKeySet = getMboSet("AUTOKEY");
						SqlFormat sqf = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
						sqf.setObject(1, "AUTOKEY", "ORGID", orgID);
						sqf.setObject(2, "AUTOKEY", "SITEID", siteID);
						sqf.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PONUM");
						autoKeySet.setWhere(sqf.format());
						autoKeySet.reset();
				
						MboRemote autoKey = autoKeySet.moveFirst();
						autoKeySet.close();
						if (autoKey != null)
						{
							String poPref = autoKey.getString("PREFIX").trim();
							if ( !isNull(poPref) )
								poNum = poPref + poNum;
						}	
					}

				}
			}		
		}
	
		return poNum;
	}
	
		
	// Check if SAP_MATLVIEWS of the inventory item contains view E
	public boolean checkSAPInvPurchasing(MboRemote inv) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:checkSAPInvPurchasing");
		// The view letter may appear anywhere in SAP_MATLVIEWS.
		if (inv.getString("SAP_MATLVIEWS").lastIndexOf("E") == -1)
			return false;
		return true;
	}
	
		
	// Check if SAP_MATLVIEWS of the inventory item contains view B
	public boolean checkSAPInvAccounting(MboRemote inv) throws MXException, RemoteException
	{
		integrationLogger.debug("ERPOutExt:checkSAPInvAccounting");
		if (inv.getString("SAP_MATLVIEWS").lastIndexOf("B") == -1)
			return false;
		return true;
	}
}
