/*
 * FunctionTreeNode is the abstract base for nodes of a function tree: it owns parent and child
 * links and provides recursive walks over them. These walks cover descriptor calculation,
 * evaluation, lookup by id and collection of descriptor nodes. Subclasses supply evaluate() and
 * getFunction(), and most factor, analyse and visibility queries forward to that function with
 * getIndex(). Common attributes (alias, enabled, legend bounds) go to XML in save() and come back
 * in parse(). compareTreeOrder places two nodes of the same tree in pre-order.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class FunctionTreeNode implements ObjectWithChildrenAndParent<FunctionTreeNode, FunctionTreeNode>, Cloneable,
        BasicTreeParentInterface {

    private String alias = null;
    private FunctionTreeNode parent;
    private List<FunctionTreeNode> childList = new ArrayList<>();
    private boolean enabled = true;
    private AbstractFunctionTree tree;
    /**
     * Set once at construction; isFresh() measures against it, and clone() copies it, so a clone
     * keeps the source's creation time.
     */
    private final long created = System.currentTimeMillis();
    /**
     * Optional legend bounds; save() writes each only when non-null.
     */
    @Getter
    @Setter
    private Float legendMax;
    @Getter
    @Setter
    private Float legendMin;

    public enum TextType {
        Normal, Table, TableThumbnail, Simple;

        public boolean isTable() {
            return equals(TextType.Table) || equals(TextType.TableThumbnail);
        }
    }
    public boolean isComparison() {
        return false;
    }

    /**
     * The base implementation does no work of its own and forwards to each child in list order.
     */
    public void calculateDescriptors(BreezeProgress progressBar,
                                     HashMap<AbstractBreezeFunction, float[]> calculatedResult, DescriptorInterface descriptor, RtFramesAndRefs imageStorage, RtSpatialObject spatialObject) {
        for (FunctionTreeNode c : getChildList()) {
            c.calculateDescriptors(progressBar, calculatedResult, descriptor, imageStorage, spatialObject);
        }
    }

    /**
     * super.clone() is shallow and would share childList, so the copy gets a new list and
     * recursively cloned children; addChild re-parents each one to the copy. The copy's own parent
     * still points at the source's parent. cloneFactors is only passed down here.
     */
    public FunctionTreeNode clone(boolean cloneFactors) {
        try {
            FunctionTreeNode p = (FunctionTreeNode) super.clone();
            p.setChildList(new ArrayList<FunctionTreeNode>());
            for (FunctionTreeNode c : getChildList()) {
                p.addChild(c.clone(cloneFactors));
            }
            return p;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public abstract double evaluate(DescriptorInterface descriptor);

    /**
     * Post-order: every child's result is put into structResult before this node is evaluated and
     * stored.
     */
    public void evaluateAll(EvaluateResultHolder structResult, DescriptorInterface descriptor) {
        for (FunctionTreeNode c : getChildList()) {
            c.evaluateAll(structResult, descriptor);
        }
        structResult.put(this, new EvaluateResult(this, evaluate(descriptor)));
    }

    public String getAlias() {
        return alias;
    }

    public String getAliasOrSimpleNodeString() {
        return getAliasOrNodeString(TextType.Simple);
    }
    public String getAliasOrNodeString() {
        return getAliasOrNodeString(TextType.Normal);
    }
    public String getAliasOrNodeString(TextType type) {
        return alias != null ? alias : getNodeString(type);
    }

    public void getDescriptors(List<DescriptorTreeNode> descriptorTreeNodeWalkList) {
        for (FunctionTreeNode c : getChildList()) {
            c.getDescriptors(descriptorTreeNodeWalkList);
        }
    }

    public abstract AbstractBreezeFunction getFunction();

    /**
     * Depth-first pre-order search; it returns the first node whose uid matches, and returns null
     * for a null id or when no node matches.
     */
    public final FunctionTreeNodeWithId getNodeById(String nodeFactionId) {
        if (nodeFactionId == null) {
            return null;
        }
        if (this instanceof FunctionTreeNodeWithId && nodeFactionId.equals(((FunctionTreeNodeWithId) this).getUid())) {
            return (FunctionTreeNodeWithId) this;
        } else {
            for (FunctionTreeNode c : getChildList()) {
                FunctionTreeNodeWithId r = c.getNodeById(nodeFactionId);
                if (r != null) {
                    return r;
                }
            }
            return null;
        }
    }

    //TODO - is this absolutely necessary
    public final FunctionTreeNode getNodeByInfo(AbstractDescriptorInfo di) {
        // Segmentation nodes delegate to their default port. Any other node checks only its direct
        // children, comparing the toString of each function info with di's, and returns the first
        // match or null.
        FunctionTreeNode r = null;
        if (this instanceof SegmentationNode) {
            r = ((SegmentationNode) this).getDefaultPort().getNodeByInfo(di);
        } else {
            for (FunctionTreeNode c : getChildList()) {
                if (c.getFunction().getInfo().toString().equals(di.toString())) {
                    r = c;
                    break;
                }
            }
        }
        return r;
    }

    public String getNodeString(TextType type) {
        return toString();
    }

    public String getShapeType() {
        return "evaluate";
    }

    /**
     * Mirrors save(): an absent "enabled" attribute means true.
     */
    public void parse(Node xmlNode) {
        alias = XmlParserHelper.getAttribute(xmlNode, "alias");
        enabled = XmlParserHelper.getBooleanAttribute(xmlNode, "enabled", true);
        setLegendMax(XmlParserHelper.getFloatObjectAttribute(xmlNode, "legendMax"));
        setLegendMin(XmlParserHelper.getFloatObjectAttribute(xmlNode, "legendMin"));
    }

    /**
     * Matching nodes are removed from this list first, so the recursion only visits the children
     * that remain.
     */
    public void removeDescriptors(List<DescriptorTreeNode> descriptorTreeNodeWalkList) {
        getChildList().removeAll(descriptorTreeNodeWalkList);
        for (FunctionTreeNode c : getChildList()) {
            c.removeDescriptors(descriptorTreeNodeWalkList);
        }
    }

    /**
     * The element name comes from getNodeType(), and "enabled" is written only when false,
     * matching parse's default of true. The element is returned so callers can add more to it.
     */
    public Node save(Node doc) {
        Element node = XmlParserHelper.addElement(doc, getNodeType());
        if (alias != null) {
            node.setAttribute("alias", alias);
        }
        if (!enabled) {
            node.setAttribute("enabled", "false");
        }
        if (getLegendMax() != null) {
            node.setAttribute("legendMax", RtDataFormat.toString(getLegendMax()));
        }
        if (getLegendMin() != null) {
            node.setAttribute("legendMin", RtDataFormat.toString(getLegendMin()));
        }
        return node;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The base ignores the function; only subclasses that override this store it.
     */
    public void setFunction(AbstractBreezeFunction abstractFunction) {
    }

    /**
     * The node must have a parent, since replaceChild reads the parent's child list. Its children
     * are appended to b through addChild, which re-parents them. This node's own child list is
     * left as it was.
     */
    public void replaceWith(FunctionTreeNode b) {
        replaceChild(getParent(), this, b);
        for(FunctionTreeNode child: getChildList()) {
            b.addChild(child);
        }
    }

    /**
     * replace the node, a with the new node, b
     *
     * @param p the parent node
     * @param a old child node, being replaced
     * @param b new child node
     */
    private void replaceChild(FunctionTreeNode p, FunctionTreeNode a, FunctionTreeNode b) {
        // If a is not in p's list, nothing changes, b included.
        List<FunctionTreeNode> l = p.getChildList();
        int idx = l.indexOf(a);
        if (idx >= 0) {
            l.set(idx, b);
            b.setParent(a.getParent());
        }
    }

    protected String getNodeType() {
        return "function";
    }

    public boolean isManualAdd() {
        return true;
    }

    /**
     * Also true when getFunction() returns null, because instanceof fails on null.
     */
    public boolean isDuplicate() {
        return !(getFunction() instanceof NoneEvaluate);
    }

    /**
     * Only descends through descriptor children; a non-descriptor child is skipped together with
     * its whole subtree.
     */
    public List<DescriptorTreeNode> getDescriptorNodes(boolean recursive) {
        List<DescriptorTreeNode> descriptorTreeNodes = new ArrayList<>();
        for (FunctionTreeNode node : getChildList()) {
            if (node instanceof DescriptorTreeNode) {
                descriptorTreeNodes.add((DescriptorTreeNode) node);
                if(recursive){
                    descriptorTreeNodes.addAll(node.getDescriptorNodes(recursive));
                }
            }
        }
        return descriptorTreeNodes;
    }

    /**
     * Unlike getDescriptorNodes, descends through every child, so descriptors under non-descriptor
     * nodes are found too, in pre-order.
     */
    public List<DescriptorTreeNode> getAllDescriptorNodes() {
        List<DescriptorTreeNode> descriptorTreeNodes = new ArrayList<>();
        for (FunctionTreeNode node : getChildList()) {
            if (node instanceof DescriptorTreeNode) {
                descriptorTreeNodes.add((DescriptorTreeNode) node);
            }
            descriptorTreeNodes.addAll(node.getAllDescriptorNodes());
        }
        return descriptorTreeNodes;
    }

    @Override
    public List<FunctionTreeNode> getChildren() {
        return getChildList();
    }

    public void setParent(FunctionTreeNode p) {
        parent = p;
    }

    @Override
    public FunctionTreeNode getParent() {
        return parent;
    }

    public void setChildList(List<FunctionTreeNode> l) {
        childList = l;
    }

    @Override
    public List<FunctionTreeNode> getChildList() {
        return childList;
    }

    @Override
    public FunctionTreeNode addChild(FunctionTreeNode n) {
        n.setParent(this);
        childList.add(n);
        return n;
    }

    /**
     * Puts n at the front of the list instead of the end.
     */
    public FunctionTreeNode insertChild(FunctionTreeNode n) {
        n.setParent(this);
        childList.add(0,n);
        return n;
    }

    public FunctionTreeNode getChild(int idx) {
        return childList.get(idx);
    }

    /**
     * Leaves n's parent field unchanged.
     */
    @Override
    public void removeChild(FunctionTreeNode n) {
        childList.remove(n);
    }

    @Override
    public int getChildCount() {
        return childList.size();
    }

    @Override
    public int getChildIndex(FunctionTreeNode n) {
        return childList.indexOf(n);
    }

    public int getIndex() {
        return 0;
    }

    public String getAnalyseUid() {
        return getFunction().getAnalyseUid();
    }

    public BasicAnalyse getAnalyse() {
        return getFunction().getAnalyse();
    }

    /**
     * Any exception from getAnalyse() is swallowed and reported as null.
     */
    public BasicAnalyse getAnalyseCatchError() {
        try {
            return getAnalyse();
        } catch (Exception ex) {
            //Ignore
        }
        return null;
    }

    public String getFactorUid() {
        return getFunction().getFactorUid(getIndex());
    }

    public Factor getFactor() {
        return getFunction().getFactor(getIndex());
    }

    public Factor getVisualizationFactor() {
        return getFunction().getVisualizationFactor(getIndex());
    }

    public boolean hasThumbnailResult() {
        return getFunction().hasThumbnail(getIndex());
    }

    public void addToolTipText(Workflow workflow, StringBuffer buffer) {
        //For analysis to override in order to handle nodes specific tooltips
    }

    /**
     * Walks parent links upward; a node with no parent returns itself.
     */
    public FunctionTreeNode getRoot() {
        FunctionTreeNode root = getParent();
        FunctionTreeNode ultimateRoot = this;

        while (root != null) {
            ultimateRoot = root;
            root = root.getParent();
        }
        return ultimateRoot;
    }

    public boolean isRoot() {
        return getParent() == null;
    }

    public void setTree(AbstractFunctionTree tree) {
        this.tree = tree;
    }

    public AbstractFunctionTree getTree() {
        return tree;
    }

    public List<AdditionalFactor> getAdditionalFactors() {
        return null;
    }

    /**
     * True for 1000 ms after construction.
     */
    public boolean isFresh() {
        return System.currentTimeMillis() - created < 1000;
    }

    public void delete() {
        // Deletes member settings only when the analyse is an RtAnalyse; a failing lookup yields
        // null and nothing is done.
        if (getAnalyseCatchError() instanceof RtAnalyse) {
            MembersSetting.delete((RtAnalyse)getAnalyseCatchError());
        }
    }

    public boolean isVisible() {
        AbstractBreezeFunction f = getFunction();
        // A node without a function counts as visible.
        return f != null ? f.isVisible(getIndex()) : true;
    }

    /**
     * Returns true when node equals this node or any node in this subtree, compared with equals.
     */
    public boolean isChildTo(FunctionTreeNode node) {
        if(this.equals(node)) {
            return true;
        }
        for(FunctionTreeNode child: getChildList()) {
            if(child.isChildTo(node)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBefore(FunctionTreeNode node) {
        return compareTreeOrder(this, node) < 0;
    }

    public boolean isAfter(FunctionTreeNode node) {
        return compareTreeOrder(this, node) > 0;
    }

    /**
     * Orders nodes by a pre-order walk. Take root R with children [A, B], where A has child C. For
     * compare(C, B) the paths are [R,A,C] and [R,B]; they diverge at 1, A is at index 0 and B at 1
     * under R, so the result is -1. An ancestor sorts before its descendant: compare(A, C) gives
     * -1.
     */
    public static int compareTreeOrder(FunctionTreeNode node1, FunctionTreeNode node2) {
        // Handle null cases and same node case
        if (node1 == null || node2 == null) {
            throw new IllegalArgumentException("Nodes cannot be null");
        }
        if (node1 == node2) return 0;

        // Build path from node to root for each node
        List<FunctionTreeNode> path1 = node1.getPathFromRoot();
        List<FunctionTreeNode> path2 = node2.getPathFromRoot();

        // Check if they share the same root
        if (path1.get(0) != path2.get(0)) {
            throw new IllegalArgumentException("Nodes do not share the same tree root");
        }

        // Find the index where paths diverge
        int minLength = Math.min(path1.size(), path2.size());
        int divergenceIndex = 0;

        for (int i = 0; i < minLength; i++) {
            if (path1.get(i) != path2.get(i)) {
                break;
            }
            divergenceIndex++;
        }

        // If one is ancestor of the other
        if (divergenceIndex == path1.size()) return -1;
        if (divergenceIndex == path2.size()) return 1;

        // Find position of children in their parent's children list
        FunctionTreeNode parent = path1.get(divergenceIndex - 1);
        int index1 = parent.getChildIndex(path1.get(divergenceIndex));
        int index2 = parent.getChildIndex(path2.get(divergenceIndex));

        return Integer.compare(index1, index2);
    }

    // Helper method to build path from node to root
    private List<FunctionTreeNode> getPathFromRoot() {
        List<FunctionTreeNode> path = new ArrayList<>();
        FunctionTreeNode current = this;

        while (current != null) {
            path.add(0, current);
            current = current.getParent();
        }

        return path;
    }
}
