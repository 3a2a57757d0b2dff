/*
 * Unit-tests the number, date, yes/no, document-number, GL and cron-task helpers of one inbound
 * and one outbound extension, called directly rather than through the start. TestHost rebuilds the
 * memory database before each test, so the control rows a test inserts and the cron parameters it
 * writes start from the data script alone. A failure is checked by the error key of the
 * MXException it throws, through assertError.
 */
package psdi.iface.sap47;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import host.TestHost;
import psdi.iface.mic.StructureData;
import psdi.util.MXException;

/** The conversions and lookups of ERPExt, ERPInExt and ERPOutExt that the jobs rest on. */
public class ERPExtTest
{
	/**
	 * JUnit creates a new test object for each test method, so each test gets fresh extensions,
	 * which setUp names before any call.
	 */
	private ERPInExt in = new ERPInExt();
	private ERPOutExt out = new ERPOutExt();

	@Before
	public void setUp() throws Exception
	{
		// Must run before the extension calls, since several of them look up rows that this reload
		// restores.
		TestHost.load();
		in.setNames("SAP", "IFACE", "IP");
		out.setNames("SAP", "IFACE", "IP");
	}

	/**
	 * Passes only if the call throws an MXException with exactly this key. A normal return reaches
	 * fail(), whose AssertionError is not an MXException and so is not caught. Any other exception
	 * propagates and errors the test.
	 */
	private static void assertError(String key, Runnable0 call) throws Exception
	{
		try {
			call.run();
			fail("expected " + key);
		} catch (MXException e) {
			assertEquals(key, e.getErrorKey());
		}
	}

	/**
	 * Needed because Runnable.run cannot throw checked exceptions, while the calls under test
	 * declare Exception.
	 */
	interface Runnable0
	{
		void run() throws Exception;
	}

	/** A message whose current element holds one field. */
	private static StructureData data(String field, String value)
	{
		Element primary = new Element("PO").addContent(new Element(field).setText(value));
		primary.addContent(new Element("ORGID").setText("EAGLENA"));
		Element root = new Element("M").addContent(new Element("Header"));
		// The PO sits under Content/MXPO as in an integration message, with ORGID fixed to
		// EAGLENA, the org the tests pass to the lookups.
		root.addContent(new Element("Content").addContent(new Element("MXPO").addContent(primary)));
		return new StructureData(new Document(root));
	}

	@Test
	public void numbersInMoveTheTrailingMinus() throws Exception
	{
		// The trailing minus moves to the front: "12.50-" gives "-12.50" as text and -12.5 as a
		// double. A blank gives 0 rather than an error, while "12a" fails.
		assertEquals("-12.50", in.numberToMaximo("12.50-"));
		assertEquals(-12.5, in.string2Double("12.50-"), 0);
		assertEquals(0, in.string2Double(" "), 0);
		assertError("sap_invalidNumber", () -> in.string2Double("12a"));
	}

	@Test
	public void datesInBecomeTheHostDateString() throws Exception
	{
		// Only the date part is compared. The all-zero SAP date gives null.
		assertEquals("2024-01-31", in.dateToMaximo("20240131").substring(0, 10));
		assertNull(in.dateToMaximo("00000000"));
		// Date and HHMMSS time combine to 2024-01-31T13:45:10. A four-digit time and a dotted date
		// both fail with the same key.
		assertEquals("2024-01-31T13:45:10", in.timeToMaximo("20240131", "134510").substring(0, 19));
		assertError("sap_invalidDate", () -> in.dateToMaximo("2024.5"));
		assertError("sap_invalidDate", () -> in.timeToMaximo("20240131", "1345"));
	}

	@Test
	public void datesAndNumbersOutTakeTheSAPForm() throws Exception
	{
		// checkDateToSAP converts like dateToSAP but also rejects 1999-12-31 with its own key.
		assertEquals("20240131", out.dateToSAP("2024-01-31T12:00:00+00:00"));
		assertEquals("20240131", out.checkDateToSAP("2024-01-31T12:00:00+00:00"));
		assertError("sap_beforeSAPStartDate", () -> out.checkDateToSAP("1999-12-31T12:00:00+00:00"));
		assertError("sap_invalidDate", () -> out.dateToSAP("31.01.2024"));
		assertError("sap_invalidDate", () -> out.checkDateToSAP("31.01.2024"));
		// Outbound numbers carry three decimals and a trailing minus: -1.2345 becomes "1.235-",
		// and 2.5 is padded to "2.500".
		assertEquals("1.235-", out.numberToSAP("-1.2345"));
		assertEquals("2.500", out.numberToSAP("2.5"));
	}

	@Test
	public void yesNoAndLeadingZeros() throws Exception
	{
		// Both " yes", with its leading blank, and the SAP flag "X" count as yes, while "N" and
		// null give 0.
		assertEquals(1, in.getYorN(" yes"));
		assertEquals(1, in.getYorN("X"));
		assertEquals(0, in.getYorN("N"));
		assertEquals(0, in.getYorN(null));
		// Zeros go from an all-digit value, but "00A1", which holds a letter, keeps them.
		assertEquals("123", in.removeLeadingZero("000123"));
		assertEquals("00A1", in.removeLeadingZero("00A1"));
	}

	@Test
	public void workOrderNumbersInAndOut() throws Exception
	{
		// IO type prefix and zeros removed; site prefix removed only for an upgraded work order
		assertEquals("1001", in.getWONumIn("00091001", "EAGLENA", "BEDFORD"));
		// BD1001 and BD2002 carry the same prefix, yet only the first loses it. Outbound, a null
		// IO type gives the site prefix BD, and IO type 9 puts PM01 in front.
		assertEquals("1001", in.getWONumIn("BD1001", "EAGLENA", "BEDFORD"));
		assertEquals("BD2002", in.getWONumIn("BD2002", "EAGLENA", "BEDFORD"));
		assertEquals("BD1001", out.getWONumOut("1001", null, false, false, "EAGLENA", "BEDFORD"));
		assertEquals("PM012002", out.getWONumOut("2002", "9", false, false, "EAGLENA", "BEDFORD"));
	}

	@Test
	public void requisitionNumbersInAndOut() throws Exception
	{
		// The PR prefix is removed from PR1001 but not from PR2002, and outbound it is added to
		// 1001 but not to 2002. So it follows the number, not every call.
		assertEquals("1001", in.getPRNumIn("PR1001", "EAGLENA", "BEDFORD"));
		assertEquals("PR2002", in.getPRNumIn("PR2002", "EAGLENA", "BEDFORD"));
		assertEquals("PR1001", out.getPRNumOut("1001", false, false, "EAGLENA", "BEDFORD"));
		assertEquals("2002", out.getPRNumOut("2002", false, false, "EAGLENA", "BEDFORD"));
	}

	@Test
	public void purchaseOrderNumbersInAndOut() throws Exception
	{
		// With flag Y, MX1001 loses MX and a bare SAP number gains BD. With N, 0004500000001 only
		// loses its zeros. Outbound, BD4500 drops BD and 1001 gains MX.
		assertEquals("1001", in.getPONumIn("MX1001", "Y", "EAGLENA", "BEDFORD"));
		assertEquals("BD4500000001", in.getPONumIn("4500000001", "Y", "EAGLENA", "BEDFORD"));
		assertEquals("4500000001", in.getPONumIn("0004500000001", "N", "EAGLENA", "BEDFORD"));
		assertEquals("4500", out.getPONumOut("BD4500", false, false, "EAGLENA", "BEDFORD"));
		assertEquals("MX1001", out.getPONumOut("1001", false, false, "EAGLENA", "BEDFORD"));
	}

	@Test
	public void glComponentValueWithAndWithoutConcatenation() throws Exception
	{
		StructureData data = data("KOKRS", "01");
		// Before any control rows, the component value passes through unchanged.
		assertEquals("0100", in.buildGLCompValue("KOSTL", "0100", "EAGLENA", data));
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'SAPGLCOMP', 'EAGLENA', NULL, '1', 'CONCATGL'),"
				+ " ('SAP', 'SAPGLCONCAT', 'EAGLENA', NULL, 'KOKRS', 'KOSTL')");
		// With concatenation switched on and KOKRS named for KOSTL but no separator row yet, the
		// call must fail.
		assertError("sap_invalidControlSetup", () -> in.buildGLCompValue("KOSTL", "0100", "EAGLENA", data));
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'SAPGLCONCAT', 'EAGLENA', NULL, ',', 'CONCATCHAR')");
		// With the separator row, the message's KOKRS value 01, the comma and 0100 give "01,0100".
		// AACFLAG has no such row and passes through as 7.
		assertEquals("01,0100", in.buildGLCompValue("KOSTL", "0100", "EAGLENA", data));
		assertEquals("7", in.buildGLCompValue("AACFLAG", "7", "EAGLENA", data));
	}

	@Test
	public void sapFieldsOfAGLAccount() throws Exception
	{
		StructureData data = data("GLDEBITACCT", "K-4711-400000-BA1");
		// The account string splits at its dashes into AAC K, cost object 4711, GL account 400000
		// and business area BA1. PM01 is not part of the string.
		assertEquals("PM01", out.getIOType(data, "GLDEBITACCT"));
		assertEquals("K", out.getAAC(data, "GLDEBITACCT"));
		assertEquals("4711", out.getCostObject(data, "GLDEBITACCT", "K"));
		assertEquals("BA1", out.getBusArea(data, "GLDEBITACCT"));
		assertEquals("400000", out.getGLAccount(data, "GLDEBITACCT"));
	}

	@Test
	public void enableCronTaskAddsTheOrgAndEnables() throws Exception
	{
		// Rows are ordered by parameter name, so the third row is the organization list.
		String query = "SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = 'COMPANIES' ORDER BY PARAMETER";
		in.enableSAPCronTask("COMPANIES", "EAGLENA");
		// A second call with the same org leaves one EAGLENA, not two.
		in.enableSAPCronTask("COMPANIES", "EAGLENA");
		assertEquals(List.of("1", "EXT_ACTIVE", "EAGLENA"), TestHost.rows(query));
		// A new org is appended after a comma, and "*" replaces the whole list.
		in.enableSAPCronTask("COMPANIES", "WEST");
		assertEquals("EAGLENA,WEST", TestHost.rows(query).get(2));
		in.enableSAPCronTask("COMPANIES", "*");
		assertEquals("*", TestHost.rows(query).get(2));
	}
}
