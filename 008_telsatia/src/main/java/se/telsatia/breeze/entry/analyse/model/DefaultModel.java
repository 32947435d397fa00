/*
 * Builds an analysis model on a data set loaded from measurement data for one segmentation level
 * and hash id. The first constructor adopts an existing model's data set; the second loads one
 * through setSegmentationLevel. That method closes the old data set, builds a
 * MeasurementDataSource, loads it into a new project, adds centering and rebuilds the common and
 * included-sample settings. Most queries and updates delegate to those two settings objects. The
 * nested BalanceModel resets observation inclusion so each category contributes a similar number
 * of rows.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementImportInfo;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;

public abstract class DefaultModel implements Model.ModelWithSample {
	protected final Analyse analyse;
	protected int segmentationLevel = -1;
	protected String segmentationHashId = null;
	protected List<FactorOrDescriptor> selectedProperties = new ArrayList<>();

	protected DataSet dataSet;
	protected CommonModelSettings commonModelSettings;
	protected ModelIncludedSamplesSettings includedSamplesSettings;
	protected AbstractModel model;

	/**
	 * Copies cross-validation settings from the analysis's local properties into ac as strings.
	 * The defaults are cross-validation and cvfull on, type EvenlySpread, 7 groups and an empty
	 * category; dmodx is always "false".
	 */
	protected void modelSettings(Properties ac) {
		XmlProperties prop = analyse.getProperties();
		ac.put("crossvalidation", prop.getPropertyBoolLocal("modelling/crossvalidation", true) ? "true" : "false");
		ac.put("cvfull", prop.getPropertyBoolLocal("modelling/cvFull", true) ? "true" : "false");
		ac.put("cvtype", prop.getPropertyLocal("modelling/cvType", "EvenlySpread"));
		ac.put("cvgroups", prop.getPropertyLocal("modelling/cvGroups", "7"));
		ac.put("cvcategory", prop.getPropertyLocal("modelling/cvCategory", ""));
		ac.put("dmodx", "false");

	}

	/**
	 * Takes the existing model's data set without reloading anything. The level is fixed at 0 and
	 * the hash id keeps its null field value.
	 */
	public DefaultModel(BreezeProgress pm, Analyse analyse, AbstractModel existingModel) {
		this.analyse = analyse;
		this.model = existingModel;
		this.dataSet = existingModel.getDataSet();
		this.commonModelSettings = new CommonModelSettings(analyse, dataSet, existingModel);
		segmentationLevel = 0;
		this.includedSamplesSettings = new ModelIncludedSamplesSettings(analyse, dataSet, segmentationLevel,
				segmentationHashId);
	}

	/**
	 * Selected properties are copied from the analysis's factor list. The level is clamped, so a
	 * saved level of 5 with a last level of 3 becomes 3. The local segmentationHashId shadows the
	 * field and is passed on. pm must be a BreezeProgressManager or the cast throws.
	 */
	public DefaultModel(BreezeProgress pm, Analyse analyse, List<FactorOrDescriptor> variables) {
		this.analyse = analyse;
		Integer segmentLevel = analyse.getSegmentationIdentifier().Level;
		String segmentationHashId = analyse.getSegmentationIdentifier().HashId;
		FactorList vars = analyse.getFactorList();
		if (vars != null) {
			for (FactorOrDescriptor v : vars)
				this.selectedProperties.add(v);
		}
		int maxLevel = analyse.getWorkflow().getVisualisationNode().getLastSegmentationLevel();
		if (segmentLevel < 0 || segmentLevel > maxLevel)
			segmentLevel = maxLevel;
		setSegmentationLevel((BreezeProgressManager) pm, segmentLevel, segmentationHashId, Model.ModelStatus.Normal);
	}

	@Override
	public final void setVariables(List<FactorOrDescriptor> selectedVariables) {
		// Stores the caller's list itself, so later changes the caller makes to it show here.
		this.selectedProperties = selectedVariables;
	}

	@Override
	public boolean setSegmentationLevel(BreezeProgressManager pm, int level, String hashId, Model.ModelStatus status) {

		// Reloads when the level differs, when the hash id is not the same reference, or when
		// status is anything but Normal. Otherwise it returns false and keeps the current data.
		if (segmentationLevel != level || segmentationHashId != hashId
				|| status.equals(Model.ModelStatus.Normal) == false) {
			// True only for a level change, so clearModel can tell a new level from a reload of
			// the same one.
			boolean freshSegment = (segmentationLevel != level);
			segmentationLevel = level;
			segmentationHashId = hashId;
			// On the first load there is no data set to close or clear.
			if (dataSet != null) {
				dataSet.close();
				clearModel(status, freshSegment);
			}

			MeasurementDataSource datasource = new MeasurementDataSource(analyse, this,
					new SegmentationIdentifier(segmentationLevel, segmentationHashId));
			datasource.autoIdentifyData(pm, Integer.MAX_VALUE);
			// Each load gets a new project under the analysis uid; close() later shuts the project
			// that owns the data set.
			Project_GUI project = Project_GUI.createNewProject(false, analyse.getUid());
			this.dataSet = LoadHelper.loadDataSource(project, pm, new MeasurementImportInfo(), datasource,
					new Properties());
			// If loading yields null, the method returns false and dataSet stays null while the
			// settings objects keep their earlier instances.
			if (dataSet != null) {
				addDefaultModifications(pm);

				commonModelSettings = new CommonModelSettings(analyse, dataSet);
				// The last flag is true only when status is not Reset and the level equals the
				// analysis's saved level. For example, a saved level of 2 with a load at level 2
				// and Normal status gives true.
				includedSamplesSettings = new ModelIncludedSamplesSettings(analyse, datasource, dataSet,
						segmentationLevel, segmentationHashId, !status.equals(Model.ModelStatus.Reset)
								&& analyse.getSegmentationIdentifier().Level == segmentationLevel);
				return true;
			}
		}
		return false;
	}

	/**
	 * Hook for subclasses, run after the old data set is closed; it does nothing here.
	 */
	protected void clearModel(Model.ModelStatus status, boolean freshSegment) {
	}

	/**
	 * The default modification centers the variables; subclasses may override it to add or replace
	 * steps.
	 */
	protected void addDefaultModifications(BreezeProgressManager pm) {
		dataSet.createModification(pm, "var", "center");
	}

	@Override
	public void saveXml(Element node) {
		// Writes the segmentation identifier, then the inclusion settings, then the common
		// settings with the current model.
		ModelVariableSettings.saveSegmentationIdentifier(node, this.segmentationLevel, this.segmentationHashId);
		includedSamplesSettings.saveXml(node);
		commonModelSettings.saveXml(node, model);
	}

	@Override
	public Analyse getAnalyse() {
		return analyse;
	}

	@Override
	public AbstractModel getModel() {
		return model;
	}

	public void setModel(AbstractModel model) {
		this.model = model;
	}

	@Override
	public void applyChanges(ProgressManager pm) {
		dataSet.applyChanges(pm);
	}

	@Override
	public int getSegmentationLevel() {
		return segmentationLevel;
	}

	@Override
	public String getSegmentationHashId() {
		return segmentationHashId;
	}

	@Override
	public void updateTransformation(ModelProperties.TransformationProperties tf) {
		commonModelSettings.updateTransformation(tf);

	}

	@Override
	public HashMap<Model.Transformation, ModelProperties.TransformationProperties> getTransformations() {
		return commonModelSettings.getTransformations();

	}

	@Override
	public boolean isWavelengthIndexIncluded(int index) {
		return commonModelSettings.isWavelengthIndexIncluded(index);
	}

	@Override
	public float getWavelengthImportance(int index) {
		return commonModelSettings.getWavelengthImportance(model, index);
	}

	@Override
	public void updateIncludedWavelengths(boolean[] included) {
		commonModelSettings.updateIncludedWavelengths(included);

	}

	@Override
	public List<String> getModelVariables() {
		return includedSamplesSettings.getModelVariables();
	}

	@Override
	public boolean sampleIsIncluded(int row) {
		return includedSamplesSettings.sampleIsIncluded(row);
	}

	@Override
	public boolean sampleIsIncludedForTest(int row) {
		return includedSamplesSettings.sampleIsIncludedForTest(row);
	}

	@Override
	public List<Sample> getIncludedSampleList() {
		return includedSamplesSettings.getIncludedSampleList();
	}

	@Override
	public void updateSampleInclusionAndTestFlags(ProgressManager pm, boolean[] isIncluded,
			boolean[] isIncludedForTest) {
		includedSamplesSettings.updateSampleInclusionAndTestFlags(pm, isIncluded, isIncludedForTest);
	}

	@Override
	public void updateSampleInclusionAndTestFlags(ProgressManager pm, List<Sample> samples, boolean isIncluded,
			boolean isIncludedForTest) {
		includedSamplesSettings.updateSampleInclusionAndTestFlags(pm, samples, isIncluded, isIncludedForTest);
	}

	@Override
	public void close() {
		// Closes the owning project, if any, rather than calling close on the data set directly.
		if (dataSet != null) {
			Project_GUI project = dataSet.getProject_GUI();
			if (project != null)
				project.closeProjectNow();
		}
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	@Override
	public AbstractDataMatrix getEvinceMatrix(BreezeProgress pm, String matrixType) {
		// Accepts origmatrix, xtraining or xtr (matrix 0), and any name starting with model, which
		// the templates helper resolves. Any other name throws.
		if (matrixType.equals("origmatrix")) {
			return dataSet.getOriginalMatrix();
		}
		if (matrixType.equals("xtraining") || matrixType.equals("xtr")) {
			return dataSet.getMatrix(0);
		}
		if (matrixType.startsWith("model"))
			return DataTemplatesHelper.getMatrix(model, matrixType);
		throw new RuntimeException("Model: No such matrix type " + matrixType);
	}

	@Override
	public ModelProperties.CriticalValues getCriticalValues() {
		return new ModelProperties.CriticalValues(model, analyse);
	}

	/**
	 * Subclasses split observation row indices into category lists. performAnalysis then marks an
	 * evenly spaced subset of each list as included.
	 */
	protected static abstract class BalanceModel {
		protected final DataSet dataSet;
		protected final ObservationInfo dataInfo;

		public BalanceModel(DataSet set) {
			this.dataSet = set;
			dataInfo = dataSet.getObsDataInfo();

		}

		/** Perform balance analysis. Originally excluded observations keep their inclusion state. */
		public void performAnalysis(BreezeProgress pm, boolean shuffle, boolean createDummies) {
			// Both columns are looked up by type code and cast to boolean columns.
			InnerColumnBoolean included = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
			InnerColumnBoolean originallyExcluded = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(5);
			final BooleanArray markedIndex = new BooleanArray(included.getSize());
			// shuffle only reaches the subclass's list building; createDummies separately controls
			// the seeded shuffle in createBooleanArray.
			final ArrayList<Integer>[] indexList = createIndexList(shuffle);
			createBooleanArray(markedIndex, indexList, createDummies);

			// All inclusion writes are batched between beginUpdate and endUpdate, and listeners
			// are triggered once afterwards.
			included.beginUpdate();
			for (int i = 0; i < included.getSize(); i++) {
				// Rows flagged in the originally-excluded column keep their current value; every
				// other row is set to whether it was marked.
				if (originallyExcluded.getValueBool(i)) {
				} else {
					included.setValueBool(i, markedIndex.get(i));
				}
			}
			included.endUpdate();
			this.dataInfo.triggerObsVarIncExc();
		}

		protected abstract ArrayList<Integer>[] createIndexList(boolean shuffle);

		protected ArrayList<Integer>[] allocateIndexList(int size) {
			// The generic array is created raw, then each slot gets its own empty list.
			final ArrayList<Integer>[] indexList = new ArrayList[size];
			for (int i = 0; i < indexList.length; i++) {
				indexList[i] = new ArrayList<>();
			}
			return indexList;
		}

		protected void createBooleanArray(BooleanArray markedIndex, ArrayList<Integer>[] indexList,
				boolean createDummies) {
			// Finds the smallest non-empty list, starting at slot 1, so slot 0 never sets the
			// target but is still sampled below. If every list is empty the target stays
			// Integer.MAX_VALUE.
			int minIndex = Integer.MAX_VALUE;
			for (int b = 1; b < indexList.length; b++) {
				if (indexList[b].size() > 0 && minIndex > indexList[b].size())
					minIndex = indexList[b].size();
			}
			double numberfromEachCategory = minIndex;
			if (useMedian())
				numberfromEachCategory = calculateMedian(indexList);

			for (ArrayList<Integer> list : indexList) {
				if (createDummies) {
					// The fixed seed 0 makes the shuffled order the same on every run.
					Collections.shuffle(list, new Random(0));
				}
				// Takes up to the target count at evenly spaced positions. With 10 rows and a
				// target of 4 the step is 2.5, picking positions 0, 2, 5 and 7. An empty list
				// gives zero picks.
				double elements = Math.min(list.size(), numberfromEachCategory);
				double incrementStep = list.size() / elements;
				double index = 0.0;
				for (int count = 0; count < (int) elements; count++) {
					if (index < list.size())
						markedIndex.set(list.get((int) index));
					index += incrementStep;
				}
			}
		}

		/**
		 * Takes the median of non-empty list sizes: sizes 3, 5, 8 and 10 give (5+8)/2 = 6.5, and
		 * an odd count gives the middle size. If every list is empty, get(0) throws.
		 */
		private double calculateMedian(ArrayList<Integer>[] indexList) {
			List<Integer> numOfElements = new ArrayList<>();
			for (ArrayList<Integer> list : indexList) {
				if (list.size() > 0)
					numOfElements.add(list.size());
			}
			Collections.sort(numOfElements);
			if (numOfElements.size() > 1 && numOfElements.size() % 2 == 0) {
				return (numOfElements.get(numOfElements.size() / 2) + numOfElements.get(numOfElements.size() / 2 - 1))
						/ 2.0;
			} else {
				return numOfElements.get(numOfElements.size() / 2);
			}
		}

		/**
		 * Subclasses return true to balance on the median size instead of the smallest size.
		 */
		protected boolean useMedian() {
			return false;
		}
	}

}
