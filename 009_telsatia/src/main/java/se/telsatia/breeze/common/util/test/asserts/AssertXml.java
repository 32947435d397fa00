/*
 * Test assertions for XML: checking that a file parses, comparing an XPath string result with an
 * expected value, and comparing the structure of two documents. The structural comparison parses
 * both inputs with the XPath "/" into document nodes. It then strips whitespace-only text nodes
 * from both trees and walks them in parallel. At every level it asserts equal attribute and child
 * counts and collects the names of nodes whose values differ. A count mismatch fails the test at
 * once through Hamcrest, while value mismatches are only returned as a list for the caller to
 * check.
 */
package se.telsatia.breeze.common.util.test.asserts;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.telsatia.breeze.common.util.StringFromFile;

public class AssertXml {


    /**
     * Malformed XML surfaces as a RuntimeException from parseXML before the null assertion is
     * reached.
     */
    public static void assertValidXmlFile(File xmlFile) {
        NodeList nodeList = parseXML(new StringFromFile(xmlFile).read());
        assertThat("root xml node was parsed for xmlFile: " + xmlFile, nodeList, notNullValue());
    }

    /**
     * The XPath result is converted to a string, so the same check works for attribute values and
     * element text. Checked exceptions from opening the file or evaluating are wrapped in
     * RuntimeException; an AssertionError is not an Exception, so it passes through unwrapped.
     */
    public static void assertXpathAttributeEquals(File xml, String xpath, String expected) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath2 = xPathfactory.newXPath();
        try {
            try (FileInputStream input = new FileInputStream(xml)) {
                String value = (String) xpath2.evaluate(xpath, new InputSource(input), XPathConstants.STRING);
                assertThat("value at " + xpath + " in file " + xml + " is equal to input", value, equalTo(expected));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> assertXmlFilesChildCountEqualAndReturnDiffs(File testDataA, File testDataB) {
        return assertXmlChildCountEqualAndReturnDiffs(new StringFromFile(testDataA).read(), new StringFromFile(testDataB).read());
    }

    /**
     * Both documents are compared from their document nodes, item 0 of the "/" node set. The
     * returned list holds node names, not paths, so the same name can appear more than once.
     */
    public static List<String> assertXmlChildCountEqualAndReturnDiffs(String xmlA, String xmlB) {
        NodeList actualXml = parseXML(xmlA);
        NodeList expectedXML = parseXML(xmlB);
        ArrayList<String> diffs = new ArrayList<>();

        removeEmptyText(actualXml.item(0));
        removeEmptyText(expectedXML.item(0));

        assertXMLRecursive(diffs, actualXml.item(0), expectedXML.item(0));
        return diffs;
    }

    /**
     * Whitespace-only text is removed from the caller's own DOM nodes, so the trees passed in are
     * modified.
     */
    public static List<String> assertXmlChildCountEqualAndReturnDiffs(Node actualXml, Node expectedXML) {
        ArrayList<String> diffs = new ArrayList<>();

        removeEmptyText(actualXml);
        removeEmptyText(expectedXML);

        assertXMLRecursive(diffs, actualXml, expectedXML);
        return diffs;
    }



    /**
     * Children and attributes are paired by index, so the same content in a different order can
     * fail a count check or report diffs. Each count is asserted before the loop indexes into the
     * expected side, which keeps item(j) and item(i) in range there.
     */
    private static void assertXMLRecursive(List<String> diffs, Node actualXml, Node expectedXML) {
        compareNode(diffs, actualXml, expectedXML);

        NamedNodeMap actualAttributes = actualXml.getAttributes();
        if (actualAttributes != null) {
            NamedNodeMap expectedAttributes = expectedXML.getAttributes();
            assertThat("Node attribute length should be equal: " + actualXml.getNodeName(), actualAttributes.getLength(), is(expectedAttributes.getLength()));
            for (int j = 0; j < actualAttributes.getLength(); j++) {
                compareNode(diffs, actualAttributes.item(j), expectedAttributes.item(j));
            }
        }

        NodeList actualChildNodes = actualXml.getChildNodes();
        NodeList expectedChildNodes = expectedXML.getChildNodes();
        assertThat("Node child length should be equal: " + actualXml.getNodeName(), actualChildNodes.getLength(), is(expectedChildNodes.getLength()));

        for (int i = 0; i < actualChildNodes.getLength(); i++) {
            assertXMLRecursive(diffs, actualChildNodes.item(i), expectedChildNodes.item(i));
        }
    }

    /**
     * Only node values are compared. Elements and documents have null values and are skipped, and
     * text nodes are excluded, so differing element text is not reported. Attributes, comments and
     * CDATA sections are compared; for example id="1" against id="2" adds "id".
     */
    private static void compareNode(List<String> diffs, Node actual, Node expected) {
        if (actual.getNodeType() != Node.TEXT_NODE) {
            if (actual.getNodeValue() != null) {
                if (!actual.getNodeValue().equals(expected.getNodeValue())) {
                    diffs.add(actual.getNodeName());
                }
            }
        }
    }

    /**
     * Evaluating "/" on an InputSource parses the whole text and returns a one-item list holding
     * the document node; any parse failure becomes a RuntimeException.
     */
    private static NodeList parseXML(String input) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            InputSource input2 = new InputSource(new StringReader(input));
            return (NodeList) xpath.evaluate("/", input2, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // removes indentation space in the XML-file.
    private static void removeEmptyText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read before any removal, because removing the child can detach
            // it from its siblings.
            Node sibling = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE) {
                // Only text made up entirely of whitespace is dropped; text with content is kept
                // as is, including its surrounding whitespace.
                if (child.getTextContent().trim().isEmpty()) {
                    node.removeChild(child);
                }
            } else {
                removeEmptyText(child);
            }
            child = sibling;
        }
    }

}
