package com.telvefen.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxUtility;

/**
 * PxSampleLoader called as the imaging engine calls it; the site serves the unmapped URLs
 */
public class PxSampleLoaderTest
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

	/** a loader initialized with a properties file of these lines, and a .site file unless null */
	static PxSampleLoader loader(String strProps, String strSite) throws Exception
	{
		File cProps = File.createTempFile("loader", ".properties", sm_cSite.m_cDataDir);
		PxUtility.saveBinaryFile(cProps.getPath(), strProps.getBytes());
		if (null != strSite)
			PxUtility.saveBinaryFile(cProps.getPath() + ".site", strSite.getBytes());
		PxSampleLoader cLoader = new PxSampleLoader();
		cLoader.Initialize(cProps.getPath());
		return cLoader;
	}

	@Test
	public void loadsMappedAndUnmappedImages() throws Exception
	{
		File cSample = new File("src/main/webapp/users/sample/Beach.jpg").getAbsoluteFile();
		// the deeper prefix (the sample folder) wins over the shallower (a folder without the image)
		PxSampleLoader cLoader = loader("http\\://img.example/a=" + sm_cSite.m_cDataDir +
			"\nhttp\\://img.example/a/b=" + cSample.getParent() + "\n", null);
		String strUrl = "http://img.example/a/b/Beach.jpg";
		assertTrue(cLoader.IsValidURL(strUrl, "S1", null));
		assertEquals(cSample.getPath(), cLoader.GetCannonicalName(strUrl));
		assertEquals(-1, cLoader.GetModifiedTime(strUrl));
		assertArrayEquals(Files.readAllBytes(cSample.toPath()),
			cLoader.GetImageFileFromURL(strUrl, "S1", 0, 0).abyBuffer);

		strUrl = sm_cSite.m_strBaseUrl + "users/sample/Garden.jpg";
		assertEquals(strUrl, cLoader.GetCannonicalName(strUrl));
		assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/users/sample/Garden.jpg").toPath()),
			cLoader.GetImageFileFromURL(strUrl, "S1", 0, 0).abyBuffer);
	}

	@Test
	public void acceptsOnlyUrlsOfTheConfiguredPrefix() throws Exception
	{
		// one prefix for all, from the .site file
		PxSampleLoader cLoader = loader("", "telvefen.sampleloader.prefix=http\\://img.example/\n");
		assertTrue(cLoader.IsValidURL("http://img.example/x.jpg", null, null));
		assertFalse(cLoader.IsValidURL("http://other.example/img.example/x.jpg", "S1", null));

		// a prefix for session S1 only
		cLoader = loader("telvefen.sampleloader.prefix.S1=http\\://img.example/\n", null);
		assertFalse(cLoader.IsValidURL("http://other.example/x.jpg", "S1", null));
		assertTrue(cLoader.IsValidURL("http://other.example/x.jpg", "S2", null));
		assertTrue(cLoader.IsValidURL("http://other.example/x.jpg", null, null));
	}
}
