package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A product the site sells: its category (ALBUM, CALNDR, CARD, FRAME, ...), its printed size in
 * inches, the resolution it is rendered at, and the fulfiller that prints it.
 */
public class PxPrintProduct extends PxDBEntity
{
	protected int		m_iProductId;
	public String		m_strProductCode;
	public String		m_strProductCategory;
	public String		m_strDescription;
	public double		m_fPrintWidth;
	public double		m_fPrintHeight;
	/** pixels per inch of the rendered page */
	public int			m_iMinResolution;
	/** non-zero when a page of the other orientation may be turned to fit */
	public int			m_iCanRotate;
	public double		m_fSuggestedPrice;
	/** PDF, else the page is rendered as JPEG */
	public String		m_strRenderFormat;
	/** names the fulfiller: telvefen.site.fulfiller.<name> */
	public String		m_strPrintFulfiller;

	/**
	 * @return the product, or null when no row has this id
	 */
	public static PxPrintProduct getPrintProductByPrintProductID(Connection con, int iProductId) throws SQLException
	{
		PxPrintProduct cProduct = null;
		PreparedStatement stmt = con.prepareStatement("select * from PxPrintProduct where ProductID=?");
		try
		{
			stmt.setInt(1, iProductId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cProduct = new PxPrintProduct(con, rset);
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
		return cProduct;
	}

	public int getId()
	{
		return m_iProductId;
	}

	protected PxPrintProduct(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_iProductId = rset.getInt("ProductID");
		m_strProductCode = rset.getString("ProductCode");
		m_strProductCategory = rset.getString("ProductCategory");
		m_strDescription = rset.getString("Description");
		m_fPrintWidth = rset.getDouble("PrintWidth");
		m_fPrintHeight = rset.getDouble("PrintHeight");
		m_iMinResolution = rset.getInt("MinResolution");
		m_iCanRotate = rset.getInt("CanRotate");
		m_fSuggestedPrice = rset.getDouble("SuggestedPrice");
		m_strRenderFormat = rset.getString("RenderFormat");
		m_strPrintFulfiller = rset.getString("PrintFulfiller");
	}
}
