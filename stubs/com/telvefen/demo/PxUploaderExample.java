/*
 * STAND-IN for the uploading program (the upload server that loads a JPxSubmitOrderHandler
 * plug-in); it is not part of the site. It does that program's part and no more: it loads
 * PxDemoSubmitOrderHandler with a properties file, lists the frames a caller picks a frame_id
 * from (PxFrame), takes in one image the way an upload arrives (a file in the staging folder)
 * and orders one album, printing what each call gives back. That program runs inside the site,
 * where PxServlet has set the site key and the fields to encrypt (PxDBEntity) from the site's
 * settings; so the example sets them from the same settings (WEB-INF/telvefen.properties, any
 * telvefen.* system property over them) before it loads the plug-in, and gives the plug-in the
 * site's database, telvefen.database.url, as its ConnectionString.
 *
 * Arguments: <properties file> <user> <image file> <album id> <quantity> <frame id>
 */
package com.telvefen.demo;

import com.telvefen.api.JPxSubmitOrderHandler;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxUtility;

import java.io.File;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PxUploaderExample
{
	/** the site's settings file (relative to the project folder) */
	static final String SITE_SETTINGS = "src/main/webapp/WEB-INF/telvefen.properties";

	public static void main(String astrArgs[]) throws Exception
	{
		// The site's settings, then any telvefen.* system property over them, as PxServlet
		Properties cSite = PxUtility.loadPropertiesFile(SITE_SETTINGS);
		Properties cSystem = System.getProperties();
		for (Enumeration e = cSystem.propertyNames(); e.hasMoreElements(); ) {
			String strKey = (String)e.nextElement();
			if (strKey.startsWith("telvefen."))
				cSite.setProperty(strKey, cSystem.getProperty(strKey));
		}
		// The site key and the fields to encrypt
		PxDBEntity.sm_crypt = new PxCrypto(cSite.getProperty("telvefen.site.key"));
		PxDBEntity.sm_liFlags = Long.parseLong(cSite.getProperty("telvefen.site.encryptFlags", "15"));

		PxDemoSubmitOrderHandler cHandler = new PxDemoSubmitOrderHandler();
		cHandler.setContext(null, new File(astrArgs[0]).getAbsolutePath(), null);
		// the plug-in opens the site's database
		cHandler.m_cProps.setProperty("ConnectionString", cSite.getProperty("telvefen.database.url"));

		Connection cCon = cHandler.getConnection();
		Vector vFrames = PxFrame.getFrames(cCon);
		cCon.close();
		for (int i=0; i<vFrames.size(); ++i) {
			PxFrame cFrame = (PxFrame)vFrames.elementAt(i);
			System.out.println("frame " + cFrame.getId() + ": " + cFrame.m_strCategory + " " +
				cFrame.m_fPrintWidth + "x" + cFrame.m_fPrintHeight + ", product " + cFrame.m_iProductID);
		}

		String strSession = "S" + System.currentTimeMillis();
		String strUser = astrArgs[1];
		// the user's password, as the uploading program's user gives it (the example's settings)
		boolean bAccepted = cHandler.authenticate(strSession, strUser, cHandler.m_cProps.getProperty("Password", ""));
		System.out.println("authenticate: " + bAccepted);
		if (!bAccepted)
			return;

		// the user's folder is the out-of-band order id, so the image joins the user's images
		File cImage = new File(astrArgs[2]);
		JPxSubmitOrderHandler.ImageFileInfo cInfo = cHandler.mapImageRefToFile(
			strSession, strUser, strUser, cImage.getName(), cImage.length(), cImage.getName());
		System.out.println("mapImageRefToFile: " + cInfo.m_strImageRef + ", upload to " +
			cInfo.m_strUploadUrl + ", exists " + cInfo.m_bFileExists);
		if (!cInfo.m_bFileExists) {
			// the upload arrives in the staging file
			new File(cInfo.m_strUploadFilePath).getParentFile().mkdirs();
			PxUtility.copyFile(cImage.getPath(), cInfo.m_strUploadFilePath);
			cHandler.handleUploadedFile(strSession, strUser, strUser, cInfo);
			System.out.println("handleUploadedFile: " + cInfo.m_strImagePath + ", " +
				new File(cInfo.m_strImagePath).length() + " bytes");
		}

		String strCartId = cHandler.addAlbumToCart(strSession, strUser, "", astrArgs[3],
			Integer.parseInt(astrArgs[4]), Integer.parseInt(astrArgs[5]));
		System.out.println("addAlbumToCart: cart " + strCartId);
		cHandler.finalizeCart(strSession, strUser, "", strCartId);
		System.out.println("finalizeCart: cart " + strCartId + " submitted");
	}
}
