/*
 * Runs outbound exits for purchase orders, requisitions, GL transactions, invoices, issues, labor,
 * reservations, work orders and receipts against seeded records, checks the XML they produce, and
 * checks the XI URL properties of interfaces. Each test renders records through TestHost.out and
 * matches fragments with assertHas or counts them with count, both from InboundMasterDataTest. A
 * skip or rejection comes back as one string: the error group, the key and any bracketed
 * parameters, as the start reports an exit's error. Tests that change the seed data with
 * TestHost.sql do so in sequence, and each later assertion in the same test sees every earlier
 * change.
 */
package psdi.iface.sap47;

import static host.TestHost.out;
import static psdi.iface.sap47.InboundMasterDataTest.assertHas;
import static psdi.iface.sap47.InboundMasterDataTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import host.Start;
import host.TestHost;

/** Jobs 21 to 30 through the start's outbound and url paths, then the branches they rest on. */
public class OutboundTest
{
	/**
	 * JUnit calls this before every test method, so each test begins from what TestHost.load sets
	 * up.
	 */
	@Before
	public void setUp() throws Exception
	{
		TestHost.load();
	}

	@Test
	public void purchaseOrders() throws Exception
	{
		String out = out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE");
		assertHas(out, "<msg_T_MX6_PURCHASEORDER xmlns=\"urn:sap-com:document:sap:rfc\">", "<SenderID>MXBS</SenderID>", "<RecipientID>SAPR3</RecipientID>",
				"<Interface>MXPOInterface</Interface>", "<PO action=\"Add\">", "<PONUM>MX1001</PONUM>", "<SITEID>P100</SITEID>", "<ORGID>1000</ORGID>",
				"<SAP_POTYPE>NB</SAP_POTYPE>", "<TOSITEID>1100</TOSITEID>", "<STORELOC>0001</STORELOC>", "<REFWO>BD1001</REFWO>", "<SAP_AAC>F</SAP_AAC>",
				"<CATEGORY>STK</CATEGORY>", "<SAP_AAC>K</SAP_AAC>", "<SAP_COSTOBJ>4711</SAP_COSTOBJ>", "<SAP_BUSAREA>BA1</SAP_BUSAREA>");
		// The header carries the site-prefixed MX1001, while the unprefixed number appears twice
		// more in the message; purchaseOrderWithoutSitePrefixAndAsStatusChange shows the prefix
		// goes away once the SAPMX5SITEPREFIX control for the site is deleted.
		assertEquals(2, count(out, "<PONUM>1001</PONUM>"));
	}

	@Test
	public void purchaseRequisitions() throws Exception
	{
		String out = out("PROutExt", "MXPR", "Add", "PR", "prnum = '1001'", "PRLINE");
		// ORDERQTY 24.0 with CONVERSION 12.0 is the stored quantity of 2 BOX expressed in EA (2 ×
		// 12 = 24), as the last conversion test shows by keeping 2.0 BOX; the line total is 24 ×
		// 2.5 = 60.
		assertHas(out, "<msg_T_MX6_PURCHREQ", "<PRNUM>PR1001</PRNUM>", "<SITEID>1100</SITEID>", "<SAP_PRTYPE>NB</SAP_PRTYPE>",
				"<ORDERQTY>24.0</ORDERQTY>", "<UNITCOST>2.5</UNITCOST>", "<ORDERUNIT>EA</ORDERUNIT>", "<CONVERSION>12.0</CONVERSION>",
				"<ORDERUNIT>HR</ORDERUNIT>", "<SAP_COSTOBJ>4711</SAP_COSTOBJ>");
		assertEquals(2, count(out, "<PRNUM>1001</PRNUM>"));
	}

	@Test
	public void glTransactionsOfEachSource() throws Exception
	{
		String receipt = out("GLOutExt", "MXGLTXN", "Change", "MATRECTRANS", "externalrefid = 'G1'");
		assertHas(receipt, "<msg_T_MX6_GLTXN", "<MATRECTRANS action=\"Add\">", "<PONUM>MX1001</PONUM>", "<LINECOST>20.0</LINECOST>",
				"<TRANSDATE>20240131</TRANSDATE>", "<SAP_AAC_CR>K</SAP_AAC_CR>", "<SAP_COSTOBJ_CR>4712</SAP_COSTOBJ_CR>", "<SAP_COSTOBJ_DB>4711</SAP_COSTOBJ_DB>",
				"<SAP_BUSAREA_CR>BA2</SAP_BUSAREA_CR>", "<SAP_GLACCOUNT_CR>300000</SAP_GLACCOUNT_CR>", "<SAP_GLACCOUNT_DB>400000</SAP_GLACCOUNT_DB>",
				"<TOSTORELOC>0001</TOSTORELOC>", "<SITEID>1100</SITEID>");
		// The same GL exit takes service receipts, issues and invoice transactions; SOURCEMBO
		// names the record type each message was built from.
		assertHas(out("GLOutExt", "MXGLTXN", "Change", "SERVRECTRANS", "externalrefid = 'S1'"), "<SOURCEMBO>SERVRECTRANS</SOURCEMBO>", "<LINECOST>40.0</LINECOST>");
		// Issue U2 is sent with an empty PONUM element.
		assertHas(out("GLOutExt", "MXGLTXN", "Change", "MATUSETRANS", "externalrefid = 'U2'"), "<SOURCEMBO>MATUSETRANS</SOURCEMBO>", "<PONUM />");
		assertHas(out("GLOutExt", "MXGLTXN", "Change", "INVOICETRANS", "transtype = 'RECEIPTVAR'"), "<SOURCEMBO>INVOICETRANS</SOURCEMBO>", "<LINECOST>5.0</LINECOST>");
	}

	private static String invoice(String number) throws Exception
	{
		// Always renders the invoice with its lines and each line's INVOICECOST rows, so callers
		// give only the invoice number; a rejection comes back as the error string instead of XML.
		return out("InvoiceOutExt", "MXINVOICE", "Change", "INVOICE", "invoicenum = '" + number + "'", "INVOICELINE", "INVOICELINE.INVOICECOST");
	}

	@Test
	public void invoices() throws Exception
	{
		String out = invoice("I100");
		assertHas(out, "<msg_T_MX6_INVOICE", "<INVOICE action=\"Add\">", "<SAP_APTYPE>MM</SAP_APTYPE>", "<INVOICEQTY>1</INVOICEQTY>", "<PONUM>MX1001</PONUM>",
				"<REFWO>BD1001</REFWO>", "<SAP_AAC>F</SAP_AAC>", "<SAP_COSTOBJ>4711</SAP_COSTOBJ>", "<SITEID>1100</SITEID>");
		// Both invoice cost rows are booked to GL account 400000, which is why the count is two.
		assertEquals(2, count(out, "<SAP_GLACCOUNT>400000</SAP_GLACCOUNT>"));
		assertEquals(2, count(out, "<INVOICECOST>"));
	}

	@Test
	public void issues() throws Exception
	{
		String out = out("IssueOutExt", "MXISSUE", "Change", "MATUSETRANS", "externalrefid = 'U2'");
		assertHas(out, "<msg_T_MX6_ISSUE", "<MATUSETRANS action=\"Add\">", "<QUANTITY>-3.0</QUANTITY>", "<REFWO>BD1001</REFWO>", "<SAP_AAC>F</SAP_AAC>",
				"<STORELOC>0001</STORELOC>", "<SITEID>1100</SITEID>");
	}

	@Test
	public void laborTransactions() throws Exception
	{
		String out = out("LabTransOutExt", "MXLABTRANS", "Delete", "LABTRANS", "laborcode = 'JONES'");
		// The request action is Delete, yet the body is sent as an Add with negative hours: the 6
		// stored hours go out as 6.000- with a trailing minus sign.
		assertHas(out, "<msg_T_MX6_LABORHOURS", "<LABTRANS action=\"Add\">", "<REGULARHRS>6.000-</REGULARHRS>", "<REFWO>BD1001</REFWO>",
				"<TRANSDATE>20240131</TRANSDATE>", "<ENTERDATE>20240201</ENTERDATE>", "<ORGID>1000</ORGID>");
	}

	@Test
	public void reservations() throws Exception
	{
		String out = out("RSVOutExt", "MXINVRES", "Change", "INVRESERVE", "reservedqty = 2");
		assertHas(out, "<msg_T_MX6_INVRESERVE", "<INVRESERVE action=\"Add\">", "<WONUM>BD1001</WONUM>", "<SAP_AAC>F</SAP_AAC>", "<LOCATION>0001</LOCATION>",
				"<STORELOCSITEID>1100</STORELOCSITEID>", "<REQUIREDDATE>20240301</REQUIREDDATE>");
	}

	@Test
	public void workOrdersWithReservations() throws Exception
	{
		String out = out("WORSVOutExt", "MXWO", "Change", "WORKORDER", "wonum = '1001'", "INVRESERVE");
		assertHas(out, "<msg_T_MX6_WORKORDER", "<WORKORDER action=\"Add\">", "<STATUS>REL</STATUS>", "<SAP_IOTYPE>PM01</SAP_IOTYPE>", "<SAP_AAC>K</SAP_AAC>",
				"<SAP_COSTOBJ>4711</SAP_COSTOBJ>", "<SAP_BUSAREA>BA1</SAP_BUSAREA>", "<SITEID>1100</SITEID>");
		// BD1001 appears three times, matching one work order plus the two reservations counted
		// next.
		assertEquals(3, count(out, "<WONUM>BD1001</WONUM>"));
		assertEquals(2, count(out, "<INVRESERVE action=\"Add\">"));
	}

	@Test
	public void receipts() throws Exception
	{
		String out = out("ReceiptOutExt", "MXRECEIPT", "Change", "MATRECTRANS", "externalrefid = 'G1'");
		assertHas(out, "<msg_T_MX6_RECEIPT", "<MATRECTRANS action=\"Add\">", "<PONUM>MX1001</PONUM>", "<RECEIVEDUNIT>EA</RECEIVEDUNIT>",
				"<SAP_CREATEREC>N</SAP_CREATEREC>", "<RECEIPTQUANTITY>2.0</RECEIPTQUANTITY>", "<TOSTORELOC>0001</TOSTORELOC>", "<TRANSDATE>20240131</TRANSDATE>");
	}

	@Test
	public void xiUrlProperties() throws Exception
	{
		// The start copies the returned map into a TreeMap, so the keys come out in alphabetical
		// order and the whole string can be compared exactly.
		assertEquals("{interface=MXPOInterface, namespace=urn:sap-com:document:sap:rfc, qos=EOIO, queueid=QUEUE1, service=MXBS}",
				Start.run("url", "SAP", "MXPOInterface"));
	}

	// the branches the jobs rest on

	@Test
	public void skipAndRejectRules() throws Exception
	{
		// a stock line's inventory record must be enabled for purchasing and accounting
		TestHost.sql("UPDATE INVENTORY SET SAP_MATLVIEWS = 'E'");
		// SAP_MATLVIEWS 'E' fails the check for both a PO and a PR; 'EB' below lets it pass so
		// that the later checks are reached.
		assertEquals("iface sap_invalidInvPurchAcct [100]", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		assertEquals("iface sap_invalidInvPurchAcct [100]", out("PROutExt", "MXPR", "Add", "PR", "prnum = '1001'", "PRLINE"));
		TestHost.sql("UPDATE INVENTORY SET SAP_MATLVIEWS = 'EB'");
		TestHost.sql("UPDATE POLINE SET ORDERQTY = 0 WHERE PONUM = '1001' AND POLINENUM = '2'");
		assertEquals("iface sap_noPositiveValue [ORDERQTY]", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		TestHost.sql("UPDATE PO SET STATUS = 'CLOSE'");
		// The zero-quantity line is still there, so a closed PO is skipped before any line is
		// validated.
		assertEquals("iface skip_transaction", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		TestHost.sql("UPDATE PO SET STATUS = 'WAPPR'");
		assertEquals("iface skip_transaction", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		TestHost.sql("UPDATE PO SET STATUS = 'APPR', SAP_PURCH_GRP = NULL");
		// The line quantity is still zero here, so the missing purchasing group is checked before
		// the lines.
		assertEquals("iface sap_noSAPPurchGroup", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		TestHost.sql("UPDATE PO SET VENDOR = 'V43'");
		// The purchasing group is still NULL, so the vendor check runs before the purchasing group
		// check.
		assertEquals("iface sap_disabledSAPVendor [V43]", out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"));
		// only new requisitions are sent; items and crafts of another system are not
		TestHost.sql("UPDATE PR SET SENDERSYSID = 'SAP'");
		assertEquals("iface skip_transaction", out("PROutExt", "MXPR", "Change", "PR", "prnum = '1001'", "PRLINE"));
		TestHost.sql("UPDATE MATUSETRANS SET ITEMNUM = '500'");
		assertEquals("iface skip_transaction", out("IssueOutExt", "MXISSUE", "Change", "MATUSETRANS", "externalrefid = 'U2'"));
		assertEquals("iface skip_transaction", out("LabTransOutExt", "MXLABTRANS", "Add", "LABTRANS", "laborcode = 'SMITH'"));
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'GLSOURCE', NULL, NULL, 'SERVRECTRANS', NULL), ('SAP', 'SAPAPOUT', NULL, NULL, '1', NULL)");
		// With these two controls added, service receipt S1, which glTransactionsOfEachSource
		// sends, is skipped, and so is an invoice transaction of type TOTAL.
		assertEquals("iface skip_transaction", out("GLOutExt", "MXGLTXN", "Change", "SERVRECTRANS", "externalrefid = 'S1'"));
		assertEquals("iface skip_transaction", out("GLOutExt", "MXGLTXN", "Change", "INVOICETRANS", "transtype = 'TOTAL'"));
	}

	@Test
	public void glReturnOnALineNeedingInspectionSwapsTheAccounts() throws Exception
	{
		// A return of 3 on G2 swaps the accounts: the debit account joins the same parts that G1
		// sends as its separate credit fields (K, 4712, 300000, BA2), and the credit account takes
		// G1's debit parts.
		assertHas(out("GLOutExt", "MXGLTXN", "Change", "MATRECTRANS", "externalrefid = 'G2'"), "<QUANTITY>-3.0</QUANTITY>", "<SAP_CREATEREC>Y</SAP_CREATEREC>",
				"<GLDEBITACCT>K-4712-300000-BA2</GLDEBITACCT>", "<GLCREDITACCT>K-4711-400000-BA1</GLCREDITACCT>", "<TOSTORELOC>0001</TOSTORELOC>");
	}

	@Test
	public void accountAssignmentWithoutWorkOrderOutput() throws Exception
	{
		TestHost.sql("UPDATE IFACECONTROL SET VALUE = '0' WHERE CONTROL = 'SAPWOOUT'");
		// With SAPWOOUT set to 0, issue U2 changes from assignment F with REFWO BD1001 to
		// assignment K with cost object 4711 and an empty REFWO.
		String out = out("IssueOutExt", "MXISSUE", "Change", "MATUSETRANS", "externalrefid = 'U2'");
		assertHas(out, "<SAP_AAC>K</SAP_AAC>", "<SAP_COSTOBJ>4711</SAP_COSTOBJ>", "<SAP_BUSAREA>BA1</SAP_BUSAREA>", "<REFWO />");
		// a return takes the credit account
		assertHas(out("IssueOutExt", "MXISSUE", "Change", "MATUSETRANS", "externalrefid = 'U3'"), "<QUANTITY>1.0</QUANTITY>", "<SAP_COSTOBJ>4712</SAP_COSTOBJ>");
	}

	@Test
	public void requisitionLineConversionFromTheIssueUnitOrToNoneOfIt() throws Exception
	{
		TestHost.sql("UPDATE CONVERSION SET FROMMEASUREUNIT = 'EA', TOMEASUREUNIT = 'BOX', CONVERSION = 0.5");
		// The conversion row now runs from EA to BOX, so the stored 2 BOX becomes 2 / 0.5 = 4 EA
		// and the unit cost drops to 15; the line total stays at 60 (4 × 15).
		assertHas(out("PROutExt", "MXPR", "Add", "PR", "prnum = '1001'", "PRLINE"), "<ORDERQTY>4.0</ORDERQTY>", "<UNITCOST>15.0</UNITCOST>");
		// a unit with no conversion to the issue unit is kept
		TestHost.sql("UPDATE CONVERSION SET FROMMEASUREUNIT = 'BOX', TOMEASUREUNIT = 'PAL'");
		assertHas(out("PROutExt", "MXPR", "Add", "PR", "prnum = '1001'", "PRLINE"), "<ORDERQTY>2.0</ORDERQTY>", "<ORDERUNIT>BOX</ORDERUNIT>");
	}

	@Test
	public void purchaseOrderWithoutSitePrefixAndAsStatusChange() throws Exception
	{
		TestHost.sql("DELETE FROM IFACECONTROL WHERE CONTROL = 'SAPMX5SITEPREFIX' AND SITEID = 'BEDFORD'");
		// Matching across the newline relies on the start's pretty format with \n separators; the
		// eight spaces are the indent at this element's depth.
		assertHas(out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE"), "<PONUM>1001</PONUM>\n        <SITEID>P100</SITEID>");
		// a status change made through the interface is sent without its lines
		TestHost.sql("UPDATE PO SET STATUSIFACE = 1");
		// STATUSIFACE 1 marks the status change as made through the interface, and the message
		// then has no POLINE element.
		assertFalse(out("POOutExt", "MXPO", "Change", "PO", "ponum = '1001'", "POLINE").contains("<POLINE"));
	}

	@Test
	public void invoiceApTypeOfLinesWithoutAndWithMixedPurchaseOrders() throws Exception
	{
		// Invoice I400 is sent with AP type FI and assignment K, unlike the MM type of I100.
		assertHas(invoice("I400"), "<SAP_APTYPE>FI</SAP_APTYPE>", "<SAP_AAC>K</SAP_AAC>");
		TestHost.sql("UPDATE INVOICELINE SET PONUM = NULL WHERE INVOICELINENUM = '2'");
		assertEquals("iface sap_invalidInvoiceLines", invoice("I100"));
		TestHost.sql("INSERT INTO IFACECONTROL VALUES ('SAP', 'SAPAPTYPE', NULL, NULL, 'XX', NULL)");
		// The parameter echoes the SAPAPTYPE control value that was just inserted.
		assertEquals("iface sap_invalidAPType [XX]", invoice("I400"));
	}

	@Test
	public void laborHoursOnChangeAreTheDifference() throws Exception
	{
		// Only REGULARHRS is given as changed, to 8; the stored 6 hours (sent as 6.000- on delete)
		// make the difference 8 − 6 = 2.
		assertHas(out("LabTransOutExt", "MXLABTRANS", "Change", "LABTRANS", "laborcode = 'JONES'", "REGULARHRS=8"), "2.000</REGULARHRS>");
	}

	@Test
	public void reservationsOfAWorkOrder() throws Exception
	{
		// The slash picks the first reservation of work order 1001; an Add through this path is
		// skipped.
		assertEquals("iface skip_transaction", out("RSVOutExt", "MXINVRES", "Add", "WORKORDER/INVRESERVE", "wonum = '1001'"));
		TestHost.sql("UPDATE INVRESERVE SET SENDERSYSID = 'SAP'");
		// a delete is sent unvalidated while the work order is not waiting for approval, cancelled or closed
		assertHas(out("RSVOutExt", "MXINVRES", "Delete", "WORKORDER/INVRESERVE", "wonum = '1001'"), "<INVRESERVE action=\"Delete\">", "<WONUM>1001</WONUM>");
		TestHost.sql("UPDATE WORKORDER SET STATUS = 'WAPPR'");
		assertEquals("iface skip_transaction", out("RSVOutExt", "MXINVRES", "Delete", "WORKORDER/INVRESERVE", "wonum = '1001'"));
		TestHost.sql("UPDATE IFACECONTROL SET VALUE = '0' WHERE CONTROL = 'SAPRSVOUT'");
		// With SAPRSVOUT set to 0, the same reservation change that reservations() sends is
		// skipped.
		assertEquals("iface skip_transaction", out("RSVOutExt", "MXINVRES", "Change", "INVRESERVE", "reservedqty = 2"));
	}

	@Test
	public void reservationsFromTheERPAreDroppedFromAChangedWorkOrder() throws Exception
	{
		TestHost.sql("UPDATE WORKORDER SET SENDERSYSID = 'SAP'");
		// Once the work order's SENDERSYSID is SAP, the header becomes a Change and only one of
		// the two reservations is left.
		String out = out("WORSVOutExt", "MXWO", "Change", "WORKORDER", "wonum = '1001'", "INVRESERVE");
		assertHas(out, "<WORKORDER action=\"Change\">", "<RESERVEDQTY>2.0</RESERVEDQTY>");
		assertEquals(1, count(out, "<INVRESERVE action"));
	}

	@Test
	public void receiptReturnsAndCreateReceiptFlag() throws Exception
	{
		String material = out("ReceiptOutExt", "MXRECEIPT", "Change", "MATRECTRANS", "externalrefid = 'G2'");
		// The material return G2 is sent as a negative quantity with SAP_CREATEREC Y.
		assertHas(material, "<SAP_CREATEREC>Y</SAP_CREATEREC>", "<RECEIPTQUANTITY>-3.0</RECEIPTQUANTITY>", "<GLCREDITACCT>K-4711-400000-BA1</GLCREDITACCT>");
		assertHas(out("ReceiptOutExt", "MXRECEIPT", "Change", "SERVRECTRANS", "externalrefid = 'S1'"), "<SAP_CREATEREC>Y</SAP_CREATEREC>",
				"<RECEIPTQUANTITY>-4.0</RECEIPTQUANTITY>");
		// a service return whose status the user changed is a return after inspection
		assertHas(out("ReceiptOutExt", "MXRECEIPT", "Change", "SERVRECTRANS", "externalrefid = 'S1'", "STATUS=COMP"), "<SAP_CREATEREC>N</SAP_CREATEREC>");
		TestHost.sql("UPDATE LOCATIONS SET TYPE = 'STOREROOM'");
		// With every location a STOREROOM, the same G2 return is flagged N instead of Y.
		assertHas(out("ReceiptOutExt", "MXRECEIPT", "Change", "MATRECTRANS", "externalrefid = 'G2'"), "<SAP_CREATEREC>N</SAP_CREATEREC>");
		TestHost.sql("UPDATE POLINE SET INSPECTIONREQUIRED = 1");
		// With inspection required on the PO lines, receipt G1, sent in receipts(), is skipped.
		assertEquals("iface skip_transaction", out("ReceiptOutExt", "MXRECEIPT", "Change", "MATRECTRANS", "externalrefid = 'G1'"));
	}

	@Test
	public void xiQualityOfServiceWithoutQueue() throws Exception
	{
		// The trailing comma keeps this from also matching a longer value such as EOIO.
		assertHas(Start.run("url", "SAP", "MXPRInterface"), "qos=EO,");
		assertFalse(Start.run("url", "SAP", "MXWOInterface").contains("queueid"));
	}
}
