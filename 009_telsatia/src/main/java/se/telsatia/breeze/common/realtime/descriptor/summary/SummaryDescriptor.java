/*
 * Computes one number for a node that has children by reading one chosen function result from each
 * child and folding those values with a selected summary operation. When the percent flag is set,
 * the result can also be divided by the sample's area. perform reads the three parameters, takes
 * the children from the descriptor interface, and combines their values pairwise. getStringValue,
 * getNodeString and getUnit read the same parameters, so the label, number format and unit follow
 * the percent flag and the referenced child node.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import java.util.List;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SummaryParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class SummaryDescriptor extends AbstractDescriptor {
	
	public static class Info extends AbstractDescriptorInfo {

		@Override
		public String getImageIcon() {
			return "sum";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new SummaryDescriptor(this);
		}

		@Override
		public String toString() {
			return "Summary";
		}
		
		@Override
		public String getDescription() {
			return "Summary of subsamples";
		}
		
		@Override
		public String getHelp() {
			return "summary-of-subsamples";
		}
	}
	
	/**
	 * Id of the function result read from every child; the same id is looked up in the parent tree
	 * node to build the label and unit.
	 */
	private final IDParameter idParameter;
	private final SummaryParameter summaryParameter;
	private final BooleanParameter percentParameter;
	
	public SummaryDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);
		// Parameters get indices in the order they are added, and getNodeString reads index 2 as
		// the percent flag, so reordering these calls changes which parameter it reads.
		addParameter(idParameter = new IDParameter.ChildIDParameter());
		addParameter(summaryParameter = new SummaryParameter());
		addParameter(percentParameter = new BooleanParameter("percent", false));
		addOutput("value");
	}

	@Override
	public float[] perform(BreezeProgress bp, FunctionTreeNode ftn,
			DescriptorInterface dint, RtFramesAndRefs images,
			RtSpatialObject rtObject) {
		String id = idParameter.getId();
		SummaryParameter.Summary op = summaryParameter.getOp();
		// The descriptor interface passed in must also be an ObjectWithChildrenAndParent, or this
		// cast throws ClassCastException.
		ObjectWithChildrenAndParent owcap = (ObjectWithChildrenAndParent) dint;
		List<?> children = owcap.getChildList();
		// Without children the result is 0, which also keeps the AVERAGE division below from
		// dividing by zero.
		if (children.isEmpty()) {
			return new float[] { 0 };
		}
		// The fold is seeded with the first child's value and each later child is combined into
		// it, so one child gives that child's value unchanged.
		float sum = getValue((ObjectWithChildrenAndParent) children.get(0), id);
		for (int n = 1; n < children.size(); n++) {
			float d = getValue((ObjectWithChildrenAndParent) children.get(n), id);
			sum = op.perform(sum, d);
		}
		// AVERAGE divides the folded value by the child count, so three children folded to 12 give
		// 4; children with no result count as 0 but still count in the divisor.
		if (op.equals(SummaryParameter.Summary.AVERAGE)) {
			sum /= children.size();
		}
		// The area division applies only when the interface is a BasicSample that has a cached
		// spatial object; otherwise sum is returned as folded.
		if (percentParameter.getValueBool() && dint instanceof BasicSample) {
			BasicSample bs = (BasicSample) dint;
			RtSpatialObject so = bs.getCachedSpatialObject();
			if (so != null) {
				float resolution = so.getResolution();
				// Divides by area times resolution squared, e.g. area 200 and resolution 0.5 give
				// 50, so a sum of 10 becomes 0.2.
				sum /= so.getArea() * resolution * resolution;
			}
		}
		return new float[] { sum };
	}
	
	/**
	 * A child without a result for the id contributes 0; each child must also be a
	 * DescriptorInterface for this cast to succeed.
	 */
	private float getValue(ObjectWithChildrenAndParent owcap, String id) {
		FunctionResult fr = ((DescriptorInterface) owcap).getFunctionResult(id);
		if (fr != null) {
			float d = fr.getValue();
			return d;
		}
		return 0;
	}

	@Override
	public String getStringValue(float value, int numDec, int totDigits) {
		// In percent mode numDec and totDigits are not used.
		if (percentParameter.getValueBool()) {
			// Hack: The % behind will be added by getUnit.
			return RtDataFormat.toPercent(value, false);
		}
		return super.getStringValue(value, numDec, totDigits);
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int outputIndex,
			FunctionTreeNode.TextType textType) {
		// A null node has no parent in which to look up the referenced child, so the superclass
		// text is used.
		if (node == null) {
			return super.getNodeString(node, outputIndex, textType);
		}
		else {
			// Builds "<op short name> (<child label>)", with "%" after the child label in percent
			// mode; the parentheses stay empty when no node matches the id.
			FunctionTreeNodeWithId value = node.getParent().getNodeById(idParameter.getId());
			StringBuilder out = new StringBuilder();
			out.append(summaryParameter.getOp().getShortName());
			out.append(" (");
			if (value != null) {
				out.append(value.getNodeString(textType));
				BooleanParameter bp = (BooleanParameter) getParameterByIndex(2);
				if (bp.getValueBool()) {
					out.append("%");
				}
			}
			out.append(")");
			return out.toString();
		}
	}
	
	@Override
	public String getUnit(FunctionTreeNode node, int outputIndex) {
		// Percent mode overrides the unit of the referenced child; otherwise a DescriptorTreeNode
		// found by id supplies its own unit, else the superclass decides.
		if (percentParameter.getValueBool()) {
			return "%";
		}
		FunctionTreeNodeWithId value = node.getParent().getNodeById(idParameter.getId());
		if (value instanceof DescriptorTreeNode) {
			DescriptorTreeNode dtn = (DescriptorTreeNode) value;
			return dtn.getUnit();
		}
		return super.getUnit(node, outputIndex);
	}
	
	@Override
	public ResultType getResultType(int outputIndex) {
		return ResultType.Numeric;
	}
}
