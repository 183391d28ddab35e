/*
 * Checks the order calculators and the promotion manager against the running site's own H2
 * database, through a second connection opened by the database's name. A test builds an order with
 * order, adds album items with album and albumItem, makes a calculator with calc, and then checks
 * the saved totals with assertTotals. The database is shared across all tests and never reset, so
 * album IDs come from a counter, and promotions or rule rows added by one test stay for the rest.
 * The expected amounts are in cents.
 */
package com.telvefen.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxAlbumHandler;
import com.telvefen.core.PxAlbumStatus;
import com.telvefen.core.PxWebContext;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

/**
 * The six calculators through createCalculator, on orders made with PxOrder and PxOrderItem in
 * the site's own database (named here, so that the test opens it too). Album items are priced
 * from their album status, as the cart does.
 */
public class PxOrderCalculatorTest
{
	static PxTestSite sm_cSite;
	/**
	 * Opened once for the whole class and closed before the site stops.
	 */
	static Connection sm_cDb;
	static int sm_nAlbums = 0;

	@BeforeClass
	public static void startSite() throws Exception
	{
		// The database url is named here so that the test can open the same database below; the
		// settings also choose the site's calculator class.
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:telvefencalc;DB_CLOSE_DELAY=-1",
			"telvefen.commerce.CalculatorClass=com.telvefen.commerce.PxBPIXCalculator");
		// Uses H2's default user "sa" with an empty password.
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:telvefencalc", "sa", "");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cDb.close();
		sm_cSite.stop();
	}

	/**
	 * The calculator class is given by its short name. The promotion may be null or empty, and
	 * "calc" is the user whose promotion uses are counted. The core server url points at this
	 * site, so a calculator that asks the core server reaches it.
	 */
	static PxOrderCalculator calc(String strClass, String strPromotion) throws Exception
	{
		PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(sm_cDb, "com.telvefen.commerce." + strClass,
			"bpix", strPromotion, "calc");
		Properties cProps = new Properties();
		cProps.setProperty("telvefen.site.coreServerBaseUrl", sm_cSite.m_strBaseUrl);
		cCalc.SetAppProperties(cProps);
		return cCalc;
	}

	/**
	 * Only the shipping method and the place vary; update saves the method set after creation.
	 */
	static PxOrder order(String strMethod, String strState, String strZip, String strCountry) throws Exception
	{
		PxOrder cOrder = PxOrder.newOrderWithEverythingToGo(sm_cDb, "calc", PxOrder.STAT_OPEN, "555-0100",
			"Ann", "", "Lee", "", "1 Main St", "", "Town", strState, strZip, strCountry);
		cOrder.m_strShippingMethod = strMethod;
		cOrder.update();
		return cOrder;
	}

	/** A one-sided album (or calendar) with its cover and pages */
	static String album(int iProductId, int nPages, String strCover) throws Exception
	{
		// The counter keeps IDs unique across tests, since the database is shared.
		String strId = "CALC" + (++sm_nAlbums);
		PxAlbumHandler.update(sm_cDb, "insert into PxAlbum (AlbumID,UserID,ProductID,CoverType) values (?,?,?,?)",
			new Object[] { strId, "1", new Integer(iProductId), strCover });
		// Inserts rows for page 0 through nPages, so 24 pages give 25 rows.
		for (int i = 0; i <= nPages; i++)
			PxAlbumHandler.update(sm_cDb, "insert into PxPrintPage (PrintPageID,RefID,PageNumber,LayoutXML) values (?,?,?,?)",
				new Object[] { strId + "P" + i, strId, new Integer(i), "<PrintPageInfo/>" });
		return strId;
	}

	/** An album item priced from the album's status as the site's calculator gives it */
	static void albumItem(PxOrder cOrder, String strAlbumId, int iQuantity, String strClass) throws Exception
	{
		Properties cProps = new Properties();
		cProps.setProperty("telvefen.site.partner.code", "BPIX");
		cProps.setProperty("telvefen.commerce.CalculatorClass", "com.telvefen.commerce." + strClass);
		// The web context carries only the properties that getAlbumStatus reads: the partner code
		// and the calculator class.
		PxAlbumStatus cStatus = PxAlbumHandler.getAlbumStatus(PxAlbum.getAlbumByAlbumID(sm_cDb, strAlbumId), sm_cDb,
			new PxWebContext(null, null, cProps, null, null, null), sm_cSite.m_strBaseUrl, false, "<PxPricingInfo/>");
		PxOrderItem cItem = PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), strAlbumId, iQuantity, cStatus.m_iProductID);
		// First item cost plus one copy cost per extra copy; a quantity of 2 adds one copy cost.
		cItem.m_iPrice100 = cStatus.m_iFirstItemCost100 + (iQuantity - 1) * cStatus.m_iCopyCost100;
		cItem.update();
	}

	/** Prices the order and checks subtotal, tax, shipping and total, as saved */
	static void assertTotals(PxOrderCalculator cCalc, PxOrder cOrder, int iSubTotal, int iTax, int iShipping) throws Exception
	{
		// The order is saved and read back, so the checks cover the stored values and not the
		// in-memory object.
		cCalc.calculateOrderPrices(cOrder);
		cOrder.update();
		cOrder = PxOrder.getOrderByOrderID(sm_cDb, cOrder.getId());
		assertEquals(iSubTotal, cOrder.m_iSubTotal100);
		assertEquals(iTax, cOrder.m_iTax100);
		assertEquals(iShipping, cOrder.m_iShippingCost100);
		// The grand total must equal the sum of the three parts.
		assertEquals(iSubTotal + iTax + iShipping, cOrder.m_iGrandTotal100);
	}

	@Test
	public void defaultCalculatorPricesEverythingFree() throws Exception
	{
		PxOrder cOrder = order("STD", "CA", "94566", "USA");
		albumItem(cOrder, album(110, 24, "Leather"), 2, "PxDefaultCalculator");
		PxOrderCalculator cCalc = calc("PxDefaultCalculator", null);
		assertTotals(cCalc, cOrder, 0, 0, 0);
		assertEquals("0.00", cCalc.getOptionPricing("Album", 110).getProperty("StdFirstBookShipping"));
	}

	@Test
	public void kinkosCalculatorPricesByPromotionRulesAndTax() throws Exception
	{
		// DEFAULT rule: 29.95 for 20 pages, 1.00 a page more, leather 15.00; a copy 5.00 less
		PxOrder cOrder = order("STD", "CA", "94566", "USA");
		// 24 pages is 4 over 20, so the first book is 29.95 + 4.00 + 15.00 = 48.95 and the copy
		// 43.95, for a subtotal of 92.90. Shipping is 7.95 + 2.95 = 10.90.
		albumItem(cOrder, album(110, 24, "Leather"), 2, "PxKinkosCalculator");
		// 92.90 at 7.25 % is 6.735 (rounds up); STD 7.95 and 2.95 a copy
		assertTotals(calc("PxKinkosCalculator", ""), cOrder, 9290, 674, 1090);
	}

	@Test
	public void reclctCalculatorPricesByPromotionRulesAndTax() throws Exception
	{
		PxOrder cOrder = order("XPRS", "WA", "98101", "USA");
		// 4895 cents at 6.5 % is 318.175, saved as 318.
		albumItem(cOrder, album(110, 24, "Leather"), 1, "PxRECLCTCalculator");
		// 48.95 at 6.5 % is 3.18175 (rounds down); XPRS 19.95
		assertTotals(calc("PxRECLCTCalculator", null), cOrder, 4895, 318, 1995);
	}

	@Test
	public void reclctCalculatorPricesCalendarsAtTheSuggestedPrice() throws Exception
	{
		PxOrder cOrder = order("STD", "OR", "97201", "USA");
		// 19.95 each, a copy 5.00 less; STD 7.95 and 2.95 a copy
		albumItem(cOrder, album(805, 13, ""), 2, "PxRECLCTCalculator");
		// 19.95 + 14.95 = 34.90. The tax is 0 because the rate for OR is 0, as
		// priceRoundingAndTaxRates checks.
		assertTotals(calc("PxRECLCTCalculator", null), cOrder, 3490, 0, 1090);
	}

	@Test
	public void onesrcCalculatorPricesByTiersAndCategoryShipping() throws Exception
	{
		// Album 34.95 + 15.00 and the copy 29.95 + 15.00 give 94.90; the calendar pair gives
		// 24.90.
		PxOrder cOrder = order("STD", "CA", "94566", "USA");
		// one-sided 30-page tier 34.95, a copy 29.95, leather 15.00 each
		albumItem(cOrder, album(110, 24, "Leather"), 2, "PxONESRCCalculator");
		// calendar 19.95 and mini calendar 4.95
		albumItem(cOrder, album(805, 13, ""), 1, "PxONESRCCalculator");
		// album STD 7.95 + 2.95, calendar 3.95; no tax
		assertTotals(calc("PxONESRCCalculator", null), cOrder, 9490 + 2490, 0, 1090 + 395);
	}

	@Test
	public void onesrcCalculatorRefusesAnAlbumBeyondEveryTier() throws Exception
	{
		// the one-sided tiers end at 30 pages
		try {
			// The exception comes from getAlbumStatus inside albumItem, before any order item is
			// made; only the prefix of its message is checked.
			albumItem(order("STD", "CA", "94566", "USA"), album(110, 31, "Hard"), 1, "PxONESRCCalculator");
			fail("album of 31 pages priced");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No album price"));
		}
	}

	@Test
	public void optionPricingGivesPageCountsAndCalendarPrices() throws Exception
	{
		assertEquals("20", calc("PxRECLCTCalculator", null).getOptionPricing("Album", 110).getProperty("BasePages"));
		Properties cPrices = calc("PxONESRCCalculator", null).getOptionPricing("CALNDR", 805);
		assertEquals("19.95 17.95", cPrices.getProperty("BasePrice") + " " + cPrices.getProperty("CopyPrice"));
	}

	@Test
	public void telvefenCalculatorPricesByWeightAndPartnerShipping() throws Exception
	{
		PxOrder cOrder = order("STD", "CA", "94566", "USA");
		// 20-page base 29.95, a block of 10 pages more 5.00, leather 15.00 each
		albumItem(cOrder, album(110, 24, "Leather"), 2, "PxTelvefenCalculator");
		PxOrderCalculator cCalc = calc("PxTelvefenCalculator", null);
		// 29.95 + 5.00 + 15.00 = 49.95, plus 44.95 for the copy, gives 94.90.
		assertTotals(cCalc, cOrder, 9490, 0, 1090);
		// two books of 36 oz in a 16 oz box: 88 oz, 6 lb
		assertEquals(6, PxOrder.getOrderByOrderID(sm_cDb, cOrder.getId()).m_iShippingWeight);
	}

	@Test
	public void telvefenShippingAddsTheAlbumItemsForCountryUs() throws Exception
	{
		// The country "US" must be priced the same as "USA".
		PxOrder cOrder = order("STD", "CA", "94566", "US");
		// These two IDs are expected to exist in the site's database already, since album never
		// creates them.
		albumItem(cOrder, "SAMPLEALBUM1", 1, "PxTelvefenCalculator");
		albumItem(cOrder, "SAMPLECARD01", 1, "PxTelvefenCalculator");
		// the album's STD shipping 7.95 and the card's 3.95, as "USA"
		assertTotals(calc("PxTelvefenCalculator", null), cOrder, 2995 + 1495, 0, 795 + 395);
	}

	@Test
	public void telvefenShippingByPlaceZoneAndWeight() throws Exception
	{
		// a book of 36 oz in an 8 oz box is 44 oz, so zones read the 3 lb column
		assertEquals("STD=795 XPRS=1995 44", shipping("CA", "94566", "US"));
		assertEquals("STD=1400 XPRS=3300 44", shipping("AK", "99501", "USA"));
		assertEquals("STD=1800 44", shipping("ON", "K1A 0B1", "Canada"));
		assertEquals("STD=2800 44", shipping("", "10115", "Germany"));
		assertEquals("44", shipping("", "75001", "France"));
	}

	/** The methods, costs and weight that calculateItemPrice gives a book with CalculateShipping */
	static String shipping(String strState, String strZip, String strCountry) throws Exception
	{
		Properties cItem = new Properties();
		// Key and value pairs in one flat array, read two at a time below.
		String astrItem[] = { "ItemName", "ALBUM", "ProductID", "110", "ProductCode", "ALBUM", "NumPages", "24",
			"Quantity", "1", "CoverType", "Hard", "CalculateShipping", "YES", "ShipState", strState,
			"ShipPostalCode", strZip, "ShipCountry", strCountry };
		for (int i = 0; i < astrItem.length; i += 2)
			cItem.setProperty(astrItem[i], astrItem[i + 1]);
		assertEquals(3495, calc("PxTelvefenCalculator", null).calculateItemPrice(cItem));
		String strResult = "";
		// Reads ShipMethod0, ShipMethod1 and so on up to the first missing index, with each cost
		// under "ShippingCost." plus the method name.
		for (int i = 0; null != cItem.getProperty("ShipMethod" + i); i++)
			strResult += cItem.getProperty("ShipMethod" + i) + "=" + cItem.getProperty("ShippingCost." + cItem.getProperty("ShipMethod" + i)) + " ";
		return strResult + cItem.getProperty("ShippingWeight");
	}

	@Test
	public void bpixCalculatorPricesAlbumsFromTheCoreServer() throws Exception
	{
		// the core server (this site) prices BPIX albums with PxTelvefenCalculator
		PxOrder cOrder = order("XPRS", "CA", "94566", "USA");
		// The items are added without a price, so the calculator prices them itself. Three prints
		// at 29 cents each add 87 cents.
		PxOrderItem.newAlbumItem(sm_cDb, cOrder.getId(), album(110, 24, "Leather"), 2, 110);
		PxOrderItem.newImageItem(sm_cDb, cOrder.getId(), "users/sample/Beach.jpg", 3, 201);
		// album 49.95 + 44.95; XPRS 19.95 + 4.95; prints at the product's suggested price
		assertTotals(calc("PxBPIXCalculator", null), cOrder, 9490 + 3 * 29, 0, 2490);
	}

	@Test
	public void promotionUseCountExpiryAndMissingRules() throws Exception
	{
		PxPromotionManager cMgr = new PxPromotionManager(sm_cDb);
		// TWICE allows two uses; OLD expired a second ago, and NEW expires a day ahead (86400000
		// ms).
		promotion("TWICE", 2, null);
		promotion("OLD", 0, new Timestamp(System.currentTimeMillis() - 1000));
		promotion("NEW", 0, new Timestamp(System.currentTimeMillis() + 86400000));
		// Uses logged with "bpix" and "twice" count against BPIX and TWICE, so partner and code
		// match in any case. After one use the rules still come back; after the second they are
		// refused.
		cMgr.LogPromotionUsage("bpix", "twice", "calc");
		assertEquals(2995, cMgr.getAlbumPriceRules("BPIX", "TWICE", "calc").iBasePrice);
		cMgr.LogPromotionUsage("bpix", "twice", "calc");
		assertBad(cMgr, "TWICE", "STD", "Promotion use exceeded");
		// the uses are counted per user
		assertEquals(795, cMgr.getAlbumShippingRules("BPIX", "TWICE", "other", "STD").iFirstBookPrice);
		assertBad(cMgr, "OLD", "STD", "Promotion Expired");
		assertEquals(1995, cMgr.getAlbumShippingRules("BPIX", "NEW", "calc", "XPRS").iFirstBookPrice);
		assertBad(cMgr, "NONE", "STD", "AlbumPriceRules not found");
		assertBad(cMgr, "NEW", "2DAY", "AlbumShippingRules not found");
		// the calculators pass it on, so the cart can drop the code
		try {
			PxOrder cOrder = order("STD", "CA", "94566", "USA");
			// The code is given in lower case here too, and the calculator throws the promotion
			// exception itself.
			calc("PxKinkosCalculator", "old").calculateOrderPrices(cOrder);
			fail("expired promotion accepted");
		} catch (PxBadPromotionException e) {
		}
	}

	static void promotion(String strCode, int iUseCount, Timestamp cExpires) throws Exception
	{
		HashMap cValues = new HashMap();
		cValues.put("PartnerCode", "BPIX");
		cValues.put("PromotionCode", strCode);
		// Both rule IDs point at the rule rows that give the 29.95 base price and the 7.95 STD
		// first-book shipping.
		cValues.put("PriceRulesID", "1");
		cValues.put("ShipRulesID", "1");
		cValues.put("UseCount", new Integer(iUseCount));
		cValues.put("ExpireDate", cExpires);
		new PxPromotionManager(sm_cDb).updatePromotion(cValues);
	}

	static void assertBad(PxPromotionManager cMgr, String strCode, String strMethod, String strMessage) throws Exception
	{
		try {
			if (strMethod.equals("STD"))
				cMgr.getAlbumPriceRules("BPIX", strCode, "calc");
			else
				cMgr.getAlbumShippingRules("BPIX", strCode, "calc", strMethod);
			fail(strCode + " accepted");
		} catch (PxBadPromotionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(strMessage));
		}
	}

	@Test
	public void promotionRulePricesRoundToTheCent() throws Exception
	{
		// each of these times 100 falls just short of its cent as a double
		PxAlbumHandler.update(sm_cDb, "insert into PxAlbumPriceRules values (?,?,?,?,?,?,?,?)",
			new Object[] { "ROUND", "29.95", new Integer(20), "1", "5", "19.99", "1.15", "4.35" });
		PxAlbumHandler.update(sm_cDb, "insert into PxPromotion (PartnerCode,PromotionCode,PriceRulesID,ShipRulesID) values (?,?,?,?)",
			new Object[] { "BPIX", "ROUND", "ROUND", "1" });
		Properties cPrices = calc("PxKinkosCalculator", "round").getOptionPricing("Album", 110);
		assertEquals("19.99 1.15 4.35", cPrices.getProperty("SlipCasePrice") + " " + cPrices.getProperty("LeatherPrice")
			+ " " + cPrices.getProperty("ExtraBookDiscount"));
	}

	@Test
	public void priceRoundingAndTaxRates() throws Exception
	{
		// Cents are shown with two decimals and a leading sign, so -50 gives "-0.50".
		assertEquals("0.05", PxOrderCalculator.PriceToString(5));
		assertEquals("0.00", PxOrderCalculator.PriceToString(0));
		assertEquals("1234.50", PxOrderCalculator.PriceToString(123450));
		assertEquals("-0.05 -0.50", PxOrderCalculator.PriceToString(-5) + " " + PxOrderCalculator.PriceToString(-50));
		// 0.125 is 12.5 cents, which rounds away from zero: 13, and -13 for the negative amount.
		assertEquals(13, PxOrderCalculator.PriceToInt100(0.125));
		assertEquals(-13, PxOrderCalculator.PriceToInt100(-0.125));
		// rates are read to the hundredth of a percent, states in any case
		PxPromotionManager cMgr = new PxPromotionManager(sm_cDb);
		// 725 means 7.25 %, found for the state code "ca" given in lower case.
		assertEquals(725, cMgr.getTaxRate("ca"));
		assertEquals(0, cMgr.getTaxRate("OR"));
	}
}
