package com.telvefen.api;

/**
 * Gives the one name by which the imaging engine caches an image URL
 */
public interface JPxImageFileMapper
{
	public String GetCannonicalName(String strURL) throws Exception;
}
