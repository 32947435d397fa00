/*
 * Runs a PLS-DA classification model on a single category factor of an analysis. createModel
 * applies ClassificationModel.excludeNoClass to the dataset before it builds the model with fixed
 * settings. updateSampleInclusionAndTestFlags applies the same exclusion again after each change
 * to sample inclusion. save writes a matrix as CSV labelled with the factor's class name and class
 * index map. finishAndSave stores a copy of the factor in the analysis and saves it.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

public class RuntimeClassificationModel extends AbstractRuntimeModel implements Model.IClassificationModel {

    public RuntimeClassificationModel(BreezeProgress breezeProgress, Analyse analyse) {
        this(breezeProgress, analyse, (List<FactorOrDescriptor>) null);
    }

    public RuntimeClassificationModel(BreezeProgress breezeProgress, Analyse analyse, List<FactorOrDescriptor> properties) {
        super(breezeProgress, analyse, properties);

    }

    /**
     * The analysis's own category factor supplies only the name. The instance actually selected is
     * the workflow's category factor of that name.
     */
    public RuntimeClassificationModel(BreezeProgress breezeProgress, Analyse analyse, AbstractModel model) {
        super(breezeProgress, analyse, model);
        CategoryFactor preselectedClass = analyse.getCategoryFactor();

        Workflow wf = analyse.getWorkflow();
        CategoryFactor selectedCategory = wf.getCategoryFactors().getByName(preselectedClass.getName());
        setVariables(Collections.singletonList(selectedCategory));
    }


    @Override
    public void createModel(BreezeProgressManager progress) {
        CategoryFactor cf = getFactor();

        // The exclusion changes dataSet before the settings are built and createModel reads it.
        ClassificationModel.excludeNoClass(progress, dataSet, cf);

        Properties runtimeSettings = new Properties();

        runtimeSettings.put("rethrowexceptions", "true");
        runtimeSettings.put("crossvalidation", "false");
        runtimeSettings.put("maxcomponents", "0");
        runtimeSettings.put("cutofflow", "0");
        runtimeSettings.put("cutoffhigh", "1");
        // Ties the model's response to the selected factor by its name.
        runtimeSettings.put("ycategory", cf.getName());

        model = dataSet.createModel(progress, "pls-da", runtimeSettings);
        model.setName(analyse.getUid());
        ModelProperties.setFromProperties(progress, model, analyse, false);

        model.setEnabled(true);
    }

    @Override
    public void updateSampleInclusionAndTestFlags(ProgressManager progress, boolean[] sampleInclusion, boolean[] testFlags) {
        super.updateSampleInclusionAndTestFlags(progress, sampleInclusion, testFlags);
        // Runs after the superclass has applied the new flags, so the exclusion acts on the
        // updated sample state.
        ClassificationModel.excludeNoClass(progress, dataSet, getFactor());
    }

    @Override
    protected void save(BreezeProgressManager progress, AbstractDataMatrix matrix, File file, boolean withTitle, boolean withObsNames) {
        // A null matrix writes nothing. The header flag follows withObsNames.
        if (matrix != null) {
            Properties properties = new Properties();
            properties.put("obsheader", "false");
            properties.put("header", String.valueOf(withObsNames));
            properties.put("classname", getFactor().getName());
            properties.put("classindex", getFactor().getClassIndexHashMap());
            matrix.save(progress, file.getAbsolutePath(), "csv", null, properties);
        }
    }

    @Override
    public CategoryFactor getFactor() {
        if (selectedProperties == null || selectedProperties.size() <= 0) {
            return null;
        } else {
            return (CategoryFactor) selectedProperties.get(0);
        }
    }

    @Override
    public List<CategoryFactor> getSelectedVariables() {
        CategoryFactor factor = getFactor();
        if (factor != null) {
            return List.of(factor);
        }
        List<FactorOrDescriptor> allVariables = getAllVariables(segmentationLevel, null);
        if (!allVariables.isEmpty()) {
            return Collections.singletonList((CategoryFactor) allVariables.get(0));
        }
        return List.of();
    }

    @Override
    public List<FactorOrDescriptor> getAllVariables(int segmentationLevel, String hashId) {
        return FactorOrDescriptor.toList(analyse.getWorkflow().getCategoryFactors());
    }

    @Override
    public void finishAndSave(BreezeProgressManager progress) {
        analyse.getCategoryFactors().clear();
        analyse.getCategoryFactors().add(getFactor().cloneKeepId());
        analyse.addModelPropertiesToAnalyse(model);
        commonModelSettings.saveEvinceModel(progress);
        analyse.save(this);
    }

    @Override
    public void balanceTrainData(BreezeProgress breezeProgress, boolean createHistogram, boolean autoTransform) {
        ClassificationModel.ClassificationBalanceModel classificationBalanceModel = new ClassificationModel.ClassificationBalanceModel(dataSet, dataSet.getCategory(getFactor().getName()));
        classificationBalanceModel.performAnalysis(breezeProgress, createHistogram, autoTransform);
    }

}
