package com.telvefen.demo;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxMail;
import com.telvefen.core.PxUser;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxWebContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletContext;

public class PxImageSiteHandler extends PxCommandHandler {
	// 'site' properties
	String m_strPartnerCode = null; // Partner code in use
	String m_strUserBaseUrl = null; // Base URL of user data
	String m_strCoreServerBaseUrl = null; // Base URL of core server code


	/**
	 * Construct an image site handler
	 * @param cCon Server context
	 * @param cHttp Incoming query information
	 * @param cDb a working DB connection
	 * @param cImageSupport an image support class instance
	 * @throws Exception if unable to create handler
	 */
	public PxImageSiteHandler(ServletContext cCon, PxWebContext cHttp,
			Connection cDb, PxImageSupport cImageSupport)
			throws Exception {
		super(cCon, cHttp, cDb, cImageSupport);

		// Get the incoming partner code
		m_strPartnerCode = (String)cHttp.getParam("P");
		if (null == m_strPartnerCode)
			m_strPartnerCode = (String)cHttp.getParam("Partner");
		if (null == m_strPartnerCode)
			m_strPartnerCode = cHttp.getAppProperty("telvefen.site.partner.code");

		// Default partner code if necessary
		if (null == m_strPartnerCode)
			m_strPartnerCode = "BPIX";


		// Get the user base URL
		m_strUserBaseUrl = cHttp.getAppProperty("telvefen.site.userBaseUrl");

		// Use the server URL if a user URL wasn't provided
		if (null == m_strUserBaseUrl)
			m_strUserBaseUrl = super.m_strServerBaseUrl;

		// Get the core server URL
		m_strCoreServerBaseUrl = cHttp.getAppProperty("telvefen.site.coreServerBaseUrl");

		// Use the server URL if a core server URL wasn't provided
		if (null == m_strCoreServerBaseUrl)
			m_strCoreServerBaseUrl = super.m_strServerBaseUrl;

	}


	/**
	 * Display the page for entering new user info
	 * @param strUser current user ID
	 * @param strError error display string
	 * @throws Exception if unable to return new user page
	 */
	protected void displayNewUserPage(String strUser, String strError) throws Exception {
		super.m_stringUtil.SetMeta("User", strUser);
		super.m_stringUtil.SetMeta("Error", strError);
		super.m_stringUtil.SetMeta("ServerPath", super.m_strServerPath);
		returnDocument(lookupPageFile("NewUser", "NewUser.htm"));
	}


	/**
	 * Send mail notification of new user
	 * @param cUser new user info
	 */
	protected void sendNewUserMail(PxImageSiteUser cUser) {
		// Get the mail parameters
		String strMailHost = super.m_con.getAppProperty("telvefen.demo.mailhost");
		String strMailRecipients = super.m_con.getAppProperty("telvefen.demo.mailrecipients");
		String strMailFrom = super.m_con.getAppProperty("telvefen.demo.mailsender");
		// Build the user name
		String strUserName = cUser.m_strBillingFirstName + " " +
						cUser.m_strBillingMiddleName + " " +
						cUser.m_strBillingLastName;

		// Only send the mail if the host and recipients params are set
		if ((null != strMailHost) &&
			(null != strMailRecipients) &&
			(null != strMailFrom)) {
			// Build the message text
			String strMessageText = "<P><FONT size=5><B>New Telvefen User added:</B></FONT></P>" +
				strUserName + "<BR>" +
				cUser.m_strBillingCompany + "<BR>" + 
				"<A HREF=\"mailto:" +
				cUser.m_strEmailAddress +
				"\">" +
				cUser.m_strEmailAddress +
				"<BR>" +
				"Client IP: " + super.m_con.getRequest().getRemoteAddr() +
				"<BR>";

			// Send the mail to any number of recipients
			try {
				PxMail cMail = new PxMail(strMailHost);
				cMail.sendHtmlMessage(strMailRecipients, strMailFrom, "New Telvefen User!", strMessageText);
				cMail = null;
				super.m_con.log(1, "Sent new user mail alert thru " + 
					strMailHost + " to " + strMailRecipients + " for " +
					strUserName);
			} catch (Exception cEx) {
				super.m_con.log(4, "Exception while sending new user mail alert for " +
					strUserName +
					" strMailHost=" + strMailHost +
					", strMailRecipients=" + strMailRecipients +
					", strMailFrom=" + strMailFrom, cEx);
			}
		} else {
			super.m_con.log(1, "DIDN'T Send new user mail alert for " + 
				strUserName +
				" strMailHost=" + strMailHost +
				", strMailRecipients=" + strMailRecipients +
				", strMailFrom=" + strMailFrom);
		}
	}


	/**
	 * Build initial directory contents for this user
	 * @param cUser new user info
	 * @throws IOException if unable to build directory
	 */
	protected void buildNewUserDirectory(PxImageSiteUser cUser)
		throws IOException {
		// First build the base path for the new user and add the user ID
		// There should be a corresponding directory in user for every user ID
		String strUserBasePath = super.m_cMapper.mapPath("users", "");
		String strNewUserPath = strUserBasePath + cUser.m_strUserID + "/";

		// Trace it before we create it
		super.m_con.log(1, "Creating new home directory " + strNewUserPath);

		// Now build the directory
		File cNewDir = new File(strNewUserPath);
		if (!cNewDir.exists())
			cNewDir.mkdir();

		// Now plop down some sample images for the brand spakin new user
		File cSample = new File(strUserBasePath + "sample/");
		if (cSample.exists()) {
			String sampleImages[] = cSample.list();

			for (int i=0; i<sampleImages.length; ++i) {
				String sourceName = strUserBasePath + "sample/" + sampleImages[i];
				String targetName = strNewUserPath + sampleImages[i];

				super.m_con.log(1, "Copying sample image " + sourceName + 
					" to " + targetName);

				PxUtility.copyFile(sourceName, targetName);
			}
		}
	}


	/***************************************************
	 *             Commands for this handler           *
	 ***************************************************/


	/**
	 * Show contact sheet command
	 * @throws Exception if unable to show contact sheet
	 */
	public void onShowCs() throws Exception {
		// Get the user associated with the user name, passed as a string
		PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(m_cDb, getStrParam("User"));

		// Is a username supplied?
		if (null == cUser) {
		   // New user. Request the user detail page
		   String strError;
		   strError = "User <B>" + 
				XMLEscape(getStrParam("User")) +
				"</B> doesn't exist.  " +
				"Fill in the missing information to create a new user account.";
		   displayNewUserPage("", strError);
		} else {
			// Existing user...check the password
			if (0 == getStrParam("password").compareTo(cUser.m_strPassword))
				gotoContactSheet(cUser.m_strUserID, "ShowCs");
			else
			   super.m_con.printString("Invalid login attempt for user <B>" + 
					XMLEscape(cUser.m_strUserID) +
					"</B><BR>");
		}
	}


	/**
	 * Show contact sheet command
	 * @throws Exception if unable to show contact sheet
	 */
	public void onShowCs2() throws Exception {
		// Get the user associated with the user name, passed as a string
		PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(m_cDb, getStrParam("User"));

		// Is a username supplied?
		if (null == cUser) {
		   // New user. Request the user detail page
		   String strError;
		   strError = "User <B>" + 
				XMLEscape(getStrParam("User")) +
				"</B> doesn't exist.  " +
				"Fill in the missing information to create a new user account.";
		   displayNewUserPage("", strError);
		} else {
			gotoContactSheet(cUser.m_strUserID, "ShowCs2");
		}
	}


	/**
	 * Add a new user to the database
	 * @param strDestCmd command whose contact sheet is shown once the user is added
	 * @throws Exception if invalid page or unable to add user
	 */
	public void doAddUser(String strDestCmd) throws Exception {
		// Add the user, catching any duplicates or errors
		try {
			// Create the user, if possible
			PxImageSiteUser cNewUser = PxImageSiteUser.newUser(
									m_cDb,
									getStrParam("User"),
									getStrParam("password"));

			// Set the e-mail address, first name, last name, middle initial,
			// and set the ship-to same as billing
			String strEmail = getStrParam("email");
			if (null == strEmail)
				strEmail = "";
			cNewUser.m_strEmailAddress = strEmail;
			String strFirstName = getStrParam("FirstName");
			if (null == strFirstName)
				strFirstName = "";
			String strLastName = getStrParam("LastName");
			if (null == strLastName)
				strLastName = "";
			String strMiddleI = getStrParam("MiddleInitial");
			if (null == strMiddleI)
				strMiddleI = "";
			cNewUser.m_strBillingFirstName = strFirstName;
			cNewUser.m_strShipToFirstName = strFirstName;
			cNewUser.m_strBillingLastName = strLastName;
			cNewUser.m_strShipToLastName = strLastName;
			cNewUser.m_strBillingMiddleName = strMiddleI;
			cNewUser.m_strShipToMiddleName = strMiddleI;
			String strCompany = getStrParam("Company");
			if (null == strCompany)
				strCompany = "";
			cNewUser.m_strBillingCompany = strCompany;

			// Update the user
			cNewUser.update();

			// Send out mail notification of the new user
			sendNewUserMail(cNewUser);

			// Build the new user's directory
			buildNewUserDirectory(cNewUser);

			// Show the new user's contact sheet (a redirect would carry the password in its URL)
			gotoContactSheet(cNewUser.m_strUserID, strDestCmd);

		} catch (SQLException cEx) {
			super.m_con.log(4, "PxImageSiteHandler: Error creating new user " + 
				 getStrParam("User"), cEx);
			String strError;
			strError = "User <B>" + 
				XMLEscape(getStrParam("User")) +
				"</B> already exists or couldn't be added.  " +
				"Please try a different user name.";
			displayNewUserPage("", strError);
		} catch (Exception cEx) {
			super.m_con.log(4, "PxImageSiteHandler: Error creating new user " + 
				 getStrParam("User"), cEx);
			String strError;
			strError = "Error: " +
				XMLEscape(cEx.getMessage()) +
				".  Please try a different user name.";
			displayNewUserPage("", strError);
		}
	}


	/**
	 * Add a new user to the database
	 * @throws Exception if duplicate or unable to add user
	 */
	public void onAddUser() throws Exception {
		doAddUser("ShowCs");
	}


	/**
	 * Add a new user to the database
	 * @throws Exception if duplicate or unable to add user
	 */
	public void onAddUser2() throws Exception {
		doAddUser("ShowCs2");
	}


	/**
	 * Refresh contact sheet
	 * @throws Exception if unable to refresh contact sheet
	 */
	public void onRefreshCs() throws Exception {
		gotoContactSheet(getStrParam("User"), "ShowCs");
	}


	/**
	 * Go to a user's contact sheet page
	 * @param strUser current user name
	 * @throws Exception if user data not found
	 */
	protected void gotoContactSheet(String strUser, String strCmd) throws Exception {
		// Get the user directory contents, from a folder inside the users folder
		if (!isInsideFolder(new File(super.m_cMapper.mapPath("users", "")),
				new File(super.m_cMapper.mapPath("users", "") + strUser)))
			throw new Exception("Invalid user");
		super.m_stringUtil.SetMeta("User", XMLEscape(strUser));
		String strUserImageList = PxUtility.getDirImageList(
							super.m_cMapper.mapPath("users", "") +
							strUser);
		super.m_stringUtil.SetListMeta("CS_Add", "%s(\"%%s\");\r\n", strUserImageList, true);

		// Create the image file list with a properly escaped image name
		int indexComma = strUserImageList.indexOf(',');
		String strOrigFiles;
		if (-1 != indexComma)
			strOrigFiles = strUserImageList.substring(indexComma + 1);
		else
			strOrigFiles = "";

		String strNewFiles = "";
		int indexQuote;
		while ((-1 != (indexQuote = strOrigFiles.indexOf('\''))) ||
				(-1 != (indexQuote = strOrigFiles.indexOf('"')))) {
			// Compute the offset of the quote character to escape
			int indexChar = indexQuote;
			if ((-1 != strOrigFiles.indexOf('\'')) &&
				(-1 != strOrigFiles.indexOf('"'))) {
				if ((strOrigFiles.indexOf('\'')) < (strOrigFiles.indexOf('"')))
					indexChar = strOrigFiles.indexOf('\'');
				else
					indexChar = strOrigFiles.indexOf('"');			
			}

			// Build the new list of files
			strNewFiles += strOrigFiles.substring(0, indexChar);
			strNewFiles += "\\" + strOrigFiles.substring(indexChar, indexChar + 1);
			strOrigFiles = strOrigFiles.substring(indexChar + 1);
		}
		strNewFiles += strOrigFiles;
		super.m_stringUtil.SetMeta("ImageFileList", strNewFiles);

		// Get the proper cs name based on the command
		String strCsName = "ContactSheet";
		if (0 == strCmd.compareTo("ShowCs2"))
			strCsName = "ContactSheet2";

		// Return the contact sheet page
		returnDocument(lookupPageFile(strCsName, strCsName + ".htm"));
	}


	/**
	 * Show login page command
	 * @throws Exception if unable to show login page
	 */
	public void onLogin() throws Exception {
		returnDocument(lookupPageFile("Login", "Login.htm"));
	}


	/**
	 * Show login new user page command
	 * @throws Exception if unable to show new user page
	 */
	public void onNewUser() throws Exception {
		displayNewUserPage("", "");
	}


	/**
	 * Edit or frame an image based on the provided x-image
	 * @param strCmd server command name
	 * @throws Exception if unable to redirect to app
	 */
	public void onEditFrameImage(String strCmd) throws Exception {
		// Get the XImage and user
		String strImage = getStrParam("XImage");
		String strUser = getStrParam("User");
		// Determine app file to use and command
		String strPage = lookupPageFile("WebServer", "WebServer.psp");
		if (0 == strCmd.compareTo("Frame"))
			strPage = lookupPageFile("FrameServer", "FrameServer.psp");
		// Build redirect URL
		String strURL;
		if (PxUtility.isSession(strImage)) {
			// Get the proper session ID
			String strSessInfo = PxUtility.getSessionId(
									super.m_cMapper.mapPath("users", "") +
									strUser + "/" +
									strImage);
			// Build full server URL with image ID and user
			strURL = m_strCoreServerBaseUrl +
					strPage +
					"?Cmd=" + strCmd +
					"&P=" + m_strPartnerCode +
					"&U=" + strUser +
					"&I=sess:" + strSessInfo +
					"&Brws=" + getStrParam("Brws");
		} else {
			// Change spaces in image name to '+' 
			strImage = strImage.replace(' ','+');
			// Build the image URL
			String strImageURL = m_strUserBaseUrl + 
								 "users/" +
								 strUser + "/" +
								 strImage;		
			// Build full server URL with image URL and user
			strURL = m_strCoreServerBaseUrl +
					strPage +
					"?Cmd=" + strCmd +
					"&P=" + m_strPartnerCode +
					"&U=" + strUser +
					"&I=" + strImageURL +
					"&Brws=" + getStrParam("Brws");
		}
		// Redirect to new URL
		super.m_con.redirect(strURL);
	}


	/**
	 * Edit an image based on the provided x-image
	 * @throws Exception if unable to redirect to app
	 */
	public void onEditImage() throws Exception {
		onEditFrameImage("Edit");
	}


	/**
	 * Frame an image based on the provided x-image
	 * @throws Exception if unable to redirect to app
	 */
	public void onFrameImage() throws Exception {
		onEditFrameImage("Frame");
	}


	/**
	 * Print the images based on the provided x-image
	 * @throws Exception if unable to redirect to app
	 */
	public void onPrintImages() throws Exception {
		// Get the XImage(s) and its length
		String strImages = getStrParam("XImage");
		String astrImageID[] = PxUtility.splitString(strImages, ",");
		if (null != astrImageID) {
			// Make the string list of images
			String strUser = getStrParam("User");
			String strImageList = m_strUserBaseUrl + 
								 "users/" +
								 strUser + "/";
			for (int i=0; i<astrImageID.length; ++i) {
				String strImageURL = "";
				if (PxUtility.isSession(astrImageID[i])) {
					String strSession = super.m_cMapper.mapPath("users", "") +
											strUser + "/" +
											astrImageID[i];
					// Get the proper session ID
					strImageURL = "sess:" + PxUtility.getSessionId(strSession);
				} else
					strImageURL = astrImageID[i]; 
				strImageList += ",";
				strImageList += strImageURL;
			}

			// Determine app file to use and command
			String strPage = lookupPageFile("WebServer", "WebServer.psp");

			// Build full server URL with image URL and user
			String strURL = m_strCoreServerBaseUrl +
					strPage +
					"?Cmd=" + "XPrint" + 
					"&P=" + m_strPartnerCode +
					"&U=" + strUser +
					"&I=" + strImageList +
					"&Pgs=0" +
					"&Brws=" + getStrParam("Brws");

			// Redirect to new URL
			super.m_con.redirect(strURL);
		}
	}


	/**
	 * Delete the images based on the provided x-image
	 * @throws Exception if unable to delete the images
	 */
	public void onDeleteImages() throws Exception {
		// Get the XImage(s) and its length
		String strImages = getStrParam("XImage");
		String astrImageID[] = PxUtility.splitString(strImages, ",");
		String strUser = getStrParam("User");


		if (null != astrImageID) {

			// Remove the images from the user's folder
			String strUsersBasePath = super.m_cMapper.mapPath("users", "");
			String strUserPath = strUsersBasePath +
								strUser + "/";
			File cUserDir = new File(strUserPath);
			boolean bUserDirValid = isInsideFolder(new File(strUsersBasePath), cUserDir);
			for (int i=0; bUserDirValid && i<astrImageID.length; ++i) {
				// Get the file path and remove it
				String strFilePath = strUserPath + astrImageID[i];
				File cFile = new File(strFilePath);
				if (!isInsideFolder(cUserDir, cFile))
					continue;
				cFile.delete();
				cFile = null;

				// Tell the image server to clear the image from its cache
				super.m_cImageSupport.uncacheImage(strFilePath);
				super.m_cImageSupport.uncacheImage(
										m_strUserBaseUrl + 
										 "users/" +
										 strUser + "/" +
										 astrImageID[i]);
			}
		}

		// Redirect back to the contact sheet
		gotoContactSheet(strUser, "ShowCs");
	}


	/**
	 * Display the save session dialog
	 * @throws Exception if unable to display the save session dialog
	 */
	public void onSaveSession() throws Exception {
		// Display the save session dialog
		returnDocument(lookupPageFile("SessionSave", "SessionSave.htm"));
	}


	/**
	 * Do the save session command
	 * @throws Exception if unable to save session
	 */
	public void onDoSessionSave() throws Exception {
		// Get session ID and user
		String strID = getStrParam("ID");
		String strUser = getStrParam("User");


		// Save image to user's image folder after resizing
		String strUsersBasePath = super.m_cMapper.mapPath("users", "");
		String strImagePath = strUsersBasePath +
							strUser + "/Session" +
							strID;
		File cUserDir = new File(strUsersBasePath + strUser + "/");
		if (!isInsideFolder(new File(strUsersBasePath), cUserDir) ||
			!isInsideFolder(cUserDir, new File(strImagePath)))
			throw new Exception("Invalid user or session ID");
		// Default to a no-op resize
		int nSaveDX = -1;
		int nSaveDY = -1;


		// Name the image with a .jpg extension by default
		String strImageName = strImagePath + ".jpg";
		// If we should save as session, we resize to a thumbnail and save
		// the session editing information as well
		if ((getStrParam("SaveType")).equalsIgnoreCase("AsSession")) {
			// Make a session info file
			String strSessionFile = strImagePath + ".ssn";
			strImageName = strImagePath + ".ssi";
			FileWriter cWriter = new FileWriter(strSessionFile);
			BufferedWriter cSessionFile = new BufferedWriter(cWriter);
			cSessionFile.write(strID);
			cSessionFile.newLine();
			cSessionFile.close();
			cSessionFile = null;
			cWriter = null;
			nSaveDX = 96;
			nSaveDY = 96;
		}


		// Declare the error string buffer
		String strErrMsg;


		// Get the edited information as a JPEG
		strErrMsg = "An Unknown error occurred";
		byte[] imageData = null;
		String strImageServerURL = m_strCoreServerBaseUrl + 
									"ImageServer.psp?Cmd=GetEditedImage" + 
									"&ID=" + strID +
									"&width=" +
									Integer.toString(nSaveDX) +
									"&height=" +
									Integer.toString(nSaveDY) +
									"&Fmt=JPEG";

		// Get the image into a string
		URL cUrl = new URL(strImageServerURL);
		HttpURLConnection cConn = (HttpURLConnection)cUrl.openConnection();
		cConn.setRequestMethod("GET");
		cConn.setDoOutput(false);
		cConn.connect();
		InputStream cStream = cConn.getInputStream();

		// Read the data into a byte buffer
		final int nReadBufferSize = 8192;
		byte abReadBuffer[] = new byte[nReadBufferSize];
		int nReadBytes = 0;
		int nByteCount = 0;
		imageData = new byte[0];
		while ((nReadBytes = cStream.read(abReadBuffer)) != -1) {
			byte abTemp[] = new byte[nByteCount + nReadBytes];
			System.arraycopy(imageData, 0, abTemp, 0, nByteCount);
			System.arraycopy(abReadBuffer, 0, abTemp, nByteCount, nReadBytes);
			imageData = abTemp;
			nByteCount += nReadBytes;
		}

		// Close the stream
		cStream.close();
		cStream = null;

		// Store the image
		if (null != imageData) {
			if (PxUtility.saveBinaryFile(strImageName, imageData)) {
				strErrMsg = strImagePath + " saved successfully!";
			} else {
				strErrMsg = "Unable to save " +
							strImagePath;
			}
		} else {
			strErrMsg = "Error getting edited image";
		}

		// Redirect back to the contact sheet
		gotoContactSheet(strUser, "ShowCs");
	}


	/**
	 * Show upload contact sheet page
	 * @throws Exception if unable to show contact sheet page
	 */
	public void onUpload() throws Exception {
		super.m_stringUtil.SetMeta("User", XMLEscape(getStrParam("User")));
		super.m_stringUtil.SetMeta("UploadManagerPage", lookupPageFile("UploadManager", "UploadManager.psp"));
		super.m_stringUtil.SetMeta("HtmlUploadPage", lookupPageFile("HtmlUpload", "HtmlUpload.psp"));
		
		String strForce = getStrParam("ForceHtml");
		if (strForce == null) strForce = "";
		super.m_stringUtil.SetMeta("ForceHtml", strForce);

		returnDocument(lookupPageFile("UploadContactSheet", "UploadContactSheet.htm"));
	}


	/**
	 * Show upload contact sheet (DD) page
	 * @throws Exception if unable to show contact sheet page
	 */
	public void onUploadDD() throws Exception {
		super.m_stringUtil.SetMeta("User", XMLEscape(getStrParam("User")));
		super.m_stringUtil.SetMeta("UploadManagerPage", lookupPageFile("UploadManager", "UploadManager.psp"));
		super.m_stringUtil.SetMeta("HtmlUploadPage", lookupPageFile("HtmlUpload", "HtmlUpload.psp"));
		
		String strForce = getStrParam("ForceHtml");
		if (strForce == null) strForce = "";
		super.m_stringUtil.SetMeta("ForceHtml", strForce);

		returnDocument(lookupPageFile("UploadContactSheetDD", "UploadContactSheetDD.htm"));
	}


	private static boolean isInsideFolder(File cBase, File cFile) throws IOException {
		String strBase = cBase.getCanonicalPath();
		if (!strBase.endsWith(File.separator))
			strBase += File.separator;
		return cFile.getCanonicalPath().startsWith(strBase);
	}


	protected String XMLEscape(String strIn)
	{
		String strOut = "";

		for (int i = 0; i < strIn.length(); i++) {
			char c = strIn.charAt(i);
			     if (c == '&')  strOut += "&amp;";
			else if (c == '<')  strOut += "&lt;";
			else if (c == '>')  strOut += "&gt;";
			else if (c == '\'') strOut += "&apos;";
			else if (c == '\"') strOut += "&quot;";
			else strOut += c;
		}

		return strOut;
	}

	protected String BuildImageVault(String strUser, String strPartner) throws Exception
	{
		String strVaultXML;

		// --------------------------------------------------------------------
		// Create the image vault XML
		// --------------------------------------------------------------------

		strVaultXML =  "<?xml version=\"1.0\"?>\n";
		strVaultXML += "<!DOCTYPE PxImageVault>";
		strVaultXML += " <PxImageVault>";
		strVaultXML += "   <Partner>" + strPartner + "</Partner> ";
		strVaultXML += "  <User>" + strUser + "</User> ";
		strVaultXML += "  <Images>";

		// --------------------------------------------------------------------
		// get the list of images in the user's folder
		// --------------------------------------------------------------------

		String strUserPath = super.m_cMapper.mapPath("users", "") + strUser;
		String strXImage   = PxUtility.getDirImageList(strUserPath);


		String astrImage[] = PxUtility.splitString(strXImage, ",");

		// --------------------------------------------------------------------
		// make sure we have images in the vault
		// --------------------------------------------------------------------

		if (null != astrImage) {
			// --------------------------------------------------------------------
			// iterate through the vault
			// --------------------------------------------------------------------

			String strUserURL = m_strUserBaseUrl + "users/" + strUser + "/";

			for (int i = 1; i < astrImage.length; ++i) {
				// --------------------------------------------------------------------
				// make sure its not a session image
				// --------------------------------------------------------------------

				if (PxUtility.isSession(astrImage[i]))
					continue;

				// --------------------------------------------------------------------
				// get the full image locator
				// --------------------------------------------------------------------

				String strImageOut = XMLEscape(astrImage[i]);

				String strImageFileLocator = strUserURL + strImageOut;

				// --------------------------------------------------------------------
				// add the image element to the XML
				// --------------------------------------------------------------------

					strVaultXML += "    <Image> ";
					strVaultXML += "      <HiResLocator>" + strImageFileLocator + "</HiResLocator> ";

				// --------------------------------------------------------------------
				// add the low res info if it exists
				// --------------------------------------------------------------------

				String strLoResFile = strUserPath + "/" + astrImage[i] + ".prx";

				if ((new File(strLoResFile)).exists()) {
					// --------------------------------------------------------------------
					// get the hi res image info
					// --------------------------------------------------------------------

					PxImageSupport.SessionInfo cInfo = new PxImageSupport.SessionInfo();
					cInfo.m_strSessionId = null;
					cInfo.m_strImageId   = null;
					cInfo.m_strImageURL  = strUserPath + "/" + astrImage[i];

					PxImageSupport.ImageInfo hiImg = m_cImageSupport.GetSessionImageInfo(cInfo, "", this);

					// --------------------------------------------------------------------
					// get the lo res image info
					// --------------------------------------------------------------------

					cInfo.m_strImageURL  = strLoResFile;

					PxImageSupport.ImageInfo loImg = m_cImageSupport.GetSessionImageInfo(cInfo, "", this);

					// --------------------------------------------------------------------
					// populate the XML
					// --------------------------------------------------------------------

					strImageFileLocator = strUserURL + strImageOut + ".prx";
					strVaultXML += "      <HiResWidth>" + hiImg.m_imageWidth + "</HiResWidth>";
					strVaultXML += "      <HiResHeight>" + hiImg.m_imageHeight + "</HiResHeight>";
					strVaultXML += "      <LoResLocator>" + strImageFileLocator + "</LoResLocator> ";
					strVaultXML += "      <LoResWidth>" + loImg.m_imageWidth + "</LoResWidth> ";
					strVaultXML += "      <LoResHeight>" + loImg.m_imageHeight + "</LoResHeight> ";
				}

				// --------------------------------------------------------------------
				// finish up this XML image element
				// --------------------------------------------------------------------

				strVaultXML += "    </Image> ";
			}
		}

		// --------------------------------------------------------------------
		// finish up the XML vault
		// --------------------------------------------------------------------

		strVaultXML += "  </Images> </PxImageVault> ";

		// --------------------------------------------------------------------
		// return the XML vault
		// --------------------------------------------------------------------

		return strVaultXML;	
	}

	protected String DoPost( String strUrl, String strRequest ) throws Exception {
		URL cServerUrl = new URL(strUrl);
		HttpURLConnection cServerConnection = null;
		String strResponse = "";
		try {
			// Open the connection and attach an input stream
			cServerConnection = (HttpURLConnection)cServerUrl.openConnection();
			cServerConnection.setRequestMethod("POST");
			cServerConnection.setDoOutput(true);
			cServerConnection.connect();

			// Stream the data to the server
			BufferedWriter cOutWriter = new BufferedWriter(new OutputStreamWriter(cServerConnection.getOutputStream()));
			cOutWriter.write(strRequest + "\r\n");
			cOutWriter.flush();

			// Return the result
			BufferedReader cInReader = new BufferedReader(new InputStreamReader(cServerConnection.getInputStream()));
			strResponse = cInReader.readLine();
			int index = strResponse.indexOf("=0");
			if (index == -1) {
				String strLine = "";
				while ((strLine = cInReader.readLine()) != null)
					strResponse += strLine; 
				cInReader.close();
				cServerConnection.disconnect();
				throw new Exception(strResponse);
			}
			cInReader.close();
			cInReader = null;
			cServerConnection.disconnect();
			cServerConnection = null;
			// All's good so far..exit
			return strResponse;
		} catch ( IOException cEx ) {
			// Destroy the connection
			if (cServerConnection != null)
				cServerConnection.disconnect();
			cServerConnection = null;
			throw new Exception(cEx.getMessage());
		}
	}

	protected void SetImageVault(String strUser, String strParamPartner) throws Exception
	{
		// --------------------------------------------------------------------
		// get the XML
		// --------------------------------------------------------------------

		String strVaultXML = BuildImageVault(strUser, strParamPartner);

		// --------------------------------------------------------------------
		// do the post to the server
		// --------------------------------------------------------------------

		String strURL = m_strCoreServerBaseUrl +
						lookupPageFile("WebServer", "WebServer.psp") + "?" + "Cmd=" + "SetImageVault";
		try {
			DoPost(strURL, "XML=" + URLEncoder.encode(strVaultXML));
		} catch ( Exception cEx ) {
			throw new Exception("Unable to access Telvefen server for setting vault. --- " + cEx.getMessage());
		}
	}

	/**
	 * Send the user to the album processing application
	 * 
	 * @param strUser
	 *            User whose images are placed in the vault
	 * @param strPartner
	 *            Partner ID needed to retrieve images for this user
	 * @param strProductType
	 *            What type of product is being processed
	 * @param nProductID
	 *            Product to purchase, if any (0 = not supplied)
	 * @param nPackageID
	 *            Package for this product to purchase, if any (0 = not supplied)
	 * @throws Exception
	 *             if the image vault cannot be set or the redirect fails
	 */
	protected void RedirectToAlbumApp(String strUser, String strPartner, String strProductType, int nProductID,
			int nPackageID) throws Exception {

		SetImageVault(strUser, strPartner);

		// --------------------------------------------------------------------
		// Build pass through parameters
		// --------------------------------------------------------------------

		String strPass = "Cmd=" + "ProcessAlbum";

		if (strProductType.compareTo("CALNDR") == 0)
			strPass = strPass + "&ProductType=CALNDR";
		if (strProductType.compareTo("CARD") == 0)
			strPass = strPass + "&ProductType=CARD";

		String strParam = getStrParam("Pass");
		if (strParam == null)
			strPass = strPass + "&Pass=1";
		else strPass = strPass + "&Pass=" + strParam;

		strParam = getStrParam("Type");
		if (strParam != null)
			strPass = strPass + "&Type=" + strParam;

		// --------------------------------------------------------------------
		// Return with application album page for new album instance
		// --------------------------------------------------------------------

		strPass = strPass + "&User=" + strUser;   // Construct some default params
		strPass = strPass + "&Partner=" + m_strPartnerCode;

		String strPage = lookupPageFile("Album", "Album.psp");

		String strURL = m_strCoreServerBaseUrl + strPage + "?" + strPass;
		super.m_con.redirect(strURL);
	}

	protected void RedirectToCalendarApp(String strUser, String strPartner, String strParamCalendar, String strNext)
		throws Exception {

		SetImageVault(strUser, strPartner);

		try {

			String strUrl = m_strCoreServerBaseUrl + lookupPageFile("Calendar", "Calendar.psp") + "?Cmd=NewCalendar";
			String strRequest = "User=" + strUser + "&Partner=" + strPartner + 
								"&Calendar=" + URLEncoder.encode(strParamCalendar);
			String strResponse = DoPost(strUrl, strRequest);
			int index = strResponse.indexOf("=0,");
			if (index == -1)
				throw new Exception("Invalid response from Calendar.psp (" + strResponse + ")");
			String strCalendarKey = strResponse.substring( index + 3 );

			String strCmd = "ShowAlbum";

			if (strNext != null)
				if (strNext.compareTo("Edit") == 0) strCmd = "EditAlbum";

			String strPage = lookupPageFile("Album", "Album.psp");

			// --------------------------------------------------------------------
			// Return with application page
			// --------------------------------------------------------------------

			String strURL = m_strCoreServerBaseUrl +
							strPage + "?" +
							"Cmd=" + strCmd +
							"&User=" + strUser +
							"&Partner=" + strPartner +
							"&ID=" + strCalendarKey;
			super.m_con.redirect(strURL);

		} catch (Exception cEx) {
				super.m_con.log
				(
					4,
					"Error redirecting to calendar app",cEx
				);
			throw new Exception("Unable to access calendar application. --- " + cEx.getMessage());
		}
	}

	/**
	 * openCard command
	 * @throws Exception if cannot do an openCard
	 */
	public void onOpenCard() throws Exception {
			// --------------------------------------------------------------------
			// Send the user off to the album processing page for a card
			// --------------------------------------------------------------------

			RedirectToAlbumApp
			(
				getStrParam("User"),      // User to check for in request
				m_strPartnerCode,         // Partner code in use
				"CARD",                   // Product type
				0,                        // No product ID for this process
				0                         // No Package ID for this product
			);
	}


	/**
	 * openAlbum command
	 * @throws Exception if cannot do an openAlbum
	 */
	public void onOpenAlbum() throws Exception {
			// --------------------------------------------------------------------
			// Send the user off to the album processing page for an album
			// --------------------------------------------------------------------

			RedirectToAlbumApp
			(
				getStrParam("User"),      // User to check for in request
				m_strPartnerCode,         // Partner code in use
				"ALBUM",                  // Product type
				0,                        // No product ID for this process
				0                         // No Package ID for this product
			);
	}


	/**
	 * openCalendar command
	 * @throws Exception if cannot do an openCalendar
	 */
	public void onOpenCalendar() throws Exception {
			// --------------------------------------------------------------------
			// Send the user off to the album processing page for a calendar
			// --------------------------------------------------------------------

			RedirectToAlbumApp
			(
				getStrParam("User"),      // User to check for in request
				m_strPartnerCode,         // Partner code in use
				"CALNDR",                 // Product type
				0,                        // No product ID for this process
				0                         // No Package ID for this product
			);
	}


	/**
	 * CreateCalendar command
	 * @throws Exception if cannot do a CreateCalendar
	 */
	public void onCreateCalendar() throws Exception {
		String strUser    = getStrParam("User");
		String strProduct = getStrParam("Product");
		String strPackage = getStrParam("PkgId");

		if ((strProduct != null) && (strPackage != null)) {
			// Get the product and package ids
			int nProductID = getIntParam("Product");
			int nPackageID = getIntParam("PkgId");

			// --------------------------------------------------------------------
			// Send the user off to the album processing page for product/package
			// --------------------------------------------------------------------

			RedirectToAlbumApp
			(
				strUser,                  // User to check for in request
				m_strPartnerCode,         // Partner code in use
				"CALNDR",                 // Product type
				nProductID,               // Callers specified product ID
				nPackageID                // Callers specified Package ID
			);
		} else {
			// Get calendar and next parameters
			String strCalendar = getStrParam("Calendar");
			String strNext = getStrParam("Next");
			
			// --------------------------------------------------------------------
			// Send the user off to the calendar app page for new calendar
			// --------------------------------------------------------------------

			RedirectToCalendarApp
			(
				strUser,                  // User to check for in request
				m_strPartnerCode,         // Partner code in use
				strCalendar,              // Calendar ID to use
				strNext                   // Next destination
			);
		}
	}


	/**
	 * Show the passed in page name
	 * @throws Exception if invalid page or unable to display
	 */
	public void onTestPage() throws Exception {
		// Only a page of the site: the path returnDocument reads stays inside the site root
		if (!isInsideFolder(new File(super.m_cMapper.mapPath("", "")),
				new File(super.m_cMapper.mapFile(getStrParam("Page")))))
			throw new Exception("Invalid page");
		returnDocument(getStrParam("Page"));
	}


	/**
	 * Fulfill an album
	 * @throws Exception if invalid page or unable to create order
	 */
	public void onTestAlbumFulfillment() throws Exception {
		// Build the fulfill request from the provided album id
		// Look up the album ID
		Vector vAlbumIDs = new Vector();
		for (int nID=0; nID<4; ++nID) {
			String strAlbum = getStrParam("ID" + nID);
			if ((null != strAlbum) && (0 != strAlbum.compareTo("")))
				vAlbumIDs.addElement(strAlbum);
		}

		// Make sure we have atleast one album ID
		if (0 == vAlbumIDs.size())
			throw new Exception("No albums provided");

		// Try to get the album associated with the ID
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, (String)vAlbumIDs.elementAt(0));
		if (null == cAlbum)
			throw new Exception("Invalid album ID");

		// Get the user ID from the album and then look up the user/partner
		PxUser cPartnerUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
		if (null == cPartnerUser)
			throw new Exception("Invalid user ID in album");
		PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(m_cDb, cPartnerUser.m_strPartnerUserID);
		if (null == cUser)
			throw new Exception("Unable to get user ID");


		// Build the PxFulfillAlbumOrder XML, adding each album ID found plus the user's 
		// ship-to address data
		String strFullAlbumXML = "<?xml version=\"1.0\"?>" + "\n" +
			"<!DOCTYPE PxFulfillAlbumOrder>" + "\n" +
			"<PxFulfillAlbumOrder>" + "\n";
		for (int i=0; i<vAlbumIDs.size(); ++i) {
			strFullAlbumXML += "  <AlbumOrder>" + "\n" +
				"    <AlbumID>" + vAlbumIDs.elementAt(i) + "</AlbumID>" + "\n" +
				"    <Quantity>1</Quantity>" + "\n" +
				"  </AlbumOrder>" + "\n";
		}
		// Add the shipping address
		String strName = cUser.m_strShipToFirstName + " " +
						cUser.m_strShipToMiddleName + " " +
						cUser.m_strShipToLastName;
		strFullAlbumXML += "  <ShipAddress>" + "\n" +
			"    <Name>" + strName + "</Name>" + "\n" +
			"    <Address1>" + cUser.m_strShipToAddress1 + "</Address1>" + "\n" +
			"    <Address2>" + cUser.m_strShipToAddress2 + "</Address2>" + "\n" +
			"    <City>" + cUser.m_strShipToCity + "</City>" + "\n" +
			"    <State>" + cUser.m_strShipToState + "</State>" + "\n" +
			"    <ZipCode>" + cUser.m_strShipToZip + "</ZipCode>" + "\n" +
			"    <Country>" + cUser.m_strShipToCountry + "</Country>" + "\n" +
			"    <Phone>" + cUser.m_strPhoneNumber + "</Phone>" + "\n" +
			"  </ShipAddress>" + "\n" + 
		"</PxFulfillAlbumOrder>" + "\n";

		// Encode the XML into a parameter list
		String strOrderParams = "XML=" + URLEncoder.encode(strFullAlbumXML);

		// Build the telvefen server request URL
		String strServer = m_strCoreServerBaseUrl + 
					lookupPageFile("Album", "Album.psp") +
					"?Cmd=DoAlbumFulfillment";

		// Build the full request
		URL cServerUrl = new URL(strServer);
		try {
			// Open the connection and attach an input stream
			HttpURLConnection cServerConnection = (HttpURLConnection)cServerUrl.openConnection();
			cServerConnection.setRequestMethod("POST");
			cServerConnection.setDoOutput(true);
			cServerConnection.connect();

			// Stream the data to the server
			BufferedWriter cOutWriter = new BufferedWriter(new OutputStreamWriter(cServerConnection.getOutputStream()));
			cOutWriter.write(strOrderParams + "\r\n");
			cOutWriter.flush();

			// Return the result
			BufferedReader cInReader = new BufferedReader(new InputStreamReader(cServerConnection.getInputStream()));
			String result = cInReader.readLine();
			m_con.printString(result);
			cInReader.close();
		} catch ( IOException cEx ) {
			throw new Exception("Unable to access Telvefen server for posting order. --- " + cEx.getMessage());
		}

	}


	/**
	 * Get a directory image
	 * @throws Exception if image missing or invalid
	 */
	public void onGetDirImage() throws Exception {
		// Get the width, height, and quality level, if any
		int nWidth = getIntParam("width");
		int nHeight = getIntParam("height");
		int nJpegQuality = getIntParam("Q");
		byte abImageData[] = null;
		// Get the image name
		String strImageName = getStrParam("XImage");
		// Check to see if we're asking for an edited session image
		if (PxUtility.isSession(strImageName)) {
			String strBaseName = strImageName.substring(0, 
										strImageName.lastIndexOf("."));
			strImageName = strBaseName + ".ssi";
		}
		// Get the path
		String strPath = super.m_cMapper.mapPath(getStrParam("Dir") +
									getSubDirNoWildCard(), strImageName);

		// Get the requested image format and padding
		String strFormat = getImageFormat(1);
		String strPad = getStrParam("Pad");
		if (null == strPad)
			strPad = "";

		// Nothing more to do if the client's copy is still current
		if (!checkModifiedSince(strPath))
			return;

		// Get the file
		abImageData = super.m_cImageSupport.getImageFromPath(strPath, nWidth, nHeight,
						strFormat, nJpegQuality, strPad, null);
		if (null != abImageData) {
			// Determine how we should return the content
			String strType = getContentType(strFormat != null ? strFormat : strPath);
			m_con.setContentType(strType);
			m_con.returnArray(abImageData);
		} else {
			throw new Exception("Error in onGetDirImage(" + strFormat +
							", '" + strPath + "', " + nWidth + ", " + nHeight +  ", '" +
							strFormat +
							"', '" + strPad + "')");
		}
	}


	protected String DoCoreRequest( String strCoreURL, String strParams ) throws Exception {
		// Create the complete core query URL
		URL cCoreURL = new URL(strCoreURL);
		HttpURLConnection cServerConnection = (HttpURLConnection)cCoreURL.openConnection();
		if (strParams.length() == 0) {
			// Attach an input stream only
			cServerConnection.setRequestMethod("GET");
			cServerConnection.setDoOutput(false);
			cServerConnection.connect();
		} else {
			// Attach an output stream and set the output from params
			cServerConnection.setRequestMethod("POST");
			cServerConnection.setDoOutput(true);
			cServerConnection.connect();
			BufferedWriter cDisplayRequestWriter = new BufferedWriter(new OutputStreamWriter(cServerConnection.getOutputStream()));
			cDisplayRequestWriter.write(strParams + "\r\n");
			cDisplayRequestWriter.flush();
		}
		// Stream all of the input into a string and return the string
		InputStream cInputStream = cServerConnection.getInputStream();
		byte abBytes[] = new byte[8192];
		int nRead = 0;
		String strReturnPage = "";

		while ((nRead = cInputStream.read(abBytes)) != -1) {
			strReturnPage += new String(abBytes, 0, nRead);
		}
		cInputStream.close();
		cInputStream = null;

		// Return the result
		return strReturnPage;
	}


	/**
	 * Generate a photo card
	 * @throws Exception if a card cannot be created
	 */
	public void onMakePhotoCard() throws Exception {
		// Get the current user and image
		String strUserID = getStrParam("User");
		int nLayoutID = getIntParam("Layout");
		String strXImage = getStrParam("XImage");

		// Create a new session for specified page
		String strNewSessionURL = m_strCoreServerBaseUrl +
						"ImageServer.psp" +
						"?Cmd=CreatePrintPages&Pgs=2," + Integer.toString(nLayoutID);
		String strNewSessionString = DoCoreRequest(strNewSessionURL, "");
		// Got success on getting the list of sessions from the core server?
		if (0 != strNewSessionString.indexOf("0,")) {
			throw new Exception(strNewSessionString);
		}
		// Store away the Session ID for passing back in
		String strSessID = strNewSessionString.substring(2);

		// Get the layout XML from the server and store it into a working string
		String strPageXMLURL = m_strCoreServerBaseUrl +
						"ImageServer.psp" +
						"?Cmd=GetPrintPageXML&ID=" + strSessID; 
		String strPageXML = DoCoreRequest(strPageXMLURL, "");
		// Check it and goto the next step
		if (-1 == strPageXML.indexOf("<?xml version=\"1.0\"?>") || 
			-1 == strPageXML.indexOf("<!DOCTYPE PrintPage>")) {
			throw new Exception("Invalid print page XML returned");
		}
		// Add the client image resource information into the XML
		// Build the proper image locator
		String strImageRef = m_strUserBaseUrl + 
							 "users/" +
							 strUserID + "/" +
							 strXImage;
		// Find the ImageRef attribute of the first PrintItem tag in the file
		// and replace it with the new reference
		int nItemIndex = strPageXML.indexOf("PrintItem");
		int nStartIndex = strPageXML.indexOf("ImageRef=\"", nItemIndex);
		// Substring to the start of the element
		String strNewXML = strPageXML.substring(0, nStartIndex+10);
		// Now add the string http resource reference 
		strNewXML += XMLEscape(strImageRef);
		// Get the rest of the string + the quotes
		strNewXML += strPageXML.substring(nStartIndex+10);

		// We have a new updated XML file of print pages, update the current session via the server
		String strUpdateCSURL = m_strCoreServerBaseUrl +
						"ImageServer.psp" +
						"?Cmd=SetPrintPageXML";
		String strUpdateCSParams = "&ID=" + strSessID + "&XML=" + URLEncoder.encode(strNewXML, "UTF-8");
		String strUpdateCS = DoCoreRequest(strUpdateCSURL, strUpdateCSParams);
		if (0 != strUpdateCS.length())
			throw new Exception(strUpdateCS);

		// Postprocess the returned page to add the print session and
		// proper server and user paths
		super.m_stringUtil.SetMeta("User", XMLEscape(strUserID));
		super.m_stringUtil.SetMeta("CurrPage", strSessID);
		super.m_stringUtil.SetMeta("ActivePages", strSessID);
		super.m_stringUtil.SetMeta("InitPgs", strSessID);

		// Return the photocard page
		returnDocument(lookupPageFile("PhotoCard", "PhotoCard.htm"));
	}

}
