package com.telvefen.commerce;

import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

/**
 * PxTransaction represents a single transaction against an order. For
 * example a credit card sale, authorize, credit, or void.  If a
 * particular payment transaction fails (e.g. card gets denied) a new
 * transaction object should be created. A particular order may have
 * multiple transactions associated with it.
 */
public class PxTransaction extends PxDBEntity
{

    //
    // --- Constants ---
    //

    /// The value of TrxType in the PxTransaction table if this is a
    /// credit card sale (authorize/delivery confirmation).
    public static final int TXTYPE_SALE    = 1;

    /// The value of TrxType in the PxTransaction table if this is a
    /// credit card credit (refund).
    public static final int TXTYPE_CREDIT  = 2;

    /// The type for a pure authorize (no sale expected).
    public static final int TXTYPE_AUTH    = 3;

    /// The type for a pure delivery confirmation.
    public static final int TXTYPE_DELCAP  = 4;

    /// The type for a void.
    public static final int TXTYPE_VOID    = 5;

    /// The type for a voice authorization.
    public static final int TXTYPE_VOICE   = 6;

    /// The type for card number inquiries.
    public static final int TXTYPE_INQUIRY = 7;

    //
    // --- Members ---
    //

    protected String     m_strOrderId; ///< ID of the order
    protected int        m_iTrxType;   ///< Type of transaction
    protected Timestamp  m_Date;       ///< Date & time
    protected Properties m_cProps;     ///< Other related information

    //
    // --- Static methods ---
    //

    /**
     * Returns all transactions for the given order ID.  If the order
     * has no transactions attached to it, the vector will be empty
     * (as opposed to containing a null entry)
     */
    public static Vector getTransactionsForOrder( Connection con,
						  String strOrderID )
	throws Exception,
	       SQLException
    {
	PreparedStatement s = con.prepareStatement( "select * from PxTransaction where OrderID=?" );
	try
	{
	    s.setString( 1, strOrderID );

	    ResultSet rs  = s.executeQuery();
	    Vector    vec = new Vector();
	    try
	    {
		/*
		 * Add each transaction object to the
		 * vector
		 */
		while ( rs.next() )
		    vec.addElement( new PxTransaction( con, rs ) );
	    }
	    finally
	    {
		rs.close();
	    }

	    return vec;
	}
	finally
	{
	    s.close();
	}
    }

    /**
     * Returns true iff the transaction ID exists in the database already
     */
    public static boolean exists( Connection con, String strID )
	throws SQLException
    {
	return PxDBEntity.exists( con,
				  "PxTransaction",
				  "TrxID",
				  strID );
    }

    //
    // --- Instance methods ---
    //

    /**
     * Returns the transaction ID for this transaction
     */
    public String getId()
    {
	return m_strId;
    }


    /**
     * Helper class for PxTransaction.newTransaction (see PxDBEntity for more).
     */
    private static class TransactionCreator extends PxDBEntity.HashedIdentityCreator
    {
	public TransactionCreator( String strOrderID,
				   int    iTrxType )
	{
	    m_strOrderID = strOrderID;
	    m_iTrxType   = iTrxType;
	}

	public PxTransaction getTransaction()
	{
	    return m_cTrans;
	}

	public boolean exists( Connection con, String strID )
	    throws SQLException
	{
	    return PxTransaction.exists( con, strID );
	}

	public String genId( String strSeed )
	{
	    // Create a date
	    m_ts = new Timestamp( System.currentTimeMillis() );

	    // Create an alphanumeric hash key for the transaction
	    return PxCrypto.GenHashKey( m_strOrderID + m_ts.toString() +
					strSeed, 12 );
	}

	public void createId( Connection con, String strId )
	    throws SQLException
	{
	    PreparedStatement s;

	    s = con.prepareStatement( "insert into PxTransaction (TrxID,OrderID,TrxType,Time,OtherInfo) values (?,?,?,?,?)" );
	    try
	    {
		s.setString (1, strId);
		s.setString (2, m_strOrderID);
		s.setInt    (3, m_iTrxType);
		s.setTimestamp (4, m_ts);
		s.setNull (5, Types.VARCHAR);

		s.executeUpdate();

		m_cTrans = new PxTransaction( con );
		m_cTrans.m_strId      = strId;
		m_cTrans.m_strOrderId = m_strOrderID;
		m_cTrans.m_iTrxType   = m_iTrxType;
		m_cTrans.m_Date       = m_ts;
	    }
	    finally
	    {
		s.close();
	    }
	}

	private String m_strOrderID;
	private int    m_iTrxType;
	private Timestamp m_ts;

	private PxTransaction m_cTrans;
    };


    /**
     * Creates a new transaction with a given order ID & transaction type.
     */
    public static PxTransaction newTransaction( Connection con,
						String strOrderID,
						int    iTrxType )
	throws SQLException,
	       Exception
    {
	TransactionCreator creator = new TransactionCreator( strOrderID,
							     iTrxType );
	PxDBEntity.nextId( con,
			   "PxTransaction",
			   creator );
	return creator.getTransaction();
    }



    /**
     * Updates the transaction data in the database.
     */
    public void Update()
	throws Exception,
	       SQLException
    {
	PreparedStatement s =
	    super.m_con.prepareStatement( "update PxTransaction set OrderID=?,TrxType=?,Time=?,OtherInfo=? where TrxID=?" );
	try
	{
	    s.setString( 1, m_strOrderId );
	    s.setInt( 2, m_iTrxType );
	    s.setTimestamp( 3, m_Date );

	    // Note: The "other" properties are encrypted since they can
	    // contain credit card information
	    s.setString( 4, PxDBEntity.sm_crypt.Encrypt( m_cProps ) );
	    s.setString( 5, m_strId );
	    s.executeUpdate();
	}
	finally
	{
	    s.close();
	}
    }


    /**
     * Retrieves a property from the PxTransaction
     */
    public String getProperty( String strPropName )
    {
	return m_cProps.getProperty( strPropName );
    }


    /**
     * Sets the property specified by strPropName to the value specified
     * by strPropValue.
     */
    public void setProperty( String strPropName, String strPropValue )
    {
	if ( null != strPropName && null != strPropValue )
	    m_cProps.setProperty( strPropName, strPropValue );
    }


    /**
     * Deletes the transaction from the database.
     */
    public void delete()
	throws SQLException
    {
	PreparedStatement s =
	    super.m_con.prepareStatement( "delete from PxTransaction where TrxID=?" );
	try
	{
	    s.setString( 1, m_strId );
	    s.executeUpdate();
	}
	finally
	{
	    s.close();
	}
    }


    /**
     * Constructor - used internally only. External packages must
     * create transactions using the newTransaction method.
     */
    protected PxTransaction( Connection con )
    {
	super( con );
	m_cProps = new Properties();
    }


    /**
     * Constructor - creates a PxTransaction object from a row in
     * the PxTransaction table.  This is only called from a static
     * method of this class so it is protected.
     */
    protected PxTransaction( Connection con, ResultSet rs )
	throws Exception,
	       SQLException
    {
	super( con );

	m_strId      = rs.getString( "TrxID" );
	m_strOrderId = rs.getString( "OrderID" );

	// See note in Update
	m_cProps     = (Properties)PxDBEntity.sm_crypt.DecryptObject( rs.getString( "OtherInfo" ) );
	m_iTrxType   = rs.getInt( "TrxType" );
	m_Date       = rs.getTimestamp( "Time" );
    }

    //
    // --- Data Members ---
    //

    private String m_strId; ///< The ID of the transaction
}
