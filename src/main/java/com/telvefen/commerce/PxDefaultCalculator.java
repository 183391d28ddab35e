/*
 * Prices every order and item at zero. calculateOrderPrices stores an all-zero price record on the
 * order, calculateItemPrice returns 0, and getOptionPricing returns zeroed album options.
 */
package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;

import java.sql.Connection;
import java.util.Properties;

/**
 * Calculator implementation where all prices are zero!
 */
public class PxDefaultCalculator extends PxOrderCalculator {

  /**
   * The connection argument is neither stored nor used.
   */
  public PxDefaultCalculator(Connection cDb) {
  }

  public Properties getOptionPricing(String strItemType, int iProductID) throws Exception, PxCalculatorException {

    Properties cProps = new Properties();

    // Only the item type Album, in any case, is supported, and any other type throws. BasePages at
    // 10 is the only nonzero value, and every price is formatted through PriceToString.
    if (strItemType.equalsIgnoreCase("Album")) {

      cProps.setProperty("BasePrice",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("BasePages",
          Integer.toString(10));
      cProps.setProperty("AdditionalPagePrice",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("ExtraBookDiscount",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("LaminationPrice",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("SlipCasePrice",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("LeatherPrice",
          PxOrderCalculator.PriceToString(0));

      cProps.setProperty("StdFirstBookShipping",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("StdAddBookShipping",
          PxOrderCalculator.PriceToString(0));

      cProps.setProperty("XprsFirstBookShipping",
          PxOrderCalculator.PriceToString(0));
      cProps.setProperty("XprsAddBookShipping",
          PxOrderCalculator.PriceToString(0));

    } else {
      throw new Exception("Unsupported item type specified: " + strItemType);
    }

    return cProps;

  }

  public void calculateOrderPrices(JPxOrder cOrder) throws Exception, PxCalculatorException {

    /**
     * Everything is free in this promotion!
     */
    JPxOrder.OrderPriceInfo cInfo = new JPxOrder.OrderPriceInfo();
    // All four totals are zero, so the grand total needs no summing to equal subtotal plus tax
    // plus shipping.
    cInfo.iGrandTotal = 0;
    cInfo.iSubTotal = 0;
    cInfo.iSalesTax = 0;
    cInfo.iShippingCost = 0;

    /**
     * Associate price info with the order object.
     */
    cOrder.setPriceInfo(cInfo);

  }

  public int calculateItemPrice(Properties cItem)
      throws
      Exception, PxCalculatorException {

    // Item properties are not read, so even a missing or invalid quantity prices at 0.
    return 0;

  }

}
