/*
 * STAND-IN for the imaging engine (the program that loads JPxImageFileLoader plug-ins); it is
 * not part of the site. It does that program's part and no more: it loads PxSampleLoader with
 * a properties file and asks it for one image URL as the engine does, printing what each call
 * gives back.
 *
 * Arguments: <properties file> <image URL> [session]
 */
package com.telvefen.demo;

import com.telvefen.api.JPxImageFileLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

public class PxImageEngineExample
{
	public static void main(String astrArgs[]) throws Exception
	{
		PxSampleLoader cLoader = new PxSampleLoader();
		cLoader.Initialize(astrArgs[0]);
		String strUrl = astrArgs[1];
		String strSession = (astrArgs.length > 2) ? astrArgs[2] : null;

		boolean bValid = cLoader.IsValidURL(strUrl, strSession, null);
		System.out.println("IsValidURL: " + bValid);
		if (!bValid)
			return;
		System.out.println("GetCannonicalName: " + cLoader.GetCannonicalName(strUrl));
		System.out.println("GetModifiedTime: " + cLoader.GetModifiedTime(strUrl));
		JPxImageFileLoader.ImageFile cFile = cLoader.GetImageFileFromURL(strUrl, strSession, 0, 0);
		BufferedImage cImage = ImageIO.read(new ByteArrayInputStream(cFile.abyBuffer));
		System.out.println("GetImageFileFromURL: " + cFile.abyBuffer.length + " bytes, image " +
			cImage.getWidth() + "x" + cImage.getHeight());
	}
}
