package com.telvefen.demo;

import com.telvefen.api.JPxSubmitOrderHandler;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Example JPxSubmitOrderHandler for submitting new orders to the lab.
 *
 */
public class PxDemoSubmitOrderHandler implements JPxSubmitOrderHandler {

    protected ServletContext	m_servContext;
    protected Properties		m_cProps;
    protected String			m_strUserBaseDir;

    /**
    * Returns the opened DB Connection.
    */
    protected Connection getConnection() throws Exception {

	Connection conn = null;

	// Look for a dataSourceName in the properties
	String strDataSourceName = m_cProps.getProperty("DataSourceName"); 
	if (null != strDataSourceName) {
	    // Access the datasource by name
	    InitialContext ctx = new InitialContext();
	    if (strDataSourceName.indexOf('/') < 0)
		strDataSourceName = "java:comp/env/jdbc/" + strDataSourceName;
	    DataSource ds = (DataSource)ctx.lookup(strDataSourceName);
	    conn = ds.getConnection();
	} else {

	    // see if a connection string is set up
	    String strConnectionString = m_cProps.getProperty("ConnectionString"); 
	    String strUserName = m_cProps.getProperty("DatabaseUserName"); 
	    String strUserPassword = m_cProps.getProperty("DatabaseUserPassword"); 
	    String strDBDriver = m_cProps.getProperty("JDBCDriverClass");

	    if (null != strDBDriver) {  // DB information has been set
		if (null == strConnectionString)
		    throw new Exception("A Database connection string was not specified");
		// Create database connection
		Class.forName(strDBDriver);
		conn =
		    DriverManager.getConnection(strConnectionString, strUserName, strUserPassword);
	    }
	}

	return conn;
    }

    /**
     * Is the file inside the folder (after resolving "..")?
     */
    private static boolean isInsideFolder(File cBase, File cFile) throws IOException {
	String strBase = cBase.getCanonicalPath();
	if (!strBase.endsWith(File.separator))
	    strBase += File.separator;
	return cFile.getCanonicalPath().startsWith(strBase);
    }

    /**
     * Sets up the context for this object.
     * @param servContext The <code>HttpServlet</code> context
     * @param strInitParams A text string of initialization parameters.  This is typically the file
     * path to a properties file.
     * @param cProps the Properties
     * @exception Exception thrown if an error occurs.
     */
    public void setContext(ServletContext servContext, String strInitParams, Properties cProps)
    throws Exception
    {
	m_servContext = servContext;

	if (null == strInitParams)
	    throw new Exception("Invalid (null) initialization string");

	String strFilePath = strInitParams;

	if (!(new File(strFilePath).isAbsolute())) {
	    // translate relative paths
	    strFilePath = m_servContext.getRealPath(strInitParams);
	}

	m_cProps = PxUtility.loadPropertiesFile(strFilePath);

	m_strUserBaseDir = m_cProps.getProperty("UserDirPath");
	if (m_strUserBaseDir == null)
	    throw new Exception("Initialization properties does not contain UserDirPath");
    }

    /**
     * Used to authenticate a user/session.
     *
     * @param session_id A unique session id for the entire order (set of items)
     * @param userName The user name or id
     * @param password The user's password
     *
     * @return true if the credentials were accepted, false otherwise.
     *  In the latter case, the caller should not proceed with the order.
     */
    public boolean authenticate(String session_id, String userName, String password)
    throws Exception
    {
	// this handler requires that user directories already exist

	String strUserPath = m_strUserBaseDir + "/" + userName;
	File fUserDir = new File(strUserPath);
	if (!fUserDir.exists()) {
	    System.out.println(strUserPath + " doesn't exist");
	    return false;
	}

	Connection conn = getConnection();
	PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(conn, userName);
	conn.close();

	if (null == cUser) {
	    System.out.println("Failed PxImageSiteUser.getUserByUserId for " + userName + " with connection " + conn);
	    return false;
	}

	// the password must be the user's, as the site's sign-in checks it
	return cUser.m_strPassword.equals(password);
    }

    /**
     * Maps an image reference to a proper url that Telvefen can download
     * the file from at a later time.
     *
     * @param session_id A unique id for all requests from this client session
     * @param oorder_id An out-of-band order id for all requests with which
     * the uploader wishes to associate this order.  In many cases, the uploader
     * has no order id, so the session id is all that is available.  In any case
     * this field should not be depended upon as it may be empty.
     * @param userName The user name or id
     * @param imageRef The reference to the file
     * @param uFileSize The size of the file in bytes, or 0 if unknown
     * @param strDescription A description that is hashed into the upload extra info
     *
     * @return A class with information about the info for the caller to use in conjunction with
     * uploading the file.
     */
    public ImageFileInfo mapImageRefToFile(String session_id, String oorder_id, String userName, String imageRef, long uFileSize, String strDescription)
    throws Exception
    {
	int iLastDotPos = imageRef.lastIndexOf(".");
	if (iLastDotPos < 0)
	    iLastDotPos = imageRef.length();	// no extension

	String strFileExt = imageRef.substring(iLastDotPos);

	String strHashedFileBaseName = PxCrypto.GenHashKey(imageRef.substring(0, iLastDotPos), 16);

	ImageFileInfo cImageInfo = new ImageFileInfo();

	// the "pic://" url reference is relative to the base user directory
	// on the demo server
	String strHashedFileName = strHashedFileBaseName+strFileExt;
	String strRelativePath = oorder_id + "/" + strHashedFileName;
	cImageInfo.m_strImagePath = m_strUserBaseDir+"/"+strRelativePath;
	cImageInfo.m_strImageRef = "pic://"+strRelativePath;

	String strUploadUrl = m_cProps.getProperty("UploadUrl"); 
	String strUploadPath = m_cProps.getProperty("UploadPath"); 
	cImageInfo.m_strUploadUrl = strUploadUrl + "/"+oorder_id + "_" + strHashedFileName;
	cImageInfo.m_strUploadFilePath = strUploadPath + "/"+oorder_id + "_" + strHashedFileName;
	// the order id names a folder: the image stays in the user folders, the upload in its own
	if (!isInsideFolder(new File(m_strUserBaseDir), new File(cImageInfo.m_strImagePath)) ||
	    !isInsideFolder(new File(strUploadPath), new File(cImageInfo.m_strUploadFilePath)))
	    throw new Exception("Invalid order id: " + oorder_id);

	cImageInfo.m_bFileExists = false;
	File cFile = new File(cImageInfo.m_strImagePath);
	if (cFile.exists()) {
	    // Check the size.  A size of 0 means the uploader didn't specify
	    long lFileLen = cFile.length();
	    if (!(uFileSize != 0 && lFileLen != uFileSize)) {
		cImageInfo.m_bFileExists = true;
	    }
	}
	
	String strHashedDescription = PxCrypto.GenHashKey(strDescription,6);
	System.out.println("Mapped description " + strDescription + " to hash " + strHashedDescription);

	cImageInfo.m_strUploadExtraInfo = strHashedDescription;
	return cImageInfo;
    }

    /**
     * Handles a file the user has uploaded, and is scheduled to submit an order to the lab.
     *
     * @param session_id A unique id for all requests from this client session
     * @param oorder_id An out-of-band order id for all requests with which
     * the uploader wishes to associate this order.  In many cases, the uploader
     * has no order id, so the session id is all that is available.  In any case
     * this field should not be depended upon as it may be empty.
     * @param userName The user name or id
     * @param cImageInfo The image file information
     */
    public void handleUploadedFile(String session_id, String oorder_id, String userName, ImageFileInfo cImageInfo)
    throws Exception
    {
	// There are many ways to accept the uploaded file including via http/ftp etc.
	// This example shows the file copied to a 'staging' location
	// The JPxSubmitOrderHandler.ImageFileInfo.m_strUploadFilePath is the location of
	// where the uploaded file goes.
	//
	// The file will be placed at the location and with the name specified
	// in JPxSubmitOrderHandler.ImageFileInfo.m_strImagePath so Telvefen can
	// access it

	File fSrc = new File(cImageInfo.m_strUploadFilePath);
	if (!fSrc.exists()) {
	    throw new Exception("Uploaded file doesn't exist: "+cImageInfo.m_strUploadFilePath);
	}

	FileInputStream fInStream = new FileInputStream(cImageInfo.m_strUploadFilePath);
	FileOutputStream fOutStream = new FileOutputStream(cImageInfo.m_strImagePath);

	try {
	int dataLeft = fInStream.available();
	byte one_buf[] = new byte[32768];
	int bytes_to_read = one_buf.length;
	while (dataLeft != 0) {
	    if (bytes_to_read > dataLeft)
		bytes_to_read = dataLeft;
	    int bytes_read = fInStream.read(one_buf, 0, bytes_to_read);
	    fOutStream.write(one_buf, 0, bytes_read);
	    dataLeft -= bytes_read;
	}
	} finally {
	    fInStream.close();
	    fOutStream.close();
	}

	// Now delete temp file
	fSrc.delete();
	System.out.println("handleUploadedFile folder hash is " + cImageInfo.m_strUploadExtraInfo);
    }

    /**
     * (Extension to Telvefen API)
     * Provides an alternate way to populate a cart with items using album ids
     *
     * @param session_id The session identifier of this user
     * @param user_id The identifier of the user
     * @param pass_code A pass code for this cart
     * @param album_id The pre-existing album identifier
     * @param quantity The number of copies to order
     * @param frame_id The identifier of the frame/mat to use
     *
     * @returns The cart id of the modified cart
     */
    public String addAlbumToCart(	String session_id,
	    String user_id,
	    String pass_code,
	    String album_id,
	    int quantity,
	    int frame_id)
	throws Exception {

	Connection conn = getConnection();
	try {
	
	PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(conn, user_id);
	if (null == cUser) {
	    // Invalid (or missing) user name
	    throw new Exception("Invalid (or missing) user name");
	}

	PxOrder cOrder = PxOrder.getOpenOrderForUser(conn, cUser, true);

	PxOrderItem cNewItem = PxOrderItem.newAlbumItem(conn, cOrder.getId(), album_id, quantity, frame_id);
            
            // store the new item in the database
        cNewItem.update();

	return cOrder.getId();
	} finally {
	    conn.close();
	}
    }

    /**
     * (optional) Invoked when the end-user completes processing of the items in their cart
     *
     * @param session_id The session identifier of this user
     * @param user_id The identifier of the user
     * @param pass_code A pass code for this cart
     * @param cart_id The cart identifier
     *
     * @returns void
     */
    public void finalizeCart(   String session_id,
	    String user_id,
	    String pass_code,
	    String cart_id)
	throws Exception {

	    Connection conn = null;
	    try {
		
	    conn = getConnection();
	    
	    PxImageSiteUser cUser = PxImageSiteUser.getUserByUserId(conn, user_id);
	    if (null == cUser) {
		// Invalid (or missing) user name
		throw new Exception("Invalid (or missing) user name");
	    }

	    PxOrder cOrder = PxOrder.getOpenOrderForUser(conn, cUser, true);
	    if (!cOrder.getId().equals(cart_id)) {
		throw new Exception(
			"Unexpected cart reference in finalizeCart.  "+
			cOrder.getId()+ " != " + cart_id);
	    }
            // now we'll set the status of the order so Telvefen
            // recognizes that the order is ready for
            // printing
            cOrder.m_iStatus = PxOrder.STAT_SUBMIT;
            cOrder.m_dateSubmit = new java.sql.Timestamp(System.currentTimeMillis());
            cOrder.update();
	} finally {
	    if (null != conn) conn.close();
	}
    }
}
