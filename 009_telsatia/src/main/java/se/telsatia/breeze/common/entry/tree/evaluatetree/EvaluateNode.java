/*
 * Tree node that evaluates a descriptor by delegating to its attached AbstractEvaluate function.
 * Shape, comparison flag, tooltip, XML parsing and saving all go to that function. When it is
 * null, the display methods fall back to empty or default values. parse, save, evaluate and
 * addToolTipText need a function to have been set first.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.entry.workflow.Workflow;

public class EvaluateNode extends FunctionTreeNode {

	AbstractEvaluate function;

	public double evaluate(DescriptorInterface descriptor) {
		return function.evaluate(this, descriptor);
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
	public String getShapeType() {
		if (function != null)
			return function.getShapeType();
		// "evaluate" is the shape used only while no function has been attached.
		return "evaluate";
	}

	@Override
	public boolean isComparison() {
		if (function != null)
			return function.isComparison();
		return super.isComparison();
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

	public void setFunction(AbstractBreezeFunction function) {
		// Any function that is not an AbstractEvaluate throws ClassCastException here.
		this.function = (AbstractEvaluate) function;
	}
	
	@Override
	public void addToolTipText(Workflow workflow, StringBuffer sb) {
		function.addToolTipText(workflow, this, sb);
	}


	@Override
	public String toString() {
		if (function != null)
			return function.toString();
		return super.toString();
	}

}
