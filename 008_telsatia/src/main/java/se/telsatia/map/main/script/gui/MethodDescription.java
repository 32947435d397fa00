/*
 * Loads script method documentation from the ScriptDoclet.xml resource once, at construction, into
 * a two-level map: class name, then lower-cased method name, then a Method holding description,
 * syntax lines and options. The lookup methods all read that map. addMethods turns syntax lines
 * into MethodHolder entries, generateText writes formatted help into a text pane, and
 * getParameterList/hasOption answer questions about named options. Bold and italic styles exist
 * only when a text pane is given to the constructor. Otherwise generateText inserts text with null
 * styles.
 */
package se.telsatia.map.main.script.gui;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.script.ScriptClass;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.doclet.ScriptDoclet;

public class MethodDescription {
    /**
     * The outer keys are the class names exactly as they appear in the XML. The inner raw HashMap
     * maps lower-cased method names to Method objects.
     */
    private final HashMap<String, HashMap> hm;
    private Style boldStyle;
    private Style syntaxStyle;

    public MethodDescription() throws Exception {
        this(null);
    }

    /**
     * Adds the "Bold" and "Syntax" styles to the given pane's document. generateText later applies
     * these same Style objects to whichever pane it is given.
     */
    public MethodDescription(JTextPane tp) throws Exception{
        if(tp!=null){
            StyledDocument doc = (StyledDocument) tp.getDocument();
            boldStyle = doc.addStyle("Bold", null);
            StyleConstants.setBold(boldStyle, true);
            syntaxStyle = doc.addStyle("Syntax", null);
            StyleConstants.setItalic(syntaxStyle, true);
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // A missing resource or malformed XML makes the constructor throw. The stream is closed
        // only after a successful parse.
        InputStream is = ScriptDoclet.class.getResourceAsStream("ScriptDoclet.xml");
        Document doc = dBuilder.parse(is);
        hm = new HashMap<>();
        parseXMLNodes(hm,doc.getChildNodes());
        is.close();
    }

    /**
     * The method text matches case-insensitively, but each holder keeps the text as passed in. One
     * holder is added per syntax line, so a method with two syntax entries adds two holders.
     */
    public void addMethods(Vector<MethodHolder> methods, ScriptClass sc, String text, Class c) {
        String curClassName = sc.getScriptName();
        //Identify method
		HashMap methodHM = hm.get(curClassName);
		if(methodHM!=null) {
            Method method = (Method) methodHM.get(text.toLowerCase());
            if(method!=null){
                for(String cmd: method.syntaxList){
                        methods.add(new MethodHolder(curClassName, text, cmd));
                }
            }
        }
    }

    /**
     * Clears the pane, then writes a bold "Description:" heading and its text, the italic syntax
     * lines, and each option name in bold followed by its values as bullet lines. The caret is
     * then moved to 0 so the view starts at the top. An unknown class or method, or a
     * BadLocationException, ends with the pane showing "N/A".
     */
    public void generateText(JTextPane jtp,String className,String methodname) {
        try {
            HashMap mhm = hm.get(className);
            if(mhm!=null){
                Method method = (Method) mhm.get(methodname.toLowerCase());
                if(method!=null){
                    jtp.setText("");
                    StyledDocument doc = (StyledDocument) jtp.getDocument();

                    //Description
                    doc.insertString(doc.getLength(), "Description:\n", boldStyle);
                    doc.insertString(doc.getLength(), method.description+"\n\n", null);
                    //Syntax
                    List<String> syntaxList = method.syntaxList;
                    doc.insertString(doc.getLength(), "Syntax:\n", boldStyle);
                    for(String syntax:syntaxList)
                        doc.insertString(doc.getLength(), syntax + "\n", syntaxStyle);
                    //Options
                    List<Option> optionList = method.optionList;
                    for(Option option:optionList){
                        doc.insertString(doc.getLength(), "\n"+option.name+"\n", boldStyle);
                        for(String paramStr:option.paramList)
                            doc.insertString(doc.getLength(), "  \u25CF  "+paramStr+"\n", null);
                    }
                    jtp.setCaretPosition(0);
                    return;
                }
            }

        } catch (BadLocationException e) {
            ErrorHandler.logAndReportException(e);
        }
        jtp.setText("N/A");
    }

    /**
     * The class is found through ScriptManager's script name for the Java class. Underscores in
     * param become spaces before a case-insensitive match, so "line_style" matches an option named
     * "Line Style". The first matching option's own stored list is returned, and null is returned
     * when nothing matches.
     */
    public List getParameterList(String methodName, Class classToFetchFrom, String param) {
        String classname=ScriptManager.getClass(classToFetchFrom).getScriptName();
        HashMap methods = hm.get(classname);
        if(methods!=null && methodName!=null){
            Method method = (Method) methods.get(methodName.toLowerCase());
            if(method!=null){
                param = param.replace("_"," ");
                List<Option> optionList = method.optionList;
                for(Option option:optionList){
                    if(option.name.equalsIgnoreCase(param)){
                        return option.paramList;
                    }
                }
            }
        }
		return null;
	}

    /**
     * True whenever the option exists, even if it lists no values.
     */
    public boolean hasOption(String methodName, Class classToFetchFrom, String option){
        return getParameterList(methodName,classToFetchFrom,option)!=null;
    }

	/**
	 * Returns the node value of the first child of the first matching element, normally its text.
	 * It returns "" when no element matches or when the element is empty.
	 */
	private String getItem(Node doc, String tag) {
		List list = getItemList(doc, tag);
		if(!list.isEmpty() && ((Node)list.get(0)).getFirstChild()!=null){
			return ((Node)list.get(0)).getFirstChild().getNodeValue();
		}
		return "";
	}
    /**
     * Matches direct children only, by exact, case-sensitive node name, in document order.
     */
    private List<Node> getItemList(Node doc, String tag) {
        List<Node> list = new ArrayList<>();
        NodeList nl = doc.getChildNodes();
        Node n;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeName().equals(tag)) {
                list.add(n);
            }
        }
        return list;
    }

 
    private static class Method{
        public String name;
        public String description;
        public String example;
        public List<String> syntaxList;
        public List<Option> optionList;

        public Method(){
            this.syntaxList=new ArrayList<>();
            this.optionList=new ArrayList<>();
        }
    }
    private static class Option{
        public String name;
        public List<String> paramList;

        public Option(){
            this.paramList=new ArrayList<>();
        }
    }

    /**
     * Walks the DOM recursively. Any node not named "class" is descended into, so class elements
     * may sit at any depth, but nothing inside a "class" element is searched for further classes.
     * For example, a class "X" whose method "Foo" has syntax name "foo(a)" and a param "Mode" with
     * option "fast" becomes hm["X"]["foo"], with syntaxList ["foo(a)"] and one option Mode
     * ["fast"].
     */
    private void parseXMLNodes(HashMap<String, HashMap> components, NodeList tempNodeList) {
        Node tempNode;
        String className;
        String methodName;
        HashMap mhm;
        Method curMethod;
        List<Node> ns, os;
        Option curOption;
        for (int i = 0; i < tempNodeList.getLength(); i++) {
            tempNode = tempNodeList.item(i);
            if (tempNode.getNodeName().equals("class")) {
                className=getItem(tempNode, "name");
                mhm=new HashMap<>();
                // A repeated class name replaces the earlier class's method map.
                components.put(className, mhm);

                ns = getItemList(tempNode, "method");
                for (Node n : ns) {
                    curMethod=new Method();
                    methodName=getItem(n, "name");
                    curMethod.name=methodName;
                    curMethod.description=getItem(n, "description");
                    curMethod.example=getItem(n, "example");

                    os = getItemList(n, "syntax");
                    for(Node no:os){
                        curMethod.syntaxList.add(getItem(no, "name"));
                    }

                    // Each param element becomes an Option whose values are the names of its
                    // option children.
                    os = getItemList(n, "param");
                    for(Node no:os){
                        curOption=new Option();
                        curOption.name=getItem(no, "name");

                        List<Node> ps = getItemList(no, "option");
                        for(Node np:ps){
                            curOption.paramList.add(getItem(np,"name"));
                        }
                        curMethod.optionList.add(curOption);
                    }

                    // Keys are lower-cased to match the lookups. A later method whose name differs
                    // only in case replaces the earlier one.
                    mhm.put(curMethod.name.toLowerCase(), curMethod);
                }
            } else {
                parseXMLNodes(components, tempNode.getChildNodes());
            }
        }
    }

}
