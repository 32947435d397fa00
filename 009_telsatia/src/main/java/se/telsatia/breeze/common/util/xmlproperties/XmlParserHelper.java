/*
 * Static helpers around the JDK DOM parser, in three groups. Parsing uses one builder setup with
 * external entities and external DTD loading turned off, and turns each failure into an unchecked
 * exception: missing file, parse error, or an unexpected root name. Building helpers add elements,
 * text, CDATA and attributes in the document that owns the given parent, so callers need not pass
 * the Document. Lookups walk only direct element children, matching names in any case with an
 * optional attribute selector; getNodeRecursive searches deeper with exact names, and the
 * attribute getters give null or a default when a node, map or attribute is missing.
 */
package se.telsatia.breeze.common.util.xmlproperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.telsatia.breeze.common.util.RtDataFormat;

/**
 * Reads and builds the DOM trees of the xml files (workflows, measurements, properties).
 * Attributes that are missing give null or the given default value.
 */
public class XmlParserHelper {

    /**
     * The xml file does not exist.
     */
    public static class XmlFileNotFoundException extends RuntimeException {
        public XmlFileNotFoundException(File file) {
            super("Xml file not found: " + file.getAbsolutePath());
        }
    }

    /**
     * The xml file could not be parsed.
     */
    public static class XmlParseException extends RuntimeException {
        public XmlParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The root element of the xml file has none of the expected names.
     */
    public static class XmlInvalidRootNodeException extends RuntimeException {
        /**
         * The rejected root name, kept for callers; it is null when parseXMLRoot found no document
         * element.
         */
        private final String nodeName;

        public XmlInvalidRootNodeException(File file, String nodeName, String... validNames) {
            super("Invalid root node \"" + nodeName + "\" in " + file.getAbsolutePath() + ", expected one of " + Arrays.toString(validNames));
            this.nodeName = nodeName;
        }

        public String nodeName() {
            return nodeName;
        }
    }

    /**
     * Each call builds its own factory and builder, so no parser object is shared between calls.
     * The features are set before newDocumentBuilder so the builder takes them.
     */
    private static DocumentBuilder createBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builderFactory.newDocumentBuilder();
    }

    /**
     * An empty document for building xml from code. A configuration failure is rethrown unchecked,
     * as in the parse methods.
     */
    public static Document createXMLdoc() {
        try {
            return createBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Document parseXML(File file) {
        // Checked first so a missing file gives XmlFileNotFoundException rather than an
        // XmlParseException wrapping the IOException from parse.
        if (!file.exists()) {
            throw new XmlFileNotFoundException(file);
        }
        try {
            return createBuilder().parse(file);
        } catch (SAXException | IOException e) {
            throw new XmlParseException("Could not parse xml file: " + file.getAbsolutePath(), e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The top-level nodes of the xml read from the stream.
     */
    public static NodeList parseXML(InputStream inputStream) {
        try {
            // The children of the Document, not its root: besides the root element the list can
            // hold top-level comments or processing instructions.
            return createBuilder().parse(inputStream).getChildNodes();
        } catch (SAXException | IOException e) {
            throw new XmlParseException("Could not parse xml", e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The root element of the file, which must be named as one of validRootNames.
     */
    public static Node parseXMLRoot(File file, String... validRootNames) {
        Element root = parseXML(file).getDocumentElement();
        // Root names are compared exactly, unlike the case-insensitive child lookups: with valid
        // names "workflow" and "measurement", a root named "Workflow" is rejected.
        if (root == null || !Arrays.asList(validRootNames).contains(root.getNodeName())) {
            throw new XmlInvalidRootNodeException(file, root == null ? null : root.getNodeName(), validRootNames);
        }
        return root;
    }

    public static Element addRoot(String name, Document document) {
        Element root = document.createElement(name);
        document.appendChild(root);
        return root;
    }

    private static Document getDocument(Node node) {
        // A Document has no owner document in DOM, so it is returned as itself; otherwise adding
        // to a root-less document would fail.
        return node instanceof Document ? (Document) node : node.getOwnerDocument();
    }

    public static Element addElement(Node parent, String name) {
        return addElement(parent, name, null);
    }

    /**
     * Appends a new element with the given text (none when value is null).
     */
    public static Element addElement(Node parent, String name, String value) {
        return addElement(parent, name, value, getDocument(parent));
    }

    /**
     * The element must be created by the document that owns parent, or appendChild refuses it; the
     * shorter overloads find that document through getDocument.
     */
    public static Element addElement(Node parent, String name, String value, Document document) {
        Element element = document.createElement(name);
        if (value != null) {
            element.setTextContent(value);
        }
        parent.appendChild(element);
        return element;
    }

    public static void addCDATA(Node parent, String data) {
        parent.appendChild(getDocument(parent).createCDATASection(data));
    }

    /**
     * Appends copies of the children of source to destination.
     */
    public static void copyChildren(Node source, Node destination) {
        // importNode makes deep copies owned by the destination's document, so children can come
        // from another document and source keeps its own nodes.
        Document document = getDocument(destination);
        NodeList children = source.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            destination.appendChild(document.importNode(children.item(i), true));
        }
    }

    /**
     * Sets the attribute to the text of value; a null value sets nothing.
     */
    public static void setAttribute(Node node, String name, Object value) {
        // node must be an Element or the cast fails. The value is written with String.valueOf, so
        // 2.5f becomes "2.5".
        if (value != null) {
            ((Element) node).setAttribute(name, String.valueOf(value));
        }
    }

    public static void setValue(Node node, float value) {
        node.setTextContent(String.valueOf(value));
    }

    public static void setValue(Node node, double value) {
        node.setTextContent(String.valueOf(value));
    }

    public static String getAttribute(Node node, String name) {
        if (node == null) {
            return null;
        }
        // Non-element nodes have a null attribute map, which the next overload turns into null.
        return getAttribute(node.getAttributes(), name);
    }

    public static String getAttribute(NamedNodeMap attributes, String name) {
        if (attributes == null) {
            return null;
        }
        Node attribute = attributes.getNamedItem(name);
        return attribute != null ? attribute.getNodeValue() : null;
    }

    public static String getAttribute(Node node, String name, String defaultValue) {
        String value = getAttribute(node, name);
        // The default only stands in for a missing attribute; an attribute present as "" returns
        // "".
        return value != null ? value : defaultValue;
    }

    public static String getName(Node node) {
        return getAttribute(node, "name");
    }

    public static String getId(Node node) {
        return getAttribute(node, "id");
    }

    public static int getIntAttribute(Node node, String name, int defaultValue) {
        return RtDataFormat.toNumberInt(getAttribute(node, name), defaultValue);
    }

    public static double getDoubleAttribute(Node node, String name, double defaultValue) {
        return RtDataFormat.toNumber(getAttribute(node, name), defaultValue);
    }

    public static double getDoubleAttribute(NamedNodeMap attributes, String name, double defaultValue) {
        return RtDataFormat.toNumber(getAttribute(attributes, name), defaultValue);
    }

    public static float getFloatAttribute(Node node, String name, float defaultValue) {
        // Read as a double through RtDataFormat and then narrowed to float.
        return (float) RtDataFormat.toNumber(getAttribute(node, name), defaultValue);
    }

    /**
     * The attribute as a Float, null when it is missing or no number.
     */
    public static Float getFloatObjectAttribute(Node node, String name) {
        String value = getAttribute(node, name);
        if (value == null) {
            return null;
        }
        float number = RtDataFormat.toNumberFloat(value);
        // A NaN from the conversion counts as "no number" unless the text itself says NaN. So "
        // nan " gives Float NaN, while text that yields NaN only because it is not a number gives
        // null.
        return Float.isNaN(number) && !value.trim().equalsIgnoreCase("NaN") ? null : number;
    }

    public static boolean getBooleanAttribute(Node node, String name, boolean defaultValue) {
        String value = getAttribute(node, name);
        // Only "true" in any case parses as true. Any other text that is present, such as "yes" or
        // "1", gives false, not the default.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * True when the node holds no value text.
     */
    public static boolean isFloatMissing(Node node) {
        String text = node.getTextContent();
        // Text of only whitespace counts as missing, so this is the check to make before
        // getFloatValue.
        return text == null || text.isBlank();
    }

    public static float getFloatValue(Node node) {
        return RtDataFormat.toNumberFloat(node.getTextContent().trim());
    }

    /**
     * The child elements of node.
     */
    public static List<Node> getNodeList(Node node) {
        List<Node> list = new ArrayList<>();
        // A null node gives an empty list, so lookups under a missing parent end in null or no
        // nodes rather than an exception.
        if (node == null) {
            return list;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element children are kept; text, whitespace and comment nodes are skipped.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add(children.item(i));
            }
        }
        return list;
    }

    public static List<Node> getNodeList(Node node, String name) {
        return getNodeList(node, name, null);
    }

    /**
     * The child elements of node with the given name (in any case) that match attrSelector: "key=value" selects
     * on attribute key, a selector without "=" uses its text as both key and value; null selects
     * all.
     */
    public static List<Node> getNodeList(Node node, String name, String attrSelector) {
        List<Node> list = new ArrayList<>();
        for (Node child : getNodeList(node)) {
            // Names match in any case: "Step" finds <step> and <STEP>.
            if (child.getNodeName().equalsIgnoreCase(name) && matches(child, attrSelector)) {
                list.add(child);
            }
        }
        return list;
    }

    public static List<Node> parseChildNodes(Node node, String name) {
        return getNodeList(node, name);
    }

    private static boolean matches(Node node, String attrSelector) {
        if (attrSelector == null) {
            return true;
        }
        // Splitting on "=": "type=input" compares attribute type with "input", and "enabled"
        // compares attribute enabled with "enabled". "a=b=c" uses a and c. "=" splits to no parts
        // and so selects on name equal to "". The comparison is exact.
        String[] parts = attrSelector.split("=");
        String attrName = parts.length == 0 ? "name" : parts[0];
        String attrValue = parts.length == 0 ? "" : parts[parts.length - 1];
        return attrValue.equals(getAttribute(node, attrName));
    }

    /**
     * The first child element of node with the given name, null when there is none.
     */
    public static Node getNode(Node node, String name) {
        return getNode(node, name, null);
    }

    public static Node getNode(Node node, String name, String attrSelector) {
        List<Node> list = getNodeList(node, name, attrSelector);
        // The first match in document order, or null.
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean hasNode(Node node, String name) {
        return getNode(node, name) != null;
    }

    /**
     * The first element with the given name among the nodes or, when none of them has it, their
     * descendants.
     */
    public static Node getNodeRecursive(NodeList nodes, String name) {
        // Every node of this level is tested before any is searched below. So a direct match wins
        // over a deeper one, but a match deep under the first node still wins over a shallower
        // match under a later sibling.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name)) {
                return nodes.item(i);
            }
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node found = getNodeRecursive(nodes.item(i).getChildNodes(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Node getNodeRecursive(Node node, String name) {
        // Only descendants of node are searched; node itself is never tested.
        return getNodeRecursive(node.getChildNodes(), name);
    }
}
