/*
 * Wraps a descriptor tree node as a polynomial node, named by the node's alias or simple string
 * converted to a variable name.
 */
package se.telsatia.breeze.common.util.polynom;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.StringHelper;

public class PolyDescriptorNode extends RtPolyNode {
	public final DescriptorTreeNode node;

	public PolyDescriptorNode(DescriptorTreeNode descriptorTreeNode) {
		// Upper-casing means descriptors whose names differ only in letter case get the same
		// polynomial name.
		super(StringHelper.getVariableName(descriptorTreeNode.getAliasOrSimpleNodeString()).toUpperCase());
		this.node = descriptorTreeNode;
	}
}
