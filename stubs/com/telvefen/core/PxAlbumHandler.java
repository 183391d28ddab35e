/*
 * STAND-IN for the core server's album and calendar pages (Album.psp and Calendar.psp of the
 * core server, which makes, keeps, prices and fulfils albums, calendars and cards). This site
 * serves them itself; the shop also calls the static getAlbumStatus and deleteAlbum directly
 * when the core server is this site. An album's resolution is good enough when each of its
 * images has the pixels of the product's print size at its MinResolution.
 */
package com.telvefen.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.telvefen.commerce.PxBPIXCalculator;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.commerce.PxTelvefenCalculator;

public class PxAlbumHandler extends PxCommandHandler
{
	public PxAlbumHandler(ServletContext cContext, PxWebContext cCon, Connection cDb,
			PxImageSupport cImageSupport) throws Exception
	{
		super(cContext, cCon, cDb, cImageSupport);
	}

	/* *********** COMMANDS ***************************************** */

	/**
	 * Album.psp?Cmd=GetAlbumStatus&ID=id[&Quantity=n&State=s&Zip=z&Country=c]: the status in
	 * PxAlbumStatus's answer format
	 */
	public void onGetAlbumStatus() throws Exception
	{
		String strXml = "<PxPricingInfo>";
		String astrNames[] = { "Quantity", "State", "Zip", "Country" };
		for (int i = 0; i < astrNames.length; i++)
		{
			if (null != getStrParam(astrNames[i]))
				strXml += "<" + astrNames[i] + ">" + escapeXml(getStrParam(astrNames[i])) + "</" + astrNames[i] + ">";
		}
		m_con.setContentType("text/plain; charset=UTF-8");
		m_con.printString(getAlbumStatus(getAlbum(getStrParam("ID")), m_cDb, m_con, m_strServerBaseUrl, false,
			strXml + "</PxPricingInfo>").toResponse());
	}

	/**
	 * Album.psp?Cmd=DeleteAlbum&AlbumID=id: answers 0
	 */
	public void onDeleteAlbum() throws Exception
	{
		deleteAlbum(m_cDb, getAlbum(getStrParam("AlbumID")));
		m_con.printString("0");
	}

	/**
	 * Album.psp?Cmd=DoAlbumFulfillment, XML=PxFulfillAlbumOrder: a fulfilment order for each
	 * AlbumOrder. Answers DoAlbumFulfillment=0 and a line <AlbumID>=<order item id> for each,
	 * or DoAlbumFulfillment=1 and the error (nothing is ordered then).
	 */
	public void onDoAlbumFulfillment() throws Exception
	{
		NodeList cIds = parseXml(getStrParam("XML")).getElementsByTagName("AlbumID");
		String strAnswer = "DoAlbumFulfillment=0\n";
		for (int i = 0; i < cIds.getLength(); i++)
		{
			String strAlbumId = cIds.item(i).getTextContent().trim();
			if (null == PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumId))
			{
				m_cDb.rollback();
				m_con.printString("DoAlbumFulfillment=1\nUnknown album " + strAlbumId + "\n");
				return;
			}
			strAnswer += strAlbumId + "=" + newRow(m_cDb, "PxAlbumOrder", "OrderItemID",
				"insert into PxAlbumOrder (OrderItemID,AlbumID,Status,UpdateTime) values (?,?,?,?)",
				new Object[] { strAlbumId, "Received", new Timestamp(System.currentTimeMillis()) }) + "\n";
		}
		m_con.printString(strAnswer);
	}

	/**
	 * Calendar.psp?Cmd=NewCalendar, User, Partner, Calendar (a CALNDR product id): a calendar
	 * (a cover and twelve months) for the user, its pictures taken in turn from the user's image
	 * vault. Answers NewCalendar=0,<album id>, or NewCalendar=1 and the error.
	 */
	public void onNewCalendar() throws Exception
	{
		String strUser = getStrParam("User");
		String astrUser[] = queryRow(m_cDb, "select UserID,VaultXML from PxUser where PartnerUserID=?", new Object[] { strUser });
		String strLayout = queryRow(m_cDb, "select min(l.LayoutID) from PxPrintLayout l join PxPrintProduct p on l.ProductID=p.ProductID " +
			"where p.ProductID=? and p.ProductCategory=?", new Object[] { getStrParam("Calendar"), "CALNDR" })[0];
		if ((null == astrUser) || (null == strLayout))
		{
			m_con.printString("NewCalendar=1\n" + ((null == astrUser) ? "No image vault for user " + strUser
				: "Unknown calendar " + getStrParam("Calendar")) + "\n");
			return;
		}
		NodeList cImages = getVaultImages(astrUser[1]);
		String strAlbumId = newRow(m_cDb, "PxAlbum", "AlbumID", "insert into PxAlbum (AlbumID,UserID,ProductID) values (?,?,?)",
			new Object[] { astrUser[0], getStrParam("Calendar") });
		for (int i = 0; i < 13; i++)
		{
			newPrintPage(m_cDb, Integer.parseInt(strLayout), strAlbumId, i,
				(0 == cImages.getLength()) ? "" : cImages.item(i % cImages.getLength()).getTextContent().trim());
		}
		m_con.printString("NewCalendar=0," + strAlbumId + "\n");
	}

	/**
	 * Album.psp?Cmd=ProcessAlbum: the album application's first page, here the images of the
	 * user's vault
	 */
	public void onProcessAlbum() throws Exception
	{
		String strUser = getStrParam("User");
		String strType = getStrParam("ProductType");
		String astrUser[] = queryRow(m_cDb, "select VaultXML from PxUser where PartnerUserID=?", new Object[] { strUser });
		NodeList cImages = getVaultImages((null == astrUser) ? null : astrUser[0]);
		String strHtml = "<html><body><h1>New " + ((null == strType) ? "ALBUM" : escapeXml(strType)) + " for " + escapeXml(strUser) +
			"</h1>\n<p>Partner " + escapeXml(getStrParam("Partner")) + ", pass " + escapeXml(getStrParam("Pass")) + ", type " + escapeXml(getStrParam("Type")) +
			"</p>\n<p>" + cImages.getLength() + " images in the vault:</p><ul>\n";
		for (int i = 0; i < cImages.getLength(); i++)
			strHtml += "<li>" + escapeXml(cImages.item(i).getTextContent().trim()) + "</li>\n";
		m_con.printString(strHtml + "</ul></body></html>");
	}

	public void onShowAlbum() throws Exception
	{
		showAlbum("Album");
	}

	public void onEditAlbum() throws Exception
	{
		showAlbum("Edit album");
	}

	public void onModifyAlbumOptions() throws Exception
	{
		showAlbum("Options of album");
	}

	/* *********** STATIC: USED BY THE SHOP DIRECTLY **************** */

	/**
	 * The status of an album, priced by the site's calculator (telvefen.commerce.CalculatorClass;
	 * PxBPIXCalculator asks the core server for its album prices, so the core server prices
	 * those with PxTelvefenCalculator)
	 * @param strServerBaseUrl the core server's base URL, for the album's RenderUrl
	 * @param bWholesale price for the dealer rather than the customer
	 * @param strPricingXml PxPricingInfo: Quantity, State, Zip, Country (each may be missing)
	 */
	public static PxAlbumStatus getAlbumStatus(PxAlbum cAlbum, Connection cDb, PxWebContext cCon,
			String strServerBaseUrl, boolean bWholesale, String strPricingXml) throws Exception
	{
		PxPrintProduct cProduct = PxPrintProduct.getPrintProductByPrintProductID(cDb, cAlbum.m_iProductID);
		if (null == cProduct)
			throw new Exception("Album " + cAlbum.getId() + " has no product " + cAlbum.m_iProductID);
		String astrAlbum[] = queryRow(cDb, "select CoverColor,Lamination,PrintOptions from PxAlbum where AlbumID=?",
			new Object[] { cAlbum.getId() });
		Vector vPages = PxPrintPage.getPrintPagesByRefID(cDb, cAlbum.getId());
		PxAlbumStatus cStatus = new PxAlbumStatus();
		cStatus.m_iProductID = cAlbum.m_iProductID;
		cStatus.m_strProductType = cProduct.m_strProductCategory;
		cStatus.m_strPartner = cCon.getAppProperty("telvefen.site.partner.code");
		if (!vPages.isEmpty())
			cStatus.m_strRenderUrl = strServerBaseUrl + "ImageServer.psp?Cmd=GetPrintPage&ID=" + ((PxPrintPage) vPages.elementAt(0)).getId();
		cStatus.m_strCoverType = cAlbum.m_strCoverType;
		cStatus.m_strCoverColor = astrAlbum[0];
		cStatus.m_strLamination = astrAlbum[1].equals("0") ? "No" : "Yes";
		cStatus.m_strSlipCase = (0 == cAlbum.m_iSlipCase) ? "No" : "Yes";
		// the cover is not counted
		cStatus.m_iPageCount = Math.max(0, vPages.size() - 1);
		cStatus.m_iPrintOptions = Integer.parseInt(astrAlbum[2]);
		cStatus.m_iPackage = cAlbum.m_iSlipCase;
		cStatus.m_bResolutionOkay = isResolutionOkay(cProduct, vPages, cCon, strServerBaseUrl);

		// the item as the calculators read it
		Element cPricing = parseXml(strPricingXml).getDocumentElement();
		String strQuantity = getText(cPricing, "Quantity");
		int iQuantity = (null == strQuantity) ? 1 : Integer.parseInt(strQuantity);
		Properties cItem = new Properties();
		cItem.setProperty("ItemName", cProduct.m_strProductCategory);
		cItem.setProperty("ProductID", Integer.toString(cProduct.getId()));
		cItem.setProperty("ProductCode", cProduct.m_strProductCode);
		cItem.setProperty("NumPages", Integer.toString(cStatus.m_iPageCount));
		cItem.setProperty("PrintOptions", astrAlbum[2]);
		cItem.setProperty("CoverType", cStatus.m_strCoverType);
		cItem.setProperty("SlipCase", cStatus.m_strSlipCase);
		cItem.setProperty("Lamination", cStatus.m_strLamination);
		cItem.setProperty("Package", Integer.toString(cStatus.m_iPackage));
		cItem.setProperty("SuggestedPrice", Integer.toString(PxOrderCalculator.PriceToInt100(cProduct.m_fSuggestedPrice)));
		if (bWholesale)
			cItem.setProperty("PriceType", "Wholesale");
		String astrShipTo[] = { "State", "ShipState", "Zip", "ShipPostalCode", "Country", "ShipCountry" };
		for (int i = 0; i < astrShipTo.length; i += 2)
		{
			if (null != getText(cPricing, astrShipTo[i]))
				cItem.setProperty(astrShipTo[i + 1], getText(cPricing, astrShipTo[i]));
		}

		String strClass = cCon.getAppProperty("telvefen.commerce.CalculatorClass");
		if (PxBPIXCalculator.class.getName().equals(strClass))
			strClass = PxTelvefenCalculator.class.getName();
		PxUser cUser = PxUser.getUserByUserId(cDb, Integer.parseInt(cAlbum.m_strUserID));
		PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(cDb, strClass, cStatus.m_strPartner, null,
			(null == cUser) ? cAlbum.m_strUserID : cUser.m_strPartnerUserID);
		cCalc.SetAppProperties(cCon.getAppProperties());
		cItem.setProperty("Quantity", "1");
		cStatus.m_iFirstItemCost100 = cCalc.calculateItemPrice(cItem);
		cItem.setProperty("Quantity", "2");
		cStatus.m_iCopyCost100 = cCalc.calculateItemPrice(cItem) - cStatus.m_iFirstItemCost100;
		cItem.setProperty("Quantity", Integer.toString(iQuantity));
		cItem.setProperty("CalculateShipping", "YES");
		cStatus.m_iTotalCost100 = cCalc.calculateItemPrice(cItem);

		// shipping: the methods the calculator priced, else the book shipping it shows on the cart
		for (int i = 0; null != cItem.getProperty("ShipMethod" + i); i++)
		{
			String strMethod = cItem.getProperty("ShipMethod" + i);
			addShipping(cStatus, strMethod, Integer.parseInt(cItem.getProperty("ShippingCost." + strMethod)));
		}
		if (cStatus.m_vShippingInfo.isEmpty())
		{
			Properties cOptions = cCalc.getOptionPricing("Album", cProduct.getId());
			String astrMethods[] = { "STD", "Std", "XPRS", "Xprs" };
			for (int i = 0; i < astrMethods.length; i += 2)
			{
				String strFirst = cOptions.getProperty(astrMethods[i + 1] + "FirstBookShipping");
				if (null != strFirst)
					addShipping(cStatus, astrMethods[i], PxOrderCalculator.PriceToInt100(Double.parseDouble(strFirst) +
						(iQuantity - 1) * Double.parseDouble(cOptions.getProperty(astrMethods[i + 1] + "AddBookShipping"))));
			}
		}

		// the album's fulfilment orders, a row per status update
		PreparedStatement stmt = cDb.prepareStatement("select OrderItemID,Status,UpdateTime,TrackingNumber,Shipper from PxAlbumOrder " +
			"where AlbumID=? order by OrderItemID,UpdateTime");
		try
		{
			stmt.setString(1, cAlbum.getId());
			ResultSet rset = stmt.executeQuery();
			PxAlbumStatus.AlbumOrder cOrder = null;
			while (rset.next())
			{
				if ((null == cOrder) || !cOrder.m_strOrderItemID.equals(rset.getString(1)))
				{
					cOrder = new PxAlbumStatus.AlbumOrder();
					cOrder.m_strOrderItemID = rset.getString(1);
					cStatus.m_vAlbumOrders.addElement(cOrder);
				}
				PxAlbumStatus.StatusUpdate cUpdate = new PxAlbumStatus.StatusUpdate();
				cUpdate.m_strStatus = rset.getString(2);
				cUpdate.m_cUpdateTime = rset.getTimestamp(3);
				cOrder.m_vStatusUpdates.addElement(cUpdate);
				if (null != rset.getString(4))
					cOrder.m_strTrackingNumber = rset.getString(4);
				if (null != rset.getString(5))
					cOrder.m_strShipper = rset.getString(5);
			}
			rset.close();
		}
		finally
		{
			stmt.close();
		}
		return cStatus;
	}

	/**
	 * Delete an album with its pages
	 */
	public static void deleteAlbum(Connection cDb, PxAlbum cAlbum) throws Exception
	{
		Object aId[] = { cAlbum.getId() };
		update(cDb, "delete from PxPrintPage where RefID=?", aId);
		update(cDb, "delete from PxAlbumPage where AlbumID=?", aId);
		update(cDb, "delete from PxAlbum where AlbumID=?", aId);
	}

	/**
	 * @return false when an image of the pages has fewer pixels than the product's print size at
	 * its MinResolution (either way round); images that can't be read are not counted
	 */
	protected static boolean isResolutionOkay(PxPrintProduct cProduct, Vector vPages, PxWebContext cCon, String strServerBaseUrl)
		throws Exception
	{
		double dLong = Math.max(cProduct.m_fPrintWidth, cProduct.m_fPrintHeight) * cProduct.m_iMinResolution;
		double dShort = Math.min(cProduct.m_fPrintWidth, cProduct.m_fPrintHeight) * cProduct.m_iMinResolution;
		String strUsers = strServerBaseUrl + "users/";
		for (int i = 0; i < vPages.size(); i++)
		{
			NodeList cItems = parseXml(((PxPrintPage) vPages.elementAt(i)).getLayoutXML()).getElementsByTagName("PrintItem");
			for (int j = 0; j < cItems.getLength(); j++)
			{
				// this site's user images are read from their folder
				String strRef = ((Element) cItems.item(j)).getAttribute("ImageRef");
				BufferedImage cImage;
				try
				{
					cImage = strRef.startsWith(strUsers) ? ImageIO.read(new File(cCon.m_cMapper.mapPath("users", strRef.substring(strUsers.length()))))
						: ImageIO.read(new URL(strRef));
				}
				catch (IOException cEx)
				{
					continue;
				}
				if ((null != cImage) && ((Math.max(cImage.getWidth(), cImage.getHeight()) < dLong) || (Math.min(cImage.getWidth(), cImage.getHeight()) < dShort)))
					return false;
			}
		}
		return true;
	}

	/* *********** HELPERS (ALSO OF PxImageServerHandler) *********** */

	/**
	 * A new print page for a layout: the product's page (200 units an inch) with one image slot
	 * a quarter inch inside its edges
	 * @return its id
	 */
	public static String newPrintPage(Connection cDb, int iLayoutId, String strRefId, int iPageNumber, String strImageRef)
		throws Exception
	{
		String astrSize[] = queryRow(cDb, "select p.PrintWidth,p.PrintHeight from PxPrintLayout l join PxPrintProduct p " +
			"on l.ProductID=p.ProductID where l.LayoutID=?", new Object[] { new Integer(iLayoutId) });
		if (null == astrSize)
			throw new Exception("Unknown layout " + iLayoutId);
		int iWidth = (int) (Double.parseDouble(astrSize[0]) * 200);
		int iHeight = (int) (Double.parseDouble(astrSize[1]) * 200);
		String strXml = "<?xml version=\"1.0\"?>\n<!DOCTYPE PrintPage>\n<PrintPageInfo NumItems=\"1\" PageWidth=\"" + iWidth +
			"\" PageHeight=\"" + iHeight + "\" LayoutFile=\"" + iLayoutId + "\" Journal=\"\">\n<PrintItem Left=\"50\" Top=\"50\" Right=\"" +
			(iWidth - 50) + "\" Bottom=\"" + (iHeight - 50) + "\" Type=\"Image\" ImageRef=\"" + escapeXml(strImageRef) + "\"/>\n</PrintPageInfo>\n";
		return newRow(cDb, "PxPrintPage", "PrintPageID", "insert into PxPrintPage (PrintPageID,RefID,PageNumber,LayoutXML) values (?,?,?,?)",
			new Object[] { strRefId, new Integer(iPageNumber), strXml });
	}

	/**
	 * Insert a row under a new hashed id
	 * @param strInsert the insert; its first parameter is the id, the values follow
	 * @return the id
	 */
	public static String newRow(Connection cDb, final String strTable, final String strIdColumn, final String strInsert,
			final Object aValues[]) throws Exception
	{
		final String astrId[] = new String[1];
		PxDBEntity.nextId(cDb, strTable, new PxDBEntity.HashedIdentityCreator() {
			public boolean exists(Connection con, String strId) throws SQLException
			{
				return PxDBEntity.exists(con, strTable, strIdColumn, strId);
			}

			public String genId(String strSalt)
			{
				return PxCrypto.GenHashKey(strTable + System.currentTimeMillis() + strSalt, 12);
			}

			public void createId(Connection con, String strId) throws Exception
			{
				Object aAll[] = new Object[aValues.length + 1];
				aAll[0] = strId;
				System.arraycopy(aValues, 0, aAll, 1, aValues.length);
				update(con, strInsert, aAll);
				astrId[0] = strId;
			}
		});
		return astrId[0];
	}

	/**
	 * @return the count of rows changed
	 */
	public static int update(Connection cDb, String strSql, Object aValues[]) throws SQLException
	{
		PreparedStatement stmt = cDb.prepareStatement(strSql);
		try
		{
			for (int i = 0; i < aValues.length; i++)
				stmt.setObject(i + 1, aValues[i]);
			return stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * @return the first row's columns as text, or null when there is no row
	 */
	public static String[] queryRow(Connection cDb, String strSql, Object aValues[]) throws SQLException
	{
		PreparedStatement stmt = cDb.prepareStatement(strSql);
		try
		{
			for (int i = 0; i < aValues.length; i++)
				stmt.setObject(i + 1, aValues[i]);
			ResultSet rset = stmt.executeQuery();
			if (!rset.next())
				return null;
			String astrRow[] = new String[rset.getMetaData().getColumnCount()];
			for (int i = 0; i < astrRow.length; i++)
				astrRow[i] = rset.getString(i + 1);
			return astrRow;
		}
		finally
		{
			stmt.close();
		}
	}

	public static Document parseXml(String strXml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strXml.trim())));
	}

	/**
	 * @return the text of the first <strTag> inside the element, or null
	 */
	public static String getText(Element cElement, String strTag)
	{
		NodeList cNodes = cElement.getElementsByTagName(strTag);
		return (0 == cNodes.getLength()) ? null : cNodes.item(0).getTextContent().trim();
	}

	public static String escapeXml(String str)
	{
		return (null == str) ? "" : str.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * @return the HiResLocator elements of a user's image vault (none without a vault)
	 */
	protected static NodeList getVaultImages(String strVaultXml) throws Exception
	{
		return parseXml((null == strVaultXml) ? "<PxImageVault/>" : strVaultXml).getElementsByTagName("HiResLocator");
	}

	protected PxAlbum getAlbum(String strAlbumId) throws Exception
	{
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumId);
		if (null == cAlbum)
			throw new Exception("Unknown album " + strAlbumId);
		return cAlbum;
	}

	protected static void addShipping(PxAlbumStatus cStatus, String strMethod, int iCost100)
	{
		PxAlbumStatus.ShippingInfo cShip = new PxAlbumStatus.ShippingInfo();
		cShip.m_strMethod = strMethod;
		cShip.m_iShippingCost100 = iCost100;
		cStatus.m_vShippingInfo.addElement(cShip);
	}

	/**
	 * ShowAlbum, EditAlbum, ModifyAlbumOptions (ID, User, Partner, RefID: its cart item): the
	 * album's preview, options and price, and a link that puts it in the user's cart (prices the
	 * cart item again)
	 */
	protected void showAlbum(String strTitle) throws Exception
	{
		PxAlbum cAlbum = getAlbum(getStrParam("ID"));
		PxAlbumStatus cStatus = getAlbumStatus(cAlbum, m_cDb, m_con, m_strServerBaseUrl, false, "<PxPricingInfo/>");
		String strUser = URLEncoder.encode(String.valueOf(getStrParam("User")), "UTF-8");
		m_con.printString("<html><body><h1>" + strTitle + " " + cAlbum.getId() + "</h1>\n<p><img src=\"" +
			escapeXml(cStatus.m_strRenderUrl) + "&amp;width=200&amp;height=200\"></p>\n<p>" + cStatus.m_strProductType + ", " +
			cStatus.m_iPageCount + " pages, " + PxOrderCalculator.PriceToString(cStatus.m_iFirstItemCost100) +
			"</p>\n<p><a href=\"" + m_strServerBaseUrl + "Order.psp?Cmd=AddAlbumToCart&amp;User=" + strUser + "&amp;AlbumID=" +
			cAlbum.getId() + ((null == getStrParam("RefID")) ? "" : "&amp;RefID=" + URLEncoder.encode(getStrParam("RefID"), "UTF-8")) + "&amp;ZZHandler=Order.psp&amp;ZZCmd=ShowCart&amp;ZZUser=" + strUser + "\">Add to cart</a></p></body></html>");
	}
}
