package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An album, calendar or card made on the core server: its owner (a PxUser id), its product and
 * its binding options. Its pages are the PxPrintPage rows whose RefID is the album id.
 */
public class PxAlbum extends PxDBEntity
{
	private String		m_strAlbumId;
	/** the PxUser id of the owner, as a decimal string */
	public String		m_strUserID;
	public int			m_iProductID;
	/** "Soft" for a soft cover */
	public String		m_strCoverType;
	/** the slip case, or for cards the package */
	public int			m_iSlipCase;

	/**
	 * @return the album, or null when no row has this id
	 */
	public static PxAlbum getAlbumByAlbumID(Connection con, String strAlbumId) throws SQLException
	{
		PxAlbum cAlbum = null;
		PreparedStatement stmt = con.prepareStatement("select AlbumID,UserID,ProductID,CoverType,SlipCase from PxAlbum where AlbumID=?");
		try
		{
			stmt.setString(1, strAlbumId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cAlbum = new PxAlbum(con, rset);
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
		return cAlbum;
	}

	/**
	 * Write every field back to the album's row
	 */
	public void update() throws SQLException
	{
		PreparedStatement stmt = m_con.prepareStatement("update PxAlbum set UserID=?,ProductID=?,CoverType=?,SlipCase=? where AlbumID=?");
		try
		{
			stmt.setString(1, m_strUserID);
			stmt.setInt(2, m_iProductID);
			stmt.setString(3, m_strCoverType);
			stmt.setInt(4, m_iSlipCase);
			stmt.setString(5, m_strAlbumId);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	public String getId()
	{
		return m_strAlbumId;
	}

	protected PxAlbum(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strAlbumId = rset.getString("AlbumID");
		m_strUserID = rset.getString("UserID");
		m_iProductID = rset.getInt("ProductID");
		m_strCoverType = rset.getString("CoverType");
		m_iSlipCase = rset.getInt("SlipCase");
	}
}
