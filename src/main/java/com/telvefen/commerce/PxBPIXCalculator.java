/*
 * Prices BPIX orders with no sales tax. Items with an album id are priced from a status fetched
 * from the core server, and all other items from the print product's suggested price in the
 * database. calculateOrderPrices walks every item, sums subtotal and per-item shipping, and stores
 * the totals on the order. calculateItemPrice prices one item described by properties. Both read
 * telvefen.site.coreServerBaseUrl from the site properties, and print-product lookups use the
 * constructor's connection.
 */
package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.core.PxAlbumStatus;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * Calculator implementation for BPIX.
 */
public class PxBPIXCalculator extends PxOrderCalculator
{

  /**
   * Used only for print-product lookups; it is kept as given and never opened or closed here.
   */
  private Connection m_cDb;

  public PxBPIXCalculator(Connection cDb) {
    m_cDb = cDb;
  }

  /**
   * Returns an empty property set for every item type and product id.
   */
  public Properties getOptionPricing(String strItemType, int iProductID) throws Exception, PxCalculatorException {
    // not implemented
    Properties cProps = new Properties();
    return cProps;
  }

  public void calculateOrderPrices(JPxOrder cOrder) throws Exception, PxCalculatorException {

    JPxOrder.OrderPriceInfo cInfo = new JPxOrder.OrderPriceInfo();

    // The order is cast to PxOrder and each item to PxOrderItem below, so both must be those
    // types.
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
      PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
      // A null or empty album id sends the item down the print-product branch instead of the
      // remote lookup.
      if ( (cItem.m_strAlbumId != null) &&
           !(cItem.m_strAlbumId.equals(""))) {

        String strBaseURL = m_cSiteProps.getProperty("telvefen.site.coreServerBaseUrl");
        String strOptions = "";
        // Quantity is always sent; state, country and zip are appended URL-encoded only when set.
        strOptions += "&Quantity=" + Integer.toString(cItem.m_iQuantity);
        PxOrder cPxOrder = (PxOrder) cOrder;
        if (cPxOrder.m_strShipToState != null) {
          strOptions += "&State=" + URLEncoder.encode(cPxOrder.m_strShipToState);
        }
        if (cPxOrder.m_strShipToCountry != null) {
          strOptions += "&Country=" + URLEncoder.encode(cPxOrder.m_strShipToCountry);
        }
        if (cPxOrder.m_strShipToZip != null) {
          strOptions += "&Zip=" + URLEncoder.encode(cPxOrder.m_strShipToZip);
        }
        PxAlbumStatus cStatus = PxAlbumStatus.GetAlbumStatus(cItem.m_strAlbumId, strBaseURL, strOptions);

        PxAlbumStatus.ShippingInfo cShippingInfo = null;
        // The entry whose method matches the order's shipping method, ignoring case, wins;
        // otherwise the first entry is used, and an empty list adds no shipping for this item.
        for (int j = 0; j < cStatus.m_vShippingInfo.size(); j++) {
          PxAlbumStatus.ShippingInfo cTmpInfo = (PxAlbumStatus.ShippingInfo) cStatus.m_vShippingInfo.elementAt(j);
          if (cTmpInfo.m_strMethod.compareToIgnoreCase(cOrder.getShippingMethod()) == 0) {
            cShippingInfo = cTmpInfo;
            break;
          }
        }
        if ((cShippingInfo == null) && (cStatus.m_vShippingInfo.size() > 0)) {
          cShippingInfo = (PxAlbumStatus.ShippingInfo) cStatus.m_vShippingInfo.elementAt(0);
        }

        // The first copy costs m_iFirstItemCost100 and each further copy m_iCopyCost100; 1500 and
        // 1000 with quantity 3 gives 1500 + 1000 * 2 = 3500.
        int iItemCost = cStatus.m_iFirstItemCost100 + cStatus.m_iCopyCost100 * (cItem.m_iQuantity - 1);
        cInfo.iSubTotal += iItemCost;
        if (cShippingInfo != null) {
          cInfo.iShippingCost += cShippingInfo.m_iShippingCost100;
        }

      } else {

        PxPrintProduct cProduct =
            PxPrintProduct.getPrintProductByPrintProductID(m_cDb, cItem.m_iProductId);
        // Print products add quantity times the PriceToInt100 value of the suggested price, and
        // add no shipping.
        cInfo.iSubTotal += cItem.m_iQuantity * PriceToInt100(cProduct.m_fSuggestedPrice);

      }

    }

    /**
     * Sales tax is 0 for this calculator.
     */
    cInfo.iSalesTax = 0;

    /**
     * The grand total is just the sum of all three values, since
     * there aren't any taxes/discounts/promotions.
     */
    cInfo.iGrandTotal = cInfo.iSubTotal + cInfo.iSalesTax + cInfo.iShippingCost;
    cOrder.setPriceInfo(cInfo);

  }

  public int calculateItemPrice(Properties cItem)
      throws
      Exception, PxCalculatorException {

    int iTotal = 0;

    // A missing or non-numeric Quantity throws NumberFormatException, and a value below one is
    // rejected before any lookup.
    int iQuantity = Integer.parseInt(cItem.getProperty("Quantity"));
    if (iQuantity < 1) {
      throw new Exception("Invalid quantity: " + iQuantity);
    }

    String strItem = cItem.getProperty("ItemName");
    // ALBUM and CALNDR, in any case, use the remote album status without destination options;
    // every other name needs a numeric ProductID.
    if (
        (strItem.equalsIgnoreCase("ALBUM")) ||
        (strItem.equalsIgnoreCase("CALNDR"))
        ) {

      PxAlbumStatus cStatus =
          PxAlbumStatus.GetAlbumStatus(
              cItem.getProperty("AlbumId"), m_cSiteProps.getProperty("telvefen.site.coreServerBaseUrl"), null);

      // The sum is widened to long so that checkedPrice can reject a large quantity instead of
      // letting it wrap.
      int iItemCost = checkedPrice(cStatus.m_iFirstItemCost100 + (long) cStatus.m_iCopyCost100 * (iQuantity - 1));

      iTotal += iItemCost;

    } else {

      int iProductId = Integer.parseInt(cItem.getProperty("ProductID"));
      PxPrintProduct cProduct =
            PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProductId);

      iTotal += checkedPrice((long) iQuantity * PriceToInt100(cProduct.m_fSuggestedPrice));

    }

    return iTotal;

  }

  /**
   * Narrows a long total to int, throwing when it falls outside the int range instead of
   * truncating.
   */
  private static int checkedPrice(long lPrice) throws Exception {
    if (lPrice > Integer.MAX_VALUE || lPrice < Integer.MIN_VALUE) {
      throw new Exception("Item price out of range");
    }
    return (int) lPrice;
  }

}
