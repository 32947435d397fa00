/*
 * Builds, caches and serves the measurement data behind a visualization job. The six-argument
 * getInmatrix resolves the job's entry data into spectral groups and a parent workflow or group,
 * which is the DataSetCache key. It reuses the cached DataSet unless the segmentation or workflow
 * changed; otherwise it rebuilds it via createDataSet, applies wavelength exclusion and
 * preprocessing, caches it, restores the earlier selection and adds prediction-class columns. It
 * then picks a matrix by the type string: descriptor data, descriptor PCA, a connected analysis
 * model or predictions, raw matrices, or an on-the-fly PCA.
 */
package se.telsatia.breeze.evince.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementImportInfo;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.group.panel.ExploreSummaryPlots;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroup;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

/**
 * Class handling loading of measurement group
 *
 */
public class MeasurementDataHelper {

	/**
	 * Forwards every argument unchanged to the six-argument getInmatrix.
	 */
	public static Object getInmatrixByInMemoryMeasurementDataSource(Project_GUI gui, BreezeProgressManager progress,
			UpdateVisualizationJob job, Workflow activeWorkflow, String type, BandNames bn) {
		
		return getInmatrix(gui, progress, job, activeWorkflow, type, bn);
	}
	
	/**
	 * Returns the data or model matrix selected by type for the entry data of the job.
	 * The data set is cached per workflow or group and rebuilt when the segmentation or workflow changes.
	 */
	public static Object getInmatrix(Project_GUI gui, BreezeProgressManager progress, UpdateVisualizationJob job, Workflow layer, String type) {
		// Passing null for the bands means a rebuilt data set is created without a band override.
		return getInmatrix(gui, progress, job, layer, type, null);
	}

	/**
	 * newBands reaches only createDataSet, so it has an effect only when the cached data set is
	 * missing or discarded. type must be non-null, and a value matching no branch below ends in a
	 * RuntimeException.
	 */
	public static Object getInmatrix(Project_GUI gui, BreezeProgressManager progress, UpdateVisualizationJob job, Workflow layer, String type,
			BandNames newBands) {
		Object dataObject = job.getEntryData();
		// Returns before any cache access, so a job without entry data never clears or fills the
		// cache.
		if (dataObject == null)
			return null;

		// Get groups and root parent
		List<AnalyseSpectralGroup> groups = new ArrayList<AnalyseSpectralGroup>();
		// The returned parent is the cache key: the group itself for a group, measurement or view,
		// or the whole workflow when the entry is a workflow.
		WorkflowOrGroup parent = addAnalyseSpectralGroupListFromEntryReturnGetDataSetEntry(dataObject, groups);
		// A workflow with no child groups gets a placeholder group, because createDataSet and the
		// modelPca branch both read groups.get(0).
		if (groups.isEmpty()) {
			groups.add(new AnalyseSpectralGroup(new GroupWithoutIO()));
		}

		DataSet dataSet = DataSetCache.get(parent);
		int segmentationLevel = layer.getSegmentationLevel();
		String segmentationHashId = layer.getSegmentationHashId();
		InteractionArray oldSelection = null;
		if (dataSet != null) {
			Case case1 = dataSet.getCase();
			if (case1 != null) {
				// The cast relies on cached data sets having been loaded from a
				// MeasurementDataSource, which is what createDataSet builds.
				MeasurementDataSource measurementDataSource = (MeasurementDataSource) case1.getDataSource();
				boolean workflowChanged = measurementDataSource.workflowChanged(layer);
				
				// The cache is discarded when the level differs, the hash id differs
				// (Objects.equals also treats two nulls as equal) or the workflow reports a
				// change. Only a workflow change carries the selection over, so a segmentation
				// change alone loses it.
				if (measurementDataSource.getSegmentationLevel() != segmentationLevel
						|| !Objects.equals(measurementDataSource.getSegmentationHashId(), segmentationHashId) || workflowChanged) {
					if (workflowChanged) {
						// The selection is cloned before the cache is cleared, so it survives the
						// data set it belonged to.
						oldSelection = getCurrentInteractionArray(gui);
					}
					DataSetCache.clearRecursive(parent);
					dataSet = null;
				}
			}
			else {
				// A cached data set without a case cannot be checked against the workflow, so it
				// is dropped and rebuilt.
				DataSetCache.clearRecursive(parent);
				dataSet = null;
			}
		}
		if (dataSet == null) {
			dataSet = createDataSet(gui, progress, groups, new SegmentationIdentifier(segmentationLevel, segmentationHashId), newBands, layer.getExploreFilter());
			excludeWavelengthAndCreateModifications(progress, dataSet, layer);
			// The data set is cached before the selection copy and the prediction classes, so
			// those steps change the cached instance itself.
			DataSetCache.set(parent, dataSet);
			if (oldSelection != null) {
				copyInteraction(gui, dataSet, oldSelection);
			}
			addPredictionClasses(progress, dataSet, layer);
			// Prediction classes go into the modified data set and into its original data set, so
			// both carry the descriptor class columns.
			addPredictionClasses(progress, dataSet.getCase().getOriginalDataSet(), layer);
		}
		// Branch order matters: "model_descriptor" and "model_xres" must be tested before the
		// plain "model" prefix, or createPcaModel would take them and return T.
		if (type.startsWith("descriptors")) {
			// Descriptors
			DataSet descriptorDataSet = DataTemplatesHelper.getDescriptorsDataSet(progress, dataSet);
			if (descriptorDataSet == null)
				return null;

			AbstractDataMatrix dataMatrix = descriptorDataSet.getMatrix(0);
			// Only the exact "descriptors_count" gets per-class counts; any other "descriptors…"
			// type gets the descriptor matrix as it is.
			if (type.equals("descriptors_count")) {
				return createCategoryCountMatrix(layer, dataMatrix);
			}
			else {
				return dataMatrix;
			}
		}
		else if (type.startsWith("model_descriptor")) {
			// PCA for Descriptors
			return createDescriptorModel(progress, type, dataSet);
		}
		else if (type.startsWith("modelPca")) {
			// PCA of the first connected analysis
			AnalyseSpectralGroup analyseSpectralGroup = groups.get(0);
			Group group = analyseSpectralGroup.getGroup();
			return getPcaModelMatrix(progress, layer, type, group, dataSet);
		}
		else if (type.equals("origmatrix")) {
			return dataSet.getOriginalMatrix();
		}
		else if (type.equals("xtraining")) {
			return dataSet.getMatrix(0);
		}
		else if (type.equals("ytraining")) {
			return dataSet.getMatrix(2);
		}
		// Model_ mandatory to check before models
		else if (type.equals("model_xres")) {
			// This builds a PCA with argument 0, unlike the argument 2 that createPcaModel uses,
			// and returns its "xres" matrix.
			return DataTemplatesHelper.createPCA(progress, dataSet, 0).getMatrixByName("xres");
		}
		else if (type.startsWith("model")) {
			return createPcaModel(progress, type, dataSet);
		}

		throw new RuntimeException("MeasurementDataHelper: No such matrix type " + type);
	}

	/**
	 * Fills a prediction-class column for each category descriptor of the workflow with that
	 * descriptor's values from the original matrix, then gives the column the factor's class names
	 * and colors. The prediction-class container is created with one entry per observation row
	 * when the data set has none yet.
	 */
	private static void addPredictionClasses(BreezeProgressManager progress, DataSet dataSet, Workflow workflow) {
		ObservationInfo obsDataInfo = dataSet.getObsDataInfo();
		PredictionClasses predictionClasses = (PredictionClasses) obsDataInfo.getGroupColumnByType(11);
		if (predictionClasses == null) {
			predictionClasses = new PredictionClasses(obsDataInfo.getRowCount());
			obsDataInfo.addTreeNode(predictionClasses);
		}
		for (DescriptorTreeNode dataTreeNode : PixelExplorePanel.getDescriptors(workflow)) {
			if (dataTreeNode.getFactor() instanceof CategoryFactor) {
				CategoryFactor factor = (CategoryFactor) dataTreeNode.getFactor();
				String columnName = dataTreeNode.getAliasOrNodeString();

				// Only variables whose "Datatype" class is "Descriptor" are searched; this lookup
				// is repeated for each category descriptor.
				int[] classIndexInt = dataSet.getCategory(dataSet.getVarDataInfo(), "Datatype").getClassIndexInt("Descriptor");
				AbstractDataMatrix originalMatrix = dataSet.getOriginalMatrix();
				Description columnDescription = originalMatrix.getColumnDescription();
				InnerColumnString primaryColumn = columnDescription.getPrimaryColumn();
				int columnIndex = -1;
				// The first descriptor column whose primary name equals the alias or node string,
				// ignoring case, wins. With no match, columnIndex stays -1 and the descriptor is
				// skipped.
				for (int i = 0; i < classIndexInt.length; i++) {
					String value = primaryColumn.getValueLocal(classIndexInt[i]);
					if (value.equalsIgnoreCase(columnName)) {
						columnIndex = classIndexInt[i];
						break;
					}
				}

				if (columnIndex >= 0) {
					InnerColumnPredClass predColumn = predictionClasses.getPredictionClass(dataSet, columnName);

					for (int i = 0; i < predColumn.getSize(); i++) {
						// Values are narrowed to short, so fractional parts are cut off; rows are
						// read by index from 0 up to the prediction column's size.
						predColumn.setValueShort(i, (short) originalMatrix.getValue(i, columnIndex));
					}

					ClassTypes classTypes = predColumn.getHoldObject();

					List<CatClass> allClasses = factor.getAllClasses();
					// The no-class entry overwrites the name and color of entry 0. Every other
					// class is appended with its index equal to the list size before adding, so
					// with only entry 0 present, classes A and B get indexes 1 and 2.
					for (CatClass catClass : allClasses) {
						if (catClass.isNoClass()) {
							ClassSettings classSettings = classTypes.get(0);
							classSettings.setName(catClass.getName());
							classSettings.setColor(catClass.getColor());
						}
						else {
							ClassSettings cs = new ClassSettings(catClass.getName(), classTypes.size(),
									catClass.getColor());
							classTypes.add(cs);
						}
					}
				}
			}
		}
	}



	/**
	 * Bits are only set, never cleared, and only up to the shorter of the two arrays. If the
	 * rebuilt data set has more rows than the old selection, the extra rows keep whatever the
	 * fresh interaction array held.
	 */
	private static void copyInteraction(Project_GUI gui, DataSet dataSet, InteractionArray oldSelection) {
		if (gui != null && dataSet != null) {
			InteractionGroup interactionGroup = gui.getInteractionGroup(0);
			if (interactionGroup != null) {
				InteractionArray interactionArray = interactionGroup.getInteractionArray(dataSet.getCase(), 1, dataSet.getOriginalMatrix().getN());
				int m = Math.min(oldSelection.size(), interactionArray.size());
				for (int i = 0; i < m; i++) {
					if (oldSelection.get(i))
						interactionArray.set(i);
				}
			}
		}
	}

	/**
	 * gui must not be null here. The result is a clone of interaction array 1 of group 0, or null
	 * when either is absent, in which case getInmatrix skips copyInteraction.
	 */
	private static InteractionArray getCurrentInteractionArray(Project_GUI gui) {
		InteractionGroup interactionGroup = gui.getInteractionGroup(0);
		if (interactionGroup != null) {
			InteractionArray interactionArray = interactionGroup.getInteractionArray(1);
			if (interactionArray != null) {
				return interactionArray.cloneArray();
			}
		}
		return null;
	}


	/**
	 * Adds one AnalyseSpectralGroup per group found and returns the entry that keys the cache. Any
	 * other entry type, including null, throws a RuntimeException.
	 */
	private static WorkflowOrGroup addAnalyseSpectralGroupListFromEntryReturnGetDataSetEntry(Object dataObject, List<AnalyseSpectralGroup> groupList) {
		if (dataObject instanceof Group || dataObject instanceof Measurement) {
			Group group = Group.getGroup(dataObject);
			groupList.add(new AnalyseSpectralGroup(group));
			// Return the current Group that was used
			return group;
		}
		else if (dataObject instanceof Workflow) {
			Workflow workflow = (Workflow) dataObject;
			for (Group group : workflow.getChildList()) {
				groupList.add(new AnalyseSpectralGroup(group));
			}
			// Return the workflow that was used
			return workflow;
		}
		else if (dataObject instanceof ViewClass) {
			ViewClass viewClass = (ViewClass) dataObject;
			// A view entry must hold a PPClass whose entry data is a Group; anything else fails
			// with a ClassCastException.
			PPClass dataObject2 = (PPClass) viewClass.getValue();
			Group group = (Group) dataObject2.getEntrydata();
			groupList.add(new AnalyseSpectralGroup(group));
			return group;
		}
		throw new RuntimeException("Entry data not supported " + dataObject);
	}

	/**
	 * Wavelengths are cut by the workflow's begin and end percentages before any preprocessing.
	 * X-ray data then gets only a logarithm with log10 set to false; other data is centered and
	 * additionally SNV-transformed when the workflow asks for it.
	 */
	private static void excludeWavelengthAndCreateModifications(BreezeProgressManager progress, DataSet dataSet, Workflow workflow) {
		DataTemplatesHelper.excludeWavelengthByDatatype(progress, dataSet, workflow.getModellingDefaultExcludeWavelengthsBeginningPercent(), workflow.getModellingDefaultExcludeWavelengthsEndPercent());

		if (workflow.isXrayData()) {
			Properties templateProperties = new Properties();
			templateProperties.put("log10", false);
			dataSet.createModification(progress, "var", "logarithm", (Double[]) null, templateProperties);			
		} else {
			dataSet.createModification(progress, "var", "center");
			// SNV needs more than three variables, so a matrix with getK() of 3 is only centered.
			if (workflow.getModellingExploreSnv() && dataSet.getMatrix(0).getK() > 3) {
				dataSet.createModification(progress, "var", "snv");
			}
		}

	}

	/**
	 * "model_p" returns the loadings matrix P; every other type that reaches here returns T. A
	 * null PCA gives null.
	 */
	private static Object createPcaModel(BreezeProgressManager progress, String type, DataSet dataSet) {
		AbstractModel model = DataTemplatesHelper.createPCA(progress, dataSet, 2);
		if (model != null) {
			if (type.equals("model_p")) {
				return model.getMatrixByName("P");
			}
			else {
				return model.getMatrixByName("T");
			}
		}
		
		return null;
	}

	private static Object getPcaModelMatrix(BreezeProgressManager progress, Workflow layer, String type, Group group, DataSet dataSet) {
		Analyse analyse = getFirstConnectedAnalysis(layer);
		// Returns null when no connected entry is an Analyse, or when the data set's hasX value is
		// zero.
		if (analyse == null || dataSet.hasX().doubleValue() == 0d)
			return null;

		String uid = analyse.getUid();
		// A model stored in the data set under the analysis uid is reused; otherwise the analysis
		// base model is fetched and linked to this data set's source.
		AbstractModel model = (AbstractModel) dataSet.getNodeByName(uid);
		if (model == null) {
			model = analyse.getBaseModel(progress);
			model.getCase().setLinkedDataSource(dataSet.getCase().getDataSource());
		}
		if (type.equals("modelPca_tpred") || type.equals("modelPca_obsdmxpred")) {
			DataContainer externalPredictionContainer = model.getExternalPredictions();
			if (externalPredictionContainer == null) {
				externalPredictionContainer = new DataContainer("External predictions", (byte) 13);
				model.addTreeNode(externalPredictionContainer);
			}
			// A prediction named from group name plus uid is reused when it was made on this data
			// set; otherwise it is created and added.
			String predictionName = group.getName() + uid;
			// A stored prediction counts as a match only with the same name and the identical data
			// set instance, so after a cache rebuild a new prediction is created and added beside
			// the old one.
			AbstractPrediction prediction = getPredictionByName(externalPredictionContainer, predictionName, dataSet);
			if (prediction == null) {
				prediction = (AbstractPrediction) model.createPrediction(progress, dataSet);
				prediction.setName(predictionName);
				externalPredictionContainer.addTreeNode(prediction);
			}
			if (type.equals("modelPca_tpred"))
				return prediction.getMatrixByName("Tpred");
			else {
				return prediction.getMatrixByName("ObsDMXpred");
			}
		}
		else if (type.equals("modelPca_obsdmx")) {
			return model.getMatrixByName("obsdmx");
		}
		else if (type.equals("modelPca_p")) {
			return model.getMatrixByName("P");
		}
		else {
			return model.getMatrixByName("T");
		}
	}

	/**
	 * Connected analyses that are BasicAnalyse but not Analyse are skipped; the first Analyse in
	 * list order is used.
	 */
	private static Analyse getFirstConnectedAnalysis(Workflow layer) {
		for (BasicAnalyse analyse : layer.getConnectedAnalysis()) {
			if (analyse instanceof Analyse)
				return (Analyse) analyse;
		}

		return null;
	}

	/**
	 * The descriptor PCA is stored in the descriptor data set under "PCA_Descriptor" and reused on
	 * later calls. The matrix name is the text after "model_descriptor_", so "model_descriptor_T"
	 * returns T, and type must be longer than that prefix.
	 */
	private static Object createDescriptorModel(BreezeProgressManager progress, String type, DataSet dataSet) {
		DataSet descriptorDataSet = DataTemplatesHelper.getDescriptorsDataSet(progress, dataSet);
		if (descriptorDataSet == null)
			return null;
		AbstractModel pcaDescrModel = (AbstractModel) descriptorDataSet.getNodeByName("PCA_Descriptor");
		if (pcaDescrModel == null) {
			pcaDescrModel = descriptorDataSet.createModel(progress, "pca");
			if (pcaDescrModel != null)
				pcaDescrModel.setName("PCA_Descriptor");
		}
		return pcaDescrModel.getMatrixByName(type.substring("model_descriptor_".length()));
	}

	/**
	 * Builds a k×1 matrix of how many rows fall in each class of the first classification factor.
	 * Rows are labelled with the class names and the single column with the factor name.
	 */
	private static Object createCategoryCountMatrix(Workflow layer, AbstractDataMatrix dataMatrix) {
		Object firstClassificationFactor = ExploreSummaryPlots.getFirstClassificationFactor(layer
				.getAllDescriptorNodes());
		// The first classification factor must be a CategoryFactor, or the cast fails.
		CategoryFactor factor = (CategoryFactor) firstClassificationFactor;

		int k = factor.getClassCount();
		AbstractDataMatrix descrCount = new MVmatrix(k, 1);
		// When the descriptor matrix has no columns, the matrix is returned without descriptions
		// or counts.
		if (dataMatrix.getK() > 0) {
			Description columnDescription = new Description(1);
			descrCount.setColumnDescription(columnDescription);
			InnerColumnString column1 = columnDescription.addColumn();
			column1.setValue(0, factor.getName());
			Description rowDescription = new Description(k);
			descrCount.setRowDescription(rowDescription);
			InnerColumnString addColumn = rowDescription.addColumn();
			for (int i = 0; i < k; i++) {
				addColumn.setValue(i, factor.getClasses().get(i).getName());
			}

			int firstUsedFactor = 0;
			// If no column matches the factor name, the index ends at getK() and the counts stay
			// zero.
			for (firstUsedFactor = 0; firstUsedFactor < dataMatrix.getK(); firstUsedFactor++) {
				if (dataMatrix.getColumnDescription(firstUsedFactor, 0).equals(factor.getName()))
					break;
			}
			for (int i = 0; i < k && firstUsedFactor < dataMatrix.getK(); i++) {
				int count = 0;
				for (int j = 0; j < dataMatrix.getN(); j++) {
					// Stored values are class indexes, so with column values 0, 2, 2, 1 and k = 3
					// the counts become 1, 1 and 2.
					if (dataMatrix.getValue(j, firstUsedFactor) == i)
						count++;
				}
				descrCount.setValue(i, 0, count);
			}
		}
		return descrCount;
	}

	/**
	 * dataSetName receives the workflow's explore filter in getInmatrix. The load is recursive, by
	 * reference only, and does not check for empty data; the root folder property is set only when
	 * the first group has a folder.
	 */
	private static DataSet createDataSet(Project_GUI gui, BreezeProgressManager progress, List<AnalyseSpectralGroup> groups, SegmentationIdentifier segmentationIdentifier, BandNames newBands, String dataSetName) {
		Properties properties = new Properties();
		properties.put("recursive", "true");
		properties.put("includerootfolder", "false");
		properties.put("referenceonly", "true");
		properties.put("checkemptydata", "false");
		Group first = groups.get(0).getGroup();
		if (first.getFolder() != null)
			properties.put("rootfolder", first.getFolder().getAbsolutePath());

		MeasurementDataSource dataSource = new MeasurementDataSource(groups, segmentationIdentifier, newBands, false, dataSetName);
		dataSource.autoIdentifyData(progress, Integer.MAX_VALUE);

		DataSet dataSet = LoadHelper.loadDataSource(gui, progress, new MeasurementImportInfo(), dataSource, properties);
		return dataSet;
	}

	/**
	 * Linear scan over the container's nodes; nodes that are not AbstractPrediction are ignored,
	 * and null is returned when nothing matches.
	 */
	private static AbstractPrediction getPredictionByName(DataContainer externalPredictionContainer, String predictionName, DataSet dataSet) {
		for (int i = 0; i < externalPredictionContainer.getTreeNodeCount(); i++) {
			Object treeNodeAt = externalPredictionContainer.getTreeNodeAt(i);
			if (treeNodeAt instanceof AbstractPrediction) {
				AbstractPrediction pred = (AbstractPrediction) treeNodeAt;
				if (pred.getName().equals(predictionName) && pred.getDataSet() == dataSet) {
					return pred;
				}
			}
		}
		return null;
	}
}
