package com.telvefen.core;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of every page handler. PxServlet builds the handler of a page for each request and
 * calls its on<Cmd>() method.
 */
public class PxCommandHandler implements PxImageSupport.IPrintPageDatabase
{
	protected PxWebContext m_con;
	protected Connection m_cDb;
	protected PxImageSupport m_cImageSupport;
	protected PxPathMapper m_cMapper;
	protected PxStringUtil m_stringUtil;
	protected String m_strServerBaseUrl;   // this site's base URL, ending in '/'
	protected String m_strServerPath;      // its path on the server, ending in '/'
	protected String m_strImageServerPath; // page that serves images

	public PxCommandHandler(ServletContext cContext, PxWebContext cCon, Connection cDb,
			PxImageSupport cImageSupport) throws Exception
	{
		m_con = cCon;
		m_cDb = cDb;
		m_cImageSupport = cImageSupport;
		m_cMapper = cImageSupport.getPathMapper();
		m_stringUtil = new PxStringUtil();

		HttpServletRequest cRequest = cCon.getRequest();
		m_strServerPath = cRequest.getContextPath() + "/";
		m_strServerBaseUrl = cCon.getAppProperty("telvefen.site.serverBaseUrl");
		if (null == m_strServerBaseUrl) {
			String strUrl = cRequest.getRequestURL().toString();
			m_strServerBaseUrl = strUrl.substring(0, strUrl.indexOf(cRequest.getRequestURI())) +
				m_strServerPath;
		}

		// Template values: the request's parameters, then the site-wide telvefen.site.meta.<Name>
		for (Enumeration e = cRequest.getParameterNames(); e.hasMoreElements(); ) {
			String strName = (String)e.nextElement();
			m_stringUtil.SetMeta(strName, cRequest.getParameter(strName));
		}
		m_stringUtil.SetMeta("ServerBaseUrl", m_strServerBaseUrl);
		Properties cProps = cCon.getAppProperties();
		for (Enumeration e = cProps.propertyNames(); e.hasMoreElements(); ) {
			String strKey = (String)e.nextElement();
			if (strKey.startsWith("telvefen.site.meta."))
				m_stringUtil.SetMeta(strKey.substring(19), cProps.getProperty(strKey));
		}
	}

	/* *********** PARAMETERS *************************************** */

	protected String getStrParam(String strName)
	{
		return (String)m_con.getParam(strName);
	}

	/**
	 * @return the parameter as a number, 0 when it is missing or blank
	 */
	protected int getIntParam(String strName)
	{
		String strValue = getStrParam(strName);
		if ((null == strValue) || (0 == strValue.trim().length()))
			return 0;
		return Integer.parseInt(strValue.trim());
	}

	/**
	 * @return the SubDir parameter without wildcards, as "/sub", or ""
	 */
	protected String getSubDirNoWildCard()
	{
		String strSubDir = getStrParam("SubDir");
		if (null == strSubDir)
			return "";
		strSubDir = strSubDir.replace("*", "").replace("?", "");
		if (0 == strSubDir.length())
			return "";
		return strSubDir.startsWith("/") ? strSubDir : "/" + strSubDir;
	}

	/**
	 * @param iDefault 0: JPEG when no format is asked for; 1: keep the file's own format (null)
	 * @return the Fmt parameter in upper case, or the default
	 */
	protected String getImageFormat(int iDefault)
	{
		String strFormat = getStrParam("Fmt");
		if (null == strFormat)
			strFormat = getStrParam("fmt");
		if ((null != strFormat) && (strFormat.length() > 0))
			return strFormat.toUpperCase();
		return (0 == iDefault) ? "JPEG" : null;
	}

	/**
	 * @param strNameOrFormat a file name or an image format such as JPEG
	 */
	protected String getContentType(String strNameOrFormat)
	{
		String str = strNameOrFormat.toLowerCase();
		if (str.endsWith("jpeg") || str.endsWith("jpg") || str.endsWith(".ssi"))
			return "image/jpeg";
		if (str.endsWith("png"))
			return "image/png";
		if (str.endsWith("gif"))
			return "image/gif";
		if (str.endsWith("bmp"))
			return "image/bmp";
		if (str.endsWith("tif") || str.endsWith("tiff"))
			return "image/tiff";
		if (str.endsWith(".htm") || str.endsWith(".html"))
			return "text/html";
		if (str.endsWith(".xml"))
			return "text/xml";
		return "application/octet-stream";
	}

	/**
	 * Answer 304 when the browser's copy of the file is current
	 * @return true if the file must be sent
	 */
	protected boolean checkModifiedSince(String strPath)
	{
		long lModified = new File(strPath).lastModified();
		if (0 == lModified)
			return true;
		long lSince = m_con.getRequest().getDateHeader("If-Modified-Since");
		if ((lSince > 0) && (lModified / 1000 <= lSince / 1000)) {
			m_con.m_bAnswered = true;
			m_con.m_cResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return false;
		}
		m_con.m_cResponse.setDateHeader("Last-Modified", lModified);
		return true;
	}

	/* *********** PAGES ******************************************** */

	/**
	 * @return the page's path relative to the site root: telvefen.site.file.<key>, else the default
	 */
	protected String lookupPageFile(String strKey, String strDefault)
	{
		return m_con.getAppProperties().getProperty("telvefen.site.file." + strKey, strDefault);
	}

	/**
	 * Expand a page file (a path relative to the site root, or a mapped path) and print it
	 */
	protected void returnDocument(String strPath) throws Exception
	{
		String strMapped = m_cMapper.mapPath("", strPath);
		if (new File(strPath).isAbsolute())
			strMapped = strPath;
		m_con.setContentType(getContentType(strMapped) + "; charset=UTF-8");
		m_con.printString(m_stringUtil.ExpandString(PxUtility.readWholeFile(strMapped)));
	}

	/**
	 * Send the browser on after an action: ZZHandler names the page, ZZCmd the command and
	 * each other ZZ<Name> a parameter
	 */
	protected void returnBounce() throws Exception
	{
		String strHandler = getStrParam("ZZHandler");
		if (null == strHandler) {
			m_con.printString("OK");
			return;
		}
		String strUrl = strHandler.startsWith("http") ? strHandler : m_strServerBaseUrl + strHandler;
		String strSep = (-1 == strUrl.indexOf('?')) ? "?" : "&";
		if (null != getStrParam("ZZCmd")) {
			strUrl += strSep + "Cmd=" + URLEncoder.encode(getStrParam("ZZCmd"), "UTF-8");
			strSep = "&";
		}
		for (Enumeration e = m_con.getRequest().getParameterNames(); e.hasMoreElements(); ) {
			String strName = (String)e.nextElement();
			if (!strName.startsWith("ZZ") || strName.equals("ZZHandler") || strName.equals("ZZCmd"))
				continue;
			strUrl += strSep + strName.substring(2) + "=" + URLEncoder.encode(getStrParam(strName), "UTF-8");
			strSep = "&";
		}
		m_con.redirect(strUrl);
	}

	/* *********** PRINT PAGE DATABASE ****************************** */

	public String FindOrCreateImageByURL(String strURL)
	{
		try {
			PxImage cImage = PxImage.getImageByURL(m_cDb, strURL);
			if (null == cImage)
				cImage = PxImage.newImage(m_cDb, strURL);
			return (null == cImage) ? null : cImage.getId();
		} catch (Exception cEx) {
			m_con.log(4, "Failed to find/create image " + strURL, cEx);
			return null;
		}
	}

	public PxImageSupport.SessionInfo GetSessionInfo(String strSessionID)
	{
		try {
			PxSession cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
			return (null == cSession) ? null : cSession.getSessionInfo();
		} catch (Exception cEx) {
			m_con.log(4, "Failed to read session " + strSessionID, cEx);
			return null;
		}
	}

	public boolean SaveSessionInfo(PxImageSupport.SessionInfo cInfo)
	{
		throw new AbstractMethodError("SaveSessionInfo isn't implemented");
	}

	public String GetPrintPageInfo(String strPrintPageId)
	{
		try {
			PxPrintPage cPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
			return (null == cPage) ? null : cPage.getLayoutXML();
		} catch (Exception cEx) {
			m_con.log(4, "Failed to read PrintPage " + strPrintPageId, cEx);
			return null;
		}
	}
}
