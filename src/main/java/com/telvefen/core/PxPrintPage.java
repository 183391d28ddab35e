package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A print page: the layout XML of one page (<!DOCTYPE PrintPage>, root PrintPageInfo) and the
 * layout folder it draws its fonts and art from. The pages of an album carry the album id as
 * RefID and are numbered from 0, the cover.
 */
public class PxPrintPage extends PxDBEntity
{
	private String		m_strPrintPageId;
	private String		m_strLayoutPath;
	private String		m_strLayoutXML;

	/**
	 * @return the page, or null when no row has this id
	 */
	public static PxPrintPage getPrintPageByPrintPageID(Connection con, String strPrintPageId) throws SQLException
	{
		PxPrintPage cPage = null;
		PreparedStatement stmt = con.prepareStatement("select PrintPageID,LayoutPath,LayoutXML from PxPrintPage where PrintPageID=?");
		try
		{
			stmt.setString(1, strPrintPageId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cPage = new PxPrintPage(con, rset);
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
		return cPage;
	}

	/**
	 * @return the pages of an album (or other owner) in page order, the cover first; an unknown
	 * id gives an empty vector
	 */
	public static Vector getPrintPagesByRefID(Connection con, String strRefId) throws SQLException
	{
		Vector vPages = new Vector();
		PreparedStatement stmt = con.prepareStatement("select PrintPageID,LayoutPath,LayoutXML from PxPrintPage where RefID=? order by PageNumber");
		try
		{
			stmt.setString(1, strRefId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				while (rset.next())
					vPages.addElement(new PxPrintPage(con, rset));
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

	public String getId()
	{
		return m_strPrintPageId;
	}

	/**
	 * @return the page's layout folder, relative to the "layouts" path area
	 */
	public String getLayoutPath()
	{
		return m_strLayoutPath;
	}

	public String getLayoutXML()
	{
		return m_strLayoutXML;
	}

	protected PxPrintPage(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strPrintPageId = rset.getString("PrintPageID");
		m_strLayoutPath = rset.getString("LayoutPath");
		m_strLayoutXML = rset.getString("LayoutXML");
	}
}
