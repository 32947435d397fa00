/*
 * Lets a function pick one property factor from the descriptor nodes below the node that
 * SegmentationNode.getParentNodeOrDefaultPort returns. The factor uid is kept as the text value,
 * and the uids of the owning node and analyse are kept beside it. getOptions walks that subtree to
 * build the choices and caches them, and getValueObj resolves the stored uids against that cache.
 * parse and save keep the two extra uids in "node" and "analyse" attributes, and replaceAnalyse
 * remaps the value and analyse uid when an analyse is swapped.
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
	public record NodePropertyAnalyse(DescriptorTreeNode node, BasicAnalyse analyse, PropertyFactor factor) {

        @Override
		public String toString() {
			String alias = getAliasOrNodeString();
			String factorName = factor.getName();
			// A factor named like the alias, or named "Expression", shows only the alias.
			// Otherwise alias "Cells" with factor "Area" gives "Cells - Area".
			if (alias.equals(factorName) || "Expression".equals(factorName)) {
				return alias;
			}
			return alias + " - " + factorName;
		}

		private String getAliasOrNodeString() {
			// A hidden descriptor whose parent has exactly the same class borrows that parent's
			// label, looking one level up only.
			if (!node.isVisible() && node.getParent() instanceof DescriptorTreeNode) {
				DescriptorTreeNode parent = (DescriptorTreeNode) node.getParent();
				if (parent.getClass().equals(node.getClass())) {
					return parent.getAliasOrNodeString();
				}
			}
			return node.getAliasOrNodeString();
		}

		public int getFactorIndex() {
			// Property factors are numbered after all category factors: with 3 category factors,
			// the second property factor gets 3 + 1 = 4.
			return analyse.getCategoryFactors().size() + analyse.getPropertyFactors().indexOf(factor);
		}
	}

	/**
	 * Refilled by each getOptions call and read by getValueObj; it stays null until getOptions has
	 * run.
	 */
	private NodePropertyAnalyse[] options;

	private String nodeUid;

	private String analyseUid;

	private int optionIndex;

	public PropertyFactorParameter(String name, String title, int optionIndex) {
		super(name, title, "id", null);
		this.optionIndex = optionIndex;
	}

	@Override
	public boolean setValue(Object value) {
		if (value instanceof NodePropertyAnalyse) {
			NodePropertyAnalyse nv = (NodePropertyAnalyse) value;
			super.setValue(nv.factor().getUid());
			nodeUid = nv.node().getUid();
			analyseUid = nv.analyse().getUid();
			return true;
		}
		return false;
	}

	@Override
	public void parse(Node node) {
		super.parse(node);
		nodeUid = XmlParserHelper.getAttribute(node, "node");
		analyseUid = XmlParserHelper.getAttribute(node, "analyse");
	}

	@Override
	public Element save(Element parent) {
		Element element = super.save(parent);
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
		int h = super.getValueHashCode();
		if (nodeUid != null) {
			h += StringHelper.hashCode(nodeUid);
		}
		if (analyseUid != null) {
			h += StringHelper.hashCode(analyseUid);
		}
		return h;
	}

	public boolean replaceAnalyse(BasicAnalyse oldAnalyse, BasicAnalyse newAnalyse) {
		// Maps by position: a value equal to the second old property factor becomes the second new
		// one. If the new list is shorter than that position, the value stays and the result is
		// false. The value must be non-null because it is compared with equals.
		String uid = getValueStr();
		PropertyList oldFactors = oldAnalyse.getPropertyFactors();
		PropertyList newFactors = newAnalyse.getPropertyFactors();
		boolean ok = false;
		for (int i = 0; i < oldFactors.size(); i++) {
			if (!uid.equals(oldFactors.get(i).getUid())) {
				continue;
			}
			if (i < newFactors.size()) {
				setValueStr(newFactors.get(i).getUid());
				ok = true;
			}
			break;
		}
		// The analyse uid is swapped whenever it pointed at the old analyse, even if no factor
		// matched.
		if (oldAnalyse.getUid().equals(analyseUid)) {
			analyseUid = newAnalyse.getUid();
		}
		return ok;
	}

	@Override
	public Object getValueObj() {
		if (options != null) {
			NodePropertyAnalyse nv = getNodePropertyAnalyse(options);
			if (nv != null) {
				return nv;
			}
		}
		return super.getValueObj();
	}

	private NodePropertyAnalyse getNodePropertyAnalyse(NodePropertyAnalyse[] options) {
		String uid = getValueStr();
		for (NodePropertyAnalyse nv : options) {
			// With no node uid stored, the first option whose factor uid matches wins; with a node
			// uid stored, the node must match too.
			if ((nodeUid != null && !nv.node().getUid().equals(nodeUid))) {
				continue;
			}
			if (nv.factor().getUid().equals(uid)) {
				return nv;
			}
		}
		return null;
	}

	public NodePropertyAnalyse getNodePropertyAnalyse(FunctionTreeNode function) {
		return getNodePropertyAnalyse(getOptions(null, function));
	}

	@Override
	public NodePropertyAnalyse[] getOptions(Workflow workflow, FunctionTreeNode function) {
		List<NodePropertyAnalyse> factors = new ArrayList<>();
		FunctionTreeNode parent = SegmentationNode.getParentNodeOrDefaultPort(function);
		if (parent != null) {
			addDescriptorNodes(factors, parent, function);
		}
		// With no parent found the options become an empty array, and the cache is still replaced.
		options = factors.toArray(new NodePropertyAnalyse[0]);
		return options;
	}

	protected void addDescriptorNodes(List<NodePropertyAnalyse> factors, FunctionTreeNode parent,
			FunctionTreeNode function) {
		// Works depth-first: each descriptor child is checked, then its own children, so nested
		// descriptors contribute too. Non-descriptor children and everything below them are
		// skipped.
		for (FunctionTreeNode node : parent.getChildList()) {
			if (node instanceof DescriptorTreeNode) {
				DescriptorTreeNode dnode = (DescriptorTreeNode) node;
				if (support(factors, function, dnode)) {
					if (dnode.getFactor() instanceof PropertyFactor) {
						factors.add(new NodePropertyAnalyse(dnode, dnode.getAnalyse(),
								(PropertyFactor) dnode.getFactor()));
					}
				}
				// Additional factors skip the support checks, so they can repeat an entry already
				// in the list.
				List<AdditionalFactor> af = dnode.getAdditionalFactors();
				if (af != null) {
					for (AdditionalFactor f : af) {
						if (f.getFactor() instanceof PropertyFactor) {
							factors.add(
									new NodePropertyAnalyse(dnode, dnode.getAnalyse(), (PropertyFactor) f.getFactor()));
						}
					}
				}
				// The descent happens even when support rejected this node.
				addDescriptorNodes(factors, dnode, function);
			}
		}
	}

	@Override
	public int getOptionIndex() {
		return optionIndex;
	}

	private static boolean support(List<NodePropertyAnalyse> factors, FunctionTreeNode function,
			DescriptorTreeNode dnode) {
		// Rejects the asking function itself, any node whose function also has a property factor
		// parameter, and a node whose analyse and factor pair is already listed.
		if (dnode == function) {
			return false;
		}
		for (FunctionParameter parameter : dnode.getFunction().getParameterList()) {
			if (parameter instanceof PropertyFactorParameter) {
				return false;
			}
		}
		for (NodePropertyAnalyse nv : factors) {
			if (nv.analyse().equals(dnode.getAnalyse()) && nv.factor().equals(dnode.getFactor())) {
				return false;
			}
		}
		return true;
	}
}
