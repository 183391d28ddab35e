package com.telvefen.demo;

import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Demo service for finishing orders.
 *
 */
public final class PxFinishOrderService extends PxOrderServiceBase
{
  public void init_service( String strServicePropertyPrefix, Properties props )
  throws Exception
  {
    log( 1, "PxFinishOrderService: starting up" );
    super.init_service( strServicePropertyPrefix, props );
  }

  protected synchronized boolean work_available( Properties props )
  {
    log( 1, "PxFinishOrderService: checking for work" );

    Vector vworklist = (Vector)props.get( "WORK" );

    //
    // If the work list is absent then initialize it.
    //
    if ( null == vworklist )
    {
      props.put( "WORK", new Vector() );

      return false;
    }

    //
    // Vector is not null but is empty: load it with orders
    // to finish.
    //
    else if ( vworklist.size( ) == 0 )
    {
      // Load the vector with orders that need to be finished.
      Connection dbconnection = null;
      try
      {
        // Get a DB connection from the connection pool.
        PxUtility.DBConnectionFactory dbconfactory = ( PxUtility.DBConnectionFactory )props.get( "DBCF" );

        dbconnection = dbconfactory.getNewConnection( );

        //
        // Get all the orders with status 50 that need finishing.
        //
        String uSQL  = "select distinct o.OrderID from PxOrder o where o.Status=50";
        PreparedStatement preparedSQL = dbconnection.prepareStatement( uSQL );
      
        try
        {
          ResultSet rs = preparedSQL.executeQuery( );
      
          try
          {
            // loop through the result set and accumulate values in the vector
            while( rs.next() )
            {
              vworklist.addElement( rs.getString( 1 ) ); // add orderID to the vector
            }
          }
          finally
          {
            rs.close( );
          }
        }
        finally
        {  
          //Always make sure result sets and statements are closed
          preparedSQL.close( );
        }
      }
      catch( Throwable t )
      {
        log( 4, "PxFinishOrderService: Error while checking for orders to finish", t );
      }
      finally
      {
        try
        {
          if ( null != dbconnection )
            dbconnection.close( );
        }
        catch( Exception e )
        {
        }
      }
    }

    int numWork = vworklist.size( );

    if ( numWork == 0 )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Finishes the next order in the work list.
   */
  protected void do_work( Properties props )
  {
    Vector vworklist = (Vector)props.get( "WORK" );

    String orderID;

    //
    // Protect the shared data from concurrent updates
    // from other threads.
    //
    synchronized  ( this )
    {
      int total = vworklist.size( );

      if ( total == 0 )
      {
        return;
      }

      orderID = ( String )vworklist.firstElement( );
      vworklist.removeElementAt( 0 );
    }

    Connection dbconnection = null;
    try
    {
      Properties svcprops = ( Properties )props.get( "SERVICEPROPS" );

      // Get a DB connection from the connection pool.
      PxUtility.DBConnectionFactory dbconfactory = ( PxUtility.DBConnectionFactory )props.get( "DBCF" );

      dbconnection = dbconfactory.getNewConnection( );

      // Open the order given the ID from the vector
      PxOrder oorder = PxOrder.getOrderByOrderID( dbconnection, orderID );
      
      PxOrderManager.updateFulfillmentStatus( oorder, dbconnection, svcprops, m_controller.getLogger(), m_controller );
    }
    catch( Throwable caughtexception )
    {
      // Log exception
      log( 4, "PxFinishOrderService: Error while finishing order " + orderID, caughtexception );
    }
    finally
    {
      try
      {
        if ( null != dbconnection )
          dbconnection.close( );
      }
      catch( Exception e )
      {
      }
    }

    if ( vworklist.size( ) == 0 )
    {
      props.remove( "WORK" );
    }
  }

  protected void init_worker( int iworkernum,
                              String worker_prop_prefix,
                              Properties service_props,
                              Properties worker_props )
  throws Exception
  {
    log( 1, "PxFinishOrderService: starting worker " + iworkernum );

    super.init_worker( iworkernum, worker_prop_prefix, service_props, worker_props );
  }

  public PxFinishOrderService( )
  {
  }
}
