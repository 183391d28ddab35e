/*
 * Calls PxDemoSubmitOrderHandler directly, as the uploading program does, against the in-memory
 * database of a running site. startSite writes a properties file naming the user folder, the
 * upload location and that database, hands its path to setContext, and then seeds users and
 * folders, so every test shares one handler and its state. One test follows the whole path:
 * authenticate, map an image reference to a file, copy the upload, hand it over, add two albums to
 * one cart, finalize it, and see the order on the site's pages. The other checks the refusals.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.api.JPxSubmitOrderHandler;
import com.telvefen.core.PxUtility;

/**
 * PxDemoSubmitOrderHandler called as the uploading program calls it, on the database of a
 * running site: users ann (with a folder), carl (without one) and a folder dora without a user
 */
public class PxDemoSubmitOrderHandlerTest
{
	static PxTestSite sm_cSite;
	static PxDemoSubmitOrderHandler sm_cHandler;
	static File sm_cUsers;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:submitorder;DB_CLOSE_DELAY=-1");
		// Holds one subfolder per user; mapped image paths are expected to fall inside it.
		sm_cUsers = new File(sm_cSite.m_cDataDir, "users");
		File cProps = new File(sm_cSite.m_cDataDir, "submit.properties");
		// ConnectionString names the site's own in-memory database, so rows the handler writes
		// show up on the site's pages.
		PxUtility.saveBinaryFile(cProps.getPath(), ("UserDirPath=" + sm_cUsers +
			"\nUploadUrl=http://127.0.0.1/up\nUploadPath=" + sm_cSite.m_cDataDir +
			"\nJDBCDriverClass=org.h2.Driver\nConnectionString=jdbc:h2:mem:submitorder\nDatabaseUserName=sa\n").getBytes());
		sm_cHandler = new PxDemoSubmitOrderHandler();
		sm_cHandler.setContext(null, cProps.getPath(), null);
		// Users are made through the handler's own connection, which is closed right away; the
		// folders come after, so one user has both a row and a folder, one has a row only, and one
		// has a folder only.
		Connection cCon = sm_cHandler.getConnection();
		PxImageSiteUser.newUser(cCon, "ann", "pw");
		PxImageSiteUser.newUser(cCon, "carl", "pw");
		cCon.close();
		new File(sm_cUsers, "ann").mkdir();
		new File(sm_cUsers, "dora").mkdir();
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	/** the rows the query finds for the id, columns joined by " ", each row ending in "," */
	static String query(String strSql, String strId) throws Exception
	{
		Connection cCon = sm_cHandler.getConnection();
		PreparedStatement cQuery = cCon.prepareStatement(strSql);
		cQuery.setString(1, strId);
		ResultSet cRows = cQuery.executeQuery();
		String strRows = "";
		// Every column is read as a string, joined by spaces within a row, with a comma ending
		// each row: rows (A,2) and (B,1) give "A 2,B 1,", and no rows give the empty string.
		int nColumns = cRows.getMetaData().getColumnCount();
		while (cRows.next())
			for (int i=1; i<=nColumns; ++i)
				strRows += cRows.getString(i) + ((i < nColumns) ? " " : ",");
		cCon.close();
		return strRows;
	}

	/**
	 * Asks about the same session, order, user, path and album as the upload test, with only the
	 * stated size varying.
	 */
	static boolean exists(long uSize) throws Exception
	{
		return sm_cHandler.mapImageRefToFile("s1", "ann", "ann", "C:/Pictures/Beach.jpg", uSize, "trip").m_bFileExists;
	}

	@Test
	public void uploadsImageAndOrdersAlbum() throws Exception
	{
		assertTrue(sm_cHandler.authenticate("s1", "ann", "pw"));

		File cImage = new File("src/main/webapp/users/sample/Beach.jpg");
		JPxSubmitOrderHandler.ImageFileInfo cInfo = sm_cHandler.mapImageRefToFile(
			"s1", "ann", "ann", "C:/Pictures/Beach.jpg", cImage.length(), "trip");
		assertTrue(cInfo.m_strImageRef.matches("pic://ann/[0-9A-Z]{16}\\.jpg"));
		assertEquals(sm_cUsers + "/" + cInfo.m_strImageRef.substring(6), cInfo.m_strImagePath);
		assertFalse(cInfo.m_bFileExists);
		// The test puts the file at the upload path itself, as the uploader would; the handover
		// must move it to the image path and leave the upload path empty.
		PxUtility.copyFile(cImage.getPath(), cInfo.m_strUploadFilePath);
		sm_cHandler.handleUploadedFile("s1", "ann", "ann", cInfo);
		assertEquals(cImage.length(), new File(cInfo.m_strImagePath).length());
		assertFalse(new File(cInfo.m_strUploadFilePath).exists());
		// there now at its size or an unknown one (0), not at another
		assertTrue(exists(cImage.length()) && exists(0) && !exists(5));

		// the seeded frame 110 is the album's product
		assertEquals("110,", query("select ProductID from PxFrame where FrameID=?", "110"));
		// A second add with the same session, user and empty cart reference returns the same cart
		// id, so both items land in one order.
		String strCartId = sm_cHandler.addAlbumToCart("s1", "ann", "", "SAMPLEALBUM1", 2, 110);
		assertEquals(strCartId, sm_cHandler.addAlbumToCart("s1", "ann", "", "SAMPLECARD01", 1, 301));
		assertEquals("SAMPLEALBUM1 2 110,SAMPLECARD01 1 301,", query(
			"select AlbumID, Quantity, ProductID from PxOrderItem where OrderID=? order by AlbumID", strCartId));
		// Finalizing sets the order's status to 10, and the next add then opens a new cart.
		sm_cHandler.finalizeCart("s1", "ann", "", strCartId);
		assertEquals("10,", query("select Status from PxOrder where OrderID=?", strCartId));
		assertFalse(strCartId.equals(sm_cHandler.addAlbumToCart("s1", "ann", "", "SAMPLEALBUM1", 1, 110)));

		// the submitted order on the site's own pages
		PxTestSite.Answer cStatus = sm_cSite.get("Order.psp?Cmd=ShowOrderStatus&User=ann");
		assertEquals(200, cStatus.m_iCode);
		assertTrue(cStatus.body().contains("Detail('" + strCartId + "')"));
		assertTrue(cStatus.body().contains("<td>Submitted</td>"));
		String strDetail = sm_cSite.get("Order.psp?Cmd=ShowOrderDetail&User=ann&ID=" + strCartId).body();
		assertTrue(strDetail.contains("Order " + strCartId + " of ann (status 10)"));
		assertTrue(strDetail.contains("Photo album, 11 x 8.5 in") && strDetail.contains("Photo card, 5 x 7 in"));
	}

	@Test
	public void refusesMissingUsersUploadsAndOtherCarts() throws Exception
	{
		// Authentication needs a user row, that user's folder and the right password: the first
		// two users each lack one of the first two, and the third try gives a wrong password.
		assertFalse(sm_cHandler.authenticate("s2", "carl", "pw"));
		assertFalse(sm_cHandler.authenticate("s2", "dora", "pw"));
		assertFalse(sm_cHandler.authenticate("s2", "ann", "other"));
		// an order id naming a folder outside the user folders
		try {
			// An order id of .. is refused before any path is built from it.
			sm_cHandler.mapImageRefToFile("s2", "..", "ann", "Garden.jpg", 0, "");
			fail();
		} catch (Exception cEx) {
			assertEquals("Invalid order id: ..", cEx.getMessage());
		}

		// Mapped but never copied to the upload path, so the handover must fail and no image file
		// may appear.
		JPxSubmitOrderHandler.ImageFileInfo cInfo = sm_cHandler.mapImageRefToFile(
			"s2", "ann", "ann", "Garden.jpg", 0, "");
		try {
			sm_cHandler.handleUploadedFile("s2", "ann", "ann", cInfo);
			fail();
		} catch (Exception cEx) {
			assertEquals("Uploaded file doesn't exist: " + cInfo.m_strUploadFilePath, cEx.getMessage());
		}
		assertFalse(new File(cInfo.m_strImagePath).exists());

		try {
			// A cart reference the handler never issued is refused, and that user's one order row
			// still has status 0.
			sm_cHandler.finalizeCart("s2", "carl", "", "OTHERCART");
			fail();
		} catch (Exception cEx) {
			assertTrue(cEx.getMessage().startsWith("Unexpected cart reference"));
		}
		assertEquals("0,", query("select Status from PxOrder where UserID=?", "carl"));

		try {
			// A folder without a user row is not enough to add albums.
			sm_cHandler.addAlbumToCart("s2", "dora", "", "A1", 1, 1);
			fail();
		} catch (Exception cEx) {
			assertEquals("Invalid (or missing) user name", cEx.getMessage());
		}
	}
}
