package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * An image the imaging engine has met, by its URL. Sessions and print pages refer to it by id.
 */
public class PxImage extends PxDBEntity
{
	private String		m_strImageId;

	/**
	 * Supplies nextId with the id proposal, the collision check and the insert for one new image
	 */
	private static class ImageCreator extends PxDBEntity.HashedIdentityCreator
	{
		private String		m_strURL;
		private PxImage		m_cImage;

		public ImageCreator(String strURL)
		{
			m_strURL = strURL;
		}

		public PxImage getImage()
		{
			return m_cImage;
		}

		@Override
		public boolean exists(Connection con, String strId) throws SQLException
		{
			return PxDBEntity.exists(con, "PxImage", "ImageID", strId);
		}

		@Override
		public String genId(String strSalt)
		{
			// The time and the salt make each try hash a different input
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			return PxCrypto.GenHashKey(m_strURL + ts.toString() + strSalt, 12);
		}

		@Override
		public void createId(Connection con, String strId) throws Exception
		{
			PreparedStatement stmt = con.prepareStatement("insert into PxImage (ImageID,ImageURL) values (?,?)");
			try
			{
				stmt.setString(1, strId);
				stmt.setString(2, m_strURL);
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
			m_cImage = new PxImage(con, strId);
		}
	}

	/**
	 * @return the image with this URL, or null when there is none
	 */
	public static PxImage getImageByURL(Connection con, String strURL) throws SQLException
	{
		PxImage cImage = null;
		PreparedStatement stmt = con.prepareStatement("select ImageID from PxImage where ImageURL=?");
		try
		{
			stmt.setString(1, strURL);
			ResultSet rset = stmt.executeQuery();
			try
			{
				if (rset.next())
					cImage = new PxImage(con, rset.getString("ImageID"));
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
		return cImage;
	}

	/**
	 * Add an image for the URL, under a new hashed id
	 */
	public static PxImage newImage(Connection con, String strURL) throws Exception
	{
		ImageCreator cCreator = new ImageCreator(strURL);
		nextId(con, "PxImage", cCreator);
		return cCreator.getImage();
	}

	public String getId()
	{
		return m_strImageId;
	}

	protected PxImage(Connection con, String strImageId)
	{
		super(con);
		m_strImageId = strImageId;
	}
}
