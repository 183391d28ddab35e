/*
 * Prices RECLCT orders in integer cents, using price, shipping and tax rules from a promotion
 * manager built on the given connection. Each rule lookup is keyed by the inherited partner,
 * promotion and user fields, so these must hold the intended values before any method runs.
 * getOptionPricing formats the album rules as strings for display, and calculateItemPrice turns
 * item properties into a line price. calculateOrderPrices sums the stored item prices, adds
 * shipping and rounded tax, and writes the totals back into the order.
 */
package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderItem;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * Price/Cost calculator for RECLCT orders.
 */
public class PxRECLCTCalculator extends PxOrderCalculator
{
    /*
     * Method: PxRECLCTCalculator(Connection)
     *
     * Purpose: Constructor Parameters: Connection con [IN]:
     * Database connection used to create the promotion manager that
     * the RECLCT order calculator will use to access promotion info.
     */
    public PxRECLCTCalculator( Connection con )
    {
	// This one manager is the only source of rules for all three pricing methods.
	m_cMgr = new PxPromotionManager( con );
    }


    /**
     * Returns the pricing options for a given item type.
     */
    public Properties getOptionPricing( String strItemType,
					int iProductID )
	throws Exception,
	PxCalculatorException
    {
	Properties result = new Properties();

	// The price rules are fetched before the item type is checked, so an unsupported type still
	// costs a lookup before the exception below.
	PxPromotionManager.AlbumPriceRules prices =
	    m_cMgr.getAlbumPriceRules( m_strPartnerCode,
				       m_strPromotionCode,
				       m_strUserID );
	if(strItemType.equalsIgnoreCase( "Album" ))
	{
	    result.setProperty( "BasePrice",
				PxOrderCalculator.PriceToString(
				    prices.iBasePrice ) );
	    result.setProperty( "BasePages",
				Integer.toString(
				    prices.iBasePages ) );
	    result.setProperty( "AdditionalPagePrice",
				PxOrderCalculator.PriceToString(
				    prices.iAdditionalPagePrice ) );
	    result.setProperty( "ExtraBookDiscount",
				PxOrderCalculator.PriceToString(
				    prices.iExtraBookDiscount ) );
	    result.setProperty( "LaminationPrice",
				PxOrderCalculator.PriceToString(
				    prices.iLaminationPrice ) );
	    result.setProperty( "SlipCasePrice",
				PxOrderCalculator.PriceToString(
				    prices.iSlipCasePrice ) );
	    result.setProperty( "LeatherPrice",
				PxOrderCalculator.PriceToString(
				    prices.iLeatherPrice ) );

	    PxPromotionManager.AlbumShippingRules shipping =
		m_cMgr.getAlbumShippingRules( m_strPartnerCode,
					      m_strPromotionCode,
					      m_strUserID,
					      "STD" );
	    result.setProperty( "StdFirstBookShipping",
				PxOrderCalculator.PriceToString(
				    shipping.iFirstBookPrice ) );
	    result.setProperty( "StdAddBookShipping",
				PxOrderCalculator.PriceToString(
				    shipping.iAdditionalBookPrice ) );

	    // The shipping variable is reused for the express rules, so the standard values must be
	    // copied into the result before this call.
	    shipping = m_cMgr.getAlbumShippingRules( m_strPartnerCode,
						     m_strPromotionCode,
						     m_strUserID,
						     "XPRS" );
	    result.setProperty( "XprsFirstBookShipping",
				PxOrderCalculator.PriceToString(
				    shipping.iFirstBookPrice ) );
	    result.setProperty( "XprsAddBookShipping",
				PxOrderCalculator.PriceToString(
				    shipping.iAdditionalBookPrice ) );

	    return result;
	}
	else
	{
	    throw new Exception( "Unsupported item type specified: "
				 + strItemType );
	}
    }


    /**
     * Calculates sub-total, shipping cost, sales tax and grand total
     * for the order and stores this information in the order object.
     */
    public void calculateOrderPrices( JPxOrder order )
	throws Exception,
	PxCalculatorException
    {
	PxPromotionManager.AlbumShippingRules shipping =
	    m_cMgr.getAlbumShippingRules( m_strPartnerCode,
					  m_strPromotionCode,
					  m_strUserID,
					  order.getShippingMethod() );

	// The tax arithmetic below divides by 10000, so the rate is in hundredths of a percent (825
	// gives 8.25%).
	int salesTaxRate = m_cMgr.getTaxRate( order.getShippingState() );

	JPxOrder.OrderPriceInfo info = new JPxOrder.OrderPriceInfo();

	Vector items = order.getItems();
	int iCount = items.size();
	info.iSubTotal = 0;
        info.iShippingCost = 0;

	for ( int ii = 0; ii < iCount; ii++ )
	{
	    JPxOrderItem item = (JPxOrderItem) items.elementAt(ii);
	    // Item prices are taken as line totals for the full quantity, as calculateItemPrice
	    // returns them.
	    info.iSubTotal += item.getPrice();

	    // Every line pays a first-book charge plus the additional rate for each extra copy:
	    // quantity 3 with 500 and 200 gives 500 + 2*200 = 900.
	    info.iShippingCost += shipping.iFirstBookPrice + 
		( shipping.iAdditionalBookPrice * 
		  ( item.getQuantity() - 1 ) );
	}

	// Calculate sales tax (rounded to the nearest cent).
	int stTemp = info.iSubTotal * salesTaxRate;
	// Rounds half up: a subtotal of 1999 at rate 825 gives 1649175, whose remainder 9175 adds
	// 10000, so the tax is 1659175/10000 = 165.
	if ( ( stTemp % 10000 ) >= 5000 )
	    stTemp += 10000;
	info.iSalesTax = stTemp / 10000;

	info.iGrandTotal = info.iSubTotal + info.iSalesTax + info.iShippingCost;

	order.setPriceInfo( info );
    }



    /**
     * Returns the total price (in cents) for a given item and quantity.
     *
     */
    public int calculateItemPrice( Properties props )
	throws Exception,
	PxCalculatorException
    {
	int retval = 0;

	PxPromotionManager.AlbumPriceRules prices =
	    m_cMgr.getAlbumPriceRules( m_strPartnerCode,
				       m_strPromotionCode,
				       m_strUserID );

	try
	{
	    // Integer.parseInt also throws NumberFormatException on a missing property, so an absent
	    // Quantity or NumPages ends in the generic exception below.
	    int iQty = Integer.parseInt( props.getProperty( "Quantity" ) );
	    String strItemName = props.getProperty( "ItemName" );
	    // Item names other than Album and CALNDR fall through and return 0.
	    if(strItemName.equalsIgnoreCase( "Album" ))
	    {
		// Base price
		retval = prices.iBasePrice;

		// Additional page price
		int iPageCount = Integer.parseInt( props.getProperty( "NumPages" ) );
		// Only pages beyond the base count are charged: 26 pages with a base of 20 at 50 each adds
		// 300.
		if ( iPageCount > prices.iBasePages )
		{
		    retval += ( prices.iAdditionalPagePrice * ( iPageCount -
								prices.iBasePages ) );
				
		}

		// Slip case price
		String str = props.getProperty( "SlipCase" );
		// The option counts as chosen for "YES" in any case or for "1".
		if ( str.equalsIgnoreCase( "YES" ) ||
		     str.equals( "1" ) )
		{
		    retval += prices.iSlipCasePrice;
		}

		// Lamination price
		str = props.getProperty( "Lamination" );
		if ( str.equalsIgnoreCase( "YES" ) ||
		     str.equals( "1" ) )
		{
		    retval += prices.iLaminationPrice;
		}

		// Leather price
		if ( props.getProperty( "CoverType" )
		     .equalsIgnoreCase( "Leather" ) )
		{
		    retval += prices.iLeatherPrice;
		}

		if ( iQty > 1 )
		{
		    // Every copy after the first is discounted: a unit price of 3000, quantity 3 and a
		    // discount of 500 gives 9000 - 1000 = 8000.
		    retval = (retval*iQty) - ( (iQty-1)
					       * prices.iExtraBookDiscount);
		}
	    }
	    else if(strItemName.equalsIgnoreCase( "CALNDR" ))
	    {
		// Simplified calendar price model
		retval = Integer.parseInt( props.getProperty( "SuggestedPrice" ) );
		
		if ( iQty > 1 )
		{
		    // Calendars take the caller's SuggestedPrice but reuse the album extra-book discount.
		    retval = (retval*iQty) - ( (iQty-1)
					       * prices.iExtraBookDiscount);
		}
	    }
	    
	    return retval;
	}
	catch ( NumberFormatException ex )
	{
	    // $TODO: Make this exception more "runtime-like"
	    throw new Exception( "Invalid integer property encountered" );
	}
    }


    //
    // --- Members ---
    //

    private PxPromotionManager m_cMgr;
}
