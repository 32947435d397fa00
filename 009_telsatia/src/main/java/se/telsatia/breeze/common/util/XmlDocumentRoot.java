/*
 * Holds a W3C DOM document, either parsed from an XML string or created empty with a root element,
 * and serializes it back to a string. node exposes the live top element, so edits made through it
 * appear in the next xml call. Checked parser and transformer exceptions are rethrown as
 * RuntimeException.
 */
package se.telsatia.breeze.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class XmlDocumentRoot {

	private final Document document;

	public XmlDocumentRoot(String xml) {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name belongs to the Apache Xerces parser. A factory that does not
			// recognise any of these features makes setFeature throw ParserConfigurationException,
			// which ends up in the RuntimeException below.
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// The text is read as characters, so no charset is involved in parsing.
			document = builder.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException | ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}

	public XmlDocumentRoot() {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();

			// A new document starts without a document element, so node depends on this call, made
			// with the name root.
			XmlParserHelper.addRoot("root", document);
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}

	public Element node() {
		return document.getDocumentElement();
	}

	public String xml() {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer made without a stylesheet copies the DOM unchanged. No indent property
			// is set, so the output gets no added whitespace, and the XML declaration is left out.
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.getBuffer().toString();
		} catch (IllegalArgumentException | TransformerFactoryConfigurationError | TransformerException ex) {
			throw new RuntimeException(ex);
		}
	}
}
