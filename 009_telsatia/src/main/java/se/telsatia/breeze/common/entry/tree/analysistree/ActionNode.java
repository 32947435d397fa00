/*
 * Tree node that wraps a function and stands for an action step rather than a computed value. It
 * contributes no number to evaluation, and its name, shape, XML parsing and saving, and cloning
 * are passed on to the wrapped function.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class ActionNode extends FunctionTreeNode {
    private AbstractBreezeFunction function;

    @Override
    public double evaluate(DescriptorInterface sample) {
        // An action yields no value, so any evaluation over this node reads 0.
        return 0;
    }

    /**
     * Runs the action for one segmented object. No action is run by the Java evaluation; this
     * always throws, as AbstractDescriptor.perform does for descriptors that are not evaluated.
     */
    public void callAction(BreezeProgress progress, FunctionTreeNode node, BasicSample sample, RtFramesAndRefs framesAndRefs, RtSpatialObject spatialObject) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public AbstractBreezeFunction getFunction() {
        return function;
    }

    @Override
    public String getShapeType() {
        // With no function attached the node is still drawn, using the generic "action" shape.
        return function != null ? function.getShapeType() : "action";
    }

    @Override
    public String getNodeString(TextType type) {
        // Actions expose a single output, so output index 0 is always passed.
        return function.getNodeString(this, 0, type);
    }

    @Override
    public void parse(Node element) {
        super.parse(element);
        // The function is used with no null check here and in save and getNodeString, so
        // setFunction must be called before the node is parsed, saved or rendered.
        function.parse(element);
    }

    @Override
    public Node save(Node parentElement) {
        Element element = (Element) super.save(parentElement);
        function.save(element);
        return element;
    }

    @Override
    public void setFunction(AbstractBreezeFunction function) {
        this.function = function;
    }

    @Override
    public ActionNode clone(boolean deep) {
        ActionNode node = (ActionNode) super.clone(deep);

        if (function != null) {
            // The clone gets its own copy of the function so that editing one node's parameters
            // cannot change the other; without a function the field stays null.
            node.function = function.clone();
        }

        return node;
    }

    @Override
    public String toString() {
        if (function != null) {
            return function.toString();
        }

        return super.toString();
    }
}
