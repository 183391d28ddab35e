/*
 * STAND-IN for the print lab (a fulfillment house that prints, binds and ships the rendered
 * orders). It works against a lab folder on this machine, the setting
 * telvefen.site.fulfiller.<name>.folder: an order sent to the lab is the folder
 * <folder>/<order id>/ with the rendered files and items.txt (the IDs of the items sent). The
 * lab, a person trying the site, answers in answer.properties there: status (20 received,
 * 30 at the press, 40 printed, 50 bound, 60 shipped), tracking and shipper for every item, or
 * <item id>.status, <item id>.tracking and <item id>.shipper for one item. Cancelled items are
 * added to cancel.txt there, and the order's shipping changes are written to shipping.txt.
 */
package com.telvefen.core;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderItem;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.demo.PxOrderItemStatus;
import com.telvefen.fulfiller.JPxFulfiller2;

import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PxLabFulfiller implements JPxFulfiller2
{
	protected Connection m_cDb;
	protected PxImageSupport m_cImageSupport;
	protected File m_cFolder;

	public void init(Connection cDb, PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger,
			String strPropBase, Properties cProps)
		throws Exception
	{
		m_cDb = cDb;
		// the prefix comes with or without its closing dot
		if ((strPropBase.length() > 0) && !strPropBase.endsWith("."))
			strPropBase += ".";
		String strFolder = cProps.getProperty(strPropBase + "folder");
		if (null == strFolder)
			throw new Exception("The lab folder " + strPropBase + "folder is not set");
		m_cFolder = new File(strFolder);
	}

	public void setDirectIF(PxImageSupport cImageSupport)
	{
		m_cImageSupport = cImageSupport;
	}

	public void transmitOrder(String strDir, String strOrderId) throws Exception
	{
		transmitOrder2(strDir, strOrderId);
	}

	/**
	 * Copies the order's files to the lab and marks this fulfiller's items transmitted, in one
	 * step
	 */
	public int transmitOrder2(String strDir, String strOrderId) throws Exception
	{
		File cFrom = new File(strDir);
		File cTo = new File(m_cFolder, strOrderId);
		cTo.mkdirs();
		File acFiles[] = cFrom.listFiles();
		for (int i=0; i<acFiles.length; ++i)
			PxUtility.copyFile(acFiles[i].getPath(), new File(cTo, acFiles[i].getName()).getPath());
		StringBuffer cItems = new StringBuffer();
		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderId);
		for (int i=0; i<vItems.size(); ++i) {
			PxOrderItem cItem = (PxOrderItem)vItems.elementAt(i);
			if (!cItem.getProduct().m_strPrintFulfiller.equals(cFrom.getName()))
				continue;
			cItem.m_iStatus = PxOrderItem.STAT_TRANSMITTED;
			cItem.m_strFulfillerOrderId = cFrom.getName() + "-" + strOrderId;
			cItem.update();
			PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), cItem.m_iStatus);
			cItems.append(cItem.getId()).append('\n');
		}
		PxUtility.saveBinaryFile(new File(cTo, "items.txt").getPath(), cItems.toString().getBytes("UTF-8"));
		return PxOrder.STAT_TRANSMITTED;
	}

	/**
	 * Records the lab's answers on the order's items that it was sent and that are not yet shipped
	 */
	public void updateOrderStatus(String strOrderId) throws Exception
	{
		File cAnswer = new File(new File(m_cFolder, strOrderId), "answer.properties");
		if (!cAnswer.exists())
			return;
		Properties cProps = PxUtility.loadPropertiesFile(cAnswer.getPath());
		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderId);
		for (int i=0; i<vItems.size(); ++i) {
			PxOrderItem cItem = (PxOrderItem)vItems.elementAt(i);
			String strId = cItem.getId();
			String strStatus = cProps.getProperty(strId + ".status", cProps.getProperty("status"));
			if ((PxOrderItem.STAT_TRANSMITTED != cItem.m_iStatus) || (null == strStatus))
				continue;
			int iStatus = Integer.parseInt(strStatus.trim());
			Vector vHistory = PxOrderItemStatus.getOrderItemStatus(m_cDb, strId);
			if (vHistory.isEmpty() || (iStatus != ((PxOrderItemStatus)vHistory.lastElement()).m_iStatus))
				PxOrderItemStatus.addStatusUpdate(m_cDb, strId, iStatus);
			cItem.m_strTrackingNumber = cProps.getProperty(strId + ".tracking", cProps.getProperty("tracking"));
			cItem.m_strShipper = cProps.getProperty(strId + ".shipper", cProps.getProperty("shipper"));
			// the item stays transmitted until the lab ships it with a tracking number: the steps
			// between are its history
			if ((PxOrderItem.STAT_SHIPPED == iStatus) && (null != cItem.m_strTrackingNumber))
				cItem.m_iStatus = iStatus;
			cItem.update();
		}
	}

	public void cancelOrder(JPxOrder cOrder, JPxOrderItem cItem) throws Exception
	{
		PxOrderItem cOI = (PxOrderItem)cItem;
		FileWriter cOut = new FileWriter(new File(new File(m_cFolder, cOI.m_strOrderId), "cancel.txt"), true);
		cOut.write(cOI.getId() + "\n");
		cOut.close();
	}

	public void updateOrderShippingInfo(JPxOrder cOrder, JPxOrderItem cItem, boolean bValidAddress,
			boolean bForceSync)
		throws Exception
	{
		PxOrder cO = (PxOrder)cOrder;
		String astr[] = { "ShipMethod", cO.m_strShippingMethod, "FirstName", cO.m_strShipToFirstName,
			"LastName", cO.m_strShipToLastName, "Company", cO.m_strShipToCompany,
			"Address1", cO.m_strShipToAddress1, "Address2", cO.m_strShipToAddress2,
			"City", cO.m_strShipToCity, "State", cO.m_strShipToState, "Zip", cO.m_strShipToZip,
			"Country", cO.m_strShipToCountry, "Phone", cO.m_strPhoneNumber };
		StringBuffer cText = new StringBuffer();
		for (int i=0; i<astr.length; i+=2)
			cText.append(astr[i]).append(": ").append(PxUtility.concatNoThrow(astr[i+1], "")).append('\n');
		PxUtility.saveBinaryFile(new File(new File(m_cFolder, cO.getId()), "shipping.txt").getPath(),
				cText.toString().getBytes("UTF-8"));
	}

	/**
	 * The lab prints page numbers centred, half an inch above the bottom edge; none on the cover
	 */
	public Point getPageNumberLocation(PxPrintProduct cProduct, PxAlbum cAlbum, int iPageNumber)
	{
		if (0 == iPageNumber)
			return null;
		return new Point((int)(cProduct.m_fPrintWidth * 100), (int)((cProduct.m_fPrintHeight - 0.5) * 200));
	}

	/**
	 * The cover is one spread: the back page on the left, the front page on the right
	 */
	public String getBookCoverPageXML(PxPrintProduct cProduct, PxAlbum cAlbum, String strFrontXML,
			String strBackXML)
		throws Exception
	{
		PxPrintPageParser cBack = new PxPrintPageParser(m_cImageSupport);
		cBack.Initialize(strBackXML);
		PxPrintPageParser cFront = new PxPrintPageParser(m_cImageSupport);
		cFront.Initialize(strFrontXML);
		Element cRoot = cBack.m_cDoc.getDocumentElement();
		NodeList cItems = cFront.m_cDoc.getElementsByTagName("PrintItem");
		for (int i=0; i<cItems.getLength(); ++i) {
			Element cItem = (Element)cBack.m_cDoc.importNode(cItems.item(i), true);
			cItem.setAttribute("Left", "" + (Integer.parseInt(cItem.getAttribute("Left")) + cBack.m_iPageWidth));
			cItem.setAttribute("Right", "" + (Integer.parseInt(cItem.getAttribute("Right")) + cBack.m_iPageWidth));
			cRoot.appendChild(cItem);
		}
		cRoot.setAttribute("PageWidth", "" + (cBack.m_iPageWidth + cFront.m_iPageWidth));
		cRoot.setAttribute("PageHeight", "" + Math.max(cBack.m_iPageHeight, cFront.m_iPageHeight));
		cRoot.setAttribute("NumItems", "" + cRoot.getElementsByTagName("PrintItem").getLength());
		return cBack.GetXML();
	}
}
