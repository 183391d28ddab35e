/*
 * Keeps a timestamped status history for order items in the PxOrderItemStatus table, one row per
 * recorded change. The shorter addStatusUpdate overloads fill in the current time or an empty
 * comment and all end in the five-argument insert, which returns the matching object.
 * getOrderItemStatus reads an item's history oldest first.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDBEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class PxOrderItemStatus extends PxDBEntity
{
	protected String			m_strItemId;
	public int					m_iStatus;
	public Timestamp			m_tsUpdateTime;
	public String				m_strComment;

	/**
	 * Returns an empty Vector for an item with no history.
	 */
	public static Vector getOrderItemStatus(Connection con, String strOrderItemId) throws SQLException, Exception
	{
		Vector vItemStatus = new Vector();
		PreparedStatement stmt = con.prepareStatement("select ItemID,Status,UpdateTime,CommentText from PxOrderItemStatus where ItemID=? order by UpdateTime");
		try
		{
			stmt.setString(1, strOrderItemId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				while (rset.next())
					vItemStatus.addElement(new PxOrderItemStatus(con,rset));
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
		return vItemStatus;
	}

	public static PxOrderItemStatus addStatusUpdate(Connection con, String strOrderItemId, int iStatusCode, String strComment) throws SQLException, Exception
	{
		// Defaults the time to now; the overloads without a comment pass "".
		return addStatusUpdate(con, strOrderItemId, iStatusCode, new Timestamp(System.currentTimeMillis()), strComment);
	}

	public static PxOrderItemStatus addStatusUpdate(Connection con, String strOrderItemId, int iStatusCode) throws SQLException, Exception
	{
		return addStatusUpdate(con, strOrderItemId, iStatusCode, new Timestamp(System.currentTimeMillis()), "");
	}

	public static PxOrderItemStatus addStatusUpdate(Connection con, String strOrderItemId, int iStatusCode, Timestamp tsStatusTime) throws SQLException, Exception
	{
		return addStatusUpdate(con, strOrderItemId, iStatusCode, tsStatusTime, "");
	}
	
	public static PxOrderItemStatus addStatusUpdate(Connection con, String strOrderItemId, int iStatusCode, Timestamp tsStatusTime, String strComment) throws SQLException, Exception
	{
		PreparedStatement stmt = con.prepareStatement("insert into PxOrderItemStatus (ItemID,Status,UpdateTime,CommentText) " +
													  "values (?,?,?,?)");
		try
		{
			stmt.setString(1, strOrderItemId);
			stmt.setInt(2, iStatusCode);
			stmt.setTimestamp(3, tsStatusTime);
			stmt.setString(4, strComment);
			stmt.executeUpdate();
			// The returned object keeps the comment exactly as passed, while rows read back turn a
			// NULL comment into "".
			return new PxOrderItemStatus(con, strOrderItemId, iStatusCode, tsStatusTime, strComment);
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * Every entry that shares this item, status and time is removed together.
	 */
	public void delete() throws SQLException
	{
		// The table has no key: the item id, status and time pick this history entry.
		PreparedStatement stmt = m_con.prepareStatement("delete from PxOrderItemStatus where (ItemID=? and Status=? and UpdateTime=?)");
		try
		{
			stmt.setString(1, m_strItemId);
			stmt.setInt(2, m_iStatus);
			stmt.setTimestamp(3, m_tsUpdateTime);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	protected PxOrderItemStatus(Connection con, String strOrderItemId, int iStatusCode, Timestamp tsStatusTime, String strComment)
	{
		super(con);
		m_strItemId = strOrderItemId;
		m_iStatus = iStatusCode;
		m_tsUpdateTime = tsStatusTime;
		m_strComment = strComment;
	}
	
	protected PxOrderItemStatus(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strItemId = rset.getString("ItemID");
		m_iStatus = rset.getInt("Status");
		m_tsUpdateTime = rset.getTimestamp("UpdateTime");
		m_strComment = rset.getString("CommentText");
		// Null comments become "" so callers can use the text without a null check.
		if (null==m_strComment) m_strComment = "";
	}
}
