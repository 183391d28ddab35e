/*
 * Seeds the site's in-memory H2 database with one order and one user in the 1.1.18 row classes,
 * runs the conversion page as admin, and then reads both back through the current classes. The
 * page's whole log text is compared, then the fields that moved.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;

/**
 * The 1.1.18 to 1.1.19 conversion (ConvertDB18To19.psp) on a database of 1.1.18 rows
 */
public class PxConvertDB18To19HandlerTest
{
	static PxTestSite sm_cSite;
	static Connection sm_cDb;

	@BeforeClass
	public static void startSite() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
		// so the site and sm_cDb share the same data for the whole class.
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:convtest;DB_CLOSE_DELAY=-1",
			"telvefen.services=");
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:convtest", "sa", "");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cDb.close();
		sm_cSite.stop();
	}

	@Test
	public void convertsOrdersAndUsers() throws Exception
	{
		PxOrder18 cOld = PxOrder18.newOrderWithEverythingToGo(sm_cDb, "olduser", 20, "555-0100",
			"Ann", "", "Lee", "1 Elm St", "", "Springfield", "IL", "62701", "US");
		cOld.setOrderProperty("PromotionCode", "FALL");
		cOld.update();
		PxImageSiteUser18 cUser = PxImageSiteUser18.newUser(sm_cDb, "olduser", "secret");
		cUser.m_strEmailAddress = "ann@example.com";
		cUser.m_strShipToCity = "Springfield";
		cUser.m_strBillingCompany = "Acme";
		cUser.update();
		// Read back before converting, to confirm that the old row really holds the billing
		// company.
		assertEquals("Acme", PxImageSiteUser18.getUserByUserId(sm_cDb, "olduser").m_strBillingCompany);

		// The body must name each converted id, orders before users, and end with Finished.
		PxTestSite.Answer cAnswer = sm_cSite.request("ConvertDB18To19.psp", null, "admin:admin");
		assertEquals("Converting 1 rows in PxOrder...<br>  OrderID: " + cOld.getId()
			+ "<br>Converting 1 rows in PxImageSiteUser...<br>  UserID: olduser<br><br>Finished!<br>", cAnswer.body());
		// The same id now loads as a current order: its ship-to city comes from the old order's
		// address, its promotion code from the PromotionCode property, and status 20 is kept.
		PxOrder cOrder = PxOrder.getOrderByOrderID(sm_cDb, cOld.getId());
		assertEquals("Springfield", cOrder.m_strShipToCity);
		assertEquals("FALL", cOrder.m_strPromotionCode);
		assertEquals(20, cOrder.m_iStatus);
		PxImageSiteUser cNew = PxImageSiteUser.getUserByUserId(sm_cDb, "olduser");
		assertEquals("secret", cNew.m_strPassword);
		assertEquals("ann@example.com", cNew.m_strEmailAddress);
		assertEquals("Springfield", cNew.m_strShipToCity);
	}
}
