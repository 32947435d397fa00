/*
 * Builds a PCA model over the dataset for a single category factor and keeps curve areas drawn
 * over the first two columns of its "Xres" matrix. Curves are read from the analyse's setup node
 * at construction, saved after the parent's XML, and exported as a "CurveSeparation" runtime model
 * with one module per curve. Samples without a class are excluded both when the model is created
 * and when inclusion flags are updated. The factor is always the first selected property.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.List;
import java.util.Properties;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModel;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModuleSetup;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterScalar;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterVector;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

public class CurveSeparationModel extends DefaultModel implements Model.IClassificationModel {

    @Getter
    private CurveSeparationStatisticsInfo.CurveAreas curves = new CurveSeparationStatisticsInfo.CurveAreas();

    public CurveSeparationModel(BreezeProgress progressManager, Analyse analyse) {
        this(progressManager, analyse, (List<FactorOrDescriptor>) null);
    }

    public CurveSeparationModel(BreezeProgress progressManager, Analyse analyse, List<FactorOrDescriptor> selection) {
        super(progressManager, analyse, selection);
        parseCurveAreas(analyse);
    }

    public CurveSeparationModel(BreezeProgress progressManager, Analyse analyse, AbstractModel model) {
        super(progressManager, analyse, model);
        // Looks the factor up by name among the workflow's category factors and makes it the only
        // selected variable.
        var cfactor = analyse.getWorkflow().getCategoryFactors().getByName(analyse.getCategoryFactor().getName());
        setVariables(List.of(cfactor));
        parseCurveAreas(analyse);
    }

    private void parseCurveAreas(Analyse analyse) {
        Node setup = analyse.getSetupXmlNode();
        if (setup != null) {
            curves = new CurveSeparationStatisticsInfo.CurveAreas(setup);
        }
    }

    @Override
    protected void addDefaultModifications(BreezeProgressManager progressManager) {
    }

    @Override
    protected void clearModel(ModelStatus status, boolean clearWholeCache) {

    }

    @Override
    public void createModel(BreezeProgressManager progressManager) {
        final CategoryFactor categoryFactor = getFactor();
        // No-class samples are excluded before the PCA model is built.
        ClassificationModel.excludeNoClass(progressManager, dataSet, categoryFactor);
        Properties props = new Properties();
        // Options are passed as string properties to the "pca" model creation: exceptions are
        // rethrown and cross-validation is off.
        props.put("rethrowexceptions", "true");
        props.put("crossvalidation", "false");
        props.put("maxcomponents", "0");
        model = dataSet.createModel(progressManager, "pca", props);
        model.setName(analyse.getUid());
        ModelProperties.setFromProperties(progressManager, model, analyse, false);
        model.setEnabled(true);
        // A default curve is added only when none were loaded, so loaded curves survive a rebuild.
        if (curves.isEmpty()) {
            curves.add(createDefaultCurve(0));
        }
    }

    @Override
    public void updateSampleInclusionAndTestFlags(ProgressManager progressManager, final boolean[] categoryClassesToInclude, final boolean[] clustersToInclude) {
        super.updateSampleInclusionAndTestFlags(progressManager, categoryClassesToInclude, clustersToInclude);
        ClassificationModel.excludeNoClass(progressManager, dataSet, getFactor());
    }

    /**
     * Every row of "Xres" feeds column 0 into x and column 1 into y, as floats, so the matrix
     * needs at least two columns. The curve is then built from those two values and nr.
     */
    public CurveSeparationStatisticsInfo.CurveClass createDefaultCurve(int nr) {
        AbstractDataMatrix matrix = model.getMatrixByName("Xres");
        MinMax x = new MinMax();
        MinMax y = new MinMax();
        for (int i = 0; i < matrix.getN(); i++) {
            x.add((float) matrix.getValue(i, 0));
            y.add((float) matrix.getValue(i, 1));
        }

        return new CurveSeparationStatisticsInfo.CurveClass(x, y, nr);
    }

    @Override
    public CategoryFactor getFactor() {
        // Returns null when nothing is selected. The cast requires the first selected property to
        // be a CategoryFactor.
        if (selectedProperties != null && !selectedProperties.isEmpty()) {
            return (CategoryFactor) selectedProperties.getFirst();
        }
        return null;
    }

    @Override
    public List<CategoryFactor> getSelectedVariables() {
        CategoryFactor factor = getFactor();
        if (factor != null) {
            return List.of(factor);
        } else if (!getAllVariables(segmentationLevel, null).isEmpty()) {
            return List.of((CategoryFactor) getAllVariables(segmentationLevel, null).getFirst());
        }
        return List.of();
    }

    @Override
    public List<FactorOrDescriptor> getAllVariables(int level, String prefix) {
        return FactorOrDescriptor.toList(analyse.getWorkflow().getCategoryFactors());
    }

    @Override
    public List<String> getModelVariables() {
        return super.getModelVariables();
    }

    @Override
    public void saveXml(Element node) {
        super.saveXml(node);
        curves.save(node);
    }

    @Override
    public void finishAndSave(BreezeProgressManager progressManager) {
        // The analyse's category factors are replaced by one clone of the selected factor, so a
        // factor must be selected here.
        analyse.getCategoryFactors().clear();
        analyse.getCategoryFactors().add(getFactor().cloneKeepId());
        analyse.addModelPropertiesToAnalyse(model);

        // The Evince model is saved after the model properties are copied to the analyse, and only
        // then is the analyse saved.
        commonModelSettings.saveEvinceModel(progressManager);
        analyse.save(this);
    }

    @Override
    public void balanceTrainData(BreezeProgress progressManager, boolean useClustering, boolean dupesShouldBeWeighted) {
    }

    public RtModel createRtModel() {
        // This local variable shadows the model field; the PCA model plays no part in the export.
        RtModel model = new RtModel("CurveSeparation");

        {
            RtModuleSetup base = new RtModuleSetup("Base");
            // The "curves" scalar holds the count. Modules are then named curve1, curve2 and so on
            // in iteration order, each with vectors p1, p2 and p3.
            base.add(new RtParameterScalar("curves", curves.size()));
            model.getModules().add(base);
            int counter = 1;
            for (var cp : curves) {
                RtModuleSetup curve = new RtModuleSetup("curve" + counter++);
                curve.add(new RtParameterVector("p1", cp.p1.array()));
                curve.add(new RtParameterVector("p2", cp.p2.array()));
                curve.add(new RtParameterVector("p3", cp.p3.array()));
                model.getModules().add(curve);
            }
        }

        return model;
    }
}
