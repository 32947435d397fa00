/*
 * Builds, balances and saves a PLS quantification model for an analysis, with property factors as
 * the selected variables. The constructors fix the selected variables, either from a given list or
 * from the variable names of an existing model. Once setSegmentationLevel succeeds, it adds a
 * "uvscale" modification to the dataset. createModel then sets the column type 1 flag of the
 * dataset's variables from the selection and asks the dataset for a "pls" model. finishAndSave
 * copies the selection into the analysis and saves the analysis. balanceTrainData sorts samples
 * into 10 equal-width buckets of the first included y column.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;

public class QuantificationModel extends DefaultModel {

    public QuantificationModel(BreezeProgress breezeProgress, Analyse analyse) {
        super(breezeProgress, analyse, (List<FactorOrDescriptor>) null);
    }

    public QuantificationModel(BreezeProgress breezeProgress, Analyse analyse, List<FactorOrDescriptor> properties) {
        super(breezeProgress, analyse, properties);
    }

    /**
     * Each variable name of the existing model becomes the workflow's property factor of that
     * name. An unknown name becomes a new PropertyFactor built from the name. The list therefore
     * keeps the length and order of the model's variable array.
     */
    public QuantificationModel(BreezeProgress breezeProgress, Analyse analyse, AbstractModel model) {
        super(breezeProgress, analyse, model);

        Workflow wf = analyse.getWorkflow();

        List<FactorOrDescriptor> selectedProperties = new ArrayList<>();
        String[] varArray = model.getVariableArray();

        for (String varName : varArray) {
            PropertyFactor selProp = wf.getPropertyFactors().getByName(varName);
            if (selProp != null) {
                selectedProperties.add(selProp);
            } else {
                selectedProperties.add(new PropertyFactor(varName));
            }
        }
        setVariables(selectedProperties);
    }

    /**
     * The superclass result is returned unchanged, and the transform is added only when that
     * result is true.
     */
    @Override
    public boolean setSegmentationLevel(BreezeProgressManager progress, int segmentationLevel, String hashId, Model.ModelStatus modelStatus) {
        if (super.setSegmentationLevel(progress, segmentationLevel, hashId, modelStatus)) {
            addAndInitializeUvScaleTransform(progress, dataSet);
            return true;
        }
        return false;
    }

    /**
     * Collects the 1-based position of every variable row whose column type 3 flag is false and
     * passes them as Doubles to the "uvscale" modification. For example, flags [true, false,
     * false] give [2.0, 3.0].
     */
    private void addAndInitializeUvScaleTransform(BreezeProgressManager progress, DataSet ds) {
        // Add custom transform to Breeze DataSet
        InnerColumnBoolean modelFilter = (InnerColumnBoolean) ds.getVarDataInfo().getPrimaryColumnByType(3);
        List<Double> filterList = new ArrayList<>();

        for (int i = 0; i < modelFilter.getSize(); i++) {
            if (!modelFilter.getValueBool(i)) {
                filterList.add((double) (i + 1));
            }
        }
        ds.createModification(progress, "var", "uvscale", filterList.toArray(new Double[]{}));
    }

    @Override
    public void createModel(BreezeProgressManager progress) {
        createModel(progress, new Properties());
    }

    /**
     * Only rows whose column type 3 flag is false are touched, and rows whose flag is true keep
     * their type 1 flag. The caller's runtimeSettings object is changed in place. It is passed on
     * to modelSettings and then to createModel.
     */
    public void createModel(BreezeProgressManager progress, Properties runtimeSettings) {
        VariablesInfo varInfo = dataSet.getVarDataInfo();
        InnerColumnString columnVariableName = (InnerColumnString) varInfo.getPrimaryColumnByType(0);
        InnerColumnBoolean columnVariableFilterReg = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(1);
        InnerColumnBoolean columnVariableFilterAlt = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(3);

        for (int i = 0; i < columnVariableFilterAlt.getSize(); i++) {
            if (!columnVariableFilterAlt.getValueBool(i)) {
                String variableName = columnVariableName.getValueLocal(i);
                boolean includeVar = isVariableIncluded(variableName);
                columnVariableFilterReg.setValueBool(i, includeVar);
            }
        }
        // This is put before modelSettings runs, so any entry that call puts under the same key
        // replaces it.
        runtimeSettings.put("rethrowexceptions", "true");
        modelSettings(runtimeSettings);
        model = dataSet.createModel(progress, "pls", runtimeSettings);
        model.setName(analyse.getUid());
        ModelProperties.setFromProperties(progress, model, analyse, false);
        model.setEnabled(true);
    }

    /**
     * If nothing is selected (null or empty), this falls back to every workflow property plus the
     * descriptor nodes of the current segmentation level, with a null hash id.
     */
    @Override
    public List<FactorOrDescriptor> getSelectedVariables() {
        if (selectedProperties == null || selectedProperties.size() <= 0) {
            List<FactorOrDescriptor> includeVar = getAllVariables(segmentationLevel, null);
            return includeVar;
        } else {
            return selectedProperties;
        }
    }

    /**
     * Matches names exactly and case-sensitively, scanning selectedProperties in order.
     */
    private boolean isVariableIncluded(String variableName) {
        for (FactorOrDescriptor fod : selectedProperties) {
            if (fod.getName().equals(variableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Property factors come first, followed by the segmentation-level descriptor nodes for the
     * given level and hash id.
     */
    @Override
    public List<FactorOrDescriptor> getAllVariables(int segmentationLevel, String hashId) {

        Workflow workflow = analyse.getWorkflow();

        List<FactorOrDescriptor> allProps = FactorOrDescriptor.toList(workflow.getPropertyFactors());

        allProps.addAll(workflow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(segmentationLevel, hashId), false));

        return allProps;
    }

    public List<FactorOrDescriptor> getPropertyList() {
        return selectedProperties;
    }

    /**
     * Replaces the analysis's property factors with cloneKeepId copies of the selection. Every
     * entry must be a PropertyFactor or the cast throws. Model properties and the Evince model are
     * written before analyse.save runs.
     */
    @Override
    public void finishAndSave(BreezeProgressManager progress) {
        analyse.getPropertyFactors().clear();
        for (FactorOrDescriptor fod : getPropertyList()) {
            analyse.getPropertyFactors().add((PropertyFactor) fod.cloneKeepId());
        }
        analyse.addModelPropertiesToAnalyse(model);
        commonModelSettings.saveEvinceModel(progress);
        analyse.save(this);
    }

    /**
     * Returns the indices of the last row from getLastRM of matrix "W", ordered by descending
     * weight. For weights [0.1, 0.5, -0.2] the result is [1, 0, 2]. Equal weights keep ascending
     * index order because List.sort is stable.
     */
    public List<Integer> getSortedVariablesByWeights() {
        ModelMatrix W = (ModelMatrix) model.getMatrixByName("W");
        DenseVector wh = W.getLastRM();
        List<Integer> sorted = new ArrayList<>();
        for (int i = 0; i < wh.size(); i++) {
            sorted.add(i);
        }
        sorted.sort((o1, o2) -> Double.compare(wh.get(o2), wh.get(o1)));
        return sorted;
    }

    /**
     * The bucket count is fixed at 10, so samples are split by y value into tenths of the observed
     * range.
     */
    @Override
    public void balanceTrainData(BreezeProgress breezeProgress, boolean createHistogram, boolean autoTransform) {
        QuantificationBalanceModel quantificationBalanceModel = new QuantificationBalanceModel(dataSet, 10);
        quantificationBalanceModel.performAnalysis(breezeProgress, createHistogram, autoTransform);
    }

    /**
     * Holds the bucket count set at construction, and its useMedian override returns true.
     */
    protected static class QuantificationBalanceModel extends BalanceModel {

        private final int numBuckets;

        public QuantificationBalanceModel(DataSet dataSet, int numBuckets) {
            super(dataSet);
            this.numBuckets = numBuckets;
        }

        @Override
        protected boolean useMedian() {
            return true;
        }

        @Override
        protected ArrayList<Integer>[] createIndexList(boolean onlyTrain) {
            AbstractDataMatrix yvalues = dataSet.getOriginalMatrix();
            // There must be at least one included y column, or get(0) throws.
            Integer yColumnIndex = getIncludedYColumns().get(0);
            // Extract min,max
            double min = Double.MAX_VALUE;
            double max = 0;
            for (int n = 0; n < yvalues.getN(); n++) {
                if (!yvalues.isMissing(n, yColumnIndex)) {
                    double yvalue = yvalues.getValue(n, yColumnIndex);
                    min = Math.min(min, yvalue);
                    max = Math.max(max, yvalue);
                }
            }

            // Append XX indexlist arrays for buckets
            ArrayList<Integer>[] listMatrix = allocateIndexList(numBuckets);

            // Split each sample to corresponding bucket.
            InnerColumnBoolean includedSamplesColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(4);
            InnerColumnBoolean trainingSequenceColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
            double yrange = max - min;
            // A zero range would make the bucket division below divide by zero, so it is rejected
            // first.
            if (yrange == 0) {
                throw new RuntimeException("No variation in data");
            }

            for (int i = 0; i < includedSamplesColumn.getSize(); i++) {
                // A sample is bucketed only if its column type 4 flag is true and its y value is
                // present. When onlyTrain is set, its column type 1 flag must also be true.
                if (includedSamplesColumn.getValueBool(i) && (!onlyTrain || trainingSequenceColumn.getValueBool(i)) && !yvalues.isMissing(i, yColumnIndex)) {
                    // For example, with min 2, max 12 and 10 buckets, y = 7 gives (5 / 10) * 10 =
                    // 5. The maximum, y = 12, gives 10, which Math.min on the next line moves into
                    // the last bucket, 9.
                    int bucket = (int) (((yvalues.getValue(i, yColumnIndex) - min) / yrange) * numBuckets);
                    listMatrix[Math.min(numBuckets - 1, bucket)].add(i);
                }
            }
            return listMatrix;
        }

        /**
         * Returns the indices of variables whose column type 1 flag is true and whose column type
         * 3 flag is false, in ascending order.
         */
        private List<Integer> getIncludedYColumns() {
            VariablesInfo varInfo = dataSet.getVarDataInfo();
            InnerColumnBoolean trainingSequence = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(1);
            InnerColumnBoolean yvarSelection = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(3);

            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < yvarSelection.getSize(); i++) {
                if (trainingSequence.getValueBool(i) && !yvarSelection.getValueBool(i)) {
                    list.add(i);
                }
            }
            return list;
        }
    }
}
