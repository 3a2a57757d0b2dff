/*
 * Holds constant product and version strings. getVersion joins the major, minor, patch and build
 * values with dots, and getString puts the product name and " Release " in front of that result.
 */
package psdi.iface.sap47;

public class Version {

	public static final String productName = "MAXIMO Enterprise Adapter for SAP 4.7";
	public static final String majorVersion = "6";
	public static final String minorVersion = "2";
	public static final String patchNumber = "4";
	public static final String buildNumber = "20090506-0746";

	public static String getString() {
		return productName + " Release " + getVersion();
	}

	public static String getVersion() {
		return majorVersion + "." + minorVersion + "." + patchNumber + "."
				+ buildNumber;
	}

	/**
	 * Prints the version out to System.out
	 */
	public static void main(String[] args) {
		System.out.println(Version.getString());
	}
}
