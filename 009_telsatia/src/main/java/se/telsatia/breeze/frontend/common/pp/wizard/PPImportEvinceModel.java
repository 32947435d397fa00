/*
 * Imports Evince project or model files into a Breeze project group through a two-page wizard.
 * Each selected file is loaded as a data set. ImportFromEvince first maps the data set's columns
 * onto the workflow's property factors, category factors and identifiers. It can then copy the
 * observations into new measurements with raw frame cubes, either as one grid image or as one
 * measurement per observation. Finally it turns each non-container model into a saved analyse. The
 * wizard's finish step runs one ImportFromEvince per file under a cancellable progress dialog and
 * can then apply the workflow once to every measurement created across all files.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.realtime.segmentation.spatial.GridInsetsSegmentation;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;

/**
 * The wizard has a file chooser page followed by a settings page; its two check boxes are read
 * only when the wizard finishes.
 */
public class PPImportEvinceModel extends AbstractWizardPanel.AbstractImportWizard {

	/**
	 * Names the import for wizard lists and builds the wizard panel from the same arguments it
	 * receives.
	 */
	public static class Info extends PPInfo.PPImportInfo {
		@Override
		public BreezeMainPanel createWizard(EntryMainPanel parentPanel, String caller, Object data) {
			return new PPImportEvinceModel(parentPanel, caller, data);
		}

		@Override
		public String getDescription() {
			return "Data and models from Evince";
		}

		@Override
		public String getName() {
			return "From Evince";
		}

		@Override
		public String getShortName() {
			return "Evince";
		}
	}

	/**
	 * Holds the target group and its workflow's factor, category and identifier lists. These lists
	 * are extended in place as columns are imported, so a second file imported into the same
	 * workflow reuses factors the first one created.
	 */
	public static class ImportFromEvince {
		private final Workflow workflow;
		private final CategoryList categoryFactors;
		private final PropertyList propertyFactors;
		private final IdentifierList identifiers;
		private final Group group;
		/**
		 * Filled by apply as models are parsed and read back by getModels; it is never cleared, so
		 * an instance reports every model from every apply call it served.
		 */
		private final List<Model> models = new ArrayList<>();

		public ImportFromEvince(Group group) {
			this.group = group;
			this.workflow = group.getParent();
			this.categoryFactors = workflow.getCategoryFactors();
			this.propertyFactors = workflow.getPropertyFactors();
			this.identifiers = workflow.getIdentifiers();
		}

		/**
		 * Closes the data set through the finally block even when the import throws, so a caller
		 * must not reuse the set after this returns.
		 */
		public List<Measurement> apply(BreezeProgressManager progress, File file, ImportDataType importData) {
			DataSet loadedData = null;
			try {
				// The loaded data set is closed in the finally block even when the import throws. A
				// model file brings the data set it was saved with (Complete), as Evince loads it.
				loadedData = LoadHelper.isProjectFile(file) ? (DataSet) EvinceScriptCommands.load(progress, file.getAbsolutePath())
						: ModelManager.loadModel(progress, null, file).getDataSet();
				return apply(progress, loadedData, importData);
			} finally { 
				if (loadedData != null)
					loadedData.close();
			}
		}

		/**
		 * Data is copied before models are handled, so the factors created by copyIntoStudy
		 * already exist in the workflow when the models are parsed against it.
		 */
		public List<Measurement> apply(BreezeProgressManager progress, DataSet loadedData, ImportDataType importData) {
			// Get data and import into model
			List<Measurement> measurements = copyIntoStudy(progress, loadedData, importData);

			// Evince makes its models disabled and the models are read back only when enabled, so
			// the data set's models are enabled as Breeze enables the models it makes.
			for (int i = 0; i < loadedData.getTreeNodeCount(); i++) {
				if (loadedData.getTreeNodeAt(i) instanceof AbstractModel)
					((AbstractModel) loadedData.getTreeNodeAt(i)).setEnabled(true);
			}
			// Gathers the models under the data set's case; model containers are skipped below, so
			// only leaf models become analyses.
			List<AbstractModel> abstractModels = new ArrayList<>();
			ModelManager.collectModels(loadedData.getCase(), abstractModels, true, true);

			for (AbstractModel aModel : abstractModels) {
				if (aModel.isModelContainer())
					continue;
				try {
					// A model "PLS1" imported into group "Batch A" becomes "PLS1 - Batch A". If a
					// folder with that name already exists in the model path, its analyse is
					// dropped from the cache and the folder deleted, so a re-import replaces the
					// earlier one.
					String name = aModel.getName() + " - " + group.getName();
					File newAnalysePath = new File(WorkspaceManager.getInstance().getWorkspace().getModelPath(), name);
					if (newAnalysePath.exists()) {
						Analyse newAnalyze = BreezeMasterCache.getInstance().getAnalyseList().byName(name);
						BreezeMasterCache.getInstance().getAnalyseList().remove(newAnalyze);
						FileUtils.deleteDirectory(newAnalysePath);
					}
					
					BasicAnalyse.ModelMethod method = BasicAnalyse.ModelMethod.fromMethod(aModel.getModelName());
					Analyse analyze = ModelMainPanel.createAnalyse(workflow, name, method);
					
					Model parsedModel = Analyse.parseModel(progress, analyze, aModel);
					// When parsing returns null, the model file is not written, the analyse is not
					// added to the cache list, and nothing is added to models.
					if (parsedModel != null) {
						saveModelIntoAnalyse(progress, aModel, analyze);
						parsedModel.finishAndSave(progress);
						BreezeMasterCache.getInstance().getAnalyseList().add(analyze);
						models.add(parsedModel);
					}
				} catch (Exception e) {
					Logg.error("Cannot import model: " + e.getMessage(), e);
				}
			}

			group.save();
			return measurements;
		}

		/**
		 * Writes the Evince model with the "complete" save type as model.map inside the new
		 * analyse's folder.
		 */
		private void saveModelIntoAnalyse(BreezeProgressManager progress, AbstractModel aModel, Analyse analyze) {
			Properties savingsetting = new Properties();
			savingsetting.put("savetype", "complete");
			aModel.save(progress, new File(analyze.getFolder(), "model.map").getAbsolutePath(), savingsetting);
		}

		/**
		 * Factors are created even when importData is None, so the models can later be parsed
		 * against them. The result is null for None, otherwise the measurements created by the
		 * grid or per-observation copy.
		 */
		public List<Measurement> copyIntoStudy(BreezeProgressManager progress, DataSet loadedData,
				ImportDataType importData) {
			// Property factors
			AbstractDataMatrix original = loadedData.getOriginalMatrix();
			List<Integer> nirIndex = getNirDataIndex(loadedData);

			InnerColumnBoolean avarcol = (InnerColumnBoolean) loadedData.getVarDataInfo()
					.getPrimaryColumnByType(3);
			List<Integer> variables = new ArrayList<>();
			for (int i = 0; i < avarcol.getSize(); i++) {
				// Only columns whose flag is false and whose index is inside the original matrix
				// become property variables. Each variable's column name is reused as a property
				// factor, created when the name is new.
				if (!avarcol.getValueBool(i) && i < original.getK()) {
					String name = original.getColumnDescription(i, 0);
					PropertyFactor propFactor = propertyFactors.getByName(name);
					if (propFactor == null) {
						propFactor = new PropertyFactor(name);
						propertyFactors.add(propFactor);
					}
					variables.add(i);
				}
			}

			// Classes
			List<InnerColumnClass> classes = loadedData.getCategories(loadedData.getObsDataInfo());
			HashMap<CategoryFactor, InnerColumnClass> categories = new HashMap<>();
			// A category factor is named after the class types' string form. An existing factor
			// with that name is reused as it is; classes are added only to a newly created factor.
			for (InnerColumnClass innerColumnClass : classes) {
				ClassTypes types = innerColumnClass.getObject();

				String name = types.toString();
				CategoryFactor catFactor = categoryFactors.getByName(name);
				if (catFactor == null) {
					catFactor = new CategoryFactor(name);
					createClasses(catFactor, types);
					categoryFactors.add(catFactor);
				}
				categories.put(catFactor, innerColumnClass);
			}

			// Identifiers
			DataGroupValues col = loadedData.getObsDataInfo().getGroupColumnByType(0);
			HashMap<Identifier, InnerColumnString> identifiersCol = new HashMap<Identifier, InnerColumnString>();

			// Runs after the category loop, so a group column whose name now matches a category
			// factor is not turned into an identifier; names starting with "ObsID" are skipped as
			// well.
			for (int i = 0; i < col.getColumnCount(); i++) {
				AbstractInnerColumn ic = col.getColumn(i);
				String name = ic.getName();

				if (!name.startsWith("ObsID") && categoryFactors.getByName(name) == null) {
					Identifier identifier = identifiers.getIdentifier(name);
					if (identifier == null && identifiers.getIdentifier(name) == null)
						identifier = identifiers.addIdentifier(name);
					identifiersCol.put(identifier, (InnerColumnString) ic);
				}
			}

			// The progress maximum is the number of observations, and each copied observation
			// advances it by one step.
			if (!importData.equals(ImportDataType.None)) {
				int measurementCount = original.getN();
				progress.setInfoText("Copying data into study");
				progress.setMaximumAndReset(measurementCount);
				List<Measurement> applyMeasurements;
				// Every value other than Grid, which here means Single, creates one measurement
				// per observation.
				if (importData.equals(ImportDataType.Grid)) {
					applyMeasurements = importIntoGrid(progress, original, nirIndex, variables, categories, col,
							identifiersCol, measurementCount);
				} else {
					applyMeasurements = importIntoMultiple(progress, original, nirIndex, variables, categories, col,
							identifiersCol, measurementCount);
				}
				group.save();
				return applyMeasurements;
			}
			return null;
		}

		/**
		 * Lays the observations out as one w by h image in a single measurement. Each observation
		 * becomes a one-pixel sample and its NIR bands become one pixel of the frame cube.
		 */
		private List<Measurement> importIntoGrid(BreezeProgressManager progress, AbstractDataMatrix original,
				List<Integer> nirIndex, List<Integer> variables, HashMap<CategoryFactor, InnerColumnClass> categories,
				DataGroupValues col, HashMap<Identifier, InnerColumnString> identifiersCol,
				int measurementCount) {

			// Examine image size
			int w = (int) Math.sqrt(measurementCount);
			// With 10 observations, w is 3 and h is ceil(10/3) = 4. That gives 12 cells, of which
			// the last two receive no values.
			int h = (int) Math.ceil(((double) measurementCount / (double) w));
			// Segmentation

			SegmentationNode gridSegmentation = getGridInsetsSegmentation(workflow);
			// Reuses a level-1 grid insets segmentation if the workflow already has one. Otherwise
			// it creates one with a "1x1" grid of type "Area" and hangs it under the analyse tree
			// root.
			if (gridSegmentation == null) {
				gridSegmentation = (SegmentationNode) FunctionHelper.createNew(new GridInsetsSegmentation.Info());
				gridSegmentation.recreateSegmentationPorts(workflow);
				GridInsetsSegmentation gridInsetsSegmentation = ((GridInsetsSegmentation) gridSegmentation.getFunction());
				gridInsetsSegmentation.getParameterByName("grid").setValueStr("1x1");
				gridInsetsSegmentation.getParameterByName("type").setValueStr("Area");
				workflow.getAnalyseTree().getRoot().addChild(gridSegmentation);
			}

			// Shows the segmentation level that holds the per-pixel samples and turns off the
			// object border.
			workflow.getVisualisationNode().setSegmentationLevel(1);
			workflow.setObjectBorder(false);

			// The measurement is named after the matrix and made unique among the group's
			// children. Its metadata records h as frames, w as pixels per line, and the NIR band
			// count as wavelengths.
			Measurement measurement = new Measurement(
					EntryMainHelper.getUniqueName(original.getName(), group.getChildList()), group);
			MetaDataProperties properties = measurement.getMetaProperties();
			properties.addProperty("Time", measurement.getEntryData().getSimpleCreatedDate());
			properties.addProperty("Frames", String.valueOf(h));
			properties.addProperty("PixelsPerLine", String.valueOf(w));
			properties.addProperty("Wavelength", String.valueOf(nirIndex.size()));
			group.addChild(measurement);

			// The root sample's path outlines the whole w by h rectangle, and each child sample
			// outlines one unit square at (x, y).
			RootSample rootSample = new RootSample();
			rootSample.getSamplePath().setSelectionPath(
					new int[][] { { 0, 0 }, { w, 0 }, { w, h }, { 0, h }, { 0, 0 } });
			measurement.replaceRootSample(rootSample);

			// Samples are created with x outer and y inner, so the second loop, which walks the
			// same order, finds the sample for observation k at index k. With h = 4, observation 5
			// sits at x = 1, y = 1.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					Sample sample = new Sample(rootSample, gridSegmentation.getUid());
					sample.getSamplePath().setSelectionPath(
							new int[][] { { x, y }, { x + 1, y }, { x + 1, y + 1 }, { x, y + 1 }, { x, y } });
					rootSample.addChild(sample);
				}
			}

			List<BasicSample> samples = rootSample.getChildList();

			FrameCube frameCube = new FrameCube(new BandCount(nirIndex.size()), new PixelWidth(w), new FrameCount(h), DataSize.FLOAT_4);

			int offset = 0;
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					// The break only leaves the y loop, but the same test fails again at the start
					// of every remaining column, so no further cells are filled after an abort or
					// once all observations are used.
					if (progress.isAborted() || offset >= measurementCount)
						break;
					Sample sample = (Sample) samples.get(offset);
					SampleValues sampleValues = sample.getSampleValues();

					// Runs over all of the workflow's category factors; factors that did not come
					// from this data set have no column in the map and get no value.
					for (int i = 0; i < categoryFactors.size(); i++) {
						InnerColumnClass icc = categories.get(categoryFactors.get(i));
						if (icc != null) {
							sampleValues.setValue(categoryFactors.get(i), icc.getValueShort(offset));
						}
					}

					for (int i = 0; i < variables.size(); i++) {
						// Property factors are matched to variables by the variable's column name.
						sampleValues.setValue(propertyFactors.getByName(original.getColumnDescription(variables.get(i), 0)),
								(float) original.getValue((offset), variables.get(i)));
					}

					for (int i = 0; i < identifiers.size(); i++) {
						InnerColumnString ics = identifiersCol.get(identifiers.get(i));
						if (ics != null) {
							sample.getIdentifierProperties().setID(identifiers.get(i), ics.getValueLocal(offset));
						}
					}

					// The observation's value for each NIR column goes into the cube with y in the
					// first position, the band position i in the second and x in the third. The
					// band name is taken from the column's description.
					for (int i = 0; i < nirIndex.size(); i++) {
						int index = nirIndex.get(i);
						frameCube.setValue(y, i, x, (float) original.getValue((offset), index));
						frameCube.getBandNames().set(i, original.getColumnDescription(index, 0));
					}
					offset++;
					progress.incStep();
				}
			}

			// The measurement is saved before its raw cube file is written at the measurement's
			// raw location.
			measurement.save();
			frameCube.save(new MeasurementFileLocation.Raw().file(measurement));
			List<Measurement> measurements = Arrays.asList(measurement);
			return measurements;
		}

		/**
		 * Creates one measurement per observation. Each holds a one-pixel, one-frame cube and a
		 * root sample that carries the observation's category values, property values and
		 * identifiers.
		 */
		private List<Measurement> importIntoMultiple(BreezeProgressManager progress, AbstractDataMatrix original,
				List<Integer> nirIndex, List<Integer> variables, HashMap<CategoryFactor, InnerColumnClass> categories,
				DataGroupValues col, HashMap<Identifier, InnerColumnString> identifiersCol,
				int measurementCount) {

			// Create list of imported measurements, one per observation
			List<Measurement> measurements = new ArrayList<>();

			for (int index = 0; index < measurementCount; index++) {
				// The row description is turned into a valid file name and made unique among the
				// group's children, so two rows with the same description yield distinct
				// measurement names.
				String name = FileHelper.createValidFilename(original.getRowDescription(index, 0));
				Measurement measurement = new Measurement(EntryMainHelper.getUniqueName(name, group.getChildList()),
						group);
				MetaDataProperties properties = measurement.getMetaProperties();
				properties.addProperty("Time", measurement.getEntryData().getSimpleCreatedDate());
				properties.addProperty("Frames", "1");
				properties.addProperty("PixelsPerLine", "1");
				properties.addProperty("Wavelength", String.valueOf(nirIndex.size()));
				group.addChild(measurement);

				// Create hypercube container
				FrameCube frameCube = new FrameCube(new BandCount(nirIndex.size()), new PixelWidth(1), new FrameCount(1), DataSize.FLOAT_4);

				// Create root sample
				RootSample rootSample = new RootSample();
				// Values go straight onto the root sample because a single-pixel measurement has
				// no child samples here.
				measurement.replaceRootSample(rootSample);
				SampleValues sampleValues = rootSample.getSampleValues();

				// Create categories
				for (int i = 0; i < categoryFactors.size(); i++) {
					InnerColumnClass icc = categories.get(categoryFactors.get(i));
					if (icc != null) {
						sampleValues.setValue(categoryFactors.get(i), icc.getValueShort((index)));
					}
				}

				// Create properties
				for (int i = 0; i < variables.size(); i++) {
					sampleValues.setValue(propertyFactors.getByName(original.getColumnDescription(variables.get(i), 0)),
							(float) original.getValue((index), variables.get(i)));
				}

				// Create identifiers
				for (int i = 0; i < identifiers.size(); i++) {
					InnerColumnString ics = identifiersCol.get(identifiers.get(i));
					if (ics != null) {
						rootSample.getIdentifierProperties().setID(identifiers.get(i), ics.getValueLocal((index)));
					}
				}

				// Append hypercube data
				for (int i = 0; i < nirIndex.size(); i++) {
					int indexNir = nirIndex.get(i);
					frameCube.setValue(0, i, 0, (float) original.getValue(index, indexNir));
					frameCube.getBandNames().set(i, original.getColumnDescription(indexNir, 0));
				}

				// The step is counted before the measurement and its cube are written, and each
				// measurement is saved as soon as it is filled.
				progress.incStep();
				measurement.save();
				frameCube.save(new MeasurementFileLocation.Raw().file(measurement));
				measurements.add(measurement);
			}
			return measurements;
		}

		/**
		 * Returns the first level-1 segmentation node whose function is a grid insets
		 * segmentation, or null if there is none.
		 */
		private SegmentationNode getGridInsetsSegmentation(Workflow workflow) {
			// Get all segmentation description
			List<SegmentationNode> segmentationNodes = workflow.getSegmentationNodes(1);
			for (SegmentationNode segmentationNode : segmentationNodes) {
				if (segmentationNode.getFunction() instanceof GridInsetsSegmentation)
					return segmentationNode;
			}
			return null;
		}

		/**
		 * Adds one class per class setting that is not marked as no-class, copying its name and
		 * color onto the factor.
		 */
		public static void createClasses(CategoryFactor catFactor, ClassTypes types) {
			for (int i = 0; i < types.size(); i++) {
				ClassSettings settings = types.getClassSettings(i);
				if (!settings.isNoClass()) {
					CatClass catClass = new CatClass(settings.getName(), catFactor);
					catClass.setColor(settings.getColor());
					catFactor.addClass(catClass);
				}
			}
		}

		/**
		 * None only creates factors and models, Grid copies the data as one image, and Single
		 * copies it as one measurement per observation.
		 */
		public static enum ImportDataType {
			None, Grid, Single
		}

		/**
		 * Prefers the "Datatype" category and returns every variable index whose class equals the
		 * one described as "NIR".
		 */
		private List<Integer> getNirDataIndex(DataSet loadedData) {
			VariablesInfo varinfo = loadedData.getVarDataInfo();
			try {
				List<Integer> index = new ArrayList<>();
				InnerColumnClass icc = loadedData.getCategory(varinfo, "Datatype");
				short nirIndex = icc.getObject().getTypeDescriptionIndex("NIR");
				for (int i = 0; i < icc.getSize(); i++) {
					if (icc.getValueLocal(i).intValue() == nirIndex) {
						index.add(i);
					}
				}
				return index;
			} catch (DataSet.NoSuchCategoryException e) {
				List<Integer> index = new ArrayList<>();
				InnerColumnBoolean avarcol = (InnerColumnBoolean) varinfo.getPrimaryColumnByType(1);
				InnerColumnBoolean svarcol = (InnerColumnBoolean) varinfo.getPrimaryColumnByType(3);
				for (int i = 0; i < avarcol.getSize(); i++) {
					if (svarcol.getValueBool(i)) { 
						index.add(i);
					}
				}
				return index;
			}
		}

		/**
		 * Only meaningful after apply, since the list is filled while models are parsed.
		 */
		public List<Model> getModels() {
			return models;
		}

	}

	/**
	 * Multi-selection is enabled in the constructor, and finishWizard imports each chosen file in
	 * turn.
	 */
	private final FileChooserPanel fileSelectionPanel = new FileChooserPanel(this,
			"Select file(s) for model import and press Next", false);

	private final BreezeCheckBox copyDataIntoStudyCheckBox;
	private final BreezeCheckBox applyCheckBox;

	/**
	 * Registers the Evince project and model extensions, opens the chooser in the workspace import
	 * path, and builds the settings page. Both check boxes start selected.
	 */
	public PPImportEvinceModel(EntryMainPanel parentPanel, String caller, Object data) {
		super(parentPanel, BreezeType.Project, caller, data);

		this.fileSelectionPanel.addExtension(new String[] { "map" }, "Evince project file (*.map)");
		this.fileSelectionPanel.addExtension(new String[] { "mdl" }, "Evince model file (*.mdl)");
		this.fileSelectionPanel.addAllSupported();
		this.fileSelectionPanel.setMultiSelectionEnabled(true);
		this.fileSelectionPanel
				.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getImportPath());

		viewClassList.add(
				new ViewClass("Select file(s)", "Select Evince project file(s) or model(s)", fileSelectionPanel));

		PPDescriptionPanel settingsPanel = new PPDescriptionPanel(
				"Settings for Evince import. Press Finish to complete import");
		settingsPanel.addOption(copyDataIntoStudyCheckBox = new BreezeCheckBox("Copy data into Project to be able to update model", true));
		this.copyDataIntoStudyCheckBox.setName("copydata");
		settingsPanel.addOption(applyCheckBox = new BreezeCheckBox("Apply workflow to imported data", true));
		this.applyCheckBox.setName("applychanges");

		viewClassList.add(new ViewClass("Settings", "Setting for file import", settingsPanel));

		setLists(viewClassList);

	}

	/**
	 * This wizard has no input data to prepare for visualization jobs.
	 */
	@Override
	public Object getInData(BreezeProgressManager progress, UpdateVisualizationJob job, String caller) {
		return null;
	}

	/**
	 * Does nothing when no file is chosen. Otherwise the import runs inside a cancellable progress
	 * dialog.
	 */
	@Override
	protected void finishWizard() {
		final List<File> files = fileSelectionPanel.getSelectedFiles();
		if (files.size() > 0) {
			BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
				@Override
				public void runAction() throws Exception {
					List<Measurement> applyFiles = new ArrayList<>();
					BreezeProgressManager progress = getProgressManager();
					for (File file : files) {
						// A fresh importer per file keeps each file's model list separate, so only
						// that file's analyses are selected afterwards.
						ImportFromEvince importFromEvince = new ImportFromEvince(Group.getGroup(entryData));
						List<Measurement> measurements = importFromEvince.apply(progress,
								file,
								copyDataIntoStudyCheckBox.isSelected() ? ImportFromEvince.ImportDataType.Grid
										: ImportFromEvince.ImportDataType.None);
						if (measurements != null)
							applyFiles.addAll(measurements);
						// The imported models are selected in the list, as a model import selects its model.
						for (Model model : importFromEvince.getModels())
							mainPanel.selectEntry(model.getAnalyse());
					}
					// The workflow is applied once, after all files, to every measurement gathered
					// across them; nothing runs when no data was copied.
					if (applyCheckBox.isSelected() && applyFiles.size() > 0) {
						ApplyChanges.applyChanges(progress, applyFiles);
					}
				}
			}, "Import Evince model");
		}
	}

	/**
	 * Exposes the chooser so callers can preselect or inspect the files.
	 */
	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}
}
