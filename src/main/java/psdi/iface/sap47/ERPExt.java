package psdi.iface.sap47;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.migexits.ExternalExit;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Shared helpers for the SAP exits. All control lookups are scoped to this exit's external system.
 */
public class ERPExt extends ExternalExit
{
	public static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	/**
	 * The log levels are read once when the class loads; later changes to the level are not seen
	 * by these flags.
	 */
	public static final boolean debugEnabled = integrationLogger.isDebugEnabled();
	public static final boolean infoEnabled = integrationLogger.isInfoEnabled();

    /*--------------------- MAXIMO COMMON INTERFACE DATA ROUTINES ---------------------*/
    // Return a String Representation of a Control Value
    public String getValueControl(String controlName) throws MXException, RemoteException {
        return getMaxIfaceControl().getValueControl(getExtSystem(), controlName);
    }
    public String getValueControl(String controlName, String orgID, String siteID) throws MXException, RemoteException {
        return getMaxIfaceControl().getValueControl(getExtSystem(), controlName, orgID, siteID);
    }
    // Return a boolean representation of a Control Value
    public boolean isControlTrue(String controlName) throws MXException, RemoteException {
        return getMaxIfaceControl().isControlTrue(getExtSystem(), controlName);
    }
    public boolean isControlTrue(String controlName, String orgID, String siteID) throws MXException, RemoteException {
        return getMaxIfaceControl().isControlTrue(getExtSystem(), controlName, orgID, siteID);
    }
    // Return the List values of a Control List
    public List getListControl(String controlName) throws MXException, RemoteException {
        return getMaxIfaceControl().getListControl(getExtSystem(), controlName);
    }
    public List getListControl(String controlName, String orgID, String siteID) throws MXException, RemoteException {
        return getMaxIfaceControl().getListControl(getExtSystem(), controlName, orgID, siteID);
    }
    // Return the value of an XREF control
    public String getXREFControl(String controlName, String controlValue, boolean fromMaximo) throws MXException, RemoteException {
        // This overload looks up without org or site; the other overload passes them through for
        // org or site specific mappings.
        return getMaxIfaceControl().getXREFControlValue(getExtSystem(), controlName, null, null, controlValue, fromMaximo);
    }
    public String getXREFControl(String controlName, String orgID, String siteID, String controlValue, boolean fromMaximo) throws MXException, RemoteException{
        return getMaxIfaceControl().getXREFControlValue(getExtSystem(), controlName, orgID, siteID, controlValue, fromMaximo);
    }
    // Return a List of all values for an XREF control
    public List getXREFControlValues(String controlName) throws MXException, RemoteException {
        return getMaxIfaceControl().getXREFControlValues(getExtSystem(), controlName);
    }
    // Return a boolean representation for the existence of a control
    public boolean isControlExists(String controlName) throws MXException, RemoteException {
        return getMaxIfaceControl().isControlExists(getExtSystem(), controlName);
    }
    // Return a boolean representation for the existence of a XREF control
    public boolean doesXREFExist(String controlName, String orgID, String siteID, String controlValue, boolean fromMaximo) throws MXException, RemoteException {
        return getMaxIfaceControl().doesXREFExist(getExtSystem(), controlName, orgID, siteID, controlValue, fromMaximo);
    }

    /*--------------------- OTHER COMMON INTERFACE DATA ROUTINES ---------------------*/
    // Return the current date
    public Date getCurrentDate() throws MXException, RemoteException {
        return new Date();
    }

    // check to see if string is null or blank
    public boolean isNull(String value) {
        // Whitespace-only strings count as null, so "  " is treated as a missing value.
        if (value == null) {
            return true;
        }
        else if (value.trim().equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

    // Multiply two numeric strings; returns the first value if either is not a number
    public String multiplyValues(String value1, String value2) throws MXException, RemoteException {
		integrationLogger.debug("ERPExt:multiplyValues");
        // A null or blank operand gives null.
        if (!isNull(value1) && !isNull(value2)) {
            String returnVal;
            try {
                // Float keeps about 7 significant digits, so large quantities or costs lose
                // precision. The result uses Float.toString, for example "2.5" times "4" gives
                // "10.0".
                float number1 = Float.parseFloat(value1);
                float number2 = Float.parseFloat(value2);
                returnVal = Float.toString(number1 * number2);
            }
            catch (NumberFormatException e) {
                returnVal = value1;
            }
            return returnVal;
        }
        else {
            return null;
        }
    }

    // Divide two numeric strings; returns "1" if either is not a number
    public String divideValues(String numerator, String denominator) throws MXException, RemoteException {
		integrationLogger.debug("ERPExt:divideValues");
        if (!isNull(numerator) && !isNull(denominator)) {
            String returnVal;
            try {
                float number1 = Float.parseFloat(numerator);
                float number2 = Float.parseFloat(denominator);
                // A zero denominator does not throw: a nonzero numerator gives "Infinity" and zero
                // gives "NaN". Only unparsable input returns "1".
                returnVal = Float.toString(number1 / number2); 
            }
            catch (NumberFormatException e) {
                returnVal = "1";
            }
            return returnVal;
        }
        else {
            return null;
        }
    }
    
}
