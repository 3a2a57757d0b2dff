/* Stand-in for the host: string to date and number conversions. */
package psdi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MXFormat
{
	public static Date stringToDate(String s) throws MXException
	{
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s);
		} catch (ParseException | NullPointerException e) {
			throw new MXException("system", "invaliddate", new String[] {s});
		}
	}

	public static double stringToDouble(String s) throws MXException
	{
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			throw new MXException("system", "invalidnumber", new String[] {s});
		}
	}

	/** 1, Y and true (any case) are true. */
	public static boolean stringToBoolean(String s)
	{
		return s != null && (s.trim().equals("1") || s.trim().equalsIgnoreCase("Y") || s.trim().equalsIgnoreCase("true"));
	}
}
