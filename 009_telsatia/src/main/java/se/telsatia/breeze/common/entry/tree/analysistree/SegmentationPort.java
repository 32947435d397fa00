/*
 * Represents a port of a segmentation node in the analysis tree, giving it a display string, shape
 * and XML form from an attached segmentation-port function. The function is set through
 * setFunction, which narrows it to AbstractSegmentationPort; parse and save then pass the same XML
 * node on to it after the base node has handled it. The parent must be a SegmentationNode, because
 * averaging settings are read from it.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;

public class SegmentationPort extends FunctionTreeNode {

	AbstractSegmentationPort function;

	/**
	 * A port yields no value of its own, so the result is always 0 whatever the descriptor holds.
	 */
	public double evaluate(DescriptorInterface descriptor) {
		return 0;
	}

	@Override
	public AbstractBreezeFunction getFunction() {
		return function;
	}

	@Override
	public String getNodeString(TextType type) {
		if (function != null)
			return function.getNodeString(this, -1, type);
		return "";
	}

	@Override
	public boolean isDuplicate() {
		return false;
	}
	
	@Override
	public boolean isManualAdd() {
		// Any alias other than the literal "-" counts as manually added, including a null alias.
		return !"-".equals(getAlias());
	}

	@Override
	public String getShapeType() {
		return "segmentate_port";
	}

	@Override
	public SegmentationPort clone(boolean cloneAlias) {
		// The function is cloned separately so the copy and the original do not share parameter
		// state.
		SegmentationPort clone = (SegmentationPort) super.clone(cloneAlias);
		if (function != null) {
			clone.function = (AbstractSegmentationPort) function.clone();
		}
		return clone;
	}

	@Override
	public void parse(Node node) {
		super.parse(node);
		function.parse(node);
	}

	@Override
	public Node save(Node node) {
		Element elm = (Element) super.save(node);
		function.save(elm);
		return elm;
	}

	@Override
	public void setFunction(AbstractBreezeFunction function) {
		this.function = (AbstractSegmentationPort) function;
	}

	@Override
	public String toString() {
		if (function != null)
			return function.toString();
		return super.toString();
	}

	public SegmentationNode getSegmentationNode() {
		// Throws ClassCastException if the port sits under any other node type.
		return (SegmentationNode) getParent();
	}

	public boolean isCalculateAverages() {
		return getSegmentationNode().isCalculateAverages();
	}

}
