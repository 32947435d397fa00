/*
 * Root evaluate function for a measurement. It computes nothing: evaluate always returns 1, and
 * the node shows as "Measurement" with shape "root". Its purpose is to carry workflow-wide
 * settings as parameters. These are registered in the constructor in display groups, each opened
 * by a SeparatorParameter. The geo group is added only when RegInfo.isGeoFeature() is true at
 * construction time, so it is missing from instances built while that flag is false. Its Info
 * returns no license feature, so creating it is not tied to one.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluateInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SeparatorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowSettingsParameter;
import se.telsatia.map.register.RegInfo;

public class NoneEvaluate extends AbstractEvaluate {

	public static class Info extends AbstractEvaluateInfo {

		public AbstractBreezeFunction createFunction() {
			return new NoneEvaluate(this);
		}

		@Override
		public RegInfo.LicenseFeature getLicenseFeature() {
			// No license is needed for this function
			return null;
		}
		
		@Override
		public String toString() {
			return "None";
		}
	}

	public NoneEvaluate(AbstractBreezeFunctionInfo info) {
		super(info);
		// This first setting comes before any separator, so it sits outside the named groups.
		addParameter(new WorkflowSettingsParameter("measure","referenceConvertTo","Convert to","","", true));


		addParameter(new SeparatorParameter("Visualisation"));
		addParameter(new WorkflowSettingsParameter("visualisation","reduce","Reduce in pixel Explore","",""));
		addParameter(new WorkflowSettingsParameter("visualisation","colorScale","Color scale","",""));

		addParameter(new SeparatorParameter("QA settings"));
		addParameter(new WorkflowSettingsParameter("measure","maxSaturatedBand","Max saturated bands","","Sets all bands to zero (if value > 0 and true)", true));
		addParameter(new WorkflowSettingsParameter("measure","applyValueCorrection","Value correction","","", true));

		addParameter(new SeparatorParameter("Realtime settings"));
		addParameter(new WorkflowSettingsParameter("measure","maxLines","Object max lines","",""));
		addParameter(new WorkflowSettingsParameter("visualisation","direction","Visualization direction","",""));
		addParameter(new WorkflowSettingsParameter("visualisation","verticalDirection","Vertical direction","",""));
		addParameter(new WorkflowSettingsParameter("visualisation","horizontalDirection","Horizontal direction","",""));

		// Checked once per construction; a later change of the flag does not add or remove these
		// parameters on an existing instance.
		if (RegInfo.isGeoFeature()) {
			addParameter(new SeparatorParameter("Geo settings"));
			addParameter(new WorkflowSettingsParameter("measure","depthRegistration","Depth registration","",""));
			addParameter(new WorkflowSettingsParameter("measure","defaultUnit","Unit","","", true));
		}

		addParameter(new SeparatorParameter("Reference settings"));
		addParameter(new WorkflowSettingsParameter("measure","compressReferences","Store as averages","",""));

		addOutput("value");
	}

	@Override
	public double evaluate(FunctionTreeNode node, DescriptorInterface descriptor) {
		// Always 1, so the root never filters out a descriptor, whatever its children hold.
		return 1;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int dupleteNr, FunctionTreeNode.TextType type) {
		return "Measurement";
	}

	@Override
	public String getShapeType() {
		return "root";
	}

	@Override
	public String toString() {
		return "None";
	}

}
