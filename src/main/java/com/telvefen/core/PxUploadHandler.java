package com.telvefen.core;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.Part;

/**
 * The upload pages (HtmlUpload.psp, UploadManager.psp): the forms of ImageSite's Upload and
 * UploadDD post each file (field File) with the User; the files are kept in the user's folder
 * and the browser goes back to the contact sheet.
 */
public class PxUploadHandler extends PxCommandHandler
{
	public PxUploadHandler(ServletContext cContext, PxWebContext cCon, Connection cDb,
			PxImageSupport cImageSupport) throws Exception
	{
		super(cContext, cCon, cDb, cImageSupport);
	}

	public void onCommand() throws Exception
	{
		String strUser = getStrParam("User");
		String strUserPath = m_cMapper.mapPath("users", "") + strUser + "/";
		for (Iterator it = m_con.getRequest().getParts().iterator(); it.hasNext(); ) {
			Part cPart = (Part)it.next();
			String strName = cPart.getSubmittedFileName();
			if (!cPart.getName().equals("File") || (null == strName) || (0 == strName.length()))
				continue;
			// browsers may send the whole path of the file
			strName = new File(strName.replace('\\', '/')).getName();
			Files.copy(cPart.getInputStream(), new File(strUserPath + strName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			m_cImageSupport.uncacheImage(strUserPath + strName);
		}
		m_con.redirect(m_strServerBaseUrl + lookupPageFile("ImageSite", "ImageSite.psp") +
			"?Cmd=RefreshCs&User=" + URLEncoder.encode(strUser, "UTF-8"));
	}
}
