package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A page layout. A print page's XML names its layout (PxPrintPageParser.m_strLayoutFile), and
 * the layout names the product it is made for.
 */
public class PxPrintLayout extends PxDBEntity
{
	public int			m_iProductId;

	/**
	 * @return the layout, or null when no row has this id
	 */
	public static PxPrintLayout getPrintLayoutByLayoutID(Connection con, int iLayoutId) throws SQLException
	{
		PxPrintLayout cLayout = null;
		PreparedStatement stmt = con.prepareStatement("select ProductID from PxPrintLayout where LayoutID=?");
		try
		{
			stmt.setInt(1, iLayoutId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cLayout = new PxPrintLayout(con, rset);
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
		return cLayout;
	}

	protected PxPrintLayout(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_iProductId = rset.getInt("ProductID");
	}
}
