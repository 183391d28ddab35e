package com.telvefen.demo;

import com.telvefen.core.PxService;
import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

public final class PxOrderCleanupService extends PxOrderServiceBase
{
	/**
	 * Milliseconds, converted from the hour value of the cleanupDelay property.
	 */
	long m_lCleanupDelay;
	/**
	 * Orders whose status is at or above this value are eligible for cleanup.
	 */
	int m_iCleanupStatus;

	public PxOrderCleanupService()
	{
	}

	/**
	 * Initialize the service.
	 *
	 * @param	strPrefix				Prefix of the property names read by this service
	 * @param	cServiceProps		The service properties
	 *
	 * @exception Exception for any failure during initialization
	 */
	public void init_service(String strPrefix,Properties cServiceProps)
		throws Exception
	{
		log(1,"PxOrderCleanupService: starting up");

		super.init_service(strPrefix,cServiceProps);



		//  Time in hours after which a rendered order is expired.
		//
		m_lCleanupDelay = 0;
		String strCleanupDelay =
			cServiceProps.getProperty(PxUtility.
			concatNoThrow(strPrefix,"cleanupDelay"));
		// Hours to milliseconds: 24 becomes 24*60*60*1000 = 86,400,000. A non-numeric value makes
		// parseLong throw and fails init. With the default 0, the age check never holds an order
		// back.
		if (null != strCleanupDelay)
			m_lCleanupDelay =
			Long.parseLong(strCleanupDelay) * 60 * 60 * 1000;



		//  Status value equal to or after which orders will be cleaned up
		//
		m_iCleanupStatus = PxOrder.STAT_COMPLETED;
		String strCleanupStatus =
			cServiceProps.getProperty(PxUtility.
				concatNoThrow(strPrefix,"cleanupStatus"));
		if (null != strCleanupStatus)
			m_iCleanupStatus = Integer.parseInt(strCleanupStatus);
	}

	/**
	 * Check if there is work for this service
	 *
	 * This method is synchronized so that only one worker can be checking for
	 *   work at a time.
	 *
	 * @param	cCheckWorkProps	The environment as the worker understands it
	 *
	 * @return true if there is work to be done, false otherwise
	 */
	protected synchronized boolean work_available(Properties cCheckWorkProps)
	{
		log(1,"PxOrderCleanupService: checking for work");

		Connection con = null;
		try
		{
			Properties cServiceProps =
				(Properties)cCheckWorkProps.get("SERVICEPROPS");

			PxUtility.DBConnectionFactory cDbCF =
				(PxUtility.DBConnectionFactory)cCheckWorkProps.get("DBCF");
			con = cDbCF.getNewConnection();
			PxOrderServiceDatabase cOrderDatabase =
				new PxOrderServiceDatabase(con,m_controller);
			PxOrderManager cOrderManager =
				new PxOrderManager(con,m_cImageSupport,
				cOrderDatabase,m_controller,
				m_controller.getLogger(),
				cServiceProps);
			Vector vRenderOrder = cOrderManager.EnumRenderedOrders();
			// A null result means there is nothing to do. An empty vector just skips the loop.
			if (null == vRenderOrder)
			{
				// no rendered orders to clean up
				return false;
			}
			for (int i = 0; i < vRenderOrder.size(); i++)
			{
				// Look for orders which have been rendered but are no longer
				//   needed.
				//
				String strOrderID = (String)vRenderOrder.elementAt(i);
				// Each order has its own catch, so one failure does not stop the rest.
				try
				{
					PxOrder cOrder = PxOrder.getOrderByOrderID(con,strOrderID);
					if (null == cOrder)
					{
						// This order no longer exists in the database; leave the
						//   rendered data alone
						//
						continue;
					}

					if (cOrder.m_iStatus < m_iCleanupStatus)
					{
						// The order has not yet reached the cleanup status --
						//   don't touch it!
						//
						continue;
					}

					// Orders with no sent date are not held back by the delay, only by status.
					if ((null != cOrder.m_dateSent) &&
						// was sent after this time
						cOrder.m_dateSent.after(new Timestamp(
						System.currentTimeMillis() -
						m_lCleanupDelay)))
					{
						// sent too recently; keep it for now
						//
						continue;
					}

					cOrderManager.DeleteRenderedOrder(cOrder);
					log(1,"PxOrderCleanupService: Cleaned up order " +
						strOrderID);
				}
				catch (Throwable t)
				{
					// We had a rendered order but couldn't clean it up.  Log an
					//   error and continue on to the next.
					//
					log(4,"PxOrderCleanupService: Error cleaning up order " +
						strOrderID,t);
				}
			}
		}
		catch (Throwable t)
		{
			log(4,"PxOrderCleanupService: Error while checking for orders to clean up",
				t);
		}
		finally
		{
			try
			{
				if (null != con)
					con.close();
			}
			catch (Exception ex)
			{
			}
		}

		// The cleanup is done right here, so there is never work left for
		//   do_work
		//
		return false;
	}

	/**
	 * This service never reports that it can process immediately; all
	 *   cleanup happens in work_available.
	 */
	protected void do_work(Properties cProps)
	{
	}

	@Override
	protected void init_worker(int iWorkerID,String strPrefix,
		Properties cServiceProps,
														 Properties cWorkerProps)
		throws Exception
	{
		// Only worker 0 may start, so a single worker ever runs cleanup.
		if (0 != iWorkerID)
			throw new PxService.PxServiceException("PxOrderCleanupService supports only 1 worker");

		log(1,"PxOrderCleanupService: starting worker " + iWorkerID);
		super.init_worker(iWorkerID,strPrefix,cServiceProps,cWorkerProps);
	}
}
