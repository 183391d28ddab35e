/*
 * Loads, creates and saves site users in the PxImageSiteUser table, where each row holds a UserID
 * and one UserInfo string. The static methods getUserByUserId, getUserIds and newUser run SQL on a
 * connection the caller supplies, and two protected constructors build an instance either from
 * blank defaults or from a result row. Every detail except the ID travels through a Properties
 * object: update packs the public fields into it and hands it to sm_crypt.Encrypt, and the row
 * constructor unpacks what sm_crypt.DecryptObject returns. SetMetaStrings then copies the loaded
 * fields into a PxStringUtil under its own key names.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxStringUtil;
import com.telvefen.core.PxUtility;

public class PxImageSiteUser18 extends PxDBEntity
{
	/**
	 * Returns null when no row matches. When one row matches it builds the user from that row,
	 * then advances the cursor once more, and a second row makes it throw instead of returning.
	 * The nested finally blocks close the result set before the statement, on success and on
	 * failure alike.
	 */
	public static PxImageSiteUser18 getUserByUserId( java.sql.Connection con, String strUserID ) throws java.sql.SQLException, Exception
	{
		PxImageSiteUser18 cUser = null;
		String    strSql = "select * from PxImageSiteUser where UserID=?";
		java.sql.PreparedStatement	stmt = con.prepareStatement( strSql );
		try
		{
			stmt.setString( 1, strUserID );
			java.sql.ResultSet	rs = stmt.executeQuery();
			try
			{
				// The user is built before the uniqueness check because the row constructor reads
				// the current row, which the next call to rs.next() moves past.
				if( rs.next() )
				{
					cUser = new PxImageSiteUser18( con, rs );
					if( rs.next() )
						throw new Exception( "User isn't uniquely identified by user id" );
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
		return cUser;
	}

	/**
	 * Lists every UserID in the table as a Vector of Strings, in whatever order the query returns
	 * them, and gives an empty Vector for an empty table.
	 */
	public static java.util.Vector getUserIds( java.sql.Connection con ) throws Exception
	{
		String    strSql = "select UserID from PxImageSiteUser";
		java.sql.PreparedStatement	stmt = con.prepareStatement( strSql );
		try
		{
			java.sql.ResultSet	rs = stmt.executeQuery();
			try
			{
				java.util.Vector vList = new java.util.Vector();
				while( rs.next() )
				{
					vList.addElement( new String( rs.getString(1) ) );
				}
				return vList;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * Order matters here: the row is inserted first with UserInfo set to "Undefined", and only
	 * then is the constructor called, whose update() overwrites that column for the same UserID.
	 * The blank checks trim only for testing, so " " is rejected while "bob " is accepted and
	 * stored with its trailing space.
	 */
	public static PxImageSiteUser18 newUser( java.sql.Connection con, String strUserID, String strPassword ) throws java.sql.SQLException, Exception
	{
		if( strUserID.trim().length() == 0 )
			throw new Exception( "User ID cannot be blank" );
		if( strPassword.trim().length() == 0 )
			throw new Exception( "Password cannot be blank" );
		String    strSql = "insert into PxImageSiteUser (UserID,UserInfo) values (?,?)";
		java.sql.PreparedStatement	stmt = con.prepareStatement( strSql );
		try
		{
			stmt.setString( 1, strUserID );
			stmt.setString( 2, "Undefined" );
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
		return new PxImageSiteUser18( con, strUserID, strPassword );
	}

	/**
	 * Builds a fresh Properties on every call, so any key it does not set, such as BillingName or
	 * ShipToName, is dropped from the stored value. Null string fields are skipped by setProperty
	 * and come back as "" on the next load. The expiry ints are always written, so a month of 7 is
	 * stored as "7" and read back as 7.
	 */
	public void update() throws Exception, java.sql.SQLException
	{
		String    strSql = "update PxImageSiteUser set UserInfo=? where UserID=?";
		java.sql.PreparedStatement	stmt = super.m_con.prepareStatement( strSql );
		try
		{
			java.util.Properties userInfo = new java.util.Properties();
			setProperty( userInfo, "Password", m_strPassword );
			setProperty( userInfo, "EmailAddress", m_strEmailAddress );
			setProperty( userInfo, "PhoneNumber", m_strPhoneNumber );
			setProperty( userInfo, "CreditCardType", m_strCreditCardType );
			setProperty( userInfo, "CreditCardNumber", m_strCreditCardNumber );
			setProperty( userInfo, "CardExpireMonth", Integer.toString(m_iCardExpireMonth) );
			setProperty( userInfo, "CardExpireYear", Integer.toString(m_iCardExpireYear) );
			setProperty( userInfo, "BillingFirstName", m_strBillingFirstName );
			setProperty( userInfo, "BillingLastName", m_strBillingLastName );
			setProperty( userInfo, "BillingMiddleName", m_strBillingMiddleName );
			setProperty( userInfo, "BillingCompany", m_strBillingCompany );
			setProperty( userInfo, "BillingAddress1", m_strBillingAddress1 );
			setProperty( userInfo, "BillingAddress2", m_strBillingAddress2 );
			setProperty( userInfo, "BillingCity", m_strBillingCity );
			setProperty( userInfo, "BillingState", m_strBillingState );
			setProperty( userInfo, "BillingZip", m_strBillingZip );
			setProperty( userInfo, "BillingCountry", m_strBillingCountry );
			setProperty( userInfo, "ShipToFirstName", m_strShipToFirstName );
			setProperty( userInfo, "ShipToLastName", m_strShipToLastName );
			setProperty( userInfo, "ShipToMiddleName", m_strShipToMiddleName );
			setProperty( userInfo, "ShipToAddress1", m_strShipToAddress1 );
			setProperty( userInfo, "ShipToAddress2", m_strShipToAddress2 );
			setProperty( userInfo, "ShipToCity", m_strShipToCity );
			setProperty( userInfo, "ShipToState", m_strShipToState );
			setProperty( userInfo, "ShipToZip", m_strShipToZip );
			setProperty( userInfo, "ShipToCountry", m_strShipToCountry );
			stmt.setString( 1, sm_crypt.Encrypt( userInfo ) );
			stmt.setString( 2, m_strUserID );
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
	
	/**
	 * Fills a PxStringUtil with the user's contact, shipping, billing and card strings.
	 */
	public void SetMetaStrings( PxStringUtil stringUtil )
	{
		stringUtil.SetMeta( "User", m_strUserID );
		stringUtil.SetMeta( "UserEmail", m_strEmailAddress );
		stringUtil.SetMeta( "PhoneNumber", m_strPhoneNumber );

		stringUtil.SetMeta( "ShipToFirstName", m_strShipToFirstName );
		stringUtil.SetMeta( "ShipToLastName", m_strShipToLastName );
		stringUtil.SetMeta( "ShipToMiddleName", m_strShipToMiddleName );
		if( null != m_strShipToMiddleName && m_strShipToMiddleName.length() > 0 )
			stringUtil.SetMeta( "ShipToMiddleInitial", m_strShipToMiddleName.substring( 0, 1 ) );
		stringUtil.SetMeta( "ShipToAddress1", m_strShipToAddress1 );
		stringUtil.SetMeta( "ShipToAddress2", m_strShipToAddress2 );
		stringUtil.SetMeta( "ShipToCity", m_strShipToCity );
		stringUtil.SetMeta( "ShipToState", m_strShipToState );
		stringUtil.SetMeta( "ShipToZipCode", m_strShipToZip );
		stringUtil.SetMeta( "ShipToCountry", m_strShipToCountry );

		stringUtil.SetMeta( "BillToFirstName", m_strBillingFirstName );
		stringUtil.SetMeta( "BillToLastName", m_strBillingLastName );
		stringUtil.SetMeta( "BillToMiddleName", m_strBillingMiddleName );
		if( null != m_strBillingMiddleName && m_strBillingMiddleName.length() > 0 )
			stringUtil.SetMeta( "BillToMiddleInitial", m_strBillingMiddleName.substring( 0, 1 ) );
		stringUtil.SetMeta( "BillToAddress1", m_strBillingAddress1 );
		stringUtil.SetMeta( "BillToAddress2", m_strBillingAddress2 );
		stringUtil.SetMeta( "BillToCity", m_strBillingCity );
		stringUtil.SetMeta( "BillToState", m_strBillingState );
		stringUtil.SetMeta( "BillToZipCode", m_strBillingZip );
		stringUtil.SetMeta( "BillToCountry", m_strBillingCountry );

		// For a card number "12345678" the last four are "5678"; a null number or one shorter than
		// four characters gives "".
		String	strCardLast4 = "";
		if( null != m_strCreditCardNumber && m_strCreditCardNumber.length() >= 4 )
			strCardLast4 = m_strCreditCardNumber.substring( m_strCreditCardNumber.length() - 4 );
	
		stringUtil.SetMeta( "CreditCardLast4", strCardLast4 );
		stringUtil.SetMeta( "CardType", m_strCreditCardType );
		stringUtil.SetMeta( "CardNumber", m_strCreditCardNumber );
		stringUtil.SetMeta( "ExpireMonth", Integer.toString( m_iCardExpireMonth ) );
		stringUtil.SetMeta( "ExpireYear", Integer.toString( m_iCardExpireYear ) );
	}
	
	
	/**
	 * Used as the WHERE key in update, so changing it before update() targets a different row.
	 */
	public String    m_strUserID;
	/**
	 * Kept inside UserInfo along with the other details, not in a column of its own.
	 */
	public String    m_strPassword;

	public String    m_strEmailAddress;
	public String    m_strPhoneNumber;

	//credit card info
	public String    m_strCreditCardType;
	public String    m_strCreditCardNumber;
	/**
	 * Both expiry values default to 0 for a new user and read back as 0 when the stored value is
	 * missing or not a number.
	 */
	public int       m_iCardExpireMonth;
	public int       m_iCardExpireYear;

	/**
	 * Skips null values, since Properties.setProperty rejects a null value with an exception.
	 */
	static private void setProperty( java.util.Properties userInfo, String key, String value )
	{
		if( null != value )
			userInfo.setProperty( key, value );
	}

	/**
	 * Turns a missing key into "", so the row constructor never assigns null to a string field.
	 */
	static private String getProperty( java.util.Properties userInfo, String key )
	{
		String value = userInfo.getProperty( key );
		if( null == value )
			value = "";
		return value;
	}

	/**
	 * A missing key becomes "", which parseInt rejects, so both a missing value and text such as
	 * "abc" give 0.
	 */
	static private int getIntProperty( java.util.Properties userInfo, String key )
	{
		String value = userInfo.getProperty( key );
		if( null == value )
			value = "";
		int iValue = 0;
		try
		{
			iValue = Integer.parseInt( value );
		}
		catch( NumberFormatException e )
		{
			iValue = 0;
		}
		return iValue;
	}
	
	/**
	 * Given strings of the form "First Middle Last", break them into
	 * first name, Middle name, and Last Name. If there's no space, then
	 * the entire name is assumed to be the first name.
	 */
	public static class PxFullName
	{
		String strFirstName;
		String strMiddleName;
		String strLastName;
	};
	/**
	 * With three or more pieces from PxUtility.splitString, only the first three are used, so "Ann
	 * B C Lee" yields last name "C". Two pieces give first and last with middle "". One piece
	 * gives that piece as first name with middle and last "". If the split yields no pieces, the
	 * first name stays null.
	 */
	public static PxFullName SplitNames( String fullName )
	{
		PxFullName	rv = new PxFullName();
		fullName.indexOf( " " );
		String[] nameArray = PxUtility.splitString( fullName, " " );
		if( nameArray.length > 0 )
			rv.strFirstName = nameArray[0];
		if( nameArray.length > 2 )
		{
			rv.strMiddleName = nameArray[1];
			rv.strLastName = nameArray[2];
		}
		else if( nameArray.length > 1 )
		{
			rv.strMiddleName = "";
			rv.strLastName = nameArray[1];
		}
		else
		{
			rv.strMiddleName = "";
			rv.strLastName = "";
		}
		return rv;
	}

	//contact information, stored encrypted in the UserInfo column:
	public String    m_strBillingFirstName;
	public String    m_strBillingLastName;
	public String    m_strBillingMiddleName;
	public String    m_strBillingCompany;
	public String    m_strBillingAddress1;
	public String    m_strBillingAddress2;
	public String    m_strBillingCity;
	public String    m_strBillingState;
	public String    m_strBillingZip;
	public String    m_strBillingCountry;

	public String    m_strShipToFirstName;
	public String    m_strShipToLastName;
	public String    m_strShipToMiddleName;
	public String    m_strShipToAddress1;
	public String    m_strShipToAddress2;
	public String    m_strShipToCity;
	public String    m_strShipToState;
	public String    m_strShipToZip;
	public String    m_strShipToCountry;

	/**
	 * Every field starts as "" or 0 and is written out at once by update(), so a UserInfo row must
	 * already exist for strUserID, which newUser makes sure of.
	 */
	protected PxImageSiteUser18( java.sql.Connection con, String strUserID, String strPassword ) throws Exception, java.sql.SQLException
	{
		super( con );
		m_strUserID		= strUserID;
		m_strPassword		= strPassword;

		m_strEmailAddress	= "";
		m_strPhoneNumber	= "";

		m_strCreditCardType	= "";
		m_strCreditCardNumber	= "";
		m_iCardExpireMonth	= 0;
		m_iCardExpireYear	= 0;

		m_strBillingFirstName	= "";
		m_strBillingLastName	= "";
		m_strBillingMiddleName	= "";
		m_strBillingCompany	= "";
		m_strBillingAddress1	= "";
		m_strBillingAddress2	= "";
		m_strBillingCity	= "";
		m_strBillingState	= "";
		m_strBillingZip		= "";
		m_strBillingCountry	= "";

		m_strShipToFirstName	= "";
		m_strShipToLastName	= "";
		m_strShipToMiddleName	= "";
		m_strShipToAddress1	= "";
		m_strShipToAddress2	= "";
		m_strShipToCity		= "";
		m_strShipToState	= "";
		m_strShipToZip		= "";
		m_strShipToCountry	= "";

		update();	//store the user info in the table row now
	}

	/**
	 * Reads the UserID and UserInfo columns of the current row. The decrypted object is cast to
	 * Properties, so any other type stored there ends in a ClassCastException.
	 */
	protected PxImageSiteUser18( java.sql.Connection con, java.sql.ResultSet rs ) throws Exception, java.sql.SQLException
	{
		super( con );
		m_strUserID = rs.getString( "UserID" );

		java.util.Properties userInfo = (java.util.Properties) sm_crypt.DecryptObject( rs.getString( "UserInfo" ) );
		m_strPassword		= getProperty( userInfo, "Password" );

		m_strEmailAddress	= getProperty( userInfo, "EmailAddress" );
		m_strPhoneNumber	= getProperty( userInfo, "PhoneNumber" );

		m_strCreditCardType	= getProperty( userInfo, "CreditCardType" );
		m_strCreditCardNumber	= getProperty( userInfo, "CreditCardNumber" );
		m_iCardExpireMonth	= getIntProperty( userInfo, "CardExpireMonth" );
		m_iCardExpireYear	= getIntProperty( userInfo, "CardExpireYear" );

		m_strBillingCompany	= getProperty( userInfo, "BillingCompany" );
		m_strBillingAddress1	= getProperty( userInfo, "BillingAddress1" );
		m_strBillingAddress2	= getProperty( userInfo, "BillingAddress2" );
		m_strBillingCity	= getProperty( userInfo, "BillingCity" );
		m_strBillingState	= getProperty( userInfo, "BillingState" );
		m_strBillingZip		= getProperty( userInfo, "BillingZip" );
		m_strBillingCountry	= getProperty( userInfo, "BillingCountry" );

		m_strShipToAddress1	= getProperty( userInfo, "ShipToAddress1" );
		m_strShipToAddress2	= getProperty( userInfo, "ShipToAddress2" );
		m_strShipToCity		= getProperty( userInfo, "ShipToCity" );
		m_strShipToState	= getProperty( userInfo, "ShipToState");
		m_strShipToZip		= getProperty( userInfo, "ShipToZip" );
		m_strShipToCountry	= getProperty( userInfo, "ShipToCountry" );

		// A non-empty combined BillingName wins over the separate BillingFirstName,
		// BillingLastName and BillingMiddleName keys and is split by SplitNames.
		String strFullName = getProperty( userInfo, "BillingName" );
		if( null == strFullName || strFullName.equals( "" ) )
		{
			//if full name wasn't set, fall back to the separate name fields.
			m_strBillingFirstName	= getProperty( userInfo, "BillingFirstName" );
			m_strBillingLastName	= getProperty( userInfo, "BillingLastName" );
			m_strBillingMiddleName	= getProperty( userInfo, "BillingMiddleName" );
		}
		else
		{
			PxFullName fullName = SplitNames( strFullName );
			m_strBillingFirstName = fullName.strFirstName;
			m_strBillingMiddleName = fullName.strMiddleName;
			m_strBillingLastName = fullName.strLastName;
		}
		
		
		// The shipping name follows the same rule: a non-empty ShipToName is split, otherwise the
		// three separate ShipTo name keys are read.
		strFullName = getProperty( userInfo, "ShipToName" );
		if( null == strFullName || strFullName.equals( "" ) )
		{
			//if full name wasn't set, fall back to the separate name fields.
			m_strShipToFirstName	= getProperty( userInfo, "ShipToFirstName" );
			m_strShipToLastName	= getProperty( userInfo, "ShipToLastName" );
			m_strShipToMiddleName	= getProperty( userInfo, "ShipToMiddleName" );
		}
		else
		{
			PxFullName fullName = SplitNames( strFullName );
			m_strShipToFirstName = fullName.strFirstName;
			m_strShipToMiddleName = fullName.strMiddleName;
			m_strShipToLastName = fullName.strLastName;
		}
	}
}
