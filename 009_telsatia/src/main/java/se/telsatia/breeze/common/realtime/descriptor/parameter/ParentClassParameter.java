/*
 * Offers the class names of the parent node's category factor as choices for a text value. The
 * parameter hides itself when there are no such names. getConnectionClass reads the chosen name
 * back and treats an empty value as no connection.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;

public class ParentClassParameter extends TextParameter {

	public ParentClassParameter() {
		super("class", "Connection", "", "Connection to parent class for hierarhical model");
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
		// Options exist only when the direct parent is a descriptor node that holds a category
		// factor, and any other parent gives an empty array. For a factor with classes "Low" and
		// "High" the result is {"Low", "High"}, in class order.
		if (node.getParent() instanceof DescriptorTreeNode) {
			DescriptorTreeNode descriptorNode = (DescriptorTreeNode) node.getParent();
			if (descriptorNode.getFactor() instanceof CategoryFactor) {
				CategoryFactor catFactor = (CategoryFactor) descriptorNode.getFactor();
				if (catFactor != null) {
					String[] classes = new String[catFactor.getClassCount()];
					for (int i = 0; i < classes.length; i++) {
						classes[i] = catFactor.getClasses().get(i).getName();
					}
					return classes;
				}
			}
		}
		return new Object[0];
	}

	@Override
	public boolean updateParameterRecursive() {
		return false;
	}

	public String getConnectionClass() {
		String con = getValueStr();
		if (con == null || con.length() <= 0) {
			return null;
		}
		return con;
	}

	@Override
	public boolean isVisible(FunctionTreeNode node) {
		// Passing null for the workflow works because getOptions here never reads it.
		return getOptions(null, node).length > 0;
	}
}
