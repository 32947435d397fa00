/*
 * Base for functions attached to evaluate nodes: each subclass computes a double from the node and
 * a descriptor. By default a function is not a comparison and reports no result type, whatever the
 * depth.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;

public abstract class AbstractEvaluate extends AbstractBreezeFunction {


	public AbstractEvaluate(AbstractBreezeFunctionInfo info) {
		super(info);
	}

	public abstract double evaluate(FunctionTreeNode node, DescriptorInterface descriptor);

	public boolean isComparison() {
		return false;
	}

	@Override
	public ResultType getResultType(int depth) {
		return ResultType.None;
	}
}
