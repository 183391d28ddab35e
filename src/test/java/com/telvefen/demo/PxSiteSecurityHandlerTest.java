/*
 * Round-trips text and bytes between the site's SiteSecurity.psp commands and a PxCrypto built
 * with the key given to the site, so each side must read what the other encrypts.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxCrypto;

public class PxSiteSecurityHandlerTest
{
	/**
	 * The site and the local PxCrypto get this same key. The round trips fail if the two differ.
	 */
	static final String KEY = "0f0e0d0c0b0a09080706050403020100";
	static PxTestSite sm_cSite;
	static PxCrypto sm_cCrypto;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start("telvefen.site.key=" + KEY);
		sm_cCrypto = new PxCrypto(KEY);
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	static String ask(String strCmd, String strName, String strValue) throws Exception
	{
		// The value is URL-encoded as UTF-8, so '&' and non-ASCII letters reach the page intact.
		PxTestSite.Answer cAnswer = sm_cSite.post("SiteSecurity.psp",
			"Cmd=" + strCmd + "&" + strName + "=" + URLEncoder.encode(strValue, "UTF-8"));
		assertEquals(200, cAnswer.m_iCode);
		return cAnswer.body();
	}

	@Test
	public void encrypt() throws Exception
	{
		// The text mixes non-ASCII letters and '&' to test both the character encoding and the
		// form encoding.
		assertEquals("Grüße & more", sm_cCrypto.Decrypt(ask("Encrypt", "T", "Grüße & more")));
	}

	@Test
	public void decrypt() throws Exception
	{
		assertEquals("Grüße & more", ask("Decrypt", "C", sm_cCrypto.Encrypt("Grüße & more")));
	}

	@Test
	public void encryptBytes() throws Exception
	{
		// The bytes include 0 and 0xff, so they travel as Base64 text in the form field.
		byte ab[] = { 0, 1, (byte)0xff, 'x' };
		assertArrayEquals(ab, sm_cCrypto.DecryptBytes(ask("EncryptBytes", "T", Base64.getEncoder().encodeToString(ab))));
	}
}
