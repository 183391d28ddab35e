/*
 * Prices album, calendar and card order items and whole orders from per-partner database tables,
 * and works out shipping weight and cost. Each public method builds a fresh PricingInfo from the
 * shared connection, which loads the partner's base price tiers and option prices into
 * per-category vectors. calculateItemPrice and calculateOrderPrices read their inputs (ProductID,
 * NumPages, Quantity and others) from an item's options Properties and write computed values back
 * into it. Shipping runs from calculateShippingWeight to getShippingMethods to
 * calculateShippingCost, and the destination chooses between the partner's flat price table and
 * zone-based rate tables. Prices are carried as ints produced by PriceToInt100.
 */
package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

public class PxTelvefenCalculator extends PxOrderCalculator {
  /**
   * Every query in the class runs on this connection, and the class never closes it, so the caller
   * keeps ownership.
   */
  private Connection m_cDb;

  public PxTelvefenCalculator( Connection cDb ) {
    super();

    m_cDb = cDb;
  }

  /**
   * One base-price tier: for a product and page-sides setting, the prices apply up to MaxPages
   * pages. Price is charged for the first copy and CopyPrice for each further copy, and each has a
   * wholesale counterpart.
   */
  private class BookPricingInfo {
    public int m_iProductID;
    public int m_iPageSides;
    public int m_iMaxPages;
    public double m_fPrice;
    public double m_fCopyPrice;
    public double m_fWholesalePrice;
    public double m_fWholesaleCopyPrice;
  }
  
  /**
   * One option price row. calculateItemPrice matches it by trimmed option name and product ID.
   */
  private class PricingOption {
    public int m_iProductID;
    public String m_strOptionName;
    public double m_fOptionPrice;
    public double m_fOptionWholesalePrice;
  }
  
  private class ShippingPricing {
    public String m_strMethod;
    public double m_fFirstItemPrice;
    public int m_iFirstItemQuantity;
    public double m_fSubsequentItemPrice;
  }

  /**
   * Snapshot of one partner's pricing, split by category code. It is rebuilt on every pricing
   * call, so each call reads the current table contents.
   */
  private class PricingInfo {
    public Vector m_vBookPricingInfo = new Vector();
    public Vector m_vCalendarPricingInfo = new Vector();
    public Vector m_vCardPricingInfo = new Vector();
    public Vector m_vBookOptions = new Vector();
    public Vector m_vCalendarOptions = new Vector();
    public Vector m_vCardOptions = new Vector();
    
    /**
     * Base prices are read in ascending MaxPages order, so each category vector keeps ascending
     * tier order, and calculateItemPrice relies on that order. Rows whose trimmed category is not
     * ALBUM, CALNDR or CARD are dropped. Both queries filter on the inherited m_strPartnerCode and
     * run on m_cDb.
     */
    public PricingInfo( Connection c ) throws Exception {
      PreparedStatement ps;
      ResultSet rs;

      ps = m_cDb.prepareStatement( "select * from PxAlbumBasePrice " +
                                   "where PartnerCode=? order by MaxPages" );
      try {
        ps.setString( 1, m_strPartnerCode );
        rs = ps.executeQuery();
        try {
          while( rs.next() ) {
            String strProductCategory = rs.getString( "ProductCategory" ).trim();
            BookPricingInfo bpi = new BookPricingInfo();
            bpi.m_iProductID = rs.getInt( "ProductID" );
            bpi.m_iPageSides = rs.getInt( "PageSides" );
            bpi.m_iMaxPages = rs.getInt( "MaxPages" );
            bpi.m_fPrice = rs.getDouble( "Price" );
            bpi.m_fCopyPrice = rs.getDouble( "CopyPrice" );
            bpi.m_fWholesalePrice = rs.getDouble( "WholesalePrice" );
            bpi.m_fWholesaleCopyPrice = rs.getDouble( "WholesaleCopyPrice" );
            if ( strProductCategory.equals( "ALBUM" ) )
              m_vBookPricingInfo.addElement( bpi );
            else if ( strProductCategory.equals( "CALNDR" ) )
              m_vCalendarPricingInfo.addElement( bpi );
            else if ( strProductCategory.equals( "CARD" ) )
              m_vCardPricingInfo.addElement( bpi );
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }

      // The option query has no ORDER BY, so the vectors keep whatever row order the database
      // returns.
      ps = m_cDb.prepareStatement( "select * from PxAlbumOptionPrice where PartnerCode=?" );
      try {
        ps.setString( 1, m_strPartnerCode );
        rs = ps.executeQuery();
        try {
          while( rs.next() ) {
            String strProductCategory = rs.getString( "ProductCategory" ).trim();
            PricingOption op = new PricingOption();
            op.m_iProductID = rs.getInt( "ProductID" );
            op.m_strOptionName = rs.getString( "OptionName" );
            // The name is trimmed so that exact-match lookups such as "Leather" in
            // calculateItemPrice still match when the stored value has surrounding spaces.
            op.m_strOptionName = op.m_strOptionName.trim();
            op.m_fOptionPrice = rs.getDouble( "OptionPrice" );
            op.m_fOptionWholesalePrice = rs.getDouble( "OptionWholesalePrice" );
            if ( strProductCategory.equals( "ALBUM" ) )
              m_vBookOptions.addElement( op );
            else if ( strProductCategory.equals( "CALNDR" ) )
              m_vCalendarOptions.addElement( op );
            else if ( strProductCategory.equals( "CARD" ) )
              m_vCardOptions.addElement( op );
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
    }
  }

  /**
   * Builds a price list for one product. PricingTable and WholesalePricingTable are flat comma
   * lists with four values per tier: page sides, max pages, first-copy price and copy price, in
   * ascending MaxPages order. For example, tiers (1,20) and (1,30) give 1,20,p1,c1,1,30,p2,c2. The
   * category is matched ignoring case. A product with no tiers gets empty strings.
   */
  public Properties getOptionPricing(String strProductCategory, int iProductID) throws Exception, PxCalculatorException {
    Properties pResult = new Properties();
    PricingInfo pi = new PricingInfo( m_cDb );
    Vector vPricingInfo = null;
    Vector vOptionInfo = null;
    if ( strProductCategory.equalsIgnoreCase( "ALBUM" ) ) {
      vPricingInfo = pi.m_vBookPricingInfo;
      vOptionInfo = pi.m_vBookOptions;
    } else if ( strProductCategory.equalsIgnoreCase( "CALNDR" ) ) {
      vPricingInfo = pi.m_vCalendarPricingInfo;
      vOptionInfo = pi.m_vCalendarOptions;
    } else if ( strProductCategory.equalsIgnoreCase( "CARD" ) ) {
      vPricingInfo = pi.m_vCardPricingInfo;
      vOptionInfo = pi.m_vCardOptions;
    }
    String strPricingTable = "";
    String strWholesalePricingTable = "";
    for( int i = 0; i < vPricingInfo.size(); ++i ) {
      BookPricingInfo bpi = (BookPricingInfo) vPricingInfo.elementAt( i );
      if ( bpi.m_iProductID != iProductID )
        continue;
      if ( strPricingTable.length() != 0 )
        strPricingTable += ",";
      strPricingTable += Integer.toString( bpi.m_iPageSides ) + ",";
      strPricingTable += Integer.toString( bpi.m_iMaxPages ) + ",";
      strPricingTable += PriceToString( PriceToInt100( bpi.m_fPrice ) ) + ",";
      strPricingTable += PriceToString( PriceToInt100( bpi.m_fCopyPrice ) );
      if ( strWholesalePricingTable.length() != 0 )
        strWholesalePricingTable += ",";
      strWholesalePricingTable += Integer.toString( bpi.m_iPageSides ) + ",";
      strWholesalePricingTable += Integer.toString( bpi.m_iMaxPages ) + ",";
      strWholesalePricingTable += PriceToString( PriceToInt100( bpi.m_fWholesalePrice ) ) + ",";
      strWholesalePricingTable += PriceToString( PriceToInt100( bpi.m_fWholesaleCopyPrice ) );
    }
    pResult.setProperty( "PricingTable", strPricingTable );
    pResult.setProperty( "WholesalePricingTable", strWholesalePricingTable );
    // Option rows are not filtered by iProductID, so every option of the category is emitted as
    // <name>Price and <name>WholesalePrice. When two rows share a name, the later row's values
    // replace the earlier ones.
    for( int i = 0; i < vOptionInfo.size(); ++i ) {
      PricingOption op = (PricingOption) vOptionInfo.elementAt( i );
      String strOptionName = op.m_strOptionName;
      pResult.setProperty( strOptionName.trim() + "Price", PriceToString( PriceToInt100( op.m_fOptionPrice ) ) );
      pResult.setProperty( strOptionName.trim() + "WholesalePrice", PriceToString( PriceToInt100( op.m_fOptionWholesalePrice ) ) );
    }
    return pResult;
  }
  
  /**
   * Totals an order. Only items whose ItemName is ALBUM add their price to the subtotal, and of
   * those, only items linked to an album id add shipping weight and cost. orDealer must be a
   * PxOrder, because its ship-to fields are read through a cast. Sales tax is always zero, so the
   * grand total is the subtotal plus shipping, and it goes back to the order through setPriceInfo.
   */
  public void calculateOrderPrices( JPxOrder orDealer ) throws Exception, PxCalculatorException {
    JPxOrder.OrderPriceInfo opi = new JPxOrder.OrderPriceInfo();
    Vector vItems = orDealer.getItems();
    int iNumItems = vItems.size();
    PricingInfo pi = new PricingInfo( m_cDb );
    /* Initialize order shipping weight and costs, and tuck item weight and cost into it */
    opi.iSubTotal = 0;
    opi.iShippingCost = 0;
    opi.iShippingWeight = 0;
    for( int i = 0; i < iNumItems; ++i ) {
      PxOrderItem oi = (PxOrderItem) vItems.elementAt( i );
      Properties pItemOptions = oi.getOptions();
      String strItemName = pItemOptions.getProperty( "ItemName" );
      // An item with any other name adds nothing: no price, weight or shipping.
      if ( !strItemName.equalsIgnoreCase( "ALBUM" ) )
        continue;
      opi.iSubTotal += oi.getPrice();
      // An item without an album id counts toward the subtotal but adds no weight or shipping
      // cost.
      if ( oi.m_strAlbumId != null && !oi.m_strAlbumId.equals( "" ) ) {
        int iProductID = Integer.parseInt( pItemOptions.getProperty( "ProductID" ) );
        PxPrintProduct pp = PxPrintProduct.getPrintProductByPrintProductID( m_cDb, iProductID );
        // The product code comes from the print product row, not from the item's options. It is
        // written into the options because calculateShippingWeight and calculateShippingCost look
        // up their tables by ProductCode.
        String strProductCode = pp.m_strProductCode;
        PxOrder or = (PxOrder) orDealer;
        // US is mapped to USA because getShippingMethods and calculateShippingCost test for USA to
        // choose the domestic tables.
        String strCountry = or.m_strShipToCountry.equalsIgnoreCase( "US" ) ? "USA" : or.m_strShipToCountry;
        /* Provide calculator with address information */
        pItemOptions.setProperty( "ShipCountry", strCountry );
        pItemOptions.setProperty( "ShipState", or.m_strShipToState );
        pItemOptions.setProperty( "ShipPostalCode", or.m_strShipToZip );
        /* Provide calculator with product code */
        pItemOptions.setProperty( "ProductCode", strProductCode );
        /* Provide calculator with number of pages (if alredy known) */
        PxAlbum album = PxAlbum.getAlbumByAlbumID( m_cDb, oi.m_strAlbumId );
        // The page count is the album's stored print pages minus one, so an album with a single
        // print page gets 0.
        int iNumPages = PxPrintPage.getPrintPagesByRefID( m_cDb, album.getId() ).size() - 1;
        pItemOptions.setProperty( "NumPages", Integer.toString( iNumPages ) );
        /* Provide calculator with other information */
        if ( strProductCode.equals( "CARD" ) )
          pItemOptions.setProperty( "Package", Integer.toString( album.m_iSlipCase ) );
        // A calendar printed wider than tall has its page count halved with integer division (25
        // becomes 12) before weight and cost use it.
        if ( pp.m_strProductCategory.equals( "CALNDR" ) && pp.m_fPrintWidth > pp.m_fPrintHeight ) {
          pItemOptions.setProperty( "NumPages", Integer.toString( iNumPages / 2 ) );
        }
        /* Accumulate item weight to order weight */
        double fWeight = calculateShippingWeight( pItemOptions );
        // Each item's weight is rounded up on its own before it is added, so two items of 1.2 add
        // 4, not 3.
        opi.iShippingWeight += (int) Math.ceil( fWeight );
        /* Use the item's shipping cost for the order's shipping method */
        Vector vShippingMethods = getShippingMethods( or.m_strShipToState, strCountry, or.m_strShipToZip );
        // The method match ignores case. If no method matches, the item adds no shipping cost.
        for( int j = 0; j < vShippingMethods.size(); ++j ) {
          String strShippingMethod = (String) vShippingMethods.elementAt( j );
          if ( strShippingMethod.equalsIgnoreCase( orDealer.getShippingMethod() ) ) {
            // The cost uses this item's weight alone, so order shipping is a sum of per-item
            // costs, not a price on the combined weight.
            double fCost = calculateShippingCost( or.m_strShipToState, strCountry, or.m_strShipToZip, fWeight, strShippingMethod, pItemOptions );
            opi.iShippingCost += PriceToInt100( fCost );
            break;
          }
        }
      }
    }
    /* Calculate order details */
    opi.iSalesTax = 0;
    opi.iGrandTotal = opi.iSubTotal + opi.iSalesTax + opi.iShippingCost;
    /* Pass information back to order object*/
    orDealer.setPriceInfo( opi );
  }

  /**
   * Prices one item from its options. It returns the customer total for all copies, or the dealer
   * total when PriceType is Wholesale. It also writes the album price breakdown into pItemOptions
   * and, when CalculateShipping is YES, a cost for each shipping method. It returns 0 when
   * NumPages or Quantity is missing or not an integer; a missing or non-integer ProductID makes
   * parseInt throw.
   */
  public int calculateItemPrice( Properties pItemOptions ) throws Exception, PxCalculatorException {
    int iProductID = Integer.parseInt( pItemOptions.getProperty( "ProductID" ) );
    PricingInfo pi = new PricingInfo( m_cDb );
    String strItemName = pItemOptions.getProperty( "ItemName" );
    int iNumPages;
    // Calendars and cards keep this default and are priced against two-sided tiers.
    int iPageSides = 2;
    int iSoftCoverPrice = 1;
    int iHardCoverPrice = 1;
    int iMetallicPaper = 0;
    Vector vPricingInfo = null;
    Vector vOptionInfo = null;
    String strCalculateShipping;
    int iQuantity;
    int iCustomerPrice;
    int iCustomerCopyPrice;
    int iDealerPrice;
    int iDealerCopyPrice;
    try {
      iNumPages = Integer.parseInt( pItemOptions.getProperty( "NumPages" ) );;
      iQuantity = Integer.parseInt( pItemOptions.getProperty( "Quantity" ) );;
    } catch( Exception e ) {
      return 0;
    }
    // The leather totals stay zero unless an album has CoverType Leather and a matching option row
    // exists.
    int iLeatherPrice = 0;
    int iLeatherDealerPrice = 0;
    int iLeatherCost = 50;
    if ( strItemName.equalsIgnoreCase( "ALBUM" ) ) {
      vPricingInfo = pi.m_vBookPricingInfo;
      // Albums default to one-sided tiers. An odd PrintOptions value (lowest bit set) selects
      // two-sided tiers, and the whole value is kept for the later metallic-paper adjustment. A
      // non-numeric value is rethrown with the offending text.
      iPageSides = 1;
      String strPrintOptions = pItemOptions.getProperty( "PrintOptions" );
      if ( strPrintOptions != null ) {
        try {
          iMetallicPaper = Integer.parseInt( strPrintOptions );
          if ( ( iMetallicPaper & 1 ) != 0 )
            iPageSides = 2;
        } catch( Exception e ) {
          throw new Exception( "calculateItemPrice:PrintOptions="+strPrintOptions );
        }
      }
      // Albums must have CoverType set, since its value is compared without a null check. The
      // leather lookup uses the product ID before the soft-cover remapping below. It takes the
      // first Leather option for that product and scales it by quantity: an option price that
      // converts to 2000 with Quantity 3 gives 6000.
      if ( pItemOptions.getProperty( "CoverType" ).equalsIgnoreCase( "Leather" ) ) {
        /* Find leather option price to be applied later */
        for( int j = 0; j < pi.m_vBookOptions.size(); ++j ) {
          PricingOption op = (PricingOption) pi.m_vBookOptions.elementAt( j );
          if ( op.m_strOptionName.equals( "Leather" ) && op.m_iProductID == iProductID ) {
            iLeatherPrice += PriceToInt100( op.m_fOptionPrice ) * iQuantity;
            iLeatherDealerPrice += PriceToInt100( op.m_fOptionWholesalePrice ) * iQuantity;
            break;
          }
        }
      }
      if ( pItemOptions.getProperty( "CoverType" ).equalsIgnoreCase( "Soft" ) ) {
        // Soft covers are priced with another product's tiers: 110 and 111 use 112, and 120 to 122
        // use 123.
        if ( iProductID == 110 || iProductID == 111 )
          iProductID = 112;
        if ( iProductID == 120 || iProductID == 121 || iProductID == 122 )
          iProductID = 123;
      }
    } else if ( strItemName.equalsIgnoreCase( "CALNDR" ) ) {
      vPricingInfo = pi.m_vCalendarPricingInfo;
    } else if ( strItemName.equalsIgnoreCase( "CARD" ) ) {
      vPricingInfo = pi.m_vCardPricingInfo;
      // Cards use the Package value in place of NumPages when choosing a tier.
      iNumPages = Integer.parseInt( pItemOptions.getProperty( "Package" ) );
    }
    iCustomerPrice = 0;
    iCustomerCopyPrice = 0;
    iDealerPrice = 0;
    iDealerCopyPrice = 0;
    if ( strItemName.equalsIgnoreCase( "ALBUM" ) ) {
      int iBaseDealerPrice = 0;
      int iBaseDealerCopyPrice = 0;
      int iPricePerSpreadDealer = 0;
      int iPricePerSpreadCopyDealer = 0;
      /* First get the base price and the price increment per additional spread block */
      int iBaseCustomerPrice = 0;
      int iCopyCustomerPrice = 0;
      int iSpreadCustomerPrice = 0;
      int iSpreadCopyCustomerPrice = 0;
      int iPricePerSpreadDealerMetallic = 0;
      int iStdBookNumPages = 0;
      int iSpreadCount = 0;
      // Only the first two matching tiers are read, and these are the two smallest MaxPages
      // because PricingInfo sorts by MaxPages. The first gives the base prices and the page count
      // they include. The second gives the size of one extra block (the difference in MaxPages)
      // and the price per block (the difference in each price). Tiers at 20 pages for 3000 and 30
      // pages for 3500 give a 20-page base of 3000 and blocks of 10 pages at 500 each.
      for( int i = 0; i < vPricingInfo.size(); ++i ) {
        BookPricingInfo bpi = (BookPricingInfo) vPricingInfo.elementAt( i );
        if ( bpi.m_iProductID != iProductID || bpi.m_iPageSides != iPageSides )
          continue;
        if ( iStdBookNumPages != 0 ) {
          iSpreadCount = bpi.m_iMaxPages - iStdBookNumPages;
          iPricePerSpreadDealer = PriceToInt100( bpi.m_fWholesalePrice ) - iBaseDealerPrice;
          iPricePerSpreadCopyDealer = PriceToInt100( bpi.m_fWholesaleCopyPrice ) - iBaseDealerCopyPrice;
          iSpreadCustomerPrice = PriceToInt100( bpi.m_fPrice ) - iBaseCustomerPrice;
          iSpreadCopyCustomerPrice = PriceToInt100( bpi.m_fCopyPrice ) - iCopyCustomerPrice;
          break;
        }
        iStdBookNumPages = bpi.m_iMaxPages;
        iBaseDealerPrice = PriceToInt100( bpi.m_fWholesalePrice );
        iBaseDealerCopyPrice = PriceToInt100( bpi.m_fWholesaleCopyPrice );
        iBaseCustomerPrice = PriceToInt100( bpi.m_fPrice );
        iCopyCustomerPrice = PriceToInt100( bpi.m_fCopyPrice );
      }
      // Extra pages become whole blocks, rounded up: with a 20-page base and 10-page blocks, 35
      // pages give (15+9)/10 = 2 and 15 pages give (-5+9)/10 = 0. Division truncates toward zero,
      // and the clamp catches results like 0 pages, (-20+9)/10 = -1. With one matching tier,
      // iSpreadCount stays 0 and the raw page difference is kept. It then adds nothing to the
      // price, since the per-block prices are zero, but it is reported as ExtraPageCount.
      int iExtraSpreads = iNumPages - iStdBookNumPages;
      if ( iSpreadCount != 0 ) {
        iExtraSpreads = iExtraSpreads + iSpreadCount - 1;
        iExtraSpreads = iExtraSpreads / iSpreadCount;
        if ( iExtraSpreads < 0 )
          iExtraSpreads = 0;
      }
      iCustomerPrice = iBaseCustomerPrice + iExtraSpreads * iSpreadCustomerPrice;
      iCustomerCopyPrice = iCopyCustomerPrice + iExtraSpreads * iSpreadCopyCustomerPrice;
      iDealerPrice = iBaseDealerPrice + iExtraSpreads * iPricePerSpreadDealer;
      iDealerCopyPrice = iBaseDealerCopyPrice + iExtraSpreads * iPricePerSpreadCopyDealer;
      int iBaseWholesalePrice;
      int iBaseWholesaleCopyPrice;
      int iLeatherCostInC = 0;
      // For the VARIO partner, the per-copy dealer leather price goes into the dealer first-copy
      // price, and the per-copy customer leather price goes into the dealer copy price.
      // iLeatherDealerPrice is then zeroed, so the final dealer total adds no separate leather
      // amount. Otherwise per-copy leather is added only to the reported base prices, and the full
      // leather totals are added once at the end. Per-copy amounts use integer division, so 1000
      // over 3 copies gives 333.
      if ( m_strPartnerCode.equals( "VARIO" ) && strItemName.equalsIgnoreCase( "ALBUM" ) ) {
        /* For Vario, the per-copy leather cost is folded into the wholesale prices */
        iLeatherCostInC = iLeatherDealerPrice / iQuantity;
        iBaseWholesalePrice = iBaseDealerPrice + iLeatherCostInC;
        iDealerPrice += iLeatherCostInC;
        iLeatherCostInC = iLeatherPrice / iQuantity;
        /* Metallic paper on certain Vario book products takes 5 off the leather price */
        if ( ( iProductID == 111 || iProductID == 113 || iProductID == 121 ) && ( iMetallicPaper & 1 ) != 0 ) {
          // The 5 is taken off only when there is a leather amount, so an item without leather is
          // never pushed below zero.
          if ( iLeatherCostInC > 0 )
            iLeatherCostInC -= 5;
        }
        iBaseWholesaleCopyPrice = iBaseDealerCopyPrice + iLeatherCostInC;
        iDealerCopyPrice += iLeatherCostInC;
        iLeatherDealerPrice = 0;
      } else {
        /* Spread cost of leather over all of the copies */
        iLeatherCostInC = iLeatherPrice / iQuantity;
        iBaseCustomerPrice += iLeatherCostInC;
        iCopyCustomerPrice += iLeatherCostInC;
        iLeatherCostInC = iLeatherDealerPrice / iQuantity;
        iBaseWholesalePrice = iBaseDealerPrice + iLeatherCostInC;
        iBaseWholesaleCopyPrice = iBaseDealerCopyPrice + iLeatherCostInC;
      }
      // In the non-VARIO case the BaseProduct values include per-copy leather. In the VARIO case
      // the customer base values carry none and the wholesale ones do.
      pItemOptions.setProperty( "BaseProductPrice", Integer.toString( iBaseCustomerPrice ) );
      pItemOptions.setProperty( "AdditionalBaseProductPrice", Integer.toString( iCopyCustomerPrice ) );
      pItemOptions.setProperty( "BaseProductWholesalePrice", Integer.toString( iBaseWholesalePrice ) );
      pItemOptions.setProperty( "AdditionalBaseProductWholesalePrice", Integer.toString( iBaseWholesaleCopyPrice ) );
      pItemOptions.setProperty( "BaseExtraPagePrice", Integer.toString( iSpreadCustomerPrice ) );
      pItemOptions.setProperty( "AdditionalExtraPagePrice", Integer.toString( iSpreadCopyCustomerPrice ) );
      pItemOptions.setProperty( "BaseExtraPageWholesalePrice", Integer.toString( iPricePerSpreadDealer ) );
      pItemOptions.setProperty( "AdditionalExtraPageWholesalePrice", Integer.toString( iPricePerSpreadCopyDealer ) );
      pItemOptions.setProperty( "ExtraPageCount", Integer.toString( iExtraSpreads ) );
    } else {
      // Non-album items take the first tier, in ascending MaxPages, whose MaxPages is at least the
      // page count: tiers at 12 and 24 with 13 pages pick 24. If no tier fits, all four prices
      // stay 0.
      for( int i = 0; i < vPricingInfo.size(); ++i ) {
        BookPricingInfo bpi = (BookPricingInfo) vPricingInfo.elementAt( i );
        if ( bpi.m_iProductID != iProductID || bpi.m_iPageSides != iPageSides )
          continue;
        if ( bpi.m_iMaxPages < iNumPages )
          continue;
        iCustomerPrice = PriceToInt100( bpi.m_fPrice );
        iCustomerCopyPrice = PriceToInt100( bpi.m_fCopyPrice );
        iDealerPrice = PriceToInt100( bpi.m_fWholesalePrice );
        iDealerCopyPrice = PriceToInt100( bpi.m_fWholesaleCopyPrice );
        break;
      }
    }
    /* Calculate shipping, if requested */
    strCalculateShipping = pItemOptions.getProperty( "CalculateShipping" );
    double fWeightInLb = 0;
    // calculateShippingWeight and calculateShippingCost read ProductCode, NumPages, Quantity and,
    // for cards, Package from these options.
    if ( strCalculateShipping != null && strCalculateShipping.equalsIgnoreCase( "YES" ) ) {
      /* Calculate weight for shipping cost calculations */
      fWeightInLb = calculateShippingWeight( pItemOptions );
      // ShippingWeight is stored as the returned weight times 16, rounded up, so 1.3 gives 21.
      pItemOptions.setProperty( "ShippingWeight", Integer.toString( (int) Math.ceil( fWeightInLb * 16 ) ) );
      /* Get country */
      String strCountry = pItemOptions.getProperty( "ShipCountry" );
      // Missing destination fields fall back to fixed defaults so shipping can still be computed,
      // and US is mapped to USA as in calculateOrderPrices.
      if ( strCountry == null )
        strCountry = "USA";
      if ( strCountry.equalsIgnoreCase( "US" ) )
        strCountry = "USA";
      /* Get state */
      String strState = pItemOptions.getProperty( "ShipState" );
      if ( strState == null )
        strState = "CA";
      /* Get postal code */
      String strPostalCode = pItemOptions.getProperty( "ShipPostalCode" );
      if ( strPostalCode == null )
        strPostalCode = "94566";
      // Each method offered for the destination is priced with the same weight. It is listed as
      // ShipMethod0, ShipMethod1 and so on, with its cost under ShippingCost.<method>.
      Vector vMethods = getShippingMethods( strState, strCountry, strPostalCode );
      int iFirstClassShipping = 0;
      for( int i = 0; i < vMethods.size(); ++i ) {
        String strShippingMethod = (String) vMethods.elementAt( i );
        pItemOptions.setProperty( "ShipMethod" + i, strShippingMethod );
        double fCost = calculateShippingCost( strState, strCountry, strPostalCode, fWeightInLb, strShippingMethod, pItemOptions );
        pItemOptions.setProperty( "ShippingCost." + strShippingMethod, Integer.toString( PriceToInt100( fCost ) ) );
        if ( strShippingMethod.equals( "STD" ) ) {
          iFirstClassShipping = PriceToInt100( fCost );
        }
      }
    }
    // Totals all copies: first-copy price, plus Quantity-1 copy prices, plus the leather total. A
    // first copy of 4000, copies at 3000, Quantity 3 and leather 600 give 4000 + 6000 + 600 =
    // 10600.
    iCustomerPrice += ( iQuantity - 1 ) * iCustomerCopyPrice + iLeatherPrice;
    iDealerPrice += ( iQuantity - 1 ) * iDealerCopyPrice + iLeatherDealerPrice;
    String strPriceType = pItemOptions.getProperty( "PriceType" );
    // A PriceType of Wholesale, matched ignoring case, returns the dealer total instead.
    if ( strPriceType != null && strPriceType.compareToIgnoreCase( "Wholesale" ) == 0 )
      iCustomerPrice = iDealerPrice;
    return iCustomerPrice;
  }

  /**
   * Weighs one item with its shipping container. The copy weight comes from the first
   * PxAlbumShippingWeight row for the product code and ID. The container is the smallest one whose
   * capacity covers the container size. The copy weight times Quantity, plus the container weight,
   * is divided by 16. With no weight row the copy weight is 0, and with no large enough container
   * the container adds 0.
   */
  double calculateShippingWeight( Properties pItemOptions ) throws Exception {
    double fWeight = 0;
    int iQuantity = Integer.parseInt( pItemOptions.getProperty( "Quantity" ) );
    int iContainerSize = iQuantity;
    String strProductCode = pItemOptions.getProperty( "ProductCode" );
    int iProductID = Integer.parseInt( pItemOptions.getProperty( "ProductID" ) );
    String strQuery = "select * from PxAlbumShippingWeight where ProductCategory=?";
    // The ProductCategory column is matched against the item's ProductCode, and the ProductID is
    // parsed as an int before it is placed in the SQL.
    strQuery += " and ProductID=" + iProductID;
    PreparedStatement ps = m_cDb.prepareStatement( strQuery );
    try {
      ps.setString( 1, strProductCode );
      ResultSet rs = ps.executeQuery();
      try {
        if ( rs.next() ) {
          double fBaseWeight = rs.getDouble( "BaseWeight" );
          int iBaseSheets = rs.getInt( "BaseSheets" );
          double fIncrementalWeight = rs.getDouble( "ExtraSheetWeight" );
          int iNumPages = Integer.parseInt( pItemOptions.getProperty( "NumPages" ) );
          if ( strProductCode.equalsIgnoreCase( "ALBUM" ) ) {
            int iPageSides = 1;
            String strPrintOptions = pItemOptions.getProperty( "PrintOptions" );
            if ( strPrintOptions != null ) {
              // A non-numeric PrintOptions throws NumberFormatException here, without the wrapping
              // that calculateItemPrice applies.
              int iMetallicPaper = Integer.parseInt( strPrintOptions );
              if ( ( iMetallicPaper & 1 ) != 0 )
                iPageSides = 2;
            }
            // Album pages become sheets by rounding up to the page-sides count: 25 pages are 25
            // sheets one-sided, or (25+1)/2 = 13 two-sided. Each sheet beyond BaseSheets adds
            // ExtraSheetWeight, so 13 sheets over a base of 10 add three times that weight.
            iNumPages = ( iNumPages + iPageSides - 1 ) / iPageSides;
            fWeight = fBaseWeight;
            if ( iNumPages > iBaseSheets )
              fWeight += ( iNumPages - iBaseSheets ) * fIncrementalWeight;
          } else if ( strProductCode.equalsIgnoreCase( "CARD" ) ) {
            // For cards, the Package count stands in for sheets and also becomes the container
            // size, so the container is chosen by package count rather than by Quantity.
            iNumPages = Integer.parseInt( pItemOptions.getProperty( "Package" ) );
            iContainerSize = iNumPages;
            fWeight = fBaseWeight;
            if ( iNumPages > iBaseSheets )
              fWeight += ( iNumPages - iBaseSheets ) * fIncrementalWeight;
          } else if ( strProductCode.equalsIgnoreCase( "CALNDR" ) || strProductCode.equalsIgnoreCase( "MINICAL" ) ) {
            fWeight = fBaseWeight;
            if ( iNumPages > iBaseSheets )
              fWeight += ( iNumPages - iBaseSheets ) * fIncrementalWeight;
          }
        }
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
    strQuery = "select * from PxAlbumShipContainerWeight where ProductCategory=? order by Capacity";
    ps = m_cDb.prepareStatement( strQuery );
    double fContainerWeight = 0;
    try {
      ps.setString( 1, strProductCode );
      ResultSet rs = ps.executeQuery();
      try {
        // Rows arrive in ascending Capacity, so the first one at least as large as the container
        // size is the smallest that fits: capacities 1, 5 and 10 with size 3 pick 5.
        while( rs.next() ) {
          if ( rs.getInt( "Capacity" ) < iContainerSize )
            continue;
          fContainerWeight = rs.getDouble( "Weight" );
          break;
        }
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
    // A copy weight of 20, Quantity 2 and a container weight of 8 return (40+8)/16 = 3.0.
    return ( fWeight * iQuantity + fContainerWeight ) / 16; 
  }

  /**
   * Lists the shipping methods offered for a destination. USA destinations other than AK and HI
   * read the partner's flat price table. AK, HI and Canada (matched as Canada or CA) list every
   * method in their zone table, unfiltered. Any other country lists the methods whose zone row
   * matches Country by LIKE on the given name. DISTINCT removes repeats across zones and products.
   */
  Vector getShippingMethods( String strState, String strCountry, String strPostalCode ) throws Exception {
    Vector vMethods = new Vector();
    PreparedStatement ps;
    ResultSet rs;
    String strQuery;
    String strWhere = null;
    String strWhereValue = null;
    String strTableName;
    if ( !strCountry.equalsIgnoreCase( "USA" ) || strState.equalsIgnoreCase( "AK" ) || strState.equalsIgnoreCase( "HI" ) ) {
      if ( strCountry.equalsIgnoreCase( "USA" ) ) {
        strTableName = "PxShippingZoneUS";
      } else if ( strCountry.equalsIgnoreCase( "Canada" ) || strCountry.equalsIgnoreCase( "CA" ) ) {
        strTableName = "PxShippingZoneCanada";
      } else {
        strTableName = "PxShippingZoneIntl";
        strWhere = "where (Country like ?)";
        strWhereValue = strCountry;
      }
    } else {
      strTableName = "PxAlbumShippingPrice";
      strWhere = "where " +
                 "(PartnerCode=?)";
      strWhereValue = m_strPartnerCode;
    }
    // Only the flat-price and international queries have a placeholder, so a value is bound only
    // when strWhere is set.
    strQuery = "select distinct ShippingMethod from " + strTableName;
    if ( strWhere != null )
      strQuery += " " + strWhere;
    ps = m_cDb.prepareStatement( strQuery );
    try {
      if ( strWhere != null )
        ps.setString( 1, strWhereValue );
      rs = ps.executeQuery();
      try {
        while( rs.next() )
          vMethods.addElement( rs.getString( "ShippingMethod" ) );
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
    return vMethods;
  }
  
  /**
   * Returns the shipping cost for one item and method. It first reads the partner's price row for
   * the product code and method; a FirstItemPrice of 0 marks a flat fee and gives 0. Otherwise USA
   * destinations other than AK and HI are priced by quantity from that table, and all others by
   * weight and zone. A missing row at any stage gives 0.
   */
  double calculateShippingCost( String strState, String strCountry, String strPostalCode, double fWeight, String strShippingMethod, Properties pItemOptions ) throws Exception {
    String strShipZone = null;
    PreparedStatement ps;
    ResultSet rs;
    String strQuery;
    /* Retrieve shipping pricing row for the given shipping method */
    double fFirstItemShippingPrice = 0;
    int iFirstItemShippingQuantity = 0;
    double fSubsequentItemShippingPrice = 0;
    int iSubsequentItemShippingQuantity = 0;
    boolean bFlatFee = false;
    String strProductCode = pItemOptions.getProperty( "ProductCode" );
    strQuery =  "select * from PxAlbumShippingPrice " +
                " where (PartnerCode=?" +
                " AND ProductCategory=?" +
                " AND ShippingMethod=?)";
    ps = m_cDb.prepareStatement( strQuery );
    try {
      ps.setString( 1, m_strPartnerCode );
      ps.setString( 2, strProductCode );
      ps.setString( 3, strShippingMethod );
      rs = ps.executeQuery();
      try {
        if ( rs.next() ) {
          fFirstItemShippingPrice = rs.getDouble( "FirstItemPrice" );
          iFirstItemShippingQuantity = rs.getInt( "FirstItemQuantity" );
          fSubsequentItemShippingPrice = rs.getDouble( "SubsequentItemPrice" );
          iSubsequentItemShippingQuantity = rs.getInt( "SubsequentItemQuantity" );
          // Only an existing row with a zero FirstItemPrice sets the flat-fee flag. With no row at
          // all, the destination still decides the path.
          if ( fFirstItemShippingPrice == 0 )
            bFlatFee = true;
        }
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
    if ( bFlatFee ) {
      fFirstItemShippingPrice = 0;
    } else if ( strCountry.equalsIgnoreCase( "USA" ) && !strState.equalsIgnoreCase( "AK" ) && !strState.equalsIgnoreCase( "HI" ) ) {
      strQuery =  "select * from PxAlbumShippingPrice " +
                  " where (PartnerCode=?" +
                  " AND ProductCategory=?" +
                  " AND ShippingMethod=?)";
      ps = m_cDb.prepareStatement( strQuery );
      try {
        ps.setString( 1, m_strPartnerCode );
        ps.setString( 2, strProductCode );
        ps.setString( 3, strShippingMethod );
        rs = ps.executeQuery();
        try {
          if ( rs.next() ) {
            fFirstItemShippingPrice = rs.getDouble( "FirstItemPrice" );
            iFirstItemShippingQuantity = rs.getInt( "FirstItemQuantity" );
            fSubsequentItemShippingPrice = rs.getDouble( "SubsequentItemPrice" );
            iSubsequentItemShippingQuantity = rs.getInt( "SubsequentItemQuantity" );
            // The first FirstItemQuantity units cost FirstItemPrice, and every started block of
            // SubsequentItemQuantity further units costs SubsequentItemPrice. Cards count single
            // cards (Quantity times Package). First 1 unit at 5.00, blocks of 2 at 3.00 and
            // Quantity 4 give (4-1+2-1)/2 = 2 blocks, so 5.00 + 6.00 = 11.00.
            int iQuantity = Integer.parseInt( pItemOptions.getProperty( "Quantity" ) );
            if ( strProductCode.equalsIgnoreCase( "CARD" ) )
              iQuantity *= Integer.parseInt( pItemOptions.getProperty( "Package" ) );
            if ( iQuantity > iFirstItemShippingQuantity ) {
              iQuantity = iQuantity - iFirstItemShippingQuantity + iSubsequentItemShippingQuantity - 1;
              iQuantity = iQuantity / iSubsequentItemShippingQuantity;
              fFirstItemShippingPrice += ( iQuantity * fSubsequentItemShippingPrice );
            }
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
    } else {
      /* Determine shipping zone (depends on the shipping method, destination country
         and destination state) */
      String strTableName = null;
      String strWhere = null;
      String strWhereValue = null;
      int iWhereValueCount = 0;
      if ( strCountry.equalsIgnoreCase( "USA" ) ) {
        strTableName = "PxShippingZoneUS";
        int iZipCode;
        // AK and HI are located by the first five characters of the postal code parsed as an
        // integer, so the code must begin with five digits. The zone is the row whose ZipFirst to
        // ZipLast range holds that number.
        iZipCode = Integer.parseInt( strPostalCode.substring( 0, 5 ) );
        strWhere = "(ZipFirst <= " + iZipCode + " AND ZipLast >= " + iZipCode + ")";
      } else if ( strCountry.equalsIgnoreCase( "Canada" ) || strCountry.equalsIgnoreCase( "CA" ) ) {
        strTableName = "PxShippingZoneCanada";
        // Canada uses the first three characters, bound twice to test PostalCodeStart <= value <=
        // PostalCodeEnd as a string comparison.
        String strPostalCodeStart = strPostalCode.substring( 0, 3 );
        strWhere = "(PostalCodeStart <= ? AND PostalCodeEnd >= ?)";
        strWhereValue = strPostalCodeStart;
        iWhereValueCount = 2;
      } else {
        strTableName = "PxShippingZoneIntl";
        // Other countries bind the country name once for the LIKE test. iWhereValueCount tells the
        // binding loop how many placeholders follow the shipping method.
        strWhere = "Country like ?";
        strWhereValue = strCountry;
        iWhereValueCount = 1;
      }
      strQuery =  "select ShipZone from " + strTableName + 
                  " where ShippingMethod=? " +
                  " AND " + strWhere;
      ps = m_cDb.prepareStatement( strQuery );
      try {
        ps.setString( 1, strShippingMethod );
        for( int i = 0; i < iWhereValueCount; ++i )
          ps.setString( 2 + i, strWhereValue );
        rs = ps.executeQuery();
        try {
          // Only the first matching zone row is used.
          if ( rs.next() ) {
            strShipZone = rs.getString( "ShipZone" );
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
      fFirstItemShippingPrice = 0;
      if ( strShipZone != null ) {
        // The zone rate is read from a column named LB_ followed by the weight rounded up, so 2.3
        // reads LB_3. With no zone or no cost row the result stays 0.
        int iRoundedUpWeight = (int) Math.ceil( fWeight );
        String strColumnName = "LB_" + Integer.toString( iRoundedUpWeight );
        strQuery =  "select " + strColumnName + " from PxShippingCosts " +
                    " where ShippingMethod=? and ShipZone=?";
        ps = m_cDb.prepareStatement( strQuery );
        try {
          ps.setString( 1, strShippingMethod );
          ps.setString( 2, strShipZone );
          rs = ps.executeQuery();
          try {
            if ( rs.next() ) {
              fFirstItemShippingPrice = rs.getDouble( strColumnName );
            }
          } finally {
            rs.close();
          }
        } finally {
          ps.close();
        }
      }
    }
    return fFirstItemShippingPrice;
  }
}
