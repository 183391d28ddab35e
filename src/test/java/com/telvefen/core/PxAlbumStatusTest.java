package com.telvefen.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;

/**
 * PxAlbumStatus.GetAlbumStatus against the site's own core server stand-in: the core server's
 * error (its answers are read in PxOrderCalculatorTest and PxOrderHandlerTest)
 */
public class PxAlbumStatusTest
{
	static PxTestSite sm_cSite;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start();
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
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
