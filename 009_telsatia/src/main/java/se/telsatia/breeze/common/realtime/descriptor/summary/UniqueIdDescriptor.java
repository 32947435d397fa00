/*
 * Declares a descriptor with three numeric outputs: measurement id, sample id and parent id. Its
 * Info factory supplies the icon, display names and help key. Each output is labelled by
 * formatting that output's name.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.util.StringHelper;

public class UniqueIdDescriptor extends AbstractDescriptor {
	
	public static class Info extends AbstractDescriptorInfo {

		@Override
		public String getImageIcon() {
			return "fingerprint";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new UniqueIdDescriptor(this);
		}

		@Override
		public String toString() {
			return "UniqueId";
		}
		
		@Override
		public String getShortDescription() {
			return "Unique ID";
		}
		
		@Override
		public String getDescription() {
			return "Unique Measurement or Sample ID";
		}
		
		@Override
		public String getHelp() {
			return "unique-measurement-or-sample-id";
		}
	}
	
	public UniqueIdDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);
		// The order of these calls sets output indices 0, 1 and 2, which getOutputString uses in
		// getNodeString.
		addOutput("measurementId");
		addOutput("sampleId");
		addOutput("parentId");
	}
	
	@Override
	public String getNodeString(FunctionTreeNode node, int outputIndex,
			FunctionTreeNode.TextType textType) {
		// The node and text type are not used; the label depends only on the output index.
		return StringHelper.formatLabel(getOutputString(outputIndex));
	}
	
	@Override
	public ResultType getResultType(int outputIndex) {
		return ResultType.Numeric;
	}
}
