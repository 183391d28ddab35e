package com.telvefen.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers shared by the site, its handlers and its services
 */
public class PxUtility
{
	/* *********** NESTED TYPES ************************************* */

	/**
	 * Hands out new database connections
	 */
	public interface DBConnectionFactory
	{
		Connection getNewConnection() throws SQLException;
	}

	/**
	 * Maps a file name to a full path
	 */
	public interface FilenameMapper
	{
		String mapFile(String strFileName);
	}

	/**
	 * Log sink; levels run from 1 (trace) to 4 (error)
	 */
	public interface Logger
	{
		void log(int iLevel, String strMessage);
		void log(int iLevel, String strMessage, Throwable cEx);
	}

	/* *********** STRINGS ****************************************** */

	/**
	 * Split a string at each delimiter
	 * @return the pieces, or null for a null or empty string
	 */
	public static String[] splitString(String str, String strDelim)
	{
		if ((null == str) || (0 == str.length()))
			return null;
		Vector vPieces = new Vector();
		int iStart = 0;
		int iFound;
		while (-1 != (iFound = str.indexOf(strDelim, iStart))) {
			vPieces.addElement(str.substring(iStart, iFound));
			iStart = iFound + strDelim.length();
		}
		vPieces.addElement(str.substring(iStart));
		String astr[] = new String[vPieces.size()];
		vPieces.copyInto(astr);
		return astr;
	}

	public static String joinStrings(String astr[], String strDelim)
	{
		StringBuffer cBuf = new StringBuffer();
		for (int i=0; i<astr.length; ++i) {
			if (i > 0)
				cBuf.append(strDelim);
			cBuf.append(astr[i]);
		}
		return cBuf.toString();
	}

	/**
	 * Concatenate two strings, a null one counting as empty
	 */
	public static String concatNoThrow(String str1, String str2)
	{
		return ((null == str1) ? "" : str1) + ((null == str2) ? "" : str2);
	}

	/**
	 * Concatenate two strings with one delimiter between them
	 */
	public static String concatDelim(String str1, String str2, String strDelim)
	{
		if (str1.endsWith(strDelim) || str2.startsWith(strDelim))
			return str1 + str2;
		return str1 + strDelim + str2;
	}

	/* *********** FILES ******************************************** */

	public static String readWholeFile(String strPath) throws IOException
	{
		return new String(Files.readAllBytes(new File(strPath).toPath()), StandardCharsets.UTF_8);
	}

	public static boolean saveBinaryFile(String strPath, byte ab[])
	{
		try {
			FileOutputStream cOut = new FileOutputStream(strPath);
			try {
				cOut.write(ab);
			} finally {
				cOut.close();
			}
			return true;
		} catch (IOException cEx) {
			return false;
		}
	}

	public static void copyFile(String strSource, String strTarget) throws IOException
	{
		Files.copy(new File(strSource).toPath(), new File(strTarget).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Delete a file or a folder with everything in it
	 * @return true if nothing is left
	 */
	public static boolean deleteFileTree(File cFile)
	{
		File acChildren[] = cFile.listFiles();
		if (null != acChildren)
			for (int i=0; i<acChildren.length; ++i)
				deleteFileTree(acChildren[i]);
		return cFile.delete() || !cFile.exists();
	}

	public static Properties loadPropertiesFile(String strPath) throws IOException
	{
		Properties cProps = new Properties();
		InputStream cIn = new FileInputStream(strPath);
		try {
			cProps.load(cIn);
		} finally {
			cIn.close();
		}
		return cProps;
	}

	/* *********** IMAGES AND SESSIONS ****************************** */

	static final String sm_astrImageExtensions[] = {
		".jpg", ".jpeg", ".gif", ".png", ".bmp", ".tif", ".tiff", ".ssi" };

	static boolean isImageName(String strName)
	{
		String strLower = strName.toLowerCase();
		for (int i=0; i<sm_astrImageExtensions.length; ++i)
			if (strLower.endsWith(sm_astrImageExtensions[i]))
				return true;
		return false;
	}

	/**
	 * List the images of a folder
	 * @return the count, then each image name, comma separated ("0" for none)
	 */
	public static String getDirImageList(String strDir)
	{
		String astrNames[] = new File(strDir).list();
		if (null == astrNames)
			astrNames = new String[0];
		Arrays.sort(astrNames);
		int nCount = 0;
		StringBuffer cNames = new StringBuffer();
		for (int i=0; i<astrNames.length; ++i) {
			if (isImageName(astrNames[i]) && new File(strDir, astrNames[i]).isFile()) {
				cNames.append(',').append(astrNames[i]);
				++nCount;
			}
		}
		return nCount + cNames.toString();
	}

	/**
	 * Is this the name of a saved editing session (its .ssi image or .ssn info)?
	 */
	public static boolean isSession(String strName)
	{
		if (null == strName)
			return false;
		String strLower = strName.toLowerCase();
		return strLower.endsWith(".ssi") || strLower.endsWith(".ssn");
	}

	/**
	 * Read the session ID of a saved session: the first line of its .ssn file
	 */
	public static String getSessionId(String strPath) throws IOException
	{
		int iDot = strPath.lastIndexOf('.');
		String strInfoPath = ((-1 == iDot) ? strPath : strPath.substring(0, iDot)) + ".ssn";
		BufferedReader cReader = new BufferedReader(new FileReader(strInfoPath));
		try {
			String strLine = cReader.readLine();
			return (null == strLine) ? "" : strLine.trim();
		} finally {
			cReader.close();
		}
	}

	/* *********** DATABASE ***************************************** */

	/**
	 * Make a connection factory from the properties <prefix>driver, url, user and password
	 * @return the factory, or null when no url is set under the prefix
	 */
	public static DBConnectionFactory getDBConnectionFactoryFromProperties(Properties cProps,
			String strPrefix, PxService.ControllerCallback controller) throws Exception
	{
		final String strUrl = cProps.getProperty(strPrefix + "url");
		if (null == strUrl)
			return null;
		String strDriver = cProps.getProperty(strPrefix + "driver");
		if (null != strDriver)
			Class.forName(strDriver);
		final String strUser = cProps.getProperty(strPrefix + "user", "");
		final String strPassword = cProps.getProperty(strPrefix + "password", "");
		return new DBConnectionFactory() {
			public Connection getNewConnection() throws SQLException {
				return DriverManager.getConnection(strUrl, strUser, strPassword);
			}
		};
	}
}
