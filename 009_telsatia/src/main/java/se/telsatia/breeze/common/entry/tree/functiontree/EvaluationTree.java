/*
 * Builds and holds a tree of function nodes, read from XML or given a ready root, and runs
 * whole-tree operations on it. The XML constructor makes the first nested "function" element the
 * root and attaches deeper "function" elements below it recursively. Cacheable function instances
 * are shared through a caller-supplied map keyed by each function's string form. Descriptor
 * calculation, evaluation, saving and lookups all start at the root and hand off to the nodes, and
 * the traversal helpers walk depth-first with each parent before its children. The root is the
 * only state: setRoot also links it back to this tree, and several methods assume it has been set.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.ObjectHolder;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.map.common.error.Logg;

public class EvaluationTree extends AbstractFunctionTree implements TreeListInterface {

	/**
	 * Single entry point into the node hierarchy; every query and traversal in this class starts
	 * here.
	 */
	private FunctionTreeNode root;
	
	public EvaluationTree(FunctionTreeNode root) {
		this();
		setRoot(root);
	}
	
	public EvaluationTree() {
		super("workflow");
	}
	
	/**
	 * Unlike the other constructors this one does not chain to this(), so the "workflow" name
	 * passed to super there is not used. The name comes from the XML element instead, and the root
	 * stays null when the element has no "function" child.
	 */
	public EvaluationTree(Node tree, HashMap<String, AbstractBreezeFunction> functions) {
		setName(XmlParserHelper.getName(tree));
		List<Node> children = XmlParserHelper.getNodeList(tree, "function", null);
		// Only the first "function" child becomes the root; any sibling "function" elements at
		// this level are ignored.
		if (children.size() > 0) {
			Node child = children.get(0);
			FunctionTreeNode node = parseDefaultFunction(child, functions);
			parseTree(node, child, functions);
			setRoot(node);
		}
	}
	
	/**
	 * Recursion walks the XML and the node tree side by side: each "function" element under node
	 * becomes a child of treeNode.
	 */
	private void parseTree(FunctionTreeNode treeNode, Node node, HashMap<String, AbstractBreezeFunction> functions) {
		List<Node> functionList = XmlParserHelper.getNodeList(node, "function", null);
		for (Node child : functionList) {
			FunctionTreeNode childNode = parseDefaultFunction(child, functions);
			// A child whose type is not registered comes back null and is not attached.
			if (treeNode != null && childNode != null) {
				treeNode.addChild(childNode);
			}
			// The recursion still runs for a null child, but its descendants then get a null
			// parent and are never attached. For example, an unknown type at depth two drops its
			// whole subtree.
			parseTree(childNode, child, functions);
		}
	}
	
	/**
	 * Creates the node from the "type" attribute through FunctionHelper and lets the node read the
	 * rest of its settings from the element. It returns null when the type is not registered.
	 */
	private FunctionTreeNode parseDefaultFunction(Node node, HashMap<String, AbstractBreezeFunction> functions) {
        String type = XmlParserHelper.getAttribute(node, "type");
		FunctionTreeNode treeNode = FunctionHelper.createDefaultFunction(type);	
		if (treeNode == null) {
			return null;
		}
		treeNode.parse(node);
		AbstractBreezeFunction function = treeNode.getFunction();

		// For cacheable functions the first instance seen for a given toString key is stored in
		// the shared map, and every later node with the same key is given that same instance,
		// including nodes in other trees parsed with the same map.
		if (function != null && function.supportCache()) {
			AbstractBreezeFunction cachedFunction = functions.get(function.toString());
			if (cachedFunction == null) {
				cachedFunction = function;
				functions.put(function.toString(), function);	
			}			
			treeNode.setFunction(cachedFunction);
		}
		return treeNode;
	}
	
	public void calculateDescriptors(BreezeProgress bp, DescriptorInterface parent, HashMap<AbstractBreezeFunction, float[]> cache, RtFramesAndRefs frames, RtSpatialObject segmenation) {
		FunctionTreeNode root = getRoot();
		if (root != null) {
			root.calculateDescriptors(bp, cache, parent, frames, segmenation);
		}
	}
	
	public double evaluate(DescriptorInterface descriptors) {
		FunctionTreeNode root = getRoot();
		if (root != null) {		
			return root.evaluate(descriptors);
		}
		return 0;
	}
	
	/**
	 * Returns null when there is no root; otherwise the holder is seeded and filled by the root's
	 * recursive evaluation.
	 */
	public EvaluateResultHolder evaluateAll(DescriptorInterface descriptors) {
		FunctionTreeNode root = getRoot();
		if (root != null) {
			double value = 0;
			// The starting value is 1 only for a tree named exactly "Warning" (case-sensitive);
			// every other tree starts from 0.
			if (getName().equals("Warning")) {
				value = 1;
			}
			EvaluateResultHolder holder = new EvaluateResultHolder(this, value);
			root.evaluateAll(holder, descriptors);
			return holder;
		}
		return null;
	}
	
	public List<DescriptorTreeNode> getDescriptorNodes() {
		List<DescriptorTreeNode> nodes = new ArrayList<>();
		if (getRoot() != null) {
		    getDescriptorNodes(nodes);
		}
		return nodes;
	}
	
	/**
	 * Requires a root to be set; the no-argument overload checks this before calling here.
	 */
	public void getDescriptorNodes(List<DescriptorTreeNode> result) {
	    getRoot().getDescriptors(result);
	}
	
	public boolean hasEnableSegmentations() {
		List<SegmentationNode> nodes = SegmentationNode.getSegmentationNodes(getRoot());
		for (SegmentationNode node : nodes) {
			if (node.isEnabled()) {
				return true;
			}
		}
		return false;
	}
	
	public AbstractBreezeFunction getFunction() {
		if (getRoot() != null) {
			return getRoot().getFunction();
		}
		return null;
	}
	
	public FunctionTreeNode getRoot() {
		return root;
	}
	
	public String getType() {
		return "evaluation";
	}

	public void removeDescriptorNodes(List<DescriptorTreeNode> removeables) {
	    getRoot().removeDescriptors(removeables);
	}
	
	public boolean hasInfo(AbstractDescriptorInfo info) {
		return getRoot().getNodeByInfo(info) != null;
	}
	
	@Override
	public Node save(Node base, boolean saveAll) {
		// The base class writes the tree element first, and the nodes are then written beneath the
		// node it returns.
		Node parent = super.save(base, saveAll);
		FunctionTreeNode root = getRoot();
		if (root != null) {
			saveTree(parent, root, saveAll);
		}
		return null;
	}
	
	/**
	 * The root must not be null, because it is given a back-reference to this tree.
	 */
	public void setRoot(FunctionTreeNode root) {
		this.root = root;
		root.setTree(this);
	}
	
	/**
	 * The node passed in is always written. A child that is disabled is skipped together with its
	 * whole subtree unless saveAll is true.
	 */
	private Node saveTree(Node parent, FunctionTreeNode treeNode, boolean saveAll) {
		Node node = treeNode.save(parent);
		List<FunctionTreeNode> children = treeNode.getChildList();
		for (FunctionTreeNode child : children) {
		    if (saveAll || child.isEnabled()) {
		    	saveTree(node, child, saveAll);
		    }
		}
		return node;
	}
	
	@Override
    public FunctionTreeNodeWithId getTreeNodeById(String key) {
	    return getRoot().getNodeById(key);	    
	}
			
	/**
	 * Any exception thrown during the walk, including the one raised when there is no root, is
	 * logged here. The nodes after the failing one are then not visited.
	 */
	public void loadRtAnalyis() {
		try {
			loadRtAnalysis(root);
		} catch (Exception e) {
			Logg.error("Cannot load analysis", e);
		}
	}
	
	private void loadRtAnalysis(FunctionTreeNode node) {
	    node.getAnalyse();
		List<FunctionTreeNode> childList = node.getChildList();
		for (FunctionTreeNode child : childList) {
			loadRtAnalysis(child);
		}		
	}

	public interface FunctionAction { void onFunction(FunctionTreeNode node, AbstractBreezeFunction function); };
	public interface NodeAction { void onNode(FunctionTreeNode node); };

	public void forEveryFunction(FunctionAction action) {
		forEveryNode(getRoot(), (FunctionTreeNode node) -> {
			AbstractBreezeFunction function = node.getFunction();
			if (function != null) {
				action.onFunction(node, function);
			}
		});
	}

	public void forEveryNode(NodeAction action) {
		forEveryNode(getRoot(), action);	
	}
	
	/**
	 * Pre-order traversal: the action runs on a node before any of its children, so parents are
	 * always seen first.
	 */
	private void forEveryNode(FunctionTreeNode node, NodeAction action) {
		action.onNode(node);
		for (FunctionTreeNode child : node.getChildList()) {
			forEveryNode(child, action);
		}		
	}

	/**
	 * Only nodes that have a function are checked. The search does not stop at a match, so if
	 * several nodes share the uid, the last one visited in pre-order is returned.
	 */
	public FunctionTreeNode getNodeByUid(String segmentId) {
		ObjectHolder<FunctionTreeNode> result = new ObjectHolder<>();
		forEveryFunction((FunctionTreeNode node, AbstractBreezeFunction function) -> {
			if (node instanceof FunctionTreeNodeWithId) {
				FunctionTreeNodeWithId id = (FunctionTreeNodeWithId)node;
				if (id.getUid().equals(segmentId)) {
					result.set(node);
				}
			}
		});
		return result.getValue();
	}
	
	public List<FunctionTreeNode> getSegmentationNodes(SegmentationIdentifier id) {
		if (id.HashId != null) {
			// A hash id takes precedence over the level. List.of rejects null elements, so it
			// throws NullPointerException if the lookup yields null, and the list it returns
			// cannot be modified.
			return List.of(getNodeByUid(id.HashId));	
		}
		// Used only when HashId is null, and then Level must be non-null. The result is copied
		// into a modifiable ArrayList.
		return new ArrayList<>(SegmentationNode.getNodesAtLevel(getRoot(), id.Level.intValue(), false));
	}
	
	public boolean isEmpty() {
		return root.getChildCount() == 0;
	}
}
