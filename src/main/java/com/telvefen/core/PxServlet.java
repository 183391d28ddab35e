/*
 * When the container initializes the servlet, it loads the settings and sets up encryption, the
 * database, the path mapper and the imaging engine. It then starts the background services, which
 * destroy stops. Each request maps its page name to a handler class, built by reflection with a
 * fresh connection that has auto-commit off. The chosen on<Cmd> method runs, and the connection is
 * committed on success or rolled back on failure, then closed.
 */
package com.telvefen.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The site's servlet, declared for *.psp. Page <Name>.psp is served by the handler class
 * named telvefen.site.handler.<Name> in the settings; the Cmd parameter picks the handler's
 * on<Cmd>() method (onCommand() without one).
 */
public class PxServlet extends HttpServlet
{
	protected Properties m_cProps;
	/**
	 * Site-wide objects handed to every PxWebContext; init stores the PxCrypto here under
	 * telvefen.site.key.binary.
	 */
	protected HashMap m_cObjects = new HashMap();
	protected PxPathMapper m_cMapper;
	protected PxImageSupport m_cImageSupport;
	protected PxUtility.DBConnectionFactory m_cDbFactory;
	protected PxUtility.Logger m_cLogger;
	protected PxServiceController m_cServices;

	public void init() throws ServletException
	{
		final ServletContext cContext = getServletContext();
		m_cLogger = new PxUtility.Logger() {
			public void log(int iLevel, String strMessage) {
				cContext.log("[" + iLevel + "] " + strMessage);
			}
			public void log(int iLevel, String strMessage, Throwable cEx) {
				cContext.log("[" + iLevel + "] " + strMessage, cEx);
			}
		};
		try {
			// The settings file, then any telvefen.* system property over it
			m_cProps = new Properties();
			String strSettings = getInitParameter("settings");
			InputStream cIn = cContext.getResourceAsStream(
					(null == strSettings) ? "/WEB-INF/telvefen.properties" : strSettings);
			try {
				m_cProps.load(cIn);
			} finally {
				cIn.close();
			}
			// System properties win, so a -Dtelvefen.site.key on the command line replaces the
			// file's value; system properties outside telvefen.* are ignored.
			Properties cSystem = System.getProperties();
			for (Enumeration e = cSystem.propertyNames(); e.hasMoreElements(); ) {
				String strKey = (String)e.nextElement();
				if (strKey.startsWith("telvefen."))
					m_cProps.setProperty(strKey, cSystem.getProperty(strKey));
			}

			// The site key and the fields to encrypt
			PxCrypto cCrypto = new PxCrypto(m_cProps.getProperty("telvefen.site.key"));
			m_cObjects.put("telvefen.site.key.binary", cCrypto);
			// Static, so every PxDBEntity in this JVM shares the key and the flags set here.
			PxDBEntity.sm_crypt = cCrypto;
			PxDBEntity.sm_liFlags = Long.parseLong(m_cProps.getProperty("telvefen.site.encryptFlags", "15"));

			// The database, made and filled on first use
			m_cDbFactory = PxUtility.getDBConnectionFactoryFromProperties(m_cProps, "telvefen.database.", null);
			initDatabase();

			// The imaging engine, shared with the services
			m_cMapper = new PxPathMapper(cContext.getRealPath("/"), m_cProps);
			m_cImageSupport = new PxImageSupport(m_cMapper);
			// Set before the services start, because they reach the engine under this name through
			// the controller's getAttribute.
			cContext.setAttribute("com.telvefen.PxImageSupport", m_cImageSupport);

			m_cServices = new PxServiceController(cContext, m_cProps, m_cMapper, m_cLogger);
			m_cServices.start();
		} catch (Exception cEx) {
			throw new ServletException("Unable to start the site: " + cEx.getMessage(), cEx);
		}
	}

	public void destroy()
	{
		// init may have failed before the controller existed, which leaves it null.
		if (null != m_cServices)
			m_cServices.stop();
	}

	/**
	 * Run the schema and seed scripts when the database has no tables yet
	 */
	protected void initDatabase() throws Exception
	{
		Connection cDb = m_cDbFactory.getNewConnection();
		try {
			Statement cStmt = cDb.createStatement();
			ResultSet cRs = cStmt.executeQuery(
				"select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_NAME='PXORDER'");
			cRs.next();
			// A missing PXORDER table is taken as an empty database; the schema script runs before
			// the seed script.
			if (0 == cRs.getInt(1)) {
				cStmt.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				cStmt.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
			}
			cStmt.close();
		} finally {
			cDb.close();
		}
	}

	protected void service(HttpServletRequest cRequest, HttpServletResponse cResponse)
		throws ServletException, IOException
	{
		cRequest.setCharacterEncoding("UTF-8");
		String strPath = cRequest.getServletPath();
		// The page name is the last path segment without .psp, so "/Cart.psp" gives "Cart" and
		// looks up telvefen.site.handler.Cart.
		String strPage = strPath.substring(strPath.lastIndexOf('/') + 1);
		if (strPage.endsWith(".psp"))
			strPage = strPage.substring(0, strPage.length() - 4);
		String strClass = m_cProps.getProperty("telvefen.site.handler." + strPage);
		// pages live at the site root only (web.xml's sign-in guards them there)
		if ((null == strClass) || (0 != strPath.lastIndexOf('/'))) {
			cResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler for " + strPath);
			return;
		}
		String strCmd = cRequest.getParameter("Cmd");
		// Cmd "Add" calls onAdd(), and a missing or empty Cmd calls onCommand().
		String strMethod = "on" + (((null == strCmd) || (0 == strCmd.length())) ? "Command" : strCmd);

		PxWebContext cCon = new PxWebContext(cRequest, cResponse, m_cProps, m_cObjects, m_cMapper, m_cLogger);
		Connection cDb = null;
		try {
			cDb = m_cDbFactory.getNewConnection();
			// With auto-commit off, all of the handler's updates commit or roll back together.
			cDb.setAutoCommit(false);
			// The handler needs a public constructor that takes exactly these four types, and a
			// public no-argument method for the command.
			Constructor cCtor = Class.forName(strClass).getConstructor(new Class[] {
				ServletContext.class, PxWebContext.class, Connection.class, PxImageSupport.class });
			Object cHandler = cCtor.newInstance(new Object[] {
				getServletContext(), cCon, cDb, m_cImageSupport });
			Method cMethod;
			try {
				cMethod = cHandler.getClass().getMethod(strMethod, new Class[0]);
			} catch (NoSuchMethodException cEx) {
				throw new Exception("Unknown command " + strCmd + " for " + strPage);
			}
			cMethod.invoke(cHandler, new Object[0]);
			// A handler that switched auto-commit back on has already committed, so commit only
			// runs while it is still off.
			if (!cDb.getAutoCommit())
				cDb.commit();
			cCon.finish();
		} catch (Throwable cEx) {
			// Unwraps the handler's own exception so that its message, not the reflection
			// wrapper's, is logged and sent.
			if (cEx instanceof InvocationTargetException)
				cEx = ((InvocationTargetException)cEx).getTargetException();
			m_cLogger.log(4, "Error in " + strPage + "." + strMethod, cEx);
			try {
				if ((null != cDb) && !cDb.getAutoCommit())
					cDb.rollback();
			} catch (Exception cIgnored) {
			}
			// Once the response is committed its status can no longer change; before that, reset
			// drops any partial page so that only the 500 status and the message go out.
			if (!cResponse.isCommitted()) {
				cResponse.reset();
				cResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				cResponse.setContentType("text/html; charset=UTF-8");
				cResponse.getWriter().write(String.valueOf(cEx.getMessage()));
			}
		} finally {
			try {
				// Closed on every path, even when the handler failed; errors from close are
				// dropped so they cannot hide the first error.
				if (null != cDb)
					cDb.close();
			} catch (Exception cIgnored) {
			}
		}
	}
}
