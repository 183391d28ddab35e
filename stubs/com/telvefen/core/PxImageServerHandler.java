/*
 * STAND-IN for the core server's image pages (WebServer.psp: the image vault, the image
 * editor and prints; FrameServer.psp: framing; ImageServer.psp: edited images and print pages).
 * This site serves them itself. The editor and the framer are plain pages that open an editing
 * (framing) session and offer to save it (the frames); the images come from the imaging engine
 * (PxImageSupport).
 */
package com.telvefen.core;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;

public class PxImageServerHandler extends PxCommandHandler
{
	public PxImageServerHandler(ServletContext cContext, PxWebContext cCon, Connection cDb,
			PxImageSupport cImageSupport) throws Exception
	{
		super(cContext, cCon, cDb, cImageSupport);
	}

	/**
	 * WebServer.psp?Cmd=SetImageVault, XML=PxImageVault: keeps the vault for its User (a new
	 * PxUser for a partner user met the first time). Answers SetImageVault=0.
	 */
	public void onSetImageVault() throws Exception
	{
		String strXml = getStrParam("XML").trim();
		String strUser = PxAlbumHandler.getText(PxAlbumHandler.parseXml(strXml).getDocumentElement(), "User");
		if (0 == PxAlbumHandler.update(m_cDb, "update PxUser set VaultXML=? where PartnerUserID=?", new Object[] { strXml, strUser }))
			PxAlbumHandler.update(m_cDb, "insert into PxUser (UserID,PartnerUserID,VaultXML) select coalesce(max(UserID),0)+1,?,? from PxUser",
				new Object[] { strUser, strXml });
		m_con.printString("SetImageVault=0\n");
	}

	/**
	 * WebServer.psp?Cmd=Edit, U (user), I (image URL, or sess:<session id>): opens an editing
	 * session of the image (or goes on with the saved one) and offers to save it
	 */
	public void onEdit() throws Exception
	{
		String strSession = openSession(getStrParam("I"));
		m_con.printString("<html><body><h1>Image editor</h1>\n<p><img src=\"ImageServer.psp?Cmd=GetEditedImage&amp;ID=" + strSession +
			"&amp;width=320&amp;height=320\"></p>\n<p><a href=\"" + m_strServerBaseUrl + lookupPageFile("ImageSite", "ImageSite.psp") +
			"?Cmd=SaveSession&amp;User=" + URLEncoder.encode(getStrParam("U"), "UTF-8") + "&amp;ID=" + strSession + "\">Save</a></p></body></html>");
	}

	/**
	 * FrameServer.psp?Cmd=Frame, U (user), I (image URL, sess:<session id> or page:<print page
	 * id>), RefID (a cart item to frame): opens a framing session of the image and offers each
	 * frame, a link that puts the framed image in the user's cart (or frames the cart item)
	 */
	public void onFrame() throws Exception
	{
		String strSession = openSession(getStrParam("I"));
		String strUser = URLEncoder.encode(getStrParam("U"), "UTF-8");
		String strRefId = getStrParam("RefID");
		String strHtml = "<html><body><h1>Frame your picture</h1>\n<ul>\n";
		PreparedStatement stmt = m_cDb.prepareStatement("select ProductID,Description from PxPrintProduct where ProductCategory=? order by ProductID");
		try
		{
			stmt.setString(1, "FRAME");
			ResultSet rset = stmt.executeQuery();
			while (rset.next())
				strHtml += "<li><a href=\"" + m_strServerBaseUrl + "Order.psp?Cmd=" + ((null == strRefId)
					? "AddFramedPrintToCart&amp;User=" + strUser + "&amp;ID=" + strSession
					: "AddFrame&amp;ID=" + URLEncoder.encode(strRefId, "UTF-8") + "&amp;Session=" + strSession) + "&amp;Frame=" +
					rset.getInt(1) + "&amp;ZZHandler=Order.psp&amp;ZZCmd=ShowCart&amp;ZZUser=" + strUser + "\">" +
					PxAlbumHandler.escapeXml(rset.getString(2)) + "</a></li>\n";
		}
		finally
		{
			stmt.close();
		}
		m_con.printString(strHtml + "</ul></body></html>");
	}

	/**
	 * FrameServer.psp?Cmd=UpdateFramedImage, ID (framing session), Frame, width, height, fmt, Q:
	 * the framed image, from the imaging engine
	 */
	public void onUpdateFramedImage() throws Exception
	{
		String strFormat = getImageFormat(0);
		byte ab[] = m_cImageSupport.GetFrameImage(getSession(getStrParam("ID")).getSessionInfo(), getIntParam("width"),
			getIntParam("height"), strFormat, getIntParam("Q"), "", this);
		m_con.setContentType(getContentType(strFormat));
		m_con.returnArray(ab);
	}

	/**
	 * WebServer.psp?Cmd=XPrint, U (user), I (the user's folder URL, then the images: names, or
	 * sess:<session id>): a 4x6 print page (layout 104) of each image, and a link that puts
	 * them in the user's cart
	 */
	public void onXPrint() throws Exception
	{
		String astrImages[] = PxUtility.splitString(getStrParam("I"), ",");
		String strUser = URLEncoder.encode(getStrParam("U"), "UTF-8");
		String strHtml = "<html><body><h1>Prints</h1>\n<ul>\n";
		String strIds = "";
		for (int i = 1; i < astrImages.length; i++)
		{
			String strImage = astrImages[0] + astrImages[i];
			if (astrImages[i].startsWith("sess:"))
				strImage = getSession(astrImages[i].substring(5)).getSessionInfo().m_strImageURL;
			strIds += "," + PxAlbumHandler.newPrintPage(m_cDb, 104, null, 0, strImage) + ",0";
			strHtml += "<li>4 x 6 in: " + PxAlbumHandler.escapeXml(astrImages[i]) + "</li>\n";
		}
		m_con.printString(strHtml + "</ul>\n<p><a href=\"" + m_strServerBaseUrl + "Order.psp?Cmd=AddPrintsToCart&amp;User=" + strUser +
			"&amp;IDS=" + (astrImages.length - 1) + strIds + "&amp;ZZHandler=Order.psp&amp;ZZCmd=ShowCart&amp;ZZUser=" + strUser +
			"\">Add to cart</a></p></body></html>");
	}

	/**
	 * ImageServer.psp?Cmd=GetEditedImage, ID (session), width, height (0 or less: its own size),
	 * Fmt: the session's image as edited
	 */
	public void onGetEditedImage() throws Exception
	{
		// this site's user images are read from their folder
		String strUrl = getSession(getStrParam("ID")).getSessionInfo().m_strImageURL;
		String strUsers = m_strServerBaseUrl + "users/";
		if (strUrl.startsWith(strUsers))
			strUrl = m_cMapper.mapPath("users", strUrl.substring(strUsers.length()));
		String strFormat = getImageFormat(0);
		byte ab[] = m_cImageSupport.getImageFromPath(strUrl, getIntParam("width"), getIntParam("height"), strFormat,
			getIntParam("Q"), "", null);
		if (null == ab)
			throw new Exception("Unable to read " + strUrl);
		m_con.setContentType(getContentType(strFormat));
		m_con.returnArray(ab);
	}

	/**
	 * ImageServer.psp?Cmd=CreatePrintPages&Pgs=<n>,<layout id>: a new print page for the layout
	 * (the first entry is not read). Answers 0,<print page id>.
	 */
	public void onCreatePrintPages() throws Exception
	{
		String astrPages[] = PxUtility.splitString(getStrParam("Pgs"), ",");
		m_con.printString("0," + PxAlbumHandler.newPrintPage(m_cDb, Integer.parseInt(astrPages[1].trim()), null, 0, ""));
	}

	/**
	 * ImageServer.psp?Cmd=GetPrintPageXML&ID=id: the page's XML
	 */
	public void onGetPrintPageXML() throws Exception
	{
		m_con.setContentType("text/xml; charset=UTF-8");
		m_con.printString(getPrintPage().getLayoutXML());
	}

	/**
	 * ImageServer.psp?Cmd=SetPrintPageXML, ID, XML: stores the page's XML. Answers nothing.
	 */
	public void onSetPrintPageXML() throws Exception
	{
		PxPrintPage cPage = getPrintPage();
		String strXml = getStrParam("XML").trim();
		new PxPrintPageParser(m_cImageSupport).Initialize(strXml);
		PxAlbumHandler.update(m_cDb, "update PxPrintPage set LayoutXML=? where PrintPageID=?", new Object[] { strXml, cPage.getId() });
	}

	/**
	 * ImageServer.psp?Cmd=GetPrintPage, ID, width, height, Fmt: the page rendered by the
	 * imaging engine (PxAlbumStatus.m_strRenderUrl)
	 */
	public void onGetPrintPage() throws Exception
	{
		PxPrintPage cPage = getPrintPage();
		int iWidth = getIntParam("width");
		int iHeight = getIntParam("height");
		String strFormat = getImageFormat(0);
		byte ab[] = m_cImageSupport.getPrintPage(m_cMapper.mapPath("layouts", cPage.getLayoutPath()), cPage.getLayoutXML(),
			iWidth, iHeight, 0, 0, iWidth, iHeight, null, null, null, null, null, strFormat, getIntParam("Q"), null, 0, -1, null, this);
		m_con.setContentType(getContentType(strFormat));
		m_con.returnArray(ab);
	}

	/**
	 * @param strImage an image URL (a new session of it), or sess:<session id> (that session)
	 * @return the session id
	 */
	protected String openSession(String strImage) throws Exception
	{
		if (strImage.startsWith("sess:"))
			return getSession(strImage.substring(5)).getSessionInfo().m_strSessionId;
		String strImageId = FindOrCreateImageByURL(strImage);
		if (null == strImageId)
			throw new Exception("Unable to keep image " + strImage);
		return PxAlbumHandler.newRow(m_cDb, "PxSession", "SessionID", "insert into PxSession (SessionID,ImageID) values (?,?)",
			new Object[] { strImageId });
	}

	protected PxSession getSession(String strSessionId) throws Exception
	{
		PxSession cSession = PxSession.getSessionBySessionId(m_cDb, strSessionId);
		if (null == cSession)
			throw new Exception("Unknown session " + strSessionId);
		return cSession;
	}

	protected PxPrintPage getPrintPage() throws Exception
	{
		PxPrintPage cPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, getStrParam("ID"));
		if (null == cPage)
			throw new Exception("Unknown print page " + getStrParam("ID"));
		return cPage;
	}
}
