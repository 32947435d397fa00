package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.analysistree.ActionNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

/**
 * Action functions triggers a specific action after an object which it is connected to.
 **/
public abstract class AbstractActionInfo extends AbstractBreezeFunctionInfo
{
	@Override
	public FunctionTreeNode createNode()
	{
		// Each action info creates an ActionNode, which keeps all action functions in the same
		// node kind in the function tree.
		return new ActionNode();
	}

	@Override
	public FunctionType getType()
	{
		// Reports FunctionType.Action for every subclass, so subclasses need not override the
		// type.
		return FunctionType.Action;
	}

}
