package com.telvefen.api;

/**
 * Tells the imaging engine when an image changed, so it can drop stale cached copies
 */
public interface JPxImageFileTimes
{
	/**
	 * @return the time the image at the URL was last changed, or -1 if unknown
	 */
	public long GetModifiedTime(String strURL);
}
