package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxAlbumHandler;
import com.telvefen.core.PxDBEntity;

/**
 * Cart, checkout and order status (Order.psp) over HTTP, from print pages and the sample albums
 * of the core server stand-in
 */
public class PxOrderHandlerTest
{
	// Bill to Seattle, ship to Albany
	static final String ADDRESS = "&UserEmail=c%40x.org&PhoneNumber=555&BillToFirstName=Cara&BillToMiddleName="
		+ "&BillToLastName=Tee&Company=&BillToAddress1=1+Main+St&BillToAddress2=&BillToCity=Seattle&BillToState=WA"
		+ "&BillToZipCode=98101&BillToCountry=US&ShipToFirstName=Sam&ShipToMiddleName=&ShipToLastName=S"
		+ "&ShipToCompany=&ShipToAddress1=2+Elm&ShipToAddress2=&ShipToCity=Albany&ShipToState=NY"
		+ "&ShipToZipCode=12207&ShipToCountry=US";
	/**
	 * The card number mixes dashes and a space ("+" in a form body), and submitOrder expects it
	 * stored as the 16 digits "4111111111111234" and shown as "ending 1234", so the handler strips
	 * the separators.
	 */
	static final String CARD = "&CardType=VISA&CardNumber=4111-1111-1111-12+34&ExpireMonth=4&ExpireYear=2030";
	/**
	 * ZZHandler and ZZCmd make a handler answer 302 to Order.psp with that command; ZZUser= is
	 * left open so callers append the user, e.g. BOUNCE + "pat" gives a location ending
	 * "/Order.psp?Cmd=ShowCart&User=pat".
	 */
	static final String BOUNCE = "&ZZHandler=Order.psp&ZZCmd=ShowCart&ZZUser=";
	// the card with blank billing fields
	static final String NO_BILLING = ADDRESS.replaceAll("(BillTo\\w+)=[^&]*", "$1=") + CARD;

	/** the core server is this site */
	static PxTestSite sm_cSite;
	/** the core server is this site named otherwise (127.0.0.1 for localhost) */
	static PxTestSite sm_cRemote;
	/**
	 * Found by binding a ServerSocket to port 0 and closing it, then given to the remote site both
	 * as its Jetty port and inside its core server URL.
	 */
	static int sm_nRemotePort;
	/**
	 * A second connection to the named in-memory database the main site uses; DB_CLOSE_DELAY=-1
	 * keeps that database alive between connections, so rows the handlers write are visible here
	 * and rows inserted here are visible to the handlers.
	 */
	static Connection sm_cDb;

	@BeforeClass
	public static void startSites() throws Exception
	{
		// Credit cards are on for this site, so SubmitOrder demands a card number here but not on
		// the remote site.
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:carttest;DB_CLOSE_DELAY=-1",
			"telvefen.commerce.UseCreditCards=YES",
			"telvefen.commerce.CalculatorClass=com.telvefen.commerce.PxKinkosCalculator");
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:carttest", "sa", "");
		// Made once for the class; tests use eve as the requesting user when the order or item
		// belongs to someone else.
		user(sm_cSite, "eve");
		ServerSocket cSocket = new ServerSocket(0);
		sm_nRemotePort = cSocket.getLocalPort();
		cSocket.close();
		// No database URL is given to this site, so it does not share sm_cDb; its tests check it
		// only through HTTP answers.
		sm_cRemote = PxTestSite.start("jetty.http.port=" + sm_nRemotePort,
			"telvefen.site.coreServerBaseUrl=http://127.0.0.1:" + sm_nRemotePort + "/");
	}

	@AfterClass
	public static void stopSites() throws Exception
	{
		// The test connection closes before the sites stop.
		sm_cDb.close();
		sm_cSite.stop();
		sm_cRemote.stop();
	}

	static String user(PxTestSite cSite, String strUser) throws Exception
	{
		// The answer is ignored; the name is returned so calls nest, as in print(user(sm_cSite,
		// "fred")).
		cSite.get("ImageSite.psp?Cmd=AddUser&User=" + strUser + "&password=pw");
		return strUser;
	}

	/**
	 * @return the body of Order.psp's answer, or where it bounces to
	 */
	static String order(PxTestSite cSite, int iCode, String strForm) throws Exception
	{
		PxTestSite.Answer cAnswer = cSite.post("Order.psp", strForm);
		// The body is the assertion message, so a wrong status code reports the handler's own
		// error text.
		assertEquals(cAnswer.body(), iCode, cAnswer.m_iCode);
		// For a redirect, the Location header is returned instead of the body, so tests can check
		// where the bounce goes.
		return (302 == iCode) ? cAnswer.m_strLocation : cAnswer.body();
	}

	static String order(int iCode, String strForm) throws Exception
	{
		return order(sm_cSite, iCode, strForm);
	}

	/** a new print page of the layout, made by the core server */
	static String page(int iLayout) throws Exception
	{
		// Pgs=1,<layout> asks for one page; the answer's first two characters are skipped and the
		// rest is used as the page ID. Layout 104 is the 4 x 6 layout, which the cart turns into
		// product 201.
		return sm_cSite.get("ImageServer.psp?Cmd=CreatePrintPages&Pgs=1," + iLayout).body().substring(2);
	}

	/** put a 4 x 6 print in the user's cart */
	static PxOrderItem print(String strUser) throws Exception
	{
		// IDS is a count followed by page ID and value pairs; here there is one page (count 1)
		// with 0 after its ID.
		order(200, "Cmd=AddPrintsToCart&User=" + strUser + "&IDS=1," + page(104) + ",0");
		// The item is read back from the database rather than from the answer, which is only "OK".
		return last(strUser);
	}

	static PxOrderItem album(String strUser, String strAlbum) throws Exception
	{
		order(200, "Cmd=AddAlbumToCart&User=" + strUser + "&AlbumID=" + strAlbum);
		return last(strUser);
	}

	static PxOrder cart(String strUser) throws Exception
	{
		// Reads the user's open order, the cart that the Add commands fill.
		return PxOrder.getOpenOrderForUser(sm_cDb, PxImageSiteUser.getUserByUserId(sm_cDb, strUser), false);
	}

	static Vector items(String strUser) throws Exception
	{
		return PxOrderItem.getItemsByOrderID(sm_cDb, cart(strUser).getId());
	}

	/** the item of the user's cart that was added last */
	static PxOrderItem last(String strUser) throws Exception
	{
		// Status 0 marks the open cart. H2's _ROWID_ in descending order puts the most recently
		// inserted item first, and row keeps only the first row. If the user has no cart item,
		// getString fails on the empty result.
		return PxOrderItem.getItemByID(sm_cDb, row("select ItemID from PxOrderItem i join PxOrder o "
			+ "on i.OrderID=o.OrderID where o.Status=0 and o.UserID=? order by i._ROWID_ desc", strUser).getString(1));
	}

	static PxOrderItem reread(PxOrderItem cItem) throws Exception
	{
		return PxOrderItem.getItemByID(sm_cDb, cItem.getId());
	}

	/** make the order a submitted one */
	static PxOrder submitted(PxOrder cOrder) throws Exception
	{
		// Sets status 10 and a submit time directly, the state ConfirmOrder leaves (see
		// confirmOrder), so status pages can be tested without going through checkout.
		cOrder.m_iStatus = 10;
		cOrder.m_dateSubmit = new Timestamp(System.currentTimeMillis());
		cOrder.update();
		return cOrder;
	}

	static String find(String strText, String strPattern)
	{
		Matcher cMatch = Pattern.compile(strPattern).matcher(strText);
		// The pattern is the failure message, and group 1 is the first capture of the first match.
		assertTrue(strPattern, cMatch.find());
		return cMatch.group(1);
	}

	/** the first row of the query, with its values bound */
	static ResultSet row(String strSql, Object... aValues) throws Exception
	{
		PreparedStatement cStmt = sm_cDb.prepareStatement(strSql);
		// JDBC parameters are numbered from 1, so value i binds to placeholder i + 1.
		for (int i=0; i<aValues.length; ++i)
			cStmt.setObject(i + 1, aValues[i]);
		ResultSet cRows = cStmt.executeQuery();
		// Advances once without checking, so callers read the first row; on an empty result the
		// getters throw.
		cRows.next();
		return cRows;
	}

	@Test
	public void addPrintsToCart() throws Exception
	{
		user(sm_cSite, "pat");
		String strPrint = page(104), strCard = page(103);
		// The pages use layouts 104 and 103, so IDS carries two page and value pairs; the bounce
		// turns the answer into a 302 to the cart.
		assertTrue(order(302, "Cmd=AddPrintsToCart&User=pat&IDS=2," + strPrint + ",0," + strCard + ",0" + BOUNCE + "pat")
			.endsWith("/Order.psp?Cmd=ShowCart&User=pat"));
		Vector vItems = items("pat");
		assertEquals(2, vItems.size());
		for (int i = 0; i < 2; ++i) {
			PxOrderItem cItem = (PxOrderItem)vItems.elementAt(i);
			// The page from layout 104 becomes product 201 and the page from layout 103 becomes
			// product 301.
			assertEquals(cItem.m_strPrintPageId.equals(strPrint) ? 201 : 301, cItem.m_iProductId);
		}

		// the 4 x 6 layout's page turned fits; one of another size is refused
		String strTurned = page(104), strBad = page(104);
		// 800 x 1200 keeps the 2:3 ratio of a 4 x 6 print, only turned, while 1400 x 1000 has a
		// ratio of 1.4, not 1.5, so the layout no longer fits it.
		String strXml = "<?xml version=\"1.0\"?>\n<!DOCTYPE PrintPage>\n<PrintPageInfo NumItems=\"0\" PageWidth=\"%d\" "
			+ "PageHeight=\"%d\" LayoutFile=\"104\"/>";
		sm_cSite.post("ImageServer.psp", "Cmd=SetPrintPageXML&ID=" + strTurned + "&XML="
			+ URLEncoder.encode(String.format(strXml, 800, 1200), "UTF-8"));
		sm_cSite.post("ImageServer.psp", "Cmd=SetPrintPageXML&ID=" + strBad + "&XML="
			+ URLEncoder.encode(String.format(strXml, 1400, 1000), "UTF-8"));
		assertEquals("OK", order(200, "Cmd=AddPrintsToCart&User=pat&IDS=1," + strTurned + ",0"));
		assertEquals("Invalid layout associated with print page ID=" + strBad + " (104)",
			order(500, "Cmd=AddPrintsToCart&User=pat&IDS=1," + strBad + ",0"));
		// Two items from the first call plus the turned page make 3; the refused page added
		// nothing.
		assertEquals(3, items("pat").size());
	}

	@Test
	public void cartEscapesThePartnerOfTheFrameItLink() throws Exception
	{
		user(sm_cRemote, "pam");
		String strPage = sm_cRemote.get("ImageServer.psp?Cmd=CreatePrintPages&Pgs=1,104").body().substring(2);
		order(sm_cRemote, 200, "Cmd=AddPrintsToCart&User=pam&IDS=1," + strPage + ",0");
		// Partner=O%22K decodes to O"K, which must appear as O&quot;K inside the frame link.
		assertTrue(order(sm_cRemote, 200, "Cmd=ShowCart&User=pam&Partner=O%22K").contains("&P=O&quot;K&I=page:"));
	}

	@Test
	public void addFramedPrintToCart() throws Exception
	{
		user(sm_cSite, "fay");
		// Frame=0 is taken as no frame, so nothing is added; product 901 is a frame and 42 is no
		// product at all.
		order(200, "Cmd=AddFramedPrintToCart&User=fay&ID=FS1&Frame=0");
		assertEquals(0, items("fay").size());
		assertTrue(order(302, "Cmd=AddFramedPrintToCart&User=fay&ID=FS1&Frame=901" + BOUNCE + "fay").endsWith("ShowCart&User=fay"));
		PxOrderItem cItem = last("fay");
		assertEquals("FS1", cItem.m_strFrameSessionId);
		assertEquals(901, cItem.m_iProductId);
		assertEquals("Invalid (or missing) product ID", order(500, "Cmd=AddFramedPrintToCart&User=fay&ID=FS1&Frame=42"));
	}

	@Test
	public void addFrame() throws Exception
	{
		PxOrderItem cItem = print(user(sm_cSite, "fred"));
		String strAdd = "Cmd=AddFrame&ID=" + cItem.getId() + "&Session=FS2&ZZUser=fred&Frame=";
		// 201 is the plain print product, so it cannot serve as a frame. Frame=0 below leaves the
		// item unframed (no session), and 902 then sets both the product and the session.
		assertEquals("Print product 201 is not a frame", order(500, strAdd + "201"));
		order(200, strAdd + "0");
		assertNull(reread(cItem).m_strFrameSessionId);
		assertTrue(order(302, strAdd + "902&ZZHandler=Order.psp&ZZCmd=ShowCart").endsWith("ShowCart&User=fred"));
		cItem = reread(cItem);
		assertEquals("FS2", cItem.m_strFrameSessionId);
		assertEquals(902, cItem.m_iProductId);
	}

	@Test
	public void removeFrame() throws Exception
	{
		PxOrderItem cItem = print(user(sm_cSite, "rita"));
		order(200, "Cmd=AddFrame&ID=" + cItem.getId() + "&Frame=901&Session=FS3&ZZUser=rita");
		// The cart's remove link carries its own bounce back to ShowCart with ZZUser left for the
		// page script to fill.
		assertTrue(order(200, "Cmd=ShowCart&User=rita").contains("javascript:removeFrame('Order.psp?Cmd=RemoveFrame&ID="
			+ cItem.getId() + "&ZZHandler=Order.psp&ZZCmd=ShowCart&ZZUser="));
		assertTrue(order(302, "Cmd=RemoveFrame&ID=" + cItem.getId() + BOUNCE + "rita").endsWith("ShowCart&User=rita"));
		cItem = reread(cItem);
		assertNull(cItem.m_strFrameSessionId);
		// Taking the frame off restores the print's own product, 201.
		assertEquals(201, cItem.m_iProductId);
		// a framed print made without a print page has no frame to take off
		order(200, "Cmd=AddFramedPrintToCart&User=rita&ID=FS4&Frame=901");
		// An item added by AddFramedPrintToCart has no print page, so RemoveFrame refuses it by
		// its item ID.
		assertEquals("Item " + last("rita").getId() + " is not a framed keepsake page",
			order(500, "Cmd=RemoveFrame&ID=" + last("rita").getId()));
	}

	@Test
	public void frameOnlyTheUsersItems() throws Exception
	{
		PxOrderItem cItem = print(user(sm_cSite, "flo"));
		String strItem = "&ID=" + cItem.getId() + "&Frame=901&Session=FS5&ZZUser=";
		// The same item and frame parameters are refused for eve both ways, and eve's failed
		// unframe leaves flo's product at 901.
		assertEquals("User ID doesn't match order item to frame", order(500, "Cmd=AddFrame" + strItem + "eve"));
		order(200, "Cmd=AddFrame" + strItem + "flo");
		assertEquals("User ID doesn't match order item to unframe", order(500, "Cmd=RemoveFrame" + strItem + "eve"));
		assertEquals(901, reread(cItem).m_iProductId);
	}

	@Test
	public void addAlbumToCart() throws Exception
	{
		user(sm_cSite, "alma");
		assertTrue(order(302, "Cmd=AddAlbumToCart&User=alma&AlbumID=SAMPLEALBUM1" + BOUNCE + "alma").endsWith("User=alma"));
		PxOrderItem cItem = last("alma");
		// 29.95 for up to 20 pages, 10.00 for the slip case; each further copy 5.00 less
		assertEquals(3995, cItem.m_iPrice100);
		assertEquals(110, cItem.m_iProductId);
		cItem.m_iQuantity = 3;
		cItem.update();
		// RefID reprices the existing item instead of adding one: quantity 3 costs 3995 + 2 × 3495
		// = 10985.
		order(200, "Cmd=AddAlbumToCart&User=alma&AlbumID=SAMPLEALBUM1&RefID=" + cItem.getId());
		assertEquals(1, items("alma").size());
		assertEquals(3995 + 2 * 3495, reread(cItem).m_iPrice100);
	}

	@Test
	public void addAlbumToCartRefIdOfAnotherUserOrNoItem() throws Exception
	{
		PxOrderItem cItem = album(user(sm_cSite, "ada"), "SAMPLEALBUM1");
		// A RefID of another user's item and a RefID that names no item fail with different
		// messages.
		assertEquals("User ID doesn't match order item to change",
			order(500, "Cmd=AddAlbumToCart&User=eve&AlbumID=SAMPLEALBUM1&RefID=" + cItem.getId()));
		assertEquals("Invalid (or missing) RefID", order(500, "Cmd=AddAlbumToCart&User=ada&AlbumID=SAMPLEALBUM1&RefID=nosuch"));
	}

	@Test
	public void showCart() throws Exception
	{
		user(sm_cSite, "cleo");
		assertTrue(order(200, "Cmd=ShowCart&User=cleo").contains("cleo's cart is empty"));
		album("cleo", "SAMPLEALBUM1");
		// The print item gets a status update of 5, and the cart is expected to show "Rendered"
		// for it.
		PxOrderItemStatus.addStatusUpdate(sm_cDb, print("cleo").getId(), 5);
		String strCart = order(200, "Cmd=ShowCart&User=cleo");
		assertTrue(strCart.contains("<img src=\"" + sm_cSite.m_strBaseUrl + "ImageServer.psp?"));
		assertTrue(strCart.contains("Blue Hard CoverSlip case<BR><BR>2 Pages, Single-sided"));
		assertTrue(strCart.contains("Print, 4 x 6 in<br><BR>&nbsp&nbspRendered "));
		// The totals add up as 39.95 + 0.00 + 15.90 = 55.85.
		assertTrue(strCart.contains("Subtotal 39.95, tax 0.00, shipping 15.90, total 55.85"));
		assertTrue(strCart.contains("each further copy 5.00 off; standard shipping 7.95"));
		// This marker appears only once a promotion has been dropped, as checked below.
		assertFalse(strCart.contains("\"Y\" == \"Y\""));

		// a promotion used up since it was entered is dropped
		sm_cDb.createStatement().execute("insert into PxPromotion values ('BPIX','ONCE','1','1',1,null)");
		// Columns as in the admin promotion form: partner, code, price rule, ship rule, use count
		// 1, no expiry. The code is entered in lower case and kept as entered.
		order(302, "Cmd=UpdateOrder&User=cleo&ID=" + cart("cleo").getId() + "&PromotionCode=once" + BOUNCE + "cleo");
		assertTrue(order(200, "Cmd=ShowCart&User=cleo").contains("name=\"PromotionCode\" value=\"once\""));
		// One usage row uses up the single allowed use, so the next cart blanks the code and emits
		// the marker.
		sm_cDb.createStatement().execute("insert into PxPromotionUsage values ('BPIX','ONCE','cleo',now())");
		strCart = order(200, "Cmd=ShowCart&User=cleo");
		assertTrue(strCart.contains("\"Y\" == \"Y\""));
		assertTrue(strCart.contains("name=\"PromotionCode\" value=\"\""));
	}

	@Test
	public void updateOrder() throws Exception
	{
		user(sm_cSite, "uma");
		PxOrderItem cAlbum = album("uma", "SAMPLEALBUM1"), cCard = album("uma", "SAMPLECARD01");
		String strOrder = cart("uma").getId();
		// Item<ID>Qty sets each item's quantity, and 0 removes that item.
		String strUpdate = "Cmd=UpdateOrder&ID=" + strOrder + "&Item" + cAlbum.getId() + "Qty=2&Item" + cCard.getId() + "Qty=0";
		assertEquals("User ID in request doesn't match user ID recorded in the order", order(500, strUpdate + "&User=eve"));
		assertTrue(order(302, strUpdate + "&User=uma&ShippingMethod=XPRS" + BOUNCE + "uma").endsWith("ShowCart&User=uma"));
		assertEquals(1, items("uma").size());
		// Two copies cost 3995 + 3495, and removing the card item also deletes its album row.
		assertEquals(3995 + 3495, reread(cAlbum).m_iPrice100);
		assertNull(PxAlbum.getAlbumByAlbumID(sm_cDb, "SAMPLECARD01"));
		assertEquals("XPRS", cart("uma").m_strShippingMethod);
		// Express shipping for the two copies is expected at 19.95 + 4.95 = 24.90.
		assertEquals(1995 + 495, cart("uma").m_iShippingCost100);

		// an order left empty goes
		PxOrderItem cPrint = print(user(sm_cSite, "ulf"));
		order(200, "Cmd=UpdateOrder&User=ulf&ID=" + cPrint.m_strOrderId + "&Item" + cPrint.getId() + "Qty=0");
		// Removing the only item deletes the whole order, not just the item.
		assertNull(PxOrder.getOrderByOrderID(sm_cDb, cPrint.m_strOrderId));
	}

	@Test
	public void checkout() throws Exception
	{
		String strOrder = print(user(sm_cSite, "cody")).m_strOrderId;
		// Checkout records the chosen shipping method and renders the billing form that posts
		// SubmitOrder.
		String strPage = order(200, "Cmd=Checkout&User=cody&ID=" + strOrder + "&ShippingMethod=XPRS");
		assertTrue(strPage.contains("name=\"Cmd\" value=\"SubmitOrder\""));
		assertTrue(strPage.contains("name=\"BillToFirstName\""));
		assertTrue(strPage.contains("<input type=\"submit\" value=\"Continue\">"));
		assertEquals("XPRS", cart("cody").m_strShippingMethod);
		assertEquals("Error: User ID in the order does not match the requesting user",
			order(500, "Cmd=Checkout&User=eve&ID=" + strOrder));
	}

	@Test
	public void submitOrder() throws Exception
	{
		print(user(sm_cSite, "sue"));
		String strSubmit = "Cmd=SubmitOrder&User=sue" + ADDRESS;
		// "+-+" decodes to " - ", which holds no digits once separators are stripped, so it counts
		// as a missing number.
		assertEquals("Internal Server error: Credit card number required", order(500, strSubmit + "&CardNumber=+-+"));
		String strPage = order(200, strSubmit + CARD);
		assertTrue(strPage.contains("Ship to: Sam S, 2 Elm, Albany NY 12207 US"));
		assertTrue(strPage.contains("Card: VISA ending 1234"));
		assertTrue(strPage.contains("name=\"Cmd\" value=\"ConfirmOrder\""));
		assertEquals("4111111111111234", PxImageSiteUser.getUserByUserId(sm_cDb, "sue").m_strCreditCardNumber);
		// ship to the billing address, with the saved card
		strPage = order(200, strSubmit + "&UseBillingAddress=1&UseSavedCard=1");
		assertTrue(strPage.contains("Ship to: Cara Tee, 1 Main St, Seattle WA 98101 US"));
		assertTrue(strPage.contains("Card: VISA ending 1234"));
		// SubmitOrder only shows the confirmation page; the order stays open at status 0 until
		// ConfirmOrder.
		assertEquals(0, cart("sue").m_iStatus);
	}

	@Test
	public void confirmOrder() throws Exception
	{
		print(user(sm_cSite, "cora"));
		String strOrder = cart("cora").getId();
		// Promotion CORA has neither a use count nor an expiry, so it stays valid for the confirm.
		sm_cDb.createStatement().execute("insert into PxPromotion values ('BPIX','CORA','1','1',null,null)");
		order(200, "Cmd=UpdateOrder&User=cora&ID=" + strOrder + "&PromotionCode=cora");
		order(200, "Cmd=SubmitOrder&User=cora" + ADDRESS + CARD);
		assertTrue(order(200, "Cmd=ConfirmOrder&User=cora&ID=" + strOrder).contains("order " + strOrder + " is submitted"));
		assertEquals(10, PxOrder.getOrderByOrderID(sm_cDb, strOrder).m_iStatus);
		ResultSet cTrans = row("select TrxType,OtherInfo from PxTransaction where OrderID=?", strOrder);
		// Exactly one transaction row, of type 1. Its OtherInfo is stored encrypted, so the plain
		// text lacks the result, which decrypts to a Properties object.
		assertEquals(1, cTrans.getInt(1));
		assertFalse(cTrans.getString(2).contains("No charge"));
		assertEquals("No charge sale", ((Properties)PxDBEntity.sm_crypt.DecryptObject(cTrans.getString(2))).getProperty("ResultText"));
		assertFalse(cTrans.next());
		// The order log line carries the total 0.00, and the item line carries product 201 and
		// quantity 1.
		assertEquals(1, row("select count(*) from PxLogEntry where LogText=?", "ORS,BPIX," + strOrder + ",cora,0.00").getInt(1));
		assertEquals(1, row("select count(*) from PxLogEntry where LogText=?", "OIT,BPIX," + strOrder + ",201,1").getInt(1));
		assertEquals(1, row("select count(*) from PxPromotionUsage where PromotionCode='CORA' and UserID='cora'").getInt(1));
	}

	@Test
	public void confirmOrderWithBlankBillingFields() throws Exception
	{
		String strOrder = print(user(sm_cSite, "bea")).m_strOrderId;
		// The billing fields are sent blank; confirming must still succeed.
		order(200, "Cmd=SubmitOrder&User=bea" + NO_BILLING);
		assertTrue(order(200, "Cmd=ConfirmOrder&User=bea&ID=" + strOrder).contains("order " + strOrder + " is submitted"));
	}

	@Test
	public void confirmOnlyTheUsersOpenOrder() throws Exception
	{
		String strOrder = print(user(sm_cSite, "cyd")).m_strOrderId;
		order(200, "Cmd=SubmitOrder&User=cyd" + ADDRESS + CARD);
		assertEquals("Error: User ID in the order does not match the requesting user",
			order(500, "Cmd=ConfirmOrder&User=eve&ID=" + strOrder));
		// The refused confirm leaves the order open; the owner's confirm then succeeds once, and a
		// second confirm is refused.
		assertEquals(0, PxOrder.getOrderByOrderID(sm_cDb, strOrder).m_iStatus);
		order(200, "Cmd=ConfirmOrder&User=cyd&ID=" + strOrder);
		assertEquals("Order " + strOrder + " is already confirmed", order(500, "Cmd=ConfirmOrder&User=cyd&ID=" + strOrder));
	}

	@Test
	public void submitOrderSavesTheBillingAddressOfAKnownCard() throws Exception
	{
		String strOrder = print(user(sm_cSite, "kim")).m_strOrderId;
		// the card is saved without a billing address, then given one
		order(200, "Cmd=SubmitOrder&User=kim" + NO_BILLING);
		// The same card, sent again with an address, gets that billing address saved, as the
		// detail and checkout pages then show.
		order(200, "Cmd=SubmitOrder&User=kim" + ADDRESS + CARD);
		assertTrue(order(200, "Cmd=ShowOrderDetail&User=kim&ID=" + strOrder).contains("Bill to: Cara Tee, , 1 Main St"));
		assertTrue(order(200, "Cmd=Checkout&User=kim&ID=" + strOrder).contains("name=\"BillToAddress1\" value=\"1 Main St\""));
	}

	@Test
	public void showOrderDetail() throws Exception
	{
		String strOrder = print(user(sm_cSite, "otto")).m_strOrderId;
		String strPage = order(200, "Cmd=ShowOrderDetail&User=otto&ID=" + strOrder);
		assertTrue(strPage.contains("Order " + strOrder + " of otto (status 0)"));
		assertTrue(strPage.contains("Print, 4 x 6 in"));
		assertTrue(strPage.contains("href=\"?Cmd=ShowOrderDetail&ID=" + strOrder + "&User=otto\""));
		// An unknown ID gets a 200 answer whose text starts with the error, not a 500.
		assertTrue(order(200, "Cmd=ShowOrderDetail&ID=nosuch").startsWith("Invalid Order ID: nosuch"));
	}

	@Test
	public void showOrderDetailOfAnotherUserOrAnUnknownId() throws Exception
	{
		String strOrder = print(user(sm_cSite, "opal")).m_strOrderId;
		assertTrue(order(200, "Cmd=ShowOrderDetail&User=eve&ID=" + strOrder).startsWith("Invalid Order ID: " + strOrder));
		// Another user's order reads as an unknown ID, and the echoed ID is HTML-escaped.
		assertTrue(order(200, "Cmd=ShowOrderDetail&User=opal&ID=%3Cb%3E").startsWith("Invalid Order ID: &lt;b&gt;"));
	}

	@Test
	public void showOrderStatus() throws Exception
	{
		user(sm_cSite, "stan");
		assertTrue(order(200, "Cmd=ShowOrderStatus&User=stan").contains("You have no submitted orders"));
		print("stan");
		String strSubmitted = submitted(cart("stan")).getId();
		String strOpen = print("stan").m_strOrderId;
		String strPage = order(200, "Cmd=ShowOrderStatus&User=stan");
		assertTrue(strPage.contains("Detail('" + strSubmitted + "')"));
		assertTrue(strPage.contains("<td>Submitted</td>"));
		// Only submitted orders are listed; the open cart's ID must not appear.
		assertFalse(strPage.contains(strOpen));
	}

	@Test
	public void showOrderStatusDetail() throws Exception
	{
		PxOrderItem cItem = album(user(sm_cSite, "sid"), "SAMPLEALBUM1");
		PxOrder cOrder = submitted(cart("sid"));
		cItem.m_strFulfillerOrderId = "LABSID1";
		cItem.update();
		// PxAlbumOrder rows are keyed by the fulfiller order ID that the item carries; the four
		// bound values are status, time, tracking number and carrier.
		String strInsert = "insert into PxAlbumOrder values ('LABSID1','SAMPLEALBUM1',?,?,?,?)";
		PxAlbumHandler.update(sm_cDb, strInsert, new Object[] { "Received", new Timestamp(System.currentTimeMillis()), null, null });
		String strDetail = "Cmd=ShowOrderStatusDetail&User=sid&ID=" + cOrder.getId();
		assertTrue(order(200, strDetail).contains("<FONT>Received</FONT>"));
		// "Received" is shown but leaves the order at 10; "Shipped" below moves it to 60 with the
		// shipping time as its completion date.
		assertEquals(10, PxOrder.getOrderByOrderID(sm_cDb, cOrder.getId()).m_iStatus);
		Timestamp cShipped = new Timestamp(System.currentTimeMillis() + 60000);
		PxAlbumHandler.update(sm_cDb, strInsert, new Object[] { "Shipped", cShipped, "1Z42", "UPS" });
		String strPage = order(200, strDetail);
		assertTrue(strPage.contains("<FONT>Shipped</FONT>"));
		assertTrue(strPage.contains("Tracking: 1Z42"));
		cOrder = PxOrder.getOrderByOrderID(sm_cDb, cOrder.getId());
		assertEquals(60, cOrder.m_iStatus);
		assertEquals(cShipped, cOrder.m_dateComplete);
	}

	@Test
	public void showOrderStatusDetailOfAnotherUserOrNoOrder() throws Exception
	{
		print(user(sm_cSite, "sol"));
		String strOrder = submitted(cart("sol")).getId();
		// Another user's order and a missing ID give the same message.
		assertEquals("Invalid (or missing) order ID", order(500, "Cmd=ShowOrderStatusDetail&User=eve&ID=" + strOrder));
		assertEquals("Invalid (or missing) order ID", order(500, "Cmd=ShowOrderStatusDetail&User=sol"));
	}

	@Test
	public void reprintOrderItem() throws Exception
	{
		PxOrderItem cAlbum = album(user(sm_cSite, "rex"), "SAMPLEALBUM1"), cPrint = print("rex");
		submitted(cart("rex"));
		// The new order's ID is taken from the page heading; the reprint is a separate order at
		// status 10 commented REPRINT with the album's product 110.
		String strReprint = find(order(200, "Cmd=ReprintOrderItem&User=rex&ID=" + cAlbum.getId()), "order (\\w+)</h1>");
		PxOrder cOrder = PxOrder.getOrderByOrderID(sm_cDb, strReprint);
		assertEquals(10, cOrder.m_iStatus);
		assertEquals("REPRINT", cOrder.m_strComments);
		PxOrderItem cItem = (PxOrderItem)cOrder.getItems().elementAt(0);
		assertEquals("SAMPLEALBUM1", cItem.m_strAlbumId);
		assertEquals(110, cItem.m_iProductId);
		assertEquals("Can only reprint book or calendar orders", order(500, "Cmd=ReprintOrderItem&User=rex&ID=" + cPrint.getId()));
		assertEquals("User ID doesn't match order item to reprint", order(500, "Cmd=ReprintOrderItem&User=eve&ID=" + cAlbum.getId()));
	}

	@Test
	public void albumStatusThroughTheCoreServer() throws Exception
	{
		user(sm_cRemote, "remy");
		order(sm_cRemote, 302, "Cmd=AddAlbumToCart&User=remy&AlbumID=SAMPLECARD01" + BOUNCE + "remy");
		String strCart = order(sm_cRemote, 200, "Cmd=ShowCart&User=remy");
		assertTrue(strCart.contains("<img src=\"http://127.0.0.1:" + sm_nRemotePort + "/ImageServer.psp?"));
		assertTrue(strCart.contains("Box of 10"));
		// no card number needed: UseCreditCards=NO
		assertTrue(order(sm_cRemote, 200, "Cmd=SubmitOrder&User=remy" + ADDRESS).contains("Please confirm order"));
		// Setting the card's quantity to 0 empties the cart; the later GetAlbumStatus answer of
		// 500 shows that the card's album went with it.
		order(sm_cRemote, 200, "Cmd=UpdateOrder&User=remy&ID=" + find(strCart, "name=\"ID\" value=\"(\\w+)\"")
			+ "&" + find(strCart, "name=\"(Item\\w+Qty)\"") + "=0");
		assertEquals(500, sm_cRemote.get("Album.psp?Cmd=GetAlbumStatus&ID=SAMPLECARD01").m_iCode);
		assertTrue(order(sm_cRemote, 200, "Cmd=ShowCart&User=remy").contains("remy's cart is empty"));
	}
}
