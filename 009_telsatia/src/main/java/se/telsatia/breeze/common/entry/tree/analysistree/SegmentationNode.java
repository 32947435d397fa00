/*
 * A function tree node that wraps a segmentation function. Its children are port nodes, one per
 * class the function reports, and further analysis nodes hang below those ports. The last child
 * serves as the default port. Static helpers walk a tree to find segmentation nodes, compute
 * nesting levels, and group the nodes into one SegmentationNodeList per level. Parsing and saving
 * run the superclass first and then the function, so a function must be set before either is
 * called. setFunction links the function back to this node.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.AbstractModelSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SegmentationNode extends FunctionTreeNodeWithId {

	/**
	 * Set only through setFunction or clone. Many methods check it for null, but parse, save and
	 * isCalculateAverages use it directly.
	 */
	private AbstractSegmentation function;

	public SegmentationNode(String uid) {
		super(uid);
	}

	public SegmentationNode() {
	}

	/**
	 *
	 * @return zero
	 */
	@Override
	public double evaluate(DescriptorInterface descriptors) {
		// Segmentation nodes contribute no descriptor value of their own.
		return 0;
	}

	@Override
	public AbstractSegmentation getFunction() {
		return function;
	}

	@Override
	public String getNodeString(TextType type) {
		if (function != null) {
			// The requested text type is not passed on; the function always receives -1 and
			// TextType.Normal.
			return function.getNodeString(this, -1, TextType.Normal);
		}
		return "";
	}

	@Override
	public String getShapeType() {
		// An inverse function gets the background shape key instead of the normal one.
		if (function != null && function.isInverse()) {
			return "segmentate_bg";
		}
		return "segmentate";
	}

	@Override
	public boolean isComparison() {
	    if(function != null) {
	        return function.isComparison();
	    }
	    return super.isComparison();
	}

	@Override
	public SegmentationNode clone(boolean deep) {
		SegmentationNode copy = (SegmentationNode) super.clone(deep);
		// Gives the copy a clone of the function rather than whatever super.clone left in this
		// field.
		if (function != null) {
			copy.function = (AbstractSegmentation) function.clone();
		}
		return copy;
	}

	@Override
	public void parse(Node xml) {
		super.parse(xml);
		// The function reads its own settings from the same element the superclass just parsed.
		function.parse(xml);
	}

	@Override
	public Node save(Node parent) {
		Element xml = (Element) super.save(parent);
		// The function writes its settings into the element the superclass created.
		function.save(xml);
		return xml;
	}

	@Override
	public void setFunction(AbstractBreezeFunction function) {
		// The cast throws ClassCastException for a function that is not a segmentation. setNode
		// links the function back to this node.
		this.function = (AbstractSegmentation) function;
		this.function.setNode(this);
	}

	/**
	 * The workflow may be null, as in createDefault and getDefaultPort; it is used only to fill
	 * default parameters of model segmentations. Three classes with three existing port children
	 * only renames the ports and keeps their subtrees. Two classes with one non-port child builds
	 * two new default ports and moves that child under the second port. Zero classes leaves the
	 * children unchanged.
	 */
	public void recreateSegmentationPorts(Workflow workflow) {
	    if (function != null) {
			if(function instanceof AbstractModelSegmentation afunc) {
				afunc.setDefaultAnalyseParameterValueIfNeeded(workflow);
			}
	        // These are the children from before any rebuild; the rebuild branch reattaches them
	        // below the new last port.
	        List<FunctionTreeNode> existingPorts = getChildList();
    	    Object[] classes = function.getClasses();
    	    // Existing ports are kept and only renamed when there are as many as classes and the
    	    // first child is a port; otherwise, when there are classes, all ports are rebuilt.
    	    if(classes.length > 0 && classes.length == existingPorts.size() && existingPorts.get(0) instanceof SegmentationPort) {
    	        for(int i = 0; i < classes.length; ++i) {
    	            FunctionTreeNode portNode = existingPorts.get(i);
                    portNode.setAlias(classes[i].toString());
    	        }
    	    }
    	    else if (classes.length > 0) {
                setChildList(new ArrayList<FunctionTreeNode>());
    	        FunctionTreeNode lastNode = null;
        	    for(Object classObj : classes) {
        	        // Each class gets a fresh default port node together with its port function,
        	        // named after the class.
        	        AbstractSegmentationPortInfo segInfo = new DefaultSegmentationPort.Info();
        	        FunctionTreeNode node = segInfo.createNode();
        	        node.setFunction(segInfo.createFunction());
        	        node.setAlias(classObj.toString());
        	        addChild(node);
        	        lastNode = node;
        	    }
	            // Move the previous children to the last port
	            if(lastNode != null) {
                    // Children of old ports are flattened into the last port, while any non-port
                    // children are moved under it directly.
                    for (FunctionTreeNode existingSeg : existingPorts) {
                        if (existingSeg instanceof SegmentationPort) {
                            for (FunctionTreeNode existingNode : existingSeg.getChildList()) {
                                lastNode.addChild(existingNode);
                            }
                        }
                        else {
                            lastNode.addChild(existingSeg);
                        }
                    }
	            }
    	    }
	    }
	}

    @Override
    public void replaceWith(FunctionTreeNode node) {
        // Before a non-segmentation node takes this node's place, the default port's children
        // become this node's children, so the subtree below the default port is what the
        // superclass replacement works with.
        if(!(node instanceof SegmentationNode)) {
            setChildList(getDefaultPort().getChildList());
        }
        super.replaceWith(node);
    }

	@Override
	public void addToolTipText(Workflow workflow, StringBuffer sb) {
		if (function != null) {
			function.addToolTipText(workflow, this, sb);
		}
	}

	@Override
	public String toString() {
		if (function != null) {
			return function.toString();
		}
		return super.toString();
	}

	@Override
	public void calculateDescriptors(BreezeProgress progress, HashMap<AbstractBreezeFunction, float[]> descriptorValues, DescriptorInterface descriptors, RtFramesAndRefs framesAndRefs, RtSpatialObject segmentatedRoi) {
	}

	public boolean isCalculateAverages() {
		return function.isCalculateAverages();
	}

	@Override
	public boolean isManualAdd() {
		return true;
	}

	/**
	 * May restructure the children. If the last child is not a port, the ports are rebuilt with a
	 * null workflow and the last child is checked again. It returns null when there is no function
	 * or the function reports no classes.
	 */
	public SegmentationPort getDefaultPort() {
		FunctionTreeNode node = getLastTreeNode();
		if(node instanceof SegmentationPort)
			return (SegmentationPort) node;
        recreateSegmentationPorts(null);
        node = getLastTreeNode();
        if(node instanceof SegmentationPort)
            return (SegmentationPort) node;
        return null;
	}

    private FunctionTreeNode getLastTreeNode() {
        if(getChildCount() > 0)
            return getChild(getChildCount() - 1);
        return null;
    }

    @Override
    public List<DescriptorTreeNode> getDescriptorNodes(boolean onlyEnabledNodes) {
        // Descriptor nodes are taken only from the default port.
        return getDefaultPort().getDescriptorNodes(onlyEnabledNodes);
    }

	public static SegmentationNode createDefault() {
		// Creates a model segmentation node and builds its ports straight away, so getDefaultPort
		// finds one.
		SegmentationNode segNode = (SegmentationNode) FunctionHelper.createNew(new ModelSegmentation.Info());
		segNode.recreateSegmentationPorts(null);
		return segNode;
	}

	/**
	 * Follows a chain, at each step taking the first segmentation among the direct children or
	 * among the port children. Root then A (first under root) then B (first under A's ports);
	 * later siblings are never visited.
	 */
	public static List<SegmentationNode> getSegmentationNodes(FunctionTreeNode tree) {
		List<SegmentationNode> segNodes = new ArrayList<>();
		SegmentationNode next = getNextSegmentationNode(tree);
		while (next != null) {
			segNodes.add(next);
			next = getNextSegmentationNode(next);
			if (next == null) {
				break;
			}
		}

		return segNodes;
	}

	/**
	 * Collects every nested segmentation and returns the one with the greatest level.
	 * ArrayList.sort is stable, so among equal levels the one found last in depth-first order
	 * wins.
	 */
	public static SegmentationNode getLastSegmentationNode(FunctionTreeNode tree) {
		List<SegmentationNode> segList = new ArrayList<>();
		addSegmentationsRecursive(segList, tree);
		if (segList.size() > 0) {
			segList.sort(new Comparator<SegmentationNode>() {

				@Override
				public int compare(SegmentationNode o1, SegmentationNode o2) {
					Integer i1 = getSegmentationLevel(o1);
					Integer i2 = getSegmentationLevel(o2);
					return Integer.compare(i1, i2);
				}
			});
			return segList.get(segList.size() - 1);
		}
		return null;
	}
	
    public static SegmentationNode getNextSegmentationNode(FunctionTreeNode node) {
        List<SegmentationNode> nodes = getSegmentations(node);
        if (nodes.size() > 0) {
            return nodes.get(0);
        }
		return null;
    }

	/**
	 * Looks only at direct children and one level into ports, not deeper.
	 */
	public static List<SegmentationNode> getSegmentations(FunctionTreeNode parent) {
		List<SegmentationNode> segmentations = new ArrayList<>();
		List<FunctionTreeNode> children = parent.getChildList();
		for (FunctionTreeNode node : children) {
			if (node instanceof SegmentationNode) {
				SegmentationNode segmentationNode = (SegmentationNode) node;
				segmentations.add(segmentationNode);
			} else if (node instanceof SegmentationPort) {
				List<FunctionTreeNode> portchildren = node.getChildList();
				for (FunctionTreeNode portnode : portchildren) {
					if (portnode instanceof SegmentationNode) {
						SegmentationNode portsegnode = (SegmentationNode) portnode;
						segmentations.add(portsegnode);
					}
				}
			}
		}
		return segmentations;
	}

	/**
	 * Recurses into every child, including segmentation nodes already added, and returns the same
	 * list it was given.
	 */
	public static List<SegmentationNode> addSegmentationsRecursive(List<SegmentationNode> segList, FunctionTreeNode parent) {
		List<FunctionTreeNode> children = parent.getChildList();
		for (FunctionTreeNode node : children) {
			if (node instanceof SegmentationNode) {
				segList.add((SegmentationNode)node);
			} 
			addSegmentationsRecursive(segList, node);
		}
		return segList;
	}

	/**
	 * Counts the ancestors that are segmentation nodes, plus the root (the ancestor whose parent
	 * is not a function tree node). For root, segmentation A, port, then segmentation B, B gets 2
	 * (A and root), A gets 1, and the root itself gets 0.
	 */
	public static int getSegmentationLevel(FunctionTreeNode node) {
		int level = 0;
		while (node != null && node.getParent() instanceof FunctionTreeNode) {
			FunctionTreeNode child = node;
			node = child.getParent();
			if(node instanceof SegmentationNode || !(node.getParent() instanceof FunctionTreeNode)) {
				++level;
			}
		}

		return level;
	}
	
	
    public static String getSegmentationHashId(FunctionTreeNode node)
    {
        if(node instanceof SegmentationNode node2)
            return node2.getUid();
        return "";
    }

	/**
	 * 
	 * Returns the nearest enclosing segmentation node, or the root node
	 * if the node is not below any segmentation.
	 */
	public static FunctionTreeNode getParentNode(FunctionTreeNode node) {
		// A null input yields null. A node with no parent is returned as it is. A port parent is
		// replaced by the segmentation node that owns it.
		while (node != null) {
			FunctionTreeNode parent = node.getParent();
			if(parent instanceof SegmentationPort) {
				return ((SegmentationPort)parent).getSegmentationNode();
			}
			else if(parent instanceof SegmentationNode)
				return parent;
			if(parent == null) {
				return node;
			}
			node = parent;
		}
		return null;
	}
	
	/**
     * 
     * Like getParentNode, but returns the default port when the
     * parent is a segmentation node.
     */
    public static FunctionTreeNode getParentNodeOrDefaultPort(FunctionTreeNode node) {
		FunctionTreeNode parent = getParentNode(node);
		if (parent != null) {
			if (parent instanceof SegmentationNode)
				return ((SegmentationNode)parent).getDefaultPort();
			return parent;
		}
		return null;
	}

	public static FunctionTreeNode getNodeOrDefaultPort(FunctionTreeNode node) {
		if (node instanceof SegmentationNode)
			return ((SegmentationNode)node).getDefaultPort();
		return node;
	}

	/**
	 * The level argument acts as a floor and is never incremented on the way down. Disabled
	 * children are skipped, but the starting node counts even when disabled. For root, enabled A,
	 * port, then B, getMaxLevel(root, 0) gives B=1, port=1, A=2 and root=2.
	 */
	public static int getMaxLevel(FunctionTreeNode node, int level) {
        int maxLevel = level;
		for (FunctionTreeNode child : node.getChildList()) {
            if(child.isEnabled()) {
                int newLevel = getMaxLevel(child, level);
                if (newLevel > maxLevel)
                    maxLevel = newLevel;
            }
		}
		if(node instanceof SegmentationNode) {
			return maxLevel+1;
		}
		return maxLevel;
	}

	public static SegmentationNodeList getNodesAtLevel(FunctionTreeNode rootNode, int level) {
		return getNodesAtLevel(rootNode, level, true);
	}

	/**
	 * Levels are 1-based, so level 1 reads index 0. A level outside the range returns a new empty
	 * list tagged with that level.
	 */
	public static SegmentationNodeList getNodesAtLevel(FunctionTreeNode rootNode, int level, boolean onlyEnabledNodes) {
		List<SegmentationNodeList> segList = SegmentationNode.getSegmentationLists(rootNode, onlyEnabledNodes);
		int index = level - 1;
		if (index >= 0 && index < segList.size()) {
			return segList.get(index);
		}
		return new SegmentationNodeList(level);
	}

	public static List<SegmentationNodeList> getSegmentationLists(FunctionTreeNode node) {
		return getSegmentationLists(node, true);
	}

	/**
	 * For each level, a list of all nodes at that level
	 *
	 **/
	public static List<SegmentationNodeList> getSegmentationLists(FunctionTreeNode node, boolean onlyEnabledNodes) {
		List<SegmentationNodeList> segmentationLists = new ArrayList<>();
		addNodes(node, segmentationLists, 0, onlyEnabledNodes);
		return segmentationLists;
	}

    /**
     * Descends only through segmentation nodes and only via their default port, so segmentations
     * under other ports or under non-segmentation children are not reached. With onlyEnabledNodes
     * set, a disabled segmentation is left out together with its whole subtree.
     */
    private static void addNodes(FunctionTreeNode parent, List<SegmentationNodeList> segmentationLists, final int level, boolean onlyEnabledNodes) {
        for (FunctionTreeNode node : parent.getChildList()) {
            if (node instanceof SegmentationNode nodeSeg && (!onlyEnabledNodes || node.isEnabled())) {
                getSegList(segmentationLists, level).add(nodeSeg);
                addNodes(nodeSeg.getDefaultPort(), segmentationLists, level+1, onlyEnabledNodes);
            }
        }
    }

	private static SegmentationNodeList getSegList(List<SegmentationNodeList> segList, int level) {
		// Lists are created lazily. addNodes goes down one level at a time, so a new depth always
		// arrives with level equal to the current size. The stored level is level+1, matching the
		// 1-based numbering.
		if (level == segList.size()) {
			segList.add(new SegmentationNodeList(level + 1));
		}
		return segList.get(level);
	}
}
