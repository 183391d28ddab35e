package com.telvefen.core;

import java.util.Properties;

/**
 * Base of a background service: PxServiceController calls init_service once, init_worker
 * for each worker, then in each worker's thread do_work while work_available says yes.
 */
public abstract class PxServiceBase implements PxService
{
	protected PxService.ControllerCallback m_controller;

	public void setController(PxService.ControllerCallback controller)
	{
		m_controller = controller;
	}

	public void init_service(String strServicePropertyPrefix, Properties cServiceProps)
		throws Exception
	{
	}

	protected void init_worker(int workerIndex, String strWorkerPropertyPrefix,
			Properties cServiceProps, Properties cWorkerProps) throws Exception
	{
	}

	protected abstract boolean work_available(Properties cWorkerProps) throws Exception;

	protected abstract void do_work(Properties cWorkerProps) throws Exception;

	protected void log(int iLevel, String strMessage)
	{
		m_controller.log(iLevel, strMessage);
	}

	protected void log(int iLevel, String strMessage, Throwable cEx)
	{
		m_controller.log(iLevel, strMessage, cEx);
	}
}
