package com.telvefen.api;

import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * A site's handler for orders that an uploading client submits: it checks the user, says where
 * each uploaded image goes, takes the uploaded files in and fills the user's cart
 */
public interface JPxSubmitOrderHandler
{
	/**
	 * Where an image that the client uploads goes, and whether it is there already
	 */
	public static class ImageFileInfo
	{
		/** the file the image ends up in, where Telvefen reads it */
		public String m_strImagePath;
		/** the reference by which Telvefen names the image */
		public String m_strImageRef;
		/** the URL the client uploads the file to */
		public String m_strUploadUrl;
		/** the file an upload to m_strUploadUrl arrives in */
		public String m_strUploadFilePath;
		/** true when the image is there already, so the client need not upload it */
		public boolean m_bFileExists;
		/** extra data the handler hands to the upload, given back with the file */
		public String m_strUploadExtraInfo;
	}

	/**
	 * @param strInitParams the handler's initialization string (typically a properties file path)
	 */
	public void setContext(ServletContext servContext, String strInitParams, Properties cProps)
		throws Exception;

	/**
	 * @return true when the user's credentials are accepted
	 */
	public boolean authenticate(String session_id, String userName, String password)
		throws Exception;

	/**
	 * @param uFileSize the size of the file in bytes, or 0 if unknown
	 */
	public ImageFileInfo mapImageRefToFile(String session_id, String oorder_id, String userName,
			String imageRef, long uFileSize, String strDescription)
		throws Exception;

	/**
	 * Takes in a file the client has uploaded as mapImageRefToFile said
	 */
	public void handleUploadedFile(String session_id, String oorder_id, String userName,
			ImageFileInfo cImageInfo)
		throws Exception;

	/**
	 * @return the id of the cart the album was added to
	 */
	public String addAlbumToCart(String session_id, String user_id, String pass_code,
			String album_id, int quantity, int frame_id)
		throws Exception;

	/**
	 * Called when the user has finished the items of the cart
	 */
	public void finalizeCart(String session_id, String user_id, String pass_code, String cart_id)
		throws Exception;
}
