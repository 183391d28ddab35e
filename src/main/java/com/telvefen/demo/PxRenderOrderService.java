package com.telvefen.demo;

import com.telvefen.core.PxUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Render any pending orders until they are all done.
 */
public final class PxRenderOrderService extends PxOrderServiceBase
{
  protected int m_iQuality;
  protected String m_strCallContextInfo;

  //
  // Methods for override on PxService class
  //

  //
  // initialization methods.  Currently:
  //   init_service reads the JPEG quality and call context settings
  //   init_worker sets up the database connection factory and auto-approval
  //
  public void init_service( String strServicePropertyPrefix, Properties cServiceProps)
    throws Exception
  {
    log(1, "PxRenderOrderService: starting up");
    super.init_service(strServicePropertyPrefix, cServiceProps);
    
    m_iQuality = 0;
    String strQuality = cServiceProps.getProperty(PxUtility.concatNoThrow(strServicePropertyPrefix, "jpegQuality"));
    try {
	if (null != strQuality) m_iQuality = Integer.parseInt(strQuality);
    }
    catch (NumberFormatException ex) {
	m_controller.log(2,"Invalid JPEG quality setting: " + strQuality, ex );
    }
    m_strCallContextInfo = cServiceProps.getProperty(PxUtility.concatNoThrow(strServicePropertyPrefix, "callContextInfo"));
  }

  // gets list of orders to work on
  // true: work to be done
  // false: no work available
  protected synchronized boolean work_available(Properties cWorkerProps)
  {
    log(1, "PxRenderOrderService: checking for work");
    Vector cWork = (Vector)cWorkerProps.get("WORK");
    if( 0 == cWork.size() )
      {
	Connection cDB = null;
	try
	  {
	    // auto-approved?
	    boolean fAutoApprove = (null != cWorkerProps.get("AUTOAPPROVE"));

	    // get connection
	    com.telvefen.core.PxUtility.DBConnectionFactory cDbCF =
	      (com.telvefen.core.PxUtility.DBConnectionFactory)cWorkerProps.get("DBCF");
	    cDB = cDbCF.getNewConnection();

	    PreparedStatement p_cSelect = null;
	    try {
	      // select all orders with status 20, or if we are in
	      // auto-approval mode, the orders with status 10
	      // as well
	      if( fAutoApprove )
		{
		  p_cSelect = cDB.prepareStatement("select OrderID from PxOrder where Status=? or Status=?");
		  p_cSelect.setInt(1, PxOrder.STAT_APPROVED);
		  p_cSelect.setInt(2, PxOrder.STAT_SUBMIT);
		}
	      else
		{
		  p_cSelect = cDB.prepareStatement("select OrderID from PxOrder where Status=?");
		  p_cSelect.setInt(1, PxOrder.STAT_APPROVED);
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
	  }
	catch( Throwable ex )
	  {
	    log(4, "PxRenderOrderService: Error while checking for orders to render",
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

  // complete one order from work list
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
      PxOrderManager cOrderManager = new PxOrderManager(cDB,
							m_cImageSupport,
							cPrintPageDatabase, 
							m_controller,
							m_controller.getLogger(),
							cServiceProps);

      PxOrder cOrder = PxOrder.getOrderByOrderID(cDB, strOrderID);

      // bump the status if we're auto-approving
      boolean fAutoApprove = (null != cWorkerProps.get("AUTOAPPROVE"));
      if( fAutoApprove && PxOrder.STAT_SUBMIT == cOrder.m_iStatus )
	{
	  log(1, "PxRenderOrderService: auto-approving order " + strOrderID);
	  cOrder.m_iStatus = PxOrder.STAT_APPROVED;
	  cOrder.update();
	}

      log(1, "PxRenderOrderService: Rendering order " + strOrderID);
      try {
        cOrderManager.RenderOrder(cOrder, m_iQuality, m_strCallContextInfo);
      }
      catch(Throwable ex)
      {
          // on error let's save the stack trace, and rethrow
          cOrder.m_iStatus = PxOrder.STAT_RENDER_ERROR;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          PrintStream ps = new PrintStream ( baos );
          ex.printStackTrace ( ps );
          cOrder.m_strExceptionTrace = baos.toString();
          cOrder.update();

          throw ex;
      }
    }
    catch( Throwable ex )
      {
	log(4, "PxRenderOrderService: Error while rendering order " + strOrderID,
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

  // sets up the worker properties, including auto-approval
  protected void init_worker(int workerIndex, String strWorkerPropertyPrefix,
			     Properties cServiceProps,
			     Properties cWorkerProps)
    throws Exception
  {
    log(1, "PxRenderOrderService: starting worker " + workerIndex);

    super.init_worker(workerIndex,
		      strWorkerPropertyPrefix,
		      cServiceProps,
		      cWorkerProps);

    // are we auto-approving?
    String strAutoApprove = cServiceProps.getProperty(PxUtility.concatNoThrow(strWorkerPropertyPrefix,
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
  }
}
