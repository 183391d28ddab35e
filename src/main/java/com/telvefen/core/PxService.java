package com.telvefen.core;

/**
 * A background service of the site: the controller (PxServiceController) starts it with the
 * site and runs its workers
 */
public interface PxService
{
	/**
	 * A service that can't start or go on
	 */
	public static class PxServiceException extends Exception
	{
		public PxServiceException(String strMessage)
		{
			super(strMessage);
		}
	}

	/**
	 * What the controller offers its services
	 */
	public interface ControllerCallback extends PxUtility.FilenameMapper
	{
		/** an attribute of the site, such as com.telvefen.PxImageSupport */
		Object getAttribute(String strName);
		void log(int iLevel, String strMessage);
		void log(int iLevel, String strMessage, Throwable cEx);
		PxUtility.Logger getLogger();
	}
}
