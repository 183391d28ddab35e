/*
 * Reads, creates and saves one site user row in the PxImageSiteUser table. Password, e-mail and
 * phone are encrypted when written and decrypted when read whenever the sm_EncryptFlag bit is set
 * in sm_liFlags. getUserByUserId builds a user from the result row, then FinishQueryConstructor
 * fills the shipping and billing fields from the address and card records that the row's IDs point
 * to. update works the other way: it pushes the flat shipping and billing fields into
 * PxMailingAddress and PxCreditCardInfo, takes back their IDs and then writes the user row.
 * SetMetaStrings passes the same fields to a PxStringUtil as named replacement strings.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxStringUtil;
import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class PxImageSiteUser extends PxDBEntity {
    /**
     * Column order matters: the ResultSet constructor reads columns in exactly this order, after
     * UserID, and update binds values in the same order.
     */
    protected static final String sm_strNonIDColumns = "Password,EmailAddress,PhoneNumber,CreditCardID,AddressID";
    protected static final String sm_strAllColumns = "UserID," + sm_strNonIDColumns;

    /**
     * Holds the non-ID column names split on commas, which become the SET list of the update
     * statement.
     */
    protected static String[] sm_astrColumns = PxUtility.splitString(sm_strNonIDColumns, ",");

    /**
     * Bit mask tested with a bitwise AND against sm_liFlags; encryption and decryption happen only
     * when the result is nonzero.
     */
    private static long sm_EncryptFlag = 4L;

    public String m_strUserID;
    public String m_strPassword;
    public String m_strEmailAddress;
    public String m_strPhoneNumber;

    /**
     * Holds the value of the AddressID column, so it is null when the row has no shipping address
     * linked.
     */
    protected String m_strShippingAddressID;
    protected String m_strCreditCardID;
    /**
     * Cached records, passed back into the update helpers so they can change an existing record
     * instead of starting from nothing.
     */
    protected PxMailingAddress m_cShippingAddress;
    protected PxCreditCardInfo m_cCreditCardInfo;

    /**
     * Flat copies of the shipping address, filled by FinishQueryConstructor and read back by
     * update_shipping_address.
     */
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

    public String m_strBillingFirstName;
    public String m_strBillingLastName;
    public String m_strBillingMiddleName;

    public String m_strBillingCompany;
    public String m_strBillingAddress1;
    public String m_strBillingAddress2;
    public String m_strBillingCity;
    public String m_strBillingState;
    public String m_strBillingZip;
    public String m_strBillingCountry;

    public String m_strCreditCardType;
    public String m_strCreditCardNumber;
    public int m_iCardExpireMonth;
    public int m_iCardExpireYear;

    /**
     * Result holder for SplitNames; the fields are package-private, so only code in this package
     * can read them.
     */
    public static class PxFullName {
        String strFirstName;
        String strMiddleName;
        String strLastName;
    }

    /**
     * A null value is bound as SQL NULL and never reaches the encryptor; any other value is
     * encrypted only if both bEncrypt and the flag bit allow it.
     */
    protected static void setStringArg(PreparedStatement cStatement, int iArgNo, String strValue, boolean bEncrypt)
            throws SQLException {
        if (null == strValue) {
            cStatement.setNull(iArgNo, Types.VARCHAR);
        } else {
            if (bEncrypt && (0 != (sm_liFlags & sm_EncryptFlag))) {
                strValue = sm_crypt.Encrypt(strValue);
            }

            cStatement.setString(iArgNo, strValue);
        }
    }

    /**
     * Plain overload that never encrypts, used for IDs and other clear columns.
     */
    protected static void setStringArg(PreparedStatement cStatement, int iArgNo, String strValue) throws SQLException {
        setStringArg(cStatement, iArgNo, strValue, false);
    }

    /**
     * The int is bound as its decimal string, so 7 becomes "7" and then passes through the same
     * optional encryption as any string.
     */
    protected static void setIntArg(PreparedStatement cStatement, int iArgNo, int iValue, boolean bEncrypt)
            throws SQLException {
        setStringArg(cStatement, iArgNo, Integer.toString(iValue), bEncrypt);
    }

    /**
     * Reads column iArgNo, which is 1-based, and decrypts it only when asked, when it is not null
     * and when the flag bit is set, so a NULL column comes back as null.
     */
    protected static String getStringArg(ResultSet cResults, int iArgNo, boolean bDecrypt) throws Exception {
        String strValue;

        strValue = cResults.getString(iArgNo);

        if (bDecrypt && (null != strValue) && (0 != (sm_liFlags & sm_EncryptFlag))) {
            strValue = sm_crypt.Decrypt(strValue);
        }

        return strValue;
    }

    protected static String getStringArg(ResultSet cResults, int iArgNo) throws Exception {
        return getStringArg(cResults, iArgNo, false);
    }

    public static PxImageSiteUser getUserByUserId(Connection cCon, String strUserId) throws SQLException, Exception {
        PreparedStatement cQuery;
        PxImageSiteUser cRetval = null;

        // The select list is sm_strAllColumns, which fixes the column order that the ResultSet
        // constructor depends on.
        cQuery = cCon.prepareStatement("select " + sm_strAllColumns + " from PxImageSiteUser where UserID=?");

        try {
            cQuery.setString(1, strUserId);

            ResultSet cResults = cQuery.executeQuery();

            try {
              if (cResults.next()) {
                  cRetval = new PxImageSiteUser(cCon, cResults);

                  // A second row for the same UserID is treated as an error rather than silently
                  // ignored; the finally blocks still close the result set and statement.
                  if (cResults.next()) {
                      throw new Exception("User isn't uniquely identified by user id");
                  }
              }
            } finally {
                cResults.close();
            }
        } finally {
            cQuery.close();
        }

        if (null != cRetval) {
            // Load address and card details once the query is closed
            cRetval.FinishQueryConstructor();
        }

        return cRetval;
    }

    /**
     * Inserts only UserID and Password, then builds the object through the constructor that calls
     * update, which writes the remaining columns into the row just inserted.
     */
    public static PxImageSiteUser newUser(Connection cCon, String strUserId, String strPassword)
            throws SQLException, Exception {
        // Check provided arguments
        if (strUserId.trim().length() == 0) {
            // Whitespace-only values are rejected because trim leaves them empty; a null argument
            // throws NullPointerException at trim.
            throw new Exception("User ID cannot be blank");
        }
        if (strPassword.trim().length() == 0) {
            throw new Exception("Password cannot be blank");
        }

        // Store the user info in the database
        PreparedStatement cInsert = cCon
                .prepareStatement("insert into PxImageSiteUser (UserID,Password) values (?,?)");

        try {
            int iColumnIndex = 1;
            setStringArg(cInsert, iColumnIndex++, strUserId);
            // Only the password is stored encrypted here; the user ID stays clear because it is
            // the lookup key in the where clause.
            setStringArg(cInsert, iColumnIndex++, strPassword, true);
            cInsert.executeUpdate();
        } finally {
            cInsert.close();
        }

        // The insert has to run first, because the constructor's update matches on UserID and
        // would change no row otherwise.
        return new PxImageSiteUser(cCon, strUserId, strPassword);
    }

    /**
     * Sends the flat shipping fields to PxMailingAddress.updateAddress together with the cached
     * record and keeps whatever record it returns.
     */
    private void update_shipping_address() throws Exception {
        m_cShippingAddress = PxMailingAddress.updateAddress(super.m_con, m_cShippingAddress, m_strShipToFirstName,
                m_strShipToMiddleName, m_strShipToLastName, m_strShipToCompany, m_strShipToAddress1, m_strShipToAddress2,
                m_strShipToCity, m_strShipToState, m_strShipToZip, m_strShipToCountry);

        // Connect database object to address object
        if (null != m_cShippingAddress) {
            // When updateAddress returns null, the old m_strShippingAddressID is kept unchanged.
            m_strShippingAddressID = m_cShippingAddress.getId();
        }
    }

    /**
     * Same pattern as the shipping helper, for the card and its billing address; note that the
     * year is passed before the month.
     */
    private void update_billing_info() throws Exception {
        m_cCreditCardInfo = PxCreditCardInfo.updateCardInfo(super.m_con, m_cCreditCardInfo, m_strCreditCardType,
                m_strCreditCardNumber, m_iCardExpireYear, m_iCardExpireMonth, m_strBillingFirstName,
                m_strBillingMiddleName, m_strBillingLastName, m_strBillingCompany, m_strBillingAddress1,
                m_strBillingAddress2, m_strBillingCity, m_strBillingState, m_strBillingZip, m_strBillingCountry);

        if (null != m_cCreditCardInfo) {
            m_strCreditCardID = m_cCreditCardInfo.getId();
        }
    }

    /**
     * Both helper calls must run before the row is written so that CreditCardID and AddressID hold
     * the IDs of the current records.
     */
    public void update() throws Exception, SQLException {
        // First make sure the address information is up to date
        update_shipping_address();
        update_billing_info();

        // Builds a statement that sets each column in sm_astrColumns from a parameter and matches
        // the row by UserID.
        PreparedStatement cUpdate = super.m_con.prepareStatement("update PxImageSiteUser set "
                + PxUtility.joinStrings(sm_astrColumns, "=?, ") + "=? " + " where UserID=?");

        try {
            // Bind values in parameter list
            int iColumnIndex = 1;
            // Binding order follows sm_strNonIDColumns, Password through AddressID, and ends with
            // UserID for the where clause; reordering either list breaks the pairing.
            setStringArg(cUpdate, iColumnIndex++, m_strPassword, true);
            setStringArg(cUpdate, iColumnIndex++, m_strEmailAddress, true);
            setStringArg(cUpdate, iColumnIndex++, m_strPhoneNumber, true);
            setStringArg(cUpdate, iColumnIndex++, m_strCreditCardID);
            setStringArg(cUpdate, iColumnIndex++, m_strShippingAddressID);
            setStringArg(cUpdate, iColumnIndex++, m_strUserID);
            cUpdate.executeUpdate();
        } finally {
            cUpdate.close();
        }
    }

    /**
     * Each field is published under a fixed key; null fields are passed through as they are.
     */
    public void SetMetaStrings(PxStringUtil cStringUtil) {
        // Set custom strings for replacement into output pages
        cStringUtil.SetMeta("User", m_strUserID);

        cStringUtil.SetMeta("UserEmail", m_strEmailAddress);
        cStringUtil.SetMeta("PhoneNumber", m_strPhoneNumber);

        cStringUtil.SetMeta("ShipToFirstName", m_strShipToFirstName);
        cStringUtil.SetMeta("ShipToLastName", m_strShipToLastName);
        cStringUtil.SetMeta("ShipToMiddleName", m_strShipToMiddleName);
        // The initial is set only for a non-empty middle name, for example "Marie" gives "M";
        // otherwise the key is not set at all.
        if ((null != m_strShipToMiddleName) && (m_strShipToMiddleName.length() > 0)) {
            cStringUtil.SetMeta("ShipToMiddleInitial", m_strShipToMiddleName.substring(0, 1));
        }
        cStringUtil.SetMeta("ShipToCompany", m_strShipToCompany);
        cStringUtil.SetMeta("ShipToAddress1", m_strShipToAddress1);
        cStringUtil.SetMeta("ShipToAddress2", m_strShipToAddress2);
        cStringUtil.SetMeta("ShipToCity", m_strShipToCity);
        cStringUtil.SetMeta("ShipToState", m_strShipToState);
        cStringUtil.SetMeta("ShipToZipCode", m_strShipToZip);
        cStringUtil.SetMeta("ShipToCountry", m_strShipToCountry);

        cStringUtil.SetMeta("BillToFirstName", m_strBillingFirstName);
        cStringUtil.SetMeta("BillToLastName", m_strBillingLastName);
        cStringUtil.SetMeta("BillToMiddleName", m_strBillingMiddleName);
        if ((null != m_strBillingMiddleName) && (m_strBillingMiddleName.length() > 0)) {
            cStringUtil.SetMeta("BillToMiddleInitial", m_strBillingMiddleName.substring(0, 1));
        }
        cStringUtil.SetMeta("BillToCompany", m_strBillingCompany);
        cStringUtil.SetMeta("BillToAddress1", m_strBillingAddress1);
        cStringUtil.SetMeta("BillToAddress2", m_strBillingAddress2);
        cStringUtil.SetMeta("BillToCity", m_strBillingCity);
        cStringUtil.SetMeta("BillToState", m_strBillingState);
        cStringUtil.SetMeta("BillToZipCode", m_strBillingZip);
        cStringUtil.SetMeta("BillToCountry", m_strBillingCountry);

        // Get last 4 digits of credit card
        String strCreditCardEnding = "";
        // "12345678" gives "5678"; a null number or one shorter than four characters leaves the
        // ending empty.
        if (null != m_strCreditCardNumber && m_strCreditCardNumber.length() >= 4) {
            strCreditCardEnding = m_strCreditCardNumber.substring(m_strCreditCardNumber.length() - 4);
        }
        cStringUtil.SetMeta("CreditCardLast4", strCreditCardEnding);

        cStringUtil.SetMeta("CardType", m_strCreditCardType);
        cStringUtil.SetMeta("CardNumber", m_strCreditCardNumber);
        // Expiry values are ints, so an unset month or year appears as "0".
        cStringUtil.SetMeta("ExpireMonth", Integer.toString(m_iCardExpireMonth));
        cStringUtil.SetMeta("ExpireYear", Integer.toString(m_iCardExpireYear));
    }

    /**
     * Splits on spaces and uses at most the first three parts; a null argument throws
     * NullPointerException.
     */
    public static PxFullName SplitNames(String strFullName) {
        PxFullName cRetval = new PxFullName();

        strFullName.indexOf(" ");
        String[] astrParts = PxUtility.splitString(strFullName, " ");

        // If the split yields no parts, strFirstName stays null.
        if (astrParts.length > 0) {
            cRetval.strFirstName = astrParts[0];
        }

        // "Ann Marie Lee" gives first Ann, middle Marie, last Lee; "Ann Lee" gives middle "" and
        // last Lee; a single word leaves both middle and last empty.
        if (astrParts.length > 2) {
            cRetval.strMiddleName = astrParts[1];
            cRetval.strLastName = astrParts[2];
        } else if (astrParts.length > 1) {
            cRetval.strMiddleName = "";
            cRetval.strLastName = astrParts[1];
        } else {
            cRetval.strMiddleName = "";
            cRetval.strLastName = "";
        }

        return cRetval;
    }


    /**
     * Copies the user, card, billing and shipping fields one by one from the given object; the
     * record IDs and cached records are not copied, so they stay null.
     */
    protected PxImageSiteUser(PxImageSiteUser18 cUser18) {
        super(cUser18);
        m_strUserID = cUser18.m_strUserID;
        m_strPassword = cUser18.m_strPassword;
        m_strEmailAddress = cUser18.m_strEmailAddress;
        m_strPhoneNumber = cUser18.m_strPhoneNumber;
        m_strCreditCardType = cUser18.m_strCreditCardType;
        m_strCreditCardNumber = cUser18.m_strCreditCardNumber;
        m_iCardExpireMonth = cUser18.m_iCardExpireMonth;
        m_iCardExpireYear = cUser18.m_iCardExpireYear;
        m_strBillingFirstName = cUser18.m_strBillingFirstName;
        m_strBillingLastName = cUser18.m_strBillingLastName;
        m_strBillingMiddleName = cUser18.m_strBillingMiddleName;
        m_strBillingCompany = cUser18.m_strBillingCompany;
        m_strBillingAddress1 = cUser18.m_strBillingAddress1;
        m_strBillingAddress2 = cUser18.m_strBillingAddress2;
        m_strBillingCity = cUser18.m_strBillingCity;
        m_strBillingState = cUser18.m_strBillingState;
        m_strBillingZip = cUser18.m_strBillingZip;
        m_strBillingCountry = cUser18.m_strBillingCountry;
        m_strShipToFirstName = cUser18.m_strShipToFirstName;
        m_strShipToLastName = cUser18.m_strShipToLastName;
        m_strShipToMiddleName = cUser18.m_strShipToMiddleName;
        m_strShipToCompany = "";
        m_strShipToAddress1 = cUser18.m_strShipToAddress1;
        m_strShipToAddress2 = cUser18.m_strShipToAddress2;
        m_strShipToCity = cUser18.m_strShipToCity;
        m_strShipToState = cUser18.m_strShipToState;
        m_strShipToZip = cUser18.m_strShipToZip;
        m_strShipToCountry = cUser18.m_strShipToCountry;
    }

    /**
     * Blanks every field before calling update, so new records and columns are written with empty
     * strings rather than nulls.
     */
    protected PxImageSiteUser(Connection cCon, String strUserID, String strPassword) throws Exception, SQLException {
        super(cCon);
        m_strUserID = strUserID;
        m_strPassword = strPassword;
        m_strEmailAddress = "";
        m_strPhoneNumber = "";

        m_strCreditCardType = "";
        m_strCreditCardNumber = "";
        m_iCardExpireMonth = 0;
        m_iCardExpireYear = 0;

        m_strBillingFirstName = "";
        m_strBillingLastName = "";
        m_strBillingMiddleName = "";
        m_strBillingCompany = "";
        m_strBillingAddress1 = "";
        m_strBillingAddress2 = "";
        m_strBillingCity = "";
        m_strBillingState = "";
        m_strBillingZip = "";
        m_strBillingCountry = "";

        m_strShipToFirstName = "";
        m_strShipToLastName = "";
        m_strShipToMiddleName = "";
        m_strShipToCompany = "";
        m_strShipToAddress1 = "";
        m_strShipToAddress2 = "";
        m_strShipToCity = "";
        m_strShipToState = "";
        m_strShipToZip = "";
        m_strShipToCountry = "";

        // Calls update, which writes to the database; the caller's newUser has already inserted
        // the row this statement matches.
        update();
    }

    /**
     * Fills only the user columns; the shipping and billing fields stay blank until
     * FinishQueryConstructor is called, which cannot happen while the ResultSet is still in use.
     */
    protected PxImageSiteUser(Connection cCon, ResultSet cResults) throws Exception, SQLException {
        super(cCon);
        // Read the columns in query order, index is 1-based
        int iColumnIndex = 1;
        m_strUserID = getStringArg(cResults, iColumnIndex++);
        // The three personal columns are decrypted, while the two record IDs are read in the clear
        // because the update stores them without encryption.
        m_strPassword = getStringArg(cResults, iColumnIndex++, true);
        m_strEmailAddress = getStringArg(cResults, iColumnIndex++, true);
        m_strPhoneNumber = getStringArg(cResults, iColumnIndex++, true);
        m_strCreditCardID = getStringArg(cResults, iColumnIndex++);
        m_strShippingAddressID = getStringArg(cResults, iColumnIndex++);

        // These defaults remain in place when the linked records are missing, so callers see empty
        // strings rather than nulls.
        m_strShipToFirstName = "";
        m_strShipToLastName = "";
        m_strShipToMiddleName = "";
        m_strShipToCompany = "";
        m_strShipToAddress1 = "";
        m_strShipToAddress2 = "";
        m_strShipToCity = "";
        m_strShipToState = "";
        m_strShipToZip = "";
        m_strShipToCountry = "";

        m_strCreditCardType = "";
        m_strCreditCardNumber = "";
        m_iCardExpireMonth = 0;
        m_iCardExpireYear = 0;

        m_strBillingFirstName = "";
        m_strBillingLastName = "";
        m_strBillingMiddleName = "";
        m_strBillingCompany = "";
        m_strBillingAddress1 = "";
        m_strBillingAddress2 = "";
        m_strBillingCity = "";
        m_strBillingState = "";
        m_strBillingZip = "";
        m_strBillingCountry = "";
    }

    /**
     * Must run after the ResultSet constructor, because it uses the two IDs that the constructor
     * read and issues its own queries on the same connection.
     */
    protected void FinishQueryConstructor() throws Exception {
        if (null != m_strShippingAddressID) {
            // Initialize shipping information
            this.m_cShippingAddress = PxMailingAddress.getAddressByID(super.m_con, m_strShippingAddressID);

            // A missing address record leaves the shipping fields empty but keeps
            // m_strShippingAddressID set.
            if (null != this.m_cShippingAddress) {
                m_strShipToFirstName = this.m_cShippingAddress.m_strFirstName;
                m_strShipToLastName = this.m_cShippingAddress.m_strLastName;
                m_strShipToMiddleName = this.m_cShippingAddress.m_strMiddleName;
                m_strShipToCompany = this.m_cShippingAddress.m_strCompanyName;
                m_strShipToAddress1 = this.m_cShippingAddress.m_strAddress1;
                m_strShipToAddress2 = this.m_cShippingAddress.m_strAddress2;
                m_strShipToCity = this.m_cShippingAddress.m_strCity;
                m_strShipToState = this.m_cShippingAddress.m_strState;
                m_strShipToZip = this.m_cShippingAddress.m_strPostalCode;
                m_strShipToCountry = this.m_cShippingAddress.m_strCountry;
            }
        }

        // The card lookup also supplies the billing address, so the billing fields are filled only
        // when both the card record and its address exist.
        if (null != m_strCreditCardID) {
            m_cCreditCardInfo = PxCreditCardInfo.getCreditCardInfoByID(m_con, m_strCreditCardID);
            if (null != m_cCreditCardInfo) {
                m_strCreditCardType = m_cCreditCardInfo.m_strCardType;
                m_strCreditCardNumber = m_cCreditCardInfo.m_strCardNumber;
                m_iCardExpireMonth = m_cCreditCardInfo.m_iExpirationMonth;
                m_iCardExpireYear = m_cCreditCardInfo.m_iExpirationYear;

                PxMailingAddress cAddress = m_cCreditCardInfo.getBillingAddress();
                if (null != cAddress) {
                    m_strBillingFirstName = cAddress.m_strFirstName;
                    m_strBillingLastName = cAddress.m_strLastName;
                    m_strBillingMiddleName = cAddress.m_strMiddleName;
                    m_strBillingCompany = cAddress.m_strCompanyName;
                    m_strBillingAddress1 = cAddress.m_strAddress1;
                    m_strBillingAddress2 = cAddress.m_strAddress2;
                    m_strBillingCity = cAddress.m_strCity;
                    m_strBillingState = cAddress.m_strState;
                    m_strBillingZip = cAddress.m_strPostalCode;
                    m_strBillingCountry = cAddress.m_strCountry;
                }
            }
        }
    }
}
