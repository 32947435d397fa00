/*
 * Arithmetic evaluate function that reads its operation and optional constant from a
 * MathParameter. With a constant set, it combines the first child's value with it. Without one, it
 * combines the values of exactly two children. Any other case returns 0.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluateInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;

public class MathEvaluate extends AbstractEvaluate {

	public static class Info extends AbstractEvaluateInfo {

		public AbstractBreezeFunction createFunction() {
			return new MathEvaluate(this);
		}

		@Override
		public String toString() {
			return "Math";
		}
	}
	
	private MathParameter mathParameter;

	public MathEvaluate(AbstractBreezeFunctionInfo info) {
		super(info);
		addParameter(mathParameter = new MathParameter());
		addOutput("value");
	}

	@Override
	public double evaluate(FunctionTreeNode node, DescriptorInterface descriptor) {
		boolean hasValue = mathParameter.hasValue();
		MathParameter.Function op = mathParameter.getOp();
		if (hasValue) {
			double value = mathParameter.getValue();

			for (FunctionTreeNode treeNode : node.getChildList()) {
				// Returns on the first child, so only that child is used. For example, DIV 2 with
				// child 7 gives 3.5.
				return op.perform(treeNode.evaluate(descriptor), value);
			}

		} else {
			// Example: SUBTRACT with children 10 and 4 gives 6. One child, or three, gives 0.
			if (node.getChildCount() == 2) {
				double leftValue = node.getChild(0).evaluate(descriptor);
				double rightValue = node.getChild(1).evaluate(descriptor);
				return op.perform(leftValue, rightValue);
			}
		}

		return 0;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int dupleteNr, FunctionTreeNode.TextType type) {
		return mathParameter.getNodeString();
	}

}
