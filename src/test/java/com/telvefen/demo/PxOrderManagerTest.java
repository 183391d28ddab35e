/*
 * Exercises order rendering, transmitting and status updates by sending admin commands to a
 * running test site, then reading the order rows back from the same in-memory H2 database through
 * a second connection. Each test builds orders with newOrder, moves them between statuses with
 * setStatus, and checks both the database and the files written under the site's data folder and
 * the temporary lab folder. One site, one database and one lab folder serve the whole class, so an
 * order left at a status that an All command picks up would be processed again by later tests.
 * renderRefusals parks its leftovers at 9999 to avoid that.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxLabFulfiller;
import com.telvefen.core.PxPathMapper;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUtility;

/**
 * Rendering, transmitting and finishing orders from the admin page (OrderAdmin.psp), through
 * PxOrderManager and the print lab stand-in, on orders made in the site's database
 */
public class PxOrderManagerTest
{
	static PxTestSite sm_cSite;
	static Connection sm_cDb;
	static File sm_cLab;

	/**
	 * Runs once before any test. Both URLs name the same H2 in-memory database, and
	 * DB_CLOSE_DELAY=-1 keeps it alive between connections, so the test connection sees what the
	 * site commits.
	 */
	@BeforeClass
	public static void startSite() throws Exception
	{
		// The temporary folder is handed to the site as the LAB fulfiller's folder. Transmitted
		// orders and lab answers are read from it.
		sm_cLab = Files.createTempDirectory("lab").toFile();
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:fulfil;DB_CLOSE_DELAY=-1",
			"telvefen.site.fulfiller.LAB.folder=" + sm_cLab);
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:fulfil", "sa", "");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	/**
	 * An order at iStatus holding the sample album (110) and a print of strPage (a card page,
	 * 301), or no items when strPage is null
	 */
	static String newOrder(Connection cDb, int iStatus, String strPage) throws Exception
	{
		// Only the ID is returned, so callers always re-read the order through order() rather than
		// keep this object.
		PxOrder cOrder = PxOrder.newOrderWithEverythingToGo(cDb, "ann", 0, "555-0100",
			"Ann", "", "Lee", "", "1 Elm St", "", "Springfield", "IL", "62701", "US");
		// With a null page the order has no items, which is how the "Order is empty" refusals are
		// produced.
		if (null != strPage) {
			PxOrderItem.newAlbumItem(cDb, cOrder.getId(), "SAMPLEALBUM1", 1, 110);
			PxOrderItem.newPrintItem(cDb, cOrder.getId(), strPage, 301);
		}
		// the status last, when the services may take the order
		cOrder.m_iStatus = iStatus;
		cOrder.update();
		return cOrder.getId();
	}

	static PxOrder order(String strId) throws Exception
	{
		// Reads through the test's own connection, so every assertion sees the row as the site
		// last wrote it.
		return PxOrder.getOrderByOrderID(sm_cDb, strId);
	}

	/**
	 * Read, change, write. It lets a test put an order at a status no admin command here sets,
	 * such as 40 before a transmit.
	 */
	static void setStatus(String strId, int iStatus) throws Exception
	{
		PxOrder cOrder = order(strId);
		cOrder.m_iStatus = iStatus;
		cOrder.update();
	}

	static PxTestSite.Answer admin(String strQuery) throws Exception
	{
		// The rest of the query string is appended after Cmd as given, so callers pass
		// "Name&ID=..." and must URL-encode values themselves.
		return sm_cSite.request("OrderAdmin.psp?Cmd=" + strQuery, null, "admin:admin");
	}

	static void write(File cFile, String strText) throws Exception
	{
		// Overwrites any earlier content, so each lab answer replaces the previous one rather than
		// adding to it.
		FileWriter cOut = new FileWriter(cFile);
		cOut.write(strText);
		cOut.close();
	}

	@Test
	public void renderOrder() throws Exception
	{
		// a framed print and a calendar (a short first page, a full page split in two) join them
		String strId = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		// The session and the calendar album (product 805) are inserted directly, because no
		// helper makes them.
		sm_cDb.createStatement().execute("insert into PxSession (SessionID) values ('FS1');"
			+ "insert into PxAlbum (AlbumID,UserID,ProductID) values ('CAL1','1',805)");
		// Page 1 is twice as tall as page 0 (2200 against 1100 at the same width). The test
		// expects it rendered as two files, CALP2_1 and CALP2_2, while page 0 stays one file.
		PreparedStatement cStmt = sm_cDb.prepareStatement("insert into PxPrintPage "
			+ "(PrintPageID,RefID,PageNumber,LayoutXML) values ('CALP1','CAL1',0,?), ('CALP2','CAL1',1,?)");
		cStmt.setString(1, "<PrintPageInfo NumItems=\"0\" PageWidth=\"1700\" PageHeight=\"1100\"/>");
		cStmt.setString(2, "<PrintPageInfo NumItems=\"0\" PageWidth=\"1700\" PageHeight=\"2200\"/>");
		cStmt.execute();
		// The framed print of session FS1 is expected to render as FFS1.jpg.
		PxOrderItem.newFramedPrintItem(sm_cDb, strId, "FS1", 901);
		PxOrderItem.newAlbumItem(sm_cDb, strId, "CAL1", 1, 805);

		// The ZZ parameters name the page, command and ID to redirect to after rendering, which
		// the 302 and its Location check.
		PxTestSite.Answer cAnswer = sm_cSite.request("OrderAdmin.psp?Cmd=RenderOrder&ID=" + strId
			+ "&ZZHandler=OrderAdmin.psp&ZZCmd=ShowOrderDetail&ZZID=" + strId, null, "admin:admin");
		assertEquals(302, cAnswer.m_iCode);
		assertTrue(cAnswer.m_strLocation.endsWith("OrderAdmin.psp?Cmd=ShowOrderDetail&ID=" + strId));
		PxOrder cOrder = order(strId);
		assertEquals(30, cOrder.m_iStatus);
		File cDir = new File(cOrder.m_strRenderPath, "LAB");
		// The render path is the site data folder plus Order/<order ID>, and each fulfiller gets
		// its own subfolder, here LAB.
		assertEquals(new File(sm_cSite.m_cDataDir, "Order/" + strId).getPath(), new File(cOrder.m_strRenderPath).getPath());
		// Three sample album pages, the card page, the framed print, calendar page 0 and the two
		// halves of calendar page 1 make 8 files. The count check below makes sure nothing extra
		// was written.
		String astrFiles[] = { "SAMPLEPAGE00", "SAMPLEPAGE01", "SAMPLEPAGE02", "SAMPLECARDP0", "FFS1",
			"CALP1", "CALP2_1", "CALP2_2" };
		for (int i=0; i<astrFiles.length; ++i)
			assertTrue(astrFiles[i], new File(cDir, astrFiles[i] + ".jpg").isFile());
		assertEquals(8, cDir.list().length);
		// the card page at 100 pixels per inch of its 5 x 7 in product
		assertEquals(500, ImageIO.read(new File(cDir, "SAMPLECARDP0.jpg")).getWidth());
		Vector vItems = PxOrderItem.getItemsByOrderID(sm_cDb, strId);
		for (int i=0; i<vItems.size(); ++i) {
			// Rendering leaves every item's first history entry at status 5.
			Vector vHistory = PxOrderItemStatus.getOrderItemStatus(sm_cDb, ((PxOrderItem)vItems.elementAt(i)).getId());
			assertEquals(5, ((PxOrderItemStatus)vHistory.elementAt(0)).m_iStatus);
		}
	}

	@Test
	public void renderAllOrders() throws Exception
	{
		String strA = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		String strB = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		// At status 10 the order is not approved, so RenderAllOrders must leave it alone.
		String strSubmitted = newOrder(sm_cDb, 10, "SAMPLECARDP0");
		assertEquals("OK", admin("RenderAllOrders").body());
		assertEquals(30, order(strA).m_iStatus);
		assertEquals(30, order(strB).m_iStatus);
		assertEquals(10, order(strSubmitted).m_iStatus);
		assertTrue(new File(order(strB).m_strRenderPath, "LAB/SAMPLEPAGE00.jpg").isFile());
	}

	@Test
	public void renderRefusals() throws Exception
	{
		String strSubmitted = newOrder(sm_cDb, 10, "SAMPLECARDP0");
		// A refused render answers 500 with the reason at the start of the body.
		PxTestSite.Answer cAnswer = admin("RenderOrder&ID=" + strSubmitted);
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body().startsWith("Order is not approved"));
		String strRendered = newOrder(sm_cDb, 30, "SAMPLECARDP0");
		assertTrue(admin("RenderOrder&ID=" + strRendered).body().startsWith("Order is already rendered"));
		String strEmpty = newOrder(sm_cDb, 20, null);
		assertTrue(admin("RenderOrder&ID=" + strEmpty).body().startsWith("Order is empty"));
		// An empty order is refused without its status changing, so it stays approved at 20.
		assertEquals(20, order(strEmpty).m_iStatus);
		// a page that is gone: refused, and the order stays approved
		String strBroken = newOrder(sm_cDb, 20, "NOSUCHPAGE");
		assertTrue(admin("RenderOrder&ID=" + strBroken).body().startsWith("Invalid print page ID"));
		assertEquals(20, order(strBroken).m_iStatus);
		// no approved order left for RenderAllOrders
		setStatus(strEmpty, 9999);
		setStatus(strBroken, 9999);
	}

	@Test
	public void transmitOrder() throws Exception
	{
		String strId = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		admin("RenderOrder&ID=" + strId);
		// Rendering leaves 30, but transmitRefusals shows that 30 is refused as not ready to send,
		// so the order is moved to 40 first.
		setStatus(strId, 40);
		assertEquals("OK", admin("TransmitOrder&ID=" + strId).body());
		PxOrder cOrder = order(strId);
		assertEquals(50, cOrder.m_iStatus);
		assertNotNull(cOrder.m_dateSent);
		// Exactly one log entry with the text "OTR," plus the order ID must be written for the
		// transmit.
		PreparedStatement cLog = sm_cDb.prepareStatement("select count(*) from PxLogEntry where LogText=?");
		cLog.setString(1, "OTR," + strId);
		ResultSet cRs = cLog.executeQuery();
		cRs.next();
		assertEquals(1, cRs.getInt(1));
		// the lab has the order's files and the IDs of the items sent
		File cLabOrder = new File(sm_cLab, strId);
		assertTrue(new File(cLabOrder, "SAMPLEPAGE02.jpg").isFile());
		Vector vItems = PxOrderItem.getItemsByOrderID(sm_cDb, strId);
		String strItems = PxUtility.readWholeFile(new File(cLabOrder, "items.txt").getPath());
		for (int i=0; i<vItems.size(); ++i) {
			PxOrderItem cItem = (PxOrderItem)vItems.elementAt(i);
			// After sending, each item is at 10 and carries the lab's order ID, "LAB-" plus the
			// order ID.
			assertEquals(10, cItem.m_iStatus);
			assertEquals("LAB-" + strId, cItem.m_strFulfillerOrderId);
			// items.txt lists each item ID followed by a newline.
			assertTrue(strItems.contains(cItem.getId() + "\n"));
		}

		// A second transmit of the same order is refused.
		assertTrue(admin("TransmitOrder&ID=" + strId).body().startsWith("Order is already transmitted"));
	}

	@Test
	public void transmitAllOrders() throws Exception
	{
		String strA = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		String strB = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		// Both orders go from 20 to 30 in one call, then are moved to 40 so TransmitAllOrders
		// takes them.
		admin("RenderAllOrders");
		setStatus(strA, 40);
		setStatus(strB, 40);
		assertEquals("OK", admin("TransmitAllOrders").body());
		assertEquals(50, order(strA).m_iStatus);
		assertEquals(50, order(strB).m_iStatus);
		assertTrue(new File(sm_cLab, strB + "/SAMPLECARDP0.jpg").isFile());
	}

	@Test
	public void transmitRefusals() throws Exception
	{
		String strRendered = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		admin("RenderOrder&ID=" + strRendered);
		// A rendered order still at 30 is refused with a 500.
		PxTestSite.Answer cAnswer = admin("TransmitOrder&ID=" + strRendered);
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body().startsWith("Order is not ready to send"));
		// ready, but never rendered: no folder to send
		String strNotRendered = newOrder(sm_cDb, 40, "SAMPLECARDP0");
		// At 40 but with no render folder, the transmit fails as empty and the status stays at 40.
		assertTrue(admin("TransmitOrder&ID=" + strNotRendered).body().startsWith("Order is empty"));
		assertEquals(40, order(strNotRendered).m_iStatus);
	}

	/** An order sent to the lab; its items */
	static Vector sentOrder(String astrId[]) throws Exception
	{
		// The ID comes back through the one-element array, since the items are the return value.
		// With newOrder's page both an album item and a print item exist.
		astrId[0] = newOrder(sm_cDb, 20, "SAMPLECARDP0");
		admin("RenderOrder&ID=" + astrId[0]);
		setStatus(astrId[0], 40);
		admin("TransmitOrder&ID=" + astrId[0]);
		return PxOrderItem.getItemsByOrderID(sm_cDb, astrId[0]);
	}

	@Test
	public void updateFulfillmentStatus() throws Exception
	{
		String astrId[] = new String[1];
		Vector vItems = sentOrder(astrId);
		String strId = astrId[0];
		String strFirst = ((PxOrderItem)vItems.elementAt(0)).getId();
		String strSecond = ((PxOrderItem)vItems.elementAt(1)).getId();
		// no answer yet; then the lab has printed both: the order stays sent
		assertEquals("OK", admin("UpdateFulfillmentStatus").body());
		// A single status with no item keys applies to the whole order.
		write(new File(sm_cLab, strId + "/answer.properties"), "status=40\n");
		// Running the update twice over the same answer must still leave three history entries,
		// the last at 40.
		admin("UpdateFulfillmentStatus");
		admin("UpdateFulfillmentStatus");
		assertEquals(50, order(strId).m_iStatus);
		Vector vHistory = PxOrderItemStatus.getOrderItemStatus(sm_cDb, strFirst);
		assertEquals(3, vHistory.size());
		assertEquals(40, ((PxOrderItemStatus)vHistory.lastElement()).m_iStatus);
		// one item shipped, the other without a tracking number: still sent
		write(new File(sm_cLab, strId + "/answer.properties"), "status=60\nshipper=UPS\n"
			+ strFirst + ".tracking=1Z001\n");
		admin("UpdateFulfillmentStatus");
		// The order stays at 50 because the second item has no tracking number yet.
		assertEquals(50, order(strId).m_iStatus);
		PxOrderItem cFirst = PxOrderItem.getItemByID(sm_cDb, strFirst);
		assertEquals(60, cFirst.m_iStatus);
		assertEquals("1Z001", cFirst.m_strTrackingNumber);
		assertEquals("UPS", cFirst.m_strShipper);
		// the other's tracking number comes too: the order completes
		write(new File(sm_cLab, strId + "/answer.properties"), "status=60\nshipper=UPS\n"
			+ strSecond + ".tracking=1Z002\n");
		admin("UpdateFulfillmentStatus");
		PxOrder cOrder = order(strId);
		assertEquals(60, cOrder.m_iStatus);
		assertNotNull(cOrder.m_dateComplete);
		assertEquals("1Z002", PxOrderItem.getItemByID(sm_cDb, strSecond).m_strTrackingNumber);
	}

	@Test
	public void shippingChangeAndCancelReachTheLab() throws Exception
	{
		String astrId[] = new String[1];
		Vector vItems = sentOrder(astrId);
		String strId = astrId[0];
		// Plus signs in the query are decoded to spaces, which is why shipping.txt must show "9
		// Oak Ave".
		PxTestSite.Answer cAnswer = admin("UpdateShipping&ID=" + strId + "&Method=EXP&First=Ann"
			+ "&Last=Lee&Address1=9+Oak+Ave&City=Dallas&State=TX&Zip=75201&Country=US"
			+ "&Email=ann@example.com&Phone=555-0100");
		// UpdateShipping answers with a redirect.
		assertEquals(302, cAnswer.m_iCode);
		// shipping.txt holds "Name: value" lines, one per field. Address2 is written even when
		// empty.
		String strShipping = PxUtility.readWholeFile(new File(sm_cLab, strId + "/shipping.txt").getPath());
		assertTrue(strShipping, strShipping.contains("ShipMethod: EXP\n"));
		assertTrue(strShipping, strShipping.contains("Address1: 9 Oak Ave\nAddress2: \nCity: Dallas\n"));

		// Setting 9999 through UpdateOrderStatus makes the lab receive cancel.txt, which lists the
		// item IDs one per line in item order.
		admin("UpdateOrderStatus&ID=" + strId + "&Stat=9999");
		assertEquals(9999, order(strId).m_iStatus);
		assertEquals(((PxOrderItem)vItems.elementAt(0)).getId() + "\n" + ((PxOrderItem)vItems.elementAt(1)).getId() + "\n",
			PxUtility.readWholeFile(new File(sm_cLab, strId + "/cancel.txt").getPath()));
	}

	/**
	 * Drops every message, for calls that need a logger but where output is not checked.
	 */
	static PxUtility.Logger sm_cLogger = new PxUtility.Logger() {
		public void log(int iLevel, String strMessage) {}
		public void log(int iLevel, String strMessage, Throwable cEx) {}
	};

	/** A lab that reads its folder under the prefix as given */
	public static class PxPlainLab extends PxLabFulfiller
	{
		/**
		 * Only the connection and the folder are set. The folder comes from the property base
		 * followed by "folder".
		 */
		public void init(Connection cDb, PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger,
				String strPropBase, Properties cProps) throws Exception
		{
			m_cDb = cDb;
			m_cFolder = new File(cProps.getProperty(strPropBase + "folder"));
		}
	}

	@Test
	public void fulfillerReadsItsSettings() throws Exception
	{
		String astrId[] = new String[1];
		sentOrder(astrId);
		// The answer has a single unqualified tracking key, and the order must still complete with
		// it.
		write(new File(sm_cLab, astrId[0] + "/answer.properties"), "status=60\ntracking=1Z004\n");
		Properties cProps = new Properties();
		// The fulfiller class is chosen by the class name stored under the LAB key, so PxPlainLab
		// replaces the default one.
		cProps.setProperty("telvefen.site.fulfiller.LAB", PxPlainLab.class.getName());
		cProps.setProperty("telvefen.site.fulfiller.LAB.folder", sm_cLab.getPath());
		// The static call builds the fulfiller from cProps, not from the site's settings.
		PxOrderManager.updateFulfillmentStatus(order(astrId[0]), sm_cDb, cProps, sm_cLogger, null);
		assertEquals(60, order(astrId[0]).m_iStatus);
	}

	@Test
	public void deleteOneHistoryEntry() throws Exception
	{
		// Both entries share the item and the status and differ only in time. Deleting the later
		// one must remove that entry alone, leaving the one at 1000000 ms.
		PxOrderItemStatus.addStatusUpdate(sm_cDb, "ITEMH", 40, new Timestamp(1000000));
		PxOrderItemStatus cLater = PxOrderItemStatus.addStatusUpdate(sm_cDb, "ITEMH", 40, new Timestamp(2000000));
		cLater.delete();
		Vector vHistory = PxOrderItemStatus.getOrderItemStatus(sm_cDb, "ITEMH");
		assertEquals(1, vHistory.size());
		assertEquals(1000000, ((PxOrderItemStatus)vHistory.elementAt(0)).m_tsUpdateTime.getTime());
	}

	@Test
	public void albumPagesOfOtherFulfillers() throws Exception
	{
		// the layouts handed to the imaging engine
		final Vector vXML = new Vector();
		// GetPrintPage is overridden to record the layout XML it is given and return no image
		// bytes, so the test inspects layouts without any real imaging.
		PxOrderManager cManager = new PxOrderManager(sm_cDb, new PxImageSupport(new PxPathMapper(
				sm_cSite.m_cDataDir.getPath(), new Properties())), null, null, sm_cLogger, new Properties()) {
			protected byte[] GetPrintPage(String strFontsDir, String strPageXML, int iWidth, int iHeight,
					int iLeft, int iTop, int iRight, int iBottom, String strCacheFile, String strRenderType,
					int iRenderQuality, String strRenderOpts) {
				vXML.addElement(strPageXML);
				return new byte[0];
			}
		};
		String strOut = sm_cSite.m_cDataDir.getPath() + "/";
		PxPrintProduct cProduct = PxPrintProduct.getPrintProductByPrintProductID(sm_cDb, 110);
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(sm_cDb, "SAMPLEALBUM1");
		Vector vPages = PxPrintPage.getPrintPagesByRefID(sm_cDb, "SAMPLEALBUM1");
		// a lab that puts the number on the left half: it starts there, left-justified
		cManager.RenderAlbumPage(strOut, "SAMPLEPAGE01", cProduct, cAlbum, 1, 0, null, new PxLabFulfiller() {
			public Point getPageNumberLocation(PxPrintProduct cP, PxAlbum cA, int iPage) {
				return new Point(200, 1600);
			}
		}, vPages);
		String strXML = (String)vXML.lastElement();
		assertTrue(strXML, strXML.contains("<PrintItem Left=\"200\" Top=\"1600\" Right=\"300\""));
		assertTrue(strXML, strXML.contains("Justification=\"0\""));
		// a fulfiller of the old interface (RenderAlbum passes none): the cover renders as it is
		cManager.RenderAlbumPage(strOut, "SAMPLEPAGE00", cProduct, cAlbum, 0, 0, null, null, vPages);
		assertEquals(PxPrintPage.getPrintPageByPrintPageID(sm_cDb, "SAMPLEPAGE00").getLayoutXML(), vXML.lastElement());
	}
}
