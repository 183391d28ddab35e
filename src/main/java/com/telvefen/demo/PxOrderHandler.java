/*
 * Serves the shop's cart and order commands: showing the cart and order details, adding prints,
 * framed prints and albums, framing and unframing items, changing quantities and promotion codes,
 * checkout, submission, confirmation, status pages and album reprints. Each command method reads
 * request parameters through the inherited helpers and loads users, orders and items from the
 * shared database connection. It prices items with a calculator from createOrderCalculator and
 * answers by setting meta values on m_stringUtil before calling returnDocument, returnBounce or a
 * redirect. ExpandOrderDetail turns an order's items into repeated template HTML and is reused by
 * the cart, detail, submit and confirm pages. Album data comes from getAlbumStatus, which works
 * in-process when the core server base URL equals this server's and otherwise asks the core server
 * over HTTP.
 */
package com.telvefen.demo;

import com.telvefen.commerce.PxBadPromotionException;
import com.telvefen.commerce.PxCalculatorException;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.commerce.PxPromotionManager;
import com.telvefen.commerce.PxTransaction;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxAlbumHandler;
import com.telvefen.core.PxAlbumStatus;
import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxLogEntry;
import com.telvefen.core.PxPrintLayout;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxWebContext;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;

public class PxOrderHandler extends PxCommandHandler
{
	/**
	 * Partner code used in links, calculators and log lines. It comes from the P parameter, then
	 * the Partner parameter, then the site configuration.
	 */
	String m_strPartnerCode;
	/**
	 * User ID from the User parameter. Most commands compare it with an order's owner before
	 * reading or changing that order.
	 */
	String m_strUser;
	/**
	 * Base URL of the core server. When it equals m_strServerBaseUrl, album status and album
	 * deletion run in-process; otherwise they go through HTTP requests to this URL.
	 */
	String m_strCoreServerBaseUrl;

	public PxOrderHandler(
		ServletContext context,
		PxWebContext con, 
		Connection db,
		PxImageSupport support) throws Exception
	{
		// The superclass is set up first, so getStrParam and m_strServerBaseUrl can be used below.
		super(context, con, db, support);

		// Lookup order: the P parameter wins over Partner, which wins over the
		// telvefen.site.partner.code property; the field stays null if all three are missing.
		m_strPartnerCode = (String)con.getParam("P");
		if(null == m_strPartnerCode)
			m_strPartnerCode = (String)con.getParam("Partner");
		if(null == m_strPartnerCode)
			m_strPartnerCode = con.getAppProperty("telvefen.site.partner.code");
		
		m_strUser = getStrParam("User");
		
		// Without the telvefen.site.coreServerBaseUrl property this server acts as its own core
		// server, which selects the in-process branches in getAlbumStatus and DeleteItem.
		m_strCoreServerBaseUrl = con.getAppProperty("telvefen.site.coreServerBaseUrl");
		if(null == m_strCoreServerBaseUrl)
			m_strCoreServerBaseUrl = m_strServerBaseUrl;
	}

	/**
	 * Builds a calculator for one partner, promotion and user. The class name comes from
	 * configuration and is handed to PxOrderCalculator.createCalculator. Item-pricing callers pass
	 * a null promotion, while order-pricing callers pass the order's code.
	 */
	public PxOrderCalculator createOrderCalculator(
		PxWebContext con,
		Connection db,
		String partnerCode,
		String promotionCode,
		String userID) throws Exception 
	{
		// Read the calculator class name from the config-file
		String calculatorClass = 
			con.getAppProperty("telvefen.commerce.CalculatorClass");
		// Falls back to the default calculator class when the property is not configured.
		if (null == calculatorClass)
			calculatorClass = "com.telvefen.commerce.PxDefaultCalculator";
		
		PxOrderCalculator calculator = 
			PxOrderCalculator.createCalculator(db, calculatorClass, partnerCode, promotionCode, userID);
		// App properties are handed over before the calculator is returned, so every pricing call
		// made by the callers already sees the site configuration.
		calculator.SetAppProperties(con.getAppProperties());
		return calculator;
	}
	
	// GET when there is no post text, POST otherwise; returns the response body
	protected String DoCoreRequest(String address, String postText) throws Exception
	{
		// Callers pass an empty string, not null, to request a GET, because the length of postText
		// is read directly.
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		if(postText.length() == 0)
		{
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();
		}
		else
		{
			// For a POST, connect runs before the output stream is opened, and the body is written
			// with the platform default charset followed by CRLF.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.connect();
			
			
			BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(conn.getOutputStream())
				);
			out.write(postText+"\r\n");
			out.flush();
		}
		// Opening the input stream waits for the response; with HttpURLConnection an error status
		// makes this call throw an IOException, which propagates to the command.
		InputStream input = conn.getInputStream();

		// Reads until end of stream in 8192-byte chunks, decoding each chunk with the platform
		// default charset and appending it to the result.
		byte[] buf = new byte[8192];
		int nRead;
		String s = "";
		while((nRead = input.read(buf)) != -1)
		{
			s += new String(buf, 0, nRead);
		}
		input.close();
		
		return s;
	}

	/**
	 * Loads the item template once, then for each item sets that item's meta values (line number,
	 * ID, action link, thumbnails, option text) and appends one expansion of the template. Items
	 * fall into three branches: album items, items with a frame session, and the rest, which are
	 * treated as unframed print pages. An order without items yields an empty string, which
	 * onShowCart uses to choose the empty-cart page.
	 */
	protected String ExpandOrderDetail(PxOrder order, String templatePath) throws Exception
	{
		Vector item_list = PxOrderItem.getItemsByOrderID(m_cDb, order.getId());
		String strResult = "";
		String strOriginalTemplate = PxUtility.readWholeFile(templatePath);
		for(int i=0; i<item_list.size(); ++i)
		{
			PxOrderItem item = (PxOrderItem)(item_list.elementAt(i));
			item.SetMetaStrings(m_stringUtil);
			String options = "";
			// ItemAction is reset for every item so a link set for the previous item does not
			// carry over when this item's branch sets none, as with a framed item that has no
			// print page.
			m_stringUtil.SetMeta("ItemAction", "");
			// Line numbers start at 1 for the first item.
			m_stringUtil.SetMeta("LineNumber", ""+(i+1));
			m_stringUtil.SetMeta("OrderItemID", ""+item.getId());
			if(item.m_strAlbumId != null && item.m_strAlbumId.compareTo("") != 0)
			{
				// The status is priced with this item's quantity and the order's ship-to fields,
				// and supplies the render URL used for the 64-pixel thumbnail.
				PxAlbumStatus status = getAlbumStatus(item.m_strAlbumId, order, item);
				m_stringUtil.SetMeta("ItemThumbnail",
					status.m_strRenderUrl+
					"&width=64&height=64&fmt=JPEG&pad=c0c0c0");

				// Starts from the order's partner, or this handler's when the order has none. Any
				// difference is then resolved in favour of the album status's partner, so the
				// links carry that value.
				String partnerCode = (order.m_strPartner != null ?
										order.m_strPartner : m_strPartnerCode);

				if(! partnerCode.equals(status.m_strPartner))
					partnerCode = status.m_strPartner;

				m_stringUtil.SetMeta("ItemThumbnailLink",
						lookupPageFile("Album", "Album.psp")+
						"?Cmd=ShowAlbum&ID="+item.m_strAlbumId+
						"&User="+order.m_strUserId+
						"&Partner="+partnerCode+
						"&HTML=AlbumPreviewQuick");
				// The Change options link points at the core server and carries RefID, which makes
				// onAddAlbumToCart update this existing item instead of adding a new one.
				String actionUrl = m_strCoreServerBaseUrl+
					lookupPageFile("Album", "Album.psp")+
					"?Cmd=ModifyAlbumOptions"+
					"&User="+order.m_strUserId+
					"&Partner="+partnerCode+
					"&ID="+item.m_strAlbumId+
					"&RefID="+item.getId();
				String promotion = order.m_strPromotionCode;
				if(null != promotion)
				{
					actionUrl += "&Promo="+promotion;
				}
				m_stringUtil.SetMeta("ItemAction", "<A HREF=\""+actionUrl+"\">Change options!</A>");

				// Example trace for an album: cover type Hard, color Blue, lamination Yes, no slip
				// case, 40 pages, print options 3 gives "Blue Hard CoverLaminated<BR><BR>40 Pages,
				// Double-sided". The color is left out for Laminated or Soft covers, compared
				// ignoring case.
				if(status.m_strProductType.equals("ALBUM"))
				{
					if( (!status.m_strCoverType.equalsIgnoreCase("Laminated")) && 
						(!status.m_strCoverType.equalsIgnoreCase("Soft")))
					{
						options += status.m_strCoverColor+" ";
					}
					options += status.m_strCoverType+" Cover";
					
					if(status.m_strLamination.compareTo("Yes") == 0)
						options += "Laminated<BR>";
					if(status.m_strSlipCase.compareTo("Yes") == 0)
						options += "Slip case<BR>";
					options += "<BR>";
					
					options += status.m_iPageCount+" Pages, ";
					// bit 0 of the print options marks double-sided printing
					if( (status.m_iPrintOptions & 1) != 0)
						options += "Double-sided";
					else
						options += "Single-sided";
	
				}
				else if(status.m_strProductType.equals("CARD"))
				{
					// Cards show a package size only above 1; for example, a package of 12 gives
					// "Box of 12".
					if(status.m_iPackage > 1)
						options += "Box of "+Integer.toString(status.m_iPackage);
				}
		
				// The resolution warning is appended for every album status, whatever the product
				// type.
				if( status.m_bResolutionOkay  == false)
				{
					options += "<BR>Insufficient resolution!"; 
				}
			}
			else if( null != item.m_strFrameSessionId )
			{
				// The Unframe link is offered only when the item also has a print page, which
				// matches the two fields onRemoveFrame requires.
				if( null != item.m_strPrintPageId )
				{
					// a framed keepsake!

					String js = "***OrderHandlerPage***?Cmd=RemoveFrame&ID="+item.getId();

					js += "&ZZHandler=***OrderHandlerPage***";
					js += "&ZZCmd=ShowCart";
					js += "&ZZUser=***User***";

					// Expanding now replaces the ***...*** placeholders with the current meta
					// values, so the javascript call receives a finished URL with the item ID and
					// user.
					js = m_stringUtil.ExpandString(js);

					m_stringUtil.SetMeta("ItemAction", "<A HREF=\"javascript:removeFrame('"+js+"')\">Unframe it!</A>");
				}
				// Thumbnails come from the core frame server, keyed by the frame session and the
				// item's product ID, which is the frame product set by onAddFrame: 64 pixels for
				// the preview and 640 for the linked view.
				m_stringUtil.SetMeta("ItemThumbnail",
					m_strCoreServerBaseUrl+
					"FrameServer.psp?Cmd=UpdateFramedImage"+
					"&ID="+item.m_strFrameSessionId+
					"&Frame="+item.m_iProductId+
					"&Zoom=-1&dx=0&dy=0&width=64&height=64&fmt=JPEG");
		
				m_stringUtil.SetMeta("ItemThumbnailLink",
					m_strCoreServerBaseUrl+
					"FrameServer.psp?Cmd=UpdateFramedImage"+
					"&ID="+item.m_strFrameSessionId+
					"&Frame="+item.m_iProductId+
					"&Zoom=-1&dx=0&dy=0&width=640&height=640&fmt=JPEG&Q=90");
			}
			else
			{
				// unframed keepsake

				// frame it image link
				String js = m_stringUtil.ExpandString(
					m_strCoreServerBaseUrl+"FrameServer.psp?Cmd=Frame&U=***User***"+
					"&P="+PxOrderAdminHandler.escapeHtml(m_strPartnerCode)+
					"&I=page:"+item.m_strPrintPageId+
					"&Action=FrameModify.htm"+
					"&RefID="+item.getId());
				// The Frame It link sends this item's print page, prefixed "page:", to the core
				// framing page together with RefID, so the framing result can be applied to this
				// item.
				m_stringUtil.SetMeta("ItemAction", "<A HREF=\""+js+"\">Frame It!</A>");

				// Unframed items show the print page itself, at 64 pixels inline and 640 pixels
				// behind the link.
				m_stringUtil.SetMeta("ItemThumbnail",
					m_strCoreServerBaseUrl+"ImageHelper.psp"+
					"?Cmd=GetPrintPage"+
					"&ID="+item.m_strPrintPageId+
					"&width=64&height=64&fmt=JPEG&pad=c0c0c0");

				m_stringUtil.SetMeta("ItemThumbnailLink",
					m_strCoreServerBaseUrl+"ImageHelper.psp"+
					"?Cmd=GetPrintPage"+
					"&ID="+item.m_strPrintPageId+
					"&width=640&height=640&fmt=JPEG&Q=90");
			}

			// get date/time/status of each item
			DateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm");
			// Each status record appends a line of label and time in the form day-name,
			// day-month-year hours:minutes. A status code outside the list below gives an empty
			// label but still appends the time.
			Vector item_status_list = PxOrderItemStatus.getOrderItemStatus(m_cDb, item.getId());
			for(int j=0; j<item_status_list.size(); ++j)
			{
				PxOrderItemStatus is = (PxOrderItemStatus)(item_status_list.elementAt(j));
				String status = "";
				// A reprint status carries its comment after the word "Reprint".
				if (is.m_iStatus == PxOrderItem.STAT_FAILED)
					status = "FulfillmentFailed";
				else if (is.m_iStatus == PxOrderItem.STAT_RENDERED)
					status = "Rendered";
				else if (is.m_iStatus == PxOrderItem.STAT_TRANSMITTED)
					status = "Transmitted";
				else if (is.m_iStatus == PxOrderItem.STAT_RECEIVED)
					status = "Received";
				else if (is.m_iStatus == PxOrderItem.STAT_RELEASED_PRESS)
					status = "Released To Press";
				else if (is.m_iStatus == PxOrderItem.STAT_PRINTED)
					status = "Printing Complete";
				else if (is.m_iStatus == PxOrderItem.STAT_BOUND)
					status = "In Bindery";
				else if (is.m_iStatus == PxOrderItem.STAT_SHIPPED)
					status = "Shipped";
				else if (is.m_iStatus == PxOrderItem.STAT_REPRINT)
					status = "Reprint "+is.m_strComment;
				options += "<BR>&nbsp&nbsp" + status+
					" "+sdf.format(is.m_tsUpdateTime);
			}
			// A tracking number is plain text when a shipper is recorded and is not the one
			// compared here. Otherwise, including when no shipper is recorded, it becomes a
			// javascript link to the page's tracking function.
			if(item.m_strTrackingNumber != null)
			{
				if (item.m_strShipper != null &&
					!item.m_strShipper.equalsIgnoreCase("FedEx"))
				{
					options += "<BR>&nbsp&nbspTracking: "+item.m_strTrackingNumber;
				}
				else
				{
					options += "<BR>&nbsp&nbspTracking: "+
						"<A HREF='javascript:ShowFedEx(\""+
						item.m_strTrackingNumber+
						"\")'>"+item.m_strTrackingNumber+"</A>";
				}
			}
			if (item.m_strShipper != null)
				options += "<BR>&nbsp&nbspShipper: " + item.m_strShipper;
			// The partner item ID is shown only when present and non-empty.
			if(item.m_strPartnerOrderItemId != null && !item.m_strPartnerOrderItemId.equals(""))
				options += "<BR>&nbsp&nbspPartner Item ID: "+item.m_strPartnerOrderItemId;

			// Options is the last meta set, so the expansion sees all of this item's values.
			m_stringUtil.SetMeta("Options", ""+options);
			strResult += m_stringUtil.ExpandString(strOriginalTemplate);
		}
		return strResult;
	}

// show shopping cart
	public void onShowCart() throws Exception
	{
		// does this user have open order?
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		// The cart needs an existing user. The open order is fetched with flag false, whereas the
		// handlers that add items pass true.
		if(null == user)
			throw new Exception("Invalid (or missing) user name");
			
		PxOrder order = null;
		order = PxOrder.getOpenOrderForUser(m_cDb, user, false);
		if(null != order)
		{
			// Items are expanded before pricing, and an empty result later selects the empty-cart
			// page.
			String orderItemHTML = ExpandOrderDetail(order, m_cMapper.mapPath("", lookupPageFile("CartItem", "CartItem.htm")));
			String promotionCode = order.m_strPromotionCode;
			// Prices are calculated with the promotion code stored on the order.
			PxOrderCalculator calculator = createOrderCalculator(
					m_con, m_cDb, m_strPartnerCode, promotionCode, m_strUser);
			boolean show_bad_promotion = false;
			try
			{
				calculator.calculateOrderPrices(order);
			}
			catch (PxBadPromotionException bpex)
			{
				// On a rejected promotion, the code is cleared on the in-memory order only (this
				// method calls no update), a calculator without a promotion is built, and prices
				// are recalculated so the page shows undiscounted totals.
				show_bad_promotion = true;
				promotionCode = "";
				order.m_strPromotionCode = promotionCode;
				// Recreate the calculator (and take any actions required).
				calculator = createOrderCalculator(
					m_con, m_cDb, m_strPartnerCode, promotionCode, m_strUser);
				// Now recalculate the prices.
				calculator.calculateOrderPrices(order);
			}

			// Order meta values are set after pricing, so the page shows the calculated totals.
			order.SetMetaStrings(m_stringUtil);
			
			m_stringUtil.SetMeta("PromotionCode", promotionCode);
			m_stringUtil.SetMeta("RefreshCmd", "ShowCart");
			m_stringUtil.SetMeta("CheckoutPage", "Order.psp");
			
			// BadPromotion=Y is appended by onCheckout and onUpdateOrder when they redirect after
			// a refused code, so the cart can show the warning on that later request too.
			String bad_promotion = getStrParam("BadPromotion");
			if ((null != bad_promotion &&
				 bad_promotion.equalsIgnoreCase("Y")) ||
				show_bad_promotion)
			{
				m_stringUtil.SetMeta("BadPromotion", "Y");
			}
			// An open order whose items all expanded to nothing gets the empty-cart page, with the
			// order's meta values already set.
			if(null == orderItemHTML || 0 == orderItemHTML.length())
			{
				returnDocument(lookupPageFile("EmptyCartView", "EmptyCartView.htm"));
				return;
			}
			m_stringUtil.SetMeta("OrderItems", orderItemHTML);
	
// Album option pricing shown on the cart page
			Properties props = calculator.getOptionPricing("Album", 110);
			m_stringUtil.SetMeta("ExtraBookDiscount", props.getProperty("ExtraBookDiscount"));
			m_stringUtil.SetMeta("StdFirstBookShipping", props.getProperty("StdFirstBookShipping"));
			m_stringUtil.SetMeta("StdAddBookShipping", props.getProperty("StdAddBookShipping"));
			m_stringUtil.SetMeta("XprsFirstBookShipping", props.getProperty("XprsFirstBookShipping"));
			m_stringUtil.SetMeta("XprsAddBookShipping", props.getProperty("XprsAddBookShipping"));

			returnDocument(lookupPageFile("CartView", "CartView.htm"));
			return;
		}
		else
		{
			// With no open order, only the user's meta values are available to the empty-cart
			// page.
			user.SetMetaStrings(m_stringUtil);
			returnDocument(lookupPageFile("EmptyCartView", "EmptyCartView.htm"));
			return;
		}
	}

// show order detail (Cmd=ShowOrderDetail&ID=xxxx&User=user)
	public void onShowOrderDetail() throws Exception
	{
		// An unknown order, or one owned by another user, produces a short message with the ID
		// HTML-escaped, and the method returns without throwing.
		String orderId = getStrParam("ID");
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, orderId);
		if(null == order || ! order.m_strUserId.equals(m_strUser))
		{
			m_con.printString("Invalid Order ID: "+PxOrderAdminHandler.escapeHtml(orderId)+"\n (perhaps that order was just deleted?)");
			return;
		}

		// write out the HTML
		String strOrderItemTemplate = m_cMapper.mapPath("", lookupPageFile("OrderItem", "OrderItem.htm"));
		// Details use the OrderItem template, with RefreshCmd pointing back at this command.
		m_stringUtil.SetMeta("OrderItems", ExpandOrderDetail(order, strOrderItemTemplate));
		m_stringUtil.SetMeta("RefreshCmd", "ShowOrderDetail");

		order.SetMetaStrings(m_stringUtil);
		m_stringUtil.SetMeta("PromotionCode", order.m_strPromotionCode);

		returnDocument(lookupPageFile("OrderView", "OrderView.htm"));
		return;
	}
	
	/**
	 * Finds the product for a print page by fetching the page XML from the core server, parsing
	 * its pixel size and layout number, and loading the layout's product. Both sizes are compared
	 * with the long side first. Example: a product of 4.0 by 6.0 gives 800 by 1200, normalised to
	 * 1200 by 800; a page of 800 by 1200 matches and returns the product ID, while 1000 by 800
	 * throws.
	 */
	protected int GetProductIdForPrintPage(String printPageId) throws Exception
	{
		String url = m_strCoreServerBaseUrl+
			"ImageServer.psp?Cmd=GetPrintPageXML"+
			"&ID="+printPageId;
		String strPageXML = DoCoreRequest(url, "");
				
		PxPrintPageParser parser = new PxPrintPageParser(null);
		parser.Initialize(strPageXML);

		int nPageWidth = parser.m_iPageWidth;
		int nPageHeight = parser.m_iPageHeight;
		// The layout file must be an integer string; otherwise parseInt throws
		// NumberFormatException, which propagates to the command.
		int nLayoutFile = Integer.parseInt(parser.m_strLayoutFile);

		PxPrintLayout layout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, nLayoutFile);
		PxPrintProduct product = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, layout.m_iProductId);
		
		// Product print dimensions times 200, truncated by the cast; for example, 4.25 gives 850.
		int nImagePixelWidth = (int)(product.m_fPrintWidth * 200.0);
		int nImagePixelHeight = (int)(product.m_fPrintHeight * 200.0);
		
		int nWidth = nPageWidth;
		int nHeight = nPageHeight;
		// The larger side becomes the width, so portrait and landscape pages of the same size
		// match.
		if(nPageWidth < nPageHeight)
		{
			nWidth = nPageHeight;
			nHeight = nPageWidth;
		}
		int nItemWidth = nImagePixelWidth;
		int nItemHeight = nImagePixelHeight;
		if(nImagePixelWidth < nImagePixelHeight)
		{
			nItemWidth = nImagePixelHeight;
			nItemHeight = nImagePixelWidth;
		}
		if(nWidth != nItemWidth || nHeight != nItemHeight)
			throw new Exception("Invalid layout associated with print page ID="+printPageId+" ("+Integer.toString(nLayoutFile)+")");
		return product.getId();
	}
	

// add one or more prints to cart (Cmd=AddPrintsToCart&User=user&IDS=Count,ID1,OPTS1,ID2,OPTS2,...,IDn,OPTSn)
	public void onAddPrintsToCart() throws Exception
	{
		// Items are added to the user's open order, which is fetched with flag true.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		PxOrder order = PxOrder.getOpenOrderForUser(m_cDb, user, true);

		// create order items
		String strIDS = getStrParam("IDS");
		
		// IDS holds a count followed by page and option pairs. For "2,p1,o1,p2,o2" the count is 2,
		// item 0 reads args[1] and args[2], and item 1 reads args[3] and args[4].
		String args[] = PxUtility.splitString(strIDS, ",");

		int cnt = 0;
		try
		{
			// A non-numeric count throws "Invalid page count". A count larger than the pairs
			// supplied runs past the array and throws ArrayIndexOutOfBoundsException, after the
			// earlier items were already created.
			cnt = Integer.parseInt(args[0]);
		}
		catch(NumberFormatException e)
		{
			throw new Exception("Invalid page count");
		}
		for(int i=0; i<cnt; ++i)
		{
			String pageId = args[1+(i*2)+0];
			String options = args[1+(i*2)+1];
			// Map pageId to productId
			int nProductId = GetProductIdForPrintPage(pageId);

			// The product ID comes from the size check above, so a page whose size does not match
			// its layout throws before any item is created for it.
			PxOrderItem orderitem = 
				PxOrderItem.newPrintItem(m_cDb, order.getId(), pageId, nProductId);
			// Each item is priced on its own with a fresh calculator and no promotion, then saved;
			// order totals are not recalculated here.
			orderitem.m_iPrice100 = createOrderCalculator(m_con, m_cDb, 
							m_strPartnerCode, null, m_strUser).calculateItemPrice(orderitem.getOptions());
			orderitem.update();
		}
		returnBounce();
	}
	
// add a frame to a cart item (Cmd=AddFrame&ID=itemID&Frame=frameModeId&Session=framing_session&ZZUser=user)
	public void onAddFrame() throws Exception
	{
		// The item's order owner must equal the ZZUser parameter, not the User parameter read by
		// the constructor.
		PxOrderItem item = PxOrderItem.getItemByID(m_cDb, getStrParam("ID"));
		if(null == item)
			throw new Exception("Unable to find order item with ID="+getStrParam("ID"));
		if(! PxOrder.getOrderByOrderID(m_cDb, item.m_strOrderId).m_strUserId.equals(getStrParam("ZZUser")))
			throw new Exception("User ID doesn't match order item to frame");

		// a 0 frame ID leaves the item unchanged
		int frameModeId = getIntParam("Frame");
		// Frame 0 leaves the item untouched but still bounces back. Otherwise the product must
		// exist and its category must equal FRAME, ignoring case.
		if(0 != frameModeId)
		{
			PxPrintProduct product = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, frameModeId);
			if(null == product)
				throw new Exception("Unable to find print product with ID="+getStrParam("Frame"));

			if(! product.m_strProductCategory.equalsIgnoreCase("FRAME"))
				throw new Exception("Print product "+product.getId()+" is not a frame");
			
			// The product and the frame session are set before pricing, so getOptions reflects the
			// frame when the price is calculated.
			item.m_iProductId = product.getId();
			item.m_strFrameSessionId = getStrParam("Session");
			item.m_iPrice100 = createOrderCalculator(m_con, m_cDb, 
							m_strPartnerCode, null, getStrParam("ZZUser")).calculateItemPrice(item.getOptions());
			item.update();
		}
		returnBounce();
	}
	
// remove a frame from a cart item (Cmd=RemoveFrame&ID=itemID&ZZUser=user)
	public void onRemoveFrame() throws Exception
	{
		PxOrderItem item = PxOrderItem.getItemByID(m_cDb, getStrParam("ID"));
		if(null == item)
			throw new Exception("Unable to find an order item with ID="+getStrParam("ID"));

		// Only items with both a print page and a frame session can be unframed, matching the
		// items that ExpandOrderDetail gives an Unframe link.
		if(null == item.m_strPrintPageId ||
				null == item.m_strFrameSessionId)
		{
			throw new Exception("Item "+getStrParam("ID")+" is not a framed keepsake page");
		}
		if(! PxOrder.getOrderByOrderID(m_cDb, item.m_strOrderId).m_strUserId.equals(getStrParam("ZZUser")))
			throw new Exception("User ID doesn't match order item to unframe");

		// The product is looked up again from the print page, which also repeats the size check;
		// any exception there leaves the stored item unchanged because update comes last.
		item.m_strFrameSessionId = null;

		// re-look-up the product ID
		int nProductId = GetProductIdForPrintPage(item.m_strPrintPageId);
		item.m_iProductId = nProductId;	

		item.m_iPrice100 = createOrderCalculator(m_con, m_cDb, 
						m_strPartnerCode, null, getStrParam("ZZUser")).calculateItemPrice(item.getOptions());
		item.update();
			
		returnBounce();
	}
// alternate method to add framed print(Cmd=AddFramedPrintToCart&User=user&ID=printId&Frame=productId)
	public void onAddFramedPrintToCart() throws Exception
	{
		// Items are added to the user's open order, fetched with flag true.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		PxOrder order = PxOrder.getOpenOrderForUser(m_cDb, user, true);

		String printID = getStrParam("ID");

		int frameModeId = getIntParam("Frame");
		// Frame 0 adds nothing but still bounces back; a nonzero ID must name an existing product.
		if(0 != frameModeId)
		{
			PxPrintProduct prod = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, frameModeId);

			if(null == prod)
				throw new Exception("Invalid (or missing) product ID");

			PxOrderItem item = 
				PxOrderItem.newFramedPrintItem(m_cDb, order.getId(), printID, prod.getId());
			item.m_iPrice100 = createOrderCalculator(m_con, m_cDb, 
							m_strPartnerCode, null, m_strUser).calculateItemPrice(item.getOptions());
			item.update();
		}
		returnBounce();
	}

// add album (Cmd=AddAlbumToCart&User=user&AlbumID=ID&options...)
	public void onAddAlbumToCart() throws Exception
	{
		// does this user have open order?
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		
		// The open order is fetched with flag true before the album is priced.
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		PxOrder order = PxOrder.getOpenOrderForUser(m_cDb, user, true);

		String albumID = getStrParam("AlbumID");

		// No item is passed, so the album status is priced for a quantity of 1 with the order's
		// ship-to fields.
		PxAlbumStatus status = getAlbumStatus(albumID, order, null);

		// now add to order
		PxPrintProduct prod = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, status.m_iProductID);
		
		String strRefID = getStrParam("RefID");
		PxOrderItem item = null;
		// Without RefID a new item with quantity 1 is created at the first-item cost. With RefID
		// the existing item, which must belong to this user, gets the new product and is repriced:
		// first cost 3000, copy cost 2500 and quantity 3 give 3000 + 2500 × 2 = 8000.
		if(null == strRefID)
		{
			item = 
				PxOrderItem.newAlbumItem(m_cDb, order.getId(), albumID, 1, prod.getId());
			item.m_iPrice100 = status.m_iFirstItemCost100;
		}
		else
		{
			item = 
				PxOrderItem.getItemByID(m_cDb, strRefID);
			if(null == item)
				throw new Exception("Invalid (or missing) RefID");
			if(! PxOrder.getOrderByOrderID(m_cDb, item.m_strOrderId).m_strUserId.equals(user.m_strUserID))
				throw new Exception("User ID doesn't match order item to change");
			item.m_iProductId = prod.getId();
			item.m_iPrice100 = status.m_iFirstItemCost100;
			if(item.getQuantity() > 1)
			{
				item.m_iPrice100 += status.m_iCopyCost100*(item.getQuantity()-1);
			}
		}
		item.update();
		returnBounce();
	}

	/**
	 * Deletes an order item and, for album items, the album as well. The item deletion is
	 * committed first, so it is kept even when removing the album fails afterwards.
	 */
	protected void DeleteItem(PxOrderItem item) throws Exception
	{
		String strAlbumID = item.m_strAlbumId;
		
		item.delete();
		m_cDb.commit();
		
		// Album removal runs in-process when this server is its own core server, and otherwise
		// through a DeleteAlbum request whose reply must be exactly "0"; any other reply throws
		// with the reply text.
		if(strAlbumID != null && strAlbumID.compareTo("") != 0)		// deleting album ...
		{
			// delete locally, or on the core server when it is a separate one
			if (m_strCoreServerBaseUrl.equals(m_strServerBaseUrl))
			{
				PxAlbum album = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
				PxAlbumHandler.deleteAlbum(m_cDb, album);
			}
			else
			{
        String response = DoCoreRequest(m_strCoreServerBaseUrl+
				"Album.psp?Cmd=DeleteAlbum"+
				"&AlbumID="+strAlbumID, "");

				// comes-back "0" if no problem ...
				if(! response.equals("0"))
				throw new Exception("Error deleting album "+strAlbumID+"\n"+response);
			}
		}
	}

// checkout (Cmd=Checkout&User=user&ID=orderID)
	public void onCheckout() throws Exception
	{
		// Checkout requires the user and the order to exist and the order to belong to that user.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Unable to locate user "+m_strUser);
			
		String strOrderID = getStrParam("ID");
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if(null == order)
			throw new Exception("Unable to locate order "+getStrParam("ID"));
		if(! user.m_strUserID.equals(order.m_strUserId))
			throw new Exception("Error: User ID in the order does not match the requesting user");
		try
		{
			// UpdateOrderFromCart applies the posted quantities, shipping method and promotion
			// code.
			UpdateOrderFromCart(order, false);
		}
		catch (PxBadPromotionException bpex)
		{
			order.m_strPromotionCode = "";
			// After a refused promotion, the code is cleared and the update runs again accepting
			// the saved (now empty) code. The flag makes it skip items already deleted by the
			// first pass, and the browser is sent back to the Referer with BadPromotion=Y.
			UpdateOrderFromCart(order, true);
			String referer = m_con.getRequest().getHeader("Referer");
			referer = referer+"&BadPromotion=Y";
			m_con.redirect(referer);
			return;
		}

		user.SetMetaStrings(m_stringUtil);
		m_stringUtil.SetMeta("PromotionCode", order.m_strPromotionCode);
		m_stringUtil.SetMeta("CheckoutPage", "Order.psp");
		
		// The continue button is the raw file text, stored under ContinueButton without expansion.
		String strContinuePath = m_cMapper.mapPath("", lookupPageFile("ConintueCheckout", "ContinueCheckout.htm"));
		String continueText = PxUtility.readWholeFile(strContinuePath);
		m_stringUtil.SetMeta("ContinueButton", continueText);
		
		returnDocument(lookupPageFile("Checkout", "Checkout.htm"));
		return;
	}

// submit order (Cmd=SubmitOrder&User=user)
	public void onSubmitOrder() throws Exception
	{
		// does this user have open order?
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		// Submission needs an existing open order with at least one item.
		PxOrder order = PxOrder.getOpenOrderForUser(m_cDb, user, false);
		if(null == order)
			throw new Exception("No open order for user "+user.m_strUserID);
		Vector item_list = PxOrderItem.getItemsByOrderID(m_cDb, order.getId());
		if(0 == item_list.size())
			throw new Exception("Shopping cart is empty!");

		// Only the submit time is set here; the status stays open until onConfirmOrder.
		order.m_dateSubmit = new Timestamp(System.currentTimeMillis());

		String strUseSavedCard = getStrParam("UseSavedCard");

		// Strip non-numerics from credit card num
		String strCardNum = getStrParam("CardNumber");
		if (strCardNum != null)
		{
			// Scanning from the end lets deleteCharAt remove characters without shifting the
			// positions still to be checked; "4111-1111 1111" becomes "411111111111".
			StringBuffer strCardNumBuf = new StringBuffer(strCardNum);
			for (int i = strCardNumBuf.length()-1; i >= 0; i--)
			{
				char c = strCardNumBuf.charAt(i);
				if (c < '0' || c > '9')
				strCardNumBuf.deleteCharAt(i);
			}
			strCardNum = strCardNumBuf.toString();
		}
		else
		{
			strCardNum = "";
		}

		// Unless UseSavedCard is "1", a typed card number replaces the user's stored card details.
		// An empty number is accepted only when telvefen.commerce.UseCreditCards equals NO,
		// ignoring case, and otherwise throws.
		if (strUseSavedCard == null || !strUseSavedCard.equals("1"))
		{
			if (strCardNum.length() > 0)
			{
				user.m_strCreditCardNumber = strCardNum;
				user.m_strCreditCardType = getStrParam("CardType");
				user.m_iCardExpireMonth = getIntParam("ExpireMonth");
				user.m_iCardExpireYear = getIntParam("ExpireYear");
			}
			else
			{
				// No card number entered -- only allowed when credit cards are turned off
				String use_cards_prop = m_con.getAppProperty("telvefen.commerce.UseCreditCards");
				if(null == use_cards_prop || use_cards_prop.compareToIgnoreCase("NO") != 0)	// are we in no credit-card mode?
					throw new Exception("Internal Server error: Credit card number required");
			}
		}

		// Personal info is copied to the user and the order before pricing, so the calculator
		// works on the order after initFromUser has run.
		UpdatePersonalInfo(order, user);

		PxOrderCalculator calculator = createOrderCalculator(m_con, m_cDb, 
							m_strPartnerCode, order.m_strPromotionCode, m_strUser);
		calculator.calculateOrderPrices(order);
		
		// The order and the user are saved only after pricing succeeds; an exception earlier
		// leaves both unsaved.
		order.update();
		user.update();

		PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		
		String strAOLID = order.m_strAOL_SessionID;

		String strFinish = "";
		String strPath = m_cMapper.mapPath("", lookupPageFile("CompleteCheckout", "CompleteCheckout.htm"));
		String strFinishTemplate = PxUtility.readWholeFile(strPath);

		// The order meta values and OrderItems are set before the CompleteCheckout template is
		// expanded, and the expanded text becomes the FinishButton shown on the confirmation page.
		order.SetMetaStrings(m_stringUtil);
		m_stringUtil.SetMeta("PromotionCode", order.m_strPromotionCode);
	
// construct order list
		strPath = m_cMapper.mapPath("", lookupPageFile("CartItemView", "CartItemView.htm"));
		String strOrderItems = ExpandOrderDetail(order, strPath);

		m_stringUtil.SetMeta("OrderItems", strOrderItems);
		m_stringUtil.SetMeta("CheckoutPage", "Order.psp");
		
		strFinish = m_stringUtil.ExpandString(strFinishTemplate);

		m_stringUtil.SetMeta("FinishButton", strFinish);
		returnDocument(lookupPageFile("CheckoutConfirmation", "CheckoutConfirmation.htm"));
			return;
	}

	private void LogSale(PxOrder order) throws Exception
	{
		// Writes one ORS line (partner, order, user, formatted subtotal) followed by one OIT line
		// per item (partner, order, product, quantity), all comma-separated.
		PxLogEntry.newLogEntry(m_cDb, 
				"ORS"+","+m_strPartnerCode+","+order.getId()+
				","+order.m_strUserId+","+PxOrderCalculator.PriceToString(order.m_iSubTotal100));

		Vector items = order.getItems();
		for(int i=0; i<items.size(); ++i)
		{
			PxOrderItem item = (PxOrderItem)(items.elementAt(i));
			PxLogEntry.newLogEntry(m_cDb, 
				"OIT"+","+m_strPartnerCode+","+order.getId()+
				","+item.m_iProductId+","+item.m_iQuantity);
		}
	}

// confirm order (Cmd=ConfirmOrder&User=user&ID=orderID)	
	public void onConfirmOrder() throws Exception
	{
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");
			
		// The order must belong to the user and still be open; a missing order throws at the end.
		String orderId = getStrParam("ID");
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, orderId);
		int nConfirmResult = 0;	// 0 = success, >0 = declined, <0 = error
		if(null != order)
		{
			if(! user.m_strUserID.equals(order.m_strUserId))
				throw new Exception("Error: User ID in the order does not match the requesting user");
			if(PxOrder.STAT_OPEN != order.m_iStatus)	// only the open order (the cart) is confirmed
				throw new Exception("Order "+orderId+" is already confirmed");
			m_con.getAppProperty("telvefen.commerce.UseCreditCards");
			// The status moves to submitted and is saved before the transaction is recorded, so a
			// repeated confirm for the same order fails the open-status check.
			order.m_iStatus = PxOrder.STAT_SUBMIT;
			order.update();

			// A sale transaction is recorded with the result text "No charge sale".
			PxTransaction trans = PxTransaction.newTransaction(m_cDb, order.getId(), PxTransaction.TXTYPE_SALE);
			trans.setProperty("ResultText", "No charge sale");
			trans.Update();

			if(0 != nConfirmResult)
			{
				// Both failure paths return the order to open so it becomes the user's cart again,
				// then show the declined or error page.
				if (nConfirmResult > 0) // declined
				{
					order.m_iStatus = PxOrder.STAT_OPEN;	// return to open ...
					order.update();
					
					order.SetMetaStrings(m_stringUtil);
					m_stringUtil.SetMeta("CheckoutPage","Order.psp");
					returnDocument(lookupPageFile("OrderFailed_Declined", "OrderFailed_Declined.htm"));
				}	
				else	// processing error of some kind
				{
					order.m_iStatus = PxOrder.STAT_OPEN;	// return to open ...
					order.update();
					
					order.SetMetaStrings(m_stringUtil);
					returnDocument(lookupPageFile("OrderFailed_Error", "OrderFailed_Error.htm"));
				}
			}
			else		// order accepted
			{
				// Update the log
				LogSale(order);
		
				// Record the use of the promotion code
				String strPromotion = order.m_strPromotionCode;
				// Promotion usage is logged only for a non-null, non-empty code, under this
				// handler's partner and user.
				if(null != strPromotion && !strPromotion.equals(""))
					new PxPromotionManager(m_cDb).LogPromotionUsage(m_strPartnerCode, strPromotion, m_strUser);

				// The confirmation page lists the items with the CartItemView template, like
				// onSubmitOrder.
				String strPath = m_cMapper.mapPath("", lookupPageFile("CartItemView", "CartItemView.htm"));
				String strOrderItems = ExpandOrderDetail(order, strPath);
				m_stringUtil.SetMeta("OrderItems", strOrderItems);

				order.SetMetaStrings(m_stringUtil);
				m_stringUtil.SetMeta("PromotionCode", strPromotion);

				returnDocument(lookupPageFile("OrderSubmitted", "OrderSubmitted.htm"));
			}
		}
		else
			throw new Exception("Cannot locate order number "+orderId);
	}
	
	/**
	 * Applies a posted cart form to an order: picks the promotion code, reprices or deletes each
	 * posted item, then recalculates order totals or deletes the order when no items remain. With
	 * bAcceptSavedPromotion the code already on the order is used and missing items are skipped,
	 * which is how callers retry after a refused promotion.
	 */
	protected void UpdateOrderFromCart(PxOrder order, boolean bAcceptSavedPromotion)
		throws Exception, PxCalculatorException
	{
		String strOrderID = order.getId();

		// A null stored code is treated as empty so it can be compared with the posted code.
		String strStoredPromotion = order.m_strPromotionCode != null ? order.m_strPromotionCode : "";
		String strPromotion = "";

		if(bAcceptSavedPromotion)
			strPromotion = strStoredPromotion;
		else
		{
			// The posted code (null becomes empty) is stored on the order only when it differs
			// from the stored code, and the calculator below always uses the posted value.
			strPromotion = getStrParam("PromotionCode");
				if(null == strPromotion)
				strPromotion = "";

				boolean changed = (! strStoredPromotion.equals(strPromotion));
				if(changed)
					order.m_strPromotionCode = strPromotion;
		}


		// One calculator, built with the chosen code, prices every posted non-album item and the
		// order totals.
		PxOrderCalculator calc = createOrderCalculator(m_con, m_cDb, m_strPartnerCode, strPromotion,  m_strUser);

		// Update quantities and prices of the items posted with the request (quantity 0 removes the item)
		Enumeration e = m_con.getRequest().getParameterNames();
		// The loop reads every request parameter name, so only the items posted in this request
		// are changed.
		while(e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			if(name.startsWith("Item") && name.endsWith("Qty"))
			{
				// For a parameter named "Item1234Qty" the item ID is "1234".
				String strItem = name.substring(4, name.length()-3);
				PxOrderItem item = PxOrderItem.getItemByID(m_cDb, strItem);
				
				// During a retry an item that no longer exists was deleted by the first pass, so
				// it is skipped instead of throwing.
				if(null == item && bAcceptSavedPromotion)
					continue;	// removed (quantity 0) before the promotion was refused
				if(null == item)
					throw new Exception("Cannot locate order item "+strItem);
				// Posted items must belong to this order; otherwise an exception is thrown before
				// the item is changed.
				if(! item.m_strOrderId.equals(strOrderID))
					throw new Exception("Internal Error: Encountered an order item which does not belong to this order");

				int nQuantity;
				try
				{
					// A non-numeric or negative quantity keeps the item's current quantity, while
					// 0 deletes the item.
					nQuantity = Integer.parseInt(getStrParam(name));
				}
				catch(NumberFormatException ex)
				{
					nQuantity = item.m_iQuantity;
				}
				if(nQuantity < 0)
					nQuantity = item.m_iQuantity;
					
				if(0 == nQuantity)
				{
					DeleteItem(item);
				}
				else
				{
					// Album items are priced from their album status: first-item cost plus copy
					// cost for each extra copy. Other items go through the calculator.
					if(item.m_strAlbumId != null && !item.m_strAlbumId.equals(""))
					{
						PxAlbumStatus status = getAlbumStatus(item.m_strAlbumId, order, item);
						if(nQuantity == 1)
							item.m_iPrice100 = status.m_iFirstItemCost100;
						else
							item.m_iPrice100 = status.m_iFirstItemCost100+(status.m_iCopyCost100*(nQuantity-1));
					}
					else
					{
						item.m_iPrice100 = calc.calculateItemPrice(item.getOptions());
					}

					// The quantity is stored after pricing, while the album status above was
					// priced with the previous quantity taken from the item.
					item.m_iQuantity = nQuantity;
					item.update();
				}
			}
		}
		
// check orderitemcount
		if(PxOrderItem.getItemsByOrderID(m_cDb, strOrderID).size() > 0)
		{
			// A posted non-empty shipping method replaces the stored one before order totals are
			// recalculated.
			String strShipping = getStrParam("ShippingMethod");
			if(null != strShipping && !strShipping.equals(""))
				order.m_strShippingMethod = strShipping;
			calc.calculateOrderPrices(order);
			order.update();
		}
		else
		{
			// An order left with no items is deleted, without a price calculation.
			order.delete();
		}
	}
	
// update order (Cmd=UpdateOrder&ID=orderId&PromotionCode=code&ItemNNNQty=count&ShippingMethod=method)
	public void onUpdateOrder() throws Exception
	{
		// The order must exist and belong to the User parameter.
		String strID = getStrParam("ID");
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, strID);
		if(null == order)
			throw new Exception("Cannot find order ID "+strID);
		if(! order.m_strUserId.equals(m_strUser))
				throw new Exception("User ID in request doesn't match user ID recorded in the order");
		// A refused promotion is handled as in onCheckout; on success the browser bounces back.
		try
		{
			UpdateOrderFromCart(order, false);
		}
		catch (PxBadPromotionException bpex)
		{
			order.m_strPromotionCode = "";
			UpdateOrderFromCart(order, true);
			String referer = m_con.getRequest().getHeader("Referer");
			referer = referer+"&BadPromotion=Y";
			m_con.redirect(referer);
			return;
		}
		returnBounce();
	}
	
// put personal info into the order (used by shipping/confirmation)
	public void UpdatePersonalInfo(PxOrder order, PxImageSiteUser user) throws Exception
	{
		// without UseBillingAddress the shipping address comes from its own fields
		boolean bSeparateShipping = null == getStrParam("UseBillingAddress");

		// Billing fields on the user are overwritten with whatever getStrParam returns for each
		// field, including nulls for fields not posted. The middle name falls back to the
		// middle-initial field.
		user.m_strEmailAddress = getStrParam("UserEmail");
		user.m_strPhoneNumber = getStrParam("PhoneNumber");
		user.m_strBillingFirstName = getStrParam("BillToFirstName");
		String midName = getStrParam("BillToMiddleName");
		if (null == midName)
			midName = getStrParam("BillToMiddleInitial");
		user.m_strBillingMiddleName = midName;
		user.m_strBillingLastName = getStrParam("BillToLastName");
		user.m_strBillingCompany = getStrParam("Company");
		user.m_strBillingAddress1 = getStrParam("BillToAddress1");
		user.m_strBillingAddress2 = getStrParam("BillToAddress2");
		user.m_strBillingCity = getStrParam("BillToCity");
		user.m_strBillingState = getStrParam("BillToState");
		user.m_strBillingZip = getStrParam("BillToZipCode");
		user.m_strBillingCountry = getStrParam("BillToCountry");

		// Any UseBillingAddress parameter, whatever its value, copies the billing address to
		// shipping; otherwise the ShipTo fields are read the same way.
		if(bSeparateShipping)
		{
			user.m_strShipToFirstName = getStrParam("ShipToFirstName");
			midName = getStrParam("ShipToMiddleName");
			if (null == midName)
				midName = getStrParam("ShipToMiddleInitial");
			user.m_strShipToMiddleName = midName;
			user.m_strShipToLastName = getStrParam("ShipToLastName");
			user.m_strShipToCompany = getStrParam("ShipToCompany");
			user.m_strShipToAddress1 = getStrParam("ShipToAddress1");
			user.m_strShipToAddress2 = getStrParam("ShipToAddress2");
			user.m_strShipToCity = getStrParam("ShipToCity");
			user.m_strShipToState = getStrParam("ShipToState");
			user.m_strShipToZip = getStrParam("ShipToZipCode");
			user.m_strShipToCountry = getStrParam("ShipToCountry");
		}
		else
		{
			user.m_strShipToFirstName = user.m_strBillingFirstName;
			user.m_strShipToMiddleName = user.m_strBillingMiddleName;
			user.m_strShipToLastName = user.m_strBillingLastName;
			user.m_strShipToCompany = user.m_strBillingCompany;
			user.m_strShipToAddress1 = user.m_strBillingAddress1;
			user.m_strShipToAddress2 = user.m_strBillingAddress2;
			user.m_strShipToCity = user.m_strBillingCity;
			user.m_strShipToState = user.m_strBillingState;
			user.m_strShipToZip = user.m_strBillingZip;
			user.m_strShipToCountry = user.m_strBillingCountry;
		}

		// The order takes its personal fields from the updated user; the caller saves both.
		order.initFromUser(user);
	}
	
// show order status (Cmd=ShowOrderStatus&User=user)
	public void onShowOrderStatus() throws Exception
	{
		// The status list is built from PxOrder.getOrderStatusForUser for the user.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		Vector vOrders = PxOrder.getOrderStatusForUser(m_cDb, user);
		String strOrders = "";
		// Open orders are skipped, so a user with only an open order still gets the StatusView
		// page, with an empty StatusItems value.
		if(vOrders.size() > 0)
		{
			String strPath = m_cMapper.mapPath("", lookupPageFile("StatusItem", "StatusItem.htm"));
			String strTemplate = PxUtility.readWholeFile(strPath);
			for(int i=0;i<vOrders.size();++i)
			{
				PxOrder.PxOrderStatus os = (PxOrder.PxOrderStatus)vOrders.elementAt(i);
				if(os.m_iStatus == PxOrder.STAT_OPEN)	// don't add open orders
					continue;
				m_stringUtil.SetMeta("OrderID",os.m_strId);
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm");
				String strTime = sdf.format(os.m_dateSubmit);
				m_stringUtil.SetMeta("OrderDate", strTime);

				// set status
				String strStatus = "Unknown";
				// Each listed status code maps to a label, and any other code shows "Unknown".
				switch(os.m_iStatus)
				{
				case PxOrder.STAT_OPEN:
					strStatus = "Open";
					break;
				case PxOrder.STAT_SUBMIT:
					strStatus = "Submitted";
					break;
				case PxOrder.STAT_APPROVED:
					strStatus = "Processing";
					break;
				case PxOrder.STAT_RENDER_ERROR:
					strStatus = "Error rendering image(s)";
					break;
				case PxOrder.STAT_RENDERED:
					strStatus = "Image(s) rendered";
					break;
				case PxOrder.STAT_READY2SEND:
					strStatus = "Waiting to be printed";
					break;
				case PxOrder.STAT_COMPLETED:
					strStatus = "Shipped";
					break;
				case PxOrder.STAT_TRANSMIT_ERROR:
					strStatus = "Transmission delay";
					break;
				case PxOrder.STAT_TRANSMIT_FAILED:
					strStatus = "Tranmission failed";
					break;
				case PxOrder.STAT_TRANSMITTED:
					strStatus = "Printing";
					break;
				case PxOrder.STAT_CANCELLED:
					strStatus = "Cancelled";
					break;
				}
				m_stringUtil.SetMeta("OrderStatus", strStatus);
				strOrders += m_stringUtil.ExpandString(strTemplate);
			}
			m_stringUtil.SetMeta("StatusItems", strOrders);
			returnDocument(lookupPageFile("StatusView", "StatusView.htm"));
		}
		else
		{
			returnDocument(lookupPageFile("EmptyOrderList", "EmptyOrderList.htm"));
		}
		return;
	}
	
// show order status detail (Cmd=ShowOrderStatusDetail&ID=xxx&User=user)
	public void onShowOrderStatusDetail() throws Exception
	{
		// The order must exist and belong to the user, or an exception is thrown.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);

		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, getStrParam("ID"));
		if(null == order || ! order.m_strUserId.equals(user.m_strUserID))
			throw new Exception("Invalid (or missing) order ID");
		m_stringUtil.SetMeta("OrderID",order.getId());
		String strPath = m_cMapper.mapPath("", lookupPageFile("StatusItemDetail", "StatusItemDetail.htm"));
		String strTemplate = PxUtility.readWholeFile(strPath);
		
		String strStatusItems = "";

		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, order.getId());
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm");
		// bAllShipped starts true and is cleared by any item not proven shipped. lastShipped keeps
		// the latest Shipped update time across all items.
		boolean bAllShipped = true;
		Date  lastShipped = null;
		for(int k=0; k<vItems.size(); ++k)
		{
			PxOrderItem item = (PxOrderItem)vItems.elementAt(k);
			m_stringUtil.SetMeta("ItemID",item.getId());	
			m_stringUtil.SetMeta("Description",item.getProduct().m_strDescription);
			// A missing fulfiller ID is shown as an empty string.
			String fulfillerID = item.m_strFulfillerOrderId;
			if (fulfillerID == null)
				fulfillerID = "";
			m_stringUtil.SetMeta("FulfillerID", fulfillerID);

			String strHistory = "";

			// Every item's history starts with the order's submit time.
			strHistory += "<TR><TD WIDTH=\"25%\"><FONT>Ordered</FONT></TD>";
			strHistory += "<TD><FONT>"+sdf.format(order.m_dateSubmit)+"</FONT></TD></TR>";

			boolean shipped = false;
			// Only album items can count as shipped; other items end with shipped false and keep
			// the order from being marked completed.
			if(item.m_strAlbumId != null && item.m_strAlbumId.compareTo("") != 0)
			{
				PxAlbumStatus status = getAlbumStatus(item.m_strAlbumId, order, item);
				
				for(int i=0; i<status.m_vAlbumOrders.size(); ++i)
				{
					PxAlbumStatus.AlbumOrder ao = (PxAlbumStatus.AlbumOrder)status.m_vAlbumOrders.elementAt(i);
					// An album order is used only when the item has a fulfiller ID and the album
					// order's item ID equals that ID.
					if(item.m_strFulfillerOrderId != null)
					{
						if(ao.m_strOrderItemID.compareTo(item.m_strFulfillerOrderId) != 0)
							continue;
						for(int j=0; j<ao.m_vStatusUpdates.size(); ++j)
						{
							PxAlbumStatus.StatusUpdate su = (PxAlbumStatus.StatusUpdate)ao.m_vStatusUpdates.elementAt(j);
							strHistory += "<TR><TD WIDTH=\"40%\"><FONT>"+su.m_strStatus+"</FONT></TD>";
							strHistory += "<TD><FONT>"+sdf.format(su.m_cUpdateTime)+"</FONT></TD>";
							strHistory += "</TR>";
							// A status update counts as shipped when its text contains "Shipped",
							// and the latest such time is kept.
							if(su.m_strStatus.indexOf("Shipped") != -1)
							{
								shipped = true;
								if(lastShipped == null || lastShipped.before(su.m_cUpdateTime))
								{
									lastShipped = su.m_cUpdateTime;
								}
							}
						}
						// A matched album order without a tracking number clears bAllShipped even
						// when a Shipped update was seen.
						if(ao.m_strTrackingNumber != null)
						{
							strHistory += "<TR><TD WIDTH=\"40%\"><FONT>Tracking: "+
								ao.m_strTrackingNumber+"</FONT></TD>";
							strHistory += "</TR>";
							strHistory += "<TR><TD WIDTH=\"40%\"><FONT>Shipper: "+
								ao.m_strShipper+"</FONT></TD>";
							strHistory += "</TR>";
						}
						else
						{
							bAllShipped = false;
						}
						// Only the first matching album order is used.
						break;
					}
				}
			}
			if(!shipped)
				bAllShipped = false;
			m_stringUtil.SetMeta("History",strHistory);
			strStatusItems += m_stringUtil.ExpandString(strTemplate);
		}

		// When every item was shipped, the order is marked completed with the time of the latest
		// Shipped update. Example: updates at times t1 and t2 with t1 earlier give a completion
		// time of t2.
		if(bAllShipped && order.m_iStatus != PxOrder.STAT_COMPLETED)
		{
			order.m_iStatus = PxOrder.STAT_COMPLETED;
			order.m_dateComplete = new Timestamp(lastShipped.getTime());
			order.update();
		}

		m_stringUtil.SetMeta("StatusItems", strStatusItems);

		returnDocument(lookupPageFile("StatusDetailView", "StatusDetailView.htm"));
		return;
	}
	
// reprint book or calendar (Cmd=ReprintOrderItem&ID=OrderItemId&User=user)
	public void onReprintOrderItem() throws Exception
	{
		// Ownership is checked on the original order before the variable is reused for the reprint
		// order.
		PxImageSiteUser user = PxImageSiteUser.getUserByUserId(m_cDb, m_strUser);
		if(null == user)
			throw new Exception("Invalid (or missing) user name");

		PxOrderItem item = PxOrderItem.getItemByID(m_cDb, getStrParam("ID"));
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, item.m_strOrderId);
		if(order.m_strUserId.compareTo(user.m_strUserID) != 0)
			throw new Exception("User ID doesn't match order item to reprint");


		// queue up the album for printing in a new, already submitted order
		
		if(item.m_strAlbumId != null && item.m_strAlbumId.compareTo("") != 0)
		{
			// The reprint goes into a new order that is created already submitted, with comment
			// REPRINT and the current time. The new album item copies the album, quantity and
			// product of the original item.
			order = PxOrder.newOrder(m_cDb, user);
			order.m_strComments = "REPRINT";	
			order.m_iStatus = PxOrder.STAT_SUBMIT;
			order.m_dateSubmit = new Timestamp(System.currentTimeMillis());
			order.update();
			
			item = PxOrderItem.newAlbumItem(m_cDb, order.getId(), 
											item.m_strAlbumId, item.m_iQuantity, item.m_iProductId);
		
			order.SetMetaStrings(m_stringUtil);
			returnDocument(lookupPageFile("OrderReprinted", "OrderReprinted.htm"));
			return;
		}
		else
		{
			// Items without an album cannot be reprinted.
			throw new Exception("Can only reprint book or calendar orders");
		}
	}
// utility function - gets the album status using the PxAlbumStatus class.
// The status is retrieved directly when the config-file entry
// telvefen.site.coreServerBaseUrl is missing or equals this server's base URL.
// Otherwise, the instance pointed-to by that URL will be queried instead.

	protected PxAlbumStatus getAlbumStatus(String albumId, PxOrder order, PxOrderItem item) throws Exception
	{
		PxAlbumStatus status;
		
		
		// Pricing uses the item's quantity, or 1 when no item is given, and the order's ship-to
		// state, country and zip.
		String qty = "1";
		if(item != null)
			qty = Integer.toString(item.m_iQuantity);
		String state = order.m_strShipToState;
		String country = order.m_strShipToCountry;
		String zip = order.m_strShipToZip;
		
		if(m_strCoreServerBaseUrl.equals(m_strServerBaseUrl))
		{
			// Level 8 log lines mark which path was taken for this album.
			m_con.log(8, "Getting album status for "+albumId+" directly");
			PxAlbum album = PxAlbum.getAlbumByAlbumID(m_cDb, albumId);
			
		// Builds pricing XML with the quantity and each non-empty ship-to field; quantity 2 and
		// state CA give Quantity and State elements with no Zip or Country.
		String strXml = "<?xml version=\"1.0\"?>\n<!DOCTYPE PxCalendar>\n<PxPricingInfo>\n";
			if(qty != null)
				strXml += "<Quantity>"+qty+"</Quantity>\n";
			if(state != null && ! state.equals(""))
				strXml += "<State>"+state+"</State>\n";
			if(zip != null && ! zip.equals(""))
				strXml += "<Zip>"+zip+"</Zip>\n";
			if(country != null && ! country.equals(""))
				strXml += "<Country>"+country+"</Country>\n";
			strXml += "</PxPricingInfo>";
		status = PxAlbumHandler.getAlbumStatus(album, m_cDb, m_con, m_strServerBaseUrl,false,strXml);
		}
		else
		{
			m_con.log(8, "Getting album status for "+albumId+" via request");
			// Remote arguments are encoded with URLEncoder.encode using the platform default
			// charset, so "New York" is sent as "New+York".
			String args = "&Quantity="+qty;
			if(state != null && ! state.equals(""))
				args += "&State="+URLEncoder.encode(state);
			if(country != null && ! country.equals(""))
				args += "&Country="+URLEncoder.encode(country);
			if(zip != null && ! zip.equals(""))
				args += "&Zip="+URLEncoder.encode(zip);
			status = PxAlbumStatus.GetAlbumStatus(albumId, m_strCoreServerBaseUrl, args);
			m_con.log(8, "Done getting album status for "+albumId+" via request");
		}
		return status;
	}
}
