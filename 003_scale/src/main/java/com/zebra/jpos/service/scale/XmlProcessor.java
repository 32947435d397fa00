package com.zebra.jpos.service.scale;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpos.JposConst;
import jpos.JposException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads attribute values out of the outXml of an RSM_ATTR_GET reply
 * (outArgs/arg-xml/response/attrib_list/attribute with id, datatype and value).
 */
public class XmlProcessor
{
	/**
	 * Value of the first attribute in the reply, or null when the reply holds none or can't be
	 * parsed.
	 */
	public String getAttributeValue(String outXml)
	{
		try
		{
			NodeList attributes = parseAttributes(outXml);
			if (attributes.getLength() == 0)
			{
				return null;
			}
			// Also null when the first attribute has no value child.
			return childText((Element) attributes.item(0), "value");
		}
		catch (Exception e)
		{
			// A null outXml fails at the trim and lands here too, so every failure reads as an
			// absent attribute.
			return null;
		}
	}

	/**
	 * Value of the attribute with the given id, or "" when the reply doesn't hold it.
	 */
	public static String getAttributeValue(String outXml, int attributeId) throws JposException
	{
		NodeList attributes;
		try
		{
			attributes = parseAttributes(outXml);
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error", e);
		}
		for (int index = 0; index < attributes.getLength(); index++)
		{
			Element attribute = (Element) attributes.item(index);
			// Ids are matched as decimal text: attributeId 533 matches <id> 533 </id> but not
			// <id>0533</id>.
			if (String.valueOf(attributeId).equals(childText(attribute, "id")))
			{
				String value = childText(attribute, "value");
				return value == null ? "" : value;
			}
		}
		return "";
	}

	private static NodeList parseAttributes(String outXml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A reply carrying a DOCTYPE declaration fails to parse, so no DTD or entity in it is ever
		// read.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		// Whitespace before an XML declaration would make the parse fail.
		is.setCharacterStream(new StringReader(outXml.trim()));
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();
		return doc.getElementsByTagName("attribute");
	}

	private static String childText(Element element, String tagName)
	{
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
		{
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}
}
