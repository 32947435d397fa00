/*
 * Boolean evaluate function that returns 1 for true and 0 for false. It reads the operator and
 * optional constant from its LogicalParameter, then evaluates the node's children. With a constant
 * set, every child is tested against it. Without one, AND and OR fold over all children, and the
 * other operators compare exactly two children.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluateInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;

public class LogicalEvaluate extends AbstractEvaluate {

	public static class Info extends AbstractEvaluateInfo {

		public AbstractBreezeFunction createFunction() {
			return new LogicalEvaluate(this);
		}

		@Override
		public String toString() {
			return "Logical";
		}
		
	}
	
	private LogicalParameter logicalParameter;

	public LogicalEvaluate(AbstractBreezeFunctionInfo info) {
		super(info);
		addParameter(logicalParameter = new LogicalParameter());
		addOutput("value");
	}

	@Override
	public double evaluate(FunctionTreeNode node, DescriptorInterface descriptor) {
		boolean hasValue = logicalParameter.hasValue();
		LogicalParameter.Operator op = logicalParameter.getOp();
		// With a constant, each child is tested in turn and the first failure returns 0. For
		// example, GREATER 5 with children 6 and 4 gives 0; with no children it falls through to
		// 1.
		if (hasValue) {
			double value = logicalParameter.getValue();
			
			for (FunctionTreeNode treeNode : node.getChildList()) {
				if (!op.perform(treeNode.evaluate(descriptor), value))
					return 0;
			}

		} else if (op.isMulti()) {

			// AND starts at 1 and OR at 0, so an empty child list yields 1 for AND and 0 for OR.
			double t = 0;
			if (op == LogicalParameter.Operator.AND) {
				t = 1;
			}

			for (FunctionTreeNode treeNode : node.getChildList()) {
				double value = treeNode.evaluate(descriptor);
				switch (op) {
				case AND:
					if (value == 0) {
						t = 0;
						return t;
					}
					break;
				case OR:
					// Only positive values count as true for OR, so children -2 and 0 give 0.
					if (value > 0) {
						t = 1;
						return t;
					}
					break;
				default:
					break;
				}
			}
			return t;
		} else {
			// Any child count other than two falls through and returns 1.
			if (node.getChildCount() == 2) {
				double leftValue = node.getChild(0).evaluate(descriptor);
				double rightValue = node.getChild(1).evaluate(descriptor);
				return op.perform(leftValue, rightValue) ? 1 : 0;
			}
		}

		return 1;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int dupleteNr, FunctionTreeNode.TextType type) {
		return logicalParameter.getNodeString();
	}

	@Override
	public boolean isComparison() {
		return true;
	}

}
