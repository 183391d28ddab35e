/*
 * Maps one row of the PxOrder table to an object whose shipping address and credit card live in
 * separate records linked by ID. The static finders build each order from a result-set row, then
 * call FinishQueryConstructor to pull the linked address and card into plain ship-to, bill-to and
 * card fields. New orders get a hashed ID through OrderCreator and nextId, and a minimal insert,
 * after which update() writes the linked records and then every non-ID column. Columns flagged for
 * encryption are encrypted on write and decrypted on read when the encryption bit is set in
 * sm_liFlags. SetMetaStrings publishes the fields as named values on a PxStringUtil.
 */
package com.telvefen.demo;

import com.telvefen.api.JPxOrder;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxStringUtil;
import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * Each instance holds one order row plus working copies of ship-to, bill-to and card data;
 * update() pushes those copies into the linked records and FinishQueryConstructor pulls them back
 * after a load.
 */
public class PxOrder extends PxDBEntity implements JPxOrder
{
    /**
     * Summary row returned by getOrderStatusForUser, filled from only OrderID, Status and
     * SubmittedTime, without loading the address or card.
     */
    public static class PxOrderStatus
    {
        public String m_strId;
        public Timestamp m_dateSubmit;
        public int m_iStatus;
    }
    /**
     * Codes stored in the Status column; the list finders sort by Status then OrderID, so results
     * group in this numeric order with STAT_CANCELLED last.
     */
    static public final int STAT_OPEN = 0;
    static public final int STAT_SUBMIT = 10;
    static public final int STAT_APPROVED = 20;
    static public final int STAT_RENDER_ERROR = 25;
    static public final int STAT_RENDERED = 30;
    static public final int STAT_READY2SEND = 40;
    static public final int STAT_TRANSMIT_PREP_1 = 41;
    static public final int STAT_TRANSMIT_PREP_2 = 42;
    static public final int STAT_TRANSMIT_PREP_3 = 43;
    static public final int STAT_TRANSMIT_PREP_4 = 44;
    static public final int STAT_TRANSMIT_ERROR= 45;
    // status code for an order that got transmitted but
    // the transmission failed
    static public final int STAT_TRANSMIT_FAILED= 46;
    static public final int STAT_TRANSMITTED= 50;
    static public final int STAT_COMPLETED= 60;
    static public final int STAT_CANCELLED= 9999;

    /**
     * Returns true for -1 and for each STAT_ constant listed, and false for any other number, e.g.
     * 15 falls to default. -1 is accepted because getOrdersByStatus treats any negative status as
     * a request for all orders.
     */
    static public boolean isValidStatus(int iStatus) {
        switch ( iStatus)
        {
            case -1:
            case PxOrder.STAT_OPEN:
            case PxOrder.STAT_SUBMIT:
            case PxOrder.STAT_APPROVED:
            case PxOrder.STAT_RENDER_ERROR:
            case PxOrder.STAT_RENDERED:
            case PxOrder.STAT_READY2SEND:
            case PxOrder.STAT_TRANSMIT_PREP_1:
            case PxOrder.STAT_TRANSMIT_PREP_2:
            case PxOrder.STAT_TRANSMIT_PREP_3:
            case PxOrder.STAT_TRANSMIT_PREP_4:
            case PxOrder.STAT_TRANSMIT_ERROR:
            case PxOrder.STAT_TRANSMIT_FAILED:
            case PxOrder.STAT_TRANSMITTED:
            case PxOrder.STAT_COMPLETED:
            case PxOrder.STAT_CANCELLED:
                return true;

            default:
                return false;
        }
    }

    /**
     * Non-key columns in the exact order that update() binds them and the ResultSet constructor
     * reads them; adding or moving a column needs matching edits in both places, or values land in
     * the wrong column.
     */
    protected static final String sm_strNonIDColumns =
        "PartnerCode,UserID,Status,LastStatus,RenderPath,OpenedTime,SubmittedTime,SentTime,CompletedTime,EmailAddress,PhoneNumber,PromotionCode,ShipMethod,ShippingWeight,SubTotal,Tax,ShippingCost,Total,ReferenceNumber,CreditReferenceNumber,AOL_SessionID,ShippingAddressID,CreditCardID,ExceptionTrace,Comments,PartnerOrderID,FulfillerOrderID";

    /**
     * OrderID comes first so the ResultSet constructor reads it at index 1 and then walks the rest
     * in sm_strNonIDColumns order.
     */
    protected static final String sm_strAllColumns =
        "OrderID,"+sm_strNonIDColumns;

    /**
     * Split form of the non-ID columns, used by update() to build its SET clause.
     */
    protected static String sm_astrColumns[] =
        PxUtility.splitString(sm_strNonIDColumns, ",");

    /**
     * Loads full orders with the given status, or every order when iStatus is negative. Each row
     * becomes a PxOrder through the ResultSet constructor; FinishQueryConstructor, which makes
     * further lookups on the same connection, runs for each order only after the result set and
     * statement are closed.
     */
    static public Vector getOrdersByStatus(Connection con, int iStatus)
        throws SQLException, Exception
    {
        Vector vec = null;
        PreparedStatement stmt = null;
  
        // Only the filtered statement has a placeholder, so setInt below must be skipped for the
        // unfiltered form.
        if (iStatus >= 0) {
            stmt = con.prepareStatement("Select "+sm_strAllColumns+" from PxOrder where Status=? order by Status,OrderID");
        }
        else {
            stmt = con.prepareStatement("Select "+sm_strAllColumns+" from PxOrder order by Status,OrderID");
        }
        try {
            if (iStatus >= 0) {
                stmt.setInt(1, iStatus);
            }
            ResultSet rs = stmt.executeQuery();
            try {
                vec = new Vector();
                while (rs.next()) {
                    // Fills only the row's own columns; ship-to, bill-to and card fields stay
                    // blank until the second pass below.
                    PxOrder order = new PxOrder(con, rs);
                    vec.addElement(order);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if (null != vec) {
            // An exception from any one order stops this loop, and none of the list is returned.
            int i;
            for (i = 0; i < vec.size(); i++) {
                ((PxOrder) vec.elementAt(i)).FinishQueryConstructor();
            }
        }
        return vec;
    }

    /**
     * Checks the OrderID column of PxOrder through the base-class lookup; OrderCreator.exists
     * forwards here.
     */
    static public boolean exists(Connection con, String strOrderId)
        throws SQLException
    {
        return PxDBEntity.exists(con, "PxOrder", "OrderID", strOrderId);
    }

    /**
     * Same loading as getOrdersByStatus, but the caller's text is spliced verbatim after where and
     * must be a complete SQL condition. When encryption is on, encrypted columns hold ciphertext,
     * so a condition on them compares against stored values, not plain text.
     */
    static public Vector getOrdersByQuery(Connection con, String strWhereClause)
        throws SQLException, Exception
    {
        Vector vec = null;
        PreparedStatement stmt = null;

        stmt = con.prepareStatement("Select "+sm_strAllColumns+" from PxOrder where "+strWhereClause+" order by Status,OrderID");
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                vec = new Vector();
                while (rs.next()) {
                    PxOrder order = new PxOrder(con, rs);
                    vec.addElement(order);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if (null != vec) {
            int i;
            for (i = 0; i < vec.size(); i++) {
                ((PxOrder) vec.elementAt(i)).FinishQueryConstructor();
            }
        }
        return vec;
    }
    /**
     * Returns PxOrderStatus summaries for the user's orders, newest SubmittedTime first, or an
     * empty vector if there are none. Status is read with getInt directly and nothing is
     * decrypted; orders never submitted have a null SubmittedTime and sort wherever the database
     * puts nulls.
     */
    static public Vector getOrderStatusForUser(Connection con, PxImageSiteUser user)
        throws SQLException, Exception
    {
        Vector vec = null;
        PreparedStatement stmt = null;

        stmt = con.prepareStatement("Select OrderID,Status,SubmittedTime from PxOrder where UserID=? order by SubmittedTime desc");
        try {
            stmt.setString(1, user.m_strUserID);
            ResultSet rs = stmt.executeQuery();
            try {
                PxOrderStatus status;
                vec = new Vector();
                while (rs.next()) {
                    status = new PxOrderStatus();
                    status.m_strId = rs.getString(1);
                    status.m_iStatus = rs.getInt(2);
                    status.m_dateSubmit = rs.getTimestamp(3);
                    vec.addElement(status);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return vec;
    }

    /**
     * Returns null when no row matches and throws if a second row has the same OrderID;
     * FinishQueryConstructor runs only on a found order, after the statement is closed.
     */
    static public PxOrder getOrderByOrderID(Connection con, String strOrderID)
        throws SQLException, Exception
    {
        PxOrder order = null;
        PreparedStatement stmt = null;

        stmt = con.prepareStatement("select "+sm_strAllColumns+" from PxOrder where OrderID=?");
        try {
            stmt.setString(1, strOrderID);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    order = new PxOrder(con, rs);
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
        if (null != order) {
            order.FinishQueryConstructor();
        }
        return order;
    }

    /**
     * Finds the user's single order in STAT_OPEN, written as the literal 0 in the query, and
     * throws if there are two. When none exists and fCreate is true, newOrder creates, fills and
     * saves one; it already holds its address and card objects from update(), so
     * FinishQueryConstructor is skipped for it. With fCreate false the result may be null.
     */
    static public PxOrder getOpenOrderForUser(Connection con, PxImageSiteUser user, boolean fCreate)
        throws SQLException, Exception
    {
        PxOrder order = null;
        PreparedStatement stmt = null;

        stmt = con.prepareStatement("select "+sm_strAllColumns+" from PxOrder where UserID=? and Status=0");
        try {
            stmt.setString(1, user.m_strUserID);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    order = new PxOrder(con, rs);
                    if (rs.next()) {
                        throw new Exception("Order not uniquely identified by print user and open status");
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if ((null == order) && fCreate) {
            order = newOrder(con, user);
        } else if (null != order) {
            order.FinishQueryConstructor();
        }
        return order;
    }

    /**
     * Hooks that newOrder hands to nextId: genId builds a candidate ID, exists checks it against
     * the table, and createId inserts the row and keeps the resulting order for getOrder.
     */
    public static class OrderCreator extends PxDBEntity.HashedIdentityCreator
    {
        private String m_strUserId;
        private PxOrder m_cOrder;
        /**
         * Set by each genId call and reused by createId as OpenedTime, so the stored open time is
         * the same timestamp that went into the hashed ID.
         */
        private Timestamp m_ts;

        public OrderCreator(String strUserId)
        {
            super();
            m_strUserId = strUserId;
        }

        /**
         * Null until createId has completed.
         */
        public PxOrder getOrder()
        {
            return m_cOrder;
        }

        public boolean exists(Connection con, String strId)
            throws SQLException
        {
            return PxOrder.exists(con, strId);
        }

        /**
         * Hashes the user ID, the current time string and the salt, passing 12 to GenHashKey; a
         * different salt or a later millisecond gives a different candidate for the same user.
         */
        public String genId(String strSalt)
        {
            m_ts = new Timestamp(System.currentTimeMillis());
            return PxCrypto.GenHashKey(m_strUserId+m_ts.toString()+strSalt, 12);
        }

        public PxOrder createOrder(Connection con, String strId, String strUserId, int iStatus, Timestamp ts)
            throws Exception
        {
            return new PxOrder(con, strId, strUserId, iStatus, ts);
        }

        /**
         * Inserts only OrderID, UserID, Status and OpenedTime; every other column keeps its
         * database default until update() writes the full row. Status goes through setIntArg
         * unencrypted, so it is bound as the string "0". Relies on m_ts from a prior genId call.
         */
        public void createId(Connection con, String strId)
            throws Exception
        {
            PreparedStatement stmt =
                con.prepareStatement("insert into PxOrder (OrderID,UserID,Status,OpenedTime) "+
                			"values (?,?,?,?)");
            try {
                int iarg = 1;

                setStringArg(stmt, iarg++, strId);
                setStringArg(stmt, iarg++, m_strUserId);
                setIntArg(stmt, iarg++, PxOrder.STAT_OPEN, false);
                stmt.setTimestamp(iarg++, m_ts);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
            // Built only after the insert succeeds, so getOrder stays null if executeUpdate
            // throws.
            m_cOrder = createOrder(con, strId, m_strUserId, PxOrder.STAT_OPEN, m_ts);
        }
    }

    /**
     * Returns an order whose row holds only the inserted columns and whose in-memory fields are
     * defaults; it does not call update(), so callers that set fields must save them. The result
     * is null if createId never ran.
     */
    static protected PxOrder newOrder(Connection con, String strUserId)
        throws SQLException, Exception
    {
        OrderCreator creator = new OrderCreator(strUserId);
        nextId(con, "PxOrder", creator);
        return creator.getOrder();
    }

    static protected PxOrder newOrder(Connection con, PxImageSiteUser user)
        throws SQLException, Exception
    {
        PxOrder order = newOrder(con, user.m_strUserID);
        // initFromUser must come before update() so the user's address and card data reach the
        // linked records in this same write.
        order.initFromUser(user);
        order.update();
        return order;
    }

    // Creates a new order for the user and sets its status, phone number
    // and shipping address from the parms passed.
    static public PxOrder newOrderWithEverythingToGo(
    	Connection con, 
    	String strUserId,
	int iStatus,
    	String strPhoneNumber,
	
	String strShipToFirstName, 
	String strShipToMiddleName, 
	String strShipToLastName,
	String strShipToCompany,
	String strShipToAddress1,
	String strShipToAddress2,
	String strShipToCity,
	String strShipToState,
	String strShipToZip,
	String strShipToCountry)
	
        throws Exception
    {
	// Billing and card fields keep the constructor's blank values and email stays null; LastStatus
	// is forced to STAT_OPEN whatever iStatus is, and Comments and the partner and fulfiller IDs
	// are set to empty before the single update() writes everything.
	PxOrder order = newOrder(con, strUserId);

	// set more fields
	order.m_strShipToFirstName = strShipToFirstName;
	order.m_strShipToMiddleName = strShipToMiddleName;
	order.m_strShipToLastName = strShipToLastName;
	order.m_iStatus = iStatus;
	order.m_strPhoneNumber = strPhoneNumber;
	order.m_strShipToCompany = strShipToCompany;
	order.m_strShipToAddress1 = strShipToAddress1;
	order.m_strShipToAddress2 = strShipToAddress2;
	order.m_strShipToCity = strShipToCity;
	order.m_strShipToState = strShipToState;
	order.m_strShipToZip = strShipToZip;
	order.m_strShipToCountry = strShipToCountry;
	order.m_strComments = "";
	order.m_strPartnerOrderId = "";
	order.m_strFulfillerOrderId = "";
	order.m_iLastStatus = PxOrder.STAT_OPEN;
	order.update();
	return order;
    }


    /**
     * Passes the current address object, null on a new order, plus the ship-to fields to
     * updateAddress and keeps what it returns; the ID is replaced only when a non-null address
     * comes back, otherwise the old m_strShippingAddressID stays.
     */
    private void update_shipping_address()
        throws Exception
    {
        m_cShippingAddress = PxMailingAddress.updateAddress(m_con, m_cShippingAddress,
            m_strShipToFirstName, m_strShipToMiddleName, m_strShipToLastName, m_strShipToCompany,
            m_strShipToAddress1, m_strShipToAddress2, m_strShipToCity, m_strShipToState,
            m_strShipToZip, m_strShipToCountry);
        if (null != m_cShippingAddress) {
            m_strShippingAddressID = m_cShippingAddress.getId();
        }
    }

    /**
     * Same pattern for the card and its billing address: the object returned by updateCardInfo
     * replaces m_cCreditCardInfo, and its ID is taken only when it is non-null.
     */
    private void update_billing_info()
        throws Exception
    {
        m_cCreditCardInfo = PxCreditCardInfo.updateCardInfo(m_con, m_cCreditCardInfo,
            m_strCreditCardType, m_strCreditCardNumber, m_iCardExpireYear, m_iCardExpireMonth,
            m_strBillToFirstName, m_strBillToMiddleName, m_strBillToLastName, m_strBillToCompany,
            m_strBillToAddress1, m_strBillToAddress2, m_strBillToCity, m_strBillToState,
            m_strBillToZip, m_strBillToCountry);
        if (null != m_cCreditCardInfo) {
            m_strCreditCardID = m_cCreditCardInfo.getId();
        }
    }

    /**
     * Writes the linked address and card first so their IDs are current, then updates every non-ID
     * column. The SET text joins sm_astrColumns with "=?, " and appends "=?", giving 27
     * placeholders, e.g. "PartnerCode=?, UserID=?, ... FulfillerOrderID=?", with OrderID as the
     * 28th. The row must already exist; an unknown OrderID updates nothing and raises no error
     * here.
     */
    public void update()
        throws Exception, SQLException
    {
        update_shipping_address();
        update_billing_info();
        PreparedStatement stmt = m_con.prepareStatement(
            "update PxOrder set "+ PxUtility.joinStrings(sm_astrColumns, "=?, ")+"=? where OrderID=?"
            );
        try {
            int iarg = 1;

            setStringArg(stmt, iarg++, m_strPartner);
            setStringArg(stmt, iarg++, m_strUserId);
            // Status and LastStatus are never encrypted; setIntArg binds ints as decimal strings.
            setIntArg(stmt, iarg++, m_iStatus, false);
            setIntArg(stmt, iarg++, m_iLastStatus, false);
            setStringArg(stmt, iarg++, m_strRenderPath);
            setTimestampArg(stmt, iarg++, m_dateOpen);
            setTimestampArg(stmt, iarg++, m_dateSubmit);
            setTimestampArg(stmt, iarg++, m_dateSent);
            setTimestampArg(stmt, iarg++, m_dateComplete);
            // Columns bound with true here, email through AOL session ID, are encrypted when the
            // encryption bit is set; the ResultSet constructor passes true for the same columns so
            // they decrypt on load.
            setStringArg(stmt, iarg++, m_strEmailAddress, true);
            setStringArg(stmt, iarg++, m_strPhoneNumber, true);
            setStringArg(stmt, iarg++, m_strPromotionCode, true);
            setStringArg(stmt, iarg++, m_strShippingMethod, true);
            setIntArg(stmt, iarg++, m_iShippingWeight, true);
            setIntArg(stmt, iarg++, m_iSubTotal100, true);
            setIntArg(stmt, iarg++, m_iTax100, true);
            setIntArg(stmt, iarg++, m_iShippingCost100, true);
            setIntArg(stmt, iarg++, m_iGrandTotal100, true);
            setStringArg(stmt, iarg++, m_strReferenceNumber, true);
            setStringArg(stmt, iarg++, m_strCreditReferenceNumber, true);
            setStringArg(stmt, iarg++, m_strAOL_SessionID, true);
            // IDs of the linked records, refreshed by the update_ calls at the top.
            setStringArg(stmt, iarg++, m_strShippingAddressID);
            setStringArg(stmt, iarg++, m_strCreditCardID);
            setStringArg(stmt, iarg++, m_strExceptionTrace);
            setStringArg(stmt, iarg++, m_strComments);
            setStringArg(stmt, iarg++, m_strPartnerOrderId);
            setStringArg(stmt, iarg++, m_strFulfillerOrderId);
            // Last parameter is the WHERE key, not a SET column.
            setStringArg(stmt, iarg++, m_strId);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes the linked shipping address and card record before the order row; an exception from
     * either leaves the order row in place.
     */
    public void delete()
        throws Exception
    {
        if (null != m_cShippingAddress) {
            m_cShippingAddress.delete();
        }
        if (null != m_cCreditCardInfo) {
            m_cCreditCardInfo.delete();
        }
        PreparedStatement stmt = m_con.prepareStatement("delete from PxOrder where OrderID=?");
        try {
            stmt.setString(1, m_strId);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public String getId()
    {
        return m_strId;
    }

    /**
     * Builds an order from a PxOrder18, copying its fields and reading reference numbers,
     * promotion code, AOL session and exception trace through getOrderProperty. Ship-to and
     * bill-to company are set to empty, not copied; LastStatus, partner, shipping weight,
     * comments, partner and fulfiller IDs and the linked record IDs are not set and keep Java
     * defaults of 0 or null.
     */
    protected PxOrder(PxOrder18 order)
    {
        super(order);
        m_strId = order.getId();
        m_strUserId = order.m_strUserId;
        m_iStatus = order.m_iStatus;
        m_dateOpen = order.m_dateOpen;
        m_dateSubmit = order.m_dateSubmit;
        m_dateSent = order.m_dateSent;
        m_dateComplete = order.m_dateComplete;
        m_strEmailAddress = order.m_strEmailAddress;
        m_strPhoneNumber = order.m_strPhoneNumber;
        m_strRenderPath = order.m_strRenderPath;
        m_strShippingMethod = order.m_strShippingMethod;
        m_iSubTotal100	    = order.m_iSubTotal100;
        m_iTax100	    = order.m_iTax100;
        m_iShippingCost100    = order.m_iShippingCost100;
        m_iGrandTotal100  = order.m_iGrandTotal100;
        m_strReferenceNumber = order.getOrderProperty("ReferenceNumber");
        m_strCreditReferenceNumber = order.getOrderProperty("CreditReferenceNumber");
        m_strPromotionCode = order.getOrderProperty("PromotionCode");
        m_strAOL_SessionID = order.getOrderProperty("AOL_SessionID");
        m_strExceptionTrace = order.getOrderProperty("ExceptionTrace");

        // copy & cache the shipping info:
        m_strShipToFirstName = order.m_strShipToFirstName;
        m_strShipToLastName = order.m_strShipToLastName;
        m_strShipToMiddleName = order.m_strShipToMiddleName;
        m_strShipToCompany = "";
        m_strShipToAddress1 = order.m_strShipToAddress1;
        m_strShipToAddress2 = order.m_strShipToAddress2;
        m_strShipToCity = order.m_strShipToCity;
        m_strShipToState = order.m_strShipToState;
        m_strShipToZip = order.m_strShipToZip;
        m_strShipToCountry = order.m_strShipToCountry;

        // copy & cache the billing info:
        m_strBillToFirstName = order.m_strBillToFirstName;
        m_strBillToLastName = order.m_strBillToLastName;
        m_strBillToMiddleName = order.m_strBillToMiddleName;
        m_strBillToCompany = "";
        m_strBillToAddress1 = order.m_strBillToAddress1;
        m_strBillToAddress2 = order.m_strBillToAddress2;
        m_strBillToCity = order.m_strBillToCity;
        m_strBillToState = order.m_strBillToState;
        m_strBillToZip = order.m_strBillToZip;
        m_strBillToCountry = order.m_strBillToCountry;
        m_strCreditCardType = order.m_strCreditCardType;
        m_strCreditCardNumber = order.m_strCreditCardNumber;
        m_iCardExpireMonth = order.m_iCardExpireMonth;
        m_iCardExpireYear = order.m_iCardExpireYear;
    }

    /**
     * In-memory order built by OrderCreator after its insert: LastStatus STAT_OPEN, shipping
     * method "STD", amounts 0, address and card text blank, and only the open date set. Email,
     * phone, partner, promotion, reference and linked-ID fields are not assigned and stay null, so
     * update() writes them as SQL NULL.
     */
    protected PxOrder(Connection con, String strId, String strUserId, int iStatus, Timestamp dt)
	throws SQLException
    {
        super(con);

        m_strId = strId;
        m_strUserId = strUserId;
        m_iStatus = iStatus;
        m_iLastStatus = STAT_OPEN;
        m_strRenderPath = "";
	m_strShippingMethod = "STD";
        m_iShippingCost100 = 0;  
        m_iShippingWeight = 0;
        m_iTax100 = 0;
        m_iSubTotal100 = 0;
        m_iGrandTotal100 = 0;   
        m_strShipToFirstName = "";
        m_strShipToMiddleName = "";
        m_strShipToLastName = "";
        m_strShipToCompany = "";
        m_strShipToAddress1 = "";
        m_strShipToAddress2 = "";
        m_strShipToCity = "";
        m_strShipToState = "";
        m_strShipToZip = "";
        m_strShipToCountry = "";

        m_strBillToFirstName = "";
        m_strBillToMiddleName = "";
        m_strBillToLastName = "";
        m_strBillToCompany = "";
        m_strBillToAddress1 = "";
        m_strBillToAddress2 = "";
        m_strBillToCity = "";
        m_strBillToState = "";
        m_strBillToZip = "";
        m_strBillToCountry = "";

        m_strCreditCardType = "";
        m_strCreditCardNumber = "";
        m_iCardExpireMonth = 0;
        m_iCardExpireYear = 0;
	m_dateOpen = dt;

        m_dateSubmit = null;
        m_dateSent = null;
        m_dateComplete = null;
        m_strComments = "";
        m_strPartnerOrderId = "";
        m_strFulfillerOrderId = "";
    }

    /**
     * Copies contact, ship-to, bill-to and card fields from the user in memory only; nothing
     * reaches the database until update(), which then passes them to the address and card records.
     */
    public void initFromUser(PxImageSiteUser user)
    {
        m_strEmailAddress = user.m_strEmailAddress;
        m_strPhoneNumber = user.m_strPhoneNumber;

        // copy & cache the shipping info:
        m_strShipToFirstName = user.m_strShipToFirstName;
        m_strShipToMiddleName = user.m_strShipToMiddleName;
        m_strShipToLastName = user.m_strShipToLastName;
        m_strShipToCompany = user.m_strShipToCompany;
        m_strShipToAddress1 = user.m_strShipToAddress1;
        m_strShipToAddress2 = user.m_strShipToAddress2;
        m_strShipToCity = user.m_strShipToCity;
        m_strShipToState = user.m_strShipToState;
        m_strShipToZip = user.m_strShipToZip;
        m_strShipToCountry = user.m_strShipToCountry;

        // copy & cache the billing info:
        m_strBillToFirstName = user.m_strBillingFirstName;
        m_strBillToMiddleName = user.m_strBillingMiddleName;
        m_strBillToLastName = user.m_strBillingLastName;
        m_strBillToCompany = user.m_strBillingCompany;
        m_strBillToAddress1 = user.m_strBillingAddress1;
        m_strBillToAddress2 = user.m_strBillingAddress2;
        m_strBillToCity = user.m_strBillingCity;
        m_strBillToState = user.m_strBillingState;
        m_strBillToZip = user.m_strBillingZip;
        m_strBillToCountry = user.m_strBillingCountry;
        m_strCreditCardNumber = user.m_strCreditCardNumber;
        m_strCreditCardType = user.m_strCreditCardType;
        m_iCardExpireMonth = user.m_iCardExpireMonth;
        m_iCardExpireYear = user.m_iCardExpireYear;
    }

    /**
     * Reads one row selected with sm_strAllColumns, advancing iarg from 1 in column-list order;
     * the encryption flags must mirror update(). Integer columns go through getIntArg, so null or
     * unparsable text becomes 0. Address and card text is blanked here, and FinishQueryConstructor
     * must run afterwards to load it from the linked records.
     */
    protected PxOrder(Connection con, ResultSet rs)
        throws Exception, SQLException
    {
        super(con);
        int iarg = 1;

        // skip the ID when setting encrypted fields:
        m_strId = rs.getString(iarg++);
        m_strPartner = getStringArg(rs, iarg++);
        m_strUserId = getStringArg(rs, iarg++);
        m_iStatus = getIntArg(rs, iarg++, false);
        m_iLastStatus = getIntArg(rs, iarg++, false);
        m_strRenderPath = getStringArg(rs, iarg++);
        m_dateOpen = rs.getTimestamp(iarg++);
        m_dateSubmit = rs.getTimestamp(iarg++);
        m_dateSent = rs.getTimestamp(iarg++);
        m_dateComplete = rs.getTimestamp(iarg++);
        m_strEmailAddress = getStringArg(rs, iarg++, true);
        m_strPhoneNumber = getStringArg(rs, iarg++, true);
        m_strPromotionCode = getStringArg(rs, iarg++, true);
        m_strShippingMethod = getStringArg(rs, iarg++, true);
        m_iShippingWeight = getIntArg(rs, iarg++, true); 
        m_iSubTotal100 = getIntArg(rs, iarg++, true);
        m_iTax100 = getIntArg(rs, iarg++, true);
        m_iShippingCost100 = getIntArg(rs, iarg++, true);
        m_iGrandTotal100 = getIntArg(rs, iarg++, true);
        m_strReferenceNumber = getStringArg(rs, iarg++, true);
        m_strCreditReferenceNumber = getStringArg(rs, iarg++, true);
        m_strAOL_SessionID = getStringArg(rs, iarg++, true);
        // Linked record IDs; a null ID makes FinishQueryConstructor skip that lookup.
        m_strShippingAddressID = getStringArg(rs, iarg++);
        m_strCreditCardID = getStringArg(rs, iarg++);
        m_strExceptionTrace = getStringArg(rs,iarg++);
        m_strComments = getStringArg(rs, iarg++);
        m_strPartnerOrderId = getStringArg(rs, iarg++);
        m_strFulfillerOrderId = getStringArg(rs, iarg++);

        m_strShipToFirstName = "";
        m_strShipToMiddleName = "";
        m_strShipToLastName = "";
        m_strShipToCompany = "";
        m_strShipToAddress1 = "";
        m_strShipToAddress2 = "";
        m_strShipToCity = "";
        m_strShipToState = "";
        m_strShipToZip = "";
        m_strShipToCountry = "";

        m_strBillToFirstName = "";
        m_strBillToMiddleName = "";
        m_strBillToLastName = "";
        m_strBillToCompany = "";
        m_strBillToAddress1 = "";
        m_strBillToAddress2 = "";
        m_strBillToCity = "";
        m_strBillToState = "";
        m_strBillToZip = "";
        m_strBillToCountry = "";

        m_strCreditCardType = "";
        m_strCreditCardNumber = "";
        m_iCardExpireMonth = 0;
        m_iCardExpireYear = 0;
    }

    /**
     * Loads the linked address and card, copies their fields into the ship-to, bill-to and card
     * members, and keeps the objects so a later update() or delete() acts on the same records. If
     * an ID is null or a lookup returns null, those fields keep the blanks from the ResultSet
     * constructor. The billing address comes from the card's getBillingAddress, so it loads only
     * when a card is found.
     */
    protected void FinishQueryConstructor()
        throws Exception
    {
        if (null != m_strShippingAddressID) {
            m_cShippingAddress = PxMailingAddress.getAddressByID(m_con, m_strShippingAddressID);
            if (null != m_cShippingAddress) {

                m_strShipToFirstName = m_cShippingAddress.m_strFirstName;
                m_strShipToLastName = m_cShippingAddress.m_strLastName;
                m_strShipToMiddleName = m_cShippingAddress.m_strMiddleName;
                m_strShipToCompany = m_cShippingAddress.m_strCompanyName;
                m_strShipToAddress1 = m_cShippingAddress.m_strAddress1;
                m_strShipToAddress2 = m_cShippingAddress.m_strAddress2;
                m_strShipToCity = m_cShippingAddress.m_strCity;
                m_strShipToState = m_cShippingAddress.m_strState;
                m_strShipToZip = m_cShippingAddress.m_strPostalCode;
                m_strShipToCountry = m_cShippingAddress.m_strCountry;
            }
        }
        if (null != m_strCreditCardID) {
            m_cCreditCardInfo = PxCreditCardInfo.getCreditCardInfoByID(m_con, m_strCreditCardID);
            if (null != m_cCreditCardInfo) {
                m_strCreditCardType = m_cCreditCardInfo.m_strCardType;
                m_strCreditCardNumber = m_cCreditCardInfo.m_strCardNumber;
                m_iCardExpireMonth = m_cCreditCardInfo.m_iExpirationMonth;
                m_iCardExpireYear = m_cCreditCardInfo.m_iExpirationYear;
                PxMailingAddress cAddress = m_cCreditCardInfo.getBillingAddress();
                if (null != cAddress) {
                    m_strBillToFirstName = cAddress.m_strFirstName;
                    m_strBillToLastName = cAddress.m_strLastName;
                    m_strBillToMiddleName = cAddress.m_strMiddleName;
                    m_strBillToCompany = cAddress.m_strCompanyName;
                    m_strBillToAddress1 = cAddress.m_strAddress1;
                    m_strBillToAddress2 = cAddress.m_strAddress2;
                    m_strBillToCity = cAddress.m_strCity;
                    m_strBillToState = cAddress.m_strState;
                    m_strBillToZip = cAddress.m_strPostalCode;
                    m_strBillToCountry = cAddress.m_strCountry;
                }
            }
        }
    }

    /**
     * Stored in the PartnerCode column.
     */
    public String m_strPartner;
    /**
     * Primary key, used as the WHERE key by update() and delete().
     */
    private String m_strId;

    public String m_strUserId;

    public int m_iStatus;
    /**
     * Written to LastStatus; new orders start it at STAT_OPEN.
     */
    public int m_iLastStatus;

    /**
     * Key of the linked address, kept in step with m_cShippingAddress by update_shipping_address
     * and FinishQueryConstructor.
     */
    protected String m_strShippingAddressID;
    /**
     * Null until loaded or returned by updateAddress; update() passes it back to updateAddress and
     * delete() deletes it.
     */
    protected PxMailingAddress m_cShippingAddress;
    public String m_strShipToFirstName;
    public String m_strShipToLastName;
    public String m_strShipToMiddleName;
    public String m_strShipToCompany;
    public String m_strShipToAddress1;
    public String m_strShipToAddress2;
    public String m_strShipToCity;
    public String m_strShipToState;
    public String m_strShipToZip;
    public String m_strShipToCountry;

    /**
     * Key of the linked card record, kept in step with m_cCreditCardInfo the same way as the
     * shipping pair.
     */
    protected String m_strCreditCardID;
    protected PxCreditCardInfo m_cCreditCardInfo;
    /**
     * Nullable; setTimestampArg writes null as SQL NULL and SetMetaStrings skips null dates.
     */
    public Timestamp m_dateOpen;
    public Timestamp m_dateSubmit;
    public Timestamp m_dateSent;
    public Timestamp m_dateComplete;
    public String m_strEmailAddress;
    public String m_strPhoneNumber;
    public String m_strPromotionCode;
    public String m_strShippingMethod;
    public String m_strBillToFirstName;
    public String m_strBillToLastName;
    public String m_strBillToMiddleName;
    public String m_strBillToCompany;
    public String m_strBillToAddress1;
    public String m_strBillToAddress2;
    public String m_strBillToCity;
    public String m_strBillToState;
    public String m_strBillToZip;
    public String m_strBillToCountry;

    // credit card type, number and expiration month/year the user ordered with
    public String m_strCreditCardType;
    public String m_strCreditCardNumber;
    public int m_iCardExpireMonth;
    public int m_iCardExpireYear;

    /**
     * Price fields are saved through setIntArg with encryption requested and shown through
     * PxOrderCalculator.PriceToString in SetMetaStrings.
     */
    public int m_iTax100;
    public int m_iSubTotal100;
    public int m_iShippingWeight;
    public int m_iShippingCost100;
    public int m_iGrandTotal100;
    /**
     * Bit tested against sm_liFlags by the Arg helpers; while it is clear, columns marked for
     * encryption are stored and read as plain text.
     */
    private static long sm_EncryptFlag = 8;
    public String m_strAOL_SessionID;
    public String m_strReferenceNumber;
    public String m_strCreditReferenceNumber;

    public String m_strRenderPath;

    public String m_strExceptionTrace;
    public String m_strComments;
    public String m_strPartnerOrderId;
    public String m_strFulfillerOrderId;

    /**
     * Copies the five price fields into a new OrderPriceInfo; changing that object has no effect
     * on the order unless it is passed to setPriceInfo.
     */
    public JPxOrder.OrderPriceInfo getPriceInfo()
    {
        JPxOrder.OrderPriceInfo opd = new JPxOrder.OrderPriceInfo();
        opd.iSubTotal = m_iSubTotal100;
        opd.iSalesTax = m_iTax100;
        opd.iShippingCost = m_iShippingCost100;
        opd.iShippingWeight = m_iShippingWeight;
        opd.iGrandTotal = m_iGrandTotal100;
        return opd;
    }

    /**
     * Replaces all five price fields from opd; a null opd throws NullPointerException.
     */
    public void setPriceInfo(JPxOrder.OrderPriceInfo opd)
    {
        // note, we don't save this to the database right away, but this call stores the data:
        m_iSubTotal100 = opd.iSubTotal;
        m_iTax100 = opd.iSalesTax;
        m_iShippingCost100 = opd.iShippingCost;
        m_iShippingWeight = opd.iShippingWeight;
        m_iGrandTotal100 = opd.iGrandTotal;
    }

    /**
     * Binds at position iarg: null becomes SQL NULL of type VARCHAR and is never encrypted;
     * otherwise sm_crypt encrypts the value only when fEncrypt is true and the sm_EncryptFlag bit
     * is set in sm_liFlags.
     */
    protected static void setStringArg(PreparedStatement stmt, int iarg, String strValue, boolean fEncrypt)
        throws SQLException
    {
        if (null == strValue) {
            stmt.setNull(iarg, java.sql.Types.VARCHAR);
        } else {
            if (fEncrypt && ((sm_liFlags & sm_EncryptFlag) != 0)) {
                strValue = sm_crypt.Encrypt(strValue);
            }
            stmt.setString(iarg, strValue);
        }
    }
    protected static void setStringArg(PreparedStatement stmt, int iarg, String strValue)
        throws SQLException
    {
        setStringArg(stmt, iarg, strValue, false);
    }

    /**
     * Converts the int to decimal text before binding, so integer columns are sent as strings,
     * e.g. 1250 is bound as "1250" or its encrypted form; an int can never be written as NULL.
     */
    protected static void setIntArg(PreparedStatement stmt, int iarg, int iValue, boolean fEncrypt)
        throws SQLException
    {
        setStringArg(stmt, iarg, Integer.toString(iValue), fEncrypt);
    }

    /**
     * Timestamps are never encrypted; null becomes SQL NULL of type TIMESTAMP.
     */
    protected static void setTimestampArg(PreparedStatement stmt, int iarg, Timestamp ts)
        throws SQLException
    {
        if (null == ts) {
            stmt.setNull(iarg, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(iarg, ts);
        }
    }

    /**
     * Mirror of setStringArg: decrypts only non-null values and only when fEncrypt and the flag
     * bit are both set, so the flag must be in the same state on read as it was on write.
     */
    protected static String getStringArg(ResultSet rs, int iarg, boolean fEncrypt)
        throws Exception
    {
        String ret = rs.getString(iarg);
        if (fEncrypt && (null != ret) && ((sm_liFlags & sm_EncryptFlag) != 0)) {
            ret = sm_crypt.Decrypt(ret);
        }
        return ret;
    }

    protected static String getStringArg(ResultSet rs, int iarg)
        throws Exception
    {
        return getStringArg(rs, iarg, false);
    }

    /**
     * Returns 0 for a null column or text that does not parse, e.g. "" or "12.5" both give 0, so a
     * missing value and a stored zero look the same. Any exception from getStringArg itself
     * propagates, since only parsing is inside the try.
     */
    protected static int getIntArg(ResultSet rs, int iarg, boolean fEncrypt)
        throws Exception
    {
        String strResult = getStringArg(rs, iarg, fEncrypt);
        try {
            if (null != strResult) {
                return Integer.parseInt(strResult);
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        return 0;
    }
    
    public String getShippingState(){
    	return m_strShipToState;
    }

    public String getUserId(){
    	return m_strUserId;
    }
    
    /**
     * Delegates to PxOrderItem with this order's connection and ID; the result is not kept on the
     * order.
     */
    public Vector getItems() throws Exception{
    	return PxOrderItem.getItemsByOrderID(m_con, m_strId);
    }

	public String getShippingMethod() {
		return m_strShippingMethod;
	}

	public String getShippingZip() {
		return m_strShipToZip;
	}

	/**
	 * Publishes the order as named meta values. Each non-null date adds both its toString form and
	 * its millisecond value under a key ending in Time; a null date adds neither key. Other string
	 * fields are passed to SetMeta as they are, null included.
	 */
	public void SetMetaStrings(PxStringUtil sutil) {
        sutil.SetMeta("OrderID", ""+getId());
        sutil.SetMeta("OrderStatus", ""+m_iStatus);
        sutil.SetMeta("User", m_strUserId);
        sutil.SetMeta("RenderPath", m_strRenderPath);
        if (null != m_dateOpen) {
            sutil.SetMeta("DateOpen", m_dateOpen.toString());
            sutil.SetMeta("DateOpenTime", Long.toString(m_dateOpen.getTime()));
        }
        if (null != m_dateSubmit) {
            sutil.SetMeta("DateSubmit", m_dateSubmit.toString());
            sutil.SetMeta("DateSubmitTime", Long.toString(m_dateSubmit.getTime()));
        }
        if (null != m_dateSent) {
            sutil.SetMeta("DateSent", m_dateSent.toString());
            sutil.SetMeta("DateSentTime", Long.toString(m_dateSent.getTime()));
        }
        if (null != m_dateComplete) {
            sutil.SetMeta("DateComplete", m_dateComplete.toString());
            sutil.SetMeta("DateCompleteTime", Long.toString(m_dateComplete.getTime()));
        }
        sutil.SetMeta("UserEmail", m_strEmailAddress);
        sutil.SetMeta("PhoneNumber", m_strPhoneNumber);
        sutil.SetMeta("Comments", m_strComments);
        sutil.SetMeta("PartnerOrderID", m_strPartnerOrderId);
        sutil.SetMeta("FulfillerOrderID", m_strFulfillerOrderId);
        sutil.SetMeta("ShipToFirstName", m_strShipToFirstName);
        sutil.SetMeta("ShipToLastName", m_strShipToLastName);
        sutil.SetMeta("ShipToMiddleName", m_strShipToMiddleName);
        // Initial is set only for a non-empty middle name, e.g. "Lee" gives "L".
        if ((null != m_strShipToMiddleName) && (m_strShipToMiddleName.length() > 0)) {
            sutil.SetMeta("ShipToMiddleInitial",
                m_strShipToMiddleName.substring(0, 1));
        }
        sutil.SetMeta("ShipToCompany", m_strShipToCompany);
        sutil.SetMeta("ShipToAddress1", m_strShipToAddress1);
        sutil.SetMeta("ShipToAddress2", m_strShipToAddress2);
        sutil.SetMeta("ShipToCity", m_strShipToCity);
        sutil.SetMeta("ShipToState", m_strShipToState);
        sutil.SetMeta("ShipToZipCode", m_strShipToZip);
        sutil.SetMeta("ShipToCountry", m_strShipToCountry);

        sutil.SetMeta("BillToFirstName", m_strBillToFirstName);
        sutil.SetMeta("BillToLastName", m_strBillToLastName);
        sutil.SetMeta("BillToMiddleName", m_strBillToMiddleName);
        if ((null != m_strBillToMiddleName) && (m_strBillToMiddleName.length() > 0)) {
            sutil.SetMeta("BillToMiddleInitial",
                m_strBillToMiddleName.substring(0, 1));
        }
        sutil.SetMeta("BillToCompany", m_strBillToCompany);
        sutil.SetMeta("BillToAddress1", m_strBillToAddress1);
        sutil.SetMeta("BillToAddress2", m_strBillToAddress2);
        sutil.SetMeta("BillToCity", m_strBillToCity);
        sutil.SetMeta("BillToState", m_strBillToState);
        sutil.SetMeta("BillToZipCode", m_strBillToZip);
        sutil.SetMeta("BillToCountry", m_strBillToCountry);

        // TOTALS IN MONEY STRING FORM:
        sutil.SetMeta("SalesTax", PxOrderCalculator.PriceToString(m_iTax100));
        sutil.SetMeta("SubTotal", PxOrderCalculator.PriceToString(m_iSubTotal100));
        sutil.SetMeta("ShippingCost", PxOrderCalculator.PriceToString(m_iShippingCost100));
        sutil.SetMeta("GrandTotal", PxOrderCalculator.PriceToString(m_iGrandTotal100));

        // CREDIT CARD STUFF:

        String strCardLast4 = "";
        // Numbers shorter than four characters leave CreditCardLast4 empty; otherwise the last
        // four characters are taken, e.g. "123456789012" gives "9012".
        if ((null != m_strCreditCardNumber)
            && (m_strCreditCardNumber.length() >= 4)) {
            strCardLast4 =
                m_strCreditCardNumber.substring(m_strCreditCardNumber.length() - 4);
        }
        sutil.SetMeta("CreditCardLast4", strCardLast4);
        sutil.SetMeta("CardType", m_strCreditCardType);
        sutil.SetMeta("CardNumber", m_strCreditCardNumber);
        // Default-locale format with at least two integer digits and no grouping: month 7 becomes
        // "07", and a four-digit year gets no separator.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        nf.setGroupingUsed(false);
        sutil.SetMeta("ExpireMonth", nf.format(m_iCardExpireMonth));
        sutil.SetMeta("ExpireYear", nf.format(m_iCardExpireYear)); 

        // default the shipping method at least, if no one else has set it:
        if (null != m_strShippingMethod) {
            sutil.SetMeta("ShippingMethod", m_strShippingMethod);
        } else {
            sutil.SetMeta("ShippingMethod", "STD");
        }

        // Weight is written as plain decimal text, not through PriceToString.
        sutil.SetMeta("ShippingWeight", Integer.toString(m_iShippingWeight));
    }
}
