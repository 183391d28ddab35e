package com.telvefen.api;

/**
 * An item of a JPxOrder as the price calculators see it
 */
public interface JPxOrderItem
{
	/**
	 * @return the price of the item (all copies), in cents
	 */
	public int getPrice();

	/**
	 * @return the number of copies ordered
	 */
	public int getQuantity();
}
