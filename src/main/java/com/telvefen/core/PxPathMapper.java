package com.telvefen.core;

import java.io.File;
import java.util.Properties;

/**
 * Maps a site area and a relative name to a file path. Area "" is the site root; the other
 * areas are the folders named telvefen.site.path.<area> in the settings (relative to the root
 * unless absolute). An area that is not named is a path below the root.
 */
public class PxPathMapper implements PxUtility.FilenameMapper
{
	protected String m_strRoot;
	protected Properties m_cProps;

	public PxPathMapper(String strRoot, Properties cProps)
	{
		m_strRoot = new File(strRoot).getAbsolutePath().replace('\\', '/');
		if (!m_strRoot.endsWith("/"))
			m_strRoot += "/";
		m_cProps = cProps;
	}

	protected String mapArea(String strArea)
	{
		if ((null == strArea) || (0 == strArea.length()))
			return m_strRoot;
		String strRest = "";
		int iSlash = strArea.indexOf('/');
		if (iSlash > 0) {
			strRest = strArea.substring(iSlash + 1);
			strArea = strArea.substring(0, iSlash);
		}
		String strFolder = m_cProps.getProperty("telvefen.site.path." + strArea);
		if (null == strFolder)
			strFolder = strArea;
		if (!new File(strFolder).isAbsolute())
			strFolder = m_strRoot + strFolder;
		strFolder = strFolder.replace('\\', '/');
		if (!strFolder.endsWith("/"))
			strFolder += "/";
		if (strRest.length() > 0)
			strFolder += strRest.endsWith("/") ? strRest : strRest + "/";
		return strFolder;
	}

	/**
	 * @return the path of strRelative in the area; mapPath(area, "") ends with '/'
	 */
	public String mapPath(String strArea, String strRelative)
	{
		String strBase = mapArea(strArea);
		if ((null == strRelative) || (0 == strRelative.length()))
			return strBase;
		if (strRelative.startsWith("/"))
			strRelative = strRelative.substring(1);
		return strBase + strRelative;
	}

	public String mapFile(String strFileName)
	{
		if (new File(strFileName).isAbsolute())
			return strFileName;
		return mapPath("", strFileName);
	}
}
