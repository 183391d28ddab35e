/*
 * Prices oneSRC albums and calendars from three database tables: PxAlbumBasePrice (album rows by
 * page count, plus the calendar price), PxAlbumOptionPrice (named surcharges) and
 * PxAlbumShippingRules (first and additional shipping per method). The inner PricingInfo re-reads
 * the first two tables on every getOptionPricing or calculateItemPrice call, so nothing is cached
 * between calls. calculateOrderPrices reads the shipping rules for the order's method, sums the
 * item prices and shipping, and charges no tax. Decimal prices become hundredths by scaling,
 * adding 0.5 and truncating.
 */
package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.demo.PxOrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Calculator implementation for oneSRC.
 */
public class PxONESRCCalculator extends PxOrderCalculator {

  private Connection m_cDb;

  public PxONESRCCalculator(Connection cDb) {
    m_cDb = cDb;
  }

  /**
   * One album price row: the page-sides value matched against 1 or 2, the page-count ceiling it
   * covers, and the first-copy and extra-copy prices as decimals.
   */
  private class BookPricingInfo {
    public int m_iPageSides;
    public int m_iMaxPages;
    public double m_fPrice;
    public double m_fCopyPrice;
  }

  /**
   * A named surcharge whose name is trimmed on load and later matched exactly, such as Leather,
   * SoftBound or MiniCal.
   */
  private class PricingOption {
    public String m_strOptionName;
    public double m_fOptionPrice;
  }

  /**
   * Album rows and options keep the order the queries returned them in, and that order decides
   * which row calculateItemPrice matches first.
   */
  private class PricingInfo {
    public double m_fCalendarPrice = 0.0;
    public double m_fCalendarCopyPrice = 0.0;
    public Vector m_vBookPricingInfo = new Vector();
    public Vector m_vBookOptions = new Vector();
    public Vector m_vCalendarOptions = new Vector();

    /**
     * Runs both queries in turn, closing each result set and statement in finally blocks even when
     * reading fails. Rows whose trimmed category is neither ALBUM nor CALNDR are ignored.
     */
    public PricingInfo(Connection cDb) throws Exception {
      PreparedStatement cStat = m_cDb.prepareStatement(
          "select * from PxAlbumBasePrice");
      try {
        ResultSet cRes = cStat.executeQuery();
        try {
          while (cRes.next()) {
            String strCategory = cRes.getString("ProductCategory");
            strCategory = strCategory.trim();
            if (strCategory.equals("ALBUM")) {
              BookPricingInfo cInfo = new BookPricingInfo();
              cInfo.m_iPageSides = cRes.getInt("PageSides");
              cInfo.m_iMaxPages = cRes.getInt("MaxPages");
              cInfo.m_fPrice = cRes.getDouble("Price");
              cInfo.m_fCopyPrice = cRes.getDouble("CopyPrice");
              m_vBookPricingInfo.addElement(cInfo);
            } else if (strCategory.equals("CALNDR")) {
              // Calendar pricing is a single pair, so when several CALNDR rows exist the last one
              // read wins.
              m_fCalendarPrice = cRes.getDouble("Price");
              m_fCalendarCopyPrice = cRes.getDouble("CopyPrice");
            }
          }

        } finally {
          cRes.close();
        }
      } finally {
        cStat.close();
      }

      /**
       * Now query deal with the option pricing by similar way.
       */
      cStat = m_cDb.prepareStatement(
          "select * from PxAlbumOptionPrice");
      try {
        ResultSet cRes = cStat.executeQuery();
        try {
          while (cRes.next()) {
            String strCategory = cRes.getString("ProductCategory");
            strCategory = strCategory.trim();
            PricingOption cInfo = new PricingOption();
            cInfo.m_strOptionName = cRes.getString("OptionName");
            cInfo.m_strOptionName = cInfo.m_strOptionName.trim();
            cInfo.m_fOptionPrice = cRes.getDouble("OptionPrice");
            if (strCategory.equals("ALBUM")) {
              m_vBookOptions.addElement(cInfo);
            } else if (strCategory.equals("CALNDR")) {
              m_vCalendarOptions.addElement(cInfo);
            }
          }
        } finally {
          cRes.close();
        }
      } finally {
        cStat.close();
      }
    }

  }

  public Properties getOptionPricing(String strItemType, int iProductID) throws Exception, PxCalculatorException {

    Properties cProps = new Properties();
    PricingInfo cInfo = new PricingInfo(m_cDb);

    if (strItemType.equalsIgnoreCase("ALBUM")) {

      String strPricingTable = "";
      // Each album row adds four fields (page sides, max pages, price, copy price), and rows are
      // joined with commas into one flat list, so a reader must split it in groups of four.
      for (int i = 0; i < cInfo.m_vBookPricingInfo.size(); i++) {
        BookPricingInfo cBookInfo =
            (BookPricingInfo) cInfo.m_vBookPricingInfo.elementAt(i);

        if (strPricingTable.length() != 0) {
          strPricingTable += ",";
        }

        strPricingTable += Integer.toString(cBookInfo.m_iPageSides) + ",";
        strPricingTable += Integer.toString(cBookInfo.m_iMaxPages) + ",";
        // Adding 0.5 before truncation rounds to the nearest hundredth: 100.0 * 19.99 is
        // 1998.9999999999998 as a double, which truncates to 1998 alone but to 1999 with the 0.5.
        strPricingTable += PxOrderCalculator.PriceToString((int) (
            0.5 + 100.0 * cBookInfo.m_fPrice)) + ",";
        strPricingTable += PxOrderCalculator.PriceToString((int) (
            0.5 + 100.0 * cBookInfo.m_fCopyPrice));

      }
      cProps.setProperty("PricingTable", strPricingTable);

      for (int i = 0; i < cInfo.m_vBookOptions.size(); i++) {
        PricingOption cTmpInfo =
            (PricingOption) cInfo.m_vBookOptions.elementAt(i);
        // Each option becomes a property named after it plus Price, such as LeatherPrice, and a
        // duplicate name keeps the last value.
        cProps.setProperty(cTmpInfo.m_strOptionName.trim() + "Price",
                           PxOrderCalculator.PriceToString((int) (
            0.5 + 100.0 * cTmpInfo.m_fOptionPrice)));
      }

    } else if (strItemType.equalsIgnoreCase("CALNDR")) {

      // Calendars expose BasePrice and CopyPrice, which are zero when no CALNDR row was loaded.
      // Any item type other than ALBUM or CALNDR returns an empty set without error.
      cProps.setProperty("BasePrice", PxOrderCalculator.PriceToString((int) (
          0.5 + 100.0 * cInfo.m_fCalendarPrice)));
      cProps.setProperty("CopyPrice", PxOrderCalculator.PriceToString((int) (
          0.5 + 100.0 * cInfo.m_fCalendarCopyPrice)));

      for (int i = 0; i < cInfo.m_vCalendarOptions.size(); i++) {
        PricingOption cTmpInfo =
            (PricingOption) cInfo.m_vCalendarOptions.elementAt(i);
        cProps.setProperty(cTmpInfo.m_strOptionName.trim() + "Price",
                           PxOrderCalculator.PriceToString((int) (
            0.5 + 100.0 * cTmpInfo.m_fOptionPrice)));
      }

    }

    return cProps;

  }

  public void calculateOrderPrices(JPxOrder cOrder) throws Exception, PxCalculatorException {

    JPxOrder.OrderPriceInfo cInfo = new JPxOrder.OrderPriceInfo();

    /**
     * Get the items that comprise this order, loop over each,
     * and pull the information from these options.
     */
    Vector vItems = cOrder.getItems();
    int n = vItems.size();

    /**
     * Pull the shipping pricing out of the database for the chosen shipping method.
     */
    PreparedStatement cStat = m_cDb.prepareStatement(
        "select * from PxAlbumShippingRules where ShippingMethod=?");
    // Rates default to zero, so a method with no matching rule row adds no shipping.
    int iBookFirst = 0;
    int iBookAdditional = 0;
    int iCalndrFirst = 0;
    int iCalndrAdditional = 0;

    try {
      cStat.setString(1, cOrder.getShippingMethod());
      ResultSet cRes = cStat.executeQuery();
      try {
        while (cRes.next()) {
          // RuleID is compared exactly, without trimming or ignoring case, and a later row with
          // the same RuleID overwrites an earlier one.
          String strCategory = cRes.getString("RuleID");
          if (strCategory.equals("ALBUM")) {
            iBookFirst = (int) (0.5 + 100.0 * cRes.getDouble("FirstBookPrice"));
            iBookAdditional = (int) (0.5 + 100.0 * cRes.getDouble("AdditionalBookPrice"));
          } else if (strCategory.equals("CALNDR")) {
            iCalndrFirst = (int) (0.5 + 100.0 * cRes.getDouble("FirstBookPrice"));
            iCalndrAdditional = (int) (0.5 + 100.0 * cRes.getDouble("AdditionalBookPrice"));
          }
        }

      } finally {
        cRes.close();
      }
    } finally {
      cStat.close();
    }

    /**
     * Total up the sub total of all items.
     */
    cInfo.iSubTotal = 0;

    /**
     * Also total up the shipping cost.
     */
    cInfo.iShippingCost = 0;

    for (int i = 0; i < n; i++) {

      PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
      Properties cItemProps = cItem.getOptions();
      // Only items whose ItemName is ALBUM, in any case, add to subtotal or shipping, and their
      // subtotal is the price the item already holds rather than a fresh calculation.
      if (cItemProps.getProperty("ItemName").equalsIgnoreCase("ALBUM")) {
        cInfo.iSubTotal += cItem.getPrice();

        /**
         * Set shipping prices for this item based on the rules set out
         * for this promotion.
         */
        int iProductId = Integer.parseInt(cItemProps.getProperty("ProductID"));
        // Shipping follows the print product's category rather than the item name, so an ALBUM
        // item whose product is CALNDR pays calendar rates, and any other category pays none.
        PxPrintProduct cProduct =
            PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProductId);
        String strCategory = cProduct.m_strProductCategory;

        if (strCategory.compareToIgnoreCase("ALBUM") == 0) {
          cInfo.iShippingCost += iBookFirst;
          // With a first rate of 800 and an additional rate of 300, quantity 3 gives 800 + 2 * 300
          // = 1400.
          cInfo.iShippingCost += (cItem.getQuantity() - 1) * iBookAdditional;

        } else if (strCategory.compareToIgnoreCase("CALNDR") == 0) {
          cInfo.iShippingCost += iCalndrFirst;
          cInfo.iShippingCost += (cItem.getQuantity() - 1) * iCalndrAdditional;

        }

      }

    }

    /**
     * No sales tax is charged by this calculator.
     */
    cInfo.iSalesTax = 0;

    /**
     * The grand total is just the sum of all three values, since
     * there aren't any taxes/discounts/promotions.
     */
    cInfo.iGrandTotal = cInfo.iSubTotal + cInfo.iSalesTax + cInfo.iShippingCost;

    /**
     * Associate price info with the order object.
     */
    cOrder.setPriceInfo(cInfo);

  }

  /**
   * Price an item quantity.
   */
  public int calculateItemPrice(Properties cProps)
      throws Exception, PxCalculatorException {

    int iTotal = 0;
    PricingInfo cInfo = new PricingInfo(m_cDb);

    String strItem = cProps.getProperty("ItemName");
    if (strItem.equalsIgnoreCase("ALBUM")) {

      /**
       * Based on the pricing rules, find the one that properly matches the
       * items spec.
       */
      int iSides = 1;
      // Bit 0 of the numeric PrintOptions selects two-sided pricing: 3 gives 2 sides, while 2 or a
      // missing value stays at 1.
      String strOption = cProps.getProperty("PrintOptions");
      if (strOption != null) {
        int iOption = Integer.parseInt(strOption);
        if ((iOption & 1) != 0) {
          iSides = 2;
        }
      }
      int iNumPages = Integer.parseInt(cProps.getProperty("NumPages"));

      int iFirst = -1;
      int iCopy = 0;

      // The first row in table order with the same sides and a MaxPages at least the page count is
      // used. With rows (2, 20) and (2, 40), a 30-page two-sided album takes the 40-page row. If
      // no row matches, iFirst stays -1 and the method throws.
      for (int i = 0; i < cInfo.m_vBookPricingInfo.size(); i++) {
        BookPricingInfo cBookInfo =
            (BookPricingInfo) cInfo.m_vBookPricingInfo.elementAt(i);
        if (cBookInfo.m_iPageSides == iSides &&
            cBookInfo.m_iMaxPages >= iNumPages) {
          iFirst = (int) (0.5 + 100.0 * cBookInfo.m_fPrice);
          iCopy = (int) (0.5 + 100.0 * cBookInfo.m_fCopyPrice);
          break;
        }
      }
      if (iFirst < 0) {
        throw new Exception("No album price for " + iNumPages + " pages, " + iSides + " sides");
      }
      int iQuantity = Integer.parseInt(cProps.getProperty("Quantity"));
      if (iQuantity < 1) {
        throw new Exception("Invalid quantity: " + iQuantity);
      }
      iTotal = checkedPrice(iTotal + iFirst + (long) (iQuantity - 1) * iCopy);

      /**
       * Now check for cover options that have not been charged for yet.
       */
      if (cProps.getProperty("CoverType").equalsIgnoreCase("Leather")) {
        // Cover surcharges are charged per copy: a Leather option of 5.00 with quantity 2 adds 2 *
        // 500 = 1000. If no matching option exists, nothing is added.
        for (int i = 0; i < cInfo.m_vBookOptions.size(); i++) {
          PricingOption cOption =
              (PricingOption) cInfo.m_vBookOptions.elementAt(i);
          if (cOption.m_strOptionName.equals("Leather")) {
            iTotal = checkedPrice(iTotal + (long) (iQuantity) * (int) (0.5 + 100.0 * cOption.m_fOptionPrice));
            break;
          }
        }

      }
      // A Soft cover looks up the option named SoftBound, not Soft.
      if (cProps.getProperty("CoverType").equalsIgnoreCase("Soft")) {
        for (int i = 0; i < cInfo.m_vBookOptions.size(); i++) {
          PricingOption cOption =
              (PricingOption) cInfo.m_vBookOptions.elementAt(i);
          if (cOption.m_strOptionName.equals("SoftBound")) {
            iTotal = checkedPrice(iTotal + (long) (iQuantity) * (int) (0.5 + 100.0 * cOption.m_fOptionPrice));
            break;
          }
        }
      }

    } else if (strItem.equalsIgnoreCase("CALNDR")) {

      int iFirst = (int) (0.5 + 100.0 * cInfo.m_fCalendarPrice);
      int iCopy = (int) (0.5 + 100.0 * cInfo.m_fCalendarCopyPrice);

      // Product 805 adds the MiniCal surcharge to both the first and the copy price, so it is
      // charged on every copy.
      if (cProps.getProperty("ProductID").equalsIgnoreCase("805")) {
        for (int i = 0; i < cInfo.m_vCalendarOptions.size(); i++) {
          PricingOption cOption =
              (PricingOption) cInfo.m_vCalendarOptions.elementAt(i);
          if (cOption.m_strOptionName.equals("MiniCal")) {
            int iMiniCalPrice = (int) (0.5 + 100.0 * cOption.m_fOptionPrice);
            iFirst += iMiniCalPrice;
            iCopy += iMiniCalPrice;
            break;
          }
        }
      }
      int iQuantity = Integer.parseInt(cProps.getProperty("Quantity"));
      if (iQuantity < 1) {
        throw new Exception("Invalid quantity: " + iQuantity);
      }
      // Uses the same first-plus-copies formula as albums: a base of 2000 and a copy price of 1500
      // with quantity 2 gives 3500.
      iTotal = checkedPrice(iTotal + iFirst + (long) (iQuantity - 1) *
          iCopy);

    }

    // Item names other than ALBUM or CALNDR return 0 without reading Quantity.
    return iTotal;

  }

  /**
   * Throws when a long total leaves the int range rather than letting the cast wrap.
   */
  private static int checkedPrice(long lPrice) throws Exception {
    if (lPrice > Integer.MAX_VALUE || lPrice < Integer.MIN_VALUE) {
      throw new Exception("Item price out of range");
    }
    return (int) lPrice;
  }

}
