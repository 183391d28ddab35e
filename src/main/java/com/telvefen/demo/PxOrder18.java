/*
 * Models a print order kept as one row of the PxOrder table, where the contact, address, card and
 * price fields are packed into a Properties object that is stored encrypted in the UserInfo
 * column. The static finders run a query and build each order through the ResultSet constructor,
 * which decrypts UserInfo and unpacks it into the public fields. update() does the reverse: it
 * packs the fields back into the same Properties and rewrites the whole row. New orders go through
 * newOrder, which hands an OrderCreator to nextId; the creator inserts a skeleton row and then
 * calls update() so that UserInfo holds encrypted data from the start. Changes to fields stay in
 * memory until update() is called.
 */
package com.telvefen.demo;

import com.telvefen.api.JPxOrder;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxStringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.Vector;

//-------------------------------------------------------------------------------------------------------
public class PxOrder18 extends PxDBEntity implements JPxOrder 
{

	/**
	 * Status codes are stored in the Status column, and the finders sort by it, so the numeric
	 * order is the lifecycle order. For example, a render error (25) sorts between approved (20)
	 * and rendered (30), and cancelled (9999) always sorts last.
	 */
	public static final int STAT_OPEN = 0;
	public static final int STAT_SUBMIT = 10;
	public static final int STAT_APPROVED = 20;
	public static final int STAT_RENDER_ERROR = 25;
	public static final int STAT_RENDERED = 30;
	public static final int STAT_READY2SEND = 40;
	public static final int STAT_TRANSMIT_ERROR = 45;
	public static final int STAT_TRANSMIT_FAILED = 46;
	public static final int STAT_TRANSMITTED = 50;
	public static final int STAT_COMPLETED = 60;
	public static final int STAT_CANCELLED = 9999;


	// ----------------------------------------------------------------------------
	private String		m_strId;							// PK

	/**
	 * Public fields are read and written directly by callers, and update() persists them. m_strId
	 * is kept private and exposed only through getId(), so the key used in the update and delete
	 * WHERE clauses cannot be reassigned from outside.
	 */
	public String 		m_strUserId;
	public int 			m_iStatus;

	public Timestamp 	m_dateOpen;
	public Timestamp 	m_dateSubmit;
	public Timestamp 	m_dateSent;
	public Timestamp 	m_dateComplete;

	public String 		m_strEmailAddress;
	public String 		m_strPhoneNumber;
	
	public String 		m_strRenderPath;
	public String 		m_strShipToFirstName;
	public String 		m_strShipToLastName;
	public String 		m_strShipToMiddleName;
	public String 		m_strShipToAddress1;
	public String 		m_strShipToAddress2;
	public String 		m_strShipToCity;
	public String 		m_strShipToState;
	public String 		m_strShipToZip;
	public String 		m_strShipToCountry;
	public String 		m_strBillToFirstName;
	public String 		m_strBillToLastName;
	public String 		m_strBillToMiddleName;
	public String 		m_strBillToAddress1;
	public String 		m_strBillToAddress2;
	public String 		m_strBillToCity;
	public String 		m_strBillToState;
	public String 		m_strBillToZip;
	public String 		m_strBillToCountry;
	public String 		m_strCreditCardType;
	public String 		m_strCreditCardNumber;
	public int			m_iCardExpireMonth;
	public int			m_iCardExpireYear;
	public String 		m_strShippingMethod;
	/**
	 * Price fields are whole integers. update() writes them as decimal strings, the ResultSet
	 * constructor parses them back, and SetMetaStrings formats them through
	 * PxOrderCalculator.PriceToString.
	 */
	public int			m_iSubTotal100;
	public int			m_iTax100;
	public int			m_iShippingCost100;
	public int			m_iGrandTotal100;
	// stored encrypted in the UserInfo column
	protected Properties m_cProps;


	// ----------------------------------------------------------------------------
	public static class PxOrder18Status
	{
		/**
		 * Lightweight row filled by getOrderStatusForUser from three columns only, so listing a
		 * user's orders never decrypts UserInfo.
		 */
		public String 		m_strId;
		public Timestamp 	m_dateSubmit;
		public int 			m_iStatus;
	};


	// ----------------------------------------------------------------------------
	public static boolean exists(Connection inCon, String inId) throws SQLException
	{
		// Delegates to the inherited generic check, passing the table and key column; OrderCreator
		// also calls this to test candidate ids.
		return exists(inCon, "PxOrder", "OrderID", inId);
	}


	// ----------------------------------------------------------------------------
	public static boolean isValidStatus(int inStatus)
	{
		switch (inStatus)
		{
			// -1 is accepted alongside the real codes because getOrdersByStatus treats any
			// negative filter as "all statuses".
			case -1:
			case STAT_OPEN:
			case STAT_SUBMIT:
			case STAT_APPROVED:
			case STAT_RENDER_ERROR:
			case STAT_RENDERED:
			case STAT_READY2SEND:
			case STAT_TRANSMIT_ERROR:
			case STAT_TRANSMIT_FAILED:
			case STAT_TRANSMITTED:
			case STAT_COMPLETED:
			case STAT_CANCELLED:
				return true;
			default:
				return false;
		}
	}


	// ---------------------------------------------------------------------------------------------------------
	public static Vector getOrdersByStatus(Connection inCon, int inStatusFilter) throws SQLException, Exception
	{
		Vector result = null;
		PreparedStatement stmt = null;
		// Both branches select the same nine columns that the ResultSet constructor reads by name,
		// so adding a stored column means changing every select in this file. A negative filter,
		// for example -1, drops the WHERE clause and returns every order.
		if (inStatusFilter >= 0)
			stmt = inCon.prepareStatement("Select OrderID,UserID,Status," +
									"RenderPath,UserInfo,OpenedTime," +
									"SubmittedTime,SentTime,CompletedTime" +
									" from PxOrder where Status=? order by Status,OrderID");
		else
			stmt = inCon.prepareStatement("Select OrderID,UserID,Status," +
									"RenderPath,UserInfo,OpenedTime," +
									"SubmittedTime,SentTime,CompletedTime" +
									" from PxOrder order by Status,OrderID");
		try {
			// The bind runs only when the WHERE placeholder exists; the unfiltered statement has
			// no parameter 1.
			if (inStatusFilter >= 0)
				stmt.setInt(1, inStatusFilter);
			ResultSet rs = stmt.executeQuery();
			try
			{
				result = new Vector();
				while (rs.next()) {
					// Each row is decrypted and unpacked by the ResultSet constructor, so a row
					// with an unreadable UserInfo makes the whole call throw.
					result.addElement(new PxOrder18(inCon,rs));
				}
			}
			finally
			{
				// Nested finally blocks close the result set first and the statement second, even
				// when building an order throws part way through the loop.
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public static Vector getOrderStatusForUser(Connection inCon, PxImageSiteUser inUser) throws SQLException, Exception
	{
		Vector result = null;
		PreparedStatement stmt = null;
		// Newest submissions come first because of the descending sort on SubmittedTime; rows
		// never submitted have a null SubmittedTime.
		stmt = inCon.prepareStatement("Select OrderID,Status,SubmittedTime" +
									" from PxOrder where UserID=? order by SubmittedTime desc");
		try {
			stmt.setString(1, inUser.m_strUserID);
			ResultSet rs = stmt.executeQuery();
			try {
				result = new Vector();
				while (rs.next()) {
					PxOrder18Status status = new PxOrder18Status();
					status.m_strId = rs.getString(1);
					status.m_iStatus = rs.getInt(2);
					status.m_dateSubmit = rs.getTimestamp(3);
					result.addElement(status);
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
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public static PxOrder18 getOrderByOrderID(Connection inCon, String inOrderId) throws SQLException, Exception
	{
		PxOrder18 result = null;
			PreparedStatement stmt = inCon.prepareStatement("select OrderID,UserID,Status," +
													"RenderPath,UserInfo,OpenedTime," +
													"SubmittedTime,SentTime,CompletedTime" +
													" from PxOrder where OrderID=?");
			try {
				stmt.setString(1, inOrderId);
				ResultSet rs = stmt.executeQuery();
				try {
					// Returns null when no row matches. When two rows match, it throws instead of
					// picking one, so callers can rely on the id being unique.
					if (rs.next()) {
						result = new PxOrder18(inCon, rs);
						if (rs.next()) {
							throw new Exception("Order not uniquely identified by order id");
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public static PxOrder18 getOpenOrderForUser(Connection inCon, PxImageSiteUser inUser, boolean inAutoCreate) throws SQLException, Exception
	{
		PxOrder18 result = null;
		PreparedStatement stmt = null;
		// STAT_OPEN is a compile-time constant (0) concatenated into the SQL, so only the user id
		// is bound. A user is expected to have at most one open order; a second open row raises an
		// exception.
		stmt = inCon.prepareStatement("select OrderID,UserID,Status," +
								"RenderPath,UserInfo,OpenedTime," +
								"SubmittedTime,SentTime,CompletedTime" +
								" from PxOrder where UserID=? and Status=" + STAT_OPEN);
		try {
			stmt.setString(1, inUser.m_strUserID);
			ResultSet rs = stmt.executeQuery();
			try
			{
				if (rs.next()) {
					result = new PxOrder18(inCon, rs);
					if (rs.next())
						throw new Exception("Order not uniquely identified by print user and open status");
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
		// Auto-creation happens only after the lookup statement is closed. The new order copies
		// the user's details in memory, but those copies are not yet written to the database: the
		// creator's update() ran before initFromUser, so the caller must call update() to persist
		// them.
		if (null == result && inAutoCreate)
		{
			result = newOrder(inCon, inUser);
		}
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public static Vector getOrderIds(Connection inCon) throws Exception
	{
		Vector result = null;
		PreparedStatement stmt = null;
		stmt = inCon.prepareStatement("select OrderID from PxOrder");
		try {
			ResultSet rs = stmt.executeQuery();
			try
			{
				result = new Vector();
				while (rs.next()) {
					// Each id is copied into a new String before it is stored in the Vector.
					result.addElement(new String(rs.getString(1)));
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
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	private static class OrderCreator extends HashedIdentityCreator 
	{
		private String	m_strUserId;
		/**
		 * Set by genId and consumed by createId as OpenedTime. createId therefore relies on the
		 * timestamp from the most recent genId call, which makes each inserted order's open time
		 * the moment its id was generated.
		 */
		private Timestamp m_ts;
		/**
		 * Stays null until createId succeeds, so getOrder returns null if no id was ever claimed.
		 */
		private PxOrder18 m_cOrder;


		//-----------------------------------------------------------------------------
		public OrderCreator(String inUID)
		{
			super();
			m_strUserId = inUID;
		}


		//-----------------------------------------------------------------------------
		public PxOrder18 getOrder()
		{
			return m_cOrder;
		}


		//-----------------------------------------------------------------------------
		public boolean exists(Connection inCon, String inId) throws SQLException
		{
			return PxOrder18.exists(inCon, inId);
		}


		//-----------------------------------------------------------------------------
		public String genId(String inSalt)
		{
			// The id is a 12-character hash of user id, current time and the supplied salt. If a
			// candidate collides, a retry can change the salt or the time and so produce a
			// different key.
			m_ts = new Timestamp(System.currentTimeMillis());
			return PxCrypto.GenHashKey(m_strUserId + m_ts.toString() + inSalt, 12);
		}


		//-----------------------------------------------------------------------------
		public void createId(Connection inCon, String inId) throws Exception
		{
			// The insert writes a placeholder UserInfo string and a null RenderPath. The update()
			// below replaces the placeholder with encrypted Properties, so the ResultSet
			// constructor can later decrypt the row. Without that step, reloading this order would
			// fail.
			PreparedStatement stmt = inCon.prepareStatement("insert into PxOrder " +
								"(OrderID,UserID,Status,RenderPath,UserInfo,OpenedTime) values " +
								"(?,?,?,?,?,?)");
			try {
				stmt.setString(1, inId);
				stmt.setString(2, m_strUserId);
				stmt.setInt(3, STAT_OPEN);
				stmt.setNull(4, Types.VARCHAR);
				stmt.setString(5, "Undefined");
				stmt.setTimestamp(6, m_ts);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			// Builds the in-memory order with default fields and an empty Properties, which
			// update() then encrypts into the row just inserted.
			m_cOrder = new PxOrder18(inCon, inId, m_strUserId, STAT_OPEN, m_ts);
			if (null != m_cOrder)
			{
				m_cOrder.update();
			}
		}
	}


	// ---------------------------------------------------------------------------------------------------------
	protected static PxOrder18 newOrder(Connection inCon, String inUID) throws SQLException, Exception
	{
		OrderCreator creator = new OrderCreator(inUID);
		// Lets the inherited loop drive OrderCreator until an unused id is inserted, then returns
		// the order the creator built. newOrder can return null if the loop ended without calling
		// createId.
		nextId(inCon, "PxOrder18", creator);
		return creator.getOrder();
	}


	// ---------------------------------------------------------------------------------------------------------
	protected static PxOrder18 newOrder(Connection inCon, PxImageSiteUser inUser) throws SQLException, Exception
	{
		PxOrder18 result = newOrder(inCon, inUser.m_strUserID);
		// Copies the user's contact, address and card details onto the new order in memory only;
		// see getOpenOrderForUser for the persistence rule.
		result.initFromUser(inUser);
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public static PxOrder18 newOrderWithEverythingToGo(Connection inCon,
											String inUID,
											int inStatus,
											String inPhoneNumber,
											String inFirstName,
											String inMiddleName,
											String inLastName,
											String inAddress1, 
											String inAddress2, 
											String inCity, 
											String inState,
											String inZipCode,
											String inCountry) throws Exception
	{
		// Creates a new order, which calls update() once, then overwrites status, phone and
		// shipping fields and calls update() again so they reach the database. Billing and card
		// fields keep the constructor defaults.
		PxOrder18 result = newOrder(inCon, inUID);
		result.m_strShipToFirstName = inFirstName;
		result.m_strShipToMiddleName = inMiddleName;
		result.m_strShipToLastName = inLastName;
		result.m_iStatus = inStatus;
		result.m_strPhoneNumber = inPhoneNumber;
		result.m_strShipToAddress1 = inAddress1;
		result.m_strShipToAddress2 = inAddress2;
		result.m_strShipToCity = inCity;
		result.m_strShipToState = inState;
		result.m_strShipToZip = inZipCode;
		result.m_strShipToCountry = inCountry;
		result.update();
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public void update() throws Exception, SQLException
	{
		PreparedStatement stmt = null;
		// Rewrites every column except OrderID, so a stale in-memory order overwrites newer values
		// written by another holder of the same row.
		stmt = m_con.prepareStatement("update PxOrder set UserID=?,Status=?,RenderPath=?,UserInfo=?," +
								"OpenedTime=?,SubmittedTime=?," +
								"SentTime=?,CompletedTime=? where OrderID=?");
		try {
			// n walks the placeholders in SQL order: UserID 1, Status 2, RenderPath 3, UserInfo 4,
			// OpenedTime 5, SubmittedTime 6, SentTime 7, CompletedTime 8, OrderID 9. Reordering
			// the SQL columns means reordering these calls.
			int n = 1;
			stmt.setString(n++, m_strUserId);
			stmt.setInt(n++, m_iStatus);
			if (null == m_strRenderPath)
			{
				stmt.setNull(n++, Types.VARCHAR);
			}
			else
			{
				stmt.setString(n++, m_strRenderPath);
			}
			// setProperty skips null values, so a field set to null keeps whatever value m_cProps
			// already had for that key. Setting a field to null does not erase it from storage;
			// setting it to "" does.
			setProperty(m_cProps, "EmailAddress", m_strEmailAddress);
			setProperty(m_cProps, "PhoneNumber", m_strPhoneNumber);
			setProperty(m_cProps, "ShipToFirstName", m_strShipToFirstName);
			setProperty(m_cProps, "ShipToLastName", m_strShipToLastName);
			setProperty(m_cProps, "ShipToMiddleName", m_strShipToMiddleName);
			setProperty(m_cProps, "ShipToAddress1", m_strShipToAddress1);
			setProperty(m_cProps, "ShipToAddress2", m_strShipToAddress2);
			setProperty(m_cProps, "ShipToCity", m_strShipToCity);
			setProperty(m_cProps, "ShipToState", m_strShipToState);
			setProperty(m_cProps, "ShipToZip", m_strShipToZip);
			setProperty(m_cProps, "ShipToCountry", m_strShipToCountry);
			setProperty(m_cProps, "BillToFirstName", m_strBillToFirstName);
			setProperty(m_cProps, "BillToLastName", m_strBillToLastName);
			setProperty(m_cProps, "BillToMiddleName", m_strBillToMiddleName);
			setProperty(m_cProps, "BillToAddress1", m_strBillToAddress1);
			setProperty(m_cProps, "BillToAddress2", m_strBillToAddress2);
			setProperty(m_cProps, "BillToCity", m_strBillToCity);
			setProperty(m_cProps, "BillToState", m_strBillToState);
			setProperty(m_cProps, "BillToZip", m_strBillToZip);
			setProperty(m_cProps, "BillToCountry", m_strBillToCountry);
			setProperty(m_cProps, "CreditCardType", m_strCreditCardType);
			setProperty(m_cProps, "CreditCardNumber", m_strCreditCardNumber);
			// The integer fields are always written, so 0 is stored as "0" and reads back as 0.
			setProperty(m_cProps, "CardExpireMonth", Integer.toString(m_iCardExpireMonth));
			setProperty(m_cProps, "CardExpireYear", Integer.toString(m_iCardExpireYear));
			setProperty(m_cProps, "ShippingMethod", m_strShippingMethod);
			setProperty(m_cProps, "SubTotal", Integer.toString(m_iSubTotal100));
			setProperty(m_cProps, "SalesTax", Integer.toString(m_iTax100));
			setProperty(m_cProps, "ShippingCost", Integer.toString(m_iShippingCost100));
			setProperty(m_cProps, "GrandTotal", Integer.toString(m_iGrandTotal100));
			// All of m_cProps is encrypted, including keys added through setOrderProperty. Because
			// the fields are copied in just before this line, a field value always wins over a
			// setOrderProperty call that used the same key.
			stmt.setString(n++, sm_crypt.Encrypt(m_cProps));
			// Null timestamps need setNull with an explicit SQL type, so each date column is bound
			// through this null check.
			if (null == m_dateOpen)
				stmt.setNull(n++, Types.TIMESTAMP);
			else
				stmt.setTimestamp(n++, m_dateOpen);
			if (null == m_dateSubmit)
				stmt.setNull(n++, Types.TIMESTAMP);
			else
				stmt.setTimestamp(n++, m_dateSubmit);
			if (null == m_dateSent)
				stmt.setNull(n++, Types.TIMESTAMP);
			else
				stmt.setTimestamp(n++, m_dateSent);
			if (null == m_dateComplete)
				stmt.setNull(n++, Types.TIMESTAMP);
			else
				stmt.setTimestamp(n++, m_dateComplete);
			stmt.setString(n++, m_strId);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}


	// ---------------------------------------------------------------------------------------------------------
	public void delete() throws SQLException
	{
		PreparedStatement stmt = null;
		// Removes only the PxOrder row; the in-memory object keeps its fields afterwards.
		stmt = m_con.prepareStatement("delete from PxOrder where OrderID=?");
		try {
			stmt.setString(1, m_strId);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	public String getId() { return m_strId; }


	// ---------------------------------------------------------------------------------------------------------
	public String getOrderProperty(String inKey)
	{
		// Reads from the in-memory Properties, which hold the values loaded at construction plus
		// any later changes, not the current database row.
		return m_cProps.getProperty(inKey);
	}

	// ---------------------------------------------------------------------------------------------------------
	public void setOrderProperty(String inKey, String inValue)
	{
		// Null keys or values are ignored because Properties, being a Hashtable, throws
		// NullPointerException on null.
		if (null != inKey && null != inValue)
		{
			m_cProps.setProperty(inKey, inValue);
		}
	}


	// ---------------------------------------------------------------------------------------------------------
    public void SetMetaStrings(PxStringUtil inStringUtil)
	{
		// Publishes the order as named template values. Concatenating with "" turns a null id into
		// the text "null", while the other String fields are passed through as they are and may be
		// null.
		inStringUtil.SetMeta("OrderID", "" + getId());
		inStringUtil.SetMeta("OrderStatus", "" + m_iStatus);
		inStringUtil.SetMeta("User", m_strUserId);
		inStringUtil.SetMeta("RenderPath", m_strRenderPath);
		if (null != m_dateOpen)
			inStringUtil.SetMeta("DateOpen", m_dateOpen.toString());
		if (null != m_dateSubmit)
			inStringUtil.SetMeta("DateSubmit", m_dateSubmit.toString());
		if (null != m_dateSent)
			inStringUtil.SetMeta("DateSent", m_dateSent.toString());
		if (null != m_dateComplete)
			inStringUtil.SetMeta("DateComplete", m_dateComplete.toString());
		inStringUtil.SetMeta("UserEmail", m_strEmailAddress);
		inStringUtil.SetMeta("PhoneNumber", m_strPhoneNumber);
		inStringUtil.SetMeta("ShipToFirstName", m_strShipToFirstName);
		inStringUtil.SetMeta("ShipToLastName", m_strShipToLastName);
		inStringUtil.SetMeta("ShipToMiddleName", m_strShipToMiddleName);
		// The middle initial is the first character, published only when the middle name is
		// non-empty; for example "Ann" gives "A".
		if (null != m_strShipToMiddleName && m_strShipToMiddleName.length() > 0)
			inStringUtil.SetMeta("ShipToMiddleInitial", m_strShipToMiddleName.substring(0, 1));
		inStringUtil.SetMeta("ShipToAddress1", m_strShipToAddress1);
		inStringUtil.SetMeta("ShipToAddress2", m_strShipToAddress2);
		inStringUtil.SetMeta("ShipToCity", m_strShipToCity);
		inStringUtil.SetMeta("ShipToState", m_strShipToState);
		inStringUtil.SetMeta("ShipToZipCode", m_strShipToZip);
		inStringUtil.SetMeta("ShipToCountry", m_strShipToCountry);
		inStringUtil.SetMeta("BillToFirstName", m_strBillToFirstName);
		inStringUtil.SetMeta("BillToLastName", m_strBillToLastName);
		inStringUtil.SetMeta("BillToMiddleName", m_strBillToMiddleName);
		if (null != m_strBillToMiddleName && m_strBillToMiddleName.length() > 0)
			inStringUtil.SetMeta("BillToMiddleInitial", m_strBillToMiddleName.substring(0, 1));
		inStringUtil.SetMeta("BillToAddress1", m_strBillToAddress1);
		inStringUtil.SetMeta("BillToAddress2", m_strBillToAddress2);
		inStringUtil.SetMeta("BillToCity", m_strBillToCity);
		inStringUtil.SetMeta("BillToState", m_strBillToState);
		inStringUtil.SetMeta("BillToZipCode", m_strBillToZip);
		inStringUtil.SetMeta("BillToCountry", m_strBillToCountry);
		inStringUtil.SetMeta("SalesTax", PxOrderCalculator.PriceToString(m_iTax100));
		inStringUtil.SetMeta("SubTotal", PxOrderCalculator.PriceToString(m_iSubTotal100));
		inStringUtil.SetMeta("ShippingCost", PxOrderCalculator.PriceToString(m_iShippingCost100));
		inStringUtil.SetMeta("GrandTotal", PxOrderCalculator.PriceToString(m_iGrandTotal100));
		String last4 = "";
		// Only the last four characters are published under CreditCardLast4, for example "123456"
		// gives "3456". Shorter or null numbers give "".
		if (null != m_strCreditCardNumber && m_strCreditCardNumber.length() >= 4) {
			last4 = m_strCreditCardNumber.substring(m_strCreditCardNumber.length() - 4);
		}
		inStringUtil.SetMeta("CreditCardLast4", last4);
		inStringUtil.SetMeta("CardType", m_strCreditCardType);
		inStringUtil.SetMeta("CardNumber", m_strCreditCardNumber);

		// A minimum of two integer digits with grouping turned off pads single digits and keeps
		// years plain: month 3 becomes "03", month 0 becomes "00", and year 2025 stays "2025"
		// instead of "2,025".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(2);
		nf.setGroupingUsed(false);
		inStringUtil.SetMeta("ExpireMonth", nf.format(m_iCardExpireMonth));
		inStringUtil.SetMeta("ExpireYear", nf.format(m_iCardExpireYear));
		// Falls back to "STD" only on null. A loaded order whose ShippingMethod key was missing
		// has "" (from getProperty), which is published as "".
		if (null != m_strShippingMethod) {
			inStringUtil.SetMeta("ShippingMethod", m_strShippingMethod);
		} else {
			inStringUtil.SetMeta("ShippingMethod", "STD");
		}
	}


	// ---------------------------------------------------------------------------------------------------------
	protected static void setProperty(Properties inProps, String inName, String inVal)
	{
		// Shared by update() and the ResultSet constructor; skipping nulls both avoids the
		// Hashtable exception and leaves the existing value in place.
		if (null != inVal)
		{
			inProps.setProperty(inName, inVal);
		}
	}


	// ---------------------------------------------------------------------------------------------------------
	protected static String getProperty(Properties inProps, String inName)
	{
		// Missing keys read as "", so string fields loaded from UserInfo are never null even when
		// the stored Properties lack them.
		String result = inProps.getProperty(inName);
		if (null == result)
			result = "";
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	protected static int getIntProperty(Properties inProps, String inName)
	{
		// Missing or non-numeric values read as 0: "12" gives 12, while a missing key or "abc"
		// gives 0. Overflowing text such as "99999999999" also fails to parse and gives 0.
		String val = inProps.getProperty(inName);
		if (null == val)
			val = "";
		int iResult;
		try
		{
			iResult = Integer.parseInt(val);
		}
		catch (NumberFormatException inEx)
		{
			iResult = 0;
		}
		return iResult;
	}


	// ---------------------------------------------------------------------------------------------------------
	protected PxOrder18(Connection inCon, String inId, String inUID, int inStatus, Timestamp inTS) throws SQLException
	{
		// Used only for brand-new orders. The name, address, email and phone fields stay null
		// until initFromUser or direct assignment, and update() skips them while they are null.
		super(inCon);
		m_strId = inId;
		m_strUserId = inUID;
		m_iStatus = inStatus;
		// Render path starts as "", not null, so the first update() binds an empty string where
		// the insert had stored NULL.
		m_strRenderPath = "";
		m_strShippingMethod = "STD";

		m_iShippingCost100 = 0;
		m_iTax100 = 0;
		m_iSubTotal100 = 0;
		m_iGrandTotal100 = 0;

		m_strCreditCardType = "";
		m_strCreditCardNumber = "";
		m_iCardExpireMonth = 0;
		m_iCardExpireYear = 0;
		m_dateOpen = inTS;
		m_dateSubmit = null;
		m_dateSent = null;
		m_dateComplete = null;
		// Starts empty; update() fills it from the fields before encrypting it.
		m_cProps = new Properties();
	}


	// ---------------------------------------------------------------------------------------------------------
	public void initFromUser(PxImageSiteUser inUser)
	{
		// Overwrites every contact, address and card field, including with nulls; a null left here
		// simply keeps the stored value at the next update().
		m_strEmailAddress = inUser.m_strEmailAddress;
		m_strPhoneNumber = inUser.m_strPhoneNumber;

		m_strShipToFirstName = inUser.m_strShipToFirstName;
		m_strShipToLastName = inUser.m_strShipToLastName;
		m_strShipToMiddleName = inUser.m_strShipToMiddleName;
		m_strShipToAddress1 = inUser.m_strShipToAddress1;
		m_strShipToAddress2 = inUser.m_strShipToAddress2;
		m_strShipToCity = inUser.m_strShipToCity;
		m_strShipToState = inUser.m_strShipToState;
		m_strShipToZip = inUser.m_strShipToZip;
		m_strShipToCountry = inUser.m_strShipToCountry;

		m_strBillToFirstName = inUser.m_strBillingFirstName;
		m_strBillToLastName = inUser.m_strBillingLastName;
		m_strBillToMiddleName = inUser.m_strBillingMiddleName;
		m_strBillToAddress1 = inUser.m_strBillingAddress1;
		m_strBillToAddress2 = inUser.m_strBillingAddress2;
		m_strBillToCity = inUser.m_strBillingCity;
		m_strBillToState = inUser.m_strBillingState;
		m_strBillToZip = inUser.m_strBillingZip;
		m_strBillToCountry = inUser.m_strBillingCountry;

		m_strCreditCardNumber = inUser.m_strCreditCardNumber;
		m_strCreditCardType = inUser.m_strCreditCardType;
		m_iCardExpireMonth = inUser.m_iCardExpireMonth;
		m_iCardExpireYear = inUser.m_iCardExpireYear;
	}


	// ---------------------------------------------------------------------------------------------------------
	protected PxOrder18( Connection inCon, ResultSet inRS ) throws Exception, SQLException
	{
		super(inCon);
		m_strId = inRS.getString("OrderID");
		m_strUserId = inRS.getString("UserID");
		m_iStatus = inRS.getInt("Status");
		m_strRenderPath = inRS.getString("RenderPath");
		// UserInfo must decrypt to a Properties object, otherwise the cast throws and no order is
		// built. Rows still holding the insert placeholder would take this path.
		m_cProps = (Properties) sm_crypt.DecryptObject(inRS.getString("UserInfo"));
		m_dateOpen = inRS.getTimestamp("OpenedTime");
		m_dateSubmit = inRS.getTimestamp("SubmittedTime");
		m_dateSent = inRS.getTimestamp("SentTime");
		m_dateComplete = inRS.getTimestamp("CompletedTime");
		m_strEmailAddress = getProperty(m_cProps, "EmailAddress");
		m_strPhoneNumber = getProperty(m_cProps, "PhoneNumber");
		m_strShipToAddress1 = getProperty(m_cProps, "ShipToAddress1");
		m_strShipToAddress2 = getProperty(m_cProps, "ShipToAddress2");
		m_strShipToCity = getProperty(m_cProps, "ShipToCity");
		m_strShipToState = getProperty(m_cProps, "ShipToState");
		m_strShipToZip = getProperty(m_cProps, "ShipToZip");
		m_strShipToCountry = getProperty(m_cProps, "ShipToCountry");

		m_strBillToAddress1 = getProperty(m_cProps, "BillToAddress1");
		m_strBillToAddress2 = getProperty(m_cProps, "BillToAddress2");
		m_strBillToCity = getProperty(m_cProps, "BillToCity");
		m_strBillToState = getProperty(m_cProps, "BillToState");
		m_strBillToZip = getProperty(m_cProps, "BillToZip");
		m_strBillToCountry = getProperty(m_cProps, "BillToCountry");

		// Older rows may hold a single combined BillToName. When it is present and non-empty, it
		// is split into first, middle and last names and written back into m_cProps under the
		// three-part keys. Otherwise the three-part keys are read directly.
		String tempName = getProperty(m_cProps, "BillToName");
		if (null != tempName && !tempName.equals(""))
		{
			PxImageSiteUser.PxFullName name = PxImageSiteUser.SplitNames(tempName);
			m_strBillToFirstName = name.strFirstName;
			m_strBillToMiddleName = name.strMiddleName;
			m_strBillToLastName = name.strLastName;
			setProperty(m_cProps, "BillToFirstName", m_strBillToFirstName);
			setProperty(m_cProps, "BillToLastName", m_strBillToLastName);
			setProperty(m_cProps, "BillToMiddleName", m_strBillToMiddleName);
		}
		else
		{
			m_strBillToFirstName = getProperty(m_cProps, "BillToFirstName");
			m_strBillToLastName = getProperty(m_cProps, "BillToLastName");
			m_strBillToMiddleName = getProperty(m_cProps, "BillToMiddleName");
		}
		// Dropping the combined key means the next update() stores only the three-part form, so
		// the split happens at most once per row once it is saved.
		m_cProps.remove("BillToName");

		// Same migration as for the billing name, applied to the shipping name.
		tempName = getProperty(m_cProps, "ShipToName");
		if (null != tempName && !tempName.equals(""))
		{
			PxImageSiteUser.PxFullName name = PxImageSiteUser.SplitNames(tempName);
			m_strShipToFirstName = name.strFirstName;
			m_strShipToMiddleName = name.strMiddleName;
			m_strShipToLastName = name.strLastName;
			setProperty(m_cProps, "ShipToFirstName", m_strShipToFirstName);
			setProperty(m_cProps, "ShipToLastName", m_strShipToLastName);
			setProperty(m_cProps, "ShipToMiddleName", m_strShipToMiddleName);
		}
		else
		{
			m_strShipToFirstName = getProperty(m_cProps, "ShipToFirstName");
			m_strShipToLastName = getProperty(m_cProps, "ShipToLastName");
			m_strShipToMiddleName = getProperty(m_cProps, "ShipToMiddleName");
		}
		m_cProps.remove("ShipToName");

		m_strCreditCardType = getProperty(m_cProps, "CreditCardType");
		m_strCreditCardNumber = getProperty(m_cProps, "CreditCardNumber");
		m_iCardExpireMonth = getIntProperty(m_cProps, "CardExpireMonth");
		m_iCardExpireYear = getIntProperty(m_cProps, "CardExpireYear");
		// Reads as "" when missing, unlike the "STD" default set for brand-new orders.
		m_strShippingMethod = getProperty(m_cProps, "ShippingMethod");

		m_iSubTotal100 = getIntProperty(m_cProps, "SubTotal");
		m_iTax100 = getIntProperty(m_cProps, "SalesTax");
		m_iShippingCost100 = getIntProperty(m_cProps, "ShippingCost");
		m_iGrandTotal100 = getIntProperty(m_cProps, "GrandTotal");
	}


	// ---------------------------------------------------------------------------------------------------------
	public String getShippingState()
	{
		return m_strShipToState;
	}


	// ---------------------------------------------------------------------------------------------------------
	public String getShippingZip()
	{
		return m_strShipToZip;
	}


	// ---------------------------------------------------------------------------------------------------------
	public String getUserId()
	{
		return m_strUserId;
	}


	// ---------------------------------------------------------------------------------------------------------
	public Vector getItems() throws Exception
	{
		// Items are fetched from the database on each call and are not cached on the order.
		return PxOrderItem.getItemsByOrderID(m_con, m_strId);
	}


	// ---------------------------------------------------------------------------------------------------------
	public String getShippingMethod()
	{
		return m_strShippingMethod;
	}


	// ---------------------------------------------------------------------------------------------------------
	public OrderPriceInfo getPriceInfo()
	{
		// Returns a fresh copy, so changing the result does not alter this order.
		OrderPriceInfo result = new OrderPriceInfo();
		result.iSubTotal = m_iSubTotal100;
		result.iSalesTax = m_iTax100;
		result.iShippingCost = m_iShippingCost100;
		result.iGrandTotal = m_iGrandTotal100;
		return result;
	}


	// ---------------------------------------------------------------------------------------------------------
	public void setPriceInfo(OrderPriceInfo inPInfo)
	{
		// Changes the in-memory totals only; they reach the UserInfo column at the next update().
		m_iSubTotal100 = inPInfo.iSubTotal;
		m_iTax100 = inPInfo.iSalesTax;
		m_iShippingCost100 = inPInfo.iShippingCost;
		m_iGrandTotal100 = inPInfo.iGrandTotal;
	}
}
