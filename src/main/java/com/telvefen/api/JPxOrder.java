package com.telvefen.api;

import java.util.Vector;

/**
 * An order as the price calculators see it: its items, where and how it ships, and the
 * prices the calculator works out for it
 */
public interface JPxOrder
{
	/**
	 * Prices of an order, in cents (100 x the price); the shipping weight in the
	 * calculator's own unit
	 */
	public static class OrderPriceInfo
	{
		public int iSubTotal;
		public int iSalesTax;
		public int iShippingCost;
		public int iShippingWeight;
		public int iGrandTotal;
	}

	/**
	 * @return the order's items (JPxOrderItem objects)
	 */
	public Vector getItems() throws Exception;

	public String getShippingMethod();

	public String getShippingState();

	/**
	 * Stores the prices on the order (kept until the order is saved)
	 */
	public void setPriceInfo(OrderPriceInfo cInfo);
}
