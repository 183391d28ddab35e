package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;

import java.sql.Connection;
import java.util.Properties;

/**
 * This is an abstract class that implements a factory pattern for the various
 * calculators used to determine pricing of orders. A calculator's job is to
 * determine a price for the items of an order.
 * 
 * Concrete calculators are created through createCalculator, which loads the
 * named class and calls its constructor taking a Connection.
 * 
 */
public abstract class PxOrderCalculator 
{
	protected String m_strPartnerCode;
	protected String m_strPromotionCode;
	protected String m_strUserID;

	protected Properties m_cSiteProps;
	
	
	public void SetAppProperties(Properties props)
	{
		m_cSiteProps = props;
	}

	// This will convert a price as an integer 100x the actual price into a string price
	public static String PriceToString(int iPrice)
	{
		// Always formats with two decimal places
		StringBuffer ret = new StringBuffer(Long.toString(Math.abs((long) iPrice)));

		// Pads to at least three digits so a decimal point always has a digit before it, e.g. 5
		// becomes "005" and then "0.05"; a negative price gets its sign after, e.g. "-0.05".
		while (ret.length() < 3)
		ret.insert(0, '0');

		ret.insert(ret.length()-2, '.');
		if (iPrice < 0)
		ret.insert(0, '-');
		
		return ret.toString();
	}

	public static int PriceToInt100(double dPrice)
	{
		double dRound = .5;
		if (dPrice<0) dRound = -.5;

		// The cast truncates toward zero, so adding 0.5 with the sign of the price rounds half
		// away from zero, e.g. 0.125 gives 13 and -0.125 gives -13.
		return (int) (dRound + 100 * dPrice);
	}
	
	
	
	/**
	 * A command like interface for object creation.
	 * Each object is responsible for creating and initializing thereafter.
	 * @return PxOrderCalculator
	 */
    public static PxOrderCalculator createCalculator
    ( 
    	Connection conPxAccount,
    	String strClassName, 
    	String strPartnerCode, 
    	String strPromotionCode,
        String strUserID
    ) throws Exception
    {

    	PxOrderCalculator cCalc = null;
    	
    	// The named class must extend PxOrderCalculator and have a public constructor taking a
    	// Connection.
    	cCalc = (PxOrderCalculator) 
			Class.forName (strClassName).getConstructor( Connection.class ).newInstance( conPxAccount);
    	
    	// A null or empty promotion code becomes "DEFAULT". Codes are upper-cased, but the user ID
    	// is kept as given.
    	if(null != strPromotionCode && !strPromotionCode.equals("")){
    		cCalc.m_strPromotionCode = strPromotionCode.toUpperCase();
    	} else {
    		cCalc.m_strPromotionCode = "DEFAULT";
    	}
    	
    	// These checks run only after the calculator has been built, so a missing partner code or
    	// user ID still constructs an instance first.
    	if(null != strPartnerCode && !strPartnerCode.equals("")){
    		cCalc.m_strPartnerCode = strPartnerCode.toUpperCase();
    	} else {
    		throw new Exception("Partner Code is required");
    	}
    	
    	if(null != strUserID && !strUserID.equals("")){
    		cCalc.m_strUserID = strUserID;
    	} else {
    		throw new Exception("User ID is required");
    	}
    	

    	return cCalc;
    }
	
    /**
     * Assumes a prebuilt order with all the quantities set in each item.
     * Calculates the prices of each item and of the order passed.
     * @param cOrder JPxOrder
     * @throws Exception - prices not found for product or code
     */
    public abstract void calculateOrderPrices( JPxOrder cOrder)
    	throws Exception
    ,	PxBadPromotionException
    	;

    /**
     * Assumes a prebuilt item with quantity 1 and all the options set.
     * @param cItem item properties
     * @return The total cost of the item
     * @throws Exception prices not found
     */
    public abstract int calculateItemPrice(Properties cItem) 
    throws Exception
    , PxBadPromotionException
	;

    public abstract Properties getOptionPricing(String strItemType, int iProductID)
    throws Exception
    , PxBadPromotionException
    ;
}
