package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user of the core server. It stands for a user of a partner site: m_strPartnerUserID is the
 * partner's own user ID (for this site, a PxImageSiteUser's user ID).
 */
public class PxUser extends PxDBEntity
{
	public String		m_strPartnerUserID;

	/**
	 * @return the user, or null when no row has this id
	 */
	public static PxUser getUserByUserId(Connection con, int iUserId) throws SQLException
	{
		PxUser cUser = null;
		PreparedStatement stmt = con.prepareStatement("select PartnerUserID from PxUser where UserID=?");
		try
		{
			stmt.setInt(1, iUserId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cUser = new PxUser(con, rset);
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
		return cUser;
	}

	protected PxUser(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strPartnerUserID = rset.getString("PartnerUserID");
	}
}
