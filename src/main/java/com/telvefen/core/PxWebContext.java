package com.telvefen.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request as a handler sees it: its parameters, the site's settings, and the answer
 * being built. Printed text is kept until the command ends, so that a failed command
 * answers with its error alone.
 */
public class PxWebContext
{
	protected HttpServletRequest m_cRequest;
	protected HttpServletResponse m_cResponse;
	protected Properties m_cProps;
	protected HashMap m_cObjects;
	protected PxPathMapper m_cMapper;
	protected PxUtility.Logger m_cLogger;
	protected StringBuffer m_cOutput = new StringBuffer();
	protected boolean m_bAnswered = false;
	protected String m_strRedirect;

	public PxWebContext(HttpServletRequest cRequest, HttpServletResponse cResponse,
			Properties cProps, HashMap cObjects, PxPathMapper cMapper, PxUtility.Logger cLogger)
	{
		m_cRequest = cRequest;
		m_cResponse = cResponse;
		m_cProps = cProps;
		m_cObjects = cObjects;
		m_cMapper = cMapper;
		m_cLogger = cLogger;
	}

	public Object getParam(String strName)
	{
		return m_cRequest.getParameter(strName);
	}

	public String getAppProperty(String strName)
	{
		return m_cProps.getProperty(strName);
	}

	public Object getAppPropertyObject(String strName)
	{
		return m_cObjects.get(strName);
	}

	public Properties getAppProperties()
	{
		return m_cProps;
	}

	public HttpServletRequest getRequest()
	{
		return m_cRequest;
	}

	public PxUtility.FilenameMapper getMapper()
	{
		return m_cMapper;
	}

	public PxUtility.Logger getLogger()
	{
		return m_cLogger;
	}

	public void log(int iLevel, String strMessage)
	{
		m_cLogger.log(iLevel, strMessage);
	}

	public void log(int iLevel, String strMessage, Throwable cEx)
	{
		m_cLogger.log(iLevel, strMessage, cEx);
	}

	public void printString(String str)
	{
		m_cOutput.append(str);
	}

	public void setContentType(String strType)
	{
		m_cResponse.setContentType(strType);
	}

	/**
	 * Send the browser on once the command is done (and its data committed)
	 */
	public void redirect(String strUrl) throws IOException
	{
		m_strRedirect = strUrl;
	}

	public void returnArray(byte ab[]) throws IOException
	{
		m_bAnswered = true;
		m_cResponse.setContentLength(ab.length);
		m_cResponse.getOutputStream().write(ab);
	}

	/**
	 * Send what was printed, unless the answer went out already
	 */
	public void finish() throws IOException
	{
		if (m_bAnswered || m_cResponse.isCommitted())
			return;
		if (null != m_strRedirect) {
			m_cResponse.sendRedirect(m_strRedirect);
			return;
		}
		if (null == m_cResponse.getContentType())
			m_cResponse.setContentType("text/html; charset=UTF-8");
		m_cResponse.getWriter().write(m_cOutput.toString());
	}
}
