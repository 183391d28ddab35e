package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxUtility;

/**
 * Order administration (OrderAdmin.psp) over HTTP, on orders made in the site's database
 */
public class PxOrderAdminHandlerTest
{
	static final String DB = "telvefen.database.url=jdbc:h2:mem:admintest;DB_CLOSE_DELAY=-1";
	static PxTestSite sm_cSite;
	static Connection sm_cDb;
	// rendered orders go below the site root, where GetDirImage finds them
	static File sm_cOrderDir = new File("src/main/webapp/Order").getAbsoluteFile();

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start(DB, "telvefen.services=",
			"telvefen.site.path.Order=" + sm_cOrderDir, "telvefen.commerce.UseCreditCards=Yes",
			"telvefen.commerce.CalculatorClass=com.telvefen.commerce.PxKinkosCalculator");
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:admintest", "sa", "");
		// an album of ann's (a core-server user) and its product
		sm_cDb.createStatement().execute("insert into PxPrintProduct (ProductID,ProductCode,ProductCategory,"
			+ "PrintWidth,PrintHeight,MinResolution,PrintFulfiller) values (9110,'ALB','ALBUM',8.5,11,300,'lab');"
			+ "insert into PxUser (UserID,PartnerUserID) values (9001,'ann');"
			+ "insert into PxAlbum (AlbumID,UserID,ProductID) values ('ALB1','9001',9110)");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cDb.close();
		sm_cSite.stop();
	}

	/** An order of user ann with one print item, at the status given */
	static PxOrder newOrder(int iStatus) throws Exception
	{
		PxOrder cOrder = PxOrder.newOrderWithEverythingToGo(sm_cDb, "ann", iStatus, "555-0100",
			"Ann", "", "Lee", "", "1 Elm St", "", "Springfield", "IL", "62701", "US");
		PxOrderItem.newPrintItem(sm_cDb, cOrder.getId(), "P1", 100);
		return cOrder;
	}

	static PxOrder reread(PxOrder cOrder) throws Exception
	{
		return PxOrder.getOrderByOrderID(sm_cDb, cOrder.getId());
	}

	static PxOrderItem item(PxOrder cOrder) throws Exception
	{
		return (PxOrderItem)PxOrderItem.getItemsByOrderID(sm_cDb, cOrder.getId()).elementAt(0);
	}

	static PxTestSite.Answer admin(String strQuery, String strUser) throws Exception
	{
		return sm_cSite.request("OrderAdmin.psp?" + strQuery, null, strUser + ":" + strUser);
	}

	static String page(String strQuery) throws Exception
	{
		PxTestSite.Answer cAnswer = admin(strQuery, "admin");
		assertEquals(cAnswer.body(), 200, cAnswer.m_iCode);
		return cAnswer.body();
	}

	static String error(String strQuery, String strUser) throws Exception
	{
		PxTestSite.Answer cAnswer = admin(strQuery, strUser);
		assertEquals(500, cAnswer.m_iCode);
		return cAnswer.body();
	}

	@Test
	public void menuNeedsARole() throws Exception
	{
		assertTrue(admin("", "viewer").body().contains("Cmd\" value=\"ReviewOrders"));
		assertEquals(401, sm_cSite.get("OrderAdmin.psp").m_iCode);
		assertEquals(401, sm_cSite.request("OrderAdmin.psp", null, "admin:wrong").m_iCode);
		assertEquals(403, sm_cSite.request("ConvertDB18To19.psp", null, "support:support").m_iCode);
	}

	@Test
	public void showOrderDetail() throws Exception
	{
		PxOrder cOrder = newOrder(10);
		PxTestSite.Answer cAnswer = admin("Cmd=ShowOrderDetail&ID=" + cOrder.getId(), "viewer");
		assertTrue(cAnswer.body().contains("Order " + cOrder.getId()));
		assertTrue(cAnswer.body().contains("Springfield"));
		assertTrue(cAnswer.body().contains("ID=P1&"));
		assertTrue(page("Cmd=ShowOrderDetail&ID=nosuch").startsWith("Invalid Order ID: nosuch"));
	}

	@Test
	public void reviewOrders() throws Exception
	{
		PxOrder cSent = newOrder(42);
		PxOrderItem cItem = item(cSent);
		cItem.m_strFulfillerOrderId = "LAB42-" + cSent.getId();
		cItem.update();
		PxOrder cNew = newOrder(10);
		String strPage = page("Cmd=ReviewOrders&Stat=-1");
		assertTrue(strPage.contains(">" + cNew.getId() + "<"));
		assertTrue(strPage.contains("<td>LAB42-" + cSent.getId() + "</td>"));
		assertEquals("LAB42-" + cSent.getId(), reread(cSent).m_strFulfillerOrderId);

		strPage = page("Cmd=ReviewOrders&Stat=42&OrderIdType=Fulfiller&OrderIdQuery=LAB42-*");
		assertTrue(strPage.contains(">" + cSent.getId() + "<"));
		assertFalse(strPage.contains(cNew.getId()));
		assertTrue(page("Cmd=ReviewOrders&Stat=10&ID=" + cNew.getId()).contains(">" + cNew.getId() + "<"));
		String strLongAgo = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(0));
		assertFalse(page("Cmd=ReviewOrders&Stat=10&StartDate=" + strLongAgo + "&EndDate=" + strLongAgo)
			.contains(cNew.getId()));
		assertEquals("Invalid order status: 7", error("Cmd=ReviewOrders&Stat=7", "admin"));
	}

	@Test
	public void reviewOrderImages() throws Exception
	{
		PxOrder cOrder = newOrder(30);
		File cLab = new File(sm_cOrderDir, cOrder.getId() + "/lab");
		cLab.mkdirs();
		Files.copy(new File("src/main/webapp/users/sample/Beach.jpg").toPath(), new File(cLab, "Beach.jpg").toPath());
		new File(cLab, "Beach.thm").createNewFile();
		cOrder.m_strRenderPath = cLab.getParent() + "/";
		cOrder.update();
		try {
			String strPage = page("Cmd=ReviewOrderImages&ID=" + cOrder.getId());
			assertTrue(strPage.contains("lab (1 images)"));
			assertFalse(strPage.contains("Beach.thm"));
			String strThumb = strPage.substring(strPage.indexOf("<img src=\"") + 10);
			strThumb = strThumb.substring(0, strThumb.indexOf('"'));
			assertTrue(strThumb.contains("ImageSite.psp?Cmd=GetDirImage&Dir=Order/" + cOrder.getId() + "/lab&XImage=Beach.jpg"));
			assertEquals("image/jpeg", sm_cSite.get(strThumb).m_strContentType);
		} finally {
			PxUtility.deleteFileTree(cLab.getParentFile());
		}
		assertTrue(error("Cmd=ReviewOrderImages&ID=" + newOrder(20).getId(), "admin").endsWith("has not been rendered yet"));
		assertTrue(error("Cmd=ReviewOrderImages&ID=" + newOrder(9999).getId(), "admin").endsWith("has been cancelled"));
	}

	@Test
	public void reviewOrderError() throws Exception
	{
		PxOrder cOrder = newOrder(45);
		cOrder.m_strExceptionTrace = "The lab refused the order";
		cOrder.update();
		assertTrue(page("Cmd=ReviewOrderError&ID=" + cOrder.getId()).contains("<pre>The lab refused the order</pre>"));
		assertTrue(error("Cmd=ReviewOrderError&ID=" + newOrder(40).getId(), "admin").endsWith("has no errors"));
	}

	@Test
	public void updateOrderStatus() throws Exception
	{
		PxOrder cOrder = newOrder(10);
		PxTestSite.Answer cAnswer = admin("Cmd=UpdateOrderStatus&Stat=20&ID=" + cOrder.getId()
			+ "&ZZHandler=OrderAdmin.psp&ZZCmd=ReviewOrders&ZZStat=-1", "support");
		assertEquals(302, cAnswer.m_iCode);
		assertTrue(cAnswer.m_strLocation.endsWith("OrderAdmin.psp?Cmd=ReviewOrders&Stat=-1"));
		assertEquals(20, reread(cOrder).m_iStatus);
		admin("Cmd=UpdateOrderStatus&Stat=7&ID=" + cOrder.getId(), "admin");
		assertEquals(20, reread(cOrder).m_iStatus);
	}

	@Test
	public void viewerCannotChangeTheStatus() throws Exception
	{
		PxOrder cOrder = newOrder(10);
		assertTrue(error("Cmd=UpdateOrderStatus&Stat=9999&ID=" + cOrder.getId(), "viewer").startsWith("Users in the viewer role"));
		assertTrue(error("Cmd=AdvanceAllOrders&WithStatus=10&ToStatus=20", "viewer").startsWith("Users in the viewer role"));
		assertEquals(10, reread(cOrder).m_iStatus);
	}

	@Test
	public void cancelOrder() throws Exception
	{
		// a sent order whose items never went out: nothing for the lab to cancel
		PxOrder cOrder = newOrder(50);
		assertEquals("OK", page("Cmd=UpdateOrderStatus&Stat=9999&ID=" + cOrder.getId()));
		assertEquals(9999, reread(cOrder).m_iStatus);
		assertTrue(reread(cOrder).m_dateComplete != null);

		// with credit cards on, a charged order that was never charged or is refused already
		cOrder = newOrder(10);
		cOrder.m_iSubTotal100 = 1995;
		cOrder.update();
		assertTrue(page("Cmd=UpdateOrderStatus&Stat=9999&ID=" + cOrder.getId()).contains("never charged"));
		assertEquals(9999, reread(cOrder).m_iStatus);
		cOrder = newOrder(10);
		cOrder.m_iSubTotal100 = 1995;
		cOrder.m_strReferenceNumber = "R1";
		cOrder.m_strCreditReferenceNumber = "C1";
		cOrder.update();
		assertTrue(page("Cmd=UpdateOrderStatus&Stat=9999&ID=" + cOrder.getId()).contains("refunded already"));
	}

	@Test
	public void approvalPushesAlbumsToASeparateCoreServer() throws Exception
	{
		// a second site on the same database, whose core server is the first one
		PxTestSite cShop = PxTestSite.start(DB, "telvefen.services=", "telvefen.site.coreServerBaseUrl=" + sm_cSite.m_strBaseUrl);
		try {
			PxOrder cOrder = newOrder(10);
			PxOrderItem cItem = PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), "ALB1", 1, 9110);
			PxTestSite.Answer cAnswer = cShop.request("OrderAdmin.psp?Cmd=UpdateOrderStatus&Stat=20&ID=" + cOrder.getId(), null, "admin:admin");
			assertEquals("OK", cAnswer.body());
			assertTrue(PxOrderItem.getItemByID(sm_cDb, cItem.getId()).m_strFulfillerOrderId.length() > 0);

			cOrder = newOrder(10);
			PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), "NOSUCH", 1, 9110);
			assertTrue(cShop.request("OrderAdmin.psp?Cmd=UpdateOrderStatus&Stat=20&ID=" + cOrder.getId(), null, "admin:admin")
				.body().startsWith("Error return from DoAlbumFulfillment = 1(Unknown album NOSUCH"));

			// shipped to a company with an ampersand
			cOrder = newOrder(10);
			cOrder.m_strShipToCompany = "Smith & Sons";
			cOrder.update();
			PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), "ALB1", 1, 9110);
			assertEquals("OK", cShop.request("OrderAdmin.psp?Cmd=UpdateOrderStatus&Stat=20&ID=" + cOrder.getId(), null, "admin:admin").body());
		} finally {
			cShop.stop();
		}
	}

	@Test
	public void advanceAllOrders() throws Exception
	{
		PxOrder cOrder = newOrder(43);
		PxOrder cOther = newOrder(43);
		page("Cmd=AdvanceAllOrders&WithStatus=43&ToStatus=41");
		assertEquals(43, reread(cOrder).m_iStatus);
		assertEquals(302, admin("Cmd=AdvanceAllOrders&WithStatus=43&ToStatus=44&ZZHandler=OrderAdmin.psp", "admin").m_iCode);
		assertEquals(44, reread(cOrder).m_iStatus);
		assertEquals(44, reread(cOther).m_iStatus);
	}

	@Test
	public void generateReport() throws Exception
	{
		PxOrder cOrder = newOrder(50);
		PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), "ALB1", 1, 9110);
		cOrder.m_dateSent = new Timestamp(System.currentTimeMillis());
		cOrder.update();
		String strToday = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
		String strPage = page("Cmd=GenerateReport&Start=" + strToday + "&End=" + strToday);
		assertTrue(strPage.contains(">" + cOrder.getId() + "</A>"));
		assertTrue(strPage.contains("<TD>ALBUM</TD>\n  <TD>29.95</TD>\n  <TD>7.95</TD>"));
		assertTrue(strPage.contains("<TD><B>29.95</B></TD>\n  <TD><B>7.95</B></TD>"));
		assertTrue(page("Cmd=GenerateReport&Start=soon").contains("<FONT COLOR=\"red\">"));
	}

	@Test
	public void reportEscapesTheUserId() throws Exception
	{
		PxOrder cOrder = newOrder(50);
		cOrder.m_strUserId = "o'brien";
		cOrder.m_dateSent = new Timestamp(System.currentTimeMillis());
		cOrder.update();
		String strToday = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
		String strPage = page("Cmd=GenerateReport&Start=" + strToday);
		assertTrue(strPage.contains("ShowOrder('o\\u0027brien','" + cOrder.getId() + "')"));
		assertTrue(strPage.contains("<TD>o&#39;brien</TD>"));
	}

	@Test
	public void promotionsAndRules() throws Exception
	{
		String strPage = page("Cmd=ManagePromotions");
		assertTrue(strPage.contains("BPIX,DEFAULT"));
		assertTrue(strPage.contains("State=CA&TaxRate=7.250"));
		String astrUpdates[] = { "UpdatePromotion&PartnerCode=BPIX&PromotionCode=FALL&PriceRulesID=1&ShipRulesID=1&UseCount=3&ExpireDate=11/30/31",
			"UpdateTaxRate&State=or&TaxRate=1.5", "UpdateTaxRate&State=OR&TaxRate=2.5",
			"UpdatePriceRule&RuleID=7&BasePrice=9.95&BasePages=10&AdditionalPagePrice=1&LaminationPrice=2&SlipCasePrice=3&LeatherPrice=4&AdditionalBookDiscount=0",
			"UpdateShipRule&RuleID=7&ShippingMethod=STD&FirstBookPrice=1.50&AdditionalBookPrice=0.50" };
		for (int i=0; i<astrUpdates.length; ++i) {
			PxTestSite.Answer cAnswer = admin("Cmd=" + astrUpdates[i] + "&ZZHandler=OrderAdmin.psp&ZZCmd=ManagePromotions", "admin");
			assertTrue(cAnswer.m_strLocation.endsWith("OrderAdmin.psp?Cmd=ManagePromotions"));
		}
		strPage = page("Cmd=ManagePromotions");
		assertTrue(strPage.contains("PromotionCode=FALL&PriceRulesID=1&ShipRulesID=1&UseCount=3&ExpireDate=November 30, 2031"));
		assertTrue(strPage.contains("State=OR&TaxRate=2.500"));
		assertTrue(strPage.contains("RuleID=7&BasePrice=9.95&BasePages=10"));
		assertTrue(strPage.contains("RuleID=7&ShippingMethod=STD&FirstBookPrice=1.50"));

		page("Cmd=DeletePromotion&PartnerCode=BPIX&PromotionCode=FALL");
		page("Cmd=DeleteTaxRate&State=OR");
		page("Cmd=DeletePriceRule&RuleID=7");
		page("Cmd=DeleteShipRule&RuleID=7&ShippingMethod=STD");
		strPage = page("Cmd=ManagePromotions");
		assertFalse(strPage.contains("FALL") || strPage.contains("State=OR") || strPage.contains("RuleID=7"));

		assertTrue(error("Cmd=DeletePromotion&PartnerCode=BPIX", "admin").startsWith("PartnerCode and PromotionCode are required"));
		assertTrue(error("Cmd=DeleteTaxRate", "admin").startsWith("State paramater is required"));
		assertTrue(error("Cmd=DeletePriceRule", "admin").startsWith("RuleID paramater is required"));
		assertTrue(error("Cmd=DeleteShipRule", "admin").startsWith("RuleID and ShippingMethod"));
	}

	@Test
	public void orderReprint() throws Exception
	{
		PxOrder cOrder = newOrder(60);
		PxOrderItem cItem = item(cOrder);
		cItem.m_iStatus = 60;
		cItem.m_strFulfillerOrderId = "LAB_77";
		cItem.m_strTrackingNumber = "T1";
		cItem.update();
		assertTrue(page("Cmd=OrderReprint&ID=" + cOrder.getId()).contains("value=\"PostOrderReprint\""));
		assertTrue(page("Cmd=PostOrderReprint&Code=TORN&ID=" + cOrder.getId()).contains("window.opener"));
		cOrder = reread(cOrder);
		assertEquals(20, cOrder.m_iStatus);
		assertEquals("REPRINT,TORN", cOrder.m_strComments);
		cItem = item(cOrder);
		assertEquals(0, cItem.m_iStatus);
		assertEquals(null, cItem.m_strTrackingNumber);
		Vector vStatus = PxOrderItemStatus.getOrderItemStatus(sm_cDb, cItem.getId());
		assertEquals(4, ((PxOrderItemStatus)vStatus.lastElement()).m_iStatus);
		assertEquals("77 (TORN)", ((PxOrderItemStatus)vStatus.lastElement()).m_strComment);

		assertTrue(error("Cmd=OrderReprint&ID=" + cOrder.getId(), "support").startsWith("Only users in the admin role"));
		assertTrue(error("Cmd=PostOrderReprint&ID=" + cOrder.getId(), "support").startsWith("Only users in the admin role"));
		assertEquals("Missing Code parameter", error("Cmd=PostOrderReprint&ID=" + cOrder.getId(), "admin"));
	}

	@Test
	public void modifyAndUpdateShipping() throws Exception
	{
		PxOrder cOrder = newOrder(10);
		assertTrue(page("Cmd=ModifyShipping&ID=" + cOrder.getId()).contains("name=\"City\" value=\"Springfield\""));
		PxTestSite.Answer cAnswer = admin("Cmd=UpdateShipping&ID=" + cOrder.getId()
			+ "&Method=XPRS&City=Portland&State=OR&Zip=97201", "support");
		assertTrue(cAnswer.m_strLocation.endsWith("OrderAdmin.psp?Cmd=ShowOrderDetail&ID=" + cOrder.getId()));
		cOrder = reread(cOrder);
		assertEquals("Portland", cOrder.m_strShipToCity);
		assertEquals("XPRS", cOrder.m_strShippingMethod);
		assertEquals("Invalid FedEx shipping address specified",
			error("Cmd=UpdateShipping&ID=" + cOrder.getId() + "&City=Salem&Zip=9720", "admin"));
		assertEquals("Portland", reread(cOrder).m_strShipToCity);
	}
}
