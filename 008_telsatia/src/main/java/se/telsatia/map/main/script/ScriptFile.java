/*
 * Holds one script, its metadata (name, description, type, subtype, context, group, icon,
 * shortcut) and an edit status. The File and XML-string constructors read bytes and pass them to
 * parseScript. parseScript reads the fields either from an XML document whose single root is named
 * xml or from _start/_end markers in plain script text, and requires a name. setFile derives the
 * extension that chooses between those two paths and supplies a default name from the file name.
 * Ordering is by name ignoring case; equality also requires the same type.
 */
package se.telsatia.map.main.script;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;

/**
 * Script object
 */
public class ScriptFile extends AbstractScriptInfo implements BasicTreeInterface, Cloneable, Comparable {

    private static final String nameTag = "$name";
    private static final String descriptionTag = "$description";
    private static final String typeTag = "$type";
    private static final String subTypeTag = "$subtype";
    private static final String contextTag = "$context";
    private static final String groupTag = "$group";
    private static final String iconTag = "icon";
    private static final String shortcutTag = "shortcut";
    /**
     * Values kept in status; once DELETED is set, setStatus cannot change it.
     */
    public static final byte UNCHANGED = 0;
    public static final byte CHANGED = 1;
    public static final byte DELETED = 2;
    private File file;

    private String name;
    private String extension;
    private String script;
    private String description;
    private String type;
    private String subtype;
    private String context = null;
    private String group = null;
    private String icon = null;
    private String shortcut = null;
    private byte status = UNCHANGED;

    public ScriptFile()
    {
        super();
    }

    /**
     * Reads and parses a script file.
     *
     * @param file
     * @throws Exception
     */
    public ScriptFile(final File file) throws Exception
    {
        super();
        setFile(file);
        // A file name with no dot after its first character leaves extension null; such a file is
        // not read and keeps the name taken from its file name.
        if (extension == null) {
            return;
        }
        final FileInputStream fis = new FileInputStream(file);
        final byte[] buf = new byte[fis.available()];
        fis.read(buf);
        fis.close();
        // Any extension other than exactly lower-case "xml" is parsed with the marker format.
        parseScript(buf, extension);
    }

    /**
     * Parses an XML script.
     *
     * @param script
     * @throws Exception
     */
    public ScriptFile(final String script) throws Exception
    {
        super();
        // The string is encoded with the platform default charset before parsing.
        parseScript(script.getBytes(), "xml");
    }

    /**
     * @param name
     * @param description
     * @param type
     */
    public ScriptFile(final String name, final String description, final String type)
    {
        this(name, description, type, "");
    }

    /**
     * @param name
     * @param description
     * @param type
     * @param subtype
     */
    public ScriptFile(final String name, final String description, final String type, final String subtype)
    {
        super();
        this.name = name;
        this.description = description;
        this.type = type;
        this.subtype = subtype;
    }

    @Override
       public Object clone()
    {
        try {
            // Makes a shallow copy, so the clone shares the same File object; if cloning fails,
            // the error is reported and null is returned.
            return super.clone();
        }
        catch (final CloneNotSupportedException e) {
            ErrorHandler.logAndReportException(e);
        }
        return null;
    }

    @Override
       public int compareTo(final Object arg0)
    {
        if (arg0 instanceof ScriptFile) {
            final ScriptFile f = (ScriptFile) arg0;
            // Names compare ignoring case; comparing with anything other than a ScriptFile yields
            // 0.
            return name.compareToIgnoreCase(f.getName());
        }
        return 0;
    }

    @Override
       public boolean equals(final Object o)
    {
        // With a type set, scripts are equal when types match exactly and names match ignoring
        // case; without a type, super.equals decides.
        if (type != null) {
            if (o instanceof ScriptFile) {
                final ScriptFile bti = (ScriptFile) o;
                return type.equals(bti.getType()) && name.equalsIgnoreCase(bti.getName());
            }
        }
        return super.equals(o);
    }

    @Override
    public String getContext()
    {
        return context;
    }

    public File getFile()
    {
        return file;
    }

    public String getFilename()
    {
        // Without a file, the script name stands in as the file name.
        if (file != null) {
            return file.getName();
        }
        return name;
    }

    @Override
    public String getGroup()
    {
        return group;
    }

    @Override
    public String getIcon()
    {
        return icon;
    }

    /**
     * Builds an HTML table with one row per non-empty field, in fixed order from name to
     * description.
     */
    public String getInformation()
    {
        final StringBuilder s = new StringBuilder(500);
        s.append("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        addInfo(s, "Name", name);
        addInfo(s, "Type", type);
        addInfo(s, "Sub type", subtype);
        addInfo(s, "Context", context);
        addInfo(s, "Group", group);
        addInfo(s, "Icon", icon);
        addInfo(s, "Description", description);
        s.append("</TABLE>");
        s.append("</BODY></HTML>");
        return s.toString();
    }

    public KeyStroke getKeyStroke()
    {
        if (shortcut != null && shortcut.length() > 0) {
            // KeyStroke expects space-separated tokens, so "ctrl+shift+S" becomes "ctrl shift S".
            return KeyStroke.getKeyStroke(shortcut.replace('+', ' '));
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String getScript()
    {
        return script;
    }

    @Override
    public String getScriptInfo()
    {
        return description;
    }

    public String getShortcut()
    {
        if (shortcut != null) {
            return shortcut;
        }
        // Returns an empty string instead of null, so callers can use the result directly.
        return "";
    }

    public byte getStatus()
    {
        return status;
    }

    @Override
    public String getSubType()
    {
        return subtype;
    }

    @Override
       public String getType()
    {
        return type;
    }

    public boolean isEmpty()
    {
        // An empty string counts as no script.
        return script == null || script.equals("");
    }

    public boolean isScript()
    {
        // True only after setFile saw a file name with an extension.
        return extension != null;
    }

    public boolean isXML()
    {
        return extension == null || extension.equalsIgnoreCase("XML");
    }

    /**
     * Fills the metadata fields and the script body from buf. Fields absent from an XML document
     * keep their earlier values, whereas the marker format overwrites every field, with null when
     * its markers are missing. Afterwards it strips line breaks from name, type and subtype, or
     * throws when name is still null.
     */
    public void parseScript(byte[] buf, final String extension) throws Exception {
        //If Extension is xml try to parse xml
        if (extension.equals("xml")) {
            // Escapes <, > and & inside double-quoted text first, so that quoted text with those
            // characters does not break the parse.
            buf = replaceReservedXMLcharacters(buf);
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turns off external general entities, external parameter entities and external DTD
            // loading, so parsing reads only the given bytes.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final DocumentBuilder db = dbf.newDocumentBuilder();

            final ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            final Document document = db.parse(bais);
            final NodeList xmlNodes = document.getChildNodes();
            // Fields are read only when the document's sole top-level node is named xml; otherwise
            // nothing is read, and the name must already be set, for example from the file name.
            if (xmlNodes.getLength() == 1 && xmlNodes.item(0).getNodeName().equals("xml")) {
                final NodeList subNodes = xmlNodes.item(0).getChildNodes();
                for (int i = 0; i < subNodes.getLength(); i++) {
                    final
                    Node n = subNodes.item(i);
                    if (n.getNodeName().equals("name")) {
                        // An empty element has no child node and reads as an empty string.
                        name = firstText(n);
                    }
                    else if (n.getNodeName().equals("description")) {
                        description = firstText(n);
                    }
                    else if (n.getNodeName().equals("type")) {
                        type = firstText(n);
                    }
                    else if (n.getNodeName().equals("subtype")) {
                        subtype = firstText(n);
                    }
                    else if (n.getNodeName().equals("script")) {
                        script = firstText(n);
                    }
                    else if (n.getNodeName().equals("context")) {
                        context = firstText(n);
                    }
                    else if (n.getNodeName().equals("group")) {
                        group = firstText(n);
                    }
                    else if (n.getNodeName().equals("icon")) {
                        icon = firstText(n);
                    }
                    else if (n.getNodeName().equals("shortcut")) {
                        shortcut = firstText(n);
                    }
                }
            }
            bais.close();
        }
        else {
            // Each field sits between <tag>_start and <tag>_end; for example, "$type_start Tool
            // $type_end" gives type "Tool".
            name = getScriptInfo(buf, nameTag);
            description = getScriptInfo(buf, descriptionTag);
            type = getScriptInfo(buf, typeTag);
            subtype = getScriptInfo(buf, subTypeTag);
            context = getScriptInfo(buf, contextTag);
            group = getScriptInfo(buf, groupTag);
            icon = getScriptInfo(buf, iconTag);
            shortcut = getScriptInfo(buf, shortcutTag);
            // The script body starts after the header comment
            int pos1 = 0;
            if (description != null || type != null) {
                for (int i = 1; i < buf.length; i++) {
                    if (buf[i - 1] == '*' && buf[i] == '/') {
                        pos1 = i + 1;
                        break;
                    }
                }
                for (int i = pos1; i < buf.length; i++) {
                    if (buf[i] != ' ' && buf[i] != '\n' && buf[i] != '\r' && buf[i] != '\t') {
                        pos1 = i;
                        break;
                    }
                }
            }
            // The body is decoded with the platform default charset and trimmed.
            script = new String(buf, pos1, buf.length - pos1);
            script = script.trim();
        }
        if (name != null) {
            // Remove (if) forgotten new line
            name = name.replace("\n", "");
            if (type != null) {
                type = type.replace("\n", "");
            }
            if (subtype != null) {
                subtype = subtype.replace("\n", "");
            }
        }
        else {
            //Name is required
            throw new Exception("Not a valid script file, name is required: " + getFilename());
        }
    }

    public void setFile(final File file)
    {
        this.file = file;
        // For "report.tool.js" the extension is "js" and the name part is "report.tool"; a leading
        // dot, as in ".js", is not treated as an extension.
        String filename = file.getName();
        final int d = filename.lastIndexOf(".");
        if (d > 0) {
            extension = filename.substring(d + 1);
            filename = filename.substring(0, d);
        }
        // Only a missing name or the literal "Untitled" is replaced, so a parsed or assigned name
        // survives a later setFile.
        if (name == null || name.equals("Untitled")) {
            name = filename;
        }
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public void setScript(final String script)
    {
        this.script = script;
    }

    public void setScriptInfo(final String scriptInfo)
    {
        description = scriptInfo;
    }

    public void setShortcut(final String shortcut)
    {
        this.shortcut = shortcut;
    }

    /**
     * A deleted script keeps its status.
     *
     * @param status
     */
    public void setStatus(final byte status)
    {
        // Once DELETED is set, later calls leave the status unchanged.
        if (this.status != DELETED) {
            this.status = status;
        }
    }

    public void setSubType(final String subType)
    {
        this.subtype = subType;
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    @Override
       public boolean supportObject(final Object o)
    {
        // Accepts every object.
        return true;
    }

    @Override
       public String toString()
    {
        return name;
    }

    /**
     * Each char becomes its low byte, which is exact for the ASCII entity strings passed here.
     */
    private void addBytes(final List<Byte> list, String s) {
        for (int i = 0; i < s.length(); i++) {
            list.add((byte) s.charAt(i));
        }
    }

    /**
     * Reads only the first child, so text after a nested element or comment is ignored; an element
     * with no children yields "".
     */
    private static String firstText(final Node n)
    {
        final Node c = n.getFirstChild();
        return c == null ? "" : c.getNodeValue().trim();
    }

    private void addInfo(final StringBuilder s, final String name, final String value)
    {
        if (value != null && value.length() > 0) {
            s.append("<TR><TD>");
            s.append(name);
            s.append(":</TD><TD>");
            s.append(value);
            s.append("</TD></TR>");
        }
    }

    private String getScriptInfo(final byte[] buf, final String name)
    {
        // For example, tag "$name" searches for "$name_start" and "$name_end"; icon and shortcut
        // use tags without "$".
        final String start = name + "_start";
        final String end = name + "_end";
        final String script = new String(buf);

        // The value runs from after the first start marker to the first end marker, with leading
        // spaces skipped and the result trimmed; it is null when no end marker is found after that
        // point.
        final int pos1 = script.indexOf(start) + start.length();
        final int pos2 = script.indexOf(end);
        if (pos1 >= 0 && pos2 > pos1) {
            int pos = pos1;
            for (int i = pos1; i < script.length(); i++) {
                if (script.charAt(i) != ' ') {
                    pos = i;
                    break;
                }
            }
            return script.substring(pos, pos2).trim();
        }
        return null;
    }

    /**
     * A first pass only checks whether a reserved character occurs inside double quotes, and only
     * then is a copy built; otherwise the same array is returned. Quote state flips at every '"'
     * byte, so "a<b" becomes "a&lt;b".
     */
    private byte[] replaceReservedXMLcharacters(final byte[] text) throws UnsupportedEncodingException {
        boolean inQuote = false;
        boolean changeValues = false;
        // Stops at the first reserved character found inside quotes.
        for (int i = 0; i < text.length && !changeValues; i ++) {
            if (text[i] == (byte) '"') {
                inQuote = !inQuote;
            }
            if (inQuote) {
                switch (text[i]) {
                    case '<':
                    case '>':
                    case '&':
                        changeValues = true;
                        break;
                }
            }
        }
        if (changeValues) {
            inQuote = false;
            final List<Byte> l = new ArrayList<>();
            // Bytes of multi-byte UTF-8 characters are all 0x80 or above, so they never match
            // these ASCII cases and are copied unchanged.
            for (final byte b : text) {
                if (b == (byte) '"') {
                    inQuote = !inQuote;
                }
                boolean change = false;
                if (inQuote) {
                    switch (b) {
                        case '<':
                            addBytes(l, "&lt;");
                            change = true;
                            break;
                        case '>':
                            addBytes(l, "&gt;");
                            change = true;
                            break;
                        case '&':
                            addBytes(l, "&amp;");
                            change = true;
                            break;
                    }
                }
                if (!change) {
                    l.add(b);
                }
            }
            // Copies the boxed list back into a byte array of the escaped length.
            final byte[] buf = new byte[l.size()];
            for (int i = 0; i < l.size(); i++) {
                buf[i] = l.get(i);
            }
            return buf;
        }
        return text;
    }
}
