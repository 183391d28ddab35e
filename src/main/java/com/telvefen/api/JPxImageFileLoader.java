package com.telvefen.api;

/**
 * Loads the images the imaging engine asks for by URL (a site's own image store)
 */
public interface JPxImageFileLoader
{
	/**
	 * The bytes of a loaded image file
	 */
	public static class ImageFile
	{
		public byte abyBuffer[];
		/** true when the bytes came from the loader's cache */
		public boolean bUsedCache;
	}

	/**
	 * What a loader knows about an image without loading it
	 */
	public static class ImageFileInfo
	{
		// no member of it is read by the site yet: a loader may answer null
	}

	/**
	 * @param strParms the loader's initialization string (its properties file)
	 */
	public int Initialize(String strParms) throws Exception;

	/**
	 * @return true when this loader is to load the URL
	 */
	public boolean IsValidURL(String strURL, String strSession, String strAlbum) throws Exception;

	/**
	 * @param iMinImagePixelResolution the bounding box the image must at least fill
	 * @param iMaxImageFileResolution pick an image of at most this resolution (0: the highest)
	 */
	public ImageFile GetImageFileFromURL(String strURL, String strSession,
			int iMinImagePixelResolution, int iMaxImageFileResolution)
		throws Exception;

	/**
	 * @return what is known of the image, or null
	 */
	public ImageFileInfo GetImageInfoFromURL(String strURL, String strSession) throws Exception;
}
