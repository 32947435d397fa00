/*
 * Constant evaluate function: it returns the number stored in its single "value" parameter. The
 * node's children and the descriptor are ignored. The same number, formatted by RtDataFormat, is
 * shown as the node's text.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluateInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.RtDataFormat;

public class ValueEvaluate extends AbstractEvaluate {

	public static class Info extends AbstractEvaluateInfo {

		public AbstractBreezeFunction createFunction() {
			return new ValueEvaluate(this);
		}

		@Override
		public String toString() {
			return "Value";
		}
	}
	
	private NumberParameter valueParameter;

	public ValueEvaluate(AbstractBreezeFunctionInfo info) {
		super(info);
		addParameter(valueParameter = new NumberParameter("value", null, 0, null, null));
		addOutput("value");
	}


	@Override
	public double evaluate(FunctionTreeNode node, DescriptorInterface descriptor) {
		// Children are never evaluated, so anything placed under this node has no effect on the
		// result.
		return valueParameter.getValue();
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int dupleteNr, FunctionTreeNode.TextType type) {
		return RtDataFormat.toString(valueParameter.getValue());
	}

}
