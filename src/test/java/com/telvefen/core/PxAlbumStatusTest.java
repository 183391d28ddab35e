package com.telvefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;

/**
 * PxAlbumStatus.GetAlbumStatus against the site's own core server stand-in, whose prices come
 * from the tiers in seed.sql (PxBPIXCalculator's album prices are the core server's)
 */
public class PxAlbumStatusTest
{
	static PxTestSite sm_cSite;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start("telvefen.commerce.CalculatorClass=com.telvefen.commerce.PxBPIXCalculator");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	@Test
	public void statusIsReadFromTheCoreServer() throws Exception
	{
		PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus("SAMPLEALBUM1", sm_cSite.m_strBaseUrl,
			"&Quantity=2&State=WA&Country=US&Zip=98101");
		assertEquals(110, cStatus.m_iProductID);
		assertEquals("ALBUM", cStatus.m_strProductType);
		assertEquals("Hard Blue No Yes 2", cStatus.m_strCoverType + " " + cStatus.m_strCoverColor + " " +
			cStatus.m_strLamination + " " + cStatus.m_strSlipCase + " " + cStatus.m_iPageCount);
		assertEquals(sm_cSite.m_strBaseUrl + "ImageServer.psp?Cmd=GetPrintPage&ID=SAMPLEPAGE00", cStatus.m_strRenderUrl);
		assertEquals(2995, cStatus.m_iFirstItemCost100);
		assertEquals(2495, cStatus.m_iCopyCost100);
		assertEquals(5490, cStatus.m_iTotalCost100);
		assertEquals(2, cStatus.m_vShippingInfo.size());
		PxAlbumStatus.ShippingInfo cShip = (PxAlbumStatus.ShippingInfo) cStatus.m_vShippingInfo.elementAt(1);
		assertEquals("XPRS 2490", cShip.m_strMethod + " " + cShip.m_iShippingCost100);
		assertTrue(cStatus.m_bResolutionOkay);
		assertEquals(0, cStatus.m_vAlbumOrders.size());
	}

	@Test
	public void unknownAlbumIsAnError() throws Exception
	{
		try {
			PxAlbumStatus.GetAlbumStatus("NOPE", sm_cSite.m_strBaseUrl, null);
			fail();
		} catch (Exception cEx) {
			assertTrue(cEx.getMessage(), cEx.getMessage().contains("(500): Unknown album NOPE"));
		}
	}
}
