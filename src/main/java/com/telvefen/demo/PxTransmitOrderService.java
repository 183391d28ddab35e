package com.telvefen.demo;

import com.telvefen.core.PxUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Transmit any orders waiting for transmission or retry until they are all done.
 */
public final class PxTransmitOrderService extends PxOrderServiceBase
{
  //
  // Methods for override on PxService class
  //

  //
  // initialization methods.  Currently:
  //   init_service gets the image support object
  //   init_worker sets up the database connection factory, auto-approval and retry interval
  public void init_service( String strServicePropertyPrefix, Properties cServiceProps )
    throws Exception
  {
    log(1,"PxTransmitOrderService: starting up");
    super.init_service(strServicePropertyPrefix, cServiceProps);
  }

  // gets list of orders to work on
  // true: work to be done
  // false: no work available
  protected synchronized boolean work_available(Properties cWorkerProps)
  {
    log(1, "PxTransmitOrderService: checking for work");
    Vector cWork = (Vector)cWorkerProps.get("WORK");
    if( 0 == cWork.size() )
      {
	Connection cDB = null;
	try
	  {
	    // auto-approved?
	    boolean fAutoApprove = (null != cWorkerProps.get("AUTOAPPROVE"));
	    Long lRetryInterval = (Long)cWorkerProps.get("RETRYINTERVAL");

	    // get connection
	    com.telvefen.core.PxUtility.DBConnectionFactory cDbCF =
	      (com.telvefen.core.PxUtility.DBConnectionFactory)cWorkerProps.get("DBCF");
	    cDB = cDbCF.getNewConnection();

	    PreparedStatement p_cSelect = null;
	    try {
	      // select all orders waiting for transmission (status 40 to 44);
	      // in auto-approval mode, also the orders with status 30
	      if( fAutoApprove )
		{
		  p_cSelect =
		    cDB.prepareStatement("select OrderID from PxOrder where Status=? or ((Status >= ?) and (Status <= ?))");
		  p_cSelect.setInt(1, PxOrder.STAT_RENDERED);
		  p_cSelect.setInt(2, PxOrder.STAT_READY2SEND);
		  p_cSelect.setInt(3, PxOrder.STAT_TRANSMIT_PREP_4);
		}
	      else
		{
		  p_cSelect = cDB.prepareStatement("select OrderID from PxOrder where ((Status >= ?) and (Status <= ?))");
		  p_cSelect.setInt(1, PxOrder.STAT_READY2SEND);
		  p_cSelect.setInt(2, PxOrder.STAT_TRANSMIT_PREP_4);
		}

	      ResultSet r_order_ids = p_cSelect.executeQuery();
	      try {
		while(r_order_ids.next())
		  {
		    cWork.addElement(r_order_ids.getString(1));
		  }
	      }   finally    {
		r_order_ids.close();
	      }
	    } finally    {
	      if(null != p_cSelect)
		p_cSelect.close();
	    }

	    // get the retries that have timed out
	    PreparedStatement p_cSelectToRetry = null;
	    try {
	      // select all orders waiting for retry whose
	      // retry interval has passed
	      p_cSelectToRetry =
		cDB.prepareStatement("select OrderID from PxOrder where Status=45 and SentTime < ?");
	      p_cSelectToRetry.setTimestamp(1, new Timestamp(System.currentTimeMillis() - lRetryInterval.longValue()));

	      ResultSet r_order_ids = p_cSelectToRetry.executeQuery();
	      try {
		while(r_order_ids.next())
		  {
		    cWork.addElement(r_order_ids.getString(1));
		  }
	      }   finally    {
		r_order_ids.close();
	      }
	    } finally    {
	      if(null != p_cSelectToRetry)
		p_cSelectToRetry.close();
	    }
	  }
	catch( Throwable ex )
	  {
	    log(4, "PxTransmitOrderService: Error while checking for orders to Transmit",
		ex);
	  }
	finally
	  {
	    try {
	      if( null != cDB )
		cDB.close();
	    } catch( Exception ex ) {
	    }
	  }
      }

    return (0 != cWork.size());
  }

  // transmit one order from work list
  protected void do_work(Properties cWorkerProps)
  {
    Vector cWork = (Vector)cWorkerProps.get("WORK");
    if( 0 == cWork.size() )
      return;  // "can't happen"

    // pop an item off the WORK vector -- this must be performed atomically
    String strOrderID;
    synchronized(this)
      {
	strOrderID = (String)cWork.firstElement();
	cWork.removeElementAt(0);
      }

    Connection cDB = null;
    try {
      Properties cServiceProps = (Properties)cWorkerProps.get("SERVICEPROPS");
      com.telvefen.core.PxUtility.DBConnectionFactory cDbCF =
	(com.telvefen.core.PxUtility.DBConnectionFactory)cWorkerProps.get("DBCF");
      cDB = cDbCF.getNewConnection();
      PxOrderServiceDatabase cPrintPageDatabase = new PxOrderServiceDatabase(cDB, m_controller);
      // get our helper object
      PxOrderManager cOrderManager = new PxOrderManager(cDB,
                                                        m_cImageSupport,
                                                        cPrintPageDatabase,
                                                        m_controller,
                                                        m_controller.getLogger(),
							cServiceProps);

      PxOrder cOrder = PxOrder.getOrderByOrderID(cDB, strOrderID);
      // bump the status if we're auto-approving
      boolean fAutoApprove = (null != cWorkerProps.get("AUTOAPPROVE"));
      if( fAutoApprove && PxOrder.STAT_RENDERED == cOrder.m_iStatus )
	{
	  log(1, "PxTransmitOrderService: auto-approving order " + strOrderID);
	  cOrder.m_iStatus = PxOrder.STAT_READY2SEND;
	  cOrder.update();
	}
      // a retried order goes back to the status it had before the failure
      boolean fRetry = (cOrder.m_iStatus == PxOrder.STAT_TRANSMIT_ERROR);
      if( fRetry )
	{
	  cOrder.m_iStatus = cOrder.m_iLastStatus;
	  cOrder.update();
	}
      log(1, "PxTransmitOrderService: Transmiting order " + strOrderID);
      try {
        // transmit the order
        cOrderManager.TransmitOrder(cOrder);
      }
      catch(Throwable ex)
      {
	// don't know what the exception was yet
	log(1, "PxTransmitOrderService: Caught error " + strOrderID);
	// set the last status, and move to retry
	switch (fRetry ? PxOrder.STAT_TRANSMIT_ERROR : cOrder.m_iStatus)
	  {
	    // statuses applicable for transmitting
	  case PxOrder.STAT_READY2SEND:
	  case PxOrder.STAT_TRANSMIT_PREP_1:
	  case PxOrder.STAT_TRANSMIT_PREP_2:
	  case PxOrder.STAT_TRANSMIT_PREP_3:
	  case PxOrder.STAT_TRANSMIT_PREP_4:
	    cOrder.m_iLastStatus = cOrder.m_iStatus;
	    cOrder.m_iStatus = PxOrder.STAT_TRANSMIT_ERROR;
	    break;
	    // already retrying: move to the next retry status
	  case PxOrder.STAT_TRANSMIT_ERROR:
	    cOrder.m_iStatus = PxOrder.STAT_TRANSMIT_FAILED;
	    break;
	    // any other status is left as it is
	  default:
	    break;
	  }
	// for any error, save the exception trace to reports later
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintStream ps = new PrintStream ( baos );
	ex.printStackTrace ( ps );
	//store more information about the error
	Date cNow = new Date(System.currentTimeMillis());
	DateFormat cFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
							    DateFormat.SHORT);
	cOrder.m_strExceptionTrace =
		cFormat.format(cNow)+"<BR>\n"+
		baos.toString()+"<BR>\n"+
	    cOrder.m_strExceptionTrace;
	cOrder.m_dateSent= new Timestamp(System.currentTimeMillis());
	// update the order
	cOrder.update();
	// rethrow the exception
        throw ex;
      }
    }
    catch( Throwable ex )
      {
	log(4, "PxTransmitOrderService: Error while Transmiting order " + strOrderID,
	    ex);
      }
    finally
      {
	try {
	  if( null != cDB )
	    cDB.close();
	} catch( Exception ex ) {
	}
      }
  }

  // sets up the worker properties, including auto-approval and retry interval
  protected void init_worker(int workerIndex, String strWorkerPropertyPrefix,
			     Properties cServiceProps,
			     Properties cWorkerProps)
    throws Exception
  {
    log(1, "PxTransmitOrderService: starting worker " + workerIndex);

    super.init_worker(workerIndex,
		      strWorkerPropertyPrefix,
		      cServiceProps,
		      cWorkerProps);

    // are we auto-approving?
    String strAutoApprove =
	cServiceProps.getProperty(PxUtility.concatNoThrow(strWorkerPropertyPrefix,
							  "autoApproval"));
    if( null != strAutoApprove )
      {
	boolean fAutoApprove = false;
	if( strAutoApprove.equals("1") ||
	    strAutoApprove.equals("yes") ||
	    strAutoApprove.equals("YES") )
	  {
	    fAutoApprove = true;
	  }
	if( fAutoApprove )
	  cWorkerProps.put("AUTOAPPROVE", "YES");
      }

    String strRetryInterval =
      cServiceProps.getProperty(PxUtility.concatNoThrow(strWorkerPropertyPrefix, "retryInterval"));
    long lRetryMinutes = 60;
    if(null != strRetryInterval )
      {
	lRetryMinutes = Long.parseLong(strRetryInterval);
      }
    // store the interval in milliseconds
    cWorkerProps.put("RETRYINTERVAL", new Long(lRetryMinutes * 60 *1000));
  }
}
