package com.telvefen.demo;

import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxWebContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Command handler for converting database information from 1.1.18
 * layout to the 1.1.19 layout
 */
public class PxConvertDB18To19Handler extends PxCommandHandler
{
    /**
     * Main constructor - creates the database conversion command handler.
     */
    public PxConvertDB18To19Handler( ServletContext cContext,
				     PxWebContext   webctx,
				     Connection     con,
				     PxImageSupport image )
	throws Exception
    {
	super( cContext, webctx, con, image );
    }

    /**
     * Here's where the real work happens.  Start the conversion of the
     * database & output status back to the user.
     */
    public void onCommand() throws Exception
    {
	super.m_con.log( 1, "Converting database from 1.1.18 to 1.1.19" );

        // Retrieve a list of all order IDs
	Vector orderids = PxOrder18.getOrderIds( super.m_cDb );

	// Output the number of rows
	super.m_con.printString( "Converting " + orderids.size() + " rows in PxOrder...<br>" );

	// Iterate through all order IDs, converting each order.
	for ( int ii = 0; ii < orderids.size(); ii++ )
	{
	    try
	    {
		// Retrieve the ID for this row in the output.
		String orderid = (String)orderids.elementAt( ii );
		
		super.m_con.printString( "  OrderID: " + orderid + "<br>" );
		super.m_con.log( 1, "Converting order " + orderid );

		// Retrieve the old order & save it in the new layout
		PxOrder18 order18 = PxOrder18.getOrderByOrderID( super.m_cDb, orderid );
		PxOrder order19 = new PxOrder( order18 );
		order19.update();
	    }
	    catch ( SQLException e )
	    {
		super.m_con.log( 1, "Error converting order", e );
		super.m_con.printString( "    ^^ Exception(s) occurred.  See server log<br>" );
	    }
	}

	// Retrieve a list of all user IDs
	Vector userids = PxImageSiteUser18.getUserIds( super.m_cDb );

	// Output the number of rows
	super.m_con.printString( "Converting " + userids.size() + " rows in PxImageSiteUser...<br>" );

	// Iterate through all user IDs, converting each user.
	for ( int ii = 0; ii < userids.size(); ii++ )
	{
	    try
	    {
		// Retrieve the ID for this row in the output.
		String userid = (String)userids.elementAt( ii );
		
		super.m_con.printString( "  UserID: " + userid + "<br>" );
		super.m_con.log( 1, "Converting user " + userid );

		// Retrieve the old user & save it in the new layout
		PxImageSiteUser18 user18 = PxImageSiteUser18.getUserByUserId( super.m_cDb, userid );
		PxImageSiteUser user19 = new PxImageSiteUser( user18 );
		user19.update();
	    }
	    catch ( SQLException e )
	    {
		super.m_con.log( 1, "Error converting user", e );
		super.m_con.printString( "    ^^ Exception(s) occurred.  See server log<br>" );
	    }
	}


	super.m_con.printString( "<br>Finished!<br>" );
	super.m_con.log( 1, "Database conversion completed" );
    }
}
