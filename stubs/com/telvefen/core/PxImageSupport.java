/*
 * STAND-IN for the imaging engine (a native renderer that the site loads). It reads and scales
 * images with the JDK's ImageIO; where the engine would render a print page or a framed
 * image, a blank page of the asked size stands in.
 */
package com.telvefen.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class PxImageSupport
{
	/** What the engine asks of the site's database */
	public interface IPrintPageDatabase
	{
		String FindOrCreateImageByURL(String strURL);
		SessionInfo GetSessionInfo(String strSessionID);
		boolean SaveSessionInfo(SessionInfo cInfo);
		String GetPrintPageInfo(String strPrintPageId);
	}

	/** An editing session: its image */
	public static class SessionInfo
	{
		public String m_strSessionId;
		public String m_strImageId;
		public String m_strImageURL;
	}

	/** The size of an image */
	public static class ImageInfo
	{
		public int m_imageWidth;
		public int m_imageHeight;
	}

	protected PxPathMapper m_cMapper;
	protected HashMap m_cCache = new HashMap();

	public PxImageSupport(PxPathMapper cMapper)
	{
		m_cMapper = cMapper;
	}

	public PxPathMapper getPathMapper()
	{
		return m_cMapper;
	}

	/* *********** IMAGES ******************************************* */

	/**
	 * Read an image from a file path or a URL, through the cache
	 */
	protected synchronized BufferedImage readImage(String strLocator) throws IOException
	{
		BufferedImage cImage = (BufferedImage)m_cCache.get(strLocator);
		if (null != cImage)
			return cImage;
		if (-1 != strLocator.indexOf("://"))
			cImage = ImageIO.read(new URL(strLocator));
		else
			cImage = ImageIO.read(new File(strLocator));
		if (null == cImage)
			throw new IOException("Not a readable image: " + strLocator);
		m_cCache.put(strLocator, cImage);
		return cImage;
	}

	public synchronized void uncacheImage(String strLocator)
	{
		m_cCache.remove(strLocator);
	}

	public ImageInfo GetSessionImageInfo(SessionInfo cInfo, String strOptions, IPrintPageDatabase cDb)
	{
		ImageInfo cResult = new ImageInfo();
		try {
			BufferedImage cImage = readImage(cInfo.m_strImageURL);
			cResult.m_imageWidth = cImage.getWidth();
			cResult.m_imageHeight = cImage.getHeight();
		} catch (IOException cEx) {
			// unreadable: size 0x0
		}
		return cResult;
	}

	/**
	 * @param nWidth,nHeight box to fit the image in (0 or less: its own size)
	 * @param strFormat JPEG, PNG, GIF or BMP; null keeps the file's format
	 * @param strPad a hex colour to pad the image to the whole box with, or ""
	 * @return the encoded image, or null when it can't be read
	 */
	public byte[] getImageFromPath(String strPath, int nWidth, int nHeight, String strFormat,
			int nQuality, String strPad, Object cOptions)
	{
		try {
			BufferedImage cImage = scale(readImage(strPath), nWidth, nHeight, strPad);
			if (null == strFormat) {
				String strLower = strPath.toLowerCase();
				strFormat = strLower.endsWith(".png") ? "PNG" : strLower.endsWith(".gif") ? "GIF" :
					strLower.endsWith(".bmp") ? "BMP" : "JPEG";
			}
			return encode(cImage, strFormat, nQuality);
		} catch (IOException cEx) {
			return null;
		}
	}

	/**
	 * Render a framed image: a blank page of the asked size stands in
	 */
	public byte[] GetFrameImage(SessionInfo cInfo, int nWidth, int nHeight, String strFormat,
			int nQuality, String strOptions, IPrintPageDatabase cDb) throws IOException
	{
		return encode(blankPage(nWidth, nHeight), strFormat, nQuality);
	}

	/**
	 * Render a print page: a blank page of the asked size stands in; it is also written to
	 * the cache file when one is named
	 */
	public byte[] getPrintPage(String strFontsDir, String strPageXML, int nWidth, int nHeight,
			int nLeft, int nTop, int nRight, int nBottom, String strCacheFile,
			String str1, String str2, String str3, String str4, String strRenderType,
			int nQuality, String strOptions, int n1, int n2, String str5, IPrintPageDatabase cDb)
		throws IOException
	{
		byte ab[] = encode(blankPage(nWidth, nHeight), strRenderType, nQuality);
		if (null != strCacheFile)
			PxUtility.saveBinaryFile(strCacheFile, ab);
		return ab;
	}

	/* *********** HELPERS ****************************************** */

	protected static BufferedImage blankPage(int nWidth, int nHeight)
	{
		BufferedImage cPage = new BufferedImage(Math.max(1, nWidth), Math.max(1, nHeight),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = cPage.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, cPage.getWidth(), cPage.getHeight());
		g.dispose();
		return cPage;
	}

	protected static BufferedImage scale(BufferedImage cImage, int nWidth, int nHeight, String strPad)
	{
		if ((nWidth <= 0) || (nHeight <= 0))
			return cImage;
		double dScale = Math.min((double)nWidth / cImage.getWidth(), (double)nHeight / cImage.getHeight());
		int nDX = Math.max(1, (int)Math.round(cImage.getWidth() * dScale));
		int nDY = Math.max(1, (int)Math.round(cImage.getHeight() * dScale));
		boolean bPad = (null != strPad) && (strPad.length() > 0);
		BufferedImage cOut = new BufferedImage(bPad ? nWidth : nDX, bPad ? nHeight : nDY,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = cOut.createGraphics();
		if (bPad) {
			g.setColor(new Color(Integer.parseInt(strPad, 16)));
			g.fillRect(0, 0, nWidth, nHeight);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(cImage, (cOut.getWidth() - nDX) / 2, (cOut.getHeight() - nDY) / 2, nDX, nDY, null);
		g.dispose();
		return cOut;
	}

	protected static byte[] encode(BufferedImage cImage, String strFormat, int nQuality) throws IOException
	{
		String strType = ((null == strFormat) || strFormat.equalsIgnoreCase("JPG")) ? "JPEG" : strFormat.toUpperCase();
		ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
		if (strType.equals("JPEG")) {
			if (cImage.getType() != BufferedImage.TYPE_INT_RGB) {
				BufferedImage cRgb = blankPage(cImage.getWidth(), cImage.getHeight());
				cRgb.createGraphics().drawImage(cImage, 0, 0, null);
				cImage = cRgb;
			}
			Iterator it = ImageIO.getImageWritersByFormatName("jpeg");
			ImageWriter cWriter = (ImageWriter)it.next();
			ImageWriteParam cParam = cWriter.getDefaultWriteParam();
			if ((nQuality > 0) && (nQuality <= 100)) {
				cParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				cParam.setCompressionQuality(nQuality / 100f);
			}
			ImageOutputStream cOut = ImageIO.createImageOutputStream(cBytes);
			cWriter.setOutput(cOut);
			cWriter.write(null, new IIOImage(cImage, null, null), cParam);
			cOut.close();
			cWriter.dispose();
		} else if (!ImageIO.write(cImage, strType, cBytes)) {
			throw new IOException("Unknown image format " + strFormat);
		}
		return cBytes.toByteArray();
	}
}
