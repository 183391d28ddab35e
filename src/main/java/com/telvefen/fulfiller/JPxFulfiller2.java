package com.telvefen.fulfiller;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderItem;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintProduct;

import java.awt.Point;

/**
 * A fulfiller that also sends an order in steps, reports the progress of orders, takes
 * cancellations and address changes, and has a say in how album pages are laid out
 */
public interface JPxFulfiller2 extends JPxFulfiller
{
	/**
	 * Gives the fulfiller the site's imaging engine
	 */
	public void setDirectIF(PxImageSupport cImageSupport) throws Exception;

	/**
	 * Does the next step of sending an order; the caller saves the status returned and calls
	 * again until it is 50 (transmitted)
	 * @param strDir the order's folder for this fulfiller, ending with '/'
	 * @return the order's new status (a PxOrder STAT_ value)
	 */
	public int transmitOrder2(String strDir, String strOrderId) throws Exception;

	/**
	 * Reads what the fulfiller has done with the order's items and records it on them
	 * (their status, tracking number and shipper)
	 */
	public void updateOrderStatus(String strOrderId) throws Exception;

	/**
	 * Asks the fulfiller to cancel an item of an order that it was sent
	 */
	public void cancelOrder(JPxOrder cOrder, JPxOrderItem cItem) throws Exception;

	/**
	 * Passes the order's changed shipping method or address on for an item it was sent
	 * @param bValidAddress the shipping method changed
	 * @param bForceSync the address or contact changed
	 */
	public void updateOrderShippingInfo(JPxOrder cOrder, JPxOrderItem cItem, boolean bValidAddress,
			boolean bForceSync)
		throws Exception;

	/**
	 * @return where the page number goes on page iPageNumber of the album, in layout units
	 * (200 per inch), or null for none
	 */
	public Point getPageNumberLocation(PxPrintProduct cProduct, PxAlbum cAlbum, int iPageNumber)
		throws Exception;

	/**
	 * @return the print-page XML of the album's cover, made from its front and back pages
	 */
	public String getBookCoverPageXML(PxPrintProduct cProduct, PxAlbum cAlbum, String strFrontXML,
			String strBackXML)
		throws Exception;
}
