/*
 * Splits logged samples into fixed-size depth intervals, defined by a text list of rules, and
 * merges the samples in each interval into one sample per column. mergeSampleRowsByIntervals sorts
 * the rows by start depth and finds the governing segmentation from the first sample. It builds a
 * row of empty samples for every interval, then walks the sorted rows once and passes each
 * interval's matching rows to mergeList. mergeList combines descriptor values per column using a
 * MergeType chosen by getType, and blends the average profiles by length. Intervals with no
 * matching rows keep their empty samples, so the output has exactly one row per interval.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.DepthDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DominantMineralDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleRow;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.register.RegInfo;

public class DepthIntervalSegmentation extends AbstractSegmentation {
    /**
     * Used both to pull each rule's end slightly inward and to ignore negligible gaps in
     * adjustIntervalGaps.
     */
    private static final double epsilon = 1e-10;
    private static final double maxPercentageDiff = 0.01; // 1%
    private DepthIntervalSegmentation.DepthIntervalParameter depthInterval;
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

    public DepthIntervalSegmentation(AbstractSegmentationInfo info) {
        super(info);
        addParameter(depthInterval = new DepthIntervalSegmentation.DepthIntervalParameter("intervals", "Intervals", "10", ""));
        addOutput("value");
    }

    public DepthIntervalSegmentation.DepthIntervalParameter getDepthInterval() {
        return depthInterval;
    }

    @Override
    public String getOutputName(int i) {
        return "Depth interval reg.";
    }

    /**
     * Wraps each sample in a one-element row so the row-based merge can be reused, then keeps only
     * the first sample of each merged row, giving one sample per interval.
     */
    public static SampleSegmentationColumn mergeSamplesByIntervals(final SampleSegmentationColumn list) {
        ArrayList<SampleRow> sampleRows = new ArrayList<>();
        for (Sample sample : list) {
            sampleRows.add(new SampleRow(List.of(sample)));
        }
        ArrayList<SampleRow> mergedSampleRows = mergeSampleRowsByIntervals(sampleRows);
        SampleSegmentationColumn mergedSamples = new SampleSegmentationColumn();
        for (SampleRow row : mergedSampleRows) {
            mergedSamples.add(row.getFirst());
        }
        return mergedSamples;
    }

    public static ArrayList<SampleRow> mergeSampleRowsByIntervals(final ArrayList<SampleRow> list)
    {
        ArrayList<SampleRow> out = new ArrayList<>();
        // Sorts the caller's list in place, because the single forward scan below depends on
        // ascending start depth; an empty list fails at getFirst with NoSuchElementException.
        sortSampleRowsOnStartDepth(list);
        // The rules come from the segmentation that produced the first sample, so every row is cut
        // by that one segmentation's rule text.
        List<DepthInterval> intervals = getDepthIntervalsForSamples(getSegmentation(list.getFirst().getFirst()), list);
        //Start of interval index to the list index
        int iListIndex = 0;
        for (DepthInterval interval : intervals) {
            final ArrayList<DepthInterval> matchingDepthIntervals = new ArrayList<>();
            // The list index carries over between intervals: when the interval precedes a row, the
            // loop breaks without advancing, so the next interval starts its scan at that row;
            // rows matching neither test are passed over and never revisited.
            for (; iListIndex < list.size(); iListIndex++)
            {
                final SampleRow rt = list.get(iListIndex);
                // A row's interval is taken from its first sample, and the row's other samples are
                // appended to it so the whole row travels together into mergeList.
                DepthInterval depthInterval = null;
                //Since final output is a sampleRow, but we now merge on a list level sampleRows need to be converted.
                for (Sample sample : rt) {
                    if (depthInterval == null) {
                        depthInterval = new DepthInterval(sample);
                    } else {
                        depthInterval.getSampleRow().add(sample);
                    }
                }
                if (interval.contains(depthInterval)) {
                    matchingDepthIntervals.add(depthInterval);
                } else if (interval.precedes(depthInterval)) {
                    break;
                }
            }
            // Without matches the interval keeps the row of empty samples built in
            // getDepthIntervalsForSamples.
            if (matchingDepthIntervals.size() > 0) {
                interval.setSampleRow(mergeList(interval, matchingDepthIntervals, list));
            }
            out.add(interval.getSampleRow());
        }

        return out;
    }

    /**
     * Builds an empty sample for a column that has no data in an interval. It reports the
     * template's segmentation level and an empty index string, belongs to a measurement named
     * Empty under the template measurement's parent, holds the template's descriptor keys with
     * default values, and has an all-zero profile of the template's length.
     */
    private static Sample createEmptyMergedSample(Sample samplePathToUseAsTemplate, DepthInterval merginInto) {
        RootSample emptyRootSample = new RootSample() {
            @Override
            public int getSegmentationLevel() {
                return samplePathToUseAsTemplate.getSegmentationLevel();
            }

            @Override
            public String getIndexString() {
                return "";
            }
        };
        emptyRootSample.setParentMeasurement(new MeasurementWithoutIO(samplePathToUseAsTemplate.measurement().getParent()) {
            @Override
            public String getName() {
                return "Empty";
            }
        });
        setDefaultValues(emptyRootSample, merginInto, samplePathToUseAsTemplate.getDescriptorHolder());

        float[] avg = new float[samplePathToUseAsTemplate.getSamplePath().getAverageProfile().length];
        emptyRootSample.getSamplePath().setAverageProfile(avg);
        return emptyRootSample;
    }

    /**
     * Each rule covers from its start up to the next rule's start, or up to endDepth for the last
     * rule, and steps by its size. Example: rules 0:10;30:5 with endDepth 42 give 0-10, 10-20,
     * 20-30, 30-35, 35-40 and 40-45, because only an interval's start must lie below the segment
     * end.
     */
    private static List<DepthInterval> getDepthIntervalsForSamples(DepthIntervalSegmentation depthIntervalSegmentation, ArrayList<SampleRow> samplePaths) {
        double endDepth;
        {
            // endDepth is the larger of the last row's measurement's logged end depth and the end
            // of that row's first sample, so the grid reaches at least the end of the
            // last-starting sample.
            SampleRow row = samplePaths.getLast();
            DepthInterval lastSample = new DepthInterval(row.getFirst());
            double loggingEndDepth = getLoggingEndDepth(row.getFirst().measurement());
            endDepth = Math.max(loggingEndDepth, lastSample.end);
        }
        final List<DepthInterval> depthIntervalsForSamples = new ArrayList<>();
        // For each column of the last row, scans upward from the last row and keeps the first
        // non-null sample; these become the templates for empty samples.
        final ArrayList<Sample> lastSampleRow = new ArrayList<>();
        for (int i = 0; i < samplePaths.getLast().size(); i++) {
            for (int j = samplePaths.size() - 1; j >= 0; j--) {
                if (samplePaths.get(j).get(i) != null) {//If loggings not the same samples will be skipped
                    lastSampleRow.add(samplePaths.get(j).get(i));
                    break;
                }
            }
        }

        final List<DepthIntervalParameter.DepthIntervalSegmentationRule> intervalRules = depthIntervalSegmentation.getDepthInterval().getIntervalRules();
        for (int i = 0; i < intervalRules.size(); i++) {
            final DepthIntervalParameter.DepthIntervalSegmentationRule intervalRule = intervalRules.get(i);
            final double segmentStart1 = intervalRule.startingFrom;
            //The end will either be the next segments starting point or the end if it is the last segment
            final double segmentEnd1 = ((i + 1 < intervalRules.size()) ?
                    intervalRules.get(i + 1).startingFrom :
                    endDepth) - epsilon;

            //An interval of 0 would lead to infinite loop
            if (intervalRule.magnitudePerInterval <= 0) {
                throw new IllegalArgumentException("Cannot merge into interval size of 0 or less");
            }

            // A negative size would also loop forever, so it is rejected as well.
            for (double start = segmentStart1; start < segmentEnd1; start += intervalRule.magnitudePerInterval) {
                // The epsilon taken off the segment end stops a start that reaches the boundary
                // only through floating-point rounding, such as 29.9999999999 for 30, from opening
                // an extra interval.
                final double end = start + intervalRule.magnitudePerInterval;
                final DepthInterval interval = new DepthInterval(start, end);
                for (final Sample sample : lastSampleRow) {
                    final Sample emptySample = createEmptyMergedSample(sample, interval);
                    interval.getSampleRow().add(emptySample);
                }
                depthIntervalsForSamples.add(interval);
            }
        }
        return depthIntervalsForSamples;
    }

    /**
     * Converts the logged end depth to the workflow's default unit as logging/endDepth times the
     * Resolution meta value times the unit factor; a missing property gives 0 and a missing
     * resolution counts as 1. Example: 500, 2 and 0.01 give 10.
     */
    private static double getLoggingEndDepth(Measurement measurement) {
        String resolutionString = measurement.getMetaProperties().getMetaValue("Resolution", "1");
        float resolution = RtDataFormat.toNumberFloat(resolutionString);
        SpatialDescriptor.SiUnit unit = measurement.getWorkflow().getDefaultUnit();
        double loggingEndDepth = measurement.getProperties().getPropertyDoubleLocal("logging/endDepth", 0.0);
        // Registrations of version 0 use the unit's old factor when checkOldFactor allows it;
        // every other case uses the current factor.
        if (measurement.getCoreReg().version == 0 && unit.checkOldFactor())
            return loggingEndDepth * resolution * unit.getOldFactor();
        else
            return loggingEndDepth * resolution * unit.getFactor();
    }

    /**
     * For every key in the holder, writes a result with the same node and sub-index but a default
     * value into the sample's own holder; the holder's values themselves are not carried over.
     */
    private static void setDefaultValues(Sample parentSample, DepthInterval depthInterval, DescriptorHolder holder) {
        for (Map.Entry<String, FunctionResult> entry : holder.entrySet()) {
            DescriptorTreeNode descriptorTreeNode = entry.getValue().getNode();
            float defaultValue = getDefaultValue(descriptorTreeNode, depthInterval);
            FunctionResult functionResult = new FunctionResult(descriptorTreeNode, defaultValue, entry.getValue().getSubIndex());
            parentSample.getDescriptorHolder().putFunctionResult(entry.getKey(), functionResult);
        }
    }

    /**
     * Only outputs 0, 1 and 2 of a DepthDescriptor get interval-based defaults (start, end,
     * length); every other output, including DepthDescriptor index 3, defaults to 0.
     */
    private static float getDefaultValue(DescriptorTreeNode node, DepthInterval interval) {
        if (node.getFunction() instanceof DepthDescriptor) {
            if (node.getIndex() == 0) {
                return (float) interval.start;
            } else if (node.getIndex() == 1) {
                return (float) interval.end;
            } else if (node.getIndex() == 2) {
                return (float) interval.length;
            }
        }
        return 0;
    }

    private static void sortSampleRowsOnStartDepth(ArrayList<SampleRow> samplePaths) {
        samplePaths.sort(Comparator.comparingDouble(sample -> new DepthInterval(sample.getFirst()).start));
    }

    /**
     * Returns the node with the sample's segmentation id if it is a depth interval segmentation,
     * otherwise the nearest such ancestor. Reaching the root without one throws with the id;
     * running out of parents before the root throws No samples available.
     */
    public static DepthIntervalSegmentation getSegmentation(Sample sample) {
        FunctionTreeNodeWithId node = sample.measurement().getWorkflow().getAnalyseTree().getTreeNodeById(sample.getSegmentationHashId());
        if (node != null && node.getFunction() instanceof DepthIntervalSegmentation) {
            return (DepthIntervalSegmentation) node.getFunction();
        }
        FunctionTreeNode parentNode = SegmentationNode.getParentNode(node);
        while (parentNode != null) {
            if (parentNode.getFunction() instanceof DepthIntervalSegmentation) {
                return (DepthIntervalSegmentation) parentNode.getFunction();
            }
            if (parentNode.isRoot()) {
                throw new RuntimeException("Cannot find Depth interval segmentation with id: " + sample.getSegmentationHashId());
            }
            parentNode = SegmentationNode.getParentNode(parentNode);
        }
        throw new RuntimeException("No samples available");
    }

    /**
     * Chosen per descriptor by getType; Original has no case in mergeList and therefore keeps the
     * seeded default.
     */
    private enum MergeType {
        Average,
        Sum,
        Min,
        Max,
        Original,
        MaxArea
    }

    /**
     * The merged sample becomes a child of the template's parent, with the template's segmentation
     * id, index string and measurement. Its holder is seeded with defaults for mergedInterval,
     * which mergeList then updates.
     */
    public static Sample makeMergedSample(DepthInterval mergedInterval, Sample templateSampleToBeSettingsTo) {
        String indexString = templateSampleToBeSettingsTo.getIndexString();
        Measurement measurement = templateSampleToBeSettingsTo.measurement();
        String mergedId = templateSampleToBeSettingsTo.getSegmentationHashId();
        Sample mergedSample = new Sample((Sample) templateSampleToBeSettingsTo.getParent(), mergedId) {
            @Override
            public String getIndexString() {
                return indexString;
            }

            @Override
            public Measurement measurement() {
                return measurement;
            }
        };
        DepthIntervalSegmentation.setDefaultValues(mergedSample, mergedInterval, templateSampleToBeSettingsTo.getDescriptorHolder());
        return mergedSample;
    }

    /**
     * Returns the first sample in the given column across all rows, or null when every row has
     * null there.
     */
    public static Sample findSampleToUseAsEmptyTemplate(ArrayList<SampleRow> samplePaths, int index) {
        Sample loggingToUseAsTemplateForEmpty = null;
        for (SampleRow row : samplePaths) {
            if (row.get(index) != null) {
                loggingToUseAsTemplateForEmpty = row.get(index);
                break;
            }
        }
        return loggingToUseAsTemplateForEmpty;
    }

    /**
     * Returns the first non-null sample in the given column among the intervals to merge, or null
     * when none has one.
     */
    public static Sample findSampleToUseAsMergeTemplate(ArrayList<DepthInterval> intervals, int index) {
        Sample loggingToUseAsTemplate = null;
        for (DepthInterval interval : intervals) {
            SampleRow sampleRow = interval.getSampleRow();
            if (sampleRow.get(index) != null) {
                loggingToUseAsTemplate = sampleRow.get(index);
                break;
            }
        }
        return loggingToUseAsTemplate;
    }

    /**
     * Sums the lengths of the column's actual samples, skipping rows without one; this total is
     * the denominator for length weighting.
     */
    public static float calculateActualTotalLength(ArrayList<DepthInterval> intervalsToMerge, int index) {
        float totalLength = 0;
        for (DepthInterval interval : intervalsToMerge) {
            Sample depth = interval.getSampleRow().get(index);
            if (depth == null) continue;
            DepthInterval actualDepthInterval = new DepthInterval(depth);
            totalLength += actualDepthInterval.length;
        }
        return totalLength;
    }

    /**
     * Builds one merged sample per column. Its template is the first matching sample, or an empty
     * sample when no matching row has one. Starting from the seeded defaults, it folds in each
     * matching row in order.
     */
    public static SampleRow mergeList(DepthInterval mergedInterval, ArrayList<DepthInterval> intervalsToMerge, ArrayList<SampleRow> iList) {

        // An empty list also returns null here, since allMatch is true for an empty stream.
        if (intervalsToMerge.stream().allMatch(Objects::isNull)) return null;
        SampleRow mergedSampleRow = new SampleRow();

        //Find first sample that can be used as template sample for mergedInterval
        int samples = intervalsToMerge.getFirst().getSampleRow().size();
        for (int i = 0; i < samples; i++) {
            Sample arLog1 = findSampleToUseAsMergeTemplate(intervalsToMerge, i);

            if (arLog1 == null) {
                //If not possible to find a sample under interval we need to create one that is empty
                arLog1 = createEmptyMergedSample(findSampleToUseAsEmptyTemplate(iList, i), mergedInterval);
            }
            Sample mergedSample = makeMergedSample(mergedInterval, arLog1);
            //Hold the previous result that we than update on.
            DescriptorHolder mergedDescriptorHolder = mergedSample.getDescriptorHolder();

            // Example: two rows of lengths 2 and 3 give totalLength 5, so their weights are 0.4
            // and 0.6.
            float totalLength = calculateActualTotalLength(intervalsToMerge, i);
            float[] avg = new float[arLog1.getSamplePath().getAverageProfile().length];
            // Shared by every MaxArea descriptor across all rows of this column, so they hold the
            // largest pixel count or length seen so far.
            double maxLength = 0;
            int maxPixelCount = 0;

            for (DepthInterval h : intervalsToMerge) {
                Sample depth = h.getSampleRow().get(i);
                if (depth == null) continue;
                for (Map.Entry<String, FunctionResult> entry : depth.getDescriptorHolder().entrySet()) {
                    // prevValue is the seeded default or a value from an earlier row; keys missing
                    // from the template start at 0.
                    FunctionResult prevFunctionResult = mergedDescriptorHolder.getFunctionResult(entry.getKey());
                    float prevValue;
                    if (prevFunctionResult != null) {
                        prevValue = prevFunctionResult.getValue();
                    } else {
                        prevValue = 0;
                    }

                    FunctionResult functionResult = entry.getValue();
                    DescriptorTreeNode node = functionResult.getNode();
                    float value = functionResult.getValue();

                    float valueToPlace;
                    switch (getType(node)) {
                        case Average -> {
                            // Example: values 10 and 20 with weights 0.4 and 0.6 start from the
                            // seeded 0 and give 4, then 16.
                            valueToPlace = (float) (prevValue + value * (h.length / totalLength));
                        }
                        case Sum -> {
                            valueToPlace = prevValue + value;
                        }
                        case Min -> {
                            // For depth index 0 the seed is the interval start, so the merged
                            // start is the smallest of that and the samples' starts.
                            if (prevFunctionResult == null) {
                                prevValue = value;
                            }
                            valueToPlace = Math.min(prevValue, value);
                        }
                        case Max -> {
                            // Depth end and length are seeded with the interval's end and length,
                            // so each result is the largest of those and the samples' values.
                            if (prevFunctionResult == null) {
                                prevValue = value;
                            }
                            valueToPlace = Math.max(prevValue, value);
                        }
                        case MaxArea -> {
                            Integer pCount = depth.getPixelCount();
                            if (pCount != null) {
                                // With >=, a later row wins a tie, and every MaxArea descriptor of
                                // the same row still passes once the first has raised
                                // maxPixelCount.
                                if (pCount >= maxPixelCount) {
                                    maxPixelCount = pCount;
                                    valueToPlace = value;
                                } else {
                                    valueToPlace = prevValue;
                                }
                            } else {
                                if (h.length >= maxLength) {
                                    valueToPlace = value;
                                    maxLength = h.length;
                                } else {
                                    valueToPlace = prevValue;
                                }
                            }
                        }
                        default -> {
                            valueToPlace = prevValue;
                        }
                    }
                    FunctionResult newStoredResult = new FunctionResult(node, valueToPlace, functionResult.getSubIndex());
                    mergedDescriptorHolder.putFunctionResult(entry.getKey(), newStoredResult);
                }
                //Average samplePath
                float[] depthAvg = depth.getSamplePath().getAverageProfile();
                for (int seg = 0; seg < depthAvg.length; seg++) {
                    // Profiles are blended with the same length weights as Average, starting from
                    // the zero array sized by the template.
                    double wantedPart = h.length / (totalLength);
                    avg[seg] = (float) ((double) avg[seg] + depthAvg[seg] * wantedPart);
                }
            }
            mergedSample.getSamplePath().setAverageProfile(avg);
            mergedSample.getSamplePath().setSelectionPaths(arLog1.getSamplePath().getSelectionPaths());
            mergedSampleRow.add(mergedSample);
        }
        return mergedSampleRow;
    }

    /**
     * Checks run in order and the first match wins, so a DepthDescriptor index above 3 falls
     * through to the later checks.
     */
    private static MergeType getType(DescriptorTreeNode node) {
        AbstractBreezeFunction function = node.getFunction();
        int index = node.getIndex();
        if (function instanceof DepthDescriptor) {
            switch (index) {
                case 0 -> {
                    return MergeType.Min;
                }
                case 1, 2 -> {
                    return MergeType.Max;
                }
                case 3 -> {
                    return MergeType.Original;
                }
                default -> {
                }
            }
        }
        // The node index selects the unit; outputs with an SI unit are summed across rows.
        if (function instanceof SpatialDescriptor &&
                SpatialDescriptor.Unit.values()[index].isSi()) {
            return MergeType.Sum;
        }
        if (function instanceof DominantMineralDescriptor || function instanceof UsgsDescriptor || function instanceof MwlDescriptor) {
            return MergeType.MaxArea;
        }
        // A PLS classification area is summed when its percent parameter is off; when it is on, it
        // is averaged like every remaining descriptor.
        if (function instanceof PlsPredClassificationAreaDescriptor descriptor
                && !descriptor.getPercentParameter().getValueBool()) {
            return MergeType.Sum;
        } else {
            return MergeType.Average;
        }
    }


    public static class DepthIntervalParameter extends TextParameter {
        public DepthIntervalParameter(String name, String label, String defaultValue, String defaultTooltip) {
            super(name, label, defaultValue, defaultTooltip);
        }

        /**
         * Get IntervalSegmentation rules
         *
         * @return List of IntervalSegmentation rules that are in the parameter.
         */
        public List<DepthIntervalSegmentationRule> getIntervalRules() {
            final List<DepthIntervalSegmentationRule> result = new ArrayList<>();
            // Each ";" part is "start:size" or a lone size starting at 0; any other part becomes
            // a 0:0 rule, which later fails as a zero interval size.
            final String[] list = getValueStr().split(";");
            for (String el : list) {
                final String[] values = el.split(":");
                // Example: 0:10;100:20 gives rules (0, 10) and (100, 20), and a lone 5 gives (0,
                // 5).
                if (values.length == 2) {
                    result.add(new DepthIntervalSegmentationRule(RtDataFormat.toNumber(values[0]), RtDataFormat.toNumber(values[1])));
                } else if (values.length == 1) {
                    result.add(new DepthIntervalSegmentationRule(0, RtDataFormat.toNumber(values[0])));
                } else {
                    result.add(new DepthIntervalSegmentationRule(0, 0));
                }
            }
            // Reached when the text holds only separators, such as ;, because split then returns
            // no parts.
            if (result.isEmpty()) {
                result.add(new DepthIntervalSegmentationRule(0, 0));
            }
            return adjustIntervalGaps(result);
        }

        /**
         * When a rule does not end exactly where the next rule starts, because of rounding inaccuracies,
         * the interval size of that rule is adjusted so that it ends at the start of the next rule.
         *
         * @param rules the parameters input by the user.
         * @return the same list with altered interval sizes for some indexes.
         */
        public static List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> adjustIntervalGaps(List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> rules) {
            for (int i = 0; i < rules.size() - 1; i++) {
                DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule left = rules.get(i);
                DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule right = rules.get(i+1);
                // The difference measures how far one step from the left rule's start misses the
                // next start. Example: 0:9.95;10:5 misses by 0.05, a ratio of about 0.005, so the
                // size becomes 10.
                double difference = Math.abs(left.startingFrom() + left.magnitudePerInterval - right.startingFrom());
                double percentageRatio = difference / left.magnitudePerInterval; // relative to the size of the interval.
                //Differences below epsilon are ignored; only gaps below 1 percent of the interval size are adjusted
                if ((difference >=epsilon) && (percentageRatio < maxPercentageDiff)) {
                    // Records are immutable, so the list entry is replaced by a rule that keeps
                    // the start and spans exactly to the next rule.
                    double newMagnitude = right.startingFrom - left.startingFrom;
                    rules.set(i, new DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule(left.startingFrom, newMagnitude));
                }
            }
            return rules;
        }

        /**
         * A single segmentation rule for IntervalRegistration.
         * containing a startingFrom depth and a interval eg: 100:20 (start at depth 100 and have intervals of 20)
         *
         * @param startingFrom         from which depth the rule has an effect
         * @param magnitudePerInterval the size of the intervals.
         */
        public record DepthIntervalSegmentationRule(double startingFrom, double magnitudePerInterval) {

        }
    }
}
