/*
 * Shared setup for the order render and transmit services. At service start it takes the
 * image-support object from the controller and fails if it is absent. At worker start it fills the
 * worker's property table with a database connection factory under "DBCF", an empty order-ID list
 * under "WORK" and the service properties under "SERVICEPROPS", which the subclasses'
 * work_available and do_work read back. The nested database class wraps one connection for image,
 * session and print-page lookups, logging each exception at level 4 and returning null.
 */
package com.telvefen.demo;

import com.telvefen.core.PxImage;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxService;
import com.telvefen.core.PxSession;
import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * Common superclass of PxRenderOrderService and PxTransmitOrderService
 */
public abstract class PxOrderServiceBase extends com.telvefen.core.PxServiceBase
{
  /**
   * Set once in init_service and shared by every worker; the subclasses pass it to each
   * PxOrderManager they build.
   */
  protected com.telvefen.core.PxImageSupport m_cImageSupport;

  public void init_service(String strServicePropertyPrefix,
			   Properties cServiceProps)
    throws Exception
  {
    // get image support object
    m_cImageSupport = (com.telvefen.core.PxImageSupport)
      m_controller.getAttribute("com.telvefen.PxImageSupport");
    if( null == m_cImageSupport )
      throw new PxService.PxServiceException("PxImageSupport required but not found");
  }

  protected void init_worker(int workerIndex, String strWorkerPropertyPrefix,
			     Properties cServiceProps,
			     Properties cWorkerProps)
    throws Exception
  {
    // create a DBConnectionFactory
    com.telvefen.core.PxUtility.DBConnectionFactory cDbCF =
      PxUtility.getDBConnectionFactoryFromProperties(cServiceProps,
						     "telvefen.database.",
						     m_controller);
    // The shared "telvefen.database." settings win; the worker-specific prefix plus "database." is
    // tried only when they yield no factory.
    if( null == cDbCF )
      cDbCF =
	PxUtility.getDBConnectionFactoryFromProperties(cServiceProps,
						       PxUtility.concatNoThrow(strWorkerPropertyPrefix, "database."),
						       m_controller);
    // Properties is a Hashtable, so a null factory here makes put throw NullPointerException and
    // worker start fails.
    cWorkerProps.put("DBCF", cDbCF);

    // empty vector to hold WORK list
    cWorkerProps.put("WORK", new Vector());

    cWorkerProps.put("SERVICEPROPS", cServiceProps);
  }

  /**
   * Built per order by the subclasses around the connection they opened; it doesn't close that
   * connection.
   */
  protected static class PxOrderServiceDatabase implements com.telvefen.core.PxImageSupport.IPrintPageDatabase
  {
    Connection m_cDb;
    PxService.ControllerCallback m_controller;

    PxOrderServiceDatabase(Connection cDb, PxService.ControllerCallback controller)
    {
      m_cDb = cDb;
      m_controller = controller;
    }

    // find or create image
    public String FindOrCreateImageByURL(String strURL)
    {
      String strImageId = null;
      try
	{
	  PxImage cImage = PxImage.getImageByURL(m_cDb, strURL);

	  // Create only when the URL lookup finds nothing, so the same URL maps to the existing image
	  // ID.
	  if( null == cImage )
	    {
	      cImage = PxImage.newImage(m_cDb, strURL);
	    }
	  if( null != cImage )
	    {
	      strImageId = cImage.getId();
	    }
	}
      catch(Exception ex)
	{
	  m_controller.log(4, "Failed to find/create image " + strURL + " from native code",
			   ex);
	}

      // Null when lookup and creation both give no image or an exception was logged.
      return strImageId;
    }

    // get session information
    public PxImageSupport.SessionInfo GetSessionInfo(String strSessionID)
    {
      try
	{
	  PxSession cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);

	  if( null != cSession )
	    return cSession.getSessionInfo();
	}
      catch(Exception ex)
	{
	  m_controller.log(4, "Failed to read session " + strSessionID + " from native code",
			   ex);
	}

      return null;
    }

    // save session information
    public boolean SaveSessionInfo(PxImageSupport.SessionInfo info)
    {
      throw new AbstractMethodError("SaveSessionInfo isn't impemented");
    }

    // retrieve PrintPage information
    public String GetPrintPageInfo(String strPrintPageId)
    {
      try
	{
	  PxPrintPage cPP = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);

	  // Returns the page's layout XML, not an ID; a missing page yields null.
	  if( null != cPP )
	    return cPP.getLayoutXML();
	}
      catch(Exception ex)
	{
	  m_controller.log(4, "Failed to read PrintPage " + strPrintPageId + " from native code",
			   ex);
	}

      return null;
    }
  }

}
