/*
 * Base for named trees of function nodes. Subclasses calculate descriptor values and evaluate the
 * tree against a DescriptorInterface, and this class writes the common "graph" element. The parent
 * link to a FunctionTreeList is part of the chain getWorkflowFromNode walks to reach the workflow.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public abstract class AbstractFunctionTree implements Serializable, Cloneable {
    private String name;
    private FunctionTreeList parent;

    public AbstractFunctionTree() {
    }

    public AbstractFunctionTree(String name) {
        this();
        this.name = name;
    }

    public abstract void calculateDescriptors(BreezeProgress progress, DescriptorInterface di,
                                              HashMap<AbstractBreezeFunction, float[]> cachedSpectra,
                                              RtFramesAndRefs rtFramesAndRefs, RtSpatialObject spatialObject);

    /**
     * Passes a fresh empty map, so no cached spectra are shared between separate calls.
     */
    public void calculateDescriptors(BreezeProgress progress, DescriptorInterface di,
                                     RtFramesAndRefs rtFramesAndRefs, RtSpatialObject spatialObject) {
        calculateDescriptors(progress, di, new HashMap<>(), rtFramesAndRefs, spatialObject);
    }

    public abstract List<DescriptorTreeNode> getDescriptorNodes();

    public abstract double evaluate(DescriptorInterface di);

    /**
     * The base returns null; trees that support whole-tree evaluation return a holder of per-node
     * results.
     */
    public EvaluateResultHolder evaluateAll(DescriptorInterface di) {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * The base returns null, which makes getWorkflowFromNode stop early for trees without a root.
     */
    public FunctionTreeNode getRoot() {
        return null;
    }

    public abstract void removeDescriptorNodes(List<DescriptorTreeNode> nodes);

    /**
     * Adds a "graph" child with the type attribute and writes the name only when it is non-empty.
     * The element is returned so that subclasses can add their nodes to it.
     */
    public Node save(Node parent, boolean uniqueFunctions) {
        Element graphElement = XmlParserHelper.addElement(parent, "graph");
        XmlParserHelper.setAttribute(graphElement, "type", getType());
        String name = getName();
        if (name != null && name.length() > 0) {
            XmlParserHelper.setAttribute(graphElement, "name", getName());
        }
        return graphElement;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to Object's default text when no name is set.
     */
    public String toString() {
        if (name != null) {
            return name;
        }
        return super.toString();
    }

    protected abstract String getType();

    public void setParent(FunctionTreeList parent) {
        this.parent = parent;
    }

    public FunctionTreeList getParent() {
        return parent;
    }
}
