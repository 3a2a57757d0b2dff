/*
 * Checks that Version.main prints the product name and release by redirecting System.out to an
 * in-memory buffer.
 */
package psdi.iface.sap47;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
	@Test
	public void mainPrintsTheRelease() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Version.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main cannot leave System.out redirected.
			System.setOut(out);
		}
		assertEquals(Version.productName + " Release 6.2.4.20090506-0746", printed.toString().trim());
	}
}
