/*
 * Runs a PLS quantification model on property variables. It follows the same path as
 * QuantificationModel: the "uvscale" modification after setSegmentationLevel, the column type 1
 * flags set from the selection, and a "pls" model. Fixed settings replace the modelSettings call.
 * The constructor from an existing model drops names the workflow does not know. An empty but
 * non-null selection is returned as it is, not replaced by all variables. save writes predictions
 * as CSV with a "Variable" line built from a reference matrix.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
import se.telsatia.map.model.AbstractModel;

public class RuntimeQuantificationModel extends AbstractRuntimeModel {
    public RuntimeQuantificationModel(BreezeProgress breezeProgress, Analyse analyse) {
        super(breezeProgress, analyse, (List<FactorOrDescriptor>) null);
    }

    public RuntimeQuantificationModel(BreezeProgress breezeProgress, Analyse analyse, List<FactorOrDescriptor> allVariables) {
        super(breezeProgress, analyse, allVariables);
    }

    public RuntimeQuantificationModel(BreezeProgress breezeProgress, Analyse analyse, AbstractModel model) {
        super(breezeProgress, analyse, model);

        Workflow wf = analyse.getWorkflow();

        // Unknown names are skipped, since later name lookups would fail on null entries.
        List<FactorOrDescriptor> selectedProperties = new ArrayList<>();
        // The kept factors follow the order of the model's variable array.
        String[] varArray = model.getVariableArray();

        for (String varName : varArray) {
            PropertyFactor selProp = wf.getPropertyFactors().getByName(varName);
            if (selProp != null) {
                selectedProperties.add(selProp);
            }
        }
        setVariables(selectedProperties);
    }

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
     * passes them as Doubles to "uvscale". For example, flags [false, true, false] give [1.0,
     * 3.0].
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
        Properties runtimeSettings = new Properties();

        runtimeSettings.put("rethrowexceptions", "true");
        runtimeSettings.put("crossvalidation", "false");
        runtimeSettings.put("maxcomponents", "0");

        model = dataSet.createModel(progress, "pls", runtimeSettings);
        model.setName(analyse.getUid());
        ModelProperties.setFromProperties(progress, model, analyse, false);
        model.setEnabled(true);
    }

    @Override
    public List<FactorOrDescriptor> getSelectedVariables() {
        if (selectedProperties != null) {
            return selectedProperties;
        }

        List<FactorOrDescriptor> allProps = getAllVariables(segmentationLevel, null);
        return allProps;
    }

    /**
     * Matches names exactly and case-sensitively against selectedProperties.
     */
    private boolean isVariableIncluded(String variableName) {
        for (FactorOrDescriptor fod : selectedProperties) {
            if (fod.getName().equals(variableName)) {
                return true;
            }
        }
        return false;
    }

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

    @Override
    public void balanceTrainData(BreezeProgress breezeProgress, boolean createHistogram, boolean autoTransform) {
        QuantificationModel.QuantificationBalanceModel quantificationBalanceModel = new QuantificationModel.QuantificationBalanceModel(dataSet, 10);
        quantificationBalanceModel.performAnalysis(breezeProgress, createHistogram, autoTransform);
    }

    @Override
    protected void save(BreezeProgressManager breezeProgressManager, AbstractDataMatrix predictions, File file, boolean trainMat, boolean addHeader) {
        if (predictions != null) {
            AbstractDataMatrix yref = trainMat ? dataSet.getMatrix(2) : dataSet.getMatrix(3);
            // For example, reference values 1.5 and 2.0 in the first column give
            // "Variable;1.5;2.0".
            StringBuilder varname = new StringBuilder("Variable");
            // Append the first column of the reference matrix, separated by ';'
            for (int i = 0; i < yref.getN(); i++) {
                varname.append(";" + yref.getValue(i, 0));
            }
            Properties properties = new Properties();
            properties.put("obsheader", "false");
            properties.put("header", String.valueOf(addHeader));
            properties.put("variable", String.valueOf(varname));
            predictions.save(breezeProgressManager, file.getAbsolutePath(), "csv", null, properties);
        }
    }

}
