/*
 * Copies PLS prediction values, both quantification and classification, from an existing
 * measurement into a new measurement file that belongs to a given group. The input measurement's
 * analysis tree and the group workflow's analysis tree are walked side by side. Segmentation nodes
 * are matched by function class and analyse uid, and each matched level moves one sample level
 * deeper. The new measurement is saved only if at least one value was copied.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.helper;

import java.io.File;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class DescriptorToPropertiesHelper {

	public static void perform(File inMeasurementFile, Group group, File outMeasurementFile) {
		// Returns null when the folder is not a measurement known to the cache; perform then does
		// nothing and creates no file.
		Measurement inMeasurement = BreezeMasterCache.getInstance().getWorkflowList().getMeasurementFromFolder(inMeasurementFile);
		if (inMeasurement != null) {
			Workflow workflow = group.getParent();
			Measurement outMeasurement = new Measurement(outMeasurementFile, group);
			// Starts at both tree roots with sample level 0; deeper segmentations use levels 1, 2
			// and so on.
			boolean success = addDescriptorValuesToProperties(
				inMeasurement.getWorkflow().getAnalyseTree().getRoot(),
				inMeasurement,
				workflow.getAnalyseTree().getRoot(),
				outMeasurement,
				0
			);
			if (success) {
				outMeasurement.save();
			}
		}
	}

	/**
	 * descriptorNode comes from the input measurement's tree and anProps from the target
	 * workflow's tree. recLevel tells the sample lists which nesting level to return. Returns true
	 * if any value was written at this level or below.
	 */
	private static boolean addDescriptorValuesToProperties(FunctionTreeNode descriptorNode, Measurement inMeasurement, FunctionTreeNode anProps, Measurement outMeasurement, int recLevel) {
		boolean added = false;
		List<DescriptorTreeNode> descriptorNodes = descriptorNode.getDescriptorNodes(false);
		for (DescriptorTreeNode descrNode : descriptorNodes) {
			boolean prediction = false;
			// Only these two prediction descriptor types are copied; every other descriptor is
			// skipped.
			if (descrNode.getFunction() instanceof PlsPredQuantificationDescriptor) {
				prediction = true;
			} else if (descrNode.getFunction() instanceof PlsPredClassificationDescriptor) {
				prediction = true;
			}
			if (prediction) {
				List<Sample> inSamples = inMeasurement.getSamples(recLevel);
				List<Sample> outSamples = outMeasurement.getSamples(recLevel);
				// The copy runs before the OR, so each prediction descriptor is copied even after
				// added is already true.
				boolean samplesHasValues = setSampleValuesFromDescriptors(descrNode, inSamples, outSamples);
				added = added || samplesHasValues;
			}
		}
		// Walks the target tree's children. An input segmentation with no counterpart in the
		// target is never visited, and a target segmentation with no match in the input is
		// skipped.
		for (FunctionTreeNode childNode : anProps.getChildList()) {
			if (childNode instanceof SegmentationNode) {
				SegmentationNode descrSegmentationNode = getSegmentationWithFunction(descriptorNode, (SegmentationNode) childNode);
				if (descrSegmentationNode != null) {
					// Recurses on the default ports of the matched pair, one sample level deeper.
					boolean childAdded = addDescriptorValuesToProperties(descrSegmentationNode.getDefaultPort(), inMeasurement, ((SegmentationNode) childNode).getDefaultPort(), outMeasurement, recLevel + 1);
					added = added || childAdded;
				}
			}
		}
		return added;
	}

	private static SegmentationNode getSegmentationWithFunction(FunctionTreeNode analysisParent, SegmentationNode propSegmentationNode) {
		// Returns the first child that matches both the function class and the analyse uid.
		for (FunctionTreeNode descriptorChild : analysisParent.getChildList()) {
			if (descriptorChild instanceof SegmentationNode) {
				SegmentationNode descrSegmentationNode = (SegmentationNode) descriptorChild;
				// First test the class
				if (descrSegmentationNode.getFunction().getClass().equals(propSegmentationNode.getFunction().getClass())) {
					// Then compare analyse uid
					String analyseId = descrSegmentationNode.getAnalyseUid();
					// A null uid on the input node never matches, even if the target's uid is also
					// null.
					if (analyseId != null && analyseId.equals(propSegmentationNode.getAnalyseUid())) {
						return descrSegmentationNode;
					}
				}
			}
		}
		return null;
	}

	private static boolean setSampleValuesFromDescriptors(DescriptorTreeNode descrNode, List<Sample> inSamples, List<Sample> outSamples) {
		boolean added = false;
		// Pairs the samples by index, so outSamples must hold at least as many entries as
		// inSamples, or get(i) throws.
		for (int i = 0; i < inSamples.size(); i++) {
			Sample inSample = inSamples.get(i);
			Sample outSample = outSamples.get(i);
			// Samples without a value are left unchanged. For example, with 3 input samples where
			// only index 1 has a value, one setValue call is made and the method returns true.
			if (inSample.getDescriptorHolder().hasDescriptorValue(descrNode)) {
				float value = inSample.getDescriptorHolder().getDescriptorValue(descrNode);
				// The value is stored under the descriptor's factor in the output sample's values.
				outSample.getSampleValues().setValue(descrNode.getFactor(), value);
				added = true;
			}
		}
		return added;
	}
}
