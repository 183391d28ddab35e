package com.telvefen.demo;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxAlbumPage;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxLogEntry;
import com.telvefen.core.PxPathMapper;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxSession;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxWebContext;
import com.telvefen.fulfiller.JPxFulfiller;
import com.telvefen.fulfiller.JPxFulfiller2;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

//
// This object contains all of the low-level methods needed to send
// orders to fulfillment houses as well as retrieve progress from them.
public class PxOrderManager {
	/**
	 * When false, page lists hold PxPrintPage objects. When true, they hold PxAlbumPage objects,
	 * and the cover code in RenderAlbumPage depends on that type.
	 */
	private static boolean bUseAlbumPages = false;                // if true, we're using the album_pages table, not print_pages table

	// Initialization items
	protected Connection              m_cDb;
	protected PxPathMapper            m_cMapper;
	protected PxImageSupport		  m_cImageSupport;
	protected PxImageSupport.IPrintPageDatabase  m_cPPD;
	protected PxUtility.FilenameMapper  m_cFileMapper;
	protected PxUtility.Logger          m_cLogger;
	protected Properties                m_cProps;

	// OK statuses
	public final static int	RENDER_STATUS_OK          = 0;

	// Invalid parameter statuses
	public final static int	RENDER_STATUS_INVALID_ORDER_ID          = 1;
	public final static int	RENDER_STATUS_INVALID_PAGE_ID           = 2;
	public final static int	RENDER_STATUS_INVALID_ALBUM_ID          = 3;

	// Permanent error statuses
	public final static int	RENDER_STATUS_RENDER_ERROR              = 4;
	public final static int	RENDER_STATUS_NOT_APPROVED              = 5;
	public final static int	RENDER_STATUS_ALREADY_RENDERED          = 6;
	public final static int RENDER_STATUS_NO_ORDERITEM              = 7;
	public final static int RENDER_STATUS_NO_ALBUMPAGE              = 8;
	public final static int RENDER_STATUS_FILE_ERROR                = 9;

	// Intermittent error statuses
	public final static int RENDER_STATUS_INVALID_SESSION_ID		= 10;


	/**
	 * The entries are indexed by the RENDER_STATUS_ codes and must stay in the same order and
	 * count (0 to 10).
	 */
	public final static String[] astrStatus = 
	{"Success",
	 "Invalid order ID",
	 "Invalid print page ID",
	 "Invalid album ID",
	 "Render error",
	 "Order is not approved",
	 "Order is already rendered",
	 "Order is empty",
	 "Album is empty",
	 "File i/o error",
	 "Invalid session ID"
	};

	public static class PxRenderException extends Exception	{
		public PxRenderException(int iCode,String strDesc) {
			// The code must be a valid index into astrStatus, otherwise building the exception
			// itself throws.
			super(astrStatus[iCode]+": "+strDesc);
		}
	}

	public static final int TRANSMIT_STATUS_OK             = 0;

	// Invalid parameter statuses statuses
	public final static int	TRANSMIT_STATUS_INVALID_ORDER_ID             = 1;
	public final static int	TRANSMIT_STATUS_NOT_READY2SEND               = 2;
	public final static int	TRANSMIT_STATUS_ALREADY_TRANSMITTED          = 3;
	public final static int TRANSMIT_STATUS_NO_ORDERDIR                  = 4;


	// Error statuses
	public final static String[] astrTransmitStatus = 
	{"Success",
	 "Invalid order ID",
	 "Order is not ready to send",
	 "Order is already transmitted",
	 "Order is empty"
	};

	static class PxTransmitException extends Exception	{
		public PxTransmitException(int iCode,String strDesc) {
			// The code must be a valid index into astrTransmitStatus. Index 4 (no order directory)
			// uses the "Order is empty" text.
			super(astrTransmitStatus[iCode]+": "+strDesc);
		}
	}

	//
	// Constructor initializes us.
	public PxOrderManager(Connection cDb,PxImageSupport cImageSupport, PxImageSupport.IPrintPageDatabase cPPD,
			PxUtility.FilenameMapper cFileMapper,
			PxUtility.Logger cLogger,Properties cProps) {
		m_cDb = cDb;
		m_cImageSupport = cImageSupport;
		m_cMapper = m_cImageSupport.getPathMapper();
		m_cPPD = cPPD;
		m_cFileMapper = cFileMapper;
		m_cLogger = cLogger;
		m_cProps = cProps;
	}
	
	

	/**
	 * iLeft, iTop, iRight and iBottom are the crop window inside a render of iRenderWidth x
	 * iRenderHeight pixels.
	 */
	protected class PxPageCropping {
		public int iLeft;   // Units of pixels
		public int iTop;    // Units of pixels
		public int iRight;  // Units of pixels
		public int iBottom; // Units of pixels
		public int iRenderWidth; // Units of pixels
		public int iRenderHeight; // Units of pixels
	}

	/**
	 * This only changes the full-page defaults when the layout is 2200 units wide (11 in) and the
	 * page is exactly 11.125 or 7.125 in wide. Any other size renders the whole page uncropped.
	 */
	protected PxPageCropping AdjustCalendarPageAspect(double dPageWidth,double dPageHeight,int iPrintResolution,String strPrintPageId)
	throws Exception{
		// The small epsilon keeps a product that lands just under a whole pixel from truncating
		// one pixel short.
		int iRenderWidth = (int) (dPageWidth * iPrintResolution + 0.0001);
		int iRenderHeight = (int) (dPageHeight * iPrintResolution + 0.0001);
		
		PxPageCropping cCropping = new PxPageCropping();
		// Set defaults
		cCropping.iRenderWidth = iRenderWidth;
		cCropping.iRenderHeight = iRenderHeight;
		cCropping.iLeft = 0;
		cCropping.iTop = 0;
		cCropping.iRight = cCropping.iLeft + iRenderWidth;
		cCropping.iBottom = cCropping.iTop + iRenderHeight;

		// Get the print page
		PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,strPrintPageId);
		// Parse the layout XML
		PxPrintPageParser cPPP = new PxPrintPageParser(m_cImageSupport);
		cPPP.Initialize(cPrintPage.getLayoutXML());

		if (cPPP.m_iPageWidth == 2200) {
			if (dPageWidth == 11.125) {
				// Render 11 inches wide at the print resolution
				cCropping.iRenderWidth = 11 * iPrintResolution;
				cCropping.iRight = cCropping.iRenderWidth;
				// Height follows the layout height at the print resolution
				cCropping.iRenderHeight = cPPP.m_iPageHeight * iPrintResolution / 200;
				cCropping.iBottom = cCropping.iRenderHeight;
				// If we extend beyond the height of the image after cropping, adjust the cropping
				if (cCropping.iRenderHeight > iRenderHeight) {
					cCropping.iTop = (cCropping.iRenderHeight - iRenderHeight) / 2;
					cCropping.iBottom = cCropping.iTop + iRenderHeight;
				}
			} else if (dPageWidth == 7.125) {
				// Render 7 inches wide at the print resolution
				cCropping.iRenderWidth = 7 * iPrintResolution;
				cCropping.iRight = cCropping.iRenderWidth;
				// Height is the layout height scaled by 7/11
				cCropping.iRenderHeight = (int) (cPPP.m_iPageHeight * 7. / 11. * iPrintResolution / 200.);
				cCropping.iBottom = cCropping.iRenderHeight;
				// If we extend beyond the height of the image after cropping, adjust the cropping
				if (cCropping.iRenderHeight > iRenderHeight) {
					cCropping.iTop = (cCropping.iRenderHeight - iRenderHeight) / 2;
					cCropping.iBottom = cCropping.iTop + iRenderHeight;
				}
			}
		}
		
		m_cLogger.log(8,"Rendering page as " + Integer.toString(cCropping.iRenderWidth)+ " by " +
				Integer.toString(cCropping.iRenderHeight) +
				", Cropped to "+ Integer.toString(cCropping.iLeft)+ ", "+ Integer.toString(cCropping.iTop)+ ", " +
				Integer.toString(cCropping.iRight)+ ", " +Integer.toString(cCropping.iBottom));

		return cCropping;
	}

	protected PxPageCropping AdjustPageAspect(double dPageWidth,double dPageHeight,int iPrintResolution,String strPrintPageId, boolean bFit) 
	throws Exception{
		int iRenderWidth = (int) (dPageWidth * iPrintResolution);
		int iRenderHeight = (int) (dPageHeight * iPrintResolution);
		// Get the print page
		PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,strPrintPageId);
		// Parse the layout XML
		PxPrintPageParser cPPP = new PxPrintPageParser(m_cImageSupport);
		cPPP.Initialize(cPrintPage.getLayoutXML());

		// Layout coordinates are 200 units per inch. A 1700-unit width at 300 dpi renders as 1700
		// / 200 * 300 = 2550 px.
		int iLayoutWidth = (int) (cPPP.m_iPageWidth / 200.0 * iPrintResolution);
		int iLayoutHeight = (int) (cPPP.m_iPageHeight / 200.0 * iPrintResolution);
		PxPageCropping cCropping = new PxPageCropping();
		// The branches are tried in order. A layout no larger than the page on both axes always
		// renders at its own size, even when bFit is set.
		if (iLayoutWidth <= iRenderWidth && iLayoutHeight <= iRenderHeight) {
			// Layout fits within the page, render it uncropped
			cCropping.iLeft = 0;
			cCropping.iTop = 0;
			cCropping.iRight = iLayoutWidth;
			cCropping.iBottom = iLayoutHeight;
			cCropping.iRenderWidth = iLayoutWidth;
			cCropping.iRenderHeight = iLayoutHeight;
		} else if (bFit) {
			// adjust scale factor
			double dScaleX = iRenderWidth / (double) iLayoutWidth;
			double dScaleY = iRenderHeight / (double) iLayoutHeight;
			double dScale = (dScaleX < dScaleY) ? dScaleX : dScaleY;
			iRenderWidth = (int) (iLayoutWidth * dScale);
			iRenderHeight = (int) (iLayoutHeight * dScale);
			cCropping.iLeft = 0;
			cCropping.iTop = 0;
			cCropping.iRight = iRenderWidth;
			cCropping.iBottom = iRenderHeight;
			cCropping.iRenderWidth = iRenderWidth;
			cCropping.iRenderHeight = iRenderHeight;
		} else {
			// Find the ratios and get the crops
			cCropping.iLeft  =  (iLayoutWidth - iRenderWidth) / 2;
			cCropping.iTop   =  (iLayoutHeight - iRenderHeight) / 2;
			cCropping.iRight = cCropping.iLeft + iRenderWidth;
			cCropping.iBottom = cCropping.iTop + iRenderHeight;
			cCropping.iRenderWidth = iLayoutWidth;
			cCropping.iRenderHeight = iLayoutHeight;
		}
		m_cLogger.log(8,"Rendering page as " + Integer.toString(cCropping.iRenderWidth)+ " by " +
				Integer.toString(cCropping.iRenderHeight) +
				", Cropped to "+ Integer.toString(cCropping.iLeft)+ ", "+ Integer.toString(cCropping.iTop)+ ", " +
				Integer.toString(cCropping.iRight)+ ", " +Integer.toString(cCropping.iBottom));
		return cCropping;
	}

	//
	// Render a page from an album
	public void RenderAlbumPage(String strOutPath,String strPrintPageId,
			PxPrintProduct cProduct,
			PxAlbum cAlbum,int iBasePageNumber,
			int iRenderQuality,String strRenderOpts,JPxFulfiller2 oFulfiller, Vector vPages
	)
	throws Exception {
		String strExt;
		String strRenderPath;
		OutputStream	out;
		byte[] bImageBuff;
		int iWidth,iHeight;
		// Get the rendering type
		String strRenderType = cProduct.m_strRenderFormat;
		// Get the render file name
		if (strRenderType.equals("PDF")) strExt = ".pdf";
		else strExt = ".jpg";

		// Filename is the same as the id
		String strPFId = strPrintPageId + strExt;

		// Construct the render pathname
		strRenderPath = strOutPath + strPFId;

		// Compute the dimensions of the rendered page

		iWidth = (int)(cProduct.m_fPrintWidth * cProduct.m_iMinResolution);
		iHeight = (int)(cProduct.m_fPrintHeight * cProduct.m_iMinResolution);

		// Get the PrintPage object
		PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,strPrintPageId);

		if(null == cPrintPage) 			throw new PxRenderException(RENDER_STATUS_INVALID_PAGE_ID,"Print page ID: " + strPrintPageId);
		if(!m_cDb.getAutoCommit()) m_cDb.commit();

		// Get the layout directory
		String strFontsDir = m_cMapper.mapPath("layouts",cPrintPage.getLayoutPath());
		// Get the layout XML
		String strPageXML = cPrintPage.getLayoutXML();
		
		if (cProduct.m_strProductCategory.equals("ALBUM")) {
			Point p = null;
			if (null != oFulfiller) 
				p = oFulfiller.getPageNumberLocation(cProduct, cAlbum, iBasePageNumber);
			else if (iBasePageNumber != 0){
				p = new Point();
				// The default number position is in layout units of 200 per inch, 1.25 in from the
				// right and about 0.67 in from the bottom. For an 8.5 x 11 in product: x = (8.5 -
				// 1.25) * 200 = 1450, y = (11 - 0.625 - 0.1667) * 200 = 2041.
				p.x = (int) ((cProduct.m_fPrintWidth - 0.75 - 0.5)*200.);
				p.y = (int) ((cProduct.m_fPrintHeight - 0.625 - (.5/3.))*200.);
			}
			if (null != p) {
				// Add a page number text item to the layout
				int iPrintH = (int) (cProduct.m_fPrintHeight * 200.0F);
				int x,y,iR,iMode,i;
				y = p.y;
				// The text box is 100 layout units (half an inch) wide. With mode 0 it starts at
				// p.x; with mode 2 it ends at p.x. It always reaches down to the bottom of the
				// page.
				if (p.x < cProduct.m_fPrintWidth * 200.0F / 2.0F) {
					x  = p.x;
					iMode = 0;
				} else {
					x = p.x - 100;
					iMode = 2;
				}
				iR = x + 100;
				String strTag = "NumItems";
				i = strPageXML.indexOf(strTag) + strTag.length()+2;
				String strSub = strPageXML.substring(i);
				int j = strSub.indexOf("\"");
				String strOld = strPageXML.substring(i,i+j);
				int iItemCount = Integer.parseInt(strOld) + 1;
				String strNew = Integer.toString(iItemCount);
				// The layout must hold NumItems="n" with the count in quotes and a closing
				// </PrintPageInfo>. The count is read between the quotes and bumped by one, e.g.
				// NumItems="4" becomes "5". Everything from </PrintPageInfo> on is dropped, and
				// the new text item and the closing tag are appended after it.
				String strL = strPageXML.substring(0,i) + strNew + strPageXML.substring(i+j,strPageXML.indexOf("</PrintPageInfo>"));
				String strItemTag = "  <PrintItem Left=\"" + x + "\" Top=\"" + y + "\" Right=\"" + iR +
				"\" Bottom=\"" + iPrintH + "\" Type=\"Text\">\r\n";
				String strItemTag2 = "    <Text String=\"" + "-" + Integer.toString(iBasePageNumber) +
				"-" + "\" Justification=\"" + iMode + "\">\r\n";
				String strItemTag3 = 
					"    <Font FontName=\"Times New Roman\" Size=\"12\" Bold=\"1\" Italic=\"1\" Underline=\"0\" StrikeOut=\"0\"/>\r\n";
				String strItemTag4 =
					"    <Color Red=\"0\" Green=\"0\" Blue=\"0\"/>\r\n";
				String strItemTag6 =
					"    </Text>\r\n";
				String strItemTag5 =
					"  </PrintItem>\r\n";
				String strItemDone =
					"</PrintPageInfo>";
				strPageXML = strL + strItemTag + strItemTag2 + strItemTag3 + strItemTag4 + strItemTag6 +
				strItemTag5 + strItemDone;
			}
		}

		// Get the image cache path
		String strImgPath = m_cMapper.mapPath("imgcache","Page"+strPrintPageId+"-" + 
				Integer.toString(iWidth) + "-" +
				Integer.toString(iHeight) +
				strExt);

		PxPageCropping cCropping = null;
		boolean bFit = false;
		// Product 130 is fitted to the page rather than cropped
		if (cProduct.getId() == 130) {
			bFit = true;
		} 

		//account for cover page
		if (iBasePageNumber == 0 && cProduct.m_strProductCategory.equals("ALBUM") && null != oFulfiller) {
			// Page 0 of an album is the cover; without a JPxFulfiller2 it renders as the other
			// pages. vPages must hold PxPrintPage objects, because its last entry is cast to one and
			// passed as the back layout.
			strPageXML = oFulfiller.getBookCoverPageXML(cProduct, cAlbum, strPageXML,
					((PxPrintPage)vPages.elementAt(vPages.size() - 1)).getLayoutXML());
			// Product 120 renders the merged cover at its own layout size, uncropped, instead of
			// at the product page size.
			if (cProduct.getId() == 120) {
				// Render the cover at the cover layout's own size, uncropped
				PxPrintPageParser cPPP = new PxPrintPageParser(m_cImageSupport);
				cPPP.Initialize(strPageXML);
				int iLW = (int) (cPPP.m_iPageWidth / 200.0 * cProduct.m_iMinResolution);
				int iLH = (int) (cPPP.m_iPageHeight / 200.0 * cProduct.m_iMinResolution);
				cCropping = new PxPageCropping();
				cCropping.iRenderWidth = iLW;
				cCropping.iRenderHeight = iLH;
				cCropping.iLeft = 0;
				cCropping.iTop = 0;
				cCropping.iRight = iLW;
				cCropping.iBottom = iLH;
			} else {
				cCropping = AdjustPageAspect(cProduct.m_fPrintWidth,cProduct.m_fPrintHeight,cProduct.m_iMinResolution,cPrintPage.getId(), bFit);
			}
		} else
			cCropping = AdjustPageAspect(cProduct.m_fPrintWidth,cProduct.m_fPrintHeight,cProduct.m_iMinResolution,cPrintPage.getId(), bFit);

		// Get the RGB version of the rendered print page
		bImageBuff = GetPrintPage(strFontsDir,strPageXML,
				cCropping.iRenderWidth,cCropping.iRenderHeight,cCropping.iLeft,cCropping.iTop,cCropping.iRight-cCropping.iLeft,cCropping.iBottom-cCropping.iTop,
				null,strRenderType,iRenderQuality,strRenderOpts);
		if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+strPageXML);

		// Open the output stream
		out = new FileOutputStream(strRenderPath);
		if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strRenderPath);

		// Output the data
		try {
			out.write(bImageBuff);
		} finally {
			// All done
			out.close();
		}
	}

	//
	// Render a single page of print data and place it in the order directory.
	public void RenderPrintPage(String strOutPath,String strPrintPageId,
			PxPrintProduct cProduct,
			int iRenderQuality,String strRenderOpts)
	throws Exception {
		String strExt;
		String strRenderPath;
		OutputStream	out;
		byte[] bImageBuff;
		int iWidth,iHeight,iWX;
		// Get the rendering type
		String strRenderType = cProduct.m_strRenderFormat;
		// Get the render file name
		if (strRenderType.equals("PDF")) strExt = ".pdf";
		else strExt = ".jpg";

		// Filename is the same as the id
		String strPFId = strPrintPageId + strExt;

		// Construct the render pathname
		strRenderPath = strOutPath + strPFId;
		// Compute the dimensions of the rendered page

		iWidth = (int)(cProduct.m_fPrintWidth * cProduct.m_iMinResolution);
		iHeight = (int)(cProduct.m_fPrintHeight * cProduct.m_iMinResolution);

		// Get the PrintPage object
		PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,strPrintPageId);

		if(null == cPrintPage) 			throw new PxRenderException(RENDER_STATUS_INVALID_PAGE_ID,"Print page ID: " + strPrintPageId);

		//check for print page whose orientation differs from the product
		//swap width and height if so
		PxPrintPageParser cPPP = new PxPrintPageParser(null);
		cPPP.Initialize(cPrintPage.getLayoutXML());

		// The width and height are swapped only when the layout and product orientations differ
		// and the product is rotatable. A 1200 x 1800 px product with a landscape layout renders
		// 1800 x 1200. Square layouts never trigger the swap.
		if (((cPPP.m_iPageWidth > cPPP.m_iPageHeight) && (iWidth < iHeight)) ||
				((cPPP.m_iPageWidth < cPPP.m_iPageHeight) && (iWidth > iHeight))) {
			if (cProduct.m_iCanRotate != 0) {
				//this is a rotatable product:
				iWX = iWidth;
				iWidth = iHeight;
				iHeight= iWX;
			}
		}

		if(!m_cDb.getAutoCommit()) m_cDb.commit();

		// Get the layout directory
		String strFontsDir = m_cMapper.mapPath("layouts",cPrintPage.getLayoutPath());
		// Get the layout XML
		String strPageXML = cPrintPage.getLayoutXML();
		// Get the image cache path
		String strImgPath = m_cMapper.mapPath("imgcache","Page"+strPrintPageId+"-" + 
				Integer.toString(iWidth) + "-" +
				Integer.toString(iHeight) +
				strExt);

		// Get the RGB version of the rendered print page
		bImageBuff = GetPrintPage(strFontsDir,strPageXML,iWidth,iHeight,0,0,iWidth,iHeight,strImgPath,strRenderType,iRenderQuality,strRenderOpts);
		if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+strPageXML);

		// Open the output stream
		out = new FileOutputStream(strRenderPath);
		if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strRenderPath);

		// Output the data
		try {
			out.write(bImageBuff);
		} finally {
			// All done
			out.close();
		}
	}

	//
	// Render all print pages that belong to an album
	public void RenderAlbum(String strPFDir, String strAlbumId,PxPrintProduct cProduct,
			int iRenderQuality,String strRenderOpts) throws Exception {
		// Get the album
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb,strAlbumId);
		if(null == cAlbum) throw new PxRenderException(RENDER_STATUS_INVALID_ALBUM_ID," Album ID="+strAlbumId);
		//construct fulfiller for page position info

		JPxFulfiller oFulfiller = GetFulfiller(cProduct.m_strPrintFulfiller);
		JPxFulfiller2 oFulfiller2 = null;
		if (oFulfiller instanceof JPxFulfiller2) { 
			oFulfiller2 = (JPxFulfiller2) oFulfiller;
			oFulfiller2.setDirectIF(m_cImageSupport);
		}

		// Calendar products take their own split-page path and never reach the album page loop.
		if (cProduct.m_strProductCategory.compareTo("CALNDR")==0) {
			RenderCalendar(cAlbum, strPFDir, strAlbumId, cProduct, iRenderQuality, strRenderOpts,
					oFulfiller2);
			return;
		}
		
		// Get the album pages for this album
		Vector vPages;
		if (bUseAlbumPages)
			vPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb,strAlbumId);
		else
			vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strAlbumId);
		int iPageCount = vPages.size();

		if(0 == iPageCount) throw new PxRenderException(RENDER_STATUS_NO_ALBUMPAGE," Album ID="+strAlbumId);
		for(int i=0; i<iPageCount; ++i) {
			String strPrintPageId;
			if (bUseAlbumPages)
				strPrintPageId = ((PxAlbumPage)vPages.elementAt(i)).m_strPrintPageId;
			else
				strPrintPageId = ((PxPrintPage)vPages.elementAt(i)).getId();
			// The page index is the base page number, so page 0 is treated as the cover.
			RenderAlbumPage(strPFDir, strPrintPageId,cProduct,cAlbum,i,iRenderQuality,strRenderOpts,
					oFulfiller2, vPages);
		}
	}

	//
	// Render all print pages that belong to a Calendar
	public void RenderCalendar(PxAlbum cAlbum, String strPFDir, 
			String strCalendarId,
			PxPrintProduct cProduct,
			int iRenderQuality,String strRenderOpts,
			JPxFulfiller2 oFulfiller2) throws Exception {
		// Get the calendar pages for the calendar
		Vector vPages;
		if (bUseAlbumPages)
			vPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb,strCalendarId);
		else
			vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strCalendarId);
		int iPageCount = vPages.size();

		if(0 == iPageCount) throw new PxRenderException(RENDER_STATUS_NO_ALBUMPAGE," Album ID="+strCalendarId);
		
		int i;

		int iWidth = (int)(cProduct.m_fPrintWidth * cProduct.m_iMinResolution);
		int iHeight = (int)(cProduct.m_fPrintHeight * cProduct.m_iMinResolution);
		boolean bLandscape = (cProduct.m_fPrintWidth > cProduct.m_fPrintHeight);
		for(i=0; i<iPageCount; ++i) {
			String strPrintPageId;
			if (bUseAlbumPages)
				strPrintPageId = ((PxAlbumPage)vPages.elementAt(i)).m_strPrintPageId;
			else
				strPrintPageId = ((PxPrintPage)vPages.elementAt(i)).getId();
			// Filename is the same as the id
			String strExt = ".jpg";
			String strPFId = strPrintPageId + strExt;
			// Construct the render pathname
			String strRenderPath = strPFDir + strPFId;
			// Get the PrintPage object
			PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,strPrintPageId);
			if(null == cPrintPage) throw new PxRenderException(RENDER_STATUS_INVALID_PAGE_ID,"Print page ID: " + strPrintPageId);
			// Get the layout directory
			String strFontsDir = m_cMapper.mapPath("layouts",cPrintPage.getLayoutPath());
			//portrait pages are split into two halves, except a first or last
			//page that is shorter than the print height
			boolean bWrap = true;
			if ((i == 0) || (i == (iPageCount - 1))) {
				PxPrintPageParser cPPP = new PxPrintPageParser(m_cImageSupport);
				cPPP.Initialize(cPrintPage.getLayoutXML());
				if (cPPP.m_iPageHeight < cProduct.m_fPrintHeight * 200.0F)
					bWrap = false;
			}
			if (bLandscape) bWrap = false;
			if (bWrap) {
				PxPageCropping cCropping = AdjustPageAspect(cProduct.m_fPrintWidth,cProduct.m_fPrintHeight,cProduct.m_iMinResolution,cPrintPage.getId(), true); 
				String strFront = strPFDir + strPrintPageId + "_1" + strExt;
				OutputStream out;
				byte[] bImageBuff = GetPrintPage(strFontsDir,cPrintPage.getLayoutXML(),
						cCropping.iRenderWidth,cCropping.iRenderHeight,cCropping.iLeft,cCropping.iTop,cCropping.iRight,cCropping.iBottom/2,
						null,"JPEG",iRenderQuality,strRenderOpts);
				if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+cPrintPage.getLayoutXML());

				// Open the output stream
				out = new FileOutputStream(strFront);
				if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strFront);

				// Output the data
				try {
					out.write(bImageBuff);
				} finally {
					out.close();
				}
				String strBack = strPFDir + strPrintPageId + "_2" + strExt;
				bImageBuff = GetPrintPage(strFontsDir,cPrintPage.getLayoutXML(),
						cCropping.iRenderWidth,cCropping.iRenderHeight,cCropping.iLeft,cCropping.iBottom/2,cCropping.iRight,cCropping.iBottom/2,
						null,"JPEG",iRenderQuality,strRenderOpts);
				if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+cPrintPage.getLayoutXML());

				// Open the output stream
				out = new FileOutputStream(strBack);
				if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strBack);

				// Output the data
				try {
					out.write(bImageBuff);
				} finally {
					out.close();
				}
			} else {
				//one file per page

				if (cProduct.getId() <= 807) {
					PxPageCropping cCropping = AdjustPageAspect(cProduct.m_fPrintWidth,cProduct.m_fPrintHeight/2.0F,
										cProduct.m_iMinResolution,cPrintPage.getId(),true);

					byte[] bImageBuff = GetPrintPage(strFontsDir,cPrintPage.getLayoutXML(),
						iWidth,iHeight,0,0,iWidth,iHeight,
						null,"JPEG",iRenderQuality,strRenderOpts);
					if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+cPrintPage.getLayoutXML());

					// Open the output stream
					OutputStream out = new FileOutputStream(strRenderPath);
					if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strRenderPath);

					// Output the data
					try {
						out.write(bImageBuff);
					} finally {
						out.close();
					}
				} else {
					//calendar page cropping
						PxPageCropping cCropping = AdjustCalendarPageAspect(cProduct.m_fPrintWidth,cProduct.m_fPrintHeight,
								cProduct.m_iMinResolution,cPrintPage.getId()); 
					byte[] bImageBuff = GetPrintPage(strFontsDir,cPrintPage.getLayoutXML(),
							cCropping.iRenderWidth,cCropping.iRenderHeight,cCropping.iLeft,cCropping.iTop,cCropping.iRight-cCropping.iLeft,cCropping.iBottom-cCropping.iTop,
							null,"JPEG",iRenderQuality,strRenderOpts);
						if(null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR,"Page XML="+cPrintPage.getLayoutXML());

					// Open the output stream
					OutputStream out = new FileOutputStream(strRenderPath);
					if(null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR,"Unable to write to " + strRenderPath);

					// Output the data
					try {
						out.write(bImageBuff);
					} finally {
						out.close();
					}
				}
			}
		}
	}

	public void RenderFrame(String strOutPath, String strSessionID, PxPrintProduct cProduct,
			int iRenderQuality, String strRenderOpts) throws Exception {
		// Get the rendering type
		String strExt = ".jpg";
		// Frame output is always named F<session id>.jpg and rendered as JPEG, whatever the
		// product's render format.
		String strPFId = "F" + strSessionID + strExt;
		String strRenderPath = strOutPath + strPFId;
		double dScale = cProduct.m_iMinResolution;
		int iWidth = (int)(cProduct.m_fPrintWidth * dScale);
		int iHeight = (int)(cProduct.m_fPrintHeight * dScale);

		// Get the session object
		PxSession cSess = PxSession.getSessionBySessionId(m_cDb, strSessionID);

		if (null == cSess) throw new PxRenderException(RENDER_STATUS_INVALID_SESSION_ID, "Session ID="+strSessionID);

		byte[] bImageBuff = m_cImageSupport.GetFrameImage(cSess.getSessionInfo(), iWidth, iHeight, "JPEG", iRenderQuality, strRenderOpts, m_cPPD);
		if (null == bImageBuff) throw new PxRenderException(RENDER_STATUS_RENDER_ERROR, "Unable to get the frame image");

		// Open the output stream
		OutputStream out = new FileOutputStream(strRenderPath);
		if (null == out) throw new PxRenderException(RENDER_STATUS_FILE_ERROR, "Unable to write to " + strRenderPath);

		try {
			out.write(bImageBuff);
		} finally {
			out.close();
		}
	}

	//
	// Render an entire order into the order directory.
	public void RenderOrder(PxOrder cOrder,int iRenderQuality,String strRenderOpts) throws Exception {
		// Check to see if it should be rendered
		if(null == cOrder) throw new PxRenderException(RENDER_STATUS_INVALID_ORDER_ID," null order");
		// Only orders with status 20 to 29 may be rendered. A successful render moves the order to
		// 30, which then blocks re-rendering.
		if(cOrder.m_iStatus < PxOrder.STAT_APPROVED) throw new PxRenderException(RENDER_STATUS_NOT_APPROVED," Order ID="+cOrder.getId());
		if(cOrder.m_iStatus >= PxOrder.STAT_RENDERED) throw new PxRenderException(RENDER_STATUS_ALREADY_RENDERED," Order ID="+cOrder.getId());

		// Get the order items for this order
		Vector vOrderItems = PxOrderItem.getItemsByOrderID(m_cDb,cOrder.getId());
		// Render all of the items that are unique
		int iItemCount = vOrderItems.size();
		if(0 == iItemCount) throw new PxRenderException(RENDER_STATUS_NO_ORDERITEM," Order ID="+cOrder.getId());

		// Check to see if this order directory exists, create it if not
		String strOrderPath = m_cMapper.mapPath("Order","");
		File   strPathObj   = new File(strOrderPath);
		// Directories are created one level at a time (order root, order id, fulfiller), because
		// mkdir does not create missing parents.
		if(!strPathObj.exists()) { strPathObj.mkdir(); }
		strOrderPath += cOrder.getId() + "/";
		strPathObj = new File(strOrderPath);
		if(!strPathObj.exists()) { strPathObj.mkdir(); }

		// If the caller gives no quality, use the default
		if(0 == iRenderQuality) iRenderQuality = 2095;
		// Iterate through all of the items, rendering each of them
		for(int i=0; i<iItemCount; ++i ) {
			// Get the item
			PxOrderItem cItem = (PxOrderItem) vOrderItems.elementAt(i);
			// Get the fulfiller path
			String strFFPath = strOrderPath + cItem.getProduct().m_strPrintFulfiller + "/";
			strPathObj = new File(strFFPath);
			if(!strPathObj.exists()) { strPathObj.mkdir(); }

			// Determine what items to render
			PxPrintProduct cProd = cItem.getProduct();
			// Get the print page id
			String strPrintPageId = cItem.m_strPrintPageId;
			String strFrameSessionId = cItem.m_strFrameSessionId;

			// If an album is given, render the album; otherwise render
			// the frame if there is one, else the single print page.
			String strAlbumId = "";
			if (cItem.m_strAlbumId != null)
				strAlbumId = cItem.m_strAlbumId;
			// An album id takes precedence over a frame session, and a frame session takes
			// precedence over a single print page. A null album id is treated as empty.
			if(strAlbumId.compareTo("") != 0) {
				if (cProd.m_strProductCategory.compareTo ("ALBUM") == 0) {
					PxAlbum album = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumId);
					int pid = cProd.getId();
					int npid = pid;
					// A soft-cover album switches products 110/111 to 112 and 120/121 to 123. Both
					// the album and the order item are rewritten before rendering.
					if (album.m_strCoverType.equalsIgnoreCase("Soft")) {
						if ((pid == 110) || (pid == 111))
							npid = 112;
						else if ((pid == 120) || (pid == 121))
							npid = 123;
					}
					if (pid != npid) { //update item and product
						album.m_iProductID = npid;
						album.update();
						cItem.m_iProductId = npid;
						cItem.update();
					}
				}
				// Render the album
				RenderAlbum(strFFPath,strAlbumId,cProd,iRenderQuality,strRenderOpts);
			}
			else if(null != strFrameSessionId)
				// Render the frame
				RenderFrame(strFFPath, strFrameSessionId, cProd, iRenderQuality, strRenderOpts);
			else
				// Render the single page
				RenderPrintPage(strFFPath,strPrintPageId,cProd,iRenderQuality,strRenderOpts);
			// Update the order status
			PxOrderItemStatus.addStatusUpdate(m_cDb,cItem.getId(),PxOrderItem.STAT_RENDERED);
		}
		// Update/clear the status
		cOrder.m_strRenderPath = strOrderPath;
		cOrder.m_iStatus = PxOrder.STAT_RENDERED;
		cOrder.update();
	}

	//
	// Transmit an order (assumes an order directory has been prepared)
	public void TransmitOrder(PxOrder cOrder) throws Exception {
		if(null == cOrder) throw new PxTransmitException(TRANSMIT_STATUS_INVALID_ORDER_ID," null order");
		m_cLogger.log(8,"TransmitOrder: Transmiting order "+ cOrder.getId());
		// Only orders with status 40 to 49 may be transmitted. Status 50 and above means already
		// sent.
		if(cOrder.m_iStatus < PxOrder.STAT_READY2SEND) throw new PxTransmitException(TRANSMIT_STATUS_NOT_READY2SEND," Order ID="+cOrder.getId());
		if(cOrder.m_iStatus >= PxOrder.STAT_TRANSMITTED) throw new PxTransmitException(TRANSMIT_STATUS_ALREADY_TRANSMITTED," Order ID="+cOrder.getId());

		// Check to see if the order directory exists
		String strOrderPath = m_cMapper.mapPath("Order","");
		strOrderPath += cOrder.getId() + "/";

		File strPathObj = new File(strOrderPath);
		if(!strPathObj.exists()) throw new PxTransmitException(TRANSMIT_STATUS_NO_ORDERDIR,strOrderPath+" Order ID="+cOrder.getId());

		// For each fulfiller, find all of the files and transmit them
		File acFFFiles[] = strPathObj.listFiles();
		// Each subdirectory is named after a fulfiller (RenderOrder creates it from
		// m_strPrintFulfiller), and that name is used as the GetFulfiller key.
		for(int i=0; i<acFFFiles.length; ++i) {
			File cFFDir = acFFFiles[i];
			// Each subdirectory belongs to one fulfiller; plain files are skipped
			if(cFFDir.isDirectory()) {
				// Create the fulfiller
				JPxFulfiller oFulfiller = GetFulfiller(cFFDir.getName());
				if (oFulfiller instanceof JPxFulfiller2) {
					JPxFulfiller2 oFulfiller2 = (JPxFulfiller2) oFulfiller;
					oFulfiller2.setDirectIF(m_cImageSupport);
					// Keep transmitting until the fulfiller reports the order as sent
					while (true) {
						m_cLogger.log(8,
							"TransmitOrder: oFulfiller2.transmitOrder2 " + Integer.toString(cOrder.m_iStatus));
						// transmitOrder2 returns the order's new status. Only 50 ends the loop.
						// Any other value is saved and committed, and then the fulfiller is called
						// again.
						int iTOStatus = oFulfiller2.transmitOrder2(cFFDir.toString()+"/",cOrder.getId());
						if (PxOrder.STAT_TRANSMITTED == iTOStatus) break;
						cOrder.m_iStatus = iTOStatus;
						cOrder.update();
						if(!m_cDb.getAutoCommit()) m_cDb.commit();
					}
				} else {
					//old interface
					oFulfiller.transmitOrder(cFFDir.toString()+"/",cOrder.getId());
				}
			}
		}
		// All done, mark the order as transmitted
		cOrder.m_iStatus = PxOrder.STAT_TRANSMITTED;
		cOrder.m_dateSent = new Timestamp(System.currentTimeMillis());
		cOrder.update();
		PxLogEntry.newLogEntry(m_cDb,"OTR," + cOrder.getId());
	}

	//
	// Return a vector of orders that have been rendered
	public Vector EnumRenderedOrders() throws Exception {
		// This returns null when the order root directory does not exist, and an empty vector when
		// it holds no subdirectories.
		Vector rtn = null;

		// Get the order path name
		String strOrderPath = m_cMapper.mapPath("Order","");
		// Check to see if the order root directory exists
		File strPathObj = new File(strOrderPath);
		if(strPathObj.exists()) {
			rtn = new Vector();

			// Iterate through each subdirectory.  Directories are order IDs
			File acOrders[] = strPathObj.listFiles();
			for(int i=0; i<acOrders.length; ++i) {
				File cOrderDir = acOrders[i];
				// Only directories are orders; plain files are skipped
				if(cOrderDir.isDirectory()) rtn.addElement(cOrderDir.getName());
			}
		}
		return rtn;
	}

	//
	// Delete a rendered order
	// Throws an exception if it cannot be removed
	public void DeleteRenderedOrder(PxOrder cOrder) throws Exception {
		// Construct the order path name
		String strOrderPath = m_cMapper.mapPath("Order","");
		strOrderPath = PxUtility.concatDelim(strOrderPath,cOrder.getId(),"/");
		// Recursively delete the order directory
		PxUtility.deleteFileTree(new File(strOrderPath));
		// Update the database to indicate this order is no longer rendered
		cOrder.m_strRenderPath = null;
		cOrder.update();
	}

	// Locate the .properties file corresponding to the fulfiller and
	// create the fulfiller.
	protected JPxFulfiller GetFulfiller(String strFF) throws Exception {
		// Construct the property base string
		String strProp = "telvefen.site.fulfiller." + strFF;
		// Locate the fulfiller.<FFName>
		String strClass = m_cProps.getProperty(strProp);
		if(null == strClass) {
			throw new Exception("Don't know how to create fulfiller "+strFF);
		}

		// See if there is a .properties file
		String strPropFName = m_cProps.getProperty(strProp + ".properties");
		Properties cProps;
		String strPropBase;
		// With an external file, property keys are read without a prefix. Otherwise they are read
		// from our own properties under "telvefen.site.fulfiller.<name>.".
		if(null != strPropFName) {
			// Load the external property file
			cProps = new Properties();
			FileInputStream in = new FileInputStream(m_cFileMapper.mapFile(strPropFName));
			try {
				cProps.load(in);
			} finally {
				in.close();
			}

			// Set the property base to nothing
			strPropBase = "";
		}
		else {
			// Use our internal properties
			cProps = m_cProps;
			// Set the property base
			strPropBase = strProp + ".";
		}

		// Create the fulfiller
		JPxFulfiller rtn = (JPxFulfiller) Class.forName(strClass).newInstance();
		// Initialize it
		rtn.init(m_cDb,m_cFileMapper,m_cLogger,strPropBase,cProps);
		// Return the fulfiller
		return rtn;
	}

	public static void updateFulfillmentStatus(PxOrder cOrder,Connection db, Properties cProps, 
			PxUtility.Logger cLogger,PxUtility.FilenameMapper cMapper) throws Exception    {
		// An order with no items keeps bFinished true and is marked complete (60) immediately.
		boolean bFinished = true;
		// Get all of the order items for this order and scan them.
		// If all of them are received and have a tracking number,
		// mark the overall order as received.
		Vector vItems = PxOrderItem.getItemsByOrderID(db,cOrder.getId());
		for(int i=0; i<vItems.size(); ++i) {
			PxOrderItem cOI = (PxOrderItem) vItems.elementAt(i);
			String strId = cOI.getId();
			// Only items with status 10 ask their fulfiller for an update, and only JPxFulfiller2
			// implementations can answer.
			if(cOI.m_iStatus == PxOrderItem.STAT_TRANSMITTED) {
				// Create the fulfiller and ask for an update
				String strFulfiller = cOI.getProduct().m_strPrintFulfiller;
				String strProp = "telvefen.site.fulfiller." + strFulfiller;
				String strClass = cProps.getProperty(strProp);
				if(null == strClass) {
					throw new Exception("Don't know how to create fulfiller "+strFulfiller);
				}
				JPxFulfiller cF = (JPxFulfiller) Class.forName(strClass).newInstance();

				// The prefix ends with a dot, as in GetFulfiller; no external .properties file is
				// consulted.
				cF.init(db,cMapper,cLogger,strProp + ".",cProps);
				if (cF instanceof JPxFulfiller2) {
					JPxFulfiller2 oFulfiller2 = (JPxFulfiller2) cF;
					oFulfiller2.updateOrderStatus(cOrder.getId());
				}
			}
			if(!db.getAutoCommit()) db.commit();
			// The item is re-read after the commit so that any status or tracking number written
			// by the fulfiller is seen.
			cOI = PxOrderItem.getItemByID(db,strId);
			// The order completes only when every item is at status 60 and carries a tracking
			// number.
			if(cOI.m_iStatus != PxOrderItem.STAT_SHIPPED) {
				bFinished = false;
			}
			if(null == cOI.m_strTrackingNumber) {
				bFinished = false;
			}
		}
		// If all of them have arrived, mark the order as complete
		if(bFinished) {
			cLogger.log(1,"PxOrderManager: Finishing order "+cOrder.getId());
			cOrder.m_iStatus = PxOrder.STAT_COMPLETED;
			cOrder.m_dateComplete = new Timestamp(System.currentTimeMillis());
			cOrder.update();
		}
	}

	// Try to update all of the fulfiller orders that were successfully
	// sent to the fulfiller.
	public void UpdateFulfillerOrderStatus(PxWebContext oCtx, String strDefaultPage)
	throws Exception             {
		// Get all of the orders that are marked as sent to the fulfiller
		Vector vOrders = PxOrder.getOrdersByStatus(m_cDb,PxOrder.STAT_TRANSMITTED);
		// Scan each order and update its fulfillment status.
		for(int i=0; i<vOrders.size(); ++i) {
			PxOrder cOrder = (PxOrder) vOrders.elementAt(i);
			updateFulfillmentStatus(cOrder,m_cDb,m_cProps,oCtx.getLogger(),oCtx.getMapper());
		}
	}
	
	public void CancelOrder(PxOrder cOrder) throws Exception {
		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb,cOrder.getId());
		for(int i=0; i<vItems.size(); ++i) {
			PxOrderItem cOI = (PxOrderItem) vItems.elementAt(i);
			// Only items with status 10 or higher are passed on. Fulfillers without the
			// JPxFulfiller2 interface are skipped silently.
			if (cOI.m_iStatus >= PxOrderItem.STAT_TRANSMITTED) {
				JPxFulfiller oF = GetFulfiller(cOI.getProduct().m_strPrintFulfiller);
				JPxFulfiller2 oF2 = null;
				if (oF instanceof JPxFulfiller2) 
					oF2 = (JPxFulfiller2) oF;
				else continue;
				oF2.cancelOrder(cOrder, cOI);
			}
		}
		
	}
	
	public void UpdateShipInfo(PxOrder cOrder, boolean bValidAddress, boolean bForceSync) throws Exception{
		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb,cOrder.getId());
		for(int i=0; i<vItems.size(); ++i) {
			PxOrderItem cOI = (PxOrderItem) vItems.elementAt(i);
			// The same status filter and interface check as CancelOrder apply here. A new
			// fulfiller is created for each item.
			if (cOI.m_iStatus >= PxOrderItem.STAT_TRANSMITTED) {
				JPxFulfiller oF = GetFulfiller(cOI.getProduct().m_strPrintFulfiller);
				JPxFulfiller2 oF2 = null;
				if (oF instanceof JPxFulfiller2) 
					oF2 = (JPxFulfiller2) oF;
				else continue;
				oF2.updateOrderShippingInfo(cOrder, cOI, bValidAddress, bForceSync);
			}
		}
	}

	protected byte[] GetPrintPage(String strFontsDir,String strPageXML,
			int iWidth,int iHeight,
			int iLeft, int iTop, int iRight, int iBottom,
			String strCacheFile,String strRenderType,
			int iRenderQuality,String strRenderOpts)
	throws Exception {
		// Append the configured journal to the XML for tracking
		String strJournal = this.m_cProps.getProperty("telvefen.fulfillment.journal");
		// The configured journal is appended to any journal already in the layout, separated by
		// ';'. For example, "a" plus "b" gives "a;b". A missing or empty setting leaves the XML
		// untouched.
		if(null != strJournal && !strJournal.equals("")) {
			PxPrintPageParser cPPP = new PxPrintPageParser(m_cImageSupport);
			cPPP.Initialize(strPageXML);
			String strExistingJournal = cPPP.GetJournal();
			if(strExistingJournal.equals(""))
				strJournal = strJournal;
			else strJournal = strExistingJournal + ";" + strJournal;
			cPPP.SetJournal(strJournal);
			strPageXML = cPPP.GetXML();
		}
		return m_cImageSupport.getPrintPage(strFontsDir,
			strPageXML,
			iWidth,iHeight,iLeft,iTop,iRight,iBottom,strCacheFile,
			null,null,null,null,
			strRenderType,
			iRenderQuality,strRenderOpts,0, -1,null,m_cPPD
			);

	}
}
