/*
 * Keeps a named, ordered set of function trees that belongs to one FunctionTreeListMap. It builds
 * those trees from graph elements in XML, then runs or searches them in insertion order. Each
 * added tree gets this list as its parent. Every tree is treated as an EvaluationTree when
 * descriptors are calculated or nodes are looked up by id.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class FunctionTreeList implements Iterable<AbstractFunctionTree>, Cloneable, TreeListInterface {

	private String name;

	private final List<AbstractFunctionTree> functionGraphList;
	private final FunctionTreeListMap parent;

	public FunctionTreeList(FunctionTreeListMap parent) {
		this.parent = parent;
		functionGraphList = new ArrayList<AbstractFunctionTree>();
	}

	/**
	 * Sets the back-reference before adding, so a tree added here always knows its owning list.
	 */
	public void addChild(AbstractFunctionTree child) {
		child.setParent(this);
		functionGraphList.add(child);

	}

	/**
	 * Returns the first tree in insertion order, or null when the list is empty.
	 */
	public AbstractFunctionTree getDefaultFunctionTree() {
		for (AbstractFunctionTree f : this) {
			return f;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each graph element becomes one tree, appended in document order; the same function map is
	 * passed to every tree built, so they all share it.
	 */
	public void parse(FunctionTreeListMap root, Node node, HashMap<String, AbstractBreezeFunction> additionalFactorFunction) {
		var nodeList = XmlParserHelper.getNodeList(node, "graph", null);
		for (Node n : nodeList) {
			String type = XmlParserHelper.getAttribute(n, "type");
			AbstractFunctionTree functionGraph = createChild(type, n, additionalFactorFunction);
			addChild(functionGraph);
		}
	}

	private AbstractFunctionTree createChild(String type, Node n, HashMap<String, AbstractBreezeFunction> additionalFactorFunction) {
		return new EvaluationTree(n, additionalFactorFunction);
	}

	/**
	 * Computes descriptors tree by tree in list order, each with the same descriptor model and
	 * frames.
	 */
	public void perform(BreezeProgress p, DescriptorInterface descriptorTree, RtFramesAndRefs frames) {

		for (AbstractFunctionTree functionTree : this) {
			((EvaluationTree) functionTree).calculateDescriptors(p, descriptorTree, frames, null);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Exact, case-sensitive name match; the first match wins and null means no tree has that name.
	 */
	public AbstractFunctionTree getGraphByName(String name) {
		for (AbstractFunctionTree g : this) {
			if (g.getName().equals(name))
				return g;
		}
		return null;
	}

	public Iterator<AbstractFunctionTree> iterator() {
		return functionGraphList.iterator();
	}

	/**
	 * Returns the backing list itself, so additions through it bypass addChild and set no parent.
	 */
	public List<AbstractFunctionTree> getChildList() {

		return functionGraphList;
	}

	/**
	 * Searches the trees in order and returns the first node with that id, or null if none has it.
	 */
	public FunctionTreeNodeWithId getTreeNodeById(String id) {
		for (AbstractFunctionTree graph : getChildList()) {
			FunctionTreeNodeWithId nodeById = ((EvaluationTree) graph).getTreeNodeById(id);
			if (nodeById != null)
				return nodeById;
		}
		return null;
	}

	public FunctionTreeListMap getParent() {
		return parent;
	}

}
