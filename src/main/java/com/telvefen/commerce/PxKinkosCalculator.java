package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderItem;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * Calculator implementation for Kinkos.
 */
public class PxKinkosCalculator extends PxOrderCalculator {

  private PxPromotionManager m_cMgr;

  public PxKinkosCalculator(Connection cDb) {
    m_cMgr = new PxPromotionManager(cDb);
  }

  public Properties getOptionPricing(String strItemType, int iProductID) throws Exception, PxCalculatorException {

    Properties cProps = new Properties();
    PxPromotionManager.AlbumPriceRules cRules =
        m_cMgr.getAlbumPriceRules(m_strPartnerCode, m_strPromotionCode, m_strUserID);
    if (strItemType.equalsIgnoreCase("Album")) {

      cProps.setProperty("BasePrice",
          PxOrderCalculator.PriceToString(cRules.iBasePrice));
      cProps.setProperty("BasePages",
          Integer.toString(cRules.iBasePages));
      cProps.setProperty("AdditionalPagePrice",
          PxOrderCalculator.PriceToString(cRules.iAdditionalPagePrice));
      cProps.setProperty("ExtraBookDiscount",
          PxOrderCalculator.PriceToString(cRules.iExtraBookDiscount));
      cProps.setProperty("LaminationPrice",
          PxOrderCalculator.PriceToString(cRules.iLaminationPrice));
      cProps.setProperty("SlipCasePrice",
          PxOrderCalculator.PriceToString(cRules.iSlipCasePrice));
      cProps.setProperty("LeatherPrice",
          PxOrderCalculator.PriceToString(cRules.iLeatherPrice));

      PxPromotionManager.AlbumShippingRules cShipping =
          m_cMgr.getAlbumShippingRules(m_strPartnerCode, m_strPromotionCode, m_strUserID, "STD");
      cProps.setProperty("StdFirstBookShipping",
          PxOrderCalculator.PriceToString(cShipping.iFirstBookPrice));
      cProps.setProperty("StdAddBookShipping",
          PxOrderCalculator.PriceToString(cShipping.iAdditionalBookPrice));

      cShipping =
          m_cMgr.getAlbumShippingRules(m_strPartnerCode, m_strPromotionCode, m_strUserID, "XPRS");
      cProps.setProperty("XprsFirstBookShipping",
          PxOrderCalculator.PriceToString(cShipping.iFirstBookPrice));
      cProps.setProperty("XprsAddBookShipping",
          PxOrderCalculator.PriceToString(cShipping.iAdditionalBookPrice));

    } else {
      throw new Exception("Unsupported item type specified: " + strItemType);
    }

    return cProps;

  }

  public void calculateOrderPrices(JPxOrder cOrder) throws Exception, PxCalculatorException {

    PxPromotionManager.AlbumShippingRules cRules = m_cMgr.getAlbumShippingRules(
        m_strPartnerCode, m_strPromotionCode, m_strUserID, cOrder.getShippingMethod());

    /**
     * Get the sales tax for this state.
     */
    int iTax = m_cMgr.getTaxRate(cOrder.getShippingState());

    JPxOrder.OrderPriceInfo cInfo = new JPxOrder.OrderPriceInfo();

    /**
     * Get the items that comprise this order, loop over each,
     * and pull the information from these options.
     */
    Vector vItems = cOrder.getItems();
    int n = vItems.size();

    /**
     * Total up the sub total of all items.
     */
    cInfo.iSubTotal = 0;

    /**
     * Also total up the shipping cost.
     */
    cInfo.iShippingCost = 0;

    for (int i = 0; i < n; i++) {

      JPxOrderItem cItem = (JPxOrderItem) vItems.elementAt(i);
      cInfo.iSubTotal += cItem.getPrice();

      /**
       * And shipping costs.
       */
      cInfo.iShippingCost += cRules.iFirstBookPrice;
      cInfo.iShippingCost += (cItem.getQuantity() - 1) * cRules.iAdditionalBookPrice;

    }

    /**
     * Calculate sales tax. This is always based on the
     * sub total of the order.
     */
    iTax = cInfo.iSubTotal * iTax;
    if (iTax % 10000 >= 5000) {
      iTax += 10000;
    }
    cInfo.iSalesTax = iTax / 10000;

    /**
     * The grand total is just the sum of all three values.
     */
    cInfo.iGrandTotal = cInfo.iSubTotal + cInfo.iSalesTax + cInfo.iShippingCost;

    /**
     * Associate price info with the order object.
     */
    cOrder.setPriceInfo(cInfo);

  }

  public int calculateItemPrice(Properties cItem)
      throws
      Exception, PxCalculatorException {

    int iTotal = 0;
    PxPromotionManager.AlbumPriceRules cRules = m_cMgr.getAlbumPriceRules(
        m_strPartnerCode, m_strPromotionCode, m_strUserID);

    try {

      int iQuantity = Integer.parseInt(cItem.getProperty("Quantity"));
      if (iQuantity < 1) {
        throw new Exception("Invalid quantity: " + iQuantity);
      }

      if (cItem.getProperty("ItemName").equalsIgnoreCase("Album")) {

        /**
         * First, check the number of pages and see if the price
         * is adjusted to account for extra pages.
         */
        iTotal = cRules.iBasePrice;
        int iTotalPages = Integer.parseInt(cItem.getProperty("NumPages"));
        if (iTotalPages > cRules.iBasePages) {
          int iExtraPages = iTotalPages - cRules.iBasePages;
          iTotal += cRules.iAdditionalPagePrice * iExtraPages;
        }

        /**
         * If slipcase is required, add to total.
         */
        String strSlipCase = cItem.getProperty("SlipCase");
        if (strSlipCase.equalsIgnoreCase("YES") || strSlipCase.equals("1")) {
          iTotal += cRules.iSlipCasePrice;
        }

        /**
         * Do the same for hardcover, laminated cover.
         */
        String strLamination = cItem.getProperty("Lamination");
        if (strLamination.equalsIgnoreCase("YES") || strLamination.equals("1")) {
          iTotal += cRules.iLaminationPrice;
        }

        /**
         * Do the same for leather.
         */
        String strCoverType = cItem.getProperty("CoverType");
        if (strCoverType.equalsIgnoreCase("Leather")) {
          iTotal += cRules.iLeatherPrice;
        }

        /**
         * Multiply for quantity.
         */
        if (iQuantity > 1) {
          iTotal = checkedPrice((long) iTotal * iQuantity
              - (long) (iQuantity - 1) * cRules.iExtraBookDiscount);
        }

      }

    } catch (NumberFormatException e) {
      throw new Exception("Invalid integer property encountered");
    }

    return iTotal;

  }

  private static int checkedPrice(long lPrice) throws Exception {
    if (lPrice > Integer.MAX_VALUE || lPrice < Integer.MIN_VALUE) {
      throw new Exception("Item price out of range");
    }
    return (int) lPrice;
  }

}
