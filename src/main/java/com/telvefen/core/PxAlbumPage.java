package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A page of an album: which print page stands at which place in the album. PxOrderManager reads
 * these only when its bUseAlbumPages is set; otherwise it takes the album's PxPrintPage rows.
 */
public class PxAlbumPage extends PxDBEntity
{
	public String		m_strPrintPageId;

	/**
	 * @return the album's pages in page order; an unknown id gives an empty vector
	 */
	public static Vector getAlbumPagesByAlbumID(Connection con, String strAlbumId) throws SQLException
	{
		Vector vPages = new Vector();
		PreparedStatement stmt = con.prepareStatement("select PrintPageID from PxAlbumPage where AlbumID=? order by PageNumber");
		try
		{
			stmt.setString(1, strAlbumId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				while (rset.next())
					vPages.addElement(new PxAlbumPage(con, rset));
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
		return vPages;
	}

	protected PxAlbumPage(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strPrintPageId = rset.getString("PrintPageID");
	}
}
