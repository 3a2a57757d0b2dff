/*
 * Drives each master-data inbound extension end to end. TestHost.in wraps the given primary
 * objects in a message and runs it through the start's inbound path. It returns either the
 * converted message text or an "iface" error string, which the tests search by substring or count.
 * The memory database is rebuilt before each test, and the expectations assume its data maps SAP
 * org 1000 to EAGLENA and plants 1100 and 1200 to BEDFORD and NASHUA. Some tests also read tables
 * with rows() to check what was written, or insert control rows first to reach a branch.
 */
package psdi.iface.sap47;

import static host.TestHost.in;
import static host.TestHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.TestHost;

/** Jobs 1 to 10 and 12 through the start's inbound path, then the branches they rest on. */
public class InboundMasterDataTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test starts from the schema and data script alone, which matters because several
		// inbound runs change stored rows and some tests add IFACECONTROL rows.
		TestHost.load();
	}

	/**
	 * Checks plain substrings, so layout and element order matter only inside each fragment. On
	 * failure the message shows the missing fragment and the whole output.
	 */
	static void assertHas(String out, String... fragments)
	{
		for (String fragment : fragments)
			assertTrue(fragment + " in " + out, out.contains(fragment));
	}

	static int count(String out, String fragment)
	{
		// Splitting with limit -1 keeps trailing empty pieces, so "<A>x<A>" split on "<A>" gives
		// three pieces and a count of 2. The fragment is read as a regular expression, so it
		// counts literally only when free of regex metacharacters.
		return out.split(fragment, -1).length - 1;
	}

	@Test
	public void vendors() throws Exception
	{
		String out = in("VendorInExt", "MXVENDOR",
				"<COMPANIES><COMPANY>000100200</COMPANY><ORGID>1000</ORGID><COMPANYSETID>CS</COMPANYSETID><EXT_ACTIVE>X</EXT_ACTIVE></COMPANIES>",
				"<COMPANIES><COMPANY>000100300</COMPANY><ORGID>1000</ORGID><SAP_UPDATE>Y</SAP_UPDATE></COMPANIES>");
		// 000100200 loses its zeros, org 1000 becomes EAGLENA and set CS becomes COMPSET1. Both
		// the X and Y flags become 1, and each company gets source system SAP.
		assertHas(out, "<COMPANY>100200</COMPANY>", "<COMPANY>100300</COMPANY>", "<ORGID>EAGLENA</ORGID>",
				"<COMPANYSETID>COMPSET1</COMPANYSETID>", "<EXT_ACTIVE>1</EXT_ACTIVE>", "<SAP_UPDATE>1</SAP_UPDATE>", "<SOURCESYSID>SAP</SOURCESYSID>");
	}

	@Test
	public void crafts() throws Exception
	{
		String out = in("CraftInExt", "MXCRAFT",
				"<CRAFT><CRAFT>ELEC</CRAFT><ORGID>1000</ORGID><EXT_ACTIVE>Y</EXT_ACTIVE>"
				+ "<CRAFTSKILL><SKILLLEVEL>A</SKILLLEVEL><STANDARDRATE>40.50</STANDARDRATE></CRAFTSKILL>"
				+ "<CRAFTSKILL><SKILLLEVEL>B</SKILLLEVEL><STANDARDRATE>12.50-</STANDARDRATE></CRAFTSKILL></CRAFT>");
		// The rate 12.50- comes out as -12.50, while 40.50 keeps its text, and flag Y becomes 1.
		assertHas(out, "<ORGID>EAGLENA</ORGID>", "<EXT_ACTIVE>1</EXT_ACTIVE>", "<STANDARDRATE>40.50</STANDARDRATE>", "<STANDARDRATE>-12.50</STANDARDRATE>");
	}

	/**
	 * The %s tail is empty, a COACOMBINE flag, or a business area with its text.
	 */
	private static final String COA = "<GLSET><BUKRS>1000</BUKRS><ACTIVE>Y</ACTIVE><AACFLAG>K</AACFLAG><TXT_AACFLAG>Cost center</TXT_AACFLAG>"
			+ "<KOSTL>4711</KOSTL><TXT_KOSTL>Pumps</TXT_KOSTL><GLACCOUNT>400000</GLACCOUNT><TXT_GLACCOUNT>Repairs</TXT_GLACCOUNT>%s</GLSET>";

	@Test
	public void chartOfAccounts() throws Exception
	{
		String out = in("COAInExt", "MXCOA", String.format(COA, ""), String.format(COA, "<COACOMBINE>N</COACOMBINE>"),
				String.format(COA, "<BUSAREA>BA1</BUSAREA><TXT_BUSAREA>North</TXT_BUSAREA>"));
		// Three sets go in but two charts come out, none for the set flagged COACOMBINE N.
		assertEquals(2, count(out, "<CHARTOFACCOUNTS>"));
		// Components fill GLCOMP01 to GLCOMP04 in the order AAC, cost center, GL account, business
		// area. The account name joins their texts with "+", and GLACCOUNT itself is sent empty.
		assertHas(out, "<GLCOMP01>K</GLCOMP01>", "<GLCOMP02>4711</GLCOMP02>", "<GLCOMP03>400000</GLCOMP03>", "<GLCOMP04>BA1</GLCOMP04>",
				"<ACCOUNTNAME>Cost center+Pumps+Repairs</ACCOUNTNAME>", "<ACCOUNTNAME>Cost center+Pumps+Repairs+North</ACCOUNTNAME>",
				"<ORGID>EAGLENA</ORGID>", "<ACTIVE>1</ACTIVE>", "<GLACCOUNT />");
	}

	@Test
	public void glComponents() throws Exception
	{
		String out = in("GLCompInExt", "MXGLCOMP",
				"<GLCOMP><BUKRS>1000</BUKRS><KOSTL>4711</KOSTL><TXT_KOSTL>Pumps</TXT_KOSTL><ACT_KOSTL>N</ACT_KOSTL><GLACCOUNT>400000</GLACCOUNT><ACT_GLACCOUNT>Y</ACT_GLACCOUNT></GLCOMP>",
				"<GLCOMP><BUKRS>1000</BUKRS><KOSTL>4711</KOSTL><TXT_KOSTL>Other</TXT_KOSTL><ACT_KOSTL>Y</ACT_KOSTL></GLCOMP>");
		// The second KOSTL 4711 repeats the first, so only two components come out. The first
		// text, Pumps, is kept and "Other" never appears, yet both components end up active, KOSTL
		// included, though its first flag was N.
		assertEquals(2, count(out, "<GLCOMPONENTS>"));
		assertHas(out, "<GLORDER>1</GLORDER>", "<COMPVALUE>4711</COMPVALUE>", "<COMPTEXT>Pumps</COMPTEXT>", "<GLORDER>2</GLORDER>",
				"<COMPVALUE>400000</COMPVALUE>");
		assertEquals(2, count(out, "<ACTIVE>1</ACTIVE>"));
		assertFalse(out.contains("Other"));
		// a tag whose order control has no value is ignored; a component without active flag takes its duplicate's
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'SAPGLCOMP', NULL, NULL, NULL, 'WERKS')");
		out = in("GLCompInExt", "MXGLCOMP", "<GLCOMP><BUKRS>1000</BUKRS><WERKS>W1</WERKS><BUSAREA>BA1</BUSAREA></GLCOMP>",
				"<GLCOMP><BUKRS>1000</BUKRS><BUSAREA>BA1</BUSAREA><ACT_BUSAREA>Y</ACT_BUSAREA></GLCOMP>");
		// One component results: W1 yields none, and the two BA1 entries merge.
		assertEquals(1, count(out, "<GLCOMPONENTS>"));
		assertHas(out, "<COMPVALUE>BA1</COMPVALUE>", "<ACTIVE>1</ACTIVE>");
	}

	@Test
	public void alnDomains() throws Exception
	{
		String out = in("DomainInExt", "MXDOMAIN",
				"<MAXDOMAIN><DOMAINID>COLOR</DOMAINID><ALNDOMAIN><VALUE>BLACK</VALUE><ORGID>1000</ORGID><LENGTH>10</LENGTH></ALNDOMAIN>"
				+ "<ALNDOMAIN><VALUE>WHITE</VALUE><ORGID>1000</ORGID></ALNDOMAIN></MAXDOMAIN>",
				"<MAXDOMAIN><DOMAINID>SIZE</DOMAINID><ALNDOMAIN><VALUE>XL</VALUE></ALNDOMAIN></MAXDOMAIN>");
		// The actions show that COLOR is already stored and SIZE is new. Org 1000 on a value
		// becomes EAGLENA, and length 10 is kept.
		assertHas(out, "<MAXDOMAIN action=\"Change\">", "<MAXDOMAIN action=\"Add\">", "<ORGID>EAGLENA</ORGID>", "<LENGTH>10</LENGTH>");
		// Only GREEN of WEST remains, whereas the replace-or-change test below still finds three
		// rows after its messages. So this run removes stored values directly in the table.
		assertEquals(List.of("GREEN|WEST"), rows("SELECT VALUE, ORGID FROM ALNDOMAIN"));
	}

	@Test
	public void items() throws Exception
	{
		// Item 000100 carries both units, conversion 12 and two translated descriptions. Item
		// 000200 has neither unit.
		String out = in("ItemInExt", "MXITEM",
				"<ITEM><ITEMNUM>000100</ITEMNUM><ITEMSETID>S1</ITEMSETID><ORDERUNIT>BOX</ORDERUNIT><ISSUEUNIT>EA</ISSUEUNIT><CONVERSION>12</CONVERSION>"
				+ "<L_DESC><item><TRANS_LANGCODE>DE</TRANS_LANGCODE><DESCRIPTION>Pumpe</DESCRIPTION></item>"
				+ "<item><TRANS_LANGCODE>FR</TRANS_LANGCODE><DESCRIPTION>Pompe</DESCRIPTION></item></L_DESC></ITEM>",
				"<ITEM><ITEMNUM>000200</ITEMNUM><ITEMSETID>S1</ITEMSETID><CONVERSION>1</CONVERSION></ITEM>");
		assertHas(out, "<ITEMNUM>100</ITEMNUM>", "<ITEMSETID>SET1</ITEMSETID>", "<FROMMEASUREUNIT>BOX</FROMMEASUREUNIT>",
				"<TOMEASUREUNIT>EA</TOMEASUREUNIT>", "<CONVERSION>12.0</CONVERSION>", "<TRANS_LANGCODE>DE</TRANS_LANGCODE>", "<DESCRIPTION>Pompe</DESCRIPTION>");
		// One conversion comes out, BOX to EA with 12 as 12.0, for the only item with both units.
		// The descriptions lose their L_DESC wrapper, and both items go out as Change.
		assertEquals(1, count(out, "<FROMMEASUREUNIT>"));
		assertEquals(2, count(out, "<ITEM action=\"Change\">"));
		assertFalse(out.contains("L_DESC"));
		// The units are also written straight to the stored inventory row.
		assertEquals(List.of("EA|BOX"), rows("SELECT ISSUEUNIT, ORDERUNIT FROM INVENTORY"));
	}

	/**
	 * Set S1, org 1000 and plant 1100 are fixed. The second slot carries each case's location,
	 * units and costs.
	 */
	private static final String INV = "<INVENTORY><ITEMNUM>%s</ITEMNUM><ITEMSETID>S1</ITEMSETID><ORGID>1000</ORGID><SITEID>1100</SITEID>%s</INVENTORY>";

	@Test
	public void inventory() throws Exception
	{
		String out = in("InventoryInExt", "MXINVENTORY",
				String.format(INV, "100", "<LOCATION>0001</LOCATION><ISSUEUNIT>PC</ISSUEUNIT><ORDERUNIT>BOX</ORDERUNIT><CATEGORY>ROH</CATEGORY><MINLEVEL>2</MINLEVEL>"
						+ "<INVCOST><AVGCOST>3.5</AVGCOST><STDCOST>4</STDCOST><LASTCOST>5</LASTCOST></INVCOST>"),
				String.format(INV, "200", "<LOCATION>0001</LOCATION><ORDERQTY>0</ORDERQTY><INVCOST><STDCOST>7.25-</STDCOST></INVCOST>"));
		// Item 100 is already stocked, so it is updated in the tables and left out of the output.
		// New item 200 goes out with storeroom 0001 as CENTRAL, plant 1100 as BEDFORD, order
		// quantity 0 raised to 1, and cost 7.25- as -7.25.
		assertFalse(out.contains("<ITEMNUM>100</ITEMNUM>"));
		assertHas(out, "<ITEMNUM>200</ITEMNUM>", "<LOCATION>CENTRAL</LOCATION>", "<SITEID>BEDFORD</SITEID>", "<ORDERQTY>1</ORDERQTY>",
				"<STDCOST>-7.25</STDCOST>", "<ORGID>EAGLENA</ORGID>");
		// The stored row takes units PC and BOX, category ROH read as STK, and minimum level 2.
		// Its three costs land in INVCOST.
		assertEquals(List.of("PC|BOX|STK|2.0|1.0"), rows("SELECT ISSUEUNIT, ORDERUNIT, CATEGORY, MINLEVEL, ORDERQTY FROM INVENTORY"));
		assertEquals(List.of("3.5|4.0|5.0"), rows("SELECT AVGCOST, STDCOST, LASTCOST FROM INVCOST"));
		// a cost missing from the message clears that cost on the cost record
		in("InventoryInExt", "MXINVENTORY", String.format(INV, "100", "<LOCATION>0001</LOCATION><INVCOST><AVGCOST>6</AVGCOST><STDCOST>7</STDCOST></INVCOST>"));
		assertEquals(List.of("6.0|7.0|null"), rows("SELECT AVGCOST, STDCOST, LASTCOST FROM INVCOST"));
		// a cost record that the message has no cost for is left as it is
		in("InventoryInExt", "MXINVENTORY", String.format(INV, "100", "<LOCATION>0001</LOCATION><MINLEVEL>3</MINLEVEL>"));
		// The new minimum level 3 is written, while AVGCOST keeps the 6.0 of the previous run.
		assertEquals(List.of("3.0|6.0"), rows("SELECT MINLEVEL, AVGCOST FROM INVENTORY JOIN INVCOST USING (ITEMNUM)"));
	}

	@Test
	public void inventoryBalances() throws Exception
	{
		String out = in("InvBalInExt", "MXINVBAL",
				"<INVBALANCES><ITEMNUM>0100</ITEMNUM><ITEMSETID>S1</ITEMSETID><ORGID>1000</ORGID><SITEID>1100</SITEID><LOCATION>0001</LOCATION><CURBAL>3-</CURBAL><PHYSCNT>4</PHYSCNT></INVBALANCES>",
				"<INVBALANCES><ITEMNUM>0200</ITEMNUM><ORGID>1000</ORGID><SITEID>1200</SITEID><CURBAL>1.5</CURBAL></INVBALANCES>");
		// 0100 loses its zero, balance 3- becomes -3 and plant 1200 becomes NASHUA. The physical
		// count date is expected to be the day the test runs.
		assertHas(out, "<ITEMNUM>100</ITEMNUM>", "<LOCATION>CENTRAL</LOCATION>", "<CURBAL>-3</CURBAL>", "<PHYSCNT>4</PHYSCNT>",
				"<SITEID>NASHUA</SITEID>", "<PHYSCNTDATE>" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
	}

	@Test
	public void inventoryVendors() throws Exception
	{
		String out = in("InvVendorInExt", "MXINVVENDOR",
				"<INVVENDOR><ITEMNUM>0100</ITEMNUM><VENDOR>0000012345</VENDOR><ORGID>1000</ORGID><SITEID>1100</SITEID><LASTDATE>20240131</LASTDATE>"
				+ "<LASTCOST>9.90</LASTCOST><ISDEFAULT>X</ISDEFAULT></INVVENDOR>",
				"<INVVENDOR><ITEMNUM>0200</ITEMNUM><VENDOR>07</VENDOR><ORGID>1000</ORGID><BIDDATE>00000000</BIDDATE></INVVENDOR>");
		// Vendors lose their zeros, 0000012345 to 12345 and 07 to 7. 20240131 becomes a timestamp,
		// X becomes 1, and the all-zero bid date is left empty.
		assertHas(out, "<VENDOR>12345</VENDOR>", "<VENDOR>7</VENDOR>", "<SITEID>BEDFORD</SITEID>", "<LASTDATE>2024-01-31T00:00:00",
				"<LASTCOST>9.90</LASTCOST>", "<ISDEFAULT>1</ISDEFAULT>", "<BIDDATE />");
	}

	@Test
	public void labor() throws Exception
	{
		String out = in("LaborInExt", "MXLABOR",
				"<LABOR><LABORCODE>JONES</LABORCODE><ORGID>1000</ORGID><STATUS>1</STATUS><PERSON><BIRTHDATE>19800115</BIRTHDATE></PERSON>"
				+ "<LABORCRAFTRATE><CRAFT>ELEC</CRAFT></LABORCRAFTRATE></LABOR>",
				"<LABOR><LABORCODE>SMITH</LABORCODE><ORGID>1000</ORGID><STATUS>0</STATUS></LABOR>");
		// Status 1 and 0 map to ACTIVE and INACTIVE. The single ELEC craft expands to two rates,
		// FIRSTCLASS and SECONDCLASS, on contract C1 with inherit 1, neither being the default
		// craft.
		assertHas(out, "<STATUS>ACTIVE</STATUS>", "<STATUS>INACTIVE</STATUS>", "<BIRTHDATE>1980-01-15", "<SKILLLEVEL>FIRSTCLASS</SKILLLEVEL>",
				"<SKILLLEVEL>SECONDCLASS</SKILLLEVEL>", "<CONTRACTNUM>C1</CONTRACTNUM>", "<INHERIT>1</INHERIT>", "<DEFAULTCRAFT>0</DEFAULTCRAFT>");
		assertEquals(2, count(out, "<LABORCRAFTRATE>"));
	}

	/**
	 * The first line is an item line, 4 at 2.5, and the second holds only a GL account. The slots
	 * take the contract number and unique-level flag.
	 */
	private static final String CONTRACT = "<CONTRACT><CONTRACTNUM>%s</CONTRACTNUM><ORGID>1000</ORGID><VENDOR>0042</VENDOR><CONTRACTTYPE>MK</CONTRACTTYPE>"
			+ "<STARTDATE>20240101</STARTDATE><SAP_UNIQUE_LEVEL>%s</SAP_UNIQUE_LEVEL>"
			+ "<CONTRACTLINE><ORGID>1000</ORGID><ITEMNUM>0100</ITEMNUM><ORDERQTY>4</ORDERQTY><UNITCOST>2.5</UNITCOST><LINESTATUS>APPR</LINESTATUS></CONTRACTLINE>"
			+ "<CONTRACTLINE><ORGID>1000</ORGID><SAP_GLACCOUNT>410000</SAP_GLACCOUNT></CONTRACTLINE>"
			+ "<CONTRACTAUTH><AUTHSITEID>1100</AUTHSITEID></CONTRACTAUTH></CONTRACT>";

	@Test
	public void contracts() throws Exception
	{
		String out = in("ContractInExt", "MXCONTRACT", String.format(CONTRACT, "C1", "X"), String.format(CONTRACT, "C2", "N"));
		// Only C1, with unique level X, comes out. MK becomes BLANKET, line cost is 4 × 2.5 =
		// 10.0, the item line is ITEM, the GL line is MATERIAL, and authorized plant 1100 becomes
		// BEDFORD.
		assertHas(out, "<CONTRACT action=\"AddChange\">", "<VENDOR>42</VENDOR>", "<STATUS>APPR</STATUS>", "<CONTRACTTYPE>BLANKET</CONTRACTTYPE>",
				"<CREATEREL>1</CREATEREL>", "<LINECOST>10.0</LINECOST>", "<LINETYPE>ITEM</LINETYPE>", "<LINETYPE>MATERIAL</LINETYPE>",
				"<AUTHORGID>EAGLENA</AUTHORGID>", "<AUTHSITEID>BEDFORD</AUTHSITEID>");
		assertFalse(out.contains("C2"));
	}

	// the branches the jobs rest on

	@Test
	public void bulkLoadEnablesTheCronInstanceAndSkipsTheObject() throws Exception
	{
		String bulk = "<BULKLOAD>Y</BULKLOAD>";
		// Only company 1 carries the bulk flag, so company 2 shows that an unflagged object in the
		// same message still goes out.
		String vendors = in("VendorInExt", "MXVENDOR", "<COMPANIES><COMPANY>1</COMPANY><ORGID>1000</ORGID>" + bulk + "</COMPANIES>",
				"<COMPANIES><COMPANY>2</COMPANY><ORGID>1000</ORGID></COMPANIES>");
		String crafts = in("CraftInExt", "MXCRAFT", "<CRAFT><CRAFT>ELEC</CRAFT><ORGID>1000</ORGID>" + bulk + "</CRAFT>");
		String coa = in("COAInExt", "MXCOA", "<GLSET><BUKRS>1000</BUKRS>" + bulk + "</GLSET>");
		String invVendors = in("InvVendorInExt", "MXINVVENDOR", "<INVVENDOR><ITEMNUM>1</ITEMNUM><ORGID>1000</ORGID>" + bulk + "</INVVENDOR>");
		assertHas(vendors, "<COMPANY>2</COMPANY>");
		assertFalse(vendors.contains("<COMPANY>1</COMPANY>"));
		assertFalse(crafts.contains("ELEC"));
		// The chart-of-accounts message had only its bulk set, so the whole message is skipped.
		assertEquals("iface skip_transaction", coa);
		assertFalse(invVendors.contains("<ITEMNUM>"));
		// Each bulk run sets ENABLED to 1 on the instance named after its object. GLCOMPONENTS,
		// not run here, stays 0, and the one organization row holds EAGLENA once after four runs.
		assertEquals(List.of("CHARTOFACCOUNTS|1", "COMPANIES|1", "CRAFT|1", "GLCOMPONENTS|0", "INVVENDOR|1"),
				rows("SELECT INSTANCENAME, VALUE FROM CRONTASKPARAM WHERE PARAMETER = 'ENABLED' ORDER BY INSTANCENAME"));
		assertEquals(List.of("EAGLENA"), rows("SELECT VALUE FROM CRONTASKPARAM WHERE PARAMETER = 'ORGANIZATIONS'"));
		// an org is added to the stored ones unless it is one of them, not merely part of one
		TestHost.sql("UPDATE CRONTASKPARAM SET VALUE = 'EAGLENAX' WHERE PARAMETER = 'ORGANIZATIONS'");
		in("VendorInExt", "MXVENDOR", "<COMPANIES><COMPANY>1</COMPANY><ORGID>1000</ORGID>" + bulk + "</COMPANIES>");
		in("VendorInExt", "MXVENDOR", "<COMPANIES><COMPANY>1</COMPANY><ORGID>1000</ORGID>" + bulk + "</COMPANIES>");
		// EAGLENAX contains EAGLENA as text, yet the first run appends it and the second finds the
		// exact entry.
		assertEquals(List.of("EAGLENAX,EAGLENA"), rows("SELECT VALUE FROM CRONTASKPARAM WHERE PARAMETER = 'ORGANIZATIONS'"));
	}

	@Test
	public void chartOfAccountsWithEverySetUncombinedIsSkipped() throws Exception
	{
		// No chart remains once the only set is flagged N.
		assertEquals("iface skip_transaction", in("COAInExt", "MXCOA", String.format(COA, "<COACOMBINE>N</COACOMBINE>")));
	}

	@Test
	public void domainReplaceOrChangeWithoutValuesDeletesNothing() throws Exception
	{
		String out = in("DomainInExt", "MXDOMAIN", "<MAXDOMAIN><DOMAINID>COLOR</DOMAINID><ALNDOMAIN><VALUE>BLACK</VALUE></ALNDOMAIN></MAXDOMAIN>");
		// COLOR with a value but no org is a Replace, and without values a Change. The three
		// stored rows survive both.
		assertHas(out, "<MAXDOMAIN action=\"Replace\">");
		assertHas(in("DomainInExt", "MXDOMAIN", "<MAXDOMAIN><DOMAINID>COLOR</DOMAINID></MAXDOMAIN>"), "<MAXDOMAIN action=\"Change\">");
		assertEquals(3, rows("SELECT VALUE FROM ALNDOMAIN").size());
	}

	@Test
	public void inventoryInsertUpdateAndSkipRules() throws Exception
	{
		// Gives EAGLENA at BEDFORD the non-stock storeroom NSROOM, which the NLAG item below
		// needs.
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'SAPNSTKROOM', 'EAGLENA', 'BEDFORD', 'NSROOM', NULL)");
		String out = in("InventoryInExt", "MXINVENTORY",
				String.format(INV, "100", "<LOCATION>0002</LOCATION><ISSUEUNIT>PC</ISSUEUNIT><INVCOST><AVGCOST>2</AVGCOST><STDCOST>2</STDCOST><LASTCOST>2</LASTCOST></INVCOST>"),
				String.format(INV, "100", "<ISSUEUNIT>KG</ISSUEUNIT><INVCOST><AVGCOST>2</AVGCOST><STDCOST>2</STDCOST><LASTCOST>2</LASTCOST></INVCOST>"),
				String.format(INV, "300", "<CATEGORY>ROH</CATEGORY>"),
				String.format(INV, "400", "<CATEGORY>NLAG</CATEGORY>"));
		// a new location of a known item is inserted and updates the item's rows; no location only updates
		assertHas(out, "<LOCATION>0002</LOCATION>", "<ITEMNUM>400</ITEMNUM>", "<LOCATION>NSROOM</LOCATION>");
		// Item 100 appears once, for 0002. The second message, without a location, only updates
		// rows, which is why the stored issue unit ends as KG rather than PC.
		assertEquals(1, count(out, "<ITEMNUM>100</ITEMNUM>"));
		// Item 300 has no location and no stored rows, so it is not passed on. NLAG item 400 goes
		// to NSROOM.
		assertFalse(out.contains("<ITEMNUM>300</ITEMNUM>"));
		assertEquals(List.of("KG"), rows("SELECT ISSUEUNIT FROM INVENTORY"));
	}

	@Test
	public void nonStockInventoryWithoutStoreroomControlIsRejected() throws Exception
	{
		// Without the SAPNSTKROOM row the NLAG item fails, and the error names that control.
		assertEquals("iface sap_invalidControlSetup [SAPNSTKROOM]", in("InventoryInExt", "MXINVENTORY", String.format(INV, "400", "<CATEGORY>NLAG</CATEGORY>")));
	}

	@Test
	public void laborCraftWithoutRatesIsDropped() throws Exception
	{
		String out = in("LaborInExt", "MXLABOR", "<LABOR><LABORCODE>JONES</LABORCODE><ORGID>1000</ORGID>"
				+ "<LABORCRAFTRATE><CRAFT>MECH</CRAFT></LABORCRAFTRATE><LABORCRAFTRATE><CRAFT>PIPE</CRAFT></LABORCRAFTRATE></LABOR>");
		assertHas(out, "<LABORCODE>JONES</LABORCODE>");
		// MECH and PIPE get no rates, so each LABORCRAFTRATE is removed, while the labor record
		// still goes out.
		assertFalse(out.contains("LABORCRAFTRATE"));
	}

	@Test
	public void contractServiceLineTakesTheDefaultLineType() throws Exception
	{
		String out = in("ContractInExt", "MXCONTRACT", "<CONTRACT><CONTRACTNUM>C3</CONTRACTNUM><ORGID>1000</ORGID><CONTRACTTYPE>WK</CONTRACTTYPE>"
				+ "<SAP_UNIQUE_LEVEL>Y</SAP_UNIQUE_LEVEL><CONTRACTLINE><ORGID>1000</ORGID><SAP_GLACCOUNT>490000</SAP_GLACCOUNT></CONTRACTLINE></CONTRACT>");
		// WK becomes PRICE, and the GL-only line becomes STDSERVICE rather than the MATERIAL of
		// the blanket contract. No CREATEREL is written.
		assertHas(out, "<CONTRACTTYPE>PRICE</CONTRACTTYPE>", "<LINETYPE>STDSERVICE</LINETYPE>");
		assertFalse(out.contains("CREATEREL"));
	}
}
