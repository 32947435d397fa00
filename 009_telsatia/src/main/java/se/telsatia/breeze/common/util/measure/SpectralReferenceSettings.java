/*
 * Reads reference timing settings from an XML file, taking the children of the first "measurement"
 * element under "root". The elements whiteRefValid, darkRefValid and referenceFrames override the
 * defaults of 0, 0 and 25, and any other element is ignored.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;

import lombok.Getter;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class SpectralReferenceSettings
{
	private int whiteReferenceDelay = 0;
	@Getter	private int darkReferenceDelay = 0;
	private int referenceFrames = 25;
	
	public SpectralReferenceSettings(File file)
	{
		Node root = XmlParserHelper.parseXMLRoot(file, "root");
		Node settingsRoot = XmlParserHelper.getNodeList(root, "measurement").getFirst();
		// If an element name repeats, the later value overwrites the earlier one.
		for (Node node:XmlParserHelper.getNodeList(settingsRoot))
			switch (node.getNodeName())
			{
				case "whiteRefValid":		whiteReferenceDelay = RtDataFormat.toNumberInt(node.getTextContent()); break;
				case "darkRefValid":		darkReferenceDelay = RtDataFormat.toNumberInt(node.getTextContent()); break;
				case "referenceFrames":		referenceFrames = RtDataFormat.toNumberInt(node.getTextContent()); break;
			}
	}
	
	public int getWhitReferenceDelay()
	{
		return whiteReferenceDelay;
	}

	/**
	 * Returns a new FrameCount on each call, built from the parsed or default value.
	 */
	public FrameCount getReferenceFrames()
	{
		return new FrameCount(referenceFrames);
	}
	
}
