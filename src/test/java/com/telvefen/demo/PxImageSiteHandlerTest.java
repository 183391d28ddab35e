/*
 * Posts each ImageSite.psp command as a form body to a site started with its own site key and
 * in-memory database. Its mail host is a small SMTP listener run by this class. AddUser is
 * expected to copy the sample images into the new user's folder, store the password and email
 * encrypted with the site key, and send a mail that the listener keeps in sm_vMail. The tests
 * check page text, redirect targets, files in the data folder and database rows. They also check
 * that names leading outside the user folders are refused or skipped.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;

public class PxImageSiteHandlerTest
{
	/**
	 * Handed to the site and to PxCrypto alike, so the stored values can be decrypted here.
	 */
	static final String KEY = "00112233445566778899aabbccddeeff";
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database between connections, so a test can open it
	 * after the site has written to it.
	 */
	static final String DB = "jdbc:h2:mem:imagesitetest;DB_CLOSE_DELAY=-1";
	static PxTestSite sm_cSite;
	static ServerSocket sm_cSmtp;
	/**
	 * Filled from the listener thread and read by the tests; each entry is the text of one
	 * message.
	 */
	static Vector sm_vMail = new Vector();

	@BeforeClass
	public static void startSite() throws Exception
	{
		// Port 0 takes any free port, with a backlog of 5, on loopback; the port is passed to the
		// site as its mail host.
		sm_cSmtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Serves one connection at a time until stopSite closes the socket, when accept throws and
		// the loop ends; as a daemon it never holds the JVM open.
		Thread cThread = new Thread() {
			public void run() {
				try {
					while (true)
						receiveMail(sm_cSmtp.accept());
				} catch (IOException cEx) {
				}
			}
		};
		cThread.setDaemon(true);
		cThread.start();
		sm_cSite = PxTestSite.start("telvefen.site.key=" + KEY, "telvefen.database.url=" + DB,
			"telvefen.demo.mailhost=127.0.0.1:" + sm_cSmtp.getLocalPort());
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
		sm_cSmtp.close();
	}

	/** A tiny SMTP receiver: keeps the text of each message */
	static void receiveMail(Socket cSocket) throws IOException
	{
		BufferedReader cIn = new BufferedReader(new InputStreamReader(cSocket.getInputStream(), "UTF-8"));
		Writer cOut = new OutputStreamWriter(cSocket.getOutputStream(), "UTF-8");
		cOut.write("220 test\r\n");
		cOut.flush();
		StringBuffer cMessage = null;
		String strLine;
		// Outside DATA each command gets a reply: 354 for DATA, which starts collecting, 221 for
		// QUIT and 250 for anything else. Inside DATA every line is kept until a lone dot, which
		// stores the message and is then answered as a command, with 250.
		while (null != (strLine = cIn.readLine())) {
			if ((null != cMessage) && !strLine.equals(".")) {
				cMessage.append(strLine).append('\n');
				continue;
			}
			if (null != cMessage)
				sm_vMail.add(cMessage.toString());
			cMessage = strLine.startsWith("DATA") ? new StringBuffer() : null;
			cOut.write((null != cMessage) ? "354 go\r\n" : strLine.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
			cOut.flush();
		}
		cSocket.close();
	}

	static PxTestSite.Answer ask(String strQuery) throws Exception
	{
		// Every command goes as a form body to ImageSite.psp, not in the URL.
		return sm_cSite.post("ImageSite.psp", strQuery);
	}

	static PxTestSite.Answer addUser(String strUser) throws Exception
	{
		// A full profile, so the welcome mail and the mailing-address row have every field to
		// show.
		return ask("Cmd=AddUser&User=" + strUser + "&password=pw&email=" + strUser +
			"@example.com&FirstName=Ann&MiddleInitial=B&LastName=Cole&Company=Acme&Brws=NS");
	}

	static File userFile(String strUser, String strName)
	{
		return new File(sm_cSite.m_cDataDir, "users/" + strUser + "/" + strName);
	}

	/** A saved session: its .ssn info (the ID) and its 20x10 .ssi image */
	static void makeSession(String strUser) throws Exception
	{
		// Written straight into the user's folder, which must already exist, as AddUser makes it.
		Files.write(userFile(strUser, "Session7.ssn").toPath(), "S7\n".getBytes());
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", userFile(strUser, "Session7.ssi"));
	}

	@Test
	public void newUserPage() throws Exception
	{
		String strBody = ask("Cmd=NewUser").body();
		assertTrue(strBody.contains("action=\"/ImageSite.psp\""));
		assertTrue(strBody.contains("name=\"Cmd\" value=\"AddUser\""));
		assertFalse(strBody.contains("***"));
	}

	@Test
	public void addUser() throws Exception
	{
		PxTestSite.Answer cAnswer = addUser("ann");
		// the contact sheet itself: no redirect with the password in its URL
		assertEquals(200, cAnswer.m_iCode);
		assertTrue(cAnswer.body().contains("All: Beach.jpg,Garden.jpg") && cAnswer.body().contains("value=\"ann\""));
		// The mail shows the first name, middle initial, last name and company joined by <BR>,
		// followed by a mailto link.
		assertTrue(sm_vMail.toString().contains("Ann B Cole<BR>Acme<BR><A HREF=\"mailto:ann@example.com\">"));
		assertTrue(userFile("ann", "Beach.jpg").isFile() && userFile("ann", "Garden.jpg").isFile());
		// Read straight from the database: the password and email are stored encrypted, and
		// AddressID must name a PxMailingAddress row.
		Connection cDb = DriverManager.getConnection(DB, "sa", "");
		ResultSet cRow = cDb.createStatement().executeQuery(
			"select Password, EmailAddress, AddressID from PxImageSiteUser where UserID='ann'");
		cRow.next();
		PxCrypto cCrypto = new PxCrypto(KEY);
		assertEquals("pw", cCrypto.Decrypt(cRow.getString(1)));
		assertEquals("ann@example.com", cCrypto.Decrypt(cRow.getString(2)));
		assertTrue(PxDBEntity.exists(cDb, "PxMailingAddress", "AddressID", cRow.getString(3)));
		cDb.close();
	}

	@Test
	public void addUser2() throws Exception
	{
		PxTestSite.Answer cAnswer = ask("Cmd=AddUser2&User=ben&password=pw");
		// AddUser2 shows its contact sheet directly, with no redirect.
		assertTrue(cAnswer.body().contains("Click an image to edit it") && (null == cAnswer.m_strLocation));
		assertTrue(userFile("ben", "Beach.jpg").isFile());
	}

	@Test
	public void addUserRefusals() throws Exception
	{
		// A + in a form body decodes to a space, so the user ID counts as blank.
		assertTrue(ask("Cmd=AddUser&User=+&password=pw").body().contains("<p>Error: User ID cannot be blank."));
		assertTrue(ask("Cmd=AddUser&User=cid&password=").body().contains("<p>Error: Password cannot be blank."));
		addUser("cid");
		// A second AddUser for the same ID is refused and the first password stays in force, as
		// the ShowCs with pw shows.
		PxTestSite.Answer cAnswer = ask("Cmd=AddUser&User=cid&password=other");
		assertTrue(cAnswer.body().contains("User <B>cid</B> already exists"));
		assertTrue(ask("Cmd=ShowCs&User=cid&password=pw").body().contains("CS_Add(\"Beach.jpg\");"));
	}

	@Test
	public void showCs() throws Exception
	{
		addUser("dee");
		String strBody = ask("Cmd=ShowCs&User=dee&password=pw").body();
		// The images are listed as CS_Add calls ending in CRLF, in the order given.
		assertTrue(strBody.contains("CS_Add(\"Beach.jpg\");\r\nCS_Add(\"Garden.jpg\");\r\n"));
		assertTrue(strBody.contains("All: Beach.jpg,Garden.jpg") && strBody.contains("value=\"dee\""));
	}

	@Test
	public void showCsRefusals() throws Exception
	{
		addUser("eve");
		// A password differing only in case fails, and the answer is that one line alone.
		assertEquals("Invalid login attempt for user <B>eve</B><BR>", ask("Cmd=ShowCs&User=eve&password=PW").body());
		String strBody = ask("Cmd=ShowCs&User=nobody&password=pw").body();
		assertTrue(strBody.contains("User <B>nobody</B> doesn't exist.") && strBody.contains("value=\"AddUser\""));
		// The user ID is HTML-escaped where the page echoes it.
		assertTrue(ask("Cmd=ShowCs&User=<i>nobody</i>&password=pw").body().contains("User <B>&lt;i&gt;nobody&lt;/i&gt;</B> doesn't"));
	}

	@Test
	public void showCs2() throws Exception
	{
		addUser("fay");
		String strBody = ask("Cmd=ShowCs2&User=fay").body();
		assertTrue(strBody.contains("Click an image to edit it") && strBody.contains("CS_Add(\"Garden.jpg\");"));
	}

	@Test
	public void refreshCs() throws Exception
	{
		addUser("gus");
		// Removing the file on disk is enough for RefreshCs to stop listing it.
		userFile("gus", "Beach.jpg").delete();
		assertTrue(ask("Cmd=RefreshCs&User=gus").body().contains("All: Garden.jpg</p>"));
		// a folder outside the users folder is not listed
		assertEquals(500, ask("Cmd=RefreshCs&User=..").m_iCode);
	}

	@Test
	public void deleteImages() throws Exception
	{
		addUser("hal");
		String strGet = "Cmd=GetDirImage&Dir=users&SubDir=hal&XImage=Beach.jpg";
		assertEquals(200, ask(strGet).m_iCode);
		assertTrue(ask("Cmd=DeleteImages&User=hal&XImage=Beach.jpg").body().contains("All: Garden.jpg</p>"));
		assertFalse(userFile("hal", "Beach.jpg").exists());
		assertEquals(500, ask(strGet).m_iCode); // gone from the engine's cache too
	}

	@Test
	public void deleteImagesSkipsNamesOutsideTheFolder() throws Exception
	{
		addUser("ida");
		addUser("jon");
		// Both calls aim at the other user's folder, one through the file name and one through the
		// user ID; neither touches it, while the plain name in the first list is still deleted.
		ask("Cmd=DeleteImages&User=ida&XImage=../jon/Beach.jpg,Garden.jpg");
		ask("Cmd=DeleteImages&User=../jon&XImage=Garden.jpg");
		assertTrue(userFile("jon", "Beach.jpg").exists() && userFile("jon", "Garden.jpg").exists());
		assertFalse(userFile("ida", "Garden.jpg").exists());
	}

	@Test
	public void getDirImage() throws Exception
	{
		addUser("kim");
		// Width and height act as bounds: the 4:3 sample fits 96 x 96 as 96 x 72, and Fmt=png sets
		// the type.
		PxTestSite.Answer cAnswer = ask("Cmd=GetDirImage&Dir=users&SubDir=kim&XImage=Beach.jpg&width=96&height=96&Fmt=png");
		assertEquals("image/png", cAnswer.m_strContentType);
		BufferedImage cImage = ImageIO.read(new ByteArrayInputStream(cAnswer.m_abBody));
		assertEquals(96, cImage.getWidth());
		assertEquals(72, cImage.getHeight());
		makeSession("kim");
		// Asking for a .ssn file returns its session image as a JPEG, 10 high, like the 20 x 10
		// image.
		cAnswer = ask("Cmd=GetDirImage&Dir=users&SubDir=kim&XImage=Session7.ssn");
		assertEquals("image/jpeg", cAnswer.m_strContentType);
		assertEquals(10, ImageIO.read(new ByteArrayInputStream(cAnswer.m_abBody)).getHeight());
	}

	@Test
	public void saveSession() throws Exception
	{
		String strBody = ask("Cmd=SaveSession&User=x&ID=1").body();
		// The form posts to the absolute base URL, unlike NewUser's relative action.
		assertTrue(strBody.contains("action=\"" + sm_cSite.m_strBaseUrl + "ImageSite.psp\""));
		assertTrue(strBody.contains("value=\"DoSessionSave\"") && strBody.contains("value=\"AsSession\""));
	}

	@Test
	public void upload() throws Exception
	{
		String strBody = ask("Cmd=Upload&User=lea").body();
		assertTrue(strBody.contains("action=\"HtmlUpload.psp\"") && strBody.contains("value=\"lea\""));
	}

	@Test
	public void uploadDD() throws Exception
	{
		String strBody = ask("Cmd=UploadDD&User=lea&ForceHtml=1").body();
		// ForceHtml is kept in the form as a field.
		assertTrue(strBody.contains("action=\"UploadManager.psp\"") && strBody.contains("name=\"ForceHtml\" value=\"1\""));
	}

	@Test
	public void testPage() throws Exception
	{
		assertTrue(ask("Cmd=TestPage&Page=Login.htm").body().contains("<h1>Sign in</h1>"));
		// a file outside the site (the project's pom.xml) is not shown
		assertEquals(500, ask("Cmd=TestPage&Page=../../../pom.xml").m_iCode);
	}

	@Test
	public void editImage() throws Exception
	{
		assertEquals(sm_cSite.m_strBaseUrl + "WebServer.psp?Cmd=Edit&P=BPIX&U=max&I=" + sm_cSite.m_strBaseUrl +
			"users/max/My+Photo.jpg&Brws=NS", ask("Cmd=EditImage&User=max&XImage=My Photo.jpg&Brws=NS").m_strLocation);
	}

	@Test
	public void frameImage() throws Exception
	{
		addUser("ned");
		makeSession("ned");
		// A session image is named sess: plus the ID read from its .ssn file, and the P given
		// replaces the default.
		assertEquals(sm_cSite.m_strBaseUrl + "FrameServer.psp?Cmd=Frame&P=XY&U=ned&I=sess:S7&Brws=IE",
			ask("Cmd=FrameImage&P=XY&User=ned&XImage=Session7.ssi&Brws=IE").m_strLocation);
	}

	@Test
	public void printImages() throws Exception
	{
		addUser("oli");
		makeSession("oli");
		assertEquals(sm_cSite.m_strBaseUrl + "WebServer.psp?Cmd=XPrint&P=BPIX&U=oli&I=" + sm_cSite.m_strBaseUrl +
			"users/oli/,Beach.jpg,sess:S7&Pgs=0&Brws=NS",
			ask("Cmd=PrintImages&User=oli&XImage=Beach.jpg,Session7.ssi&Brws=NS").m_strLocation);
	}
}
