package com.telvefen.core;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads and writes the XML of a print page. Sizes and positions are in layout units, 200 per
 * inch. The root's attributes: NumItems (the count of PrintItem children), PageWidth,
 * PageHeight, LayoutFile (the id of the page's PxPrintLayout) and Journal (a tracking note,
 * entries separated by ';', may be missing). A PrintItem places an image (Type="Image",
 * ImageRef = the image's URL, empty for an empty slot) or a text (Type="Text", with a Text
 * child holding Font and Color). A sample, an 8.5 x 11 in page with one image slot:
 *
 * <?xml version="1.0"?>
 * <!DOCTYPE PrintPage>
 * <PrintPageInfo NumItems="1" PageWidth="1700" PageHeight="2200" LayoutFile="101" Journal="">
 *   <PrintItem Left="100" Top="100" Right="1600" Bottom="2100" Type="Image" ImageRef=""/>
 * </PrintPageInfo>
 */
public class PxPrintPageParser
{
	public int m_iPageWidth;
	public int m_iPageHeight;
	public String m_strLayoutFile;

	protected Document m_cDoc;

	/**
	 * @param cImageSupport the imaging engine (may be null: reading the XML needs none)
	 */
	public PxPrintPageParser(PxImageSupport cImageSupport)
	{
	}

	/**
	 * Parses the page XML and reads the page's size and layout
	 */
	public void Initialize(String strXML) throws Exception
	{
		m_cDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(strXML)));
		Element cRoot = m_cDoc.getDocumentElement();
		m_iPageWidth = Integer.parseInt(cRoot.getAttribute("PageWidth").trim());
		m_iPageHeight = Integer.parseInt(cRoot.getAttribute("PageHeight").trim());
		m_strLayoutFile = cRoot.getAttribute("LayoutFile");
	}

	/**
	 * @return the page's journal, "" when it has none
	 */
	public String GetJournal()
	{
		return m_cDoc.getDocumentElement().getAttribute("Journal");
	}

	public void SetJournal(String strJournal)
	{
		m_cDoc.getDocumentElement().setAttribute("Journal", strJournal);
	}

	/**
	 * @return the page XML, with the header and doctype of a print page
	 */
	public String GetXML() throws Exception
	{
		Transformer cOut = TransformerFactory.newInstance().newTransformer();
		cOut.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter cXML = new StringWriter();
		cXML.write("<?xml version=\"1.0\"?>\n<!DOCTYPE PrintPage>\n");
		cOut.transform(new DOMSource(m_cDoc.getDocumentElement()), new StreamResult(cXML));
		return cXML.toString();
	}
}
