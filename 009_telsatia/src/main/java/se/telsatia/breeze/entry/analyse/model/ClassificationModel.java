/*
 * Builds and maintains a classification model for a single category factor, using SIMCA with one
 * sub-model per class or PLS-DA depending on the analyse's model method. The chosen factor is
 * always the first entry of selectedProperties, and observations whose class is "-" are excluded
 * both before training and whenever inclusion and test flags are updated. finishAndSave copies
 * that factor into the analyse before saving, and the nested balance model groups included
 * observations by class index for balancing the training data.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.AbstractModel;

public class ClassificationModel extends DefaultModel implements Model.IClassificationModel {

	public ClassificationModel(BreezeProgress progress, Analyse analyse) {
		this(progress, analyse, (List<FactorOrDescriptor>) null);
	}

	public ClassificationModel(BreezeProgress progress, Analyse analyse, List<FactorOrDescriptor> variables) {
		super(progress, analyse, variables);
	}

	/**
	 * Chooses as the only variable the workflow category factor whose name equals the source
	 * model's class types as text.
	 */
	public ClassificationModel(BreezeProgress progress, Analyse analyse, AbstractModel sourceModel) {
		super(progress, analyse, sourceModel);

		ClassTypes classType = sourceModel.getClassTypes();
		CategoryFactor factor = analyse.getWorkflow().getCategoryFactors().getByName(classType.toString());
		setVariables(Collections.singletonList(factor));
	}

	@Override
	public void createModel(BreezeProgressManager progressManager) {
		var selectedFactor = getFactor();

		// Exclude samples with '-' class before calculating model
		excludeNoClass(progressManager, dataSet, selectedFactor);

		// Any previous model is deleted before a new one replaces it.
		if (this.model != null)
			this.model.delete();

		final Properties properties = new Properties();
		properties.put("rethrowexceptions", "true");

		// SIMCA takes the factor as "category" and turns on the critical distance for each class
		// sub-model; PLS-DA applies the shared model settings first and then sets "ycategory", so
		// that key cannot be overridden by them.
		if (analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.SimcaClassification)) {
			properties.put("category", selectedFactor.getName());
			this.model = dataSet.createModel(progressManager, "simca", properties);
			for (AbstractModel classModel : EvinceModelParameters.getModels(this.model)) {
				classModel.setUseDcrit(true);
			}
		} else {
			modelSettings(properties);
			properties.put("ycategory", selectedFactor.getName());
			this.model = dataSet.createModel(progressManager, "pls-da", properties);
		}

		this.model.setName(analyse.getUid());
		ModelProperties.setFromProperties(progressManager, this.model, analyse, false);
		this.model.setEnabled(true);
	}

	/**
	 * getClassIndex returns the observation indices whose class is "-"; exclude is called only
	 * when at least one exists.
	 */
	public static void excludeNoClass(ProgressManager progressManager, DataSet dataSet, CategoryFactor factor) {
		final InnerColumnClass variable = dataSet.getCategory(factor.getName());
		final Double[] classIndex = variable.getClassIndex("-");
		if (classIndex.length > 0) {
			dataSet.exclude(progressManager, "obs", classIndex);
		}
	}

	@Override
	public void updateSampleInclusionAndTestFlags(ProgressManager progressManager, boolean[] inclusionFlags, boolean[] testFlags) {
		// Re-applied after the base update so observations with class "-" stay excluded whatever
		// flags were given.
		super.updateSampleInclusionAndTestFlags(progressManager, inclusionFlags, testFlags);
		excludeNoClass(progressManager, dataSet, getFactor());
	}

	public void enabledDcrit(double dcrit) {
		model.setUseDcrit(true);
		model.setDcritX(dcrit);
	}

	/**
	 * Returns null when no variable is selected.
	 */
	@Override
	public CategoryFactor getFactor() {
		if (selectedProperties != null && selectedProperties.size() > 0)
			return (CategoryFactor) selectedProperties.get(0);

		return null;
	}

	@Override
	public List<CategoryFactor> getSelectedVariables() {
		var selectedFactor = getFactor();
		if (selectedFactor != null) {
			return List.of(selectedFactor);
		} else {
			// With no selected factor, falls back to the first workflow category factor, or an
			// empty list if there is none.
			if (!getAllVariables(segmentationLevel, null).isEmpty())
				return Collections.singletonList((CategoryFactor) getAllVariables(segmentationLevel, null).get(0));
			else return List.of();
		}
	}

	@Override
	public List<FactorOrDescriptor> getAllVariables(int level, String skipDescriptor) {
		// Ignores level and skipDescriptor; always lists every category factor of the workflow.
		return FactorOrDescriptor.toList(analyse.getWorkflow().getCategoryFactors());
	}

	@Override
	public List<String> getModelVariables() {
		// For SIMCA the model variables are the names of the per-class sub-models; other methods
		// use the base list.
		if (analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.SimcaClassification)) {
			final List<String> ret = new ArrayList<>();
			for (AbstractModel classModel : ClassificationModel.getModels(this.model)) {
				ret.add(classModel.getName());
			}
			return ret;
		}
		return super.getModelVariables();
	}

	@Override
	public void finishAndSave(BreezeProgressManager progressManager) {
		// Replaces the analyse's category factors with a copy of the selected factor that keeps
		// its id, before the model properties and the analyse are saved.
		analyse.getCategoryFactors().clear();
		analyse.getCategoryFactors().add(getFactor().cloneKeepId());
		analyse.addModelPropertiesToAnalyse(model);
		commonModelSettings.saveEvinceModel(progressManager);
		analyse.save(this);
	}

	@Override
	public void balanceTrainData(BreezeProgress progress, boolean experimental2019, boolean removeOriginalSamples) {
		ClassificationBalanceModel balanceModel = new ClassificationBalanceModel(dataSet, dataSet.getCategory(getFactor().getName()));
		balanceModel.performAnalysis(progress, experimental2019, removeOriginalSamples);
	}

	protected static class ClassificationBalanceModel extends BalanceModel {
		private final InnerColumnClass icc;

		public ClassificationBalanceModel(DataSet dataSet, InnerColumnClass icc) {
			super(dataSet);
			this.icc = icc;
		}

		/**
		 * Builds one index list per class, sized from the class object list. Rows are used only
		 * when the boolean column fetched as primary type 4 is true, and with noMissingZ also only
		 * when the type 1 column is true. Class value 0 is skipped, so list 0 stays empty; e.g. an
		 * accepted row 7 with class 2 is added to list 2.
		 */
		@Override
		protected ArrayList<Integer>[] createIndexList(boolean noMissingZ) {
			ArrayList<Integer>[] indexOfClass = allocateIndexList(icc.getObject()
					.size());
			InnerColumnBoolean includeColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(4);
			InnerColumnBoolean testColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
			for (int i = 0; i < icc.getSize(); i++) {
				if (includeColumn.getValueBool(i)) {
					if (noMissingZ && !testColumn.getValueBool(i)) {
						continue;
					}
					if (icc.getValueShort(i) > 0) {
						indexOfClass[icc.getValueShort(i)].add(i);
					}
				}
			}
			return indexOfClass;
		}
	}

	/**
	 * Collects the direct tree children that are models, such as the per-class SIMCA sub-models,
	 * and skips other node types.
	 */
	public static List<AbstractModel> getModels(AbstractModel model) {
		final List<AbstractModel> ret = new ArrayList<>();
		for (int i = 0; i < model.getTreeNodeCount(); i++) {
			if (model.getTreeNodeAt(i) instanceof AbstractModel) {
				ret.add((AbstractModel) model.getTreeNodeAt(i));
			}
		}

		return ret;
	}
}
