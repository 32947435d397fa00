/*
 * Resamples a depth-logged set of samples onto fixed-step depth intervals, defined by a text
 * parameter of from:step pairs. getMergedSamples sorts the input by start depth and finds the
 * DepthIntervalSegmentation up the analysis tree from the first sample. It then builds one
 * placeholder sample per interval and assigns each input sample to the interval that holds its
 * depth midpoint. An interval that receives samples gets a merged sample whose descriptor values
 * are combined per descriptor type: weighted average, sum, min, max or the value of the longest
 * piece. Depths come from the start and end attributes of each sample or of its nearest ancestor
 * that has attributes.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DominantMineralDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.register.RegInfo;

/**
 * Split up a sample into intervals with depth values.
 * Supports no overlapping or uniformly depth intervals.
 *
 */
public class DepthIntervalSegmentation extends AbstractSegmentation {

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "depth";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new DepthIntervalSegmentation(this);
		}

		@Override
		public String toString() {
			return "DepthIntervalSegmentation";
		}

		@Override
		public String getName() {
			return "Depth interval registration";
		}

		@Override
		public String getDescription() {
			return "Depth interval registration";
		}

		@Override
		public RegInfo.LicenseFeature getLicenseFeature() {
			return RegInfo.LicenseFeature.Geo;
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Geo;
		}

		@Override
		public String getHelp() {
			return "depth-interval-registration-segmentation";
		}

	}

	/**
	 * Holds the interval definition that getSampleInterval reads through getDepthInterval.
	 */
	private DepthIntervalParameter depthInterval;

	public DepthIntervalSegmentation(AbstractSegmentationInfo info) {
		super(info);
		addParameter(depthInterval = new DepthIntervalParameter("intervals", "Intervals", "10", ""));
		addOutput("value");
	}

	public DepthIntervalParameter getDepthInterval() {
		return depthInterval;
	}

	@Override
	public String getOutputName(int index) {
		return "Depth interval reg.";
	}

	public static class DepthIntervalParameter extends TextParameter {

		public DepthIntervalParameter(String name, String alias, String value, String usage) {
			super(name, alias, value, usage);
		}

		/**
		 * Parses text such as "0:10;50:5" into (0,10) and (50,5); each from value is a start depth
		 * and each second value is the step used from that depth.
		 */
		public List<DepthInterval> getIntervals() {
			ArrayList<DepthInterval> list = new ArrayList<>();
			String value = getValueStr();
			String[] split = value.split(";");
			for (String s : split) {
				String[] interval = s.split(":");
				// A part without exactly one colon, such as "abc", still yields an entry, as
				// (0,0), so the list keeps one entry per semicolon-separated part.
				if (interval.length == 2) {
					list.add(new DepthInterval(RtDataFormat.toNumber(interval[0]), RtDataFormat.toNumber(interval[1])));
				}
				else {
					list.add(new DepthInterval(0, 0));
				}
			}
			// Guarantees callers at least one interval.
			if (list.isEmpty()) {
				list.add(new DepthInterval(0, 0));
			}
			return list;
		}

		public record DepthInterval(double from, double value){}
	}


	/**
	 * Taken off each interval's upper bound so that a step which lands just below the next start
	 * through rounding does not open an extra sliver segment.
	 */
	private static final double epsilon = 1e-10;

	/**
	 * Get merged samples and update data for the intervals.
	 */
	public static ArrayList<Sample> getMergedSamples(List<Sample> inSamples) {
		ArrayList<Sample> allSamples = new ArrayList<>();
		// Sorts the caller's list in place, so the list must be mutable; the single forward scan
		// below depends on this order.
		sortOnStartDepth(inSamples);

		// getSegmentation runs first and throws on an empty list.
		List<SampleLength> sampleInterval = getSampleInterval(getSegmentation(inSamples), inSamples);

		// Shared across intervals. A sample whose midpoint lies past the current interval stops
		// the scan without advancing, so the next interval sees it again; samples before the
		// interval are passed over for good.
		int index = 0;
		for (SampleLength si : sampleInterval) {
			ArrayList<SampleLength> mergeSamples = new ArrayList<>();
			for (; index < inSamples.size(); index++) {
				SampleLength sl = new SampleLength(inSamples.get(index));
				if (si.within(sl)) {
					mergeSamples.add(sl);
				}
				else if (si.after(sl)) {
					break;
				}
			}
			// With no matching samples the interval keeps its placeholder with default values.
			if (mergeSamples.size() > 0) {
				si.sample = merge(si, mergeSamples);
			}

			// Labels the result with the interval's own start and end, not those of the merged
			// pieces.
			si.sample.setAttributes(si.getAttributes());
			allSamples.add(si.sample);
		}

		return allSamples;
	}

	private static List<SampleLength> getSampleInterval(DepthIntervalSegmentation segmentation, List<Sample> samples) {
		Sample sample = samples.get(samples.size() - 1);
		SampleLength endSample = new SampleLength(sample);
		Measurement measurement = sample.measurement();
		// Segments run to the larger of the logged end depth and the end of the sample with the
		// latest start.
		double endDepth = Math.max(getLoggingEndDepth(measurement), endSample.end);

		ArrayList<SampleLength> list = new ArrayList<>();
		int index = 0;

		List<DepthIntervalParameter.DepthInterval> intervals = segmentation.getDepthInterval().getIntervals();
		for (int i = 0; i < intervals.size(); i++) {
			DepthIntervalParameter.DepthInterval interval = intervals.get(i);
			double from = interval.from;
			double to = endDepth;
			// Each interval stops at the next interval's start; the last one runs to endDepth.
			if ((i + 1) < intervals.size()) {
				to = intervals.get(i + 1).from;
			}

			to -= epsilon;

			// Step from "from" up to just below the next start. For example 0:10 with end depth 35
			// gives 0-10, 10-20, 20-30, 30-40. A step of 0 or less gives no segments.
			for (double d = from; interval.value() > 0 && d < to; d += interval.value()) {
				SampleLength s = new SampleLength(d,d + interval.value(), index++);
				// Placeholder for an interval with no data; it reports the same segmentation level
				// as the reference sample.
				s.sample = new RootSample() {
					@Override
					public int getSegmentationLevel() {
						return sample.getSegmentationLevel();
					}
				};
				((RootSample)s.sample).setParentMeasurement(new MeasurementWithoutIO(measurement.getParent()) {
					@Override
					public String getName() {
						return "Empty";
					}
				});

				// Gives the placeholder a result for every descriptor key of the reference sample:
				// depth values from the interval, zero for the rest.
				setDefaultValues(s.sample, s, sample.getDescriptorHolder());
				// A zero profile of matching length keeps the profile sizes equal to those of
				// merged samples.
				s.sample.getSamplePath().setAverageProfile(new float[sample.getSamplePath().getAverageProfile().length]);

				list.add(s);
			}
		}

		return list;
	}

	private static double getLoggingEndDepth(Measurement measurement) {
		float resolution = RtDataFormat.toNumberFloat(measurement.getMetaProperties().getMetaValue("Resolution", "1"));
		SpatialDescriptor.SiUnit unit = measurement.getWorkflow().getDefaultUnit();
		double endDepth = measurement.getProperties().getPropertyDoubleLocal("logging/endDepth", 0.0);
		CoreReg coreReg = measurement.getCoreReg();
		// Example: a stored end depth of 350 with Resolution 0.1 and a factor of 1 gives 35. The
		// old factor is used only for version 0 registrations where the unit asks for it.
		if (coreReg.version == 0 && unit.checkOldFactor()) {
			return endDepth * resolution * unit.getOldFactor();
		}
		return endDepth * resolution * unit.getFactor();
	}

	private static void setDefaultValues(Sample sample, SampleLength s, DescriptorHolder holder) {
		for (Map.Entry<String, FunctionResult> e : holder.entrySet()) {
			DescriptorTreeNode node = e.getValue().getNode();
			sample.getDescriptorHolder().putFunctionResult(e.getKey(), new FunctionResult(node, getDefaultValue(node, s)));
		}
	}

	/**
	 * Depth descriptor outputs 0, 1 and 2 take the interval's start, end and length; every other
	 * output starts at zero.
	 */
	private static float getDefaultValue(DescriptorTreeNode node, SampleLength sample) {
		AbstractBreezeFunction function = node.getFunction();
		if (function instanceof DepthDescriptor) {
			if (node.getIndex() == 0) {
				return (float)sample.start;
			}
			if (node.getIndex() == 1) {
				return (float)sample.end;
			}
			if (node.getIndex() == 2) {
				return (float)sample.length;
			}
		}

		return 0.0f;
	}

	private static void sortOnStartDepth(List<Sample> inSamples) {
		// Each comparison builds SampleLength objects, so the start attribute is parsed again on
		// every compare.
		inSamples.sort((s1, s2) -> Double.compare(new SampleLength(s1).start, new SampleLength(s2).start));
	}

	/**
	 * Get the sample segmentation. It will walk up the parent chain to get
	 * the parent DepthIntervalSegmentation.
	 */
	public static DepthIntervalSegmentation getSegmentation(List<Sample> inSamples) {
		if (inSamples.size() > 0) {
			Sample sample = inSamples.get(0);
			Workflow workflow = sample.measurement().getWorkflow();
			FunctionTreeNodeWithId node = workflow.getAnalyseTree().getTreeNodeById(sample.getSegmentationId());
			// The first sample's own segmentation node is tried before any parent.
			if (node != null && node.getFunction() instanceof DepthIntervalSegmentation dseg) {
				return dseg;
			}

			FunctionTreeNode parent = SegmentationNode.getParentNode(node);
			while (parent != null) {
				if (parent.getFunction() instanceof DepthIntervalSegmentation dseg) {
					return dseg;
				}

				// The function is tested before the root check, so a depth segmentation on the
				// root node is still found.
				if (parent.isRoot()) {
					throw new RuntimeException("Cannot find Depth interval segmentation with id: " + sample.getSegmentationId());
				}
				parent = SegmentationNode.getParentNode(parent);
			}
		}

		// Reached on empty input, and also when the parent chain ends in null before a root.
		throw new RuntimeException("No samples available");
	}

	/**
	 * How merge combines each descriptor value. Orignal has no case there, so the value already in
	 * the merged holder is kept.
	 */
	private enum MergeType {
		Average, Sum, Min, Max, Orignal, MaxLength
	}

	/**
	 * Depth span of a sample or interval; sample is reassigned when an interval's placeholder is
	 * replaced by a merged result.
	 */
	public static class SampleLength {
		public Sample sample;
		public final double start;
		public final double end;
		public final double length;

		public SampleLength(Sample sample) {
			this.sample = sample;
			// Start and end come from the first sample, walking upward, that has non-empty
			// attributes.
			HashMap<String, String> lattr = getNonEmptyAttributes(sample);
			this.start = RtDataFormat.toNumber(lattr.get("start"));
			this.end = RtDataFormat.toNumber(lattr.get("end"));
			this.length = end - start;
		}

		private HashMap<String, String> getNonEmptyAttributes(Sample sample) {
			Sample currentSample = sample;
			while (currentSample != null) {
				HashMap<String, String> attributes = currentSample.getAttributes();
				if (attributes != null && !attributes.isEmpty()) {
					return attributes;
				}
				// The walk stops at the first parent that is not a Sample; the sample's own map is
				// then returned.
				if (!(currentSample.getParent() instanceof Sample parent)) {
					break;
				}
				currentSample = parent;
			}
			return sample.getAttributes();
		}

		public SampleLength(double start, double end, int index) {
			this.start = start;
			this.end = end;
			this.length = end - start;
		}

		public boolean within(SampleLength s) {
			double middle = s.middle();
			// The half-open test sends a sample centred exactly on a boundary to the later
			// interval: a piece from 8 to 12 has middle 10, so it is not within 0-10 and goes to
			// 10-20.
			return middle >= start && middle < end;
		}

		/**
		 * True once the sample's middle reaches this span's end, which lets the sorted scan stop.
		 */
		public boolean after(SampleLength s) {
			return s.middle() >= end;
		}

		public double middle() {
			return start + length / 2.0;
		}

		public HashMap<String, String> getAttributes() {
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put("start", RtDataFormat.toString(start));
			hashMap.put("end", RtDataFormat.toString(end));
			return hashMap;
		}

		@Override
		public String toString() {
			return DepthRegistrationPanel.format(start) + "-" + DepthRegistrationPanel.format(end);
		}
	}

	/**
	 * Builds one sample for the interval s from the pieces whose midpoints fall in it, taking the
	 * parent, segmentation id, index string and measurement of the first piece.
	 */
	public static Sample merge(SampleLength s, List<SampleLength> mergedSamples) {

		Sample sample = mergedSamples.get(0).sample;
		final String indexString = sample.getIndexString();
		Sample mergedSample = new Sample((Sample) sample.getParent(), sample.getSegmentationId()) {

			@Override
			public String getIndexString() {
				return indexString;
			}

			@Override
			public Measurement measurement() {
				return sample.measurement();
			}
		};

		// Seeds each key from the interval placeholder, so depth start, end and length begin at
		// the interval's values before Min and Max fold in the pieces.
		setDefaultValues(mergedSample, s, s.sample.getDescriptorHolder());

		DescriptorHolder mdh = mergedSample.getDescriptorHolder();
		// Sum of piece lengths, used as the denominator of every length weight.
		float totalLength = 0.0f;
		for (SampleLength sl : mergedSamples) {
			totalLength += sl.length;
		}

		float averageProfile[] = new float[sample.getSamplePath().getAverageProfile().length];
		// Shared by all MaxLength keys; since >= is used, a tie goes to the later piece.
		double maxLength = 0.0;
		for (SampleLength sl : mergedSamples) {
			DescriptorHolder dh = sl.sample.getDescriptorHolder();
			for (Map.Entry<String, FunctionResult> entry : dh.entrySet()) {
				FunctionResult mfr = mdh.getFunctionResult(entry.getKey());
				float value = 0.0f;
				// Each step folds into the value already merged for this key, or into zero when
				// none exists.
				if (mfr != null) {
					value += mfr.getValue();
				}
				FunctionResult fr = entry.getValue();
				DescriptorTreeNode node = fr.getNode();
				float frv = fr.getValue();
				switch (getType(node)) {
					case Average:
						// Example: pieces of length 2 and 3 with values 10 and 20 give 10*0.4 +
						// 20*0.6 = 16, added to the seeded value.
						value += (frv * (sl.length / totalLength));
						break;
					case Sum:
						value += frv;
						break;
					case Min:
						// With no earlier value the piece's own value is used, so the minimum is
						// not pulled toward zero.
						value = Math.min((mfr != null) ? value : frv, frv);
						break;
					case Max:
						value = Math.max((mfr != null) ? value : frv, frv);
						break;
					case MaxLength:
						if (sl.length >= maxLength) {
							maxLength = sl.length;
							value = frv;
						}
						break;
				}

				mdh.putFunctionResult(entry.getKey(), new FunctionResult(node, value));
			}

			float[] p = sl.sample.getSamplePath().getAverageProfile();
			for (int i = 0; i < p.length; i++) {
				// The profile is averaged by length in the same way as Average descriptors.
				averageProfile[i] += p[i] * (sl.length / totalLength);
			}
		}

		mergedSample.getSamplePath().setAverageProfile(averageProfile);
		// Selection paths are taken from the first piece only.
		mergedSample.getSamplePath().setSelectionPaths(sample.getSamplePath().getSelectionPaths());

		return mergedSample;
	}

	private static MergeType getType(DescriptorTreeNode node) {

		AbstractBreezeFunction function = node.getFunction();
		int index = node.getIndex();
		// Depth outputs 0 to 3 are start, end, length and an unmerged value; other indexes fall
		// through to the checks below.
		if (function instanceof DepthDescriptor) {
			switch (index) {
				case 0:
					return MergeType.Min;
				case 1:
					return MergeType.Max;
				case 2:
					return MergeType.Max;
				case 3:
					return MergeType.Orignal;
			}
		}

		if (function instanceof SpatialDescriptor) {
			// The output index is read as the ordinal of SpatialDescriptor.Unit; SI units add up
			// across pieces, and others fall through to later checks.
			SpatialDescriptor.Unit unit = SpatialDescriptor.Unit.values()[index];
			if (unit.isSi()) {
				return MergeType.Sum;
			}
		}

		// These category-like values are not averaged; the longest piece's value wins.
		if (function instanceof DominantMineralDescriptor || function instanceof UsgsDescriptor ||
			function instanceof MwlDescriptor) {
			return MergeType.MaxLength;
		}

		// Areas are summed only when the percent option is off; percentages fall through to
		// Average.
		if (function instanceof PlsPredClassificationAreaDescriptor) {
			PlsPredClassificationAreaDescriptor areaDescriptor = (PlsPredClassificationAreaDescriptor)function;
			if (!areaDescriptor.getPercentParameter().getValueBool()) {
				return MergeType.Sum;
			}
		}

		return MergeType.Average;
	}

}
