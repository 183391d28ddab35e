package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

/**
 * The status of an album (or calendar, card) on the core server: what product it is, its
 * options, its prices and shipping costs, and the orders of it that a fulfiller was sent.
 * GetAlbumStatus asks the core server for it with
 *   <coreBaseUrl>Album.psp?Cmd=GetAlbumStatus&ID=<album id><extra args>
 * (extra args such as "&Quantity=2&State=WA&Country=US&Zip=98101").
 *
 * The answer (text, UTF-8) holds one Name=Value line per value; toResponse writes it. A value
 * runs to the end of its line (line breaks in a value become spaces); a line for a value that
 * is null is left out. Prices are in cents, times are milliseconds since 1970, yes/no is 1/0.
 * Lists give their count, then their entries by index from 0:
 *
 *   ProductID=110
 *   ProductType=ALBUM
 *   Partner=DEMO
 *   RenderUrl=http://host/site/ImageServer.psp?Cmd=GetAlbumPage&ID=A1B2&Page=0
 *   CoverType=Hard
 *   CoverColor=Blue
 *   Lamination=No
 *   SlipCase=Yes
 *   PageCount=20
 *   PrintOptions=1
 *   Package=1
 *   ResolutionOkay=1
 *   FirstItemCost100=2995
 *   CopyCost100=2495
 *   TotalCost100=5490
 *   ShippingInfo.Count=2
 *   ShippingInfo.0.Method=STD
 *   ShippingInfo.0.ShippingCost100=500
 *   ShippingInfo.1.Method=2DAY
 *   ShippingInfo.1.ShippingCost100=1500
 *   AlbumOrder.Count=1
 *   AlbumOrder.0.OrderItemID=F00012
 *   AlbumOrder.0.TrackingNumber=1Z999
 *   AlbumOrder.0.Shipper=UPS
 *   AlbumOrder.0.StatusUpdate.Count=1
 *   AlbumOrder.0.StatusUpdate.0.Status=Shipped
 *   AlbumOrder.0.StatusUpdate.0.UpdateTime=1700000000000
 *
 * An answer with a non-empty line that is not Name=Value is an error message.
 */
public class PxAlbumStatus
{
	/**
	 * The cost of shipping the album by one shipping method
	 */
	public static class ShippingInfo
	{
		public String m_strMethod;
		public int m_iShippingCost100;
	}

	/**
	 * One event in the fulfillment of an album order
	 */
	public static class StatusUpdate
	{
		public String m_strStatus;
		public Timestamp m_cUpdateTime;
	}

	/**
	 * An order of the album as the fulfiller knows it
	 */
	public static class AlbumOrder
	{
		/** the fulfiller's id of the order item */
		public String m_strOrderItemID;
		/** null until shipped */
		public String m_strTrackingNumber;
		public String m_strShipper;
		/** StatusUpdate objects, oldest first */
		public Vector m_vStatusUpdates = new Vector();
	}

	public int m_iProductID;
	/** ALBUM, CALNDR, CARD ... */
	public String m_strProductType;
	public String m_strPartner;
	/** URL of a preview image of the album; the caller adds size arguments */
	public String m_strRenderUrl;
	public String m_strCoverType;
	public String m_strCoverColor;
	/** Yes or No */
	public String m_strLamination;
	/** Yes or No */
	public String m_strSlipCase;
	public int m_iPageCount;
	/** bit 0: double-sided */
	public int m_iPrintOptions;
	/** cards in a box */
	public int m_iPackage;
	public boolean m_bResolutionOkay;
	public int m_iFirstItemCost100;
	public int m_iCopyCost100;
	public int m_iTotalCost100;
	/** ShippingInfo objects */
	public Vector m_vShippingInfo = new Vector();
	/** AlbumOrder objects */
	public Vector m_vAlbumOrders = new Vector();

	/**
	 * Asks the core server for the status of an album
	 * @param strCoreBaseUrl the core server's base URL, ending with '/'
	 * @param strExtraArgs arguments added to the request ("&Name=value..."), or null
	 */
	public static PxAlbumStatus GetAlbumStatus(String strAlbumId, String strCoreBaseUrl,
			String strExtraArgs)
		throws Exception
	{
		String strUrl = strCoreBaseUrl + "Album.psp?Cmd=GetAlbumStatus&ID="
			+ URLEncoder.encode(strAlbumId, "UTF-8");
		if (null != strExtraArgs)
			strUrl += strExtraArgs;
		HttpURLConnection cConnection = (HttpURLConnection) new URL(strUrl).openConnection();
		int iCode = cConnection.getResponseCode();
		InputStream cIn = (iCode >= 400) ? cConnection.getErrorStream() : cConnection.getInputStream();
		ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
		if (null != cIn) {
			byte ab[] = new byte[8192];
			int iRead;
			while (-1 != (iRead = cIn.read(ab)))
				cBytes.write(ab, 0, iRead);
			cIn.close();
		}
		String strAnswer = new String(cBytes.toByteArray(), "UTF-8");
		if (200 != iCode)
			throw new Exception("Album status of " + strAlbumId + " failed (" + iCode + "): " + strAnswer);
		return parseResponse(strAnswer);
	}

	/**
	 * @return the status in the answer format of GetAlbumStatus
	 */
	public String toResponse()
	{
		StringBuffer cOut = new StringBuffer();
		addLine(cOut, "ProductID", Integer.toString(m_iProductID));
		addLine(cOut, "ProductType", m_strProductType);
		addLine(cOut, "Partner", m_strPartner);
		addLine(cOut, "RenderUrl", m_strRenderUrl);
		addLine(cOut, "CoverType", m_strCoverType);
		addLine(cOut, "CoverColor", m_strCoverColor);
		addLine(cOut, "Lamination", m_strLamination);
		addLine(cOut, "SlipCase", m_strSlipCase);
		addLine(cOut, "PageCount", Integer.toString(m_iPageCount));
		addLine(cOut, "PrintOptions", Integer.toString(m_iPrintOptions));
		addLine(cOut, "Package", Integer.toString(m_iPackage));
		addLine(cOut, "ResolutionOkay", m_bResolutionOkay ? "1" : "0");
		addLine(cOut, "FirstItemCost100", Integer.toString(m_iFirstItemCost100));
		addLine(cOut, "CopyCost100", Integer.toString(m_iCopyCost100));
		addLine(cOut, "TotalCost100", Integer.toString(m_iTotalCost100));
		addLine(cOut, "ShippingInfo.Count", Integer.toString(m_vShippingInfo.size()));
		for (int i = 0; i < m_vShippingInfo.size(); i++) {
			ShippingInfo cShip = (ShippingInfo) m_vShippingInfo.elementAt(i);
			String strName = "ShippingInfo." + i + ".";
			addLine(cOut, strName + "Method", cShip.m_strMethod);
			addLine(cOut, strName + "ShippingCost100", Integer.toString(cShip.m_iShippingCost100));
		}
		addLine(cOut, "AlbumOrder.Count", Integer.toString(m_vAlbumOrders.size()));
		for (int i = 0; i < m_vAlbumOrders.size(); i++) {
			AlbumOrder cOrder = (AlbumOrder) m_vAlbumOrders.elementAt(i);
			String strName = "AlbumOrder." + i + ".";
			addLine(cOut, strName + "OrderItemID", cOrder.m_strOrderItemID);
			addLine(cOut, strName + "TrackingNumber", cOrder.m_strTrackingNumber);
			addLine(cOut, strName + "Shipper", cOrder.m_strShipper);
			addLine(cOut, strName + "StatusUpdate.Count", Integer.toString(cOrder.m_vStatusUpdates.size()));
			for (int j = 0; j < cOrder.m_vStatusUpdates.size(); j++) {
				StatusUpdate cUpdate = (StatusUpdate) cOrder.m_vStatusUpdates.elementAt(j);
				String strUpdate = strName + "StatusUpdate." + j + ".";
				addLine(cOut, strUpdate + "Status", cUpdate.m_strStatus);
				if (null != cUpdate.m_cUpdateTime)
					addLine(cOut, strUpdate + "UpdateTime", Long.toString(cUpdate.m_cUpdateTime.getTime()));
			}
		}
		return cOut.toString();
	}

	/* *********** HELPERS ****************************************** */

	protected static void addLine(StringBuffer cOut, String strName, String strValue)
	{
		if (null == strValue)
			return;
		cOut.append(strName).append('=');
		cOut.append(strValue.replace('\r', ' ').replace('\n', ' '));
		cOut.append('\n');
	}

	protected static int getInt(Properties cValues, String strName)
	{
		String strValue = cValues.getProperty(strName);
		return (null == strValue) ? 0 : Integer.parseInt(strValue.trim());
	}

	/**
	 * Reads an answer written by toResponse
	 */
	protected static PxAlbumStatus parseResponse(String strAnswer) throws Exception
	{
		Properties cValues = new Properties();
		String astrLines[] = strAnswer.split("\n");
		for (int i = 0; i < astrLines.length; i++) {
			String strLine = astrLines[i];
			if (strLine.endsWith("\r"))
				strLine = strLine.substring(0, strLine.length() - 1);
			if (0 == strLine.trim().length())
				continue;
			int iEquals = strLine.indexOf('=');
			if (iEquals < 1)
				throw new Exception("Album status: " + strAnswer.trim());
			cValues.setProperty(strLine.substring(0, iEquals), strLine.substring(iEquals + 1));
		}
		if (cValues.isEmpty())
			throw new Exception("Album status: empty answer");

		PxAlbumStatus cStatus = new PxAlbumStatus();
		cStatus.m_iProductID = getInt(cValues, "ProductID");
		cStatus.m_strProductType = cValues.getProperty("ProductType");
		cStatus.m_strPartner = cValues.getProperty("Partner");
		cStatus.m_strRenderUrl = cValues.getProperty("RenderUrl");
		cStatus.m_strCoverType = cValues.getProperty("CoverType");
		cStatus.m_strCoverColor = cValues.getProperty("CoverColor");
		cStatus.m_strLamination = cValues.getProperty("Lamination");
		cStatus.m_strSlipCase = cValues.getProperty("SlipCase");
		cStatus.m_iPageCount = getInt(cValues, "PageCount");
		cStatus.m_iPrintOptions = getInt(cValues, "PrintOptions");
		cStatus.m_iPackage = getInt(cValues, "Package");
		cStatus.m_bResolutionOkay = (0 != getInt(cValues, "ResolutionOkay"));
		cStatus.m_iFirstItemCost100 = getInt(cValues, "FirstItemCost100");
		cStatus.m_iCopyCost100 = getInt(cValues, "CopyCost100");
		cStatus.m_iTotalCost100 = getInt(cValues, "TotalCost100");
		int iCount = getInt(cValues, "ShippingInfo.Count");
		for (int i = 0; i < iCount; i++) {
			String strName = "ShippingInfo." + i + ".";
			ShippingInfo cShip = new ShippingInfo();
			cShip.m_strMethod = cValues.getProperty(strName + "Method");
			cShip.m_iShippingCost100 = getInt(cValues, strName + "ShippingCost100");
			cStatus.m_vShippingInfo.addElement(cShip);
		}
		iCount = getInt(cValues, "AlbumOrder.Count");
		for (int i = 0; i < iCount; i++) {
			String strName = "AlbumOrder." + i + ".";
			AlbumOrder cOrder = new AlbumOrder();
			cOrder.m_strOrderItemID = cValues.getProperty(strName + "OrderItemID");
			cOrder.m_strTrackingNumber = cValues.getProperty(strName + "TrackingNumber");
			cOrder.m_strShipper = cValues.getProperty(strName + "Shipper");
			int iUpdates = getInt(cValues, strName + "StatusUpdate.Count");
			for (int j = 0; j < iUpdates; j++) {
				String strUpdate = strName + "StatusUpdate." + j + ".";
				StatusUpdate cUpdate = new StatusUpdate();
				cUpdate.m_strStatus = cValues.getProperty(strUpdate + "Status");
				String strTime = cValues.getProperty(strUpdate + "UpdateTime");
				if (null != strTime)
					cUpdate.m_cUpdateTime = new Timestamp(Long.parseLong(strTime.trim()));
				cOrder.m_vStatusUpdates.addElement(cUpdate);
			}
			cStatus.m_vAlbumOrders.addElement(cOrder);
		}
		return cStatus;
	}
}
