/*
 * Owns a workflow's named function tree lists, keyed by context name, and moves them to and from
 * XML. Loading runs from an input stream or a node down to each context element. Each context
 * element becomes one FunctionTreeList, replacing any list with the same name. Saving writes a
 * descriptors element that holds one context element per list. Because the store is a HashMap,
 * lists are returned and saved in no fixed order.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class FunctionTreeListMap {

	/**
	 * Maps each context name to at most one list; a later put under the same name replaces the
	 * earlier list.
	 */
	private final HashMap<String, FunctionTreeList> functionTreeListHash;

	/**
	 * Writes one context element named after the list and saves each of its trees inside it, in
	 * list order.
	 */
	public void addRecipes(Element e, FunctionTreeList functionGraphStorage) {

		List<AbstractFunctionTree> functionGraphList = functionGraphStorage.getChildList();
		Element contextTag = XmlParserHelper.addElement(e, "context");
		contextTag.setAttribute("name", functionGraphStorage.getName());
		for (AbstractFunctionTree functionGraph : functionGraphList) {
			functionGraph.save(contextTag, true);
		}
	}

	public FunctionTreeListMap(Workflow p) {
		workflow = p;
		functionTreeListHash = new HashMap<String, FunctionTreeList>();
	}

	/**
	 * Copies the values into a new list, so callers may change the result without touching the
	 * map.
	 */
	public List<FunctionTreeList> getFunctionGraphs() {
		List<FunctionTreeList> entry = new ArrayList<FunctionTreeList>();
		for (Map.Entry<String, FunctionTreeList> e : functionTreeListHash.entrySet()) {
			entry.add(e.getValue());
		}
		return entry;
	}

	/**
	 * Tree names match ignoring case, unlike FunctionTreeList.getGraphByName; an unknown set
	 * yields a newly registered empty list and so null.
	 */
	public AbstractFunctionTree getFunctionTree(String functionSet, String functionName) {

		FunctionTreeList ftl = getFunctionTreeList(functionSet);
		if (ftl != null) {
			for (AbstractFunctionTree eg : ftl.getChildList())
				if (eg.getName().equalsIgnoreCase(functionName))
					return eg;
		}
		return null;
	}

	/**
	 * Never returns null: an unknown key gets a new empty list that is named and stored, so plain
	 * lookups also grow the map.
	 */
	public FunctionTreeList getFunctionTreeList(String key) {
		FunctionTreeList r = functionTreeListHash.get(key);
		if (r == null) {
			r = new FunctionTreeList(this);
			r.setName(key);
			functionTreeListHash.put(key, r);
		}
		return r;
	}

	/**
	 * A single function map is shared by every context found under this node.
	 */
	public void parse(Node node) {
		HashMap<String, AbstractBreezeFunction> hash = new HashMap<String, AbstractBreezeFunction>();
		for (Node n : XmlParserHelper.getNodeList(node, "context", null)) {
			parse(hash, n);
		}

	}

	/**
	 * Builds a fresh list for the context and stores it only after parsing, replacing any existing
	 * list with that name.
	 */
	public void parse(HashMap<String, AbstractBreezeFunction> hash, Node node) {
		String name = XmlParserHelper.getName(node);
		FunctionTreeList functionGraphStorage1 = this.createFunctionGraph();
		functionGraphStorage1.setName(name);
		functionGraphStorage1.parse(this, node, hash);
		functionTreeListHash.put(name, functionGraphStorage1);

	}

	public void clear() {
		functionTreeListHash.clear();
	}

	public Element save(Node node) {
		Element xmlNode = XmlParserHelper.addElement(node, "descriptors");

		for (FunctionTreeList fg : functionTreeListHash.values()) {
			addRecipes(xmlNode, fg);
		}
		return xmlNode;
	}

	/**
	 * Puts the given tree alone into a list named workflow, replacing any earlier workflow list.
	 */
	public void addWorkflowTree(final EvaluationTree currentEvaluationGraphTreeLessModel) {
		FunctionTreeList functionGraphStorage1 = this.createFunctionGraph();
		functionGraphStorage1.setName("workflow");
		functionGraphStorage1.addChild(currentEvaluationGraphTreeLessModel);
		functionTreeListHash.put("workflow", functionGraphStorage1);

	}

	/**
	 * Overridable by subclasses; both parse and addWorkflowTree build their lists through it.
	 */
	protected FunctionTreeList createFunctionGraph() {
		return new FunctionTreeList(this);
	}

	public void parse(InputStream resourceAsStream) {
		NodeList parseXML = XmlParserHelper.parseXML(resourceAsStream);

		parseChildren(parseXML);

	}

	/**
	 * Takes the first parsed node and passes each direct child, text nodes included, to
	 * parse(Node), which picks the context elements under it.
	 */
	private void parseChildren(NodeList parseXML) {
		Node i = parseXML.item(0);
		NodeList childNodes = i.getChildNodes();

		for (int q = 0; q < childNodes.getLength(); q++) {
			Node item = childNodes.item(q);
			parse(item);
		}
	}

	private final Workflow workflow;

	public Workflow getWorkflow() {
		return workflow;
	}

}
