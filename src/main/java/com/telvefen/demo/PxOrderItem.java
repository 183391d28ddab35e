/*
 * Stores order line items in the PxOrderItem table and loads them back as objects. Each of the
 * four static new*Item factories passes a private creator to PxDBEntity.nextId. The creator makes
 * and checks candidate IDs, and its createId inserts a row that fills exactly one source column:
 * print page, frame session, album or image reference. The factory then reads the built object
 * through getOrderItem. Lookups turn result rows into objects through the ResultSet constructor.
 * update and delete write back by ItemID through the base-class connection, so changes to the
 * public fields stay in memory until update runs.
 */
package com.telvefen.demo;

import com.telvefen.api.JPxOrderItem;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxStringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

public class PxOrderItem extends PxDBEntity implements JPxOrderItem
{
	/**
	 * Status codes are written to the Status column as plain ints. Every new item starts at
	 * STAT_NOT_TRANSMITTED, both in the inserted row and in the in-memory constructor, and
	 * STAT_FAILED is the only negative value.
	 */
	public static final int	STAT_FAILED = -10;
	public static final int	STAT_NOT_TRANSMITTED = 0;
	public static final int	STAT_REPRINT = 4;
	public static final int	STAT_RENDERED = 5;
	public static final int	STAT_TRANSMITTED = 10;
	public static final int	STAT_RECEIVED = 20;
	public static final int	STAT_RELEASED_PRESS = 30;
	public static final int	STAT_PRINTED = 40;
	public static final int	STAT_BOUND = 50;
	public static final int	STAT_SHIPPED = 60;

	/**
	 * Row key, set once by a constructor and used as the WHERE value of update and delete, so it
	 * has no setter and is exposed only through getId.
	 */
	protected String			m_strItemId;
	public String				m_strOrderId;
	public int					m_iStatus;

	public int					m_iProductId;
	public String				m_strPrintPageId;
	public String				m_strFrameSessionId;
	public String				m_strAlbumId;
	public String				m_strImageRef;
	public String				m_strFulfillerOrderId;
	public String				m_strFulfillerPrinter;
	public String				m_strTrackingNumber;
	public String				m_strShipper;
	public String				m_strPartnerOrderItemId;
	public int					m_iQuantity;
	/**
	 * Price as stored in the Price column; factories always insert 0, and setPrice changes only
	 * this field until update writes it.
	 */
	public int					m_iPrice100;

	/**
	 * Filled on the first getProduct call and not refreshed if m_iProductId is changed later.
	 */
	protected PxPrintProduct	m_cProduct;

	//---
	// PUBLIC STATIC MEMBERS
	//---
	public static boolean exists(Connection con, String strOrderItemId) throws SQLException
	{
		// Existence check on the ItemID column, which the creators also use to test candidate IDs.
		return PxDBEntity.exists(con,"PxOrderItem", "ItemID", strOrderItemId);
	}
	
	/**
	 * Shared part of the four creators: it keeps the order ID, produces candidate IDs and checks
	 * them against the table, while each subclass's createId does the insert and stores the built
	 * object in m_cOrderItem.
	 */
	private static abstract class OrderItemCreator extends HashedIdentityCreator
	{
		protected String m_strOrderId;
		protected Timestamp m_ts;
		protected PxOrderItem m_cOrderItem;
		
		public OrderItemCreator(String strOrderId)
		{
			m_strOrderId = strOrderId;
		}
		public PxOrderItem getOrderItem()
		{
	        // Null until createId has run, so the factories read it only after nextId returns.
	        return m_cOrderItem;
		}
		@Override
		public boolean exists(Connection con, String strId) throws SQLException
		{
	        return PxOrderItem.exists(con, strId);
		}
		@Override
		public String genId(String strTry)
		{
			// A fresh timestamp per call makes candidates for the same order and try string
			// differ; the stored time is not read anywhere else in this class.
			m_ts = new Timestamp(System.currentTimeMillis());
			// The key is hashed from order ID, timestamp text and try string, with 12 passed as
			// the length argument.
			return PxCrypto.GenHashKey(m_strOrderId+m_ts.toString()+strTry, 12);
		}
	}
	private static class PrintOrderItemCreator extends OrderItemCreator
	{
		private String m_strPrintPageId;
		private int m_iProductId;
		public PrintOrderItemCreator(String strOrderId, String strPrintPageId, int iProductId)
		{
			super(strOrderId);
			m_strPrintPageId = strPrintPageId;
			m_iProductId = iProductId;
		}
		@Override
		public void createId(Connection con, String strId) throws Exception
		{
			// Only the print-page source column is set; SessionID, AlbumID and ImageRef take their
			// column defaults.
			PreparedStatement stmt = con.prepareStatement("insert into PxOrderItem (ItemID,OrderID,PrintPageID,ProductID,Status,Quantity,Price) values (?,?,?,?,?,?,?)");
			try
			{
				stmt.setString(1, strId);
				stmt.setString(2, m_strOrderId);
				stmt.setString(3, m_strPrintPageId);
				stmt.setInt(4, m_iProductId);
				stmt.setInt(5, STAT_NOT_TRANSMITTED);
				// Single prints always start with quantity 1 and price 0; the price is filled
				// later through setPrice and update.
				stmt.setInt(6, 1);
				stmt.setInt(7, 0);
				stmt.executeUpdate();
				// The object mirrors the row just inserted, with the other three source references
				// null.
				m_cOrderItem = new PxOrderItem(con, strId, m_strOrderId, m_strPrintPageId, null, null, null, m_iProductId, 1, 0);
			}
			finally
			{
				stmt.close();
			}

		}
	}
	/**
	 * The returned item's row has already been inserted through con.
	 */
	public static PxOrderItem newPrintItem(Connection con, String strOrderId, String strPrintPageId, int iProductId) throws SQLException, Exception
	{
		OrderItemCreator ic = new PrintOrderItemCreator(strOrderId, strPrintPageId, iProductId);
		PxDBEntity.nextId(con, "PxOrderItem", ic);
		return ic.getOrderItem();
	}

	private static class FramedPrintOrderItemCreator extends OrderItemCreator
	{
		private String m_strFrameSessionId;
		private int m_iProductId;
		public FramedPrintOrderItemCreator(String strOrderId, String strFrameSessionId, int iProductId)
		{
			super(strOrderId);
			m_strFrameSessionId = strFrameSessionId;
			m_iProductId = iProductId;
		}
		@Override
		public void createId(Connection con, String strId) throws Exception
		{
			// Same flow as the print creator, but the frame session ID goes into the SessionID
			// column.
			PreparedStatement stmt = con.prepareStatement("insert into PxOrderItem (ItemID,OrderID,SessionID,ProductID,Status,Quantity,Price) values (?,?,?,?,?,?,?)");
			try
			{
				stmt.setString(1, strId);
				stmt.setString(2, m_strOrderId);
				stmt.setString(3, m_strFrameSessionId);
				stmt.setInt(4, m_iProductId);
				stmt.setInt(5, STAT_NOT_TRANSMITTED);
				stmt.setInt(6, 1);
				stmt.setInt(7, 0);
				stmt.executeUpdate();
				m_cOrderItem = new PxOrderItem(con,strId, m_strOrderId, null, m_strFrameSessionId, null, null, m_iProductId, 1, 0);
			}
			finally
			{
				stmt.close();
			}
		}
		
	}
	public static PxOrderItem newFramedPrintItem(Connection con, String strOrderId, String strFrameSessionId, int iProductId) throws SQLException, Exception
	{
		OrderItemCreator ic = new FramedPrintOrderItemCreator(strOrderId, strFrameSessionId, iProductId);
		PxDBEntity.nextId(con, "PxOrderItem", ic);
		return ic.getOrderItem();
	}

	private static class AlbumOrderItemCreator extends OrderItemCreator
	{
		private String m_strAlbumId;
		private int m_iQuantity;
		private int m_iProductID;
		public AlbumOrderItemCreator(String strOrderId, String strAlbumId, int iQuantity, int iProductID)
		{
			super(strOrderId);
			m_strAlbumId = strAlbumId;
			m_iQuantity = iQuantity;
			m_iProductID = iProductID;
		}
		@Override
		public void createId(Connection con, String strId) throws Exception
		{
			// Album items take their quantity from the caller instead of the fixed 1 used for
			// prints.
			PreparedStatement stmt = con.prepareStatement("insert into PxOrderItem (ItemID,OrderID,AlbumID,ProductID,Status,Quantity,Price) values (?,?,?,?,?,?,?)");
			try
			{
				stmt.setString(1, strId);
				stmt.setString(2, m_strOrderId);
				stmt.setString(3, m_strAlbumId);
				stmt.setInt(4, m_iProductID);
				stmt.setInt(5, STAT_NOT_TRANSMITTED);
				stmt.setInt(6, m_iQuantity);
				stmt.setInt(7, 0);
				stmt.executeUpdate();
				m_cOrderItem = new PxOrderItem(con,strId, m_strOrderId, null, null, m_strAlbumId, null, m_iProductID, m_iQuantity, 0);
			}
			finally
			{
				stmt.close();
			}
		}
		
	}
	public static PxOrderItem newAlbumItem(Connection con, String strOrderId, String strAlbumid, int iQuantity, int iProductId) throws SQLException, Exception
	{
		OrderItemCreator ic = new AlbumOrderItemCreator(strOrderId, strAlbumid, iQuantity, iProductId);
		PxDBEntity.nextId(con, "PxOrderItem", ic);
		return ic.getOrderItem();
	}
	public static class ImageOrderItemCreator extends OrderItemCreator
	{
		private String m_strImageRef;
		private int m_iQuantity;
		private int m_iProductID;
		public ImageOrderItemCreator(String strOrderId, String strImageRef, int iQuantity, int iProductID)
		{
			super(strOrderId);
			m_strImageRef = strImageRef;
			m_iQuantity = iQuantity;
			m_iProductID = iProductID;
		}
		@Override
		public void createId(Connection con, String strId) throws Exception
		{
			// Image items store the reference in ImageRef, with a caller-supplied quantity and
			// price 0.
			PreparedStatement stmt = con.prepareStatement("insert into PxOrderItem (ItemID,OrderID,ImageRef,ProductID,Status,Quantity,Price) values (?,?,?,?,?,?,?)");
			try
			{
				stmt.setString(1, strId);
				stmt.setString(2, m_strOrderId);
				stmt.setString(3, m_strImageRef);
				stmt.setInt(4, m_iProductID);
				stmt.setInt(5, STAT_NOT_TRANSMITTED);
				stmt.setInt(6, m_iQuantity);
				stmt.setInt(7, 0);
				stmt.executeUpdate();
				m_cOrderItem = new PxOrderItem(con,strId,m_strOrderId, null, null, null, m_strImageRef, m_iProductID, m_iQuantity, 0);
			}
			finally
			{
				stmt.close();
			}
		}
		
	}
	/**
	 * iPriceProductId is stored as the item's ProductID.
	 */
	public static PxOrderItem newImageItem(Connection con, String strOrderId, String strImageRef, int iQuantity, int iPriceProductId) throws SQLException, Exception
	{
		OrderItemCreator ic = new ImageOrderItemCreator(strOrderId, strImageRef, iQuantity, iPriceProductId);
		PxDBEntity.nextId(con, "PxOrderItem", ic);
		return ic.getOrderItem();
	}
	/**
	 * Returns null when no row has the ID, and throws if a second row matches.
	 */
	public static PxOrderItem getItemByID(Connection con, String strId) throws SQLException, Exception
	{
		PxOrderItem cOrderItem = null;
		PreparedStatement stmt = con.prepareStatement("select ItemID,OrderID,PrintPageID,SessionID,AlbumID,ImageRef,ProductID,FulfillerOrderId,Status,Price,Quantity,FulfillerPrinter,TrackingNumber,Shipper,PartnerOrderItemId from PxOrderItem where ItemID=?");
		try
		{
			stmt.setString(1, strId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
				{
					cOrderItem = new PxOrderItem(con,rset);
					// A second row means ItemID is not unique in the table; the finally blocks
					// still close the result set and statement when this throws.
					if (rset.next())
						throw new Exception("Order item not uniquely identified by ID "+strId);
				}
			}
			finally
			{
				rset.close();
			}
		}
		finally
		{
			stmt.close();
		}
		return cOrderItem;
	}
	public static Vector getItemsByOrderID(Connection con, String strOrderId) throws SQLException
	{
		ResultSet rset = null;
		// select * works here because the row constructor reads columns by name; results come back
		// in ItemID order.
		PreparedStatement stmt = con.prepareStatement("select * from PxOrderItem where OrderID=? order by ItemID");
		try
		{
			stmt.setString(1, strOrderId);
			rset = stmt.executeQuery();
			Vector		vItems = new Vector();
			try
			{
				while (rset.next())
					vItems.addElement(new PxOrderItem(con,rset));
			}
			finally
			{
				rset.close();
			}
			return vItems;
		}
		finally
		{
			stmt.close();
		}
	}
	
	public static Vector getItemsByAlbumID(Connection con, String strAlbumId) throws SQLException
	{
		ResultSet rset = null;
		// Unlike the other list lookups there is no order by, so row order is whatever the
		// database returns.
		PreparedStatement stmt = con.prepareStatement("select * from PxOrderItem where AlbumID=?");
		try
		{
			stmt.setString(1, strAlbumId);
			rset = stmt.executeQuery();
			Vector		vItems = new Vector();
			try
			{
				while (rset.next())
					vItems.addElement(new PxOrderItem(con,rset));
			}
			finally
			{
				rset.close();
			}
			return vItems;
		}
		finally
		{
			stmt.close();
		}
	}
	/**
	 * Like the other list lookups, returns an empty Vector rather than null when nothing matches.
	 */
	public static Vector getItemsByFulfillerOrderID(Connection con, String strFulfillerOrderid) throws SQLException
	{
		ResultSet rset = null;
		PreparedStatement stmt = con.prepareStatement("select ItemID,OrderID,PrintPageID,SessionID,AlbumID,ImageRef,ProductID,FulfillerOrderId,Status,Price,Quantity,FulfillerPrinter,TrackingNumber,Shipper,PartnerOrderItemId from PxOrderItem where FulfillerOrderId=? order by ItemID");
		try
		{
			stmt.setString(1, strFulfillerOrderid);
			rset = stmt.executeQuery();
			Vector		vItems = new Vector();
			try
			{
				while (rset.next())
					vItems.addElement(new PxOrderItem(con,rset));
			}
			finally
			{
				rset.close();
			}
			return vItems;
		}
		finally
		{
			stmt.close();
		}
	}
	public static Vector getItemsByPartnerOrderItemID(Connection con, String strPartnerOrderItemID) throws SQLException
	{
		ResultSet rset = null;
		PreparedStatement stmt = con.prepareStatement("select ItemID,OrderID,PrintPageID,SessionID,AlbumID,ImageRef,ProductID,FulfillerOrderId,Status,Price,Quantity,FulfillerPrinter,TrackingNumber,Shipper,PartnerOrderItemId from PxOrderItem where PartnerOrderItemId=? order by ItemID");
		try
		{
			stmt.setString(1, strPartnerOrderItemID);
			rset = stmt.executeQuery();
			Vector		vItems = new Vector();
			try
			{
				while (rset.next())
					vItems.addElement(new PxOrderItem(con,rset));
			}
			finally
			{
				rset.close();
			}
			return vItems;
		}
		finally
		{
			stmt.close();
		}
	}
	//---
	// PUBLIC MEMBERS
	//---
	public void update() throws SQLException
	{
		// Writes every column except ItemID from the public fields, so each stored value is
		// overwritten with the in-memory one even if that field was never changed.
		PreparedStatement stmt = m_con.prepareStatement("update PxOrderItem set OrderID=?,PrintPageID=?,SessionID=?,AlbumID=?,ImageRef=?,ProductID=?,FulfillerOrderId=?,Status=?,Quantity=?,Price=?,FulfillerPrinter=?,TrackingNumber=?,Shipper=?,PartnerOrderItemId=? where ItemID=?");
		try
		{
			stmt.setString(1, m_strOrderId);
			// For the four source references, null and the empty string are both stored as SQL
			// NULL; for example m_strAlbumId = "" writes NULL into AlbumID.
			if (null != m_strPrintPageId && 0 != m_strPrintPageId.compareTo("")) 	stmt.setString(2, m_strPrintPageId);
			else 																	stmt.setNull(2, Types.VARCHAR);
			if (null != m_strFrameSessionId && 0 != m_strFrameSessionId.compareTo("")) 	stmt.setString(3, m_strFrameSessionId);
			else 																		stmt.setNull(3, Types.VARCHAR);
			if (null != m_strAlbumId && 0 != m_strAlbumId.compareTo("")) 	stmt.setString(4, m_strAlbumId);
			else 														stmt.setNull(4, Types.VARCHAR);
			if (null != m_strImageRef && 0 != m_strImageRef.compareTo("")) 	stmt.setString(5, m_strImageRef);
			else 														stmt.setNull(5, Types.VARCHAR);
			// Product 0 is written as NULL, and the row constructor reads NULL back as 0 through
			// getInt, so the value survives a round trip.
			if (0 == m_iProductId)										stmt.setNull(6, Types.INTEGER);
			else 														stmt.setInt(6, m_iProductId);
			// The fulfiller, printer, tracking, shipper and partner fields are only null-checked,
			// so an empty string is written as is. A new item's partner ID of "" therefore lands
			// in the row as "", not NULL.
			if (null != m_strFulfillerOrderId)								stmt.setString(7, m_strFulfillerOrderId);
			else															stmt.setNull(7, Types.VARCHAR);
			stmt.setInt(8, m_iStatus);
			stmt.setInt(9, m_iQuantity);
			stmt.setInt(10, m_iPrice100);
			if (null != m_strFulfillerPrinter) 								stmt.setString(11, m_strFulfillerPrinter);
			else 															stmt.setNull(11, Types.VARCHAR);
			if (null != m_strTrackingNumber) 								stmt.setString(12, m_strTrackingNumber);
			else 															stmt.setNull(12, Types.VARCHAR);
			if (null != m_strShipper) 										stmt.setString(13, m_strShipper);
			else 															stmt.setNull(13, Types.VARCHAR);
			if (null != m_strPartnerOrderItemId) 							stmt.setString(14, m_strPartnerOrderItemId);
			else 															stmt.setNull(14, Types.VARCHAR);
			stmt.setString(15, m_strItemId);
			// The update count is not checked, so a missing row changes nothing and raises no
			// error.
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
	public void delete() throws SQLException
	{
		// Removes only the item row; its history in PxOrderItemStatus is not touched here.
		PreparedStatement stmt = m_con.prepareStatement("delete from PxOrderItem where ItemID=?");
		try
		{
			stmt.setString(1, m_strItemId);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
	//---
	// ACCESSORS
	//---

	public String getId() { return m_strItemId; }

	public PxPrintProduct getProduct() throws Exception
	{
		// If the lookup returns null, nothing is cached and the next call queries again.
		if (null == m_cProduct) m_cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_con, m_iProductId);
		return m_cProduct;
	}
	//--
	// update a set of selected string fields with data from this Order Item object, using the
	// facilities of the passed PxStringUtil instance.
	public void SetMetaStrings(PxStringUtil cStringUtil) throws Exception
    {
		// A missing product or fulfiller order ID becomes "", so every meta key is always set.
		PxPrintProduct Product = getProduct();
		if (null != Product) 											cStringUtil.SetMeta("Description", 				Product.m_strDescription);
		else															cStringUtil.SetMeta("Description", 				"");
		if(null != m_strFulfillerOrderId)								cStringUtil.SetMeta("FulfillerOrderID", 		m_strFulfillerOrderId);
		else															cStringUtil.SetMeta("FulfillerOrderID", 		"");
		cStringUtil.SetMeta("OrderItemID",		""+m_strItemId);
		cStringUtil.SetMeta("ItemQty",			Integer.toString(m_iQuantity));
		// The price goes through PxOrderCalculator.PriceToString, while the quantity uses plain
		// Integer.toString.
		cStringUtil.SetMeta("ItemPrice",		PxOrderCalculator.PriceToString(m_iPrice100));
    }

	/**
	 * Used by the creators: the fulfiller, printer, tracking and shipper fields start null, the
	 * partner item ID starts as "", and the status is always STAT_NOT_TRANSMITTED.
	 */
	protected PxOrderItem(Connection con, String strItemId, String strOrderId, String strPrintPageId, String strSessionId, 
			String strAlbumId, String strImageRef, int iProductId, int iQuantity, int iPrice100)
	{
		super(con);
		m_strItemId = strItemId;
		m_strOrderId = strOrderId;
		m_strPrintPageId =  strPrintPageId;
		m_strFrameSessionId =  strSessionId;
		m_strAlbumId = strAlbumId;
		m_strImageRef = strImageRef;
		m_iProductId = iProductId;
		m_strFulfillerOrderId = null;
		m_strFulfillerPrinter = null;
		m_strTrackingNumber = null;
		m_strShipper = null;
		m_strPartnerOrderItemId = "";
		m_iStatus = STAT_NOT_TRANSMITTED;
		m_iQuantity = iQuantity;
		m_iPrice100 = iPrice100;
	}
	
	/**
	 * Reads columns by name, so every query feeding it must select all fifteen named columns. SQL
	 * NULL in ProductID, Status, Price or Quantity becomes 0.
	 */
	protected PxOrderItem(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strItemId = rset.getString("ItemID");
		m_strOrderId = rset.getString("OrderID");
		m_strPrintPageId = rset.getString("PrintPageID");
		m_strFrameSessionId = rset.getString("SessionID");
		m_strAlbumId = rset.getString("AlbumID");
		m_strImageRef = rset.getString("ImageRef");
		m_iProductId = rset.getInt("ProductID");
		m_strFulfillerOrderId = rset.getString("FulfillerOrderId");
		m_iStatus = rset.getInt("Status");
		m_iPrice100 = rset.getInt("Price");
		m_iQuantity = rset.getInt("Quantity");
		m_strFulfillerPrinter = rset.getString("FulfillerPrinter");
		m_strTrackingNumber = rset.getString("TrackingNumber");
		m_strShipper = rset.getString("Shipper");
		m_strPartnerOrderItemId = rset.getString("PartnerOrderItemId");
	}
	public int getQuantity() {
		return this.m_iQuantity;
	}
	
	public int getPrice() {
		return this.m_iPrice100;
	}
	/**
	 * Builds the options from quantity, product ID and an item name chosen from the first
	 * non-empty source reference.
	 */
	public Properties getOptions() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("Quantity",  Integer.toString ( this.m_iQuantity ) );
		String itemName = "UNKNOWN";
		// The checks run album, frame session, print page, then image reference, so an item with
		// both an album and a print page is named ALBUM. Only album items add AlbumId, and an item
		// with no source is UNKNOWN.
		if ((this.m_strAlbumId != null && !this.m_strAlbumId.equals(""))) {
			properties.setProperty("AlbumId",  this.m_strAlbumId );
			itemName = "ALBUM";
		}
		else if ((null != this.m_strFrameSessionId	&& !this.m_strFrameSessionId.equals("")))
			itemName = "FramedPrint";
		else if ((null != this.m_strPrintPageId	&& !this.m_strPrintPageId.equals("")))
			itemName = "Print";
		else if ((null != this.m_strImageRef && !this.m_strImageRef.equals(""))) {
			// Image items share the "Print" name with print-page items.
			itemName = "Print";
		}
		
		properties.setProperty("ItemName",  itemName );
		properties.setProperty("ProductID",  Integer.toString ( this.m_iProductId ) );
		return properties;
	}
	/**
	 * Changes the price in memory only; update must run to store it.
	 */
	public void setPrice(int iPrice100) {
		this.m_iPrice100 = iPrice100;
		
	}
}
