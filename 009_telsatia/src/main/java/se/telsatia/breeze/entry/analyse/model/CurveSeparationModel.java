/*
 * A classification model that builds a PCA model over the analysis data set after excluding
 * samples with no class in the selected category factor, and keeps a set of curve areas. The
 * curves come from the analysis setup XML. If there are none, one default curve spans the first
 * two columns of the Xres matrix. Curves are saved with the model XML and exported by
 * createRtModel as real-time modules, and finishAndSave makes the selected factor the analysis's
 * only category factor.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.List;
import java.util.Properties;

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
import se.telsatia.breeze.entry.analyse.model.Model.IClassificationModel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo.CurveAreas;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo.CurveClass;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

public class CurveSeparationModel extends DefaultModel implements IClassificationModel {

	private CurveAreas curveAreas;

	public CurveSeparationModel(BreezeProgress parentMonitor, Analyse analyse) {
		this(parentMonitor, analyse, (List<FactorOrDescriptor>) null);
	}

	/**
	 * Starts with empty curves and replaces them with those in the setup XML when that node
	 * exists.
	 */
	public CurveSeparationModel(BreezeProgress parentMonitor, Analyse analyse, List<FactorOrDescriptor> title) {
		super(parentMonitor, analyse, title);
		curveAreas = new CurveAreas();
		parseCurveAreas(analyse);
	}

	/**
	 * For an existing model, the selected variable becomes the workflow category factor named like
	 * the analysis's factor.
	 */
	public CurveSeparationModel(BreezeProgress parentMonitor, Analyse analyse, final AbstractModel model) {
		super(parentMonitor, analyse, model);
		setVariables(List.of(analyse.getWorkflow().getCategoryFactors().getByName(analyse.getCategoryFactor().getName())));
		curveAreas = new CurveAreas();
		parseCurveAreas(analyse);
	}

	private void parseCurveAreas(Analyse analyse) {
		final Node curveAreasXml = analyse.getSetupXmlNode();
		if (curveAreasXml != null) {
			curveAreas = new CurveAreas(curveAreasXml);
		}
	}

	@Override
	protected void addDefaultModifications(BreezeProgressManager manager) {
	}

	public CurveAreas getCurves() {
		return curveAreas;
	}

	@Override
	protected void clearModel(Model.ModelStatus status, boolean hardClear) {
	}

	/**
	 * Samples are restricted before the PCA is built, with cross-validation off and zero max
	 * components. A default curve is added only when none were loaded, and only after the model
	 * exists, since it reads Xres.
	 */
	@Override
	public void createModel(BreezeProgressManager manager) {
		final CategoryFactor factor = getFactor();
		ClassificationModel.excludeNoClass(manager, dataSet, factor);
		final Properties properties = new Properties();
		properties.put("rethrowexceptions", "true");
		properties.put("crossvalidation", "false");
		properties.put("maxcomponents", "0");
		model = dataSet.createModel(manager, "pca", properties);
		model.setName(analyse.getUid());
		ModelProperties.setFromProperties(manager, model, analyse, false);
		model.setEnabled(true);
		if (curveAreas.isEmpty()) {
			curveAreas.add(createDefaultCurve(0));
		}
	}

	@Override
	public void updateSampleInclusionAndTestFlags(ProgressManager parentMonitor, boolean[] include,
			boolean[] validation) {
		// The no-class exclusion runs after the base update; the other way round, the new include
		// flags would be applied last.
		super.updateSampleInclusionAndTestFlags(parentMonitor, include, validation);
		ClassificationModel.excludeNoClass(parentMonitor, dataSet, getFactor());
	}

	/**
	 * Needs a created model whose Xres has at least two columns; the curve spans the min and max
	 * of columns 0 and 1 over all rows.
	 */
	public CurveClass createDefaultCurve(int index) {
		final AbstractDataMatrix xres = model.getMatrixByName("Xres");
		final MinMax xmm = new MinMax();
		final MinMax ymm = new MinMax();
		for (int row = 0; row < xres.getN(); ++row) {
			xmm.add((float) xres.getValue(row, 0));
			ymm.add((float) xres.getValue(row, 1));
		}
		return new CurveClass(xmm, ymm, index);
	}

	@Override
	public CategoryFactor getFactor() {
		// Only the first selected property counts, cast to CategoryFactor; null when nothing is
		// selected.
		if (selectedProperties != null && selectedProperties.size() > 0) {
			return (CategoryFactor) selectedProperties.get(0);
		} else {
			return null;
		}
	}

	@Override
	public List<CategoryFactor> getSelectedVariables() {
		// Falls back to the first workflow category factor, then to an empty list.
		final CategoryFactor factor = getFactor();
		if (factor != null) {
			return List.of(factor);
		}
		if (!getAllVariables(segmentationLevel, null).isEmpty()) {
			return List.of((CategoryFactor) getAllVariables(segmentationLevel, null).get(0));
		}
		return List.of();
	}

	@Override
	public List<FactorOrDescriptor> getAllVariables(int segmentationLevel, String type) {
		// Both arguments are ignored; every workflow category factor is returned.
		return FactorOrDescriptor.toList(analyse.getWorkflow().getCategoryFactors());
	}

	@Override
	public List<String> getModelVariables() {
		final List<String> modelVariables = super.getModelVariables();
		return modelVariables;
	}

	@Override
	public void saveXml(Element model) {
		super.saveXml(model);
		// Curves go into the same element after the base model data.
		curveAreas.save(model);
	}

	@Override
	public void finishAndSave(BreezeProgressManager manager) {
		// The analysis is left with one category factor, a clone keeping the id; model properties
		// and the project are saved before the analysis itself.
		final CategoryFactor otherFactor = getFactor();
		analyse.getCategoryFactors().clear();
		analyse.getCategoryFactors().add(otherFactor.cloneKeepId());
		analyse.addModelPropertiesToAnalyse(model);
		commonModelSettings.saveEvinceModel(manager);
		analyse.save(this);
	}

	@Override
	public void balanceTrainData(BreezeProgress parentMonitor, boolean includeAll, boolean ignoreTestSamples) {
	}

	/**
	 * A Base module holds the curve count, then one module per curve, numbered from 1 in iteration
	 * order, with vectors p1, p2 and p3; two curves give Base, curve1 and curve2.
	 */
	public RtModel createRtModel() {
		final RtModel model = new RtModel("CurveSeparation");
		final RtModuleSetup moduleSetup = new RtModuleSetup("Base");
		final RtParameterScalar curvesCount = new RtParameterScalar("curves", curveAreas.size());
		moduleSetup.add(curvesCount);
		model.getModules().add(moduleSetup);

		int index = 1;
		for (CurveClass curveArea : curveAreas) {
			final String name = "curve" + index++;
			final RtModuleSetup curveModule = new RtModuleSetup(name);
			curveModule.add(new RtParameterVector("p1", curveArea.p1.array()));
			curveModule.add(new RtParameterVector("p2", curveArea.p2.array()));
			curveModule.add(new RtParameterVector("p3", curveArea.p3.array()));
			model.getModules().add(curveModule);
		}

		return model;
	}
}
