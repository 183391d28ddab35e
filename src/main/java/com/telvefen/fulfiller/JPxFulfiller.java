package com.telvefen.fulfiller;

import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.util.Properties;

/**
 * A fulfillment house (print lab) that the site sends rendered orders to. The class is named
 * by the setting telvefen.site.fulfiller.<name>, made through its no-argument constructor and
 * then given its settings through init.
 */
public interface JPxFulfiller
{
	/**
	 * @param strPropBase the prefix of the fulfiller's keys in cProps ("" when cProps is the
	 * fulfiller's own properties file)
	 */
	public void init(Connection cDb, PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger,
			String strPropBase, Properties cProps)
		throws Exception;

	/**
	 * Sends the rendered files of an order
	 * @param strDir the order's folder for this fulfiller, ending with '/'
	 */
	public void transmitOrder(String strDir, String strOrderId) throws Exception;
}
