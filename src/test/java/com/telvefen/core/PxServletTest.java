/*
 * Starts one test site for the whole class and checks how its request handling answers. The login
 * page must come with its form and a sign-up link, an unknown command gives status 500 naming the
 * command, and an unknown page, or a known page under an extra folder, gives 404. An album-status
 * lookup of an unknown album, sent to the site's own base URL, must fail with the server's 500
 * message.
 */
package com.telvefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;

public class PxServletTest
{
	/**
	 * Shared by every test; set once in startSite and stopped in stopSite.
	 */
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
	public void loginPageIsServed() throws Exception
	{
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=Login");
		assertEquals(200, cAnswer.m_iCode);
		assertTrue(cAnswer.body().contains("name=\"Cmd\" value=\"ShowCs\""));
		assertTrue(cAnswer.body().contains("ImageSite.psp?Cmd=NewUser"));
	}

	@Test
	public void unknownCommandAndPageAreRefused() throws Exception
	{
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=NoSuchThing");
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body().contains("Unknown command NoSuchThing"));
		assertEquals(404, sm_cSite.get("NoSuchPage.psp").m_iCode);
		// The page name is known, but the extra folder in front of it is enough for a 404.
		assertEquals(404, sm_cSite.get("x/ImageSite.psp?Cmd=Login").m_iCode);
	}

	@Test
	public void unknownAlbumStatusIsAnError() throws Exception
	{
		// PxAlbumStatus.GetAlbumStatus against the site's own core server stand-in
		try {
			PxAlbumStatus.GetAlbumStatus("NOPE", sm_cSite.m_strBaseUrl, null);
			fail();
		} catch (Exception cEx) {
			assertTrue(cEx.getMessage(), cEx.getMessage().contains("(500): Unknown album NOPE"));
		}
	}
}
