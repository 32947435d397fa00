/*
 * Selects a property factor from the descriptor nodes under the parent of a selected node. The
 * factor uid is stored in the text value, and the node and analysis uids go in "node" and
 * "analyse" attributes. getOptions walks the descriptor subtree recursively, builds
 * NodePropertyAnalyse entries and caches them in options. getValueObj matches the stored uids
 * against that cache, so it returns the plain base value until getOptions has run. The two extra
 * uids are saved, parsed and added into the value hash, and replaceAnalyse remaps them when an
 * analysis is swapped.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class PropertyFactorParameter extends TextParameter {
	
	/**
	 * Ties a property factor to the descriptor node and analysis it came from; toString is the
	 * label shown in option lists.
	 */
	public record NodePropertyAnalyse(DescriptorTreeNode node, BasicAnalyse analyse, PropertyFactor factor) {
		@Override
		public String toString() {
			final String aliasOrNodeString = getAliasOrNodeString();
			String name = factor.getName();
			// Example: node label "Ph" with factor "Ph" or "Expression" shows "Ph"; with factor
			// "Moisture" it shows "Ph - Moisture".
			if (aliasOrNodeString.equals(name) || "Expression".equals(name)) {
				return aliasOrNodeString; 
			}
			else {
				return aliasOrNodeString + " - " + name;
			}
		}
		/**
		 * A hidden node borrows the label of its parent when that parent has exactly the same
		 * class; otherwise the node's own label is used.
		 */
		private String getAliasOrNodeString() {
			if (!node.isVisible()) {
				FunctionTreeNode parent = node.getParent();
				if (parent instanceof DescriptorTreeNode && parent.getClass().equals(node.getClass())) {
					DescriptorTreeNode parentNode = (DescriptorTreeNode) parent;
					return parentNode.getAliasOrNodeString();
				}
			}
			return node.getAliasOrNodeString();
		}
		
		/**
		 * Category factors come first, so property factor 2 in an analysis with 3 category factors
		 * gets index 5.
		 */
		public int getFactorIndex() {
			return analyse.getCategoryFactors().size() + analyse.getPropertyFactors().indexOf(factor);
		}
	}
	
	/**
	 * Result of the last getOptions call; getValueObj reads it, and it stays null until getOptions
	 * runs.
	 */
	private NodePropertyAnalyse[] options;
	private String nodeUid;
	private String analyseUid;
	/**
	 * Fixed at construction and returned by getOptionIndex.
	 */
	private final int optionIndex;
	
	public PropertyFactorParameter(String name, String alias, int optionIndex) {
		super(name, alias, "id", null);
		this.optionIndex = optionIndex;
	}

	@Override
	public boolean setValue(Object obj) {
		// Any other type returns false and leaves the factor, node and analysis uids unchanged.
		if (obj instanceof NodePropertyAnalyse) {
			NodePropertyAnalyse analyse = (NodePropertyAnalyse)obj;
			super.setValue(analyse.factor().getUid());
			this.nodeUid = analyse.node().getUid();
			this.analyseUid = analyse.analyse().getUid();
			return true;
		}
		return false;
	}
	
	@Override
	public void parse(Node element) {
		super.parse(element);
		// The base parse reads the factor uid; the node and analysis uids come from their own
		// attributes.
		nodeUid = XmlParserHelper.getAttribute(element, "node");
		analyseUid = XmlParserHelper.getAttribute(element, "analyse");
	}
	
	@Override
	public Element save(Element parent) {
		Element element = super.save(parent);
		// Each attribute is written only when its uid is set, so a parameter without them saves
		// just what the base class writes.
		if (nodeUid != null) {
			XmlParserHelper.setAttribute(element, "node", nodeUid);
		}
		if (analyseUid != null) {
			XmlParserHelper.setAttribute(element, "analyse", analyseUid);
		}
		return element;
	}
	
	@Override
	public int getValueHashCode() {
		// The node and analysis uids are added to the base hash, so changing the node or analysis
		// can change the value hash while the factor uid stays the same.
		int hash = super.getValueHashCode();
		if (nodeUid != null) {
			hash += StringHelper.hashCode(nodeUid);
		}
		if (analyseUid != null) {
			hash += StringHelper.hashCode(analyseUid);
		}
		return hash;
	}

	/**
	 * Remaps the factor by position: the uid at index i of the old analysis's property list
	 * becomes the uid at index i of the new one. Example: stored uid at index 1 and a new list of
	 * 3 gives the new uid at index 1 and true. A new list of 1 keeps the old value and returns
	 * false. analyseUid follows the swap whenever it named the old analysis, even if the factor
	 * was not remapped.
	 */
	public boolean replaceAnalyse(BasicAnalyse oldAnalyse, BasicAnalyse newAnalyse) {
		boolean result = false;
		String valueStr = getValueStr();
		PropertyList oldPropertyFactors = oldAnalyse.getPropertyFactors();
		PropertyList newPropertyFactors = newAnalyse.getPropertyFactors();
		for (int i = 0; i < oldPropertyFactors.size(); i++) {
			if (valueStr.equals(oldPropertyFactors.get(i).getUid())) {
				if ( i < newPropertyFactors.size()) {
					setValueStr(newPropertyFactors.get(i).getUid());
					result = true;
				}
				break;
			}
		}
		if (oldAnalyse.getUid().equals(analyseUid)) {
			analyseUid = newAnalyse.getUid();
		}
		return result;
	}
	
	
	@Override
	public Object getValueObj() {
		if (options != null) {
			// A null result means no cached option matches, so the base value is returned instead.
			NodePropertyAnalyse ret = getNodePropertyAnalyse(options);
			if (ret != null) {
				return ret;
			}
		}
		return super.getValueObj();
	}
	
	private NodePropertyAnalyse getNodePropertyAnalyse(NodePropertyAnalyse[] options) {
		NodePropertyAnalyse ret = null;
		
		String valueStr = getValueStr();
		for (NodePropertyAnalyse option : options) {
			// A null node uid matches every node, so the first option with the stored factor uid
			// is chosen.
			if (nodeUid == null || option.node().getUid().equals(nodeUid)) {
				if (option.factor().getUid().equals(valueStr)) {
					ret = option;
					break;
				}
			}
		}
		
		return ret;
	}

	public NodePropertyAnalyse getNodePropertyAnalyse(FunctionTreeNode selectedNode) {
		// No workflow is passed because getOptions does not use it; the call also refreshes the
		// options cache.
		return getNodePropertyAnalyse(getOptions(null, selectedNode));
	}
	
	@Override
	public NodePropertyAnalyse[] getOptions(Workflow workflow, FunctionTreeNode selectedNode) {
		ArrayList<NodePropertyAnalyse> list = new ArrayList<>();
		FunctionTreeNode parent = SegmentationNode.getParentNodeOrDefaultPort(selectedNode);
		// Without a parent the list stays empty, and the cache is still overwritten with an empty
		// array.
		if (parent != null) {
			addDescriptorNodes(list, parent, selectedNode);
		}
		options = list.toArray(new NodePropertyAnalyse[0]);
		return options;
	}


	/**
	 * Depth first over the children of parent. Each descriptor child contributes its own factor if
	 * support accepts it and it is a PropertyFactor, then its additional property factors, then
	 * its descendants. Non-descriptor children are skipped together with their subtrees.
	 */
	protected void addDescriptorNodes(List<NodePropertyAnalyse> list, FunctionTreeNode parent, FunctionTreeNode selectedNode) {
		for (FunctionTreeNode node : parent.getChildList()) {
			if (node instanceof DescriptorTreeNode) {
				DescriptorTreeNode descriptorNode = (DescriptorTreeNode) node;
				if (support(list, selectedNode, descriptorNode)) {
					if (descriptorNode.getFactor() instanceof PropertyFactor) {
						PropertyFactor factor = (PropertyFactor) descriptorNode.getFactor();
						list.add(new NodePropertyAnalyse(descriptorNode, descriptorNode.getAnalyse(), factor));
					}
				}
				
				// Additional factors are added without going through support, so they are listed
				// even for the selected node itself.
				List<AdditionalFactor> additionalFactors = descriptorNode.getAdditionalFactors();
				if (additionalFactors != null) {
					for (AdditionalFactor additionalFactor : additionalFactors) {
						if (additionalFactor.getFactor() instanceof PropertyFactor) {
							PropertyFactor factor = (PropertyFactor) additionalFactor.getFactor();
							list.add(new NodePropertyAnalyse(descriptorNode, descriptorNode.getAnalyse(), factor));
						}
					}
				}
				addDescriptorNodes(list, descriptorNode, selectedNode);
			}
		}
	}
	
	@Override
	public int getOptionIndex() {
		return optionIndex;
	}

	/**
	 * Rejects the selected node, any node whose function has a PropertyFactorParameter, and any
	 * node whose analysis and factor pair is already in the list.
	 */
	private static boolean support(List<NodePropertyAnalyse> list, FunctionTreeNode selectedNode, DescriptorTreeNode descriptorNode) {
		boolean ret = true;
		if (descriptorNode == selectedNode) {
			ret = false;
		}
		else {
			for (FunctionParameter param : descriptorNode.getFunction().getParameterList()) {
				if (param instanceof PropertyFactorParameter) {
					// If this node has a property factor parameter, do not allow it to be used inside descriptors.
					ret = false;
					break;
				}
			}
		}
		if (ret) {
			for (NodePropertyAnalyse option : list) {
				if (option.analyse().equals(descriptorNode.getAnalyse())) {
					if (option.factor().equals(descriptorNode.getFactor())) {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}
}
