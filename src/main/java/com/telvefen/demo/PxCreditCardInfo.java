package com.telvefen.demo;

import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Cached credit card information + billing address. 
 * See PxDBEntity for more info.
 *
 */
public class PxCreditCardInfo extends PxDBEntity
{
	/*
	 * Here we have 2 column lists, "NonID" and "All".  The
	 * all-columns is just the non-id columns, except the
	 * ID has been prepended to the front of the list.
	 *
	 * This list simplifies things such as the SELECT, INSERT, and UPDATE
	 * SQL statements.  By changing this ONE place you can update the columns
	 * for ALL the statements above!
	 */
	private static final String sm_strNonIDColumns = "CardType,CardNumber,ExpirationYear,ExpirationMonth,BillingAddressID";
	private static final String sm_strAllColumns = "CreditCardID," + sm_strNonIDColumns;

	/**
	 * The Non-ID columns in a String array
	 */
	private static String[] sm_astrColumns = PxUtility.splitString( sm_strNonIDColumns, "," );

	/**
	 * This flag declares which fields from this entity are encrypted
	 */
	private static long sm_EncryptFlag = ( 0x0001 << 0 );

	//
	// --- Members ---
	//

	/**
	 * The credit card ID
	 */
	private String		m_strId;
	/**
	 * The card type.  It can be anything, but should be something like VISA
     */
	public String		m_strCardType;
    /**
     * The credit card number
     */
	public String		m_strCardNumber;
    /**
     * The expiration year for this credit card
     */
	public int		    m_iExpirationYear;
    /**
     * The expiration month for this credit card
     */
	public int			m_iExpirationMonth;
    /**
     * The billing address ID
     */
	private String	    m_strBillingAddressID;
	/**
     * The billing address entity
     */
	private PxMailingAddress	    m_cBillingAddress;

	//
	// --- Methods ---
	//

	/**
	 * Returns true/false: does a PxCreditCardInfo exist with
	 * the ID passed in?
	 */
	public static boolean exists( Connection con, String strID )
		throws SQLException
	{
		return PxDBEntity.exists( con,
								  "PxCreditCardInfo",
								  "CreditCardID",
								  strID );
	}


	/**
	 * Sets a String argument at the given position in a prepared statement
	 */
	private static void setStringArg( PreparedStatement s, int iPos, String str, boolean bEnc )
		throws SQLException
	{
		if ( null == str ) s.setNull( iPos, Types.VARCHAR );
		else
		{
			if ( bEnc && ( 0 != ( PxDBEntity.sm_liFlags & sm_EncryptFlag ) ) )
				str = PxDBEntity.sm_crypt.Encrypt( str );

			s.setString( iPos, str );
		}
	}


	/**
	 * Calls setStringArg with bEnc==false
	 */
	private static void setStringArg( PreparedStatement s, int iPos, String str )
		throws SQLException
	{
		PxCreditCardInfo.setStringArg( s, iPos, str, false );
	}



	/**
	 * Sets an integer argument as a string at the given position in
	 * the prepared statement
	 */
	private static void setIntArg( PreparedStatement s, int iPos, int iValue, boolean bEnc )
		throws SQLException
	{
		// Converts the integer to a string & calls the string method. 
		PxCreditCardInfo.setStringArg( s, iPos, Integer.toString( iValue ), bEnc );
	}	

	
	/**
	 * Returns the string value at position iPos in the result set.  If bDoDecrypt
	 * is true, the value will be decrypted first.  Return value is null if
	 * the column is null.
	 */
	private static String getStringArg( ResultSet rs, int iPos, boolean bDoDecrypt ) 
		throws Exception
	{
		String str = rs.getString( iPos );
		if ( bDoDecrypt && null != str && ( 0 != ( PxDBEntity.sm_liFlags & sm_EncryptFlag ) ) )
			str = PxDBEntity.sm_crypt.Decrypt( str );

		return str;
	}


	/**
	 * Simple call to getStringArg with bDoDecrypt=false.
	 */
	private static String getStringArg( ResultSet rs, int iPos ) 
		throws Exception
	{
		return PxCreditCardInfo.getStringArg( rs, iPos, false );
	}


	/**
	 * Returns the integer value at position iPos in the result set.  If bDoDecrypt
	 * is true, the value will be decrypted first.  This is accomplished with calls
	 * to both the get(String)Arg methods.
	 */
	private static int getIntArg( ResultSet rs, int iPos, boolean bDoDecrypt ) 
		throws Exception
	{
		String str = PxCreditCardInfo.getStringArg( rs, iPos, bDoDecrypt );
		int i      = 0;

		// Parse the string; null or invalid values give 0
		if ( null != str )
		{
			try
			{
				i = Integer.parseInt( str );
			}
			catch ( NumberFormatException e )
			{
			}
		}

		return i;
	}

	
	/**
	 * Helper class for PxCreditCardInfo.newCreditCard().
	 *
	 * This class simply adds credit card information to the hashed identity structure.
	 * Please see PxDBEntity for more information.
	 */
	private static class CreditCardInfoCreator extends PxDBEntity.HashedIdentityCreator
	{
		public CreditCardInfoCreator( String strCardType,
									  String strCardNumber,
									  int iExpirationYear,
									  int iExpirationMonth,
									  String strBillingAddressID )
		{
			m_strCardType = strCardType;
			m_strCardNumber = strCardNumber;
			m_iExpirationYear = iExpirationYear;
			m_iExpirationMonth = iExpirationMonth;
			m_strBillingAddressID = strBillingAddressID;
		}

		public PxCreditCardInfo getCreditCardInfo()
		{
			return m_cCreditCardInfo;
		}
		
		public boolean exists( Connection con, String strID )
			throws SQLException
		{
			return PxCreditCardInfo.exists( con, strID );
		}


		public String genId( String strSeed )
		{
			m_ts = new Timestamp( System.currentTimeMillis() );				

			return PxCrypto.GenHashKey( m_strCardType +
										m_iExpirationYear + m_strBillingAddressID +
										m_ts.toString() +
										strSeed, 12 );
		}
		
		public void createId( Connection con, String strID )
			throws Exception
		{
			// Insert the new credit card row
			PreparedStatement s = con.prepareStatement( "insert into PxCreditCardInfo (" + sm_strAllColumns + ")values (?,?,?,?,?,?)" );
			try
			{
				int iPos = 1;

				PxCreditCardInfo.setStringArg( s, iPos++, strID );
				// bEnc is true for all these
				PxCreditCardInfo.setStringArg( s, iPos++, m_strCardType, true );
				PxCreditCardInfo.setStringArg( s, iPos++, m_strCardNumber, true );
				PxCreditCardInfo.setIntArg( s, iPos++, m_iExpirationYear, true );
				PxCreditCardInfo.setIntArg( s, iPos++, m_iExpirationMonth, true );
				PxCreditCardInfo.setStringArg( s, iPos++, m_strBillingAddressID );
				
				s.executeUpdate();
			}
			finally
			{
				s.close();
			}

			m_cCreditCardInfo = new PxCreditCardInfo( con, strID,
                                               m_strCardType,
                                               m_strCardNumber, m_iExpirationYear,
                                               m_iExpirationMonth, m_strBillingAddressID );
		}
		
		private Timestamp m_ts; // Timestamp
		private String m_strCardType;
		private String m_strCardNumber;
		private int m_iExpirationYear;
		private int m_iExpirationMonth;
		private String m_strBillingAddressID;
		
		private PxCreditCardInfo m_cCreditCardInfo;
	}


	/**
	 * Creates a new credit card information entity with a given credit card.
	 */
	public static PxCreditCardInfo newCreditCard( Connection con,
												  String strCardType,
												  String strCardNumber,
												  int iExpirationYear,
												  int iExpirationMonth,
												  String strBillingAddressID )
		throws SQLException,
			   Exception
	{
		// Convenient wrapper for the card info + timestamp
		CreditCardInfoCreator creater =
			new CreditCardInfoCreator( strCardType, strCardNumber,
									   iExpirationYear, iExpirationMonth,
									   strBillingAddressID );

		// Create the ID and the row for the credit card information
		PxDBEntity.nextId( con, "PxCreditCardInfo", creater );

		// Extracts the credit card information from the creater
		return creater.getCreditCardInfo();
	}


	/**
	 * Updates the given credit card information and its billing address.
	 * If no entity is given, a new one is created when any card field is
	 * set.  Returns the (possibly new) entity, or null.
	 */
	public static PxCreditCardInfo updateCardInfo( Connection con,
				   PxCreditCardInfo cVal,
				   String strCardType,
				   String strCardNumber,
				   int iExpirationYear,
				   int iExpirationMonth,
				   String strBillingFirstName,
				   String strBillingMiddleName,
				   String strBillingLastName,
				   String strBillingCompany,
				   String strBillingAddress1,
				   String strBillingAddress2,
				   String strBillingCity,
				   String strBillingState,
				   String strBillingZip,
				   String strBillingCountry )
	throws Exception
	{
	    if( null == cVal )
	    {
	    	if ( 0 != strCardType.compareTo( "" ) 
		     || 0 != strCardNumber.compareTo( "" ) 
		     || iExpirationMonth != 0 || iExpirationYear != 0 )
			{
				// Create a credit card
				cVal = PxCreditCardInfo.newCreditCard( con,
													   strCardType, strCardNumber,
													   iExpirationYear,
													   iExpirationMonth,
													   null);
				// Add in the billing information here as well.
	    		cVal.update_billing_address( strBillingFirstName,
											 strBillingMiddleName,
											 strBillingLastName,
											 strBillingCompany,
											 strBillingAddress1,
											 strBillingAddress2,
											 strBillingCity,
											 strBillingState,
											 strBillingZip,
											 strBillingCountry );

				cVal.update();
			}
		}
	    else
		{
			// Card exists, billing address may be NULL.
		    cVal.update_billing_address( strBillingFirstName,
										 strBillingMiddleName,
										 strBillingLastName,
										 strBillingCompany,
										 strBillingAddress1,
										 strBillingAddress2,
										 strBillingCity,
										 strBillingState,
										 strBillingZip,
										 strBillingCountry );

			cVal.update();
	    	cVal.update( strCardType, strCardNumber,
			iExpirationYear, iExpirationMonth );
		}
	    return cVal;
	}


	/*
	 * Returns the credit card information with the given ID, or null if
	 * it does not exist.
	 */
	public static PxCreditCardInfo getCreditCardInfoByID( Connection con,
														  String strCreditCardID )
		throws Exception
	{
		PxCreditCardInfo retval = null;

		PreparedStatement s =
			con.prepareStatement( "select " + sm_strAllColumns + " from PxCreditCardInfo where CreditCardID=?" );
		try
		{
			// Query credit card info table
			s.setString( 1, strCreditCardID );
			ResultSet rs = s.executeQuery();
			try
			{
				// Create the credit card internally if it's in the database
				if(rs.next())
					retval = new PxCreditCardInfo( con, rs );
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			s.close();
		}

		return retval;
	}


	//
	// --- Constructors ---
	//

	/**
	 * Internal constructor for the class.  This creates a PxCreditCardInfo from
	 * the given values.
	 */
	private PxCreditCardInfo( Connection con,
							  String strId,
							  String strCardType,
							  String strCardNumber,
							  int iExpirationYear,
							  int iExpirationMonth,
							  String strBillingAddressID )
	{
		super( con );
		m_strId = strId;
		m_strCardType = strCardType;
		m_strCardNumber = strCardNumber;
		m_iExpirationYear = iExpirationYear;
		m_iExpirationMonth = iExpirationMonth;
		m_strBillingAddressID = strBillingAddressID;
	}


    /**
	 * Constructor used by static methods internally to create the credit card
	 * information from a ResultSet row
	 */
	private PxCreditCardInfo( Connection con, ResultSet rs )
		throws Exception
	{
		super( con );

		int iPos = 1;

		m_strId      = PxCreditCardInfo.getStringArg( rs, iPos++ );

		// Card type, number and expiry year/month are encrypted.  
		// There're 4 args we need to be careful with, 2 strings, then 2 ints
		m_strCardType      = PxCreditCardInfo.getStringArg( rs, iPos++, true );
		m_strCardNumber      = PxCreditCardInfo.getStringArg( rs, iPos++, true );
		m_iExpirationYear      = PxCreditCardInfo.getIntArg( rs, iPos++, true );
		m_iExpirationMonth      = PxCreditCardInfo.getIntArg( rs, iPos++, true );

		m_strBillingAddressID = PxCreditCardInfo.getStringArg( rs, iPos++ );
	}


	
	/**
	 * Updates only the credit card information, not the billing address.
	 */
	public void update( String strNewCardType, String strNewCardNumber,
	                    int iNewExpYear, int iNewExpMonth )
		throws SQLException
	{
		// Issue update if there's anything new...
		if( 0 
		    != strNewCardType.compareTo( m_strCardType ) 
		    || 0 != strNewCardNumber.compareTo( m_strCardNumber )
		    || iNewExpYear != m_iExpirationYear 
		    || iNewExpMonth != m_iExpirationMonth )
		{
			m_strCardType = strNewCardType;
		    m_strCardNumber = strNewCardNumber;
		    m_iExpirationYear = iNewExpYear;
	    	m_iExpirationMonth = iNewExpMonth;
			update();
		}
	}



	/**
	 * Updates the credit card information in the database from the fields in the entity.
	 */
	public void update()
		throws SQLException
	{
		PreparedStatement s = super.m_con.prepareStatement( "update PxCreditCardInfo set " + PxUtility.joinStrings( sm_astrColumns, "=?, " ) + "=? " +
															"where CreditCardID=?" );
		try
		{
			// Update all of the columns
			int iPos = 1;
			boolean bEnc = true; // always encrypt.
			PxCreditCardInfo.setStringArg( s, iPos++, m_strCardType, bEnc );
			PxCreditCardInfo.setStringArg( s, iPos++, m_strCardNumber, bEnc );
			PxCreditCardInfo.setIntArg( s, iPos++, m_iExpirationYear, bEnc );
			PxCreditCardInfo.setIntArg( s, iPos++, m_iExpirationMonth, bEnc );
			PxCreditCardInfo.setStringArg( s, iPos++, m_strBillingAddressID );

			PxCreditCardInfo.setStringArg( s, iPos, m_strId );
			s.executeUpdate();
		}
		finally
		{
			s.close();
		}
	}



	/**
	 * Updates only the billing address, not the credit card information
	 */
	public void update_billing_address( String strBillingFirstName,
										String strBillingMiddleName,
										String strBillingLastName,
										String strBillingCompany,
										String strBillingAddress1,
										String strBillingAddress2,
										String strBillingCity,
										String strBillingState,
										String strBillingZip,
										String strBillingCountry )
		throws Exception
	{
		getBillingAddress();

		// Update or create the existing address
		m_cBillingAddress = PxMailingAddress.updateAddress( super.m_con, m_cBillingAddress,
															strBillingFirstName,
															strBillingMiddleName,
															strBillingLastName,
															strBillingCompany,
															strBillingAddress1,
															strBillingAddress2,
															strBillingCity,
															strBillingState,
															strBillingZip,
															strBillingCountry );
		// Update the billing address ID if we have a new one.
		if ( null != m_cBillingAddress )
			m_strBillingAddressID = m_cBillingAddress.getId();		
	}

	
	public void delete()
		throws Exception
	{
		// Delete the billing address
		getBillingAddress();
		if ( null != m_cBillingAddress )
			m_cBillingAddress.delete();

		// Delete this entity
		PreparedStatement s = super.m_con.prepareStatement( "delete from PxCreditCardInfo where CreditCardID=?" );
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
	 * Return the ID of this credit card info entity object.
	 */
	public String getId()
	{
		return m_strId;
	}
	
	/**
	 * Return the billing address of this credit card entity, loading it on first use
	 */
	public PxMailingAddress getBillingAddress()
		throws Exception
	{
	    if ( null == m_cBillingAddress )
	    {
		m_cBillingAddress = PxMailingAddress.getAddressByID( super.m_con, m_strBillingAddressID );
	    }
		return m_cBillingAddress;
	}


	
}
