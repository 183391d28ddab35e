/*
 * Reads the service list from the settings and builds each service by its class name, with the
 * controller as its callback. It then starts one daemon thread per worker, which polls
 * work_available and calls do_work until stop clears the running flag. To its services the
 * controller also passes servlet context attributes, path mapping and logging from the objects it
 * was built with.
 */
package com.telvefen.core;

import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Starts the services named in telvefen.services with the site and runs their workers.
 * Service <Name> is set by telvefen.service.<Name>.class, .workers (default 1) and
 * .pollInterval (seconds, default 60); its worker N reads telvefen.service.<Name>.worker<N>.*
 */
public class PxServiceController implements PxService.ControllerCallback
{
	protected ServletContext m_cContext;
	protected Properties m_cProps;
	protected PxPathMapper m_cMapper;
	protected PxUtility.Logger m_cLogger;
	protected Vector m_vThreads = new Vector();
	/**
	 * Volatile so that worker threads see the write made by stop without locking.
	 */
	protected volatile boolean m_bRunning = false;

	public PxServiceController(ServletContext cContext, Properties cProps,
			PxPathMapper cMapper, PxUtility.Logger cLogger)
	{
		m_cContext = cContext;
		m_cProps = cProps;
		m_cMapper = cMapper;
		m_cLogger = cLogger;
	}

	public void start() throws Exception
	{
		m_bRunning = true;
		String astrNames[] = PxUtility.splitString(m_cProps.getProperty("telvefen.services", ""), ",");
		for (int i=0; (null != astrNames) && (i<astrNames.length); ++i) {
			String strName = astrNames[i].trim();
			String strPrefix = "telvefen.service." + strName + ".";
			// The class must extend PxServiceBase and have a no-argument constructor that
			// newInstance can reach; otherwise start throws, and the services listed after it are
			// not started.
			final PxServiceBase cService = (PxServiceBase)
				Class.forName(m_cProps.getProperty(strPrefix + "class")).newInstance();
			cService.setController(this);
			cService.init_service(strPrefix, m_cProps);
			// pollInterval is in seconds, so the default "60" gives a sleep of 60000 ms.
			final long lPoll = 1000L * Long.parseLong(m_cProps.getProperty(strPrefix + "pollInterval", "60"));
			int nWorkers = Integer.parseInt(m_cProps.getProperty(strPrefix + "workers", "1"));
			for (int iWorker=0; iWorker<nWorkers; ++iWorker) {
				final Properties cWorkerProps = new Properties();
				cService.init_worker(iWorker, strPrefix + "worker" + iWorker + ".", m_cProps, cWorkerProps);
				Thread cThread = new Thread(strName + "-" + iWorker) {
					public void run() {
						runWorker(cService, cWorkerProps, lPoll);
					}
				};
				cThread.setDaemon(true);
				m_vThreads.addElement(cThread);
				cThread.start();
			}
			log(1, "Started service " + strName + " with " + nWorkers + " worker(s)");
		}
	}

	protected void runWorker(PxServiceBase cService, Properties cWorkerProps, long lPoll)
	{
		while (m_bRunning) {
			try {
				if (cService.work_available(cWorkerProps)) {
					cService.do_work(cWorkerProps);
					// After doing work the loop checks again without sleeping, so a backlog drains
					// at full speed; only an idle check or a failure leads to the sleep.
					continue;
				}
			} catch (Throwable cEx) {
				log(4, "Service worker " + Thread.currentThread().getName() + " failed", cEx);
			}
			try {
				Thread.sleep(lPoll);
			} catch (InterruptedException cEx) {
				// stop interrupts each thread, which ends a worker that is waiting here; a worker
				// inside do_work stops at its next check of m_bRunning once do_work returns.
				return;
			}
		}
	}

	public void stop()
	{
		m_bRunning = false;
		for (int i=0; i<m_vThreads.size(); ++i)
			((Thread)m_vThreads.elementAt(i)).interrupt();
	}

	public Object getAttribute(String strName)
	{
		return m_cContext.getAttribute(strName);
	}

	public String mapFile(String strFileName)
	{
		return m_cMapper.mapFile(strFileName);
	}

	public void log(int iLevel, String strMessage)
	{
		m_cLogger.log(iLevel, strMessage);
	}

	public void log(int iLevel, String strMessage, Throwable cEx)
	{
		m_cLogger.log(iLevel, strMessage, cEx);
	}

	public PxUtility.Logger getLogger()
	{
		return m_cLogger;
	}
}
