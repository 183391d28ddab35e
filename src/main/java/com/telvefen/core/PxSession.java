package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An image editing (or framing) session: the PxImage it edits
 */
public class PxSession extends PxDBEntity
{
	private String		m_strSessionId;
	private String		m_strImageId;
	private String		m_strImageURL;

	/**
	 * @return the session with its image's URL, or null when no row has this id
	 */
	public static PxSession getSessionBySessionId(Connection con, String strSessionId) throws SQLException
	{
		PxSession cSession = null;
		PreparedStatement stmt = con.prepareStatement("select s.SessionID,s.ImageID,i.ImageURL " +
													  "from PxSession s left join PxImage i on s.ImageID=i.ImageID " +
													  "where s.SessionID=?");
		try
		{
			stmt.setString(1, strSessionId);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cSession = new PxSession(con, rset);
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
		return cSession;
	}

	/**
	 * @return what the imaging engine needs of the session
	 */
	public PxImageSupport.SessionInfo getSessionInfo()
	{
		PxImageSupport.SessionInfo cInfo = new PxImageSupport.SessionInfo();
		cInfo.m_strSessionId = m_strSessionId;
		cInfo.m_strImageId = m_strImageId;
		cInfo.m_strImageURL = m_strImageURL;
		return cInfo;
	}

	protected PxSession(Connection con, ResultSet rset) throws SQLException
	{
		super(con);
		m_strSessionId = rset.getString("SessionID");
		m_strImageId = rset.getString("ImageID");
		m_strImageURL = rset.getString("ImageURL");
	}
}
