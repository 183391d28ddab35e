/*
 * Drives whole user journeys through the running site's HTTP pages, following redirects and links
 * the way a browser would: framing, printing, uploading, calendars, albums, cards, session saves
 * and album fulfillment. One site is started for the class, and the demo user is added first
 * because the seeded sample album belongs to it. Each other test adds its own user, so carts do
 * not mix. find, follow and cart pull ids and links out of the returned HTML, upload posts
 * multipart forms by hand, and album status is read back through PxAlbumStatus at the site's own
 * base URL.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * The album, calendar, card, image-editing, framing, print and upload jobs of
 * PxImageSiteHandler, through the core server stand-in that the site serves itself
 */
public class PxImageSiteHandlerCoreTest
{
	static PxTestSite sm_cSite;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cSite = PxTestSite.start();
		// demo owns the sample album (seed.sql)
		assertEquals(200, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=demo&password=pw&FirstName=Dee").m_iCode);
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	/**
	 * Returns group 1 of the first match, and fails the test with the whole text as its message
	 * when nothing matches, so every pattern passed in needs one capturing group.
	 */
	static String find(String strRegex, String strText)
	{
		Matcher cMatch = Pattern.compile(strRegex).matcher(strText);
		assertTrue(strText, cMatch.find());
		return cMatch.group(1);
	}

	/** Follows the first link of the page whose text starts with strText */
	static PxTestSite.Answer follow(String strPage, String strText) throws Exception
	{
		// The href is matched regardless of case and the link text is quoted, so characters such
		// as ! match literally; &amp; turns back into & before the request, so a?Cmd=X&amp;User=u
		// becomes a?Cmd=X&User=u.
		return sm_cSite.get(find("(?i)href=\"([^\"]*)\">" + Pattern.quote(strText), strPage).replace("&amp;", "&"));
	}

	static String cart(String strUser) throws Exception
	{
		return sm_cSite.get("Order.psp?Cmd=ShowCart&User=" + strUser).body();
	}

	@Test
	public void frameImagePutsTheFramedImageInTheCart() throws Exception
	{
		assertEquals(200, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=framer&password=pw").m_iCode);
		// FrameImage answers with a redirect, whose Location is fetched to get the page of frame
		// choices.
		String strFrames = sm_cSite.get(sm_cSite.get("ImageSite.psp?Cmd=FrameImage&User=framer&XImage=Garden.jpg").m_strLocation).body();
		assertTrue(follow(strFrames, "Natural wood frame").m_strLocation.endsWith("Order.psp?Cmd=ShowCart&User=framer"));
		String strCart = cart("framer");
		assertTrue(strCart, strCart.contains("Natural wood frame, 8 x 10 in"));
		// The cart shows the framed item through an UpdateFramedImage image URL, which must return
		// a JPEG 64 pixels wide.
		PxTestSite.Answer cThumbnail = sm_cSite.get(find("src=\"([^\"]*Cmd=UpdateFramedImage[^\"]*)\"", strCart));
		assertEquals("image/jpeg", cThumbnail.m_strContentType);
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(cThumbnail.m_abBody)).getWidth());
	}

	@Test
	public void printImagesPutsAPrintOfEachInTheCartAndFrameItFramesOne() throws Exception
	{
		assertEquals(200, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=printer&password=pw").m_iCode);
		String strPrints = sm_cSite.get(sm_cSite.get("ImageSite.psp?Cmd=PrintImages&User=printer&XImage=Beach.jpg,Garden.jpg").m_strLocation).body();
		assertEquals(302, follow(strPrints, "Add to cart").m_iCode);
		String strCart = cart("printer");
		// A split gives one piece more than the matches, so two prints leave three pieces.
		assertEquals(strCart, 2, strCart.split("Print, 4 x 6 in").length - 1);
		// Frame It! on a print of the cart
		assertEquals(302, follow(follow(strCart, "Frame It!").body(), "Silver metal frame").m_iCode);
		strCart = cart("printer");
		assertTrue(strCart, strCart.contains("Silver metal frame") && strCart.contains("Unframe it!") && strCart.contains("Frame It!"));
	}

	@Test
	public void uploadKeepsThePostedFilesInTheUsersFolder() throws Exception
	{
		assertEquals(200, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=uploader&password=pw").m_iCode);
		byte abImage[] = Files.readAllBytes(new File("src/main/webapp/users/sample/Beach.jpg").toPath());
		// The Upload page's form action gets two files, and the redirect must lead back to the
		// user's contact sheet.
		assertEquals(sm_cSite.m_strBaseUrl + "ImageSite.psp?Cmd=RefreshCs&User=uploader",
			upload(find("action=\"([^\"]*)\"", sm_cSite.get("ImageSite.psp?Cmd=Upload&User=uploader").body()), abImage, "Up1.jpg", "Up2.jpg"));
		// The drag-and-drop form gets a Windows-style path as its file name, and afterwards the
		// sheet must show all three names.
		upload(find("action=\"([^\"]*)\"", sm_cSite.get("ImageSite.psp?Cmd=UploadDD&User=uploader").body()), abImage, "C:\\pics\\Up3.jpg");
		String strSheet = sm_cSite.get("ImageSite.psp?Cmd=RefreshCs&User=uploader").body();
		assertTrue(strSheet, strSheet.contains("Up1.jpg") && strSheet.contains("Up2.jpg") && strSheet.contains("Up3.jpg"));
	}

	/** Posts the files as the upload forms do; returns where the browser is sent */
	static String upload(String strPage, byte abFile[], String... astrNames) throws Exception
	{
		HttpURLConnection cConn = (HttpURLConnection)new URL(sm_cSite.m_strBaseUrl + strPage).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read here.
		cConn.setInstanceFollowRedirects(false);
		cConn.setDoOutput(true);
		// The fixed boundary XX opens each part as --XX and closes the body as --XX--.
		cConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		OutputStream cOut = cConn.getOutputStream();
		// The User field goes first, then one File part for each name, each carrying the same
		// bytes.
		cOut.write("--XX\r\nContent-Disposition: form-data; name=\"User\"\r\n\r\nuploader\r\n".getBytes("UTF-8"));
		for (int i = 0; i < astrNames.length; i++) {
			cOut.write(("--XX\r\nContent-Disposition: form-data; name=\"File\"; filename=\"" + astrNames[i] +
				"\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			cOut.write(abFile);
			cOut.write("\r\n".getBytes("UTF-8"));
		}
		cOut.write("--XX--\r\n".getBytes("UTF-8"));
		// getResponseCode completes the request and waits for the answer; anything but a redirect
		// fails the test.
		assertEquals(302, cConn.getResponseCode());
		return cConn.getHeaderField("Location");
	}

	@Test
	public void cartWarnsOfAnAlbumWhoseImagesAreTooSmall() throws Exception
	{
		assertEquals(200, sm_cSite.get("ImageSite.psp?Cmd=AddUser&User=lowres&password=pw").m_iCode);
		// the calendar's 8.5 x 11 in pages need 850 x 1100 pixels; the sample images have 640 x 480
		assertEquals(302, follow(sm_cSite.get(sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=lowres&Calendar=805").m_strLocation).body(),
			"Add to cart").m_iCode);
		// the sample album's slots are empty
		sm_cSite.get("Order.psp?Cmd=AddAlbumToCart&User=lowres&AlbumID=SAMPLEALBUM1");
		String strCart = cart("lowres");
		assertTrue(strCart, strCart.contains("Photo album"));
		// split drops trailing empty pieces, so two pieces mean the warning appears exactly once,
		// with text after it.
		assertEquals(strCart, 2, strCart.split("Insufficient resolution!").length);
	}

	@Test
	public void openAlbumCardCalendarSetTheVaultAndGoToTheAlbumApp() throws Exception
	{
		// The open commands redirect to the album app with the type and pass carried over; with no
		// Pass given the URL has Pass=1, and the Partner is BPIX unless the request names one.
		String strBase = sm_cSite.m_strBaseUrl + "Album.psp?Cmd=ProcessAlbum";
		assertEquals(strBase + "&Pass=2&Type=Mini&User=demo&Partner=BPIX",
			sm_cSite.get("ImageSite.psp?Cmd=OpenAlbum&User=demo&Pass=2&Type=Mini").m_strLocation);
		assertEquals(strBase + "&ProductType=CARD&Pass=1&User=demo&Partner=BPIX",
			sm_cSite.get("ImageSite.psp?Cmd=OpenCard&User=demo").m_strLocation);
		assertEquals(strBase + "&ProductType=CALNDR&Pass=1&User=demo&Partner=X",
			sm_cSite.get("ImageSite.psp?Cmd=OpenCalendar&User=demo&Partner=X").m_strLocation);
		// The calendar page of the album app must list the demo user's two images.
		String strPage = sm_cSite.get("Album.psp?Cmd=ProcessAlbum&ProductType=CALNDR&Pass=1&User=demo&Partner=X").body();
		assertTrue(strPage, strPage.contains("2 images in the vault") && strPage.contains("users/demo/Beach.jpg"));
	}

	@Test
	public void createCalendarMakesACalendarFromTheVault() throws Exception
	{
		String strLocation = sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=805").m_strLocation;
		// The new calendar's id is the ID at the very end of the redirect.
		String strId = find("Album\\.psp\\?Cmd=ShowAlbum&User=demo&Partner=BPIX&ID=(\\w+)$", strLocation);
		PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus(strId, sm_cSite.m_strBaseUrl, null);
		assertEquals("CALNDR", cStatus.m_strProductType);
		assertEquals(12, cStatus.m_iPageCount);
		// The render URL ends in the id of a print page, whose XML must reference the user's
		// image.
		String strPageId = find("ID=(\\w+)$", cStatus.m_strRenderUrl);
		assertTrue(sm_cSite.get("ImageServer.psp?Cmd=GetPrintPageXML&ID=" + strPageId).body().contains("users/demo/Beach.jpg"));
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=805&Next=Edit").m_strLocation.contains("Cmd=EditAlbum"));
		// with a product and package: the album app; an album product is no calendar
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Product=805&PkgId=1").m_strLocation
			.endsWith("Cmd=ProcessAlbum&ProductType=CALNDR&Pass=1&User=demo&Partner=BPIX"));
		// 110 names an album product, so asking for it as a calendar gives 500 with the message
		// shown.
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=CreateCalendar&User=demo&Calendar=110");
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body(), cAnswer.body().contains("NewCalendar=1Unknown calendar 110"));
	}

	@Test
	public void doSessionSaveStoresTheEditedImage() throws Exception
	{
		String strEditor = sm_cSite.get(sm_cSite.get("ImageSite.psp?Cmd=EditImage&User=demo&XImage=Beach.jpg").m_strLocation).body();
		// The editor page holds the session id in an HTML-escaped SaveSession link, hence the
		// &amp; in the pattern.
		String strId = find("Cmd=SaveSession&amp;User=demo&amp;ID=(\\w+)", strEditor);
		String strPage = sm_cSite.get("ImageSite.psp?Cmd=DoSessionSave&User=demo&SaveType=AsSession&ID=" + strId).body();
		assertTrue(strPage, strPage.contains("Session" + strId + ".ssi"));
		File cDir = new File(sm_cSite.m_cDataDir, "users/demo");
		// The .ssn file holds the session id as text; the .ssi image is 96 x 72, the 640 x 480
		// sample scaled by the same factor, 0.15, both ways.
		assertEquals(strId, new String(Files.readAllBytes(new File(cDir, "Session" + strId + ".ssn").toPath())).trim());
		BufferedImage cImage = ImageIO.read(new File(cDir, "Session" + strId + ".ssi"));
		assertEquals(96, cImage.getWidth());
		assertEquals(72, cImage.getHeight());
		// An ID containing ../ must be refused, not turned into a file name outside the user's
		// folder.
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=DoSessionSave&User=demo&SaveType=AsImage&ID=/../../x");
		assertEquals(500, cAnswer.m_iCode);
		assertTrue(cAnswer.body().contains("Invalid user or session ID"));
	}

	@Test
	public void makePhotoCardPutsTheImageOnANewCardPage() throws Exception
	{
		PxTestSite.Answer cAnswer = sm_cSite.get("ImageSite.psp?Cmd=MakePhotoCard&User=demo&Layout=103&XImage=Garden.jpg");
		assertEquals(200, cAnswer.m_iCode);
		// The reply names the new card page, whose XML must carry layout 103 and the image's full
		// URL.
		String strId = find("Card page (\\w+)", cAnswer.body());
		String strXml = sm_cSite.get("ImageServer.psp?Cmd=GetPrintPageXML&ID=" + strId).body();
		assertTrue(strXml, strXml.contains("LayoutFile=\"103\"") && strXml.contains("ImageRef=\"" + sm_cSite.m_strBaseUrl + "users/demo/Garden.jpg\""));
		// An unknown layout gives 500.
		assertEquals(500, sm_cSite.get("ImageSite.psp?Cmd=MakePhotoCard&User=demo&Layout=999&XImage=Garden.jpg").m_iCode);
		// a name with a plus sign reaches the page as it is
		strId = find("Card page (\\w+)", sm_cSite.get("ImageSite.psp?Cmd=MakePhotoCard&User=demo&Layout=103&XImage=A%2BB.jpg").body());
		assertTrue(sm_cSite.get("ImageServer.psp?Cmd=GetPrintPageXML&ID=" + strId).body().contains("users/demo/A+B.jpg\""));
	}

	@Test
	public void testAlbumFulfillmentOrdersKnownAlbumsOnly() throws Exception
	{
		// ID0 and ID2 are sent with no ID1, and the reply text is compared whole; the card album
		// then has one order whose first update is Received.
		assertEquals("DoAlbumFulfillment=0", sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=SAMPLEALBUM1&ID2=SAMPLECARD01").body());
		PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus("SAMPLECARD01", sm_cSite.m_strBaseUrl, null);
		assertEquals(1, cStatus.m_vAlbumOrders.size());
		PxAlbumStatus.AlbumOrder cOrder = (PxAlbumStatus.AlbumOrder) cStatus.m_vAlbumOrders.elementAt(0);
		assertEquals("Received", ((PxAlbumStatus.StatusUpdate) cOrder.m_vStatusUpdates.elementAt(0)).m_strStatus);
		// an unknown album orders none
		assertEquals("DoAlbumFulfillment=1", sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=SAMPLECARD01&ID1=NOPE").body());
		// Still one order: the unknown ID in the same request kept the card from being ordered
		// again.
		assertEquals(1, PxAlbumStatus.GetAlbumStatus("SAMPLECARD01", sm_cSite.m_strBaseUrl, null).m_vAlbumOrders.size());
		assertTrue(sm_cSite.get("ImageSite.psp?Cmd=TestAlbumFulfillment&ID0=NOPE").body().contains("Invalid album ID"));
	}
}
