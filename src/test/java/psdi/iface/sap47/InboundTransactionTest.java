/*
 * Drives the transaction inbound extensions for labor, purchase orders, requisitions, receipts,
 * issues and invoices through the start's inbound path on a freshly loaded memory database. Their
 * output is checked with the substring and count helpers of InboundMasterDataTest. Some extensions
 * write straight to tables and return "iface skip_transaction", so those tests read the written
 * rows with rows(). Later tests cover the skip and error branches, where an error returns "iface",
 * the key and any parameters in brackets.
 */
package psdi.iface.sap47;

import static host.TestHost.in;
import static host.TestHost.rows;
import static psdi.iface.sap47.InboundMasterDataTest.assertHas;
import static psdi.iface.sap47.InboundMasterDataTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.TestHost;

/** Jobs 11 and 13 to 20 through the start's inbound path, then the branches they rest on. */
public class InboundTransactionTest
{
	@Before
	public void setUp() throws Exception
	{
		TestHost.load();
	}

	/**
	 * The slots take the work order reference and regular hours. Craft, skill, dates and the
	 * 08:00:00 start are fixed.
	 */
	private static final String LABTRANS = "<LABTRANS><LABORCODE>JONES</LABORCODE><ORGID>1000</ORGID><CRAFT>ELEC</CRAFT><SKILLLEVEL>FIRSTCLASS</SKILLLEVEL>"
			+ "<REFWO>%s</REFWO><TRANSDATE>20240131</TRANSDATE><STARTDATE>20240131</STARTDATE><STARTTIME>080000</STARTTIME><REGULARHRS>%s</REGULARHRS></LABTRANS>";

	@Test
	public void laborTransactions() throws Exception
	{
		// Both transactions are stored and the message skipped. The site follows the work order
		// prefix, BW for BEDFORD and NW for NASHUA. Line cost is hours times the 40.0 pay rate:
		// 7.5 × 40 = 300, 2 × 40 = 80.
		assertEquals("iface skip_transaction", in("LabTransInExt", "MXLABTRANS", String.format(LABTRANS, "BW1234", "7.5"), String.format(LABTRANS, "NW77", "2")));
		assertEquals(List.of("BEDFORD|BW1234|2024-01-31 08:00:00|7.5|40.0|300.0|SAP", "NASHUA|NW77|2024-01-31 08:00:00|2.0|40.0|80.0|SAP"),
				rows("SELECT SITEID, REFWO, STARTTIME, REGULARHRS, PAYRATE, LINECOST, SENDERSYSID FROM LABTRANS WHERE SENDERSYSID = 'SAP' ORDER BY SITEID"));
	}

	private static final String PO = "<PO><PONUM>0000004500</PONUM><ORGID>1000</ORGID><SAP_PURCH_ORG>P100</SAP_PURCH_ORG><VENDOR>0042</VENDOR>"
			+ "<CONTRACTREFNUM>C1</CONTRACTREFNUM><CONTRACTREFREV>0</CONTRACTREFREV>"
			+ "<POLINE><POLINENUM>1</POLINENUM><TOSITEID>1100</TOSITEID><PONUM>4500</PONUM><SAP_POLINE_ACTIVE>S</SAP_POLINE_ACTIVE><CONTREFLINEID>1</CONTREFLINEID></POLINE>"
			+ "<POLINE><POLINENUM>2</POLINENUM><TOSITEID>1100</TOSITEID><PONUM>4500</PONUM><SAP_POLINE_ACTIVE>S</SAP_POLINE_ACTIVE><PRNUM>2002</PRNUM><PRLINENUM>0001</PRLINENUM>"
			+ "<CONTREFLINEID>1</CONTREFLINEID></POLINE>%s</PO>";

	@Test
	public void purchaseOrders() throws Exception
	{
		String out = in("POInExt", "MXPO", String.format(PO, "<POLINE><POLINENUM>3</POLINENUM><TOSITEID>1100</TOSITEID><PRNUM>2002</PRNUM><PRLINENUM>1</PRLINENUM>"
				+ "<ITEMNUM>0100</ITEMNUM></POLINE><POLINE><POLINENUM>4</POLINENUM><TOSITEID>1100</TOSITEID><SAP_GLACCOUNT>410000</SAP_GLACCOUNT><STORELOC>0001</STORELOC></POLINE>"));
		// a blocked line that nothing was received on is deleted, a known line changed, new lines added
		assertHas(out, "<PO action=\"Change\">", "<PONUM>4500</PONUM>", "<SITEID>BEDFORD</SITEID>", "<STATUS>APPR</STATUS>", "<CONTRACTREFID>CID1</CONTRACTREFID>",
				"<POLINE action=\"Delete\">", "<POLINE action=\"Change\">", "<CONTREFLINEID>CL1</CONTREFLINEID>", "<LINETYPE>ITEM</LINETYPE>",
				"<LINETYPE>MATERIAL</LINETYPE>", "<POTYPE>STD</POTYPE>");
		assertEquals(2, count(out, "<POLINE action=\"Add\">"));
		assertEquals(1, count(out, "<PRNUM>2002</PRNUM>"));
	}

	@Test
	public void requisitionStatus() throws Exception
	{
		String out = in("PRInExt", "MXPR", "<PR><PRNUM>PR1001</PRNUM><ORGID>1000</ORGID><SITEID>1100</SITEID><STATUS>COMP</STATUS><STATUSDATE>20240201</STATUSDATE></PR>",
				"<PR><PRNUM>0000002002</PRNUM><ORGID>1000</ORGID><SITEID>1100</SITEID><STATUS>CAN</STATUS></PR>");
		// PR1001 loses its prefix and 0000002002 its zeros. Plant 1100 becomes BEDFORD, the status
		// date becomes a timestamp, and STATUSIFACE is set to 1.
		assertHas(out, "<PR action=\"Change\">", "<PRNUM>1001</PRNUM>", "<PRNUM>2002</PRNUM>", "<STATUS>COMP</STATUS>", "<STATUS>CAN</STATUS>",
				"<SITEID>BEDFORD</SITEID>", "<STATUSDATE>2024-02-01T", "<STATUSIFACE>1</STATUSIFACE>");
	}

	@Test
	public void receipts() throws Exception
	{
		String out = in("ReceiptInExt", "MXRECEIPT", "<MATRECTRANS><PONUM>0000001001</PONUM><POLINENUM>0001</POLINENUM><ORGID>1000</ORGID><SITEID>1100</SITEID>"
				+ "<ITEMNUM>0100</ITEMNUM><TOSTORELOC>0001</TOSTORELOC><ISSUETYPE>RECEIPT</ISSUETYPE><QUANTITY>4</QUANTITY><EXT_RCV_COST>Y</EXT_RCV_COST>"
				+ "<CURRENCYLINECOST>200</CURRENCYLINECOST><REFWO>BD1001</REFWO></MATRECTRANS>",
				"<MATRECTRANS><PONUM>1001</PONUM><POLINENUM>2</POLINENUM><ORGID>1000</ORGID><SITEID>1100</SITEID><QUANTITY>0</QUANTITY></MATRECTRANS>");
		// The receipt for 4 with line cost 200 comes out as quantity 1, line cost 100.0 and unit
		// cost 25.0, and work order BD1001 loses its prefix.
		assertHas(out, "<PONUM>1001</PONUM>", "<POSITEID>BEDFORD</POSITEID>", "<TOSTORELOC>CENTRAL</TOSTORELOC>", "<REFWO>1001</REFWO>",
				"<CURRENCYLINECOST>100.0</CURRENCYLINECOST>", "<CURRENCYUNITCOST>25.0</CURRENCYUNITCOST>", "<QUANTITY>1</QUANTITY>", "<ACCEPTEDQTY>1</ACCEPTEDQTY>");
		assertEquals(1, count(out, "<ITEMNUM>"));
	}

	@Test
	public void issues() throws Exception
	{
		String out = in("IssueInExt", "MXISSUE", "<MATUSETRANS><ITEMNUM>0100</ITEMNUM><ORGID>1000</ORGID><SITEID>1100</SITEID><STORELOC>0001</STORELOC>"
				+ "<WONUM>BD1001</WONUM><QUANTITY>4</QUANTITY><LINECOST>10</LINECOST><ISSUETYPE>ISSUE</ISSUETYPE></MATUSETRANS>",
				"<MATUSETRANS><ITEMNUM>0100</ITEMNUM><ORGID>1000</ORGID><SITEID>1100</SITEID><QUANTITY>2</QUANTITY><LINECOST>5-</LINECOST><ISSUETYPE>RETURN</ISSUETYPE></MATUSETRANS>");
		// The issue's unit cost is 10 / 4 = 2.5. The return of 2 at 5- gives quantity -2.0 and
		// unit cost -2.5.
		assertHas(out, "<STORELOC>CENTRAL</STORELOC>", "<WONUM>1001</WONUM>", "<UNITCOST>2.5</UNITCOST>", "<QUANTITY>-2.0</QUANTITY>", "<UNITCOST>-2.5</UNITCOST>");
	}

	/**
	 * The invoice has two lines on different plants: 1100 at quantity 2- and cost 50, and 1200 at
	 * quantity 1 and cost 30.
	 */
	private static final String MM = "<INVOICE><INVOICENUM>I200</INVOICENUM><ORGID>1000</ORGID><VENDOR>0042</VENDOR><ENTERDATE>20240201</ENTERDATE><EXTERNALREFID>%s</EXTERNALREFID>"
			+ "<INVOICELINE><PONUM>1001</PONUM><POLINENUM>1</POLINENUM><SITEID>1100</SITEID><INVOICEQTY>2-</INVOICEQTY><LINECOST>50</LINECOST></INVOICELINE>"
			+ "<INVOICELINE><PONUM>3001</PONUM><POLINENUM>1</POLINENUM><SITEID>1200</SITEID><INVOICEQTY>1</INVOICEQTY><LINECOST>30</LINECOST></INVOICELINE></INVOICE>";

	@Test
	public void mmInvoicesSplitPerSite() throws Exception
	{
		String out = in("InvoiceMMInExt", "MXINVOICE", String.format(MM, "E2"));
		String[] invoices = out.split("<INVOICE>");
		// Splitting on <INVOICE> leaves a leading piece plus one invoice per site, hence 3.
		assertEquals(3, invoices.length);
		// The first invoice holds only PO 1001 at BEDFORD, where the credit quantity turns cost 50
		// into -50.0 with zero price variance. The second holds only PO 3001 at NASHUA. PAID is
		// expected right after SITEID in the printed layout.
		assertHas(invoices[1], "<VENDOR>42</VENDOR>", "<STATUSDATE>2024-02-01T", "<LINECOST>-50.0</LINECOST>", "<PRICEVAR>0</PRICEVAR>",
				"<SITEID>BEDFORD</SITEID>\n        <STATUS>PAID</STATUS>\n        <PONUM>1001</PONUM>");
		assertHas(invoices[2], "<SITEID>NASHUA</SITEID>\n        <STATUS>PAID</STATUS>\n        <PONUM>3001</PONUM>");
		assertFalse(invoices[1].contains("3001"));
		assertFalse(invoices[2].contains("<PONUM>1001"));
	}

	@Test
	public void fiInvoicesTakeTheSiteOfTheWorkOrderPrefix() throws Exception
	{
		String out = in("InvoiceFIInExt", "MXINVOICE", "<INVOICE><INVOICENUM>F1</INVOICENUM><ORGID>1000</ORGID><VENDOR>0042</VENDOR><ENTERDATE>20240201</ENTERDATE>"
				+ "<INVOICELINE><INVOICELINENUM>1</INVOICELINENUM><ORGID>1000</ORGID><INVOICEQTY>0</INVOICEQTY><INVOICECOST><REFWO>NW500</REFWO></INVOICECOST>"
				+ "<INVOICECOST><REFWO>NA1001</REFWO></INVOICECOST></INVOICELINE>"
				+ "<INVOICELINE><INVOICELINENUM>2</INVOICELINENUM><ORGID>1000</ORGID><INVOICEQTY>3</INVOICEQTY><INVOICECOST><REFWO>NW501</REFWO></INVOICECOST></INVOICELINE></INVOICE>",
				"<INVOICE><INVOICENUM>F2</INVOICENUM><ORGID>1000</ORGID><INVOICELINE><INVOICECOST><REFWO>BW9</REFWO></INVOICECOST></INVOICELINE></INVOICE>");
		// Quantity 0 is sent as 1, and 3 reappears as the cost line's QUANTITY. The site follows
		// the prefixes, NW for NASHUA and BW for BEDFORD.
		String[] invoices = out.split("<INVOICE>");
		// cost lines are numbered within their invoice line
		assertHas(invoices[1], "<ORGID>EAGLENA</ORGID>", "<INVOICEQTY>1</INVOICEQTY>", "<REFWO>NA1001</REFWO>\n            <COSTLINENUM>2</COSTLINENUM>",
				"<REFWO>NW501</REFWO>\n            <COSTLINENUM>1</COSTLINENUM>", "<QUANTITY>3</QUANTITY>", "<SITEID>NASHUA</SITEID>\n        <STATUS>PAID</STATUS>");
		assertHas(invoices[2], "<SITEID>BEDFORD</SITEID>\n        <STATUS>PAID</STATUS>");
	}

	/**
	 * The slots take the invoice line, the PO 1001 line and a tail of quantity, cost or reference,
	 * all at plant 1100.
	 */
	private static final String LINE = "<INVOICELINE><INVOICELINENUM>%s</INVOICELINENUM><PONUM>1001</PONUM><POLINENUM>%s</POLINENUM><SITEID>1100</SITEID>%s</INVOICELINE>";

	@Test
	public void invoiceReceipts() throws Exception
	{
		String out = in("InvoiceReceiptInExt", "MXRECEIPT", "<INVOICE><INVOICENUM>I300</INVOICENUM><ORGID>1000</ORGID><ENTERDATE>20240201</ENTERDATE>"
				+ "<EXCHANGERATE>1.5</EXCHANGERATE>" + String.format(LINE, "1", "2", "<INVOICEQTY>4</INVOICEQTY><LINECOST>200</LINECOST>")
				+ String.format(LINE, "2", "2", "<INVOICEQTY>2-</INVOICEQTY><LINECOST>100</LINECOST>") + "</INVOICE>");
		// Each receipt is an MXRECEIPT nested in an MXRECEIPT, matched through the printed
		// indentation.
		assertEquals(2, count(out, "<MXRECEIPT>\n      <MXRECEIPT>"));
		assertHas(out, "<LOCATION>CENTRAL</LOCATION>", "<ITEMNUM>200</ITEMNUM>", "<DESCRIPTION>Valve</DESCRIPTION>", "<POSITEID>BEDFORD</POSITEID>",
				"<LINECOST>300.0</LINECOST>", "<UNITCOST>75.0</UNITCOST>", "<ISSUETYPE>RECEIPT</ISSUETYPE>", "<RECEIPTQUANTITY>-2.0</RECEIPTQUANTITY>",
				"<ISSUETYPE>RETURN</ISSUETYPE>", "<CURRENCYUNITCOST>-50.0</CURRENCYUNITCOST>");
	}

	@Test
	public void invoiceVariances() throws Exception
	{
		assertEquals("iface skip_transaction", in("InvoiceVarInExt", "MXINVOICE", "<INVOICE><INVOICENUM>I100</INVOICENUM><ORGID>1000</ORGID>"
				+ String.format(LINE, "1", "1", "<PRICEVAR>30</PRICEVAR>") + String.format(LINE, "2", "2", "<PRICEVAR>12</PRICEVAR>")
				// a PO line that the invoice has no line for gets no variance
				+ String.format(LINE, "3", "1", "<PRICEVAR>9</PRICEVAR>").replace("1001", "4500") + "</INVOICE>"));
		assertEquals(List.of("I100|1|BEDFORD|PRICEVAR|20.0"), rows("SELECT INVOICENUM, INVOICELINENUM, SITEID, TRANSTYPE, LINECOST FROM INVOICETRANS WHERE TRANSTYPE = 'PRICEVAR'"));
	}

	// the branches the jobs rest on

	@Test
	public void purchaseOrderOfBlanketContractLinesIsAReleaseAndWithoutLinesAStandard() throws Exception
	{
		// With only the two contract lines the order is a release, and without lines it is
		// standard.
		assertHas(in("POInExt", "MXPO", String.format(PO, "")), "<POTYPE>REL</POTYPE>");
		assertHas(in("POInExt", "MXPO", "<PO><PONUM>4500</PONUM><ORGID>1000</ORGID><SAP_PURCH_ORG>P100</SAP_PURCH_ORG></PO>"), "<POTYPE>STD</POTYPE>");
	}

	@Test
	public void mx5PurchaseOrderSplitsPerSite() throws Exception
	{
		String line = "<POLINE><POLINENUM>%s</POLINENUM><TOSITEID>%s</TOSITEID><PONUM>4500000002</PONUM><ITEMNUM>100</ITEMNUM></POLINE>";
		String out = in("POInExt", "MXPO", "<PO><PONUM>4500000002</PONUM><MX5PO>Y</MX5PO><ORGID>1000</ORGID><SAP_PURCH_ORG>P100</SAP_PURCH_ORG>"
				+ String.format(line, "1", "1100") + String.format(line, "2", "1200") + String.format(line, "3", "1100") + "</PO>");
		String[] orders = out.split("<MXPO>");
		// The leading piece plus one order per site gives 3. Each number gains its site prefix, BD
		// or NA, and each order holds only its own site's lines.
		assertEquals(3, orders.length);
		assertHas(orders[1], "<PO action=\"Change\">\n        <PONUM>BD4500000002</PONUM>", "<POLINENUM>1</POLINENUM>", "<POLINENUM>3</POLINENUM>",
				"<SITEID>BEDFORD</SITEID>\n        <VENDOR />", "<POTYPE>STD</POTYPE>");
		assertHas(orders[2], "<PONUM>NA4500000002</PONUM>", "<POLINENUM>2</POLINENUM>", "<SITEID>NASHUA</SITEID>\n        <VENDOR />");
		assertEquals(1, count(orders[2], "<POLINENUM>"));
	}

	@Test
	public void transactionsAlreadyPostedUnderTheirExternalRefIdAreSkipped() throws Exception
	{
		// R1, U1 and E1 are references already posted in the loaded data, so those transactions
		// drop out of the output.
		assertFalse(in("ReceiptInExt", "MXRECEIPT", "<MATRECTRANS><PONUM>1001</PONUM><POLINENUM>1</POLINENUM><ORGID>1000</ORGID><SITEID>1100</SITEID>"
				+ "<EXTERNALREFID>R1</EXTERNALREFID></MATRECTRANS>").contains("MATRECTRANS"));
		assertFalse(in("IssueInExt", "MXISSUE", "<MATUSETRANS><ITEMNUM>100</ITEMNUM><EXTERNALREFID>U1</EXTERNALREFID></MATUSETRANS>").contains("MATUSETRANS"));
		assertFalse(in("InvoiceMMInExt", "MXINVOICE", "<INVOICE><ORGID>1000</ORGID><EXTERNALREFID>E1</EXTERNALREFID>"
				+ "<INVOICELINE><PONUM>1001</PONUM><POLINENUM>1</POLINENUM><SITEID>1100</SITEID></INVOICELINE></INVOICE>").contains("<INVOICE>"));
		// a receipt for an invoice line already received under its reference is blocked, as is a line needing no receipt
		assertFalse(in("InvoiceReceiptInExt", "MXRECEIPT", "<INVOICE><ORGID>1000</ORGID>" + String.format(LINE, "1", "2", "<EXTERNALREFID>R1</EXTERNALREFID>")
				+ String.format(LINE, "2", "1", "") + "</INVOICE>").contains("PONUM"));
	}

	@Test
	public void closedCancelledAndUnknownRequisitionsAreSkipped() throws Exception
	{
		String pr = "<PR><PRNUM>%s</PRNUM><ORGID>1000</ORGID><SITEID>1100</SITEID><STATUS>APPR</STATUS></PR>";
		// Closes requisition 2002 first, so it is skipped as closed.
		TestHost.sql("UPDATE PR SET STATUS = 'COMP' WHERE PRNUM = '2002'");
		// a number that does not start with the autokey prefix is not stripped of it
		String out = in("PRInExt", "MXPR", String.format(pr, "2002"), String.format(pr, "3003"), String.format(pr, "9999"), String.format(pr, "4004"),
				String.format(pr, "XX1001"), String.format(pr, "P"));
		// Of the six numbers only 4004 yields a requisition.
		assertEquals(1, count(out, "<PR action"));
		assertHas(out, "<PRNUM>4004</PRNUM>");
	}

	@Test
	public void errorKeys() throws Exception
	{
		// The brackets list the PO and line that were not found.
		assertEquals("iface sap_noPOLINEinMAX [1001, 9]", in("ReceiptInExt", "MXRECEIPT",
				"<MATRECTRANS><PONUM>1001</PONUM><POLINENUM>9</POLINENUM><ORGID>1000</ORGID><SITEID>1100</SITEID></MATRECTRANS>"));
		assertEquals("iface sap_noPOLINEinMAX [1001, 9]", in("InvoiceMMInExt", "MXINVOICE", "<INVOICE><ORGID>1000</ORGID>"
				+ "<INVOICELINE><PONUM>1001</PONUM><POLINENUM>9</POLINENUM><SITEID>1100</SITEID></INVOICELINE></INVOICE>"));
		assertEquals("iface sap_noWOAutoKey", in("LabTransInExt", "MXLABTRANS", String.format(LABTRANS, "XX1", "1")));
		assertEquals("iface sap_noREFWO", in("InvoiceFIInExt", "MXINVOICE", "<INVOICE><ORGID>1000</ORGID><INVOICELINE><INVOICECOST /></INVOICELINE></INVOICE>"));
		assertEquals("iface sap_noPRinMAX [7777]", in("POInExt", "MXPO", "<PO><PONUM>1</PONUM><ORGID>1000</ORGID><POLINE><TOSITEID>1100</TOSITEID>"
				+ "<PRNUM>7777</PRNUM></POLINE></PO>"));
		assertEquals("iface sap_zeroValue [QUANTITY]", in("IssueInExt", "MXISSUE", "<MATUSETRANS><ITEMNUM>100</ITEMNUM></MATUSETRANS>"));
		// No SAP labor rows exist after the failed labor run.
		assertEquals(0, rows("SELECT * FROM LABTRANS WHERE SENDERSYSID = 'SAP'").size());
	}
}
