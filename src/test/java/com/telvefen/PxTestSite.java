/*
 * Starts a fresh copy of the web application in an embedded Jetty server for each call of start,
 * and sends it plain HTTP requests for the tests. start copies the sample user files into a new
 * temporary folder and builds the settings: an in-memory H2 database with a numbered name, the
 * folder paths, and an empty mail host and service list. It then applies the caller's "key=value"
 * overrides and publishes everything as system properties only while the server starts. get and
 * post both go through request, which never follows redirects, so a test can check the Location
 * header itself.
 */
package com.telvefen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The site in an embedded Jetty, from the same web.xml and settings, with an in-memory H2
 * database and its folders in a temporary directory. Settings given as "key=value" override
 * the settings file; jetty.http.port=<n> picks the port (else a free one).
 */
public class PxTestSite
{
	/**
	 * Raised on each start, so every site in one JVM gets its own in-memory database unless a test
	 * overrides the url.
	 */
	private static int sm_nSites = 0;

	public Server m_cServer;
	public String m_strBaseUrl;
	public File m_cDataDir;

	/** What came back from a request */
	public static class Answer
	{
		public int m_iCode;
		public String m_strLocation;
		public String m_strContentType;
		/**
		 * Empty, never null, when the answer had no body stream.
		 */
		public byte m_abBody[];

		public String body()
		{
			// Always decoded as UTF-8, whatever charset the content type names.
			return new String(m_abBody, StandardCharsets.UTF_8);
		}
	}

	public static PxTestSite start(String... astrSettings) throws Exception
	{
		PxTestSite cSite = new PxTestSite();
		cSite.m_cDataDir = Files.createTempDirectory("telvefen-test").toFile();
		File cUsers = new File(cSite.m_cDataDir, "users/sample");
		cUsers.mkdirs();
		// listFiles gives null when the folder is missing; the loop guard then leaves users/sample
		// empty.
		File cSamples[] = new File("src/main/webapp/users/sample").listFiles();
		for (int i=0; (null != cSamples) && (i<cSamples.length); ++i)
			Files.copy(cSamples[i].toPath(), new File(cUsers, cSamples[i].getName()).toPath());

		Properties cSettings = new Properties();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so a test can still open it by the same url.
		cSettings.setProperty("telvefen.database.url",
			"jdbc:h2:mem:telvefen" + (++sm_nSites) + ";DB_CLOSE_DELAY=-1");
		cSettings.setProperty("telvefen.site.path.users", new File(cSite.m_cDataDir, "users").getPath());
		cSettings.setProperty("telvefen.site.path.Order", new File(cSite.m_cDataDir, "Order").getPath());
		cSettings.setProperty("telvefen.site.path.imgcache", new File(cSite.m_cDataDir, "imgcache").getPath());
		cSettings.setProperty("telvefen.demo.mailhost", "");
		// the background services run only in the tests that name them
		cSettings.setProperty("telvefen.services", "");
		// Each override splits at its first '=', so values may hold '=' themselves, as in
		// "telvefen.database.url=jdbc:h2:mem:x;DB_CLOSE_DELAY=-1". A setting without any '='
		// throws here.
		for (int i=0; i<astrSettings.length; ++i) {
			int iEq = astrSettings[i].indexOf('=');
			cSettings.setProperty(astrSettings[i].substring(0, iEq), astrSettings[i].substring(iEq + 1));
		}
		for (String strKey : cSettings.stringPropertyNames())
			System.setProperty(strKey, cSettings.getProperty(strKey));

		cSite.m_cServer = new Server(new java.net.InetSocketAddress("127.0.0.1",
			Integer.parseInt(cSettings.getProperty("jetty.http.port", "0"))));
		// This realm backs the BASIC sign-in that request sends when it is given a user.
		cSite.m_cServer.addBean(new HashLoginService("Telvefen", "src/main/jetty/realm.properties"));
		WebAppContext cContext = new WebAppContext();
		cContext.setContextPath("/");
		cContext.setResourceBase("src/main/webapp");
		// Classes are looked up on the test's class path first, so the tests and the web
		// application share the same classes.
		cContext.setParentLoaderPriority(true);
		cSite.m_cServer.setHandler(cContext);
		try {
			cSite.m_cServer.start();
			// A failed deploy does not make start throw, so the context's unavailable exception is
			// raised here to fail the test instead.
			if (null != cContext.getUnavailableException())
				throw new Exception(cContext.getUnavailableException());
		} finally {
			// Runs even when start fails, so the settings never leak into later sites or tests.
			for (String strKey : cSettings.stringPropertyNames())
				System.clearProperty(strKey);
		}
		// Read only after start, because port 0 is resolved to a real port then.
		int nPort = ((ServerConnector)cSite.m_cServer.getConnectors()[0]).getLocalPort();
		cSite.m_strBaseUrl = "http://localhost:" + nPort + "/";
		return cSite;
	}

	public void stop() throws Exception
	{
		m_cServer.stop();
	}

	public Answer get(String strPath) throws Exception
	{
		return request(strPath, null, null);
	}

	public Answer post(String strPath, String strForm) throws Exception
	{
		return request(strPath, strForm, null);
	}

	/**
	 * @param strForm form text to post, or null for a GET
	 * @param strUser "user:password" for BASIC sign-in, or null
	 */
	public Answer request(String strPath, String strForm, String strUser) throws Exception
	{
		URL cUrl = new URL(strPath.startsWith("http") ? strPath : m_strBaseUrl + strPath);
		HttpURLConnection cConn = (HttpURLConnection)cUrl.openConnection();
		cConn.setInstanceFollowRedirects(false);
		if (null != strUser)
			cConn.setRequestProperty("Authorization", "Basic " +
				Base64.getEncoder().encodeToString(strUser.getBytes(StandardCharsets.UTF_8)));
		if (null != strForm) {
			cConn.setRequestMethod("POST");
			cConn.setDoOutput(true);
			cConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream cOut = cConn.getOutputStream();
			cOut.write(strForm.getBytes(StandardCharsets.UTF_8));
			cOut.close();
		}
		Answer cAnswer = new Answer();
		cAnswer.m_iCode = cConn.getResponseCode();
		cAnswer.m_strLocation = cConn.getHeaderField("Location");
		cAnswer.m_strContentType = cConn.getContentType();
		// For codes of 400 and up, HttpURLConnection throws on getInputStream, so the error stream
		// is read instead. It may be null, which leaves the body empty.
		InputStream cIn = (cAnswer.m_iCode >= 400) ? cConn.getErrorStream() : cConn.getInputStream();
		ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
		if (null != cIn) {
			byte ab[] = new byte[8192];
			int n;
			while (-1 != (n = cIn.read(ab)))
				cBytes.write(ab, 0, n);
			cIn.close();
		}
		cAnswer.m_abBody = cBytes.toByteArray();
		return cAnswer;
	}
}
