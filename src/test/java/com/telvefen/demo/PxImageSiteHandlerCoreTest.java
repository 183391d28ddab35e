package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxAlbumStatus;

/**
 * The album, calendar, card and image-editing jobs of PxImageSiteHandler, through the core
 * server stand-in that the site serves itself
 */
public class PxImageSiteHandlerCoreTest
{
	static PxTestSite sm_cSite;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start();
		// demo owns the sample album (seed.sql)
		assertEquals(302, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=demo&password=pw&FirstName=Dee").m_iCode);
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	static String find(String strRegex, String strText)
	{
		Matcher cMatch = Pattern.compile(strRegex).matcher(strText);
		assertTrue(strText, cMatch.find());
		return cMatch.group(1);
	}

	@Test
	public void openAlbumCardCalendarSetTheVaultAndGoToTheAlbumApp() throws Exception
	{
		String strBase = sm_cSite.m_strBaseUrl + "Album.psp?Cmd=ProcessAlbum";
		assertEquals(strBase + "&Pass=2&Type=Mini&User=demo&Partner=BPIX",
			sm_cSite.get("ImageSite.psp?Cmd=OpenAlbum&User=demo&Pass=2&Type=Mini").m_strLocation);
		assertEquals(strBase + "&ProductType=CARD&Pass=1&User=demo&Partner=BPIX",
			sm_cSite.get("ImageSite.psp?Cmd=OpenCard&User=demo").m_strLocation);
		assertEquals(strBase + "&ProductType=CALNDR&Pass=1&User=demo&Partner=X",
			sm_cSite.get("ImageSite.psp?Cmd=OpenCalendar&User=demo&Partner=X").m_strLocation);
		String strPage = sm_cSite.get("Album.psp?Cmd=ProcessAlbum&ProductType=CALNDR&Pass=1&User=demo&Partner=X").body();
		assertTrue(strPage, strPage.contains("2 images in the vault") && strPage.contains("users/demo/Beach.jpg"));
	}

	@Test
	public void createCalendarMakesACalendarFromTheVault() throws Exception
	{
		String strLocation = sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=805").m_strLocation;
		String strId = find("Album\\.psp\\?Cmd=ShowAlbum&User=demo&Partner=BPIX&ID=(\\w+)$", strLocation);
		PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus(strId, sm_cSite.m_strBaseUrl, null);
		assertEquals("CALNDR", cStatus.m_strProductType);
		assertEquals(12, cStatus.m_iPageCount);
		String strPageId = find("ID=(\\w+)$", cStatus.m_strRenderUrl);
		assertTrue(sm_cSite.get("ImageServer.psp?Cmd=GetPrintPageXML&ID=" + strPageId).body().contains("users/demo/Beach.jpg"));
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=805&Next=Edit").m_strLocation.contains("Cmd=EditAlbum"));
		// with a product and package: the album app; an album product is no calendar
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Product=805&PkgId=1").m_strLocation
			.endsWith("Cmd=ProcessAlbum&ProductType=CALNDR&Pass=1&User=demo&Partner=BPIX"));
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=110");
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body(), cAnswer.body().contains("NewCalendar=1Unknown calendar 110"));
	}

	@Test
	public void doSessionSaveStoresTheEditedImage() throws Exception
	{
		String strEditor = sm_cSite.get(sm_cSite.get("ImageSite.psp?Cmd=EditImage&User=demo&XImage=Beach.jpg").m_strLocation).body();
		String strId = find("Cmd=SaveSession&amp;User=demo&amp;ID=(\\w+)", strEditor);
		String strPage = sm_cSite.get("ImageSite.psp?Cmd=DoSessionSave&User=demo&SaveType=AsSession&ID=" + strId).body();
		assertTrue(strPage, strPage.contains("Session" + strId + ".ssi"));
		File cDir = new File(sm_cSite.m_dataDir, "users/demo");
		assertEquals(strId, new String(Files.readAllBytes(new File(cDir, "Session" + strId + ".ssn").toPath())).trim());
		BufferedImage cImage = ImageIO.read(new File(cDir, "Session" + strId + ".ssi"));
		assertEquals(96, cImage.getWidth());
		assertEquals(72, cImage.getHeight());
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=DoSessionSave&User=demo&SaveType=AsImage&ID=/../../x");
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body().contains("Invalid user or session ID"));
	}

	@Test
	public void makePhotoCardPutsTheImageOnANewCardPage() throws Exception
	{
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=MakePhotoCard&User=demo&Layout=103&XImage=Garden.jpg");
		assertEquals(200, cAnswer.m_iCode);
		String strId = find("Card page (\\w+)", cAnswer.body());
		String strXml = sm_cSite.get("ImageServer.psp?Cmd=GetPrintPageXML&ID=" + strId).body();
		assertTrue(strXml, strXml.contains("LayoutFile=\"103\"") && strXml.contains("ImageRef=\"" + sm_cSite.m_strBaseUrl + "users/demo/Garden.jpg\""));
		assertEquals(500, sm_cSite.get("ImageSite.psp?Cmd=MakePhotoCard&User=demo&Layout=999&XImage=Garden.jpg").m_iCode);
	}

	@Test
	public void testAlbumFulfillmentOrdersKnownAlbumsOnly() throws Exception
	{
		assertEquals("DoAlbumFulfillment=0", sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=SAMPLEALBUM1&ID2=SAMPLECARD01").body());
		PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus("SAMPLECARD01", sm_cSite.m_strBaseUrl, null);
		assertEquals(1, cStatus.m_vAlbumOrders.size());
		PxAlbumStatus.AlbumOrder cOrder = (PxAlbumStatus.AlbumOrder) cStatus.m_vAlbumOrders.elementAt(0);
		assertEquals("Received", ((PxAlbumStatus.StatusUpdate) cOrder.m_vStatusUpdates.elementAt(0)).m_strStatus);
		// an unknown album orders none
		assertEquals("DoAlbumFulfillment=1", sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=SAMPLECARD01&ID1=NOPE").body());
		assertEquals(1, PxAlbumStatus.GetAlbumStatus("SAMPLECARD01", sm_cSite.m_strBaseUrl, null).m_vAlbumOrders.size());
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=NOPE").body().contains("Invalid album ID"));
	}
}
