package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Generated;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class FunctionTreeNode
		implements ObjectWithChildrenAndParent<FunctionTreeNode, FunctionTreeNode>, Cloneable, BasicTreeParentInterface {

	public static enum TextType {
		Normal, Table, TableThumbnail, Simple;

		public boolean isTable() {
			return this.equals(Table) || this.equals(TableThumbnail);
		}
	}

	public boolean isComparison() {
		return false;
	}

	public void calculateDescriptors(BreezeProgress p, HashMap<AbstractBreezeFunction, float[]> valueHash,
			DescriptorInterface rtModel, RtFramesAndRefs frames, RtSpatialObject className) {
		for (FunctionTreeNode child : getChildList()) {
			child.calculateDescriptors(p, valueHash, rtModel, frames, className);
		}
	}

	public FunctionTreeNode clone(boolean allNewId) {
		try {
			FunctionTreeNode r = (FunctionTreeNode) super.clone();
			r.setChildList(new ArrayList<>());
			for (FunctionTreeNode node : getChildList()) {
				r.addChild(node.clone(allNewId));
			}
			return r;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public abstract double evaluate(DescriptorInterface c);

	public void evaluateAll(EvaluateResultHolder evaluateResultHolder, DescriptorInterface model) {
		for (FunctionTreeNode node : getChildList()) {
			node.evaluateAll(evaluateResultHolder, model);
		}
		evaluateResultHolder.put(this, new EvaluateResult(this, evaluate(model)));
	}

	public String getAlias() {
		return alias;
	}

	public String getAliasOrSimpleNodeString() {
		return getAliasOrNodeString(TextType.Simple);
	}

	public String getAliasOrNodeString() {
		return getAliasOrNodeString(TextType.Normal);
	}

	public String getAliasOrNodeString(TextType type) {
		if (alias != null)
			return alias;
		else
			return getNodeString(type);
	}

	public void getDescriptors(List<DescriptorTreeNode> set) {
		List<FunctionTreeNode> childList = getChildList();
		for (FunctionTreeNode p : childList) {
			p.getDescriptors(set);
		}
	}

	public abstract AbstractBreezeFunction getFunction();

	public final FunctionTreeNodeWithId getNodeById(String id) {
		if (id != null) {

			if (this instanceof FunctionTreeNodeWithId && id.equals(((FunctionTreeNodeWithId) this).getUid()))
				return (FunctionTreeNodeWithId) this;

			for (FunctionTreeNode p : this.getChildList()) {
				FunctionTreeNodeWithId nodeById = p.getNodeById(id);
				if (nodeById != null)
					return nodeById;
			}
		}
		return null;
	}

	public final FunctionTreeNode getNodeByInfo(AbstractDescriptorInfo info) {
		if (this instanceof SegmentationNode) {
			return ((SegmentationNode) this).getDefaultPort().getNodeByInfo(info);
		}
		for (FunctionTreeNode p : this.getChildList()) {
			if (p.getFunction().getInfo().toString().equals(info.toString())) {
				return p;
			}
		}
		return null;
	}

	public String getNodeString(TextType type) {
		return toString();
	}

	public String getShapeType() {
		return "evaluate";
	}

	public void parse(Node node) {
		alias = XmlParserHelper.getAttribute(node, "alias");
		enabled = XmlParserHelper.getBooleanAttribute(node, "enabled", true);
		setLegendMax(XmlParserHelper.getFloatObjectAttribute(node, "legendMax"));
		setLegendMin(XmlParserHelper.getFloatObjectAttribute(node, "legendMin"));

	}

	public void removeDescriptors(List<DescriptorTreeNode> addedFactors) {
		getChildList().removeAll(addedFactors);
		for (FunctionTreeNode child : getChildList()) {
			child.removeDescriptors(addedFactors);
		}
	}

	public Node save(Node root) {
		Element node = XmlParserHelper.addElement(root, getNodeType());
		if (alias != null) {
			node.setAttribute("alias", alias);
		}

		if (!enabled) {
			node.setAttribute("enabled", "false");
		}

		if (getLegendMax() != null) {
			node.setAttribute("legendMax", RtDataFormat.toString(getLegendMax().floatValue()));
		}
		if (getLegendMin() != null) {
			node.setAttribute("legendMin", RtDataFormat.toString(getLegendMin().floatValue()));
		}

		return node;
	}

	public void setAlias(String fakeText) {
		this.alias = fakeText;

	}

	public void setEnabled(boolean newValue) {
		enabled = newValue;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setFunction(AbstractBreezeFunction function) {
	}

	private String alias = null;
	private FunctionTreeNode parent;

	private List<FunctionTreeNode> childList = new ArrayList<>();

	private boolean enabled = true;
	private AbstractFunctionTree tree;
	private final long created = System.currentTimeMillis();
	private Float legendMax;
	private Float legendMin;

	public void replaceWith(FunctionTreeNode nodeFactor) {
		replaceChild(getParent(), this, nodeFactor);

		for (FunctionTreeNode child : this.getChildList()) {
			nodeFactor.addChild(child);
		}
	}

	private void replaceChild(FunctionTreeNode parent, FunctionTreeNode nodeFactorCurrent,
			FunctionTreeNode nodeFactorNew) {
		List<FunctionTreeNode> childList2 = parent.getChildList();
		int childIndex = childList2.indexOf(nodeFactorCurrent);
		if (childIndex >= 0) {
			childList2.set(childIndex, nodeFactorNew);
			nodeFactorNew.setParent(nodeFactorCurrent.getParent());
		}
	}

	protected String getNodeType() {
		return "function";
	}

	public boolean isManualAdd() {
		return true;
	}

	public boolean isDuplicate() {
		if (getFunction() instanceof NoneEvaluate)
			return false;
		return true;
	}

	public List<DescriptorTreeNode> getDescriptorNodes(boolean recursiv) {
		List<DescriptorTreeNode> r = new ArrayList<>();

		for (FunctionTreeNode child : getChildList()) {
			if (child instanceof DescriptorTreeNode) {
				r.add((DescriptorTreeNode) child);
				if (recursiv)
					r.addAll(child.getDescriptorNodes(recursiv));
			}
		}
		return r;
	}

	public List<DescriptorTreeNode> getAllDescriptorNodes() {
		List<DescriptorTreeNode> r = new ArrayList<>();
		for (FunctionTreeNode child : getChildList()) {
			if (child instanceof DescriptorTreeNode)
				r.add((DescriptorTreeNode) child);
			r.addAll(child.getAllDescriptorNodes());
		}
		return r;
	}

	public List<FunctionTreeNode> getChildren() {
		return getChildList();
	}

	public void setParent(FunctionTreeNode parent) {
		this.parent = parent;
	}

	public FunctionTreeNode getParent() {
		return parent;
	}

	public void setChildList(List<FunctionTreeNode> asList) {
		this.childList = asList;
	}

	public List<FunctionTreeNode> getChildList() {
		return childList;
	}

	public FunctionTreeNode addChild(FunctionTreeNode child) {
		child.setParent(this);
		this.getChildList().add(child);
		return child;
	}

	public FunctionTreeNode insertChild(FunctionTreeNode child) {
		child.setParent(this);
		this.getChildList().add(0, child);
		return child;
	}

	public FunctionTreeNode getChild(int i) {
		return getChildList().get(i);
	}

	public void removeChild(FunctionTreeNode child) {
		getChildList().remove(child);
	}

	public int getChildCount() {
		return getChildList().size();
	}

	public int getChildIndex(FunctionTreeNode child) {
		return getChildList().indexOf(child);

	}

	public int getIndex() {
		return 0;
	}

	public String getAnalyseUid() {
		return getFunction().getAnalyseUid();
	}

	public BasicAnalyse getAnalyse() {
		return getFunction().getAnalyse();
	}

	public BasicAnalyse getAnalyseCatchError() {
		try {
			return getAnalyse();
		} catch (Exception e) {
			return null;
		}
	}

	public String getFactorUid() {
		return getFunction().getFactorUid(getIndex());
	}

	public Factor getFactor() {
		return getFunction().getFactor(getIndex());
	}

	public Factor getVisualizationFactor() {
		return getFunction().getVisualizationFactor(getIndex());
	}

	public boolean hasThumbnailResult() {
		return getFunction().hasThumbnail(getIndex());
	}

	public void addToolTipText(Workflow model, StringBuffer sb) {
	}

	public FunctionTreeNode getRoot() {
		FunctionTreeNode result = this;
		FunctionTreeNode parentCandidate = getParent();
		while (parentCandidate != null) {
			result = parentCandidate;
			parentCandidate = parentCandidate.getParent();
		}
		return result;
	}

	public boolean isRoot() {
		return getParent() == null;
	}

	public void setTree(AbstractFunctionTree tree) {
		this.tree = tree;
	}

	public AbstractFunctionTree getTree() {
		return tree;
	}

	public List<AdditionalFactor> getAdditionalFactors() {
		return null;
	}

	public boolean isFresh() {
		return (System.currentTimeMillis() - created) < 1000;
	}

	public void delete() {
		BasicAnalyse a = getAnalyseCatchError();
		if (a instanceof RtAnalyse) {
			MembersSetting.delete((RtAnalyse) a);
		}
	}

	public boolean isVisible() {
		AbstractBreezeFunction function = getFunction();
		if (function != null) {
			return function.isVisible(getIndex());
		}
		return true;
	}

	public boolean isChildTo(FunctionTreeNode parent) {
		if (this.equals(parent))
			return true;
		for (FunctionTreeNode child : getChildList()) {
			if (child.isChildTo(parent)) {
				return true;
			}
		}
		return false;
	}

	@Generated
	public void setLegendMax(Float object) {
		legendMax = object;

	}

	@Generated
	public void setLegendMin(Float object) {
		legendMin = object;

	}

	@Generated
	public Float getLegendMax() {
		return legendMax;
	}

	@Generated
	public Float getLegendMin() {
		return legendMin;
	}

}
