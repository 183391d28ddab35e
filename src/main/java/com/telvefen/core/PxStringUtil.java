package com.telvefen.core;

import java.util.HashMap;

/**
 * Template expansion: a template names a value as ***Name***
 */
public class PxStringUtil
{
	protected HashMap m_cMeta = new HashMap();

	public void SetMeta(String strName, String strValue)
	{
		m_cMeta.put(strName, (null == strValue) ? "" : strValue);
	}

	/**
	 * Set a value made of one line per list entry
	 * @param strName name of the value
	 * @param strFormat line format: %s is the name, %%s each entry
	 * @param strList comma separated entries
	 * @param bSkipFirst leave out the first entry (a count)
	 */
	public void SetListMeta(String strName, String strFormat, String strList, boolean bSkipFirst)
	{
		String strLine = strFormat.replace("%%s", "\0").replace("%s", strName).replace("\0", "%s");
		String astrItems[] = PxUtility.splitString(strList, ",");
		StringBuffer cBuf = new StringBuffer();
		for (int i=(bSkipFirst ? 1 : 0); (null != astrItems) && (i<astrItems.length); ++i)
			cBuf.append(strLine.replace("%s", astrItems[i]));
		SetMeta(strName, cBuf.toString());
	}

	/**
	 * Replace each ***Name*** with its value ("" when it has none)
	 */
	public String ExpandString(String strText)
	{
		StringBuffer cBuf = new StringBuffer();
		int iPos = 0;
		int iStart;
		while (-1 != (iStart = strText.indexOf("***", iPos))) {
			int iEnd = strText.indexOf("***", iStart + 3);
			if (-1 == iEnd)
				break;
			Object cValue = m_cMeta.get(strText.substring(iStart + 3, iEnd));
			cBuf.append(strText.substring(iPos, iStart)).append((null == cValue) ? "" : cValue);
			iPos = iEnd + 3;
		}
		cBuf.append(strText.substring(iPos));
		return cBuf.toString();
	}
}
