/*
 * Base for descriptor-kind function infos: subclasses inherit type Descriptor and nodes built as
 * descriptor tree nodes.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public abstract class AbstractDescriptorInfo extends AbstractBreezeFunctionInfo {

	public AbstractDescriptorInfo() {
	}

	@Override
	public FunctionTreeNode createNode() {
		// Each call builds a new node rather than reusing one.
		return new DescriptorTreeNode();
	}

	@Override
	public FunctionType getType() {
		return FunctionType.Descriptor;
	}
}
