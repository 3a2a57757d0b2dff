/*
 * Runs the start's interpret and cron commands: interpret writes a minimal MXPOInterface message
 * carrying a given SenderID to a temporary file and returns the interpreted properties in key
 * order, and cron runs the master data task on the COMPANIES instance. setUp adds companies A and
 * B in EAGLENA and C in WEST, all active and only B flagged for SAP update, and COMPANIES reads
 * them back as COMPANY|EXT_ACTIVE|SAP_UPDATE.
 */
package psdi.iface.sap47;

import static host.TestHost.in;
import static host.TestHost.rows;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Start;
import host.TestHost;

/** Jobs 31 and 32 through the start, then the branches they rest on. */
public class SenderAndCronTest
{
	private static final String COMPANIES = "SELECT COMPANY, EXT_ACTIVE, SAP_UPDATE FROM COMPANIES WHERE COMPANY IN ('A', 'B', 'C') ORDER BY COMPANY";

	@Before
	public void setUp() throws Exception
	{
		TestHost.load();
		TestHost.sql("INSERT INTO COMPANIES (COMPANY, ORGID, EXT_ACTIVE, SAP_UPDATE) VALUES ('A', 'EAGLENA', 1, 0), ('B', 'EAGLENA', 1, 1), ('C', 'WEST', 1, 0)");
	}

	private static String interpret(String sender) throws Exception
	{
		File file = File.createTempFile("message", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<MXPOInterface><Header><SenderID>" + sender + "</SenderID></Header><Content/></MXPOInterface>").getBytes("UTF-8"));
		return Start.run("interpret", file.getPath());
	}

	@Test
	public void senderMapping() throws Exception
	{
		assertEquals("{INTERFACE=MXPOInterface, SENDER=SAP2}", interpret("SAPQ1"));
	}

	@Test
	public void masterDataCronTask() throws Exception
	{
		// Without this bulk load the same run changes nothing, as disabledInstanceDoesNothing
		// shows.
		in("VendorInExt", "MXVENDOR", "<COMPANIES><COMPANY>9</COMPANY><ORGID>1000</ORGID><BULKLOAD>Y</BULKLOAD></COMPANIES>");
		assertEquals("ran SAPMASTERDATAUPDATE.COMPANIES", Start.run("cron", "COMPANIES"));
		// A is deactivated, B stays active with SAP_UPDATE cleared, and C in WEST is left as it
		// was.
		assertEquals(List.of("A|0|0", "B|1|0", "C|1|0"), rows(COMPANIES));
		assertEquals(List.of("0", "EXT_ACTIVE", "null"), rows("SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = 'COMPANIES' ORDER BY PARAMETER"));
	}

	// the branches the jobs rest on

	@Test
	public void senderThatMatchesNoSystemStays() throws Exception
	{
		assertEquals("{INTERFACE=MXPOInterface, SENDER=SAPR9}", interpret("SAPR9"));
	}

	@Test
	public void organizationsStarOrEmptyMeanEveryOrg() throws Exception
	{
		TestHost.sql("UPDATE CRONTASKPARAM SET VALUE = '1' WHERE PARAMETER = 'ENABLED'");
		TestHost.sql("UPDATE CRONTASKPARAM SET VALUE = '*' WHERE PARAMETER = 'ORGANIZATIONS'");
		Start.run("cron", "COMPANIES");
		assertEquals(List.of("A|0|0", "B|1|0", "C|0|0"), rows(COMPANIES));
		TestHost.sql("UPDATE COMPANIES SET EXT_ACTIVE = 1, SAP_UPDATE = 0");
		// ENABLED is set again before the second run, which agrees with the 0 that
		// masterDataCronTask reads back after a run.
		TestHost.sql("UPDATE CRONTASKPARAM SET VALUE = '1' WHERE PARAMETER = 'ENABLED'");
		Start.run("cron", "COMPANIES");
		// SAP_UPDATE is now 0 everywhere, so B is deactivated too.
		assertEquals(List.of("A|0|0", "B|0|0", "C|0|0"), rows(COMPANIES));
	}

	@Test
	public void disabledInstanceDoesNothing() throws Exception
	{
		Start.run("cron", "COMPANIES");
		assertEquals(List.of("A|1|0", "B|1|1", "C|1|0"), rows(COMPANIES));
	}
}
