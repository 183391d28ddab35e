/*
 * Maps rows of the PxMailingAddress table to objects: it creates, loads by ID, updates and deletes
 * mailing addresses. Every name and address column goes through encryption on write and decryption
 * on read when the encrypt bit is set in the shared flags; the AddressID column never does. New
 * rows are built by an AddressCreator handed to nextId, which gets the ID generator, the existence
 * check and the insert from it; newAddress then returns the object the insert built. Later update
 * and delete calls run on m_con, and the column order below fixes the order of every bind and
 * read.
 */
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

public class PxMailingAddress extends PxDBEntity
{
	/**
	 * The order here is the order used for binds in createId and update and for reads in the
	 * ResultSet constructor, so a reorder must be mirrored in all three.
	 */
	private static final String sm_strNonIDColumns = 
		"FirstName,MiddleName,LastName,CompanyName,Address1,Address2," +
		"City,State,PostalCode,Country";
	/**
	 * The ID comes first, so in inserts and selects it is parameter or column 1, followed by the
	 * ten non-ID columns.
	 */
	private static final String sm_strAllColumns = 
		"AddressID," + sm_strNonIDColumns;
	/**
	 * The ten non-ID column names, used to build the set clause in update().
	 */
	private static String[] sm_astrColumns =
		PxUtility.splitString(sm_strNonIDColumns, ",");
	/**
	 * Bit that must be set in sm_liFlags for setStringArg to encrypt and getStringArg to decrypt;
	 * when it is clear, values are stored and read as plain text.
	 */
	private static long sm_EncryptFlag = 2L;

	public static boolean exists(Connection con,String strAddressID)
		throws SQLException
	{
		return exists(con,"PxMailingAddress","AddressID",strAddressID);
	}

	private static void setStringArg(PreparedStatement stmt,int arg,
																	 String str,boolean bEncrypt)
		throws SQLException
	{
		// A null value binds SQL NULL of VARCHAR type and is never passed to the cipher.
		if (null == str)
			stmt.setNull(arg,Types.VARCHAR);
		else
		{
			// Encryption needs both the caller's request and the encrypt bit.
			if (bEncrypt && ((sm_liFlags & sm_EncryptFlag) != 0))
				str = sm_crypt.Encrypt(str);
			stmt.setString(arg,str);
		}
	}

	private static void setStringArg(PreparedStatement stmt,int arg,
																	 String str)
		throws SQLException
	{
		setStringArg(stmt,arg,str,false);
	}

	private static void setNullableStringArg(PreparedStatement stmt,int arg,
																					 String str,
																					 boolean bEncrypt)
		throws SQLException
	{
		// An empty string is stored as NULL. For example, a blank MiddleName becomes NULL in the
		// row, and getNonNullStringArg turns it back into "" on load.
		if ((null != str) && str.equals(""))
			str = null;

		setStringArg(stmt,arg,str,bEncrypt);
	}

	private static void setIntArg(PreparedStatement stmt,int arg,
																int i,boolean bEncrypt)
		throws SQLException
	{
		// The integer is stored as its decimal text, for example 42 becomes "42", so it can pass
		// through the same encryption path as strings.
		setStringArg(stmt,arg,Integer.toString(i),bEncrypt);
	}

	private static String getStringArg(ResultSet rs,int arg,boolean bDecrypt)
		throws Exception
	{
		String str = rs.getString(arg);
		// Decryption runs only on non-null values when the caller asks for it and the encrypt bit
		// is set.
		if ((null != str) && bDecrypt && ((sm_liFlags & sm_EncryptFlag) != 0))
			str = sm_crypt.Decrypt(str);

		return str;
	}

	private static String getStringArg(ResultSet rs,int arg)
		throws Exception
	{
		return getStringArg(rs,arg,false);
	}

	private static String getNonNullStringArg(ResultSet rs,int arg,
																						boolean bDecrypt)
		throws Exception
	{
		// Never returns null: a NULL column becomes "", which lets update(...) call compareTo on
		// loaded fields.
		String str = getStringArg(rs,arg,bDecrypt);
		if (null == str)
			str = "";
		return str;
	}

	/**
	 * Carries the new address values until createId inserts them, then holds the resulting object.
	 */
	private static class AddressCreator extends PxDBEntity.HashedIdentityCreator
	{
		private String m_strFirstName;
		private String m_strMiddleName;
		private String m_strLastName;
		private String m_strCompanyName;
		private String m_strAddress1;
		private String m_strAddress2;
		private String m_strCity;
		private String m_strState;
		private String m_strPostalCode;
		private String m_strCountry;
		/**
		 * Set by genId to the time the ID was generated; it feeds only the hash input.
		 */
		private Timestamp m_ts;

		private PxMailingAddress m_cAddress;

		public AddressCreator(String strFirstName,String strMiddleName,
													String strLastName,String strCompanyName,
													String strAddress1,String strAddress2,
													String strCity,String strState,
													String strPostalCode,String strCountry)
		{
			super();

			m_strFirstName = strFirstName;
			m_strMiddleName = strMiddleName;
			m_strLastName = strLastName;
			m_strCompanyName = strCompanyName;
			m_strAddress1 = strAddress1;
			m_strAddress2 = strAddress2;
			m_strCity = strCity;
			m_strState = strState;
			m_strPostalCode = strPostalCode;
			m_strCountry = strCountry;
		}

		/**
		 * Returns null until createId has run successfully.
		 */
		public PxMailingAddress getAddress()
		{
			return m_cAddress;
		}

		@Override
		public boolean exists(Connection con,String strID)
			throws SQLException
		{
			return PxMailingAddress.exists(con,strID);
		}

		@Override
		public String genId(String strSalt)
		{
			// The current time is mixed in so that two identical addresses created at different
			// moments hash to different IDs.
			m_ts = new Timestamp(System.currentTimeMillis());
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(m_strFirstName);
			strBuff.append(m_strLastName);
			strBuff.append(m_strAddress1);
			strBuff.append(m_ts.toString());
			strBuff.append(strSalt);

			// The hash input is first name, last name, first address line, timestamp text and
			// salt, concatenated in that order.
			return PxCrypto.GenHashKey(strBuff.toString(),12);
		}

		@Override
		public void createId(Connection con,String strId)
			throws Exception
		{
			// Eleven placeholders: the ID plus the ten non-ID columns, in sm_strAllColumns order.
			PreparedStatement stmt =
				con.prepareStatement("insert into PxMailingAddress" + 
														 " (" + sm_strAllColumns + ")" + 
														 "values (?,?,?,?,?,?,?,?,?,?,?)");
			try
			{
				int arg = 1;

				// The ID is bound without encryption so lookups by AddressID can match it
				// directly.
				setStringArg(stmt,arg++,strId);
				setStringArg(stmt,arg++,m_strFirstName,true);
				// Optional fields (middle name, company, second address line) use the nullable
				// setter, so blanks are stored as NULL; the others keep "" as a value.
				setNullableStringArg(stmt,arg++,m_strMiddleName,true);
				setStringArg(stmt,arg++,m_strLastName,true);
				setNullableStringArg(stmt,arg++,m_strCompanyName,true);
				setStringArg(stmt,arg++,m_strAddress1,true);
				setNullableStringArg(stmt,arg++,m_strAddress2,true);
				setStringArg(stmt,arg++,m_strCity,true);
				setStringArg(stmt,arg++,m_strState,true);
				setStringArg(stmt,arg++,m_strPostalCode,true);
				setStringArg(stmt,arg++,m_strCountry,true);

				stmt.executeUpdate();
			}
			finally
			{
				// Closed in finally so the statement is released even when the insert throws.
				stmt.close();
			}

			// The object is built only after the insert succeeds, so getAddress stays null if it
			// fails.
			m_cAddress = new PxMailingAddress(con,strId,m_strFirstName,
																				m_strMiddleName,m_strLastName,
																				m_strCompanyName,m_strAddress1,
																				m_strAddress2,m_strCity,
																				m_strState,m_strPostalCode,
																				m_strCountry);
		}
	}

	public static PxMailingAddress newAddress(Connection con,
																						String strFirstName,
																						String strMiddleName,
																						String strLastName,
																						String strCompanyName,
																						String strAddress1,
																						String strAddress2,
																						String strCity,
																						String strState,
																						String strPostalCode,
																						String strCountry)
		throws SQLException,Exception
	{
		AddressCreator cAddressCreator =
			new AddressCreator(strFirstName,strMiddleName,strLastName,
												 strCompanyName,strAddress1,strAddress2,
												 strCity,strState,strPostalCode,strCountry);

		// After this returns, the creator holds the inserted object.
		nextId(con,"PxMailingAddress",cAddressCreator);

		return cAddressCreator.getAddress();
	}

	public static PxMailingAddress updateAddress(Connection con,
																							 PxMailingAddress cAddress,
																							 String strFirstName,
																							 String strMiddleName,
																							 String strLastName,
																							 String strCompanyName,
																							 String strAddress1,
																							 String strAddress2,
																							 String strCity,
																							 String strState,
																							 String strPostalCode,
																							 String strCountry)
		throws Exception
	{
		// With no existing address, a new row is created only if at least one field is non-empty.
		// If all ten are "", no row is written and null is returned.
		if (null == cAddress)
		{
			// No address currently exists: create a new one and return it if
			//   there is any non-blank address data provided; if all fields
			//   are blank then there will be no address at all
			//
			if ((strFirstName.compareTo("") != 0) ||
					(strMiddleName.compareTo("") != 0) ||
					(strLastName.compareTo("") != 0) ||
					(strCompanyName.compareTo("") != 0) ||
					(strAddress1.compareTo("") != 0) ||
					(strAddress2.compareTo("") != 0) ||
					(strCity.compareTo("") != 0) ||
					(strState.compareTo("") != 0) ||
					(strPostalCode.compareTo("") != 0) ||
					(strCountry.compareTo("") != 0))
				cAddress =
					PxMailingAddress.newAddress(con,strFirstName,strMiddleName,
																			strLastName,strCompanyName,
																			strAddress1,strAddress2,strCity,
																			strState,strPostalCode,strCountry);
		}
		else
		{
			// An existing address is changed in place and the same object is returned.
			cAddress.update(strFirstName,strMiddleName,strLastName,
											strCompanyName,strAddress1,strAddress2,
											strCity,strState,strPostalCode,strCountry);
		}

		return cAddress;
	}

	public static PxMailingAddress getAddressByID(Connection con,
																								String strAddressID)
		throws Exception
	{
		PxMailingAddress cAddress = null;

		PreparedStatement stmt =
			con.prepareStatement("select " + sm_strAllColumns + " " + 
													 "from PxMailingAddress " + 
													 "where AddressID=?");
		try
		{
			stmt.setString(1,strAddressID);
			ResultSet rs = stmt.executeQuery();
			try
			{
				// Only the first row is used; with no match the method returns null.
				if (rs.next())
					cAddress = new PxMailingAddress(con,rs);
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

		return cAddress;
	}

	private String m_strId;
	/**
	 * Public and mutable; direct changes reach the database only when update() is called.
	 */
	public String m_strFirstName;
	public String m_strMiddleName;
	public String m_strLastName;
	public String m_strCompanyName;
	public String m_strAddress1;
	public String m_strAddress2;
	public String m_strCity;
	public String m_strState;
	public String m_strPostalCode;
	public String m_strCountry;

	/**
	 * Stores the values exactly as given, without reading or writing the database.
	 */
	private PxMailingAddress(Connection con,String strId,
													 String strFirstName,String strMiddleName,
													 String strLastName,String strCompanyName,
													 String strAddress1,String strAddress2,
													 String strCity,String strState,
													 String strPostalCode,String strCountry)
	{
		super(con);

		m_strId = strId;
		m_strFirstName = strFirstName;
		m_strMiddleName = strMiddleName;
		m_strLastName = strLastName;
		m_strCompanyName = strCompanyName;
		m_strAddress1 = strAddress1;
		m_strAddress2 = strAddress2;
		m_strCity = strCity;
		m_strState = strState;
		m_strPostalCode = strPostalCode;
		m_strCountry = strCountry;
	}

	private PxMailingAddress(Connection con,ResultSet rs)
		throws Exception
	{
		super(con);

		int arg = 1;

		// Columns are read by position in sm_strAllColumns order. The ID is read without
		// decryption, and every other column is decrypted and defaults to "" when NULL.
		m_strId = getStringArg(rs,arg++);
		m_strFirstName = getNonNullStringArg(rs,arg++,true);
		m_strMiddleName = getNonNullStringArg(rs,arg++,true);
		m_strLastName = getNonNullStringArg(rs,arg++,true);
		m_strCompanyName = getNonNullStringArg(rs,arg++,true);
		m_strAddress1 = getNonNullStringArg(rs,arg++,true);
		m_strAddress2 = getNonNullStringArg(rs,arg++,true);
		m_strCity = getNonNullStringArg(rs,arg++,true);
		m_strState = getNonNullStringArg(rs,arg++,true);
		m_strPostalCode = getNonNullStringArg(rs,arg++,true);
		m_strCountry = getNonNullStringArg(rs,arg++,true);
	}

	public void update()
		throws SQLException
	{
		// The set clause lists the ten non-ID columns, each with a placeholder, and the ID is
		// bound after them for the where clause.
		PreparedStatement stmt =
			m_con.prepareStatement("update PxMailingAddress set " + 
														 PxUtility.joinStrings(sm_astrColumns,"=?, ") +
														 "=? " + 
														 "where AddressID=?");
		try
		{
			int arg = 1;

			// Unlike createId, this uses the plain setter for every field, so an empty string is
			// written as "" rather than NULL.
			setStringArg(stmt,arg++,m_strFirstName,true);
			setStringArg(stmt,arg++,m_strMiddleName,true);
			setStringArg(stmt,arg++,m_strLastName,true);
			setStringArg(stmt,arg++,m_strCompanyName,true);
			setStringArg(stmt,arg++,m_strAddress1,true);
			setStringArg(stmt,arg++,m_strAddress2,true);
			setStringArg(stmt,arg++,m_strCity,true);
			setStringArg(stmt,arg++,m_strState,true);
			setStringArg(stmt,arg++,m_strPostalCode,true);
			setStringArg(stmt,arg++,m_strCountry,true);
			// The eleventh parameter is the unencrypted ID for the where clause.
			setStringArg(stmt,arg++,m_strId);

			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	public void update(String strFirstName,String strMiddleName,
										 String strLastName,String strCompanyName,
										 String strAddress1,String strAddress2,
										 String strCity,String strState,
										 String strPostalCode,String strCountry)
		throws SQLException
	{
		// Compares each stored field with the new value, and the row is written only when at least
		// one differs. This skips a database round trip when nothing changed.
		if ((m_strFirstName.compareTo(strFirstName) != 0) ||
				(m_strLastName.compareTo(strLastName) != 0) ||
				(m_strMiddleName.compareTo(strMiddleName) != 0) ||
				(m_strCompanyName.compareTo(strCompanyName) != 0) ||
				(m_strAddress1.compareTo(strAddress1) != 0) ||
				(m_strAddress2.compareTo(strAddress2) != 0) ||
				(m_strCity.compareTo(strCity) != 0) ||
				(m_strState.compareTo(strState) != 0) ||
				(m_strPostalCode.compareTo(strPostalCode) != 0) ||
				(m_strCountry.compareTo(strCountry) != 0))
		{
			// Fields are overwritten before update() runs, so if the write throws, the object
			// already holds the new values.
			m_strFirstName = strFirstName;
			m_strMiddleName = strMiddleName;
			m_strLastName = strLastName;
			m_strCompanyName = strCompanyName;
			m_strAddress1 = strAddress1;
			m_strAddress2 = strAddress2;
			m_strCity = strCity;
			m_strState = strState;
			m_strPostalCode = strPostalCode;
			m_strCountry = strCountry;

			update();
		}
	}

	public void delete()
		throws SQLException
	{
		PreparedStatement stmt =
			m_con.prepareStatement("delete from PxMailingAddress " + 
														 "where AddressID=?");
		try
		{
			// Removes the row by ID; the object's fields stay as they were.
			stmt.setString(1,m_strId);

			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	public String getId()
	{
		return m_strId;
	}
}
