/*
 * Reads and maintains promotion, album pricing, album shipping and state tax rules stored in
 * database tables, through one JDBC connection given at construction. Checkout-side calls first
 * count a user's logged uses of a promotion, then join the promotion row to its price or shipping
 * rule, reject it if over its use limit or past its expiry, and return money amounts scaled by 100
 * into int fields. Admin-side calls dump each table as a pair of pipe-separated strings of keys
 * and query-string-style rows, and upsert or delete single rows by checking for the key first.
 * Every method prepares and closes its own statements and result sets.
 */
package com.telvefen.commerce;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class PxPromotionManager
{
	/**
	 * Shared by every method; each method prepares and closes its own statements on it, and
	 * nothing in this class closes the connection itself.
	 */
	Connection m_cDb;

	/**
	 * Result of the table dump methods: two parallel lists joined with "|", so the n-th key names
	 * the n-th value row.
	 */
	public class RuleTableContents
	{
    	/**
    	 * Rows of the form "Name=value&Name=value", one per table row, separated by "|".
    	 */
    	public String strValues;
    	/**
    	 * Row keys in the same order as strValues; composite keys are joined with a comma.
    	 */
    	public String strKeys;
	};

	/**
	 * Price rule for one promotion; every field except iBasePages holds the column value
	 * multiplied by 100 and rounded to an int.
	 */
	protected static class AlbumPriceRules
	{
    	/**
    	 * Page count read unscaled from BasePages.
    	 */
    	public int iBasePages;
    	public int iBasePrice;
    	public int iAdditionalPagePrice;
    	public int iLaminationPrice;
    	public int iSlipCasePrice;
    	public int iLeatherPrice;
    	/**
    	 * Scaled from the AdditionalBookDiscount column.
    	 */
    	public int iExtraBookDiscount;
	};

	/**
	 * Shipping rule for one promotion and shipping method, both amounts scaled by 100 like
	 * AlbumPriceRules.
	 */
	protected static class AlbumShippingRules
	{
    	public int iFirstBookPrice;
    	public int iAdditionalBookPrice;
	};

	public PxPromotionManager(Connection cDb)
	{
		m_cDb = cDb;
	}

	/**
	 * Records one use of a promotion with the current time, which getPromotionUsage later counts
	 * against the promotion's UseCount. Null, empty or "DEFAULT" (in any case) promotion codes are
	 * not logged at all, and in that case strPartnerCode may be null; otherwise it must not be.
	 */
	public void LogPromotionUsage(String strPartnerCode, String strPromotionCode, String strUserID) throws Exception
	{
		if(null != strPromotionCode && !strPromotionCode.equals("") && !strPromotionCode.equalsIgnoreCase("DEFAULT"))
		{
			// Partner and promotion codes are stored upper-cased, while strUserID is stored as
			// given.
			strPartnerCode = strPartnerCode.toUpperCase();
			strPromotionCode = strPromotionCode.toUpperCase();

			String strSQLStmt = "insert into PxPromotionUsage " +
				"(PartnerCode,PromotionCode,UserID,Time) values (?,?,?,?)";
			PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, strPartnerCode);
				ps.setString(2, strPromotionCode);
				ps.setString(3, strUserID);
				// Every logged row gets a non-null Time, which is the column getPromotionUsage
				// counts.
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Returns how many usage rows match the exact partner, promotion and user strings; the codes
	 * are not upper-cased here, so callers must pass them in the case they were logged in.
	 */
	private int getPromotionUsage(String strPartnerCode, String strPromotionCode, String strUserID) throws Exception
	{
		int iPromotionUsage = 0;
		String strSQLStmt = "select count(Time) from PxPromotionUsage where PartnerCode=? and " +
			"PromotionCode=? and UserID=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strPartnerCode);
			ps.setString(2, strPromotionCode);
			ps.setString(3, strUserID);
			ResultSet rs = ps.executeQuery();
			try
			{
				// A count query always returns one row, so the 0 default only covers a driver
				// returning none.
				if(rs.next())
					iPromotionUsage = rs.getInt(1);
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
		return iPromotionUsage;
	}

	/**
	 * Looks up the price rule joined to a promotion and enforces the promotion's use limit and
	 * expiry before returning it; a missing promotion or rule, an exhausted limit or an expired
	 * date each throw PxBadPromotionException.
	 */
	protected AlbumPriceRules getAlbumPriceRules(String strPartnerCode, String strPromotionCode, String strUserID)
		throws Exception, PxCalculatorException
	{
		// Usage is counted first because the limit check below needs it while reading the
		// promotion row.
		int iPromotionUsage = getPromotionUsage(strPartnerCode, strPromotionCode, strUserID);

		String strSQLStmt = "select p.UseCount, p.Expiredate, pr.BasePrice, pr.BasePages, pr.AdditionalPagePrice, " +
			"pr.LaminationPrice, pr.SlipCasePrice, pr.LeatherPrice, pr.AdditionalBookDiscount " +
			"from PxPromotion p inner join PxAlbumPriceRules pr on p.PriceRulesID=pr.RuleID " +
			"where p.PartnerCode=? and p.PromotionCode=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strPartnerCode);
			ps.setString(2, strPromotionCode);
			ResultSet rs = ps.executeQuery();
			try
			{
				// Only the first matching row is read; the query does not order rows.
				if(rs.next())
				{
					AlbumPriceRules cRules = new AlbumPriceRules();
					int iUseCount = rs.getInt(1);
					// A UseCount of 0 or SQL NULL (getInt yields 0) means unlimited; with UseCount
					// 3, a user with 3 logged uses is refused and one with 2 passes.
					if(iUseCount > 0 && iPromotionUsage >= iUseCount)
						throw new PxBadPromotionException("Promotion use exceeded.  Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode);
					Timestamp expDate = rs.getTimestamp(2);
					// A NULL Expiredate never expires; otherwise any expiry instant earlier than
					// now rejects the promotion.
					if(null != expDate && expDate.before(new Timestamp(System.currentTimeMillis())))
						throw new PxBadPromotionException("Promotion Expired.  Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode);
					// Adding .5 before truncating rounds to the nearest unit: 19.99 gives
					// 1998.9999… after multiplying, plus .5 is 1999.4999…, truncated to 1999
					// rather than 1998.
					cRules.iBasePrice = (int)(.5 + rs.getDouble(3) * 100.0);
					cRules.iBasePages = rs.getInt(4);
					cRules.iAdditionalPagePrice = (int)(.5 + rs.getDouble(5) * 100.0);
					cRules.iLaminationPrice = (int)(.5 + rs.getDouble(6) * 100.0);
					cRules.iSlipCasePrice = (int)(.5 + rs.getDouble(7) * 100.0);
					cRules.iLeatherPrice = (int)(.5 + rs.getDouble(8) * 100.0);
					cRules.iExtraBookDiscount = (int)(.5 + rs.getDouble(9) * 100.0);
					return cRules;
				}
				else
					throw new PxBadPromotionException("AlbumPriceRules not found for Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode);
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Same flow as getAlbumPriceRules, but joins the promotion to its shipping rule for one
	 * shipping method, so each promotion can have one shipping rule row per method.
	 */
	protected AlbumShippingRules getAlbumShippingRules(String strPartnerCode, String strPromotionCode,
										String strUserID, String strMethod)
		throws Exception, PxCalculatorException
	{

		int iPromotionUsage = getPromotionUsage(strPartnerCode, strPromotionCode, strUserID);

		String strSQLStmt = "select p.UseCount, p.Expiredate, sr.FirstBookPrice, sr.AdditionalBookPrice " +
			"from PxPromotion p inner join PxAlbumShippingRules sr on p.ShipRulesID=sr.RuleID " +
			"where p.PartnerCode=? and p.PromotionCode=? and sr.ShippingMethod=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strPartnerCode);
			ps.setString(2, strPromotionCode);
			// strMethod is matched exactly; a method with no row for this rule throws
			// PxBadPromotionException naming the method.
			ps.setString(3, strMethod);
			ResultSet rs = ps.executeQuery();
			try
			{
				if(rs.next())
				{
					AlbumShippingRules cRules = new AlbumShippingRules();
					int iUseCount = rs.getInt(1);
					if(iUseCount > 0 && iPromotionUsage >= iUseCount)
						throw new PxBadPromotionException("Promotion use exceeded.  Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode);
					Timestamp expDate = rs.getTimestamp(2);
					if(null != expDate && expDate.before(new Timestamp(System.currentTimeMillis())))
						throw new PxBadPromotionException("Promotion Expired.  Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode);

					// Same half-up rounding to hundredths as the price rules, e.g. 4.5 becomes
					// 450.
					cRules.iFirstBookPrice = (int)(.5 + rs.getDouble(3) * 100.0);
					cRules.iAdditionalBookPrice = (int)(.5 + rs.getDouble(4) * 100.0);
					return cRules;
				}
				else
					throw new PxBadPromotionException("AlbumShippingRules not found for Partner:"
													+strPartnerCode+" Promo:"+strPromotionCode+" Method:"+strMethod);
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Returns the state's TaxRate scaled by 100 and rounded, e.g. 7.25 becomes 725; strState must
	 * be non-null. A state with no row yields 0 instead of an error.
	 */
	protected int getTaxRate(String strState) throws Exception, PxCalculatorException
	{
		// State codes are looked up in upper case
		strState = strState.toUpperCase();

		String strSQLStmt = "select TaxRate from PxTaxRules where State=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strState);
			ResultSet rs = ps.executeQuery();
			try
			{
				if(rs.next())
				{
					return (int)(.5 + rs.getDouble(1) * 100.0);
				}
				else
					return 0;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Dumps all tax rules ordered by state; with rows CA 7.25 and NY 4 the keys come out as
	 * "CA|NY" and the values as "State=CA&TaxRate=7.25|State=NY&TaxRate=4", with the numbers in
	 * whatever text form the driver gives. An empty table leaves both strings empty.
	 */
	public RuleTableContents getTaxTable() throws Exception
	{
		RuleTableContents cReturn = new RuleTableContents();
		cReturn.strKeys = "";
		cReturn.strValues = "";

		boolean bFirst = true;

		String strSQLStmt = "select State, TaxRate from PxTaxRules order by State";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ResultSet rs = ps.executeQuery();
			try
			{
				while(rs.next())
				{
					// The separator goes before every row but the first, so no leading or trailing
					// "|" appears.
					if(!bFirst)
					{
						cReturn.strKeys += "|";
						cReturn.strValues += "|";
					}
					bFirst = false;

					String strState = rs.getString(1);

					// Data
					cReturn.strValues += "State="+strState;
					// Values are the driver's text of the column, not the scaled int that
					// getTaxRate returns.
					cReturn.strValues += "&TaxRate="+rs.getString(2);

					// Key
					cReturn.strKeys += strState;
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		return cReturn;
	}

	/**
	 * Dumps every promotion ordered by partner then promotion code, keyed by "partner,promotion".
	 */
	public RuleTableContents getPromotionTable() throws Exception
	{
		RuleTableContents cReturn = new RuleTableContents();
		cReturn.strKeys = "";
		cReturn.strValues = "";
		boolean bFirst = true;

		String strSQLStmt = "select PartnerCode,PromotionCode,PriceRulesID,ShipRulesID," +
            "UseCount,ExpireDate from PxPromotion order by PartnerCode,PromotionCode";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ResultSet rs = ps.executeQuery();
			try
			{
				while(rs.next())
				{
					if(!bFirst)
					{
						cReturn.strKeys += "|";
						cReturn.strValues += "|";
					}
					bFirst = false;

					String strPartnerCode = rs.getString(1);
					String strPromotionCode = rs.getString(2);

					// Data
					cReturn.strValues += "PartnerCode="+strPartnerCode;
					cReturn.strValues += "&PromotionCode="+strPromotionCode;
					cReturn.strValues += "&PriceRulesID="+rs.getString(3);
					cReturn.strValues += "&ShipRulesID="+rs.getString(4);
					String strUseCount = rs.getString(5);
					// A NULL UseCount is written as an empty value rather than the text "null".
					if(rs.wasNull())
						strUseCount = "";
					cReturn.strValues += "&UseCount="+strUseCount;
					Timestamp expDate = rs.getTimestamp(6);
					String strExpDate = "";
					if(!rs.wasNull())
						strExpDate = new SimpleDateFormat("MMMM d, yyyy").format(expDate);
					cReturn.strValues += "&ExpireDate="+strExpDate;

					// Key
					cReturn.strKeys += strPartnerCode+","+strPromotionCode;
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		return cReturn;
	}

	/**
	 * Dumps every price rule ordered by RuleID, keyed by RuleID, with amounts in their unscaled
	 * stored form.
	 */
	public RuleTableContents getAlbumPriceRulesTable() throws Exception
	{
		RuleTableContents cReturn = new RuleTableContents();
		cReturn.strKeys = "";
		cReturn.strValues = "";
		boolean bFirst = true;

		String strSQLStmt = "select RuleID,BasePrice,BasePages,AdditionalPagePrice,LaminationPrice," +
            "SlipCasePrice,LeatherPrice,AdditionalBookDiscount from PxAlbumPriceRules order by RuleID";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ResultSet rs = ps.executeQuery();
			try
			{
				while(rs.next())
				{
					if(!bFirst)
					{
						cReturn.strKeys += "|";
						cReturn.strValues += "|";
					}
					bFirst = false;

					String strRuleID = rs.getString(1);

					// Data
					cReturn.strValues += "RuleID="+strRuleID;
					cReturn.strValues += "&BasePrice="+rs.getString(2);
					cReturn.strValues += "&BasePages="+rs.getString(3);
					cReturn.strValues += "&AdditionalPagePrice="+rs.getString(4);
					cReturn.strValues += "&LaminationPrice="+rs.getString(5);
					cReturn.strValues += "&SlipCasePrice="+rs.getString(6);
					cReturn.strValues += "&LeatherPrice="+rs.getString(7);
					cReturn.strValues += "&AdditionalBookDiscount="+rs.getString(8);

					// Key
					cReturn.strKeys += strRuleID;
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		return cReturn;
	}

	/**
	 * Dumps every shipping rule ordered by rule then method, keyed by "RuleID,ShippingMethod"
	 * since one rule has a row per method.
	 */
	public RuleTableContents getAlbumShippingRulesTable() throws Exception
	{
		RuleTableContents cReturn = new RuleTableContents();
		cReturn.strKeys = "";
		cReturn.strValues = "";
		boolean bFirst = true;

		String strSQLStmt = "select RuleID,ShippingMethod," +
            "FirstBookPrice,AdditionalBookPrice from PxAlbumShippingRules order by RuleID,ShippingMethod";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ResultSet rs = ps.executeQuery();
			try
			{
				while(rs.next())
				{
					if(!bFirst)
					{
						cReturn.strKeys += "|";
						cReturn.strValues += "|";
					}
					bFirst = false;

					String strRuleID = rs.getString(1);
					String strShippingMethod = rs.getString(2);

					// Data
					cReturn.strValues += "RuleID="+strRuleID;
					cReturn.strValues += "&ShippingMethod="+strShippingMethod;
					cReturn.strValues += "&FirstBookPrice="+rs.getString(3);
					cReturn.strValues += "&AdditionalBookPrice="+rs.getString(4);

					// Key
					cReturn.strKeys += strRuleID+","+strShippingMethod;
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		return cReturn;
	}

	/**
	 * Upserts one tax rule from a map holding "State" and "TaxRate" as Strings: a count query
	 * decides between update and insert. The state is stored as given, not upper-cased as
	 * getTaxRate looks it up.
	 */
	public void updateTaxRate(HashMap cValues) throws Exception
	{
		String strState = (String)cValues.get("State");

		boolean bExists = false;
		String strSQLStmt = "select count(State) from PxTaxRules where State=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strState);
			ResultSet rs = ps.executeQuery();
			try
			{
				// Any count above zero takes the update path.
				if(rs.next() && rs.getInt(1) > 0)
					bExists = true;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		if(bExists)
		{
			strSQLStmt = "update PxTaxRules set TaxRate=? where State=?";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				// TaxRate is bound as a String and left to the database to convert.
				ps.setString(1, (String)cValues.get("TaxRate"));
				ps.setString(2, strState);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			strSQLStmt = "insert into PxTaxRules (State,TaxRate) values (?,?)";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, strState);
				ps.setString(2, (String)cValues.get("TaxRate"));
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Upserts a promotion from a map where "UseCount" must be an Integer and "ExpireDate" a
	 * Timestamp (either may be absent), and the codes and rule IDs are Strings; other types fail
	 * the casts.
	 */
	public void updatePromotion(HashMap cValues) throws Exception
	{
		String strPartnerCode = (String)cValues.get("PartnerCode");
		String strPromotionCode = (String)cValues.get("PromotionCode");
		Integer oUseCount = (Integer)cValues.get("UseCount");
		// Zero or negative limits are stored as NULL, which the rule lookups treat as unlimited,
		// just as they would 0.
		if(null != oUseCount && oUseCount.intValue() <= 0)
			oUseCount = null;
		Timestamp exprDate = (Timestamp)cValues.get("ExpireDate");

		boolean bExists = false;
		String strSQLStmt = "select count(PartnerCode) from PxPromotion where PartnerCode=? and PromotionCode=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strPartnerCode);
			ps.setString(2, strPromotionCode);
			ResultSet rs = ps.executeQuery();
			try
			{
				if(rs.next() && rs.getInt(1) > 0)
					bExists = true;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		if(bExists)
		{
			strSQLStmt = "update PxPromotion set PriceRulesID=?, ShipRulesID=?, UseCount=?, ExpireDate=? " +
				"where PartnerCode=? and PromotionCode=?";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, (String)cValues.get("PriceRulesID"));
				ps.setString(2, (String)cValues.get("ShipRulesID"));
				// Absent values are bound with setNull so the columns become SQL NULL.
				if(null != oUseCount)
					ps.setInt(3, oUseCount.intValue());
				else
					ps.setNull(3,Types.INTEGER);
				if(null != exprDate)
					ps.setTimestamp(4, exprDate);
				else
					ps.setNull(4,Types.TIMESTAMP);
				ps.setString(5, strPartnerCode);
				ps.setString(6, strPromotionCode);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			strSQLStmt = "insert into PxPromotion (PartnerCode,PromotionCode,PriceRulesID,"+
				"ShipRulesID,UseCount,ExpireDate) values (?,?,?,?,?,?)";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, strPartnerCode);
				ps.setString(2, strPromotionCode);
				ps.setString(3, (String)cValues.get("PriceRulesID"));
				ps.setString(4, (String)cValues.get("ShipRulesID"));
				if(null != oUseCount)
					ps.setInt(5, oUseCount.intValue());
				else
					ps.setNull(5,Types.INTEGER);
				if(null != exprDate)
					ps.setTimestamp(6, exprDate);
				else
					ps.setNull(6,Types.TIMESTAMP);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Upserts a price rule keyed by "RuleID" from a map of String values, which the database
	 * converts on write.
	 */
	public void updatePriceRule(HashMap cValues) throws Exception
	{
		String strRuleID = (String)cValues.get("RuleID");

		boolean bExists = false;
		String strSQLStmt = "select count(RuleID) from PxAlbumPriceRules where RuleID=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strRuleID);
			ResultSet rs = ps.executeQuery();
			try
			{
				if(rs.next() && rs.getInt(1) > 0)
					bExists = true;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		if(bExists)
		{
			// The update binds SlipCasePrice second to match this column list, not the order the
			// dump query reads columns in; keep bindings aligned if the list changes.
			strSQLStmt = "update PxAlbumPriceRules set BasePrice=?, SlipCasePrice=?," +
				"BasePages=?, AdditionalPagePrice=?, LaminationPrice=?," +
				"LeatherPrice=?, AdditionalBookDiscount=? where RuleID=?";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, (String)cValues.get("BasePrice"));
				ps.setString(2, (String)cValues.get("SlipCasePrice"));
				ps.setString(3, (String)cValues.get("BasePages"));
				ps.setString(4, (String)cValues.get("AdditionalPagePrice"));
				ps.setString(5, (String)cValues.get("LaminationPrice"));
				ps.setString(6, (String)cValues.get("LeatherPrice"));
				ps.setString(7, (String)cValues.get("AdditionalBookDiscount"));
				ps.setString(8, strRuleID);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			// The insert uses the same column order as the update, with RuleID first.
			strSQLStmt = "insert into PxAlbumPriceRules (RuleID,BasePrice,SlipCasePrice,BasePages,AdditionalPagePrice," +
				"LaminationPrice,LeatherPrice,AdditionalBookDiscount) values (?,?,?,?,?,?,?,?)";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, strRuleID);
				ps.setString(2, (String)cValues.get("BasePrice"));
				ps.setString(3, (String)cValues.get("SlipCasePrice"));
				ps.setString(4, (String)cValues.get("BasePages"));
				ps.setString(5, (String)cValues.get("AdditionalPagePrice"));
				ps.setString(6, (String)cValues.get("LaminationPrice"));
				ps.setString(7, (String)cValues.get("LeatherPrice"));
				ps.setString(8, (String)cValues.get("AdditionalBookDiscount"));
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Upserts one shipping rule row keyed by both "RuleID" and "ShippingMethod", so adding a
	 * method to an existing rule inserts a new row.
	 */
	public void updateShipRule(HashMap cValues) throws Exception
	{
		String strRuleID = (String)cValues.get("RuleID");
		String strShippingMethod = (String)cValues.get("ShippingMethod");

		boolean bExists = false;
		String strSQLStmt = "select count(RuleID) from PxAlbumShippingRules where RuleID=? and ShippingMethod=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strRuleID);
			ps.setString(2, strShippingMethod);
			ResultSet rs = ps.executeQuery();
			try
			{
				if(rs.next() && rs.getInt(1) > 0)
					bExists = true;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}

		if(bExists)
		{
			strSQLStmt = "update PxAlbumShippingRules set FirstBookPrice=?, AdditionalBookPrice=?" +
				" where RuleID=? and ShippingMethod=?";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, (String)cValues.get("FirstBookPrice"));
				ps.setString(2, (String)cValues.get("AdditionalBookPrice"));
				ps.setString(3, strRuleID);
				ps.setString(4, strShippingMethod);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			strSQLStmt = "insert into PxAlbumShippingRules (RuleID,ShippingMethod,FirstBookPrice,AdditionalBookPrice) values (?,?,?,?)";
			ps = m_cDb.prepareStatement(strSQLStmt);
			try
			{
				ps.setString(1, strRuleID);
				ps.setString(2, strShippingMethod);
				ps.setString(3, (String)cValues.get("FirstBookPrice"));
				ps.setString(4, (String)cValues.get("AdditionalBookPrice"));
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Deletes the state's tax rule; the state is matched as given, and a state with no row changes
	 * nothing.
	 */
	public void deleteTaxRate(String strState) throws Exception
	{
		String strSQLStmt = "delete from PxTaxRules where State=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strState);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Deletes the promotion row only; its usage log rows in PxPromotionUsage are left in place.
	 */
	public void deletePromotion(String strPartnerCode, String strPromotionCode) throws Exception
	{
		String strSQLStmt = "delete from PxPromotion where PartnerCode=? and PromotionCode=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strPartnerCode);
			ps.setString(2, strPromotionCode);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Deletes the price rule by RuleID; promotions still pointing at it then fail lookup with
	 * "AlbumPriceRules not found".
	 */
	public void deletePriceRule(String strRuleID) throws Exception
	{
		String strSQLStmt = "delete from PxAlbumPriceRules where RuleID=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strRuleID);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Deletes one method's row of a shipping rule; other methods of the same rule are untouched.
	 */
	public void deleteShipRule(String strRuleID, String strShippingMethod) throws Exception
	{
		String strSQLStmt = "delete from PxAlbumShippingRules where RuleID=? and ShippingMethod=?";
		PreparedStatement ps = m_cDb.prepareStatement(strSQLStmt);
		try
		{
			ps.setString(1, strRuleID);
			ps.setString(2, strShippingMethod);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
