package psdi.iface.sap47;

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

/**
 * SAP ERP 4.7 version
 */
public class ERPInExt extends ERPExt {
	/**
	 * set the OWNERSYSID, SENDERSYSID and SOURCESYSID
	 */
	public void setSysID(StructureData irData) {
		irData.setCurrentData("SENDERSYSID", getExtSystem());
		irData.setCurrentData("OWNERSYSID", getExtSystem());
		irData.setCurrentData("SOURCESYSID", getExtSystem());
	}

	/**
	 * Determines whether the value is Y or N
	 * 
	 * @param v The value
	 * @return int
	 */
	public int getYorN(String v) {
		if (isNull(v)) {
			return 0;
		}

		// Only values starting with Y after trimming (any case) or exactly "X" count as yes, so "
		// yes" and "x" give 1, while "N", blank or null give 0.
		if (v.trim().toUpperCase().startsWith("Y") || v.trim().equalsIgnoreCase("X")) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The namespace of the EXTSYS is set to that of Maximo.
	 * 
	 * @param erData The data coming from the EXTSYS
	 * @return The cloned data with Maximo's namespace
	 */
	public StructureData setMaximoNamespace(StructureData erData) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:setMaximoNamespace");

		// set the name of rootElement to IfaceName so that the message can be handled
		erData.getData().getRootElement().setName(getIfaceName());

		// change the namespace of the generated message to Maximo's namespace
		StructureData irData = cloneData(erData, null, "http://www.mro.com/mx/integration", true);

		Element senderID = irData.getMessageHeader().getChild("SenderID",
				Namespace.getNamespace("http://www.mro.com/mx/integration"));
		// The sender in the cloned header is overwritten with the external system name.
		senderID.setText(getExtSystem());

		return irData;
	}

	public String dateToMaximo(String sapDate) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:dateToMaximo");

		// An all-zero SAP date such as "00000000" means no date and maps to null rather than to a
		// parsed value.
		if (isNull(sapDate) || sapDate.trim().matches("0+")) {
			return null;
		}

		String maxDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date tempDate = sdf.parse(sapDate);
			maxDate = MicUtil.dateToJmigString(tempDate);
		} catch (Exception e) {
			throw new MXApplicationException("iface", "sap_invalidDate");
		}
		return maxDate;
	}

	public String timeToMaximo(String sapDate, String sapTime) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:timeToMaximo");

		if (isNull(sapDate) || isNull(sapTime)) {
			return null;
		}

		String maxDateTime = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// Date and time are joined into one 14-character string, so the time must be six
			// digits in HHmmss form.
			Date tempDate = sdf.parse(sapDate + sapTime);
			maxDateTime = MicUtil.dateToJmigString(tempDate);
		} catch (Exception e) {
			throw new MXApplicationException("iface", "sap_invalidDate");
		}
		return maxDateTime;
	}

	public String numberToMaximo(String s) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:numberToMaximo");
		if (isNull(s)) {
			return null;
		}

		// support the minus sign appeared in the end of the number
		if (s.endsWith("-")) {
			s = s.substring(0, s.lastIndexOf("-"));
			s = "-" + s;
		}
		return s;
	}

	/**
	 * Convert a string to double. If the string is null, 0 is returned.
	 * 
	 * @param s The string value
	 * @return double-the value in string converted to double
	 */
	public double string2Double(String s) throws MXException, RemoteException {
		integrationLogger.debug("ERPExt:string2Double");

		if (isNull(s)) {
			return 0;
		}

		// support the minus sign appeared in the end of the number
		if (s.endsWith("-")) {
			s = s.substring(0, s.lastIndexOf("-"));
			s = "-" + s;
		}

		try {
			// After moving the trailing minus, "12.50-" parses as -12.5. Text that is not a number
			// raises sap_invalidNumber.
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {

			throw new MXApplicationException("iface", "sap_invalidNumber");
		}
	}

	/**
	 * Removes the leading zero
	 * 
	 * @param s The string
	 * @return the string without leading zero
	 */
	public String removeLeadingZero(String s) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:removeLeadingZero");
		if (isNull(s)) {
			return null;
		}

		String strField = "";
		try {
			// Parsing as a long drops leading zeros, so "000123" becomes "123". Non-numeric values
			// like "00A1", and numbers outside the long range, come back unchanged.
			long number = Long.parseLong(s);
			strField = Long.toString(number);
		} catch (NumberFormatException e) {
			strField = s;
		}

		return strField;
	}

	/**
	 * Get the WO number for inbound processing. The SAPMX5SITEPREFIX is removed
	 * from the WO number when the matching WO in Maximo is flagged as an SAP
	 * upgrade.
	 * 
	 * @param woNum The workorder number
	 * @param orgID The orgid
	 * @param siteID The siteid
	 * @return The resulting WO number
	 */
	public String getWONumIn(String woNum, String orgID, String siteID) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:getWONumIn");

		if (isNull(woNum)) {
			return woNum;
		}

		// Leading zeros are stripped before any prefix check so the prefixes are compared against
		// the bare number.
		woNum = removeLeadingZero(woNum);

		// Remove SAP iotype prefix in order to avoid duplicate keys
		// issue when the work order already in Maximo
		List allSAPIOTypePref = getXREFControlValues("SAPIOTYPEPREF");
		Iterator itr = allSAPIOTypePref.iterator();
		while (itr.hasNext()) {
			String sapIOTypePref = (String) itr.next();

			// Only the first matching prefix in the control value list is removed, so the order of
			// that list matters.
			if (woNum.startsWith(sapIOTypePref)) {
				woNum = woNum.substring(sapIOTypePref.length());
				break;
			}
		}

		// Without both org and site, only zero and IO-type prefix stripping apply.
		if (isNull(orgID) || isNull(siteID)) {
			return woNum;
		}

		String prefix = null;
		boolean sapUpg = false;
		MboSetRemote woSet = getMboSet("WORKORDER");
		SqlFormat sqfWO = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
		sqfWO.setObject(1, "WORKORDER", "WONUM", woNum);
		sqfWO.setObject(2, "WORKORDER", "SITEID", siteID);
		woSet.setWhere(sqfWO.format());
		// An existing work order with the number as received takes priority. Its SAP_UPG flag
		// decides whether the site prefix is stripped.
		MboRemote wo = woSet.moveFirst();
		woSet.close();
		if (wo != null) {
			sapUpg = wo.getBoolean("SAP_UPG");
		} else {
			// If no WO in Maximo, then check to see if SAPMX5SITEPREFIX is defined
			if (isControlExists("SAPMX5SITEPREFIX")) {
				prefix = getValueControl("SAPMX5SITEPREFIX", orgID, siteID);
				if (!isNull(prefix) && woNum.startsWith(prefix)) {
					woSet = getMboSet("WORKORDER");
					sqfWO = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
					sqfWO.setObject(1, "WORKORDER", "WONUM", woNum.substring(prefix.length()));
					sqfWO.setObject(2, "WORKORDER", "SITEID", siteID);
					woSet.setWhere(sqfWO.format());
					wo = woSet.moveFirst();
					woSet.close();
					if (wo != null) {
						sapUpg = wo.getBoolean("SAP_UPG");
					}
				}
			}
		}

		// The site prefix is removed only when the matched work order is flagged SAP_UPG.
		// Otherwise the number is returned as it stands.
		if (sapUpg) {
			// It means this WO is SAP upgrade from MX5. We need to remove
			// SAPMX5SITEPREFIX (if defined) from the WONUM
			if (debugEnabled) {
				integrationLogger.debug("getWONumIn: SAP_UPG=1. Remove SAPMX5SITEPREFIX from WONUM:" + woNum);
			}

			// If the sapMX5SitePref is defined, remove it from the WONUM
			if (isControlExists("SAPMX5SITEPREFIX")) {
				prefix = getValueControl("SAPMX5SITEPREFIX", orgID, siteID);
				if (!isNull(prefix)) {
					if (woNum.startsWith(prefix)) {
						woNum = woNum.substring(prefix.length());
					}
				}
			}
		}

		return woNum;
	}

	/**
	 * Get the PR number which from SAP.
	 * 
	 * @param prNum The PR number
	 * @param orgID The orgid
	 * @param siteID The siteid
	 * @return The resulting PR number
	 */
	public String getPRNumIn(String prNum, String orgID, String siteID) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:getPRNumIn");

		if (isNull(prNum)) {
			return prNum;
		}

		prNum = removeLeadingZero(prNum);

		if (isNull(orgID) || isNull(siteID)) {
			return prNum;
		}

		boolean sapUpg = false;
		MboSetRemote prSet = getMboSet("PR");
		SqlFormat sqfPR = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
		sqfPR.setObject(1, "PR", "PRNUM", prNum);
		sqfPR.setObject(2, "PR", "SITEID", siteID);
		prSet.setWhere(sqfPR.format());
		MboRemote pr = prSet.moveFirst();
		prSet.close();

		// If this is showing that the PRNUM already exists in Maximo, then just return
		// that PRNUM
		if (pr != null) {
			// A PR already stored under the received number keeps that number and skips all prefix
			// handling.
			return prNum;
		}

		String prPref = null;
		MboSetRemote autoKeySet = getMboSet("AUTOKEY");
		SqlFormat sqf = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
		sqf.setObject(1, "AUTOKEY", "ORGID", orgID);
		sqf.setObject(2, "AUTOKEY", "SITEID", siteID);
		sqf.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PRNUM");
		autoKeySet.setWhere(sqf.format());
		autoKeySet.reset();
		MboRemote autoKey = autoKeySet.moveFirst();
		if (autoKey != null) {
			prPref = autoKey.getString("PREFIX").trim();
		}

		// Remove the PR prefix in the PRNUM
		if (!isNull(prPref) && prNum.startsWith(prPref)) {
			// A number that starts with the PRNUM autokey prefix loses it, and the remainder is
			// looked up as the upgraded PR number.
			String oldPRNum = prNum.substring(prPref.length());

			prSet = getMboSet("PR");
			sqfPR = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
			sqfPR.setObject(1, "PR", "PRNUM", oldPRNum);
			sqfPR.setObject(2, "PR", "SITEID", siteID);
			prSet.setWhere(sqfPR.format());
			pr = prSet.moveFirst();
			prSet.close();
			if (pr != null) {
				sapUpg = pr.getBoolean("SAP_UPG");
			}

			if (sapUpg) {
				// It means this PR is SAP upgrade from MX5.
				// remove PR prefix from the PRNUM
				if (debugEnabled) {
					integrationLogger.debug("getPRNumIn: SAP_UPG=1. Remove Autokey prefix from PRNUM:" + prNum);
				}
				// The shortened number is used only when a PR with it exists and is flagged
				// SAP_UPG.
				return oldPRNum;
			}
		}

		return prNum;
	}

	/**
	 * Get the PO number. If it was created in Maximo, remove the PO prefix.
	 * 
	 * @param poNum The PO number
	 * @param mx5PO A flag indicates whether the PO in 5 or 6
	 * @param orgID The orgid
	 * @param siteID The siteid
	 * @return The resulting PO number
	 */
	public String getPONumIn(String poNum, String mx5PO, String orgID, String siteID)
			throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:getPONumIn");

		if (isNull(poNum)) {
			return poNum;
		}

		poNum = removeLeadingZero(poNum);

		// If the PO is imported from 5, need to remove the PO prefix from the PONUM
		// before creating it in Maximo
		if (getYorN(mx5PO) == 1) {
			if (debugEnabled) {
				integrationLogger.debug("ERPInExt:getPONumIn: MX5PO=1");
			}
			String poPref = null;
			MboSetRemote autoKeySet = getMboSet("AUTOKEY");
			SqlFormat sqf = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
			sqf.setObject(1, "AUTOKEY", "ORGID", orgID);
			sqf.setObject(2, "AUTOKEY", "SITEID", siteID);
			sqf.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PONUM");
			autoKeySet.setWhere(sqf.format());
			autoKeySet.reset();
			MboRemote autoKey = autoKeySet.moveFirst();
			if (autoKey != null) {
				poPref = autoKey.getString("PREFIX").trim();
			}

			if (!isNull(poPref)) {
				// A number that starts with the PONUM autokey prefix came from Maximo and loses
				// the prefix. Any other number came from SAP and gets the site prefix put in
				// front. If there is no autokey prefix, the number is left unchanged.
				if (poNum.startsWith(poPref)) {
					// This was created from Maximo, so the PONUM has the
					// original PONUM plus
					// the PO prefix. We need to remove the prefix before
					// creating it in
					// Maximo
					if (debugEnabled) {
						integrationLogger.debug(
								"ERPInExt:getPONumIn: " + "Remove Autokey prefix from PONUM! (PO was created in Maximo)");
					}
					poNum = poNum.substring(poPref.length());
				} else {
					// This was created in SAP
					// (must add maximo site prefix)
					if (debugEnabled) {
						integrationLogger.debug(
								"ERPInExt:getPONumOut: " + "Add SAPMX5SITEPREFIX to PONUM! (PO was created in SAP)");
					}

					// If the sapMX5SitePref is defined, append it to the beginning of the PONUM
					if (isControlExists("SAPMX5SITEPREFIX")) {
						String prefix = getValueControl("SAPMX5SITEPREFIX", orgID, siteID);
						if (!isNull(prefix)) {
							poNum = prefix + poNum;
						}
					}
				}
			}
		}

		return poNum;
	}

	/**
	 * Checks whether the GL Company should be concatenated with the original value. If
	 * so, does the appropriate concatenation.
	 * 
	 * @param key e.g. GLCO1 or ASSETGLCOM
	 * @param value e.g. 0100
	 * @param orgID The orgid
	 * @param erData The structure data
	 * @return new value e.g. 01,0100
	 */
	public String buildGLCompValue(String key, String value, String orgID, StructureData erData)
			throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:buildGLCompValue");
		// The CONCATGL control value must parse as an integer. Only 1 turns on concatenation.
		int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", orgID, null, "CONCATGL", false));
		if (concatGL == 1) {
			// The key maps to the name of another field in the message. That field's value is put
			// in front of this one.
			String concatKey = getXREFControl("SAPGLCONCAT", orgID, null, key, false);
			if (doesXREFExist("SAPGLCONCAT", orgID, null, key, false)
					&& (!concatKey.equalsIgnoreCase("NULL")) && !isNull(concatKey)) {
				String concatChar = getXREFControl("SAPGLCONCAT", orgID, null, "CONCATCHAR", false);
				// A concatenation character is required once a key mapping exists. Without one,
				// the setup is rejected.
				if (!doesXREFExist("SAPGLCONCAT", orgID, null, "CONCATCHAR", false)
						|| concatChar.equals("NULL") || isNull(concatChar)) {
					String[] params = {"SAPGLCONCAT"};
					throw new MXApplicationException("iface", "sap_invalidControlSetup", params);
				}
				// For example, value "0100", a mapped field holding "01" and CONCATCHAR "," give
				// "01,0100".
				value = erData.getCurrentData(concatKey) + concatChar + value;
			}
		}

		return value;
	}

	/**
	 * Enable the SAPMASTERDATAUPDATE Cron Task
	 * 
	 * @param instanceName The instance name on which to enable the Cron Task
	 * @param orgID The orgids on which to enable the Cron Task
	 * @exception MXException
	 * @exception RemoteException
	 */
	public void enableSAPCronTask(String instanceName, String orgID) throws MXException, RemoteException {
		integrationLogger.debug("ERPInExt:enableSAPCronTask");
		SqlFormat sqf = new SqlFormat(getUserInfo(), "crontaskname = :1 and instancename = :2");
		sqf.setObject(1, "CRONTASKPARAM", "CRONTASKNAME", "SAPMASTERDATAUPDATE");
		sqf.setObject(2, "CRONTASKPARAM", "INSTANCENAME", instanceName);
		MboSetRemote cronTaskParamSet = getMboSet("CRONTASKPARAM");
		cronTaskParamSet.setWhere(sqf.format());
		cronTaskParamSet.reset();

		MboRemote cronTaskParam = null;
		String param = null;
		String newVal = null;
		int count = cronTaskParamSet.count();
		for (int i = 0; i < count; i++) {
			cronTaskParam = cronTaskParamSet.moveTo(i);
			param = cronTaskParam.getString("PARAMETER");
			try {
				if (param.equalsIgnoreCase("ORGANIZATIONS")) {
					// the current values coming from database
					String currVal = null;
					// newVal = current value + the selected ORGID
					if (isNull(orgID) || orgID.equals("*")) {
						newVal = "*";
					} else {
						currVal = cronTaskParam.getString("VALUE");
						if (isNull(currVal)) {
							newVal = orgID;
						} else {
							// If the org is already one of the stored comma-separated orgs, that
							// value is kept, so repeated calls do not add it twice.
							int alreadyExist = ("," + currVal + ",").indexOf("," + orgID + ",");
							if (alreadyExist == -1) {
								newVal = currVal + "," + orgID;
							} else {
								// the selected value already exist
								newVal = currVal;
							}

						}
					}

					cronTaskParam.setValue("VALUE", newVal, 11L);
				} else if (param.equalsIgnoreCase("ENABLED")) {
					// The ENABLED parameter is set to "1" whatever its current value.
					cronTaskParam.setValue("VALUE", Integer.toString(1), 11L);
				}
			} catch (Exception e) {
				// Any failure while setting a parameter is reported as the same cron task error.
				throw new MXApplicationException("iface", "sap_enableSAPCronTaskFailed");
			}
		}

		// All parameter changes are saved together once the loop has finished.
		cronTaskParamSet.save();

		if (debugEnabled) {
			integrationLogger.debug("ERPInExt: Enabled Cron Task SAPMASTERDATAUPDATE." + instanceName + ".");
		}
	}
}
