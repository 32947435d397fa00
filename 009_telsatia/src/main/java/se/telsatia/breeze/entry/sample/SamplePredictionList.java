/*
 * Collects per-sample predictions of a category factor and tallies them into a confusion table.
 * fromModel picks samples from measurements and packs the first average profile of each into a
 * temporary raw cube. It runs the cube through ApplyChanges with the analysis' classification
 * descriptor and reads the predicted values back. fromSamples instead reads each sample's stored
 * actual class index and a descriptor value. createPredictionMatrix pairs each prediction with the
 * sample's actual index. isModel chooses between all classes and leaf classes only, and decides
 * whether actual indices are remapped through the factor's root map.
 */
package se.telsatia.breeze.entry.sample;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelIncludedSamplesSettings;
import se.telsatia.breeze.entry.analyse.model.UidIndex;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.FactorCellRenderer;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;

public class SamplePredictionList implements Iterable<SamplePredictionList.SamplePrediction> {
    /**
     * Filled only by the two factory methods; instances made with the public constructor stay
     * empty.
     */
    private final List<SamplePrediction> samplePredictions = new ArrayList<>();
    private final BasicAnalyse analyse;
    private final CategoryFactor actualFactor;
    private final CategoryFactor predictedFactor;
    private final boolean isModel;

    public SamplePredictionList(BasicAnalyse analyse, CategoryFactor actualFactor, CategoryFactor predictedFactor, boolean isModel) {
        this.analyse = analyse;
        this.actualFactor = actualFactor;
        this.predictedFactor = predictedFactor;
        this.isModel = isModel;
    }

    /**
     * Uses the analysis factor as both actual and predicted factor. A temporary measurement is
     * saved, the cube is written under a folder with the same name, and ApplyChanges runs. The
     * prediction raw file is then read and the folder deleted. No samples, or no profiles on the
     * first sample, gives an empty list.
     */
    public static SamplePredictionList fromModel(BreezeProgress breezeProgress, final Analyse analyse, final List<Measurement> measurements, int stressDepth, boolean ignoreSettings, boolean useTrue) {
        final CategoryFactor categoryFactor = (CategoryFactor) analyse.getFactor();
        SamplePredictionList samplePredictionList = new SamplePredictionList(analyse, categoryFactor, categoryFactor, true);
        final int classIndex = analyse.getFactorHolder().getFactorIndex(categoryFactor);
        UidIndex.UidIndexList sampleList = null;
        UidIndex.UidIndexList test = null;
        // With ignoreSettings set both filters stay null, so getSamplesToPredict keeps every
        // sample.
        if (!ignoreSettings) {
            sampleList = ModelIncludedSamplesSettings.parse(analyse.getSetupXmlNode(), "sample");
            test = ModelIncludedSamplesSettings.parse(analyse.getSetupXmlNode(), "test");
        }

        final List<Sample> samplesToPredict = getSamplesToPredict(measurements, stressDepth, useTrue, sampleList, test);

        if (samplesToPredict.size() > 0) {
            Sample firstSample = samplesToPredict.get(0);
            float[][] averageProfiles = firstSample.getAverageProfiles();
            if (averageProfiles != null) {
                // Packs samples into rows of up to 1000 pixels. For 2500 samples the width is 1000
                // and the height is ceil(2.5) = 3; sample 2345 sits at xx=345, yy=2.
                int sampleFrameWidth = Math.min(samplesToPredict.size(), 1000);
                int sampleFrameHeight = (int) Math.ceil(samplesToPredict.size() / (float) sampleFrameWidth);
                // Band count comes from the first sample's first profile and band names from its
                // measurement, so all samples are expected to share that layout.
                var frameCube = new FrameCube(new BandCount(averageProfiles[0].length), new PixelWidth(sampleFrameWidth), new FrameCount(sampleFrameHeight), firstSample.measurement().getBandNames(), DataSize.FLOAT_4);

                for (int i = 0; i < samplesToPredict.size(); i++) {
                    int xx = i % sampleFrameWidth;
                    int yy = i / sampleFrameWidth;
                    float[][] sampleAverageProfiles = samplesToPredict.get(i).getAverageProfiles();
                    // Samples without profiles are not written, yet they still get a prediction
                    // read from their cell below.
                    if (sampleAverageProfiles != null) {
                        frameCube.setSpectrum(yy, xx, sampleAverageProfiles[0]);
                    }
                }

                File tmpFolder = WorkspaceManager.getInstance().getWorkspace().getTempPath();
                String tmpName = UniqueUID.getUniqueId();
                File file = new File(tmpFolder, tmpName);
                try {
                    // measurements is non-empty here because at least one sample was found in it.
                    var workflow = measurements.get(0).getWorkflow();
                    // The stub workflow reports the first measurement's reference conversion, so
                    // the temporary prediction uses the same setting.
                    var workflowWithoutSave = new WorkflowWithoutIO() {
                        @Override
                        public RtFramePredictor.ReferenceConvertTo getReferenceConvertTo() {
                            return workflow.getReferenceConvertTo();
                        }
                    };
                    var groupWithoutSave = new GroupWithoutIO(workflowWithoutSave);
                    groupWithoutSave.setFolder(tmpFolder);
                    workflowWithoutSave.getRoot().addChild(analyse.createClassificationDescriptor());
                    var tmpMeasurement = new Measurement(tmpName, groupWithoutSave);
                    tmpMeasurement.save();
                    frameCube.save(new File(file, "measurement.raw"));
                    ApplyChanges.applyChanges(breezeProgress, List.of(tmpMeasurement), false, true, false, false);
                    var frameList = new FrameListFromRaw(new File(file, "measurement_prediction.raw"));
                    for (int i = 0; i < samplesToPredict.size(); i++) {
                        int xx = i % sampleFrameWidth;
                        int yy = i / sampleFrameWidth;
                        // Reads band classIndex at the sample's cell. The stored sampleValue is
                        // null, so createPredictionMatrix later derives the actual row from the
                        // root map.
                        float value = frameList.get(yy).getFrameValue(classIndex, xx);
                        samplePredictionList.samplePredictions.add(new SamplePrediction(categoryFactor, samplesToPredict.get(i), null, value));
                    }
                } finally {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return samplePredictionList;
    }

    /**
     * Filtering applies only when both lists are given. A sample is kept if it is in sampleList
     * and its presence in test differs from startWith. When startWith is true, listed samples
     * outside test are kept; when it is false, only listed test samples are kept.
     */
    private static List<Sample> getSamplesToPredict(List<Measurement> measurements, int stressDepth, boolean startWith, UidIndex.UidIndexList sampleList, UidIndex.UidIndexList test) {
        var samplesToPredict = new ArrayList<Sample>();
        if (measurements.isEmpty())
            return samplesToPredict;

        // Segmentation nodes are computed once per workflow and shared by measurements from the
        // same workflow.
        Map<Workflow, SegmentationNodeList> workflowSegmentationHashMap = new HashMap<>();
        for (final Measurement measurement : measurements) {
            Workflow workflow = measurement.getWorkflow();
            SegmentationNodeList segmentationNodes = workflowSegmentationHashMap.get(workflow);
            if (segmentationNodes == null) {
                segmentationNodes = workflow.getSegmentationNodes(stressDepth);
                // At depth 0 with no nodes, a node with an empty uid stands in so the
                // measurement's samples are still read.
                if (segmentationNodes.isEmpty() && stressDepth == 0)
                    segmentationNodes.add(new SegmentationNode(""));
                workflowSegmentationHashMap.put(workflow, segmentationNodes);
            }

            for (SegmentationNode segmentationNode : segmentationNodes) {
                final String uid = measurement.getUid();
                SampleSegmentationColumn samples = measurement.getSamples(segmentationNode.getUid());
                for (final Sample sample : samples) {
                    boolean add = true;
                    if (sampleList != null && test != null) {
                        var segmentationHashId = sample.getSegmentationHashId();
                        // indexOf returns the first equal entry, and that position is the segment
                        // index the settings are keyed by.
                        int segmentIndex = samples.indexOf(sample);
                        add = sampleList.hasUidIndex(uid, segmentationHashId, segmentIndex) && (test.hasUidIndex(uid, segmentationHashId, segmentIndex) != startWith);
                    }
                    if (add) {
                        samplesToPredict.add(sample);
                    }
                }
            }
        }
        return samplesToPredict;
    }

    /**
     * Throws when actualFactor is null. Samples with no value for it, or with index 0, are
     * skipped. The descriptor value is truncated to an int prediction index.
     */
    public static SamplePredictionList fromSamples(List<Sample> samples, CategoryFactor actualFactor, CategoryFactor predictedFactor, DescriptorTreeNode descriptorTreeNode) {
        if (actualFactor == null)
            throw new ErrorHandler.InformationMessageException("Cannot find Project category for prediction category: " + predictedFactor.getName());

        SamplePredictionList samplePredictionList = new SamplePredictionList(descriptorTreeNode.getAnalyse(), actualFactor, predictedFactor, false);
        for (Sample sample : samples) {
            Float value = sample.getSampleValues().getValue(actualFactor);
            if (value != null) {
                int actualFactorIndex = value.intValue();
                if (actualFactorIndex == 0)
                    continue;
                int predictionIndex = (int) sample.getDescriptorValue(descriptorTreeNode);
                samplePredictionList.samplePredictions.add(new SamplePrediction(predictedFactor, sample, actualFactorIndex, predictionIndex));
            }
        }
        return samplePredictionList;
    }

    /**
     * Linear search by equals; returns null when the sample has no prediction.
     */
    public SamplePrediction getPredictionBySample(Sample sample) {
        for (SamplePrediction samplePrediction : samplePredictions) {
            if (samplePrediction.getSample().equals(sample))
                return samplePrediction;
        }
        return null;
    }

    public BasicAnalyse getAnalyse() {
        return analyse;
    }

    public CategoryFactor getActualFactor() {
        return actualFactor;
    }

    public CategoryFactor getPredictedFactor() {
        return predictedFactor;
    }

    public boolean isModel() {
        return isModel;
    }

    /**
     * Model lists use all classes; other lists use only leaf classes.
     */
    public List<CatClass> getActualClasses() {
        if (isModel)
            return actualFactor.getClasses();
        return actualFactor.getLeafs();
    }

    public List<CatClass> getPredictedClasses() {
        if (isModel)
            return predictedFactor.getClasses();
        return predictedFactor.getLeafs();
    }

    /**
     * Matches by class name and returns the position in getActualClasses. No match also returns 0,
     * the same as a match at the first position.
     */
    public int getActualIndex(CatClass prediction) {
        int index = 0;
        for (CatClass catClass : getActualClasses()) {
            if (catClass.getName().equals(prediction.getName()))
                return index;
            index++;
        }
        return 0;
    }

    public int size() {
        return samplePredictions.size();
    }

    @Override
    public Iterator<SamplePrediction> iterator() {
        return samplePredictions.iterator();
    }

    /**
     * One sample's prediction. sampleValue holds the actual index for fromSamples and is null for
     * fromModel.
     */
    public static class SamplePrediction {
        private final Factor factor;
        private final BasicSample sample;
        private final Number sampleValue;
        private final float prediction;

        public SamplePrediction(Factor actualFactor, BasicSample sample, Number sampleValue, float prediction) {
            this.factor = actualFactor;
            this.sample = sample;
            this.sampleValue = sampleValue;
            this.prediction = prediction;
        }

        public BasicSample getSample() {
            return sample;
        }

        public Number getSampleValue() {
            return sampleValue;
        }

        public float getPrediction() {
            return prediction;
        }

        /**
         * The prediction is truncated to an int before the class lookup.
         */
        public CatClass getCatClass() {
            return ((CategoryFactor) factor).getClassByValueIdx((int) prediction);
        }

        public Factor getFactor() {
            return factor;
        }
    }

    /**
     * Sizes the table from both factors' getMaxSize. For each prediction, the actual index is
     * looked up, falling back to the same-named category factor of the sample's workflow. Missing
     * or 0 indices are skipped. The row is the stored sampleValue or the root-mapped index, and
     * the column is the truncated prediction.
     */
    public SharedPredictionTable createPredictionMatrix() {
        SharedPredictionTable predictionMatrix = new SharedPredictionTable(actualFactor.getMaxSize(), predictedFactor.getMaxSize());
        var map = actualFactor.getRootMap();
        for (var p : this) {
            var sample = p.getSample();
            var sampleValues = sample.getSampleValues();
            Float actualFactorIdxFloat = sampleValues.getValue(actualFactor);
            if (actualFactorIdxFloat == null) {
                var currentCategoryFactor = sample.measurement().getWorkflow().getCategoryFactors().getByName(actualFactor.getName());
                if (currentCategoryFactor != null)
                    actualFactorIdxFloat = sampleValues.getValue(currentCategoryFactor);
            }
            if (actualFactorIdxFloat != null) {
                int actualFactorIdx = actualFactorIdxFloat.intValue();
                if (actualFactorIdx != 0)
                    predictionMatrix.add(p.getSampleValue() != null ? p.getSampleValue().intValue() : getRootIndex(map, actualFactorIdx), (int) p.getPrediction(), sample);
            }
        }
        return predictionMatrix;
    }

    /**
     * In model mode, an index from the project is mapped through the root map, and an index past
     * its end throws. Otherwise the index is used unchanged.
     */
    private int getRootIndex(int[] map, int actualFactorIdx) {
        if (isModel) {
            if (actualFactorIdx < map.length)
                return map[actualFactorIdx];
            else
                throw new RuntimeException("Variables in Project does not match variables in model");
        } else {
            return actualFactorIdx;
        }
    }

    /**
     * Keeps the sample and prediction found for the last requested row, because paintComponent
     * runs after getTableCellRendererComponent in Swing's renderer flow and reads them.
     */
    public static class PredictionCellRenderer extends BreezeTableCellRenderer {
        private SamplePredictionList samplePredictionList;
        private SamplePredictionList.SamplePrediction samplePrediction;
        private Sample sample;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            sample = getSampleAt(table, row);
            Object displayValue = value;

            if (value instanceof SamplePredictionList) {
                samplePredictionList = (SamplePredictionList) value;
                samplePrediction = samplePredictionList.getPredictionBySample(sample);
                // actualFactor is declared a CategoryFactor, so a non-null factor shows the class
                // name of the prediction.
                displayValue = samplePredictionList.getActualFactor() instanceof CategoryFactor ? samplePrediction.getCatClass().getName() : samplePrediction.getPrediction();
            }

            return super.getTableCellRendererComponent(table, displayValue, isSelected, hasFocus, row, column);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            final Sample sample = this.sample;

            Factor actualFactor = samplePredictionList.getActualFactor();
            if (sample != null) {

                if (actualFactor instanceof PropertyFactor) {
                    final float prediction = samplePrediction.getPrediction();
                    var minMax = actualFactor.getMinMax();
                    // Property predictions are scaled into the factor's min/max range before being
                    // drawn as a bar.
                    PropertyFactor.render(g, minMax.normalise(prediction), FactorCellRenderer.PropertyColor, getWidth(), getHeight());
                } else if (actualFactor instanceof CategoryFactor) {
                    CatClass.render(g, samplePrediction.getCatClass(), getWidth(), getHeight());
                }
            }
            // The background and colour cell are painted first, so the UI's text is drawn on top.
            ui.paint(g, this);
        }
    }
}
