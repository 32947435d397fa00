/*
 * Holds settings in a DOM subtree addressed by slash-separated paths whose segments may carry an
 * [attr=value] selector, resolved and built by getOrCreatePath. Value getters and setters go
 * through changeProperty, which creates missing nodes and stores the default or new value. It
 * saves when a node was created or, for setters, when the text or attributes differ. Saving goes
 * saveProperties, accessFileAndReadCreateOrSave, removeEmptyText, then outputXML, which writes the
 * root's whole owner document via a temp file. Subclasses supply the file; while it is null
 * nothing is written.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public abstract class XmlProperties implements Serializable {

    public static final String DEFAULT_ROOT_NAME = "root";
    /**
     * Element all paths start from; ensureThatSettingsExists can point it at a child in another
     * document, and that whole document is then what gets saved.
     */
    private Node rootProperty = null;
    private String rootName = DEFAULT_ROOT_NAME;
    private boolean showToasterMessage = true;
    private String toasterMessage = null;
    /**
     * Incremented after every outputXML call from accessFileAndReadCreateOrSave, whatever the
     * outcome, as outputXML logs errors instead of throwing.
     */
    private int saveIndex;

    public XmlProperties() {
        this(DEFAULT_ROOT_NAME, null);
    }

    public XmlProperties(String rootName, String toasterMessage) {
        this.rootName = rootName;
        this.toasterMessage = toasterMessage;
        // Each instance starts with its own document holding just the root element.
        createRoot();
    }

    // Local means this instance - *not* merged with any other XML
    public boolean getPropertyBoolLocal(String propName, boolean def) {
        try {
            // A missing node is created with def and saved, making the default stored; stored text
            // other than true, ignoring case, gives false rather than def.
            return Boolean.parseBoolean(changeProperty(propName, String.valueOf(def), false));
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    // Local means this instance - *not* merged with any other XML
    public double getPropertyDoubleLocal(String propName, double def) {
        try {
            // Unparsable stored text, e.g. "abc" with def 1.5, returns 1.5 and leaves the node as
            // it is.
            return Double.parseDouble(changeProperty(propName, String.valueOf(def), false));
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    // Local means this instance - *not* merged with any other XML
    public int getPropertyIntLocal(String propName, int def) {
        try {
            // E.g. stored "12.5" fails Integer.parseInt, so def comes back while the node keeps
            // "12.5".
            return Integer.parseInt(changeProperty(propName, String.valueOf(def), false));
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    // Local means this instance - *not* merged with any other XML
    public int[][] getPropertyIntMatrixLocal(String propName, int[][] def) {
        // def is stored only if the node is missing, e.g. {{1,2},{3,4}} as "[2,2]1,2,3,4"; empty
        // stored text, as from a null def, parses to null.
        return XmlPropertiesHelper
                .parseIntArray(changeProperty(propName, XmlPropertiesHelper.createArrayString(def), false));
    }

    // Local means this instance - *not* merged with any other XML
    public float[][] getPropertyFloatMatrixLocal(String propName, float[][] def) {
        return XmlPropertiesHelper
                .parseFloatArray(changeProperty(propName, XmlPropertiesHelper.createArrayString(def), false));
    }

    // Local means this instance - *not* merged with any other XML
    public String getPropertyLocal(String propName, String def) {
        return changeProperty(propName, def, false);
    }

    // Doesn't create anything
    public synchronized boolean hasPropertyNodeLocal(String propName) {
        // The non-creating lookup returns null at the first missing segment.
        return (XmlProperties.getOrCreatePath(rootProperty, propName, false) != null);
    }

    // Local means this instance - *not* merged with any other XML
    public synchronized Node getPropertyNodeLocal(String propName) {
        Pair<Node, Boolean> xmlNodeAndNodeCreated = XmlProperties.getOrCreatePath(rootProperty, propName);
        // Only creation triggers a save, so looking up an existing node never writes.
        if ((xmlNodeAndNodeCreated.getRight()) && (getPropertyFile() != null)) {
            saveProperties();
        }

        return xmlNodeAndNodeCreated.getLeft();
    }

    public Node getRootProperty() {
        return rootProperty;
    }

    /**
     * The flag is reset to true, not to its earlier value, even if r throws, so a nested call
     * re-enables toasts when it returns.
     */
    public void withoutToaster(Runnable r) {
        try {
            showToasterMessage = false;
            r.run();
        } finally {
            showToasterMessage = true;
        }
    }

    public void saveProperties() {
        accessFileAndReadCreateOrSave(false);
        // The toast depends only on the flag and message, not on whether a file was written.
        if (showToasterMessage && toasterMessage != null) {
            ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), toasterMessage);
        }
    }

    public synchronized void removeProperty(String property) {
        if (rootProperty == null) return;
        // The creating lookup builds a missing path before its last node is detached and
        // saveProperties runs; intermediate nodes made on the way stay.
        Node propertyNode = XmlProperties.getOrCreatePath(rootProperty, property).getLeft();
        Node parentNode = propertyNode.getParentNode();
        if (parentNode == null) {
            return;
        }
        parentNode.removeChild(propertyNode);
        saveProperties();
    }

    public abstract File getPropertyFile();

    protected String getRootName() {
        return rootName;
    }

    // Local means this instance - *not* merged with any other XML
    public String setPropertyBoolLocal(String propName, boolean value) {
        return setPropertyLocal(propName, Boolean.toString(value));
    }

    // Local means this instance - *not* merged with any other XML
    public String setPropertyLocal(String propName, String value) {
        return changeProperty(propName, value, true);
    }

    // Local means this instance - *not* merged with any other XML
    public String setPropertyLocal(String propName, String value, Map<String, String> attributes) {
        return changeProperty(propName, value, true, attributes);
    }

    // Local means this instance - *not* merged with any other XML
    public void setPropertyMatrixFloatLocal(String propName, float[][] input) {
        changeProperty(propName, XmlPropertiesHelper.createArrayString(input), true);
    }

    // Local means this instance - *not* merged with any other XML
    public void setPropertyMatrixLocal(String propName, int[][] input) {
        changeProperty(propName, XmlPropertiesHelper.createArrayString(input), true);
    }

    public void setRootProperty(Node rootProperty) {
        this.rootProperty = rootProperty;
    }

    /**
     * read=true needs a non-null file. A non-empty file is parsed and the root found by name;
     * otherwise a fresh root is saved at once, re-entering with read=false under the same lock.
     * read=false writes only when root and file are both set.
     */
    public synchronized void accessFileAndReadCreateOrSave(boolean read) {
        File file = getPropertyFile();

        if (read) {
            if (file.exists() && file.length() > 0) {
                Document propertyDoc = XmlParserHelper.parseXML(file);
                rootProperty = XmlParserHelper.getNodeRecursive(propertyDoc, getRootName());
            } else {
                if (file.exists()) {
                    ErrorHandler.logAndReportException("BreezeProperties is empty", new RuntimeException());
                }
                createRoot();
                saveProperties();
            }

        } else {
            if ((rootProperty != null) && (file != null)) {
                // Drops whitespace-only text, such as indentation parsed from an earlier save,
                // before the indenting transformer writes the tree.
                removeEmptyText(rootProperty);
                XmlProperties.outputXML(file, rootProperty.getOwnerDocument());
                increaseSaveIndex();
            }
        }
    }

    public void increaseSaveIndex() {
        saveIndex++;
    }

    public int getSaveIndex() {
        return saveIndex;
    }

    private static void removeEmptyText(Node propertyElem) {
        Node child = propertyElem.getFirstChild();
        while (child != null) {
            // Taken before removal, as a detached node has no next sibling; text with any
            // non-blank character is kept whole.
            Node nextChild = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE) {
                String content = child.getTextContent();
                if (content == null || content.trim().isEmpty()) {
                    propertyElem.removeChild(child);
                }
            } else {
                removeEmptyText(child);
            }
            child = nextChild;
        }
    }

    protected synchronized String changeProperty(String propName, String value, boolean save) {
        return changeProperty(propName, value, save, null);
    }

    /**
     * Returns the stored text when nothing changes, else value. A created node always receives
     * value, even with save false, which is how getters store defaults; an existing one is
     * rewritten only when save is true and hasChanged sees a difference. Map attributes are set or
     * overwritten, never removed. With no root, value comes back and nothing is stored.
     */
    protected synchronized String changeProperty(String propName, String value, boolean save,
                                                 Map<String, String> attributes) {
        boolean saveNewValue = (getPropertyFile() != null);
        if (rootProperty != null) {
            Pair<Node, Boolean> xmlNodeAndNodeCreated = XmlProperties.getOrCreatePath(rootProperty, propName);
            Node node = xmlNodeAndNodeCreated.getLeft();

            // property already exist return it
            boolean nodeNeedsToBeChanged = xmlNodeAndNodeCreated.getRight() || (save && hasChanged(value, attributes, node));
            if (!nodeNeedsToBeChanged) {
                return node.getTextContent();
            }

            // set the new value
            node.setTextContent(value);
            if (attributes != null) {
                for (String key : attributes.keySet()) {
                    ((Element)node).setAttribute(key, attributes.get(key));
                }
            }

            if (saveNewValue) {
                saveProperties();
            }
        }

        return value;
    }

    /**
     * Any missing key or differing value counts as a change. E.g. a null map against a node with
     * one attribute is a change; {unit=m} against unit="m" with equal text is not.
     */
    private boolean hasChanged(String value, Map<String, String> attributes, Node propNode) {
        final String nodeText = propNode.getTextContent();
        NamedNodeMap nodeAttrs = propNode.getAttributes();
        // When either side has attributes, the attributes are compared first and then the text
        // value.
        if ((attributes != null && attributes.size() != 0) || (nodeAttrs.getLength() != 0)) {
            if (attributes == null || attributes.size() != nodeAttrs.getLength()) {
                return true;
            }

            for (Entry<String, String> entry : attributes.entrySet()) {
                Node propAttr = nodeAttrs.getNamedItem(entry.getKey());
                if (propAttr == null || !StringHelper.equals(propAttr.getTextContent(), entry.getValue())) {
                    return true;
                }
            }
            return !StringHelper.equals(nodeText, value);
        } else {
            return !StringHelper.equals(nodeText, value);
        }
    }

    private void createRoot() {
        Document doc = XmlParserHelper.createXMLdoc();
        rootProperty = doc.createElement(getRootName());
        doc.appendChild(rootProperty);
    }

    /**
     * Rebuilds the properties' root subtree with nodes created in doc and appends it to root. It
     * keeps elements, attributes and non-blank text, and drops blank text and any other node type
     * such as comments; a null properties does nothing.
     */
    public static void addProperties(XmlProperties properties, Document doc, Element root) {
        if (properties != null) {
            Node rootProperties = properties.getRootProperty();
            Node clonedRoot = deepCloneElement(doc, rootProperties);
            if (clonedRoot != null) {
                root.appendChild(clonedRoot);
                deepCloneAppend(doc, rootProperties, clonedRoot);
            }
        }
    }

    /**
     * Shallow copy: an element with attributes but no children, or a text node; null for blank
     * text and other node types, which callers skip.
     */
    private static Node deepCloneElement(Document doc, Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element clone = doc.createElement(node.getNodeName());

            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                clone.setAttribute(attr.getNodeName(), attr.getNodeValue());
            }

            return clone;
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            String textContent = node.getTextContent();
            if (!textContent.trim().isEmpty()) {
                return doc.createTextNode(textContent);
            }
        }
        return null;
    }

    private static void deepCloneAppend(Document doc, Node sourceParent, Node clonedParent) {
        NodeList sourceChildren = sourceParent.getChildNodes();

        for (int i = 0; i < sourceChildren.getLength(); i++) {
            Node child = sourceChildren.item(i);
            Node clonedChild = deepCloneElement(doc, child);

            if (clonedChild != null) {
                clonedParent.appendChild(clonedChild);
                if (clonedChild.getNodeType() == Node.ELEMENT_NODE) {
                    deepCloneAppend(doc, child, clonedChild);
                }
            }
        }
    }

    /**
     * With settingsExists false, a new settings element under rootNode becomes the root, so later
     * saves write rootNode's document.
     */
    public static void ensureThatSettingsExists(XmlProperties properties, Node rootNode, boolean settingsExists) {
        if (!settingsExists) {
            Node viewSettings = XmlParserHelper.addElement(rootNode, "settings");
            properties.setRootProperty(viewSettings);
        }
    }

    public static Pair<Node, Boolean> getOrCreatePath(Node root, String path) {
        return getOrCreatePath(root, path, true);
    }

    /**
     * A leading slash is ignored and each segment is found under the previous node. E.g.
     * "/view[name=main]/zoom" finds or makes view with name="main", then zoom inside it. The flag
     * is true if any segment was created; with create false the result is null at the first
     * missing segment instead of a pair.
     */
    public static Pair<Node, Boolean> getOrCreatePath(Node root, String path, boolean create) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String[] elements = path.split("/");
        Node curNode = null;
        boolean nodeCreated = false;
        for (String element : elements) {
            String attrSelector = null;
            String attrName = "name";
            String attrValue = null;
            int attrIndex = element.indexOf("[");
            if (attrIndex >= 0) {
                // Takes everything between [ and the segment's last character, so the segment must
                // end in ]; a selector without =, such as [main], uses main as both attribute name
                // and value.
                attrSelector = element.substring(attrIndex + 1, element.length() - 1);
                String[] parts = attrSelector.split("=");
                attrName = parts.length == 0 ? "name" : parts[0];
                attrValue = parts[parts.length - 1];
                element = element.substring(0, attrIndex);
            }

            if (root != null) {
                curNode = XmlParserHelper.getNode(root, element, attrSelector);
            }

            if (curNode == null) {
                if (!create) {
                    return null;
                }
                // Remaining segments resolve beneath the new element, so one call can build a
                // whole chain.
                Element newNode = XmlParserHelper.addElement(root, element, null, root.getOwnerDocument());
                if (attrSelector != null) {
                    newNode.setAttribute(attrName, attrValue);
                }
                curNode = newNode;
                nodeCreated = true;
            }

            root = curNode;
        }
        return Pair.of(curNode, nodeCreated);
    }

    public static void createDirectoriesAndOutputXML(File file, Document doc) {
        file.getParentFile().mkdirs();
        outputXML(file, doc);
    }

    /**
     * A null document is ignored; errors are logged, not thrown, and the temp file deleted.
     */
    public static void outputXML(File file, Document doc) {
        if (doc == null) return;
        file.getParentFile().mkdirs();
        File tmpFile = null;
        try {
            tmpFile = FileHelper.createTempFileInWorkspace("xml");
            // Writer and declared encoding are both UTF-8, so the bytes match the declaration
            // whatever the platform charset.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                StreamResult result = new StreamResult(outputStreamWriter);
                DOMSource source = new DOMSource(doc);
                transformer.transform(source, result);
            }
            // Runs after the writer is closed, so the file is complete; the target is replaced
            // only after serialization succeeded, so a failure leaves the old file.
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            Logg.error("Error saving properties", e);
        }
    }
}
