/*
 * Serves the order-administration console: each on-prefixed method reads request parameters, loads
 * or changes PxOrder and PxOrderItem records through the inherited connection m_cDb, fills
 * template metadata in the shared m_stringUtil, and answers with a template page, raw HTML, a
 * bounce or a redirect. The constructor must finish first, because it checks the configured
 * security method and fixes m_strUserRole, which the status, advance and reprint commands consult
 * before changing anything. The constructor also sets the image-server path and builds the
 * PxOrderManager that renders, transmits, cancels and reships orders. Promotion, tax, price and
 * shipping rule edits each go through a fresh PxPromotionManager. Approved album items are pushed
 * to a separate core server by doAlbumFulfillment, which stores the fulfiller ID returned for each
 * item.
 */
package com.telvefen.demo;

import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.commerce.PxPromotionManager;
import com.telvefen.core.PxAlbumStatus;
import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxDirect;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxWebContext;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Admin variant of PxOrderHandler; the three fields below are set once in the constructor and only
 * read by the command methods afterwards.
 */
public class PxOrderAdminHandler extends PxOrderHandler
{
    /**
     * Order workflow manager built in the constructor from the inherited database, image support,
     * mapper, logger and app properties; rendering, transmitting, cancelling and shipping updates
     * all go through it.
     */
    protected PxOrderManager m_cManager;
    /**
     * Base URL of the core server that receives album fulfillment; it falls back to
     * m_strServerBaseUrl when the property is absent, and that equality makes onUpdateOrderStatus
     * skip doAlbumFulfillment.
     */
    protected String         m_strCoreServerBaseUrl;
    /**
     * Holds "admin", "support" or "viewer" and is never null once the constructor returns; viewers
     * may not change order status, and only admins may order reprints.
     */
    protected String         m_strUserRole;
    
    /**
     * Any failed check throws before the handler is usable, so a misconfigured site or an
     * unauthorized user gets no handler object at all.
     */
    public PxOrderAdminHandler(ServletContext cServletContext, PxWebContext cWebContext, Connection cDb, PxImageSupport cImageSupport)
    throws Exception
    {
        super(cServletContext, cWebContext, cDb, cImageSupport);
        
        // The property must be exactly INTERNAL or CONTAINER (case-sensitive); null or any other
        // value aborts construction.
        String strSecurityMethod = cWebContext.getAppProperty("telvefen.site.security.method");
        if ((strSecurityMethod == null)
        ||  (strSecurityMethod.equals("INTERNAL") == false &&
             strSecurityMethod.equals("CONTAINER") == false))
        {
            throw new Exception("The telvefen.site.security.method property is not configured to be either INTERNAL or CONTAINER");
        }
        
        // In INTERNAL mode only the presence of an Authorization header is tested here; its
        // content is not examined by this constructor.
        if (strSecurityMethod.equals("INTERNAL") == true)
        {
            // For internal security, an Authorization header must be present
            String strAuth = cWebContext.getRequest().getHeader("Authorization");
            if (null == strAuth)
                throw new Exception("Order Administration requires authentication... INTERNAL security might not be configured correctly yet.");
            
            // ...any authenticated user is treated as an administrator
            m_strUserRole = "admin";
        }
        else
        {
            // Otherwise, we can just check the user's role
            if (cWebContext.getRequest().isUserInRole("admin") == true)
                m_strUserRole = "admin";
            else if (cWebContext.getRequest().isUserInRole("support") == true)
                m_strUserRole = "support";
            else if (cWebContext.getRequest().isUserInRole("viewer") == true)
                m_strUserRole = "viewer";
            else
                throw new Exception("User ("+cWebContext.getRequest().getRemoteUser()+") is not a member either the admin, support or viewer roles.");
        }
        
        // The image server path is taken from this handler's own page directory
        String strFullPath = lookupPageFile("ImageServer", "ImageHelper.psp");
        // Sets the inherited m_strImageServerPath, which onReviewOrderImages later uses as the
        // prefix of every thumbnail URL.
        m_strImageServerPath = m_strServerBaseUrl+strFullPath;

        // The manager receives this handler itself as a collaborator, so it must be created after
        // the superclass constructor has filled m_cDb, m_cImageSupport and m_con.
        m_cManager = new PxOrderManager(m_cDb, m_cImageSupport, this, m_con.getMapper(), m_con.getLogger(), m_con.getAppProperties());
        // When the core server property is missing, the local base URL is used, so album
        // fulfillment stays local and no remote call is made.
        m_strCoreServerBaseUrl = cWebContext.getAppProperty("telvefen.site.coreServerBaseUrl");
        if (null == m_strCoreServerBaseUrl)
            m_strCoreServerBaseUrl = m_strServerBaseUrl;
    }
    
    /**
     * Default command: returns the Admin.htm page as found by lookupPageFile, without setting any
     * metadata.
     */
    public void onCommand()
    throws Exception
    {
        String strFullPath = lookupPageFile("Admin", "Admin.htm");
        returnDocument(strFullPath);
    }
    
    // Display the details of a single order.
    public void onShowOrderDetail()
    throws Exception
    {
        // getOrderByOrderID returns null for an unknown ID; this method then prints a short
        // message instead of throwing, with the ID passed through escapeHtml first.
        String strID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strID);
        if (null == cOrder)
        {
            m_con.printString("Invalid Order ID: "+escapeHtml(strID)+"\n (perhaps that order was just deleted?)");
            return;
        }
        
        // Fill in the order details partial
        String strOrderItemPath = m_cMapper.mapPath("", lookupPageFile("OrderItem", "OrderItem.htm"));
        // OrderItems receives the expanded item rows, and RefreshCmd tells the page which command
        // reloads this same view.
        m_stringUtil.SetMeta("OrderItems", ExpandOrderDetail(cOrder, strOrderItemPath));
        m_stringUtil.SetMeta("RefreshCmd", "ShowOrderDetail");
        
        // Fill in the order selected (like name & shipping address)
        cOrder.SetMetaStrings(m_stringUtil);
        // PromotionCode and UserRole are added after SetMetaStrings; UserRole lets the template
        // change its output depending on the caller's role.
        m_stringUtil.SetMeta("PromotionCode", cOrder.m_strPromotionCode);
        m_stringUtil.SetMeta("UserRole", m_strUserRole);
        
        // Complete the page and return it to the browser
        String strFullPath = lookupPageFile("OrderView", "OrderView.htm");
        returnDocument(strFullPath);
    }
    
    /**
     * Lists orders either by an ID pattern or by opened-date range, expands Order2.htm once per
     * order, and echoes the search fields back into OrderReview.htm.
     */
    public void onReviewOrders()
    throws Exception
    {
        // Stat is required and must be numeric, since Integer.parseInt throws
        // NumberFormatException otherwise; it is only validated and echoed as OrderStatus, not
        // used to filter the query.
        String strStatus = getStrParam("Stat");
        if (null == strStatus)
            throw new Exception("Order status must be specified");
        if (PxOrder.isValidStatus(Integer.parseInt(strStatus)) == false)
            throw new Exception("Invalid order status: "+strStatus);
        
        // These three parameters may be null; a null strOrderIdQuery sends the request to the
        // date-range branch.
        String strOrderIdQuery = getStrParam("OrderIdQuery");
        String strOrderIdType  = getStrParam("OrderIdType");
        String strSortBy       = getStrParam("SortType");
        
        // An explicit ID overrides any query text and forces an OrderID match; otherwise
        // strOrderID becomes "" so the OrderID metadata is never null.
        String strOrderID = getStrParam("ID");
        if (strOrderID == null)
        {
            strOrderID = "";
        }
        else
        {
            // A request for an explicit order
            strOrderIdQuery = strOrderID;
            strOrderIdType = "Telvefen";
        }

        String strStartParam = "";
        String strEndParam = "";
        Date dateStart = null;
        Date dateEnd = null;
        Vector vOrders = null;
        // This short date format in the default locale both parses StartDate and EndDate and
        // formats the dates echoed back, so the form round-trips in the same notation.
        DateFormat dfmt = DateFormat.getDateInstance(DateFormat.SHORT);

        // A null or empty query falls through to the date-range search.
        if (strOrderIdQuery != null && ! strOrderIdQuery.equals(""))
        {
            // SQL LIKE uses '%' as the wildcard - we'll also accept '*'
            String strPattern = strOrderIdQuery.replace('*', '%').replace("'", "''");
            String strClause = "";
            // OrderIdType must be present whenever a query is given, since equalsIgnoreCase is
            // called on it; any type other than Fulfiller or Partner, including Telvefen, matches
            // the OrderID column.
            if (strOrderIdType.equalsIgnoreCase("Fulfiller"))
                strClause = "FulfillerOrderID like '" + strPattern + "'";
            else if (strOrderIdType.equalsIgnoreCase("Partner"))
                strClause = "PartnerOrderID like '" + strPattern + "'";
            else
                strClause = "OrderID like '" + strPattern + "'";
            vOrders = PxOrder.getOrdersByQuery(m_cDb, strClause);
        }
        else
        {
            // Query by the date range the order was opened in
            strStartParam = getStrParam("StartDate");
            // dfmt.parse throws ParseException on text it cannot read, which aborts the whole
            // request rather than falling back to the default.
            if (strStartParam != null && ! strStartParam.equals("") )
                dateStart = dfmt.parse(strStartParam);
            // Example: with no StartDate, the range starts 14 calendar days before the current
            // moment; only its date part is used in the SQL below.
            if (dateStart == null)  // default start date to 2 weeks ago
            {
                Date dateNow = new Date(System.currentTimeMillis());
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                cal.add(Calendar.DATE, -14);
                dateStart = cal.getTime();
            }
            strEndParam = getStrParam("EndDate");
            if (strEndParam != null && ! strEndParam.equals("") )
                dateEnd = dfmt.parse(strEndParam);
            // With no EndDate the range ends today, and the 23:59:59 suffix added below includes
            // the whole day.
            if (dateEnd == null) // default end date to now
            {
                Date dateNow = new Date(System.currentTimeMillis());
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                dateEnd = cal.getTime();
            }
            // Any driver whose name contains "Oracle" gets TO_DATE bounds; a null metadata object
            // is treated as a non-Oracle database.
            boolean bOracle = false;
            DatabaseMetaData metaData = m_cDb.getMetaData();
            if (null != metaData)
            {
                String driverName = metaData.getDriverName();
                if (driverName.indexOf("Oracle") != -1)
                {
                    bOracle = true;
                }
            }
            
            // Oracle needs TO_DATE for the time bounds; other databases take a plain literal
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String strStartTimeClause = "";
            String strEndTimeClause = "";
            if (bOracle == true)
            {
                // Both bounds are formatted as yyyy-MM-dd with a fixed time, 00:00:00 for the
                // start and 23:59:59 for the end, so both calendar days are fully included.
                strStartTimeClause = "TO_DATE('" + formatter.format(dateStart) + " 00:00:00','YYYY-MM-DD HH24:MI:SS')";
                strEndTimeClause = "TO_DATE('" + formatter.format(dateEnd) + " 23:59:59','YYYY-MM-DD HH24:MI:SS')";
            }
            else
            {
                strStartTimeClause = "'" + formatter.format(dateStart) + " 00:00:00'";
                strEndTimeClause = "'" + formatter.format(dateEnd) + " 23:59:59'";
            }
            // Both comparisons are inclusive and use the OpenedTime column.
            String strClause = "OpenedTime >= " + strStartTimeClause + " AND OpenedTime <= " + strEndTimeClause;
            vOrders = PxOrder.getOrdersByQuery(m_cDb, strClause);
        }
        
        String strAllOrders = "";
        // The order template is read from disk once and then expanded for each order, rather than
        // being re-read every time.
        String strFullPath = lookupPageFile("Order2", "Order2.htm");
        String strOrderTemplate = m_cMapper.mapPath("", strFullPath);
        strOrderTemplate = PxUtility.readWholeFile(strOrderTemplate);
        for (int i = 0; i < vOrders.size(); i++)
        {
            PxOrder cOrder = (PxOrder) vOrders.elementAt(i);
            // SetMetaStrings overwrites the previous order's keys in the shared m_stringUtil, so
            // each expansion reflects only the current order.
            cOrder.SetMetaStrings(m_stringUtil);
            
            // Order status is 42 or beyond but there is no fulfiller ID on record:
            // take it from the first order item.
            if ( cOrder.m_iStatus >= PxOrder.STAT_TRANSMIT_PREP_2 &&
                ( cOrder.m_strFulfillerOrderId == null || cOrder.m_strFulfillerOrderId.equals("") ) )
            {
                // This backfill writes the first item's fulfiller ID into the order and saves it
                // during what is otherwise a listing, so the copy is done at most once per order.
                Vector vItems = cOrder.getItems();
                if ( vItems != null && vItems.size() > 0 )
                {
                    PxOrderItem cItem = (PxOrderItem) vItems.elementAt(0);
                    cOrder.m_strFulfillerOrderId = cItem.m_strFulfillerOrderId;
                    cOrder.update();
                    // FulfillerOrderID is set again because SetMetaStrings already ran with the
                    // empty value before the backfill.
                    m_stringUtil.SetMeta("FulfillerOrderID", cOrder.m_strFulfillerOrderId);
                }
            }
            
            // Each expanded row is appended to strAllOrders by string concatenation.
            String strOrder = m_stringUtil.ExpandString(strOrderTemplate);
            strAllOrders += strOrder;
            // For a date search the dates are already set, so this only widens them to cover
            // orders opened outside the range; for an ID search they start null. Example: matches
            // opened on day 3 and day 7 give StartDate day 3 and EndDate day 7.
            if ( dateStart == null || dateStart.compareTo(cOrder.m_dateOpen) > 0 )
                dateStart = cOrder.m_dateOpen;
            if ( dateEnd == null || dateEnd.compareTo(cOrder.m_dateOpen) < 0 )
                dateEnd = cOrder.m_dateOpen;
        }
        
        m_stringUtil.SetMeta("OrderIdType", strOrderIdType);
        m_stringUtil.SetMeta("SortType", strSortBy);
        // An ID search with no matches leaves both dates null, so both fall back to today.
        if ( dateStart == null )
            dateStart = new Date(System.currentTimeMillis());
        m_stringUtil.SetMeta("StartDate", dfmt.format(dateStart));
        if ( dateEnd == null )
            dateEnd = new Date(System.currentTimeMillis());
        m_stringUtil.SetMeta("EndDate", dfmt.format(dateEnd));
        // strOrderIdQuery may still be null here when the date branch was used.
        m_stringUtil.SetMeta("OrderIdQuery", strOrderIdQuery);
        m_stringUtil.SetMeta("OrderID", strOrderID);
        m_stringUtil.SetMeta("Orders", strAllOrders);
        m_stringUtil.SetMeta("OrderStatus", strStatus);
        
        strFullPath = lookupPageFile("OrderReview", "OrderReview.htm");
        returnDocument(strFullPath);
    }
    
    // Display a review of all the images that are part of a rendered
    // order.
    public void onReviewOrderImages()
    throws Exception
    {
        // Only rendered, non-cancelled orders are shown; each subdirectory of the render path
        // becomes one fulfiller section that lists its image files.
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
            throw new Exception("Invalid (or missing) order ID");
        // Statuses are compared numerically, so every value below STAT_RENDERED counts as not yet
        // rendered.
        if (cOrder.m_iStatus < PxOrder.STAT_RENDERED)
            throw new Exception("Order "+strOrderID+" has not been rendered yet");
        if (cOrder.m_iStatus == PxOrder.STAT_CANCELLED)
            throw new Exception("Order "+strOrderID+" has been cancelled");
        
        // We'll start with our top-level template
        String strPath = lookupPageFile("RenderedOrderView", "RenderedOrderView.htm");
        // The top-level template is read into memory and expanded by hand at the end, instead of
        // going through returnDocument.
        String strPagePath = m_cMapper.mapPath("", strPath);
        String strPage = PxUtility.readWholeFile(strPagePath);
        
        // Expand the Fulfiller/Images template for each fulfiller directory
        // within the rendered order.
        String strTotalFulfillerHtml = "";
        // With a null render path, no directory is scanned and the page shows an empty fulfiller
        // list.
        if (null != cOrder.m_strRenderPath)
        {
            File file = new File(cOrder.m_strRenderPath);
            if (false == file.exists())
                throw new Exception("Order directory "+cOrder.m_strRenderPath+" doesn't exist!");
            if (false == file.isDirectory())
                throw new Exception("Order directory "+cOrder.m_strRenderPath+" isn't a directory!?");
            
            // Both sub-templates are read once, before the loops, and are then expanded once per
            // fulfiller and once per image.
            String strFulfillerPath = lookupPageFile("OrderFulfiller", "OrderFulfiller.htm");
            String strFulfillerPagePath = m_cMapper.mapPath("", strFulfillerPath);
            String strFulfillerPage = PxUtility.readWholeFile(strFulfillerPagePath);
            
            String strImagePath = lookupPageFile("FulfillerImage", "FulfillerImage.htm");
            String strImagePagePath = m_cMapper.mapPath("", strImagePath);
            String strImagePage = PxUtility.readWholeFile(strImagePagePath);
            
            // The mapped web root is normalized through File.toString, so its length can be cut
            // from the front of child paths below.
            String strRootPath = m_cMapper.mapPath("", "");
            strRootPath = (new File(strRootPath)).toString();
            // Without the property, full-size image links are built on the local server base URL.
            String strRenderedOrderImageBaseUrl = m_con.getAppProperty("telvefen.site.renderedOrderImageBaseUrl");
            if (strRenderedOrderImageBaseUrl == null)
                strRenderedOrderImageBaseUrl = m_strServerBaseUrl;
            // File.listFiles does not promise any order, so fulfiller sections and images appear
            // in file-system order.
            File[] aFulfillerFiles = file.listFiles();
            for (int i=0; i < aFulfillerFiles.length; i++)
            {
                // Each file will have its own Fulfiller directory
                File fileFulfiller = aFulfillerFiles[i];
                // Plain files directly inside the order directory are ignored; only subdirectories
                // count as fulfillers.
                if (fileFulfiller.isDirectory())
                {
                    int nItems = 0;
                    String strTotalImageHtml = "";
                    File[] aFiles = fileFulfiller.listFiles();
                    for (int j=0; j < aFiles.length; j++)
                    {
                        // Display hyperlinks to all images within that Fulfiller directory
                        File fileImage = aFiles[j];
                        if (false == fileImage.isDirectory())
                        {
                            String strFilename = fileImage.getName();
                            // Files with these three extensions are left out of the listing.
                            if (strFilename.endsWith(".thm") || strFilename.endsWith(".bxp") || strFilename.endsWith(".dat"))
                                continue;
                            // Files whose names end in these three suffixes are also left out.
                            if (strFilename.endsWith("R1x") || strFilename.endsWith("R2x") || strFilename.endsWith("R3x"))
                                continue;
                            
                            // ItemIndex counts only the images actually listed, starting at 0, so
                            // skipped files leave no gaps in the numbering.
                            m_stringUtil.SetMeta("ItemIndex", String.valueOf(nItems));
                            m_stringUtil.SetMeta("ItemName", strFilename);
                            String strDir = fileFulfiller.toString();
                            // Example: root C:\web has length 6, so the directory
                            // C:\web\orders\A\F1 gives substring(7) = orders\A\F1 and then
                            // orders/A/F1; this depends on the render path lying under the web
                            // root.
                            strDir = strDir.substring(strRootPath.length()+1);
                            strDir = strDir.replace('\\', '/');
                            // The thumbnail is fetched through the image server's GetDirImage
                            // command, using the relative directory and file name at 64x64.
                            String strImgUrl = m_strImageServerPath+"?Cmd=GetDirImage";
                            strImgUrl += "&Dir="+strDir;
                            strImgUrl += "&XImage="+strFilename;
                            strImgUrl += "&width=64&height=64";
                            m_stringUtil.SetMeta("ItemThumbnail", strImgUrl);
                            String strImg = fileImage.toString();
                            strImg = strImg.substring(strRootPath.length()+1);
                            strImg = strImg.replace('\\', '/');
                            // The full-size link is the base URL followed directly by the relative
                            // path, so the base URL must end with its own slash.
                            strImg = strRenderedOrderImageBaseUrl + strImg;
                            m_stringUtil.SetMeta("ItemThumbnailLink", strImg);
                            String strSingleImageHtml = m_stringUtil.ExpandString(strImagePage);
                            strTotalImageHtml += strSingleImageHtml;
                            
                            nItems++;
                        }
                    }
                    
                    // ItemCount is the number of images listed for this fulfiller, and
                    // FulfillerName is the directory's full path.
                    m_stringUtil.SetMeta("ItemCount", String.valueOf(nItems));
                    m_stringUtil.SetMeta("FulfillerName", fileFulfiller.toString());
                    m_stringUtil.SetMeta("FulfillerImages", strTotalImageHtml);
                    String strFulfillerHtml = m_stringUtil.ExpandString(strFulfillerPage);
                    strTotalFulfillerHtml += strFulfillerHtml;
                }
            }
        }
        
        // Insert the expanded list of fulfillers into our top-level template
        m_stringUtil.SetMeta("OrderFulfillers", strTotalFulfillerHtml);
        // Order metadata is set only after all fulfiller sections are expanded, just before the
        // top-level page is expanded.
        cOrder.SetMetaStrings(m_stringUtil);
        m_stringUtil.SetMeta("UserRole", m_strUserRole);
        // The expanded page is printed directly because the template was already read and expanded
        // in memory.
        String strPage_Expanded = m_stringUtil.ExpandString(strPage);
        m_con.printString(strPage_Expanded);
    }
    
    // Display the current error for a failed order.
    public void onReviewOrderError()
    throws Exception
    {
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
            throw new Exception("Invalid (or missing) order ID");
        // Only the three error statuses have a trace to show; any other status is rejected.
        if (cOrder.m_iStatus != PxOrder.STAT_RENDER_ERROR &&
            cOrder.m_iStatus != PxOrder.STAT_TRANSMIT_ERROR &&
            cOrder.m_iStatus != PxOrder.STAT_TRANSMIT_FAILED)
            throw new Exception("Order "+strOrderID+" has no errors");
        
        cOrder.SetMetaStrings(m_stringUtil);
        // OrderError carries the stored exception trace of the failed step into the error page.
        m_stringUtil.SetMeta("OrderError", cOrder.m_strExceptionTrace);
        String strFullPath = lookupPageFile("OrderErrorView", "OrderErrorView.htm");
        String strPagePath = m_cMapper.mapPath("", strFullPath);
        returnDocument(strPagePath);
    }
    
    // Check whether the sale can be refunded; on failure an error page is returned
    // and false is the result.
    protected boolean RefundSale(PxOrder cOrder)
    throws Exception
    {
        // iError stays 0 unless one of the failure pages below is written.
        int iError = 0;
        String strUseCreditCards = m_con.getAppProperty("telvefen.commerce.UseCreditCards");
        
        // Only relevant when credit cards are in use and there is something to refund
        if ( null != strUseCreditCards && strUseCreditCards.equalsIgnoreCase("Yes") &&
             cOrder.m_iSubTotal100 > 0 )
        {
            // Order metadata is loaded so that either failure page can show the order's details.
            cOrder.SetMetaStrings(m_stringUtil);            
            String strReferenceNumber = cOrder.m_strReferenceNumber;
            String strCreditReferenceNumber = cOrder.m_strCreditReferenceNumber;
            // A missing charge reference is checked first, so an order that was never charged
            // reports that case even if it also has a credit reference.
            if (null == strReferenceNumber || strReferenceNumber.equals(""))
            {
                // The order has no charge reference number
                String strFullPath = lookupPageFile("RefundFailed_NeverCharged", "RefundFailed_NeverCharged.htm");
                returnDocument(strFullPath);
                iError = -1;
            }
            else if (null != strCreditReferenceNumber && ! strCreditReferenceNumber.equals(""))
            {   
                // The order already has a credit reference number
                String strFullPath = lookupPageFile("RefundFailed_AlreadyRefunded", "RefundFailed_AlreadyRefunded.htm");
                returnDocument(strFullPath);
                iError = -1;
            }
        }
        
        // A false result means an error page has already been written, so the caller must not send
        // another response.
        return (iError == 0);
    }
    
    public void onUpdateOrderStatus()
    throws Exception
    {
        // Admin and support users may continue; viewers are stopped before the order is even
        // loaded.
        if (true == m_strUserRole.equals("viewer"))
            throw new Exception ("Users in the viewer role are not permitted to change the order status");
        
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, getStrParam("ID"));
        if (null == cOrder)
            throw new Exception("Unable to find order with ID "+getStrParam("ID"));
        
        // Status changes happen only for a valid status; an invalid one changes nothing, but the
        // approval check and the final bounce still run.
        int iStatus = getIntParam("Stat");
        boolean bRefundOk = true;
        if (PxOrder.isValidStatus(iStatus))
        {
            boolean bCancelOrder = false;
            // 9999 = cancelled
            if (cOrder.m_iStatus != PxOrder.STAT_CANCELLED &&
                iStatus == PxOrder.STAT_CANCELLED)
            {
                // If RefundSale fails it has already sent an error page; the order is still saved
                // as cancelled, and only the final bounce is skipped.
                bRefundOk = RefundSale(cOrder);
                cOrder.m_dateComplete = new Timestamp(System.currentTimeMillis());
                // This flag is taken before the status is overwritten, because afterwards the old
                // status would be lost; it is true only when the order was already transmitted.
                bCancelOrder = (cOrder.m_iStatus >= PxOrder.STAT_TRANSMITTED);
            }

            cOrder.m_iStatus = iStatus;
            // The new status is saved before CancelOrder is called for already transmitted orders.
            cOrder.update();
            
            if (bCancelOrder == true)
            {
                m_cManager.CancelOrder(cOrder);
            }
        }

        // The check is on the requested status, so asking for approval again sends every album
        // item to the core server again.
        if (iStatus == PxOrder.STAT_APPROVED)
        {
            // Push the fulfillment of each album item to the Core Server
            Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, cOrder.getId());
            for (int i = 0; i < vItems.size(); i++)
            {
                PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
                // Only items with a non-empty album ID take part in fulfillment.
                if (cItem.m_strAlbumId != null && cItem.m_strAlbumId.compareTo("") != 0)
                {
                    // Without this, escapeHtml(null) returns null, and the Notes element would
                    // carry the text "null".
                    if (cOrder.m_strComments == null)
                    {
                        cOrder.m_strComments = "";
                        cOrder.update();
                    }
                    // When autocommit is off, pending changes are committed here, so they persist
                    // even if doAlbumFulfillment later throws.
                    if (! m_cDb.getAutoCommit())
                        m_cDb.commit();
                    
                    // only when the core server is a different server
                    if (m_strCoreServerBaseUrl.compareTo(m_strServerBaseUrl) != 0)
                        doAlbumFulfillment(cOrder, cItem);
                }
            }
        }
        
        if (bRefundOk == true)
            returnBounce();
    }
    
    /**
     * Builds an XML album order, sends it to the core server through DoCoreRequest, checks the
     * status line of the reply, and saves the returned fulfiller ID on the item.
     */
    protected void doAlbumFulfillment(PxOrder cOrder, PxOrderItem cItem)
            throws Exception
    {
        // Text fields go through escapeHtml, which also escapes quotes; the IDs and the quantity
        // are inserted as they are, and PartnerCode is a fixed value.
        String strData = "<?xml version=\"1.0\"?>\n" +
                "<!DOCTYPE PxFulfillAlbumOrder>\n" +
                "<PxFulfillAlbumOrder>\n" +
                "\t<AlbumOrder>\n" +
                "\t\t<AlbumID>" + escapeHtml(cItem.m_strAlbumId) + "</AlbumID>\n" +
                "\t\t<PartnerCode>" + "BPIX" + "</PartnerCode>\n" +
                "\t\t<PartnerOrderID>" + cOrder.getId() + "</PartnerOrderID>\n" +
                "\t\t<PartnerOrderItemID>" + cItem.getId() + "</PartnerOrderItemID>\n" +
                "\t\t<Quantity>" + Integer.toString(cItem.getQuantity()) + "</Quantity>\n" +
                "\t\t<Notes>" + escapeHtml(cOrder.m_strComments) + "</Notes>\n" + 
                "\t</AlbumOrder>\n" +
                "\t<ShipAddress>\n" +
                "\t\t<FirstName>" + escapeHtml(cOrder.m_strShipToFirstName) + "</FirstName>\n" +
                "\t\t<MiddleName>" + escapeHtml(cOrder.m_strShipToMiddleName) + "</MiddleName>\n" +
                "\t\t<LastName>" + escapeHtml(cOrder.m_strShipToLastName) + "</LastName>\n" +
                "\t\t<Email>" + escapeHtml(cOrder.m_strEmailAddress) + "</Email>\n" +
                "\t\t<Company>" + escapeHtml(cOrder.m_strShipToCompany) + "</Company>\n" +
                "\t\t<Address1>" + escapeHtml(cOrder.m_strShipToAddress1) + "</Address1>\n" +
                "\t\t<Address2>" + escapeHtml(cOrder.m_strShipToAddress2) + "</Address2>\n" +
                "\t\t<City>" + escapeHtml(cOrder.m_strShipToCity) + "</City>\n" +
                "\t\t<State>" + escapeHtml(cOrder.m_strShipToState) + "</State>\n" +
                "\t\t<ZipCode>" + escapeHtml(cOrder.m_strShipToZip) + "</ZipCode>\n" +
                "\t\t<Country>" + escapeHtml(cOrder.m_strShipToCountry) + "</Country>\n" +
                "\t\t<Phone>" + escapeHtml(cOrder.m_strPhoneNumber) + "</Phone>\n" +
                "\t</ShipAddress>\n" +
                "</PxFulfillAlbumOrder>\n";
        
        // The core command goes into the query string, and the XML is URL-encoded as UTF-8 and
        // added as the XML parameter.
        String strServer = m_strCoreServerBaseUrl + "Album.psp?Cmd=DoAlbumFulfillment";
        String strCoreMethodData = "&XML=" + URLEncoder.encode(strData, "UTF-8");
        String strCoreReturn = DoCoreRequest(strServer, strCoreMethodData);
        
        // Make sure we got "DoAlbumFulfillment=0"
        String strStatusLabel = "DoAlbumFulfillment=";
        // The reply must start with the status label at index 0. Example: for
        // DoAlbumFulfillment=0, a newline, AB12=F-77 and a newline, iEnd is 20 and substring(19,
        // 20) gives the status 0.
        int iStart = strCoreReturn.indexOf(strStatusLabel);
        if (iStart != 0)
            throw new Exception("Unexpected return from DoAlbumFulfillment = \n" + strCoreReturn);
        int iEnd = strCoreReturn.indexOf("\n");
        if (iEnd == -1)
            throw new Exception("Unexpected return from DoAlbumFulfillment = \n" + strCoreReturn);
        String strStatusCode = strCoreReturn.substring(strStatusLabel.length(), iEnd);
        // Non-numeric status text makes Integer.parseInt throw NumberFormatException.
        int iStatusCode = Integer.parseInt(strStatusCode);
        // The text after the status line is used only in the error message when the status is not
        // zero.
        String strStatusMsg = strCoreReturn.substring(iEnd+1);
        if (iStatusCode != 0)
            throw new Exception("Error return from DoAlbumFulfillment = " + strStatusCode +
                                "(" + strStatusMsg + ")");
        
        // Look for the line with "AlbumID=<fulfillerOrderID>"... it starts right after the status line
        String strAlbumIdLabel = cItem.m_strAlbumId + "=";
        // The album line is searched for only after the status line. In the example above, AB12=
        // is found at 21, so the value starts at 26.
        iStart = strCoreReturn.indexOf(strAlbumIdLabel, iEnd+1);
        if (iStart == -1)
            throw new Exception("Badly formed status from DoAlbumFulfillment = " + strCoreReturn);
        iStart += strAlbumIdLabel.length();
        // The value must end with a newline; it is the text between the label and that newline,
        // F-77 in the example.
        iEnd = strCoreReturn.indexOf("\n", iStart);
        cItem.m_strFulfillerOrderId = strCoreReturn.substring(iStart, iEnd);
        // The saved item ID is what onReviewOrders later copies into an order that has no
        // fulfiller ID of its own.
        cItem.update();
    }
    
    public void onAdvanceAllOrders()
    throws Exception
    {
        if (true == m_strUserRole.equals("viewer"))
            throw new Exception ("Users in the viewer role are not permitted to change the order status");
        
        // Example: WithStatus 20 and ToStatus 30 moves every matching order forward, while 30 to
        // 20 or a zero value changes nothing; the bounce is returned either way.
        int iStatusFrom = getIntParam("WithStatus");
        int iStatusTo = getIntParam("ToStatus");
        if (iStatusFrom > 0 && iStatusTo > 0 && iStatusTo > iStatusFrom)
        {
            // Basic sanity checks passed...
            Vector vOrders = PxOrder.getOrdersByStatus(m_cDb, iStatusFrom);
            for (int i = 0; i < vOrders.size(); i++)
            {
                PxOrder cOrder = (PxOrder) vOrders.elementAt(i);
                // Statuses are overwritten directly, without any PxOrderManager action such as
                // rendering or cancelling.
                cOrder.m_iStatus = iStatusTo;
                cOrder.update();
            }
        }

        returnBounce();
    }
    
    public void onRenderOrder()
    throws Exception
    {
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, getStrParam("ID"));
        if (null == cOrder)
            throw new Exception("Invalid (or missing) order ID");
        
        // Q and CI are passed unchanged to the manager, which renders the order.
        m_cManager.RenderOrder(cOrder, getIntParam("Q"), getStrParam("CI"));
        returnBounce();
    }
    
    public void onRenderAllOrders()
    throws Exception
    {
        // Every approved order is rendered with the same Q and CI values; an exception from one
        // order ends the loop, and later orders are left unrendered.
        Vector vOrders = PxOrder.getOrdersByStatus(m_cDb, PxOrder.STAT_APPROVED);
        for (int i = 0; i < vOrders.size(); i++)
        {
            PxOrder cOrder = (PxOrder) vOrders.elementAt(i);
            m_cManager.RenderOrder(cOrder, getIntParam("Q"), getStrParam("CI"));
        }
        
        returnBounce();
    }

    public void onTransmitOrder()
    throws Exception
    {
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, getStrParam("ID"));
        if (null == cOrder)
            throw new Exception("Invalid (or missing) order ID");
        
        // The manager transmits the single requested order.
        m_cManager.TransmitOrder(cOrder);
        returnBounce();
    }
    
    public void onTransmitAllOrders()
    throws Exception
    {
        // Every order in STAT_READY2SEND is transmitted in turn; an exception from one order stops
        // the rest.
        Vector vOrders = PxOrder.getOrdersByStatus(m_cDb, PxOrder.STAT_READY2SEND);
        for (int i = 0; i < vOrders.size(); i++)
        {
            PxOrder cOrder = (PxOrder) vOrders.elementAt(i);
            m_cManager.TransmitOrder(cOrder);
        }
        
        returnBounce();
    }

    public void onUpdateFulfillmentStatus()
    throws Exception
    {
        // Fulfiller status polling is handed to the manager together with the web context and the
        // local base URL.
        m_cManager.UpdateFulfillerOrderStatus(m_con, m_strServerBaseUrl);
        returnBounce();
    }
    
    public void onGenerateReport()
    throws Exception
    {
        // Builds the report HTML by hand: a date form always, plus the order table only when a
        // start date was parsed.
        String strStart = getStrParam("Start");
        String strEnd = getStrParam("End");
        boolean bParamsOk = true;
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
        Date dateStart = null;
        Date dateEnd = null;
        
        if (strStart != null && strStart.length() != 0)
        {
            // A parse failure leaves the date null and shows the instructions in red, so the table
            // is skipped if the start date is the one that fails.
            try { dateStart = fmt.parse(strStart); }
            catch (Exception e) { bParamsOk = false; }
        }

        if (strEnd != null && strEnd.length() != 0)
        {
            try { dateEnd = fmt.parse(strEnd); }
            catch (Exception e) { bParamsOk = false; }
        }
        
        String strHtml = "\n<script language=\"javascript\"><!--\nfunction ShowOrder(user,id)\n";
        strHtml += "{ window.open('OrderAdmin.psp?Cmd=ShowOrderDetail&User='+user+'&ID='+id); }\n--></script>\n\n\n";
        strHtml += "<TABLE>\n";
        strHtml += "<FORM ACTION=\"OrderAdmin.psp\" ID=\"DateForm\"><INPUT TYPE=\"HIDDEN\" NAME=\"Cmd\" VALUE=\"GenerateReport\">";
        strHtml += " <TR>\n";
        strHtml += "  <TD COLSPAN=2>\n";
        if (bParamsOk == false)
            strHtml += "    <FONT COLOR=\"red\">";
        strHtml += "Enter the starting and ending dates in the format MM/DD/YYYY";
        if (bParamsOk == false)
            strHtml += "</FONT>";
        strHtml += "  </TD>\n";
        strHtml += " </TR>\n";
        strHtml += " <TR>\n";
        strHtml += "  <TD>Starting Date:</TD>";
        strHtml += "  <TD><INPUT TYPE=TEXT NAME=\"Start\" WIDTH=12 VALUE=\"";
        // The field echoes the text the user typed, escaped, but only when it parsed; otherwise it
        // is left empty.
        strHtml += dateStart == null ? "" : escapeHtml(strStart);
        strHtml += "\"></TD>";
        strHtml += " </TR>\n";
        strHtml += " <TR>\n";
        strHtml += "  <TD>Ending Date:</TD>";
        strHtml += "  <TD><INPUT TYPE=TEXT NAME=\"End\" WIDTH=12 VALUE=\"";
        strHtml += dateEnd == null ? "" : escapeHtml(strEnd);
        strHtml += "\"></TD>";
        strHtml += " </TR>\n";
        strHtml += " <TR>\n";
        strHtml += "  <TD COLSPAN=2><INPUT TYPE=SUBMIT></TD>";
        strHtml += " </TR>\n";
        strHtml += "</TABLE>\n";
        
        // Without a start date only the form is printed, and no query runs.
        if (dateStart != null)  // always need a start date...
        {
            strHtml += "<TABLE BORDER=1>\n";
            strHtml += " <TR>\n";
            strHtml += "  <TH>Order ID</TH>\n";
            strHtml += "  <TH>Transmitted Date</TH>\n";
            strHtml += "  <TH>User ID</TH>\n";
            strHtml += "  <TH>Order Items</TH>\n";
            strHtml += "  <TH>Product Type</TH>\n";
            strHtml += "  <TH>Cost</TH>\n";
            strHtml += "  <TH>Shipping</TH>\n";
            strHtml += " </TR>\n";
            
            DateFormat fmtQuery = new SimpleDateFormat("yyyy-MM-dd");
            // Only yyyy-MM-dd text from the parsed dates reaches the SQL. The end bound is
            // optional, which leaves the range open-ended, and the bounds use plain literals
            // without the Oracle branch of onReviewOrders.
            String strQuery = "select * from PxOrder o where (o.SentTime >= '"+fmtQuery.format(dateStart)+" 00:00:00'";
            if (dateEnd != null)    // end date is optional
                strQuery += " and o.SentTime <= '"+fmtQuery.format(dateEnd)+" 23:59:59'";
            strQuery += ") order by o.SentTime";
            
            // Collect the IDs of the matching orders...
            PreparedStatement ps = m_cDb.prepareStatement(strQuery);
            Vector vOrders = new Vector();
            int iTotalOrder = 0;
            int iTotalShipping = 0;
            try
            {
                ResultSet rs = ps.executeQuery();
                try
                {
                    while (rs.next() == true)
                    {
                        String strOrderId = rs.getString("OrderID");
                        vOrders.addElement(strOrderId);
                    }
                }
                finally
                {
                    rs.close();
                    rs = null;
                }
            }
            finally
            {
                ps.close();
                ps = null;
            }
            
            // Iterate through the orders, adding a row to the table for each
            // album item in that order
            SimpleDateFormat fmtPretty = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm");
            // An order's first album item shares a row with the order columns; each further item
            // starts a new row with three empty cells.
            for (int i = 0; i < vOrders.size(); i++)
            {
                String strOrderId = (String) vOrders.elementAt(i);
                PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderId);
                
                strHtml += " <TR>\n";
                // The user ID is escaped as JavaScript for the link and as HTML for the cell; the
                // order ID is inserted as it is.
                strHtml += "  <TD><A HREF=\"javascript:ShowOrder('"+escapeJs(cOrder.m_strUserId)+"','"+strOrderId+"')\">"+strOrderId+"</A></TD>\n";
                strHtml += "  <TD>"+fmtPretty.format(cOrder.m_dateSent)+"</TD>\n";
                strHtml += "  <TD>"+escapeHtml(cOrder.m_strUserId)+"</TD>\n";
                
                Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderId);
                boolean bFirst = true;
                for (int j=0; j < vItems.size(); j++)
                {
                    PxOrderItem cItem = (PxOrderItem) vItems.elementAt(j);
                    if (cItem.m_strAlbumId == null || cItem.m_strAlbumId.length() == 0)
                        continue;
                    if (bFirst == false)
                        strHtml += " <TR>\n  <TD></TD>\n  <TD></TD>\n  <TD></TD>\n";
                    // The album status is fetched separately for every album item.
                    PxAlbumStatus cAlbumStatus = getAlbumStatus(cItem.m_strAlbumId, cOrder, cItem);

                    PxAlbumStatus.ShippingInfo cMatch = null;
                    // The order's shipping method is matched by name, ignoring case, against the
                    // album's shipping options.
                    for ( int k = 0; k < cAlbumStatus.m_vShippingInfo.size(); k++ )
                    {
                        PxAlbumStatus.ShippingInfo cShip = (PxAlbumStatus.ShippingInfo) cAlbumStatus.m_vShippingInfo.elementAt(k);
                        if (cShip.m_strMethod.compareToIgnoreCase(cOrder.getShippingMethod()) == 0)
                        {  
                            cMatch = cShip;                                
                            break;
                        }
                    }
                    // The fallback reads element 0, so an album status with no shipping entries
                    // cannot be reported.
                    if (cMatch == null)
                    {
                        // if unable to match, just use first shipping type
                        cMatch = (PxAlbumStatus.ShippingInfo)
                            cAlbumStatus.m_vShippingInfo.elementAt(0);
                    }
                    
                    // Cost and shipping are summed as integers and formatted only for display
                    // through PriceToString.
                    int iShipCost100 = cMatch.m_iShippingCost100;
                    
                    strHtml += "  <TD>"+cItem.getId()+"</TD>\n";
                    strHtml += "  <TD>"+cAlbumStatus.m_strProductType+"</TD>\n";
                    strHtml += "  <TD>"+PxOrderCalculator.PriceToString(cAlbumStatus.m_iTotalCost100)+"</TD>\n";
                    strHtml += "  <TD>"+PxOrderCalculator.PriceToString(iShipCost100)+"</TD>\n";
                    strHtml += " </TR>\n";
                    bFirst = false;
                    
                    iTotalOrder += cAlbumStatus.m_iTotalCost100;
                    iTotalShipping += iShipCost100;
                }
                
                // An order with no album items closes its row with four empty cells: 3 order cells
                // plus 4 fill the 7 header columns.
                if (bFirst == true)
                {
                    // No album items in this order
                    strHtml += "  <TD></TD>\n  <TD></TD>\n  <TD></TD>\n  <TD></TD>\n </TR>\n";
                }
            }
            
            // Display our column values, as summed up while creating the table
            strHtml += " <TR>\n";
            // The totals row has five empty cells, so the two totals fall under the Cost and
            // Shipping headers.
            strHtml += "  <TD></TD>\n";
            strHtml += "  <TD></TD>\n";
            strHtml += "  <TD></TD>\n";
            strHtml += "  <TD></TD>\n";
            strHtml += "  <TD></TD>\n";
            strHtml += "  <TD><B>"+PxOrderCalculator.PriceToString(iTotalOrder)+"</B></TD>\n";
            strHtml += "  <TD><B>"+PxOrderCalculator.PriceToString(iTotalShipping)+"</B></TD>\n";
            strHtml += " </TR>\n";
        }

        m_con.printString(strHtml);
    }
    
    /**
     * Each rule table's key and value strings go into paired metadata entries for the
     * PromotionEdit page.
     */
    private void ManagePromotions_Internal(PxPromotionManager cManager)
    throws Exception
    {
        PxPromotionManager.RuleTableContents cTax = cManager.getTaxTable();
        PxPromotionManager.RuleTableContents cPromo = cManager.getPromotionTable();
        PxPromotionManager.RuleTableContents cPrice = cManager.getAlbumPriceRulesTable();
        PxPromotionManager.RuleTableContents cShipping = cManager.getAlbumShippingRulesTable();
        
        m_stringUtil.SetMeta("TaxDescList", cTax.strKeys);
        m_stringUtil.SetMeta("TaxValueList", cTax.strValues);
        m_stringUtil.SetMeta("PromoDescList", cPromo.strKeys);
        m_stringUtil.SetMeta("PromoValueList", cPromo.strValues);
        m_stringUtil.SetMeta("PriceDescList", cPrice.strKeys);
        m_stringUtil.SetMeta("PriceValueList", cPrice.strValues);
        m_stringUtil.SetMeta("ShipDescList", cShipping.strKeys);
        m_stringUtil.SetMeta("ShipValueList", cShipping.strValues);
        
        String strFullPath = lookupPageFile("PromotionEdit", "PromotionEdit.htm");
        returnDocument(strFullPath);
    }
    
    public void onManagePromotions()
    throws Exception
    {
        // A new promotion manager is built on the shared connection for each request.
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
        ManagePromotions_Internal(cManager);
    }
    
    /**
     * A null input gives null, which string concatenation prints as "null". Example: Tom's <b>
     * becomes Tom&#39;s &lt;b&gt;.
     */
    static String escapeHtml(String str)
    {
        if (str == null)
            return null;
        // The initial capacity is only a size hint; escaped characters make the buffer grow past
        // it.
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    // For a JavaScript string in an HTML attribute: all but letters and digits as unicode escapes
    private static String escapeJs(String str)
    {
        StringBuffer sb = new StringBuffer();
        for (char c : str.toCharArray())
            sb.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString();
    }
    
    /**
     * An absent parameter leaves its key out, so the manager sees only the columns supplied; an
     * empty string is still stored.
     */
    private void addStrParamToHash(HashMap cQuery, String strKey)
    {
        String strValue = getStrParam(strKey);
        if (null != strValue)
            cQuery.put(strKey, strValue);
    }
    
    public void onUpdatePromotion()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);

        // Generate our type-corrected hash of updated columns
        HashMap cQuery = new HashMap();
        addStrParamToHash(cQuery, "PartnerCode");
        addStrParamToHash(cQuery, "PromotionCode");
        addStrParamToHash(cQuery, "PriceRulesID");
        addStrParamToHash(cQuery, "ShipRulesID");
        
        // A non-numeric UseCount makes the Integer constructor throw NumberFormatException.
        String strUseCount = getStrParam("UseCount");
        if (null != strUseCount && ! strUseCount.equals(""))
            cQuery.put("UseCount", new Integer(strUseCount));

        String strExpire = getStrParam("ExpireDate");
        if (null != strExpire && ! strExpire.equals(""))
        {
            // A failed parse leaves the shared position's index at 0, so each later format also
            // starts at the beginning. Example: "Jan 5, 24" matches the first format, and
            // "01/5/24" matches the second.
            ParsePosition cParsePos = new ParsePosition(0);
            SimpleDateFormat cDateFormat = new SimpleDateFormat("MMM d, yy");
            SimpleDateFormat cDateFormat2 = new SimpleDateFormat("MM/d/yy");
            SimpleDateFormat cDateFormat3 = new SimpleDateFormat("MM-d-yy");

            Date cExpire = cDateFormat.parse(strExpire, cParsePos);
            if (null == cExpire)
                cExpire = cDateFormat2.parse(strExpire, cParsePos);
            if (null == cExpire)
                cExpire = cDateFormat3.parse(strExpire, cParsePos);

            // ExpireDate must match one of the three formats, since cExpire is dereferenced here;
            // text after a matching prefix is ignored.
            cQuery.put("ExpireDate", new Timestamp(cExpire.getTime()));
        }
        
        cManager.updatePromotion(cQuery);
        returnBounce();
    }

    public void onDeletePromotion()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);

        String strPartnerCode = getStrParam("PartnerCode");
        String strPromotionCode = getStrParam("PromotionCode");
        // Both codes are required together, and a missing one throws before any deletion.
        if (null == strPartnerCode || null == strPromotionCode)
            throw new Exception("PartnerCode and PromotionCode are required paramters");
        
        cManager.deletePromotion(strPartnerCode, strPromotionCode);
        
        returnBounce();
    }
    
    public void onUpdateTaxRate()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
                
        HashMap cQuery = new HashMap();
        String strState = getStrParam("State");
        if (null != strState)
            cQuery.put("State", strState.toUpperCase());
        addStrParamToHash(cQuery, "TaxRate");
        
        cManager.updateTaxRate(cQuery);
        returnBounce();
    }
    
    public void onDeleteTaxRate()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
        
        String strState = getStrParam("State");
        // The state is passed as received, without the upper-casing that onUpdateTaxRate applies.
        if (null == strState)
            throw new Exception("State paramater is required");
        cManager.deleteTaxRate(strState);
        
        returnBounce();
    }
    
    public void onUpdatePriceRule()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
                
        HashMap cQuery = new HashMap();
        // All price fields are passed as the strings received; conversion is left to
        // updatePriceRule.
        addStrParamToHash(cQuery, "RuleID");
        addStrParamToHash(cQuery, "BasePrice");
        addStrParamToHash(cQuery, "BasePages");
        addStrParamToHash(cQuery, "AdditionalPagePrice");
        addStrParamToHash(cQuery, "LaminationPrice");
        addStrParamToHash(cQuery, "SlipCasePrice");
        addStrParamToHash(cQuery, "LeatherPrice");
        addStrParamToHash(cQuery, "AdditionalBookDiscount");
        
        cManager.updatePriceRule(cQuery);
        returnBounce();
    }
    
    public void onDeletePriceRule()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
        
        String strRuleId = getStrParam("RuleID");
        if (null == strRuleId)
            throw new Exception("RuleID paramater is required");
        cManager.deletePriceRule(strRuleId);
        
        returnBounce();
    }
    
    public void onUpdateShipRule()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);
                
        HashMap cQuery = new HashMap();
        // The ship rule fields are passed as strings, and absent ones are left out of the map.
        addStrParamToHash(cQuery, "RuleID");
        addStrParamToHash(cQuery, "ShippingMethod");
        addStrParamToHash(cQuery, "FirstBookPrice");
        addStrParamToHash(cQuery, "AdditionalBookPrice");
        
        cManager.updateShipRule(cQuery);
        returnBounce();
    }
    
    public void onDeleteShipRule()
    throws Exception
    {
        PxPromotionManager cManager = new PxPromotionManager(m_cDb);

        String strRuleId = getStrParam("RuleID");
        String strShipMethod = getStrParam("ShippingMethod");
        // Only RuleID is checked; a null ShippingMethod is passed on to deleteShipRule as it is.
        if (null == strRuleId)
            throw new Exception("RuleID and ShippingMethod paramaters are required");
        cManager.deleteShipRule(strRuleId, strShipMethod);
        
        returnBounce();
    }
    
    public void onOrderReprint()
    throws Exception
    {
        // The reprint form is shown only to admins, and the POST handler checks the role again.
        if (false == m_strUserRole.equals("admin"))
            throw new Exception ("Only users in the admin role are permitted to order reprints");
            
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
        {
            throw new Exception("Invalid (or missing) order ID");
        }
         
        // The order metadata fills in the reprint form.
        cOrder.SetMetaStrings(m_stringUtil);
        String strPath = lookupPageFile("OrderReprint", "OrderReprint.htm");
        returnDocument(strPath);
    }
    
    public void onPostOrderReprint()
    throws Exception
    {
        // The role is checked again, since the form request and the POST are separate requests.
        if (false == m_strUserRole.equals("admin"))
            throw new Exception ("Only users in the admin role are permitted to order reprints");
        
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
        {
            throw new Exception("Invalid (or missing) order ID");
        }

        String strCode = getStrParam("Code");
        // A null Code is rejected, but an empty one is accepted.
        if (strCode == null)
            throw new Exception("Missing Code parameter");
        
        // mark the order as a reprint and set its status back to 20
        cOrder.m_strComments = "REPRINT," + strCode;
        cOrder.m_iStatus = PxOrder.STAT_APPROVED;
        cOrder.update();
        
        // reset each item's status and tracking number, and record a status update
        Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
        if (vItems != null)
        {
            for (int i = 0; i < vItems.size(); i++)
            {
                PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
                // Each item returns to not-transmitted with no tracking number, so it goes through
                // transmission as new.
                cItem.m_iStatus = PxOrderItem.STAT_NOT_TRANSMITTED;
                cItem.m_strTrackingNumber = null;
                cItem.update();
                
                String strLabel = cItem.m_strFulfillerOrderId;
                if (strLabel == null)
                    strLabel = "";
                // Example: fulfiller ID ORD_17_F3 with Code X9 records the label "F3 (X9)"; a null
                // ID gives " (X9)".
                int iIdx = strLabel.lastIndexOf("_");
                if (iIdx != -1)
                    strLabel = strLabel.substring(iIdx+1);
                strLabel += " (" + strCode + ")";
                PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), PxOrderItem.STAT_REPRINT, strLabel);
            }
        }
        
        // The returned page refreshes the parent window after the reprint is posted.
        String strPath = lookupPageFile("RefreshParent", "RefreshParent.htm");
        returnDocument(strPath);
    }
    
    public void onModifyShipping()
            throws Exception
    {
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
        {
            throw new Exception("Invalid (or missing) order ID");
        }
         
        // The order metadata fills in the shipping form.
        cOrder.SetMetaStrings(m_stringUtil);
        String strPath = lookupPageFile("OrderUpdateShipping", "OrderUpdateShipping.htm");
        returnDocument(strPath);
    }
    
    public void onUpdateShipping()
            throws Exception
    {
        String strOrderID = getStrParam("ID");
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder)
        {
            throw new Exception("Invalid (or missing) order ID");
        }
        
        // bMethod notes a change of shipping method, and bInfo notes a change to any name, address
        // or contact field; UpdateShipInfo receives both.
        boolean bMethod = false;
        boolean bInfo = false;
        
        String strMethod = getStrParam("Method");
        // An absent parameter leaves its field unchanged, while an empty string replaces it; a
        // null stored value always counts as changed.
        if (strMethod != null)
        {
            if (! strMethod.equals(cOrder.m_strShippingMethod))
            {
                bMethod = true;
            }
            cOrder.m_strShippingMethod = strMethod;
        }
        String strFirst = getStrParam("First");
        if (strFirst != null)
        {
            if (! strFirst.equals(cOrder.m_strShipToFirstName))
            {
                bInfo = true;
            }
            cOrder.m_strShipToFirstName = strFirst;
        }
        String strMiddle = getStrParam("Middle");
        if (strMiddle != null)
        {
            if (! strMiddle.equals(cOrder.m_strShipToMiddleName))
            {
                bInfo = true;
            }
            cOrder.m_strShipToMiddleName = strMiddle;
        }
        String strLast = getStrParam("Last");
        if (strLast != null)
        {
            if (! strLast.equals(cOrder.m_strShipToLastName))
            {
                bInfo = true;
            }
            cOrder.m_strShipToLastName = strLast;
        }
        String strCompany = getStrParam("Company");
        if (strCompany != null)
        {
            if (! strCompany.equals(cOrder.m_strShipToCompany))
            {
                bInfo = true;
            }
            cOrder.m_strShipToCompany = strCompany;
        }
        String strAddress1 = getStrParam("Address1");
        if (strAddress1 != null)
        {
            if (! strAddress1.equals(cOrder.m_strShipToAddress1))
            {
                bInfo = true;
            }
            cOrder.m_strShipToAddress1 = strAddress1;
        }
        String strAddress2 = getStrParam("Address2");
        if (strAddress2 != null)
        {
            if (! strAddress2.equals(cOrder.m_strShipToAddress2))
            {
                bInfo = true;
            }
            cOrder.m_strShipToAddress2 = strAddress2;
        }
        String strCity = getStrParam("City");
        if (strCity != null)
        {
            if (! strCity.equals(cOrder.m_strShipToCity))
            {
                bInfo = true;
            }
            cOrder.m_strShipToCity = strCity;
        }
        String strState = getStrParam("State");
        if (strState != null)
        {
            if (! strState.equals(cOrder.m_strShipToState))
            {
                bInfo = true;
            }
            cOrder.m_strShipToState = strState;
        }
        String strZip = getStrParam("Zip");
        if (strZip != null)
        {
            if (! strZip.equals(cOrder.m_strShipToZip))
            {
                bInfo = true;
            }
            cOrder.m_strShipToZip = strZip;
        }
        String strCountry = getStrParam("Country");
        if (strCountry != null)
        {
            if (! strCountry.equals(cOrder.m_strShipToCountry))
            {
                bInfo = true;
            }
            cOrder.m_strShipToCountry = strCountry;
        }
        String strEmail = getStrParam("Email");
        if (strEmail != null)
        {
            if (! strEmail.equals(cOrder.m_strEmailAddress))
            {
                bInfo = true;
            }
            cOrder.m_strEmailAddress = strEmail;
        }
        String strPhone = getStrParam("Phone");
        if (strPhone != null)
        {
            if (! strPhone.equals(cOrder.m_strPhoneNumber))
            {
                bInfo = true;
            }
            cOrder.m_strPhoneNumber = strPhone;
        }
        
        // Run a basic check on the ship address
        if (false == PxDirect.validateShippingInfo(cOrder.m_strShipToCompany,
                                                   cOrder.m_strShipToAddress1,
                                                   cOrder.m_strShipToAddress2,
                                                   cOrder.m_strShipToCity,
                                                   cOrder.m_strShipToState,
                                                   cOrder.m_strShipToCountry,
                                                   cOrder.m_strShipToZip,
                                                   cOrder.m_strEmailAddress,
                                                   cOrder.m_strPhoneNumber))
        {
            // Validation runs after the in-memory fields change but before update, so an address
            // that fails saves nothing.
            throw new Exception("Invalid FedEx shipping address specified");
        }
        
        // The order is saved before UpdateShipInfo is called with the change flags.
        cOrder.update();
        m_cManager.UpdateShipInfo(cOrder, bMethod, bInfo);
        // The redirect reloads the order detail view for the same order.
        m_con.redirect("OrderAdmin.psp?Cmd=ShowOrderDetail&ID="+cOrder.getId());
        
    }
}
