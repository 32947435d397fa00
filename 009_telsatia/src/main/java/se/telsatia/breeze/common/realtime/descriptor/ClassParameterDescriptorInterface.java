/*
 * Contract for getting a category factor tied to a given function tree node.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

/**
 * Implemented by AbstractDescriptors that have a CategoryFactor
 */
public interface ClassParameterDescriptorInterface {

	/**
	 * The node is passed in, so the factor can differ per node.
	 */
	public CategoryFactor getCategoryFactor(FunctionTreeNode node);
}
