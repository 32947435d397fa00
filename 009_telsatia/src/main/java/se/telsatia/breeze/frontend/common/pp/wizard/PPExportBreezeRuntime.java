/*
 * Exports a workflow and its connected analyses to a runtime XML file, and packs the runtime
 * workspace into a zip archive. The wizard has two steps: a file chooser and a settings panel. The
 * settings panel collects segmentation, object processing, name, description and mandatory numeric
 * parameters. When the wizard finishes, it runs the export in a progress dialog. Every public
 * export overload funnels into the fourteen-argument one, which builds the DOM document (settings,
 * comments, identifiers, variable definitions, the evaluation tree and one analyse element per
 * connected analysis) and writes it to disk.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StrayLightManager;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.model.EvinceModelParameters;
import se.telsatia.breeze.entry.application.RuntimePredictionMode;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextAreaInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * The fields are created in the constructor and read again in finishWizard, so the settings chosen
 * in the wizard steps are still in these controls when the export runs.
 */
public class PPExportBreezeRuntime extends AbstractWizardPanel.AbstractExportWizard {

	private final FileChooserPanel fileSelectionPanel;
	/**
	 * Its segmentation level is written to the settings as segmentationLevel.
	 */
	private final se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
	/**
	 * Only the selected index is read, and index 1 means parallel, so the order of the two addItem
	 * calls in the constructor decides what is exported.
	 */
	private final BreezeComboBoxInputField<String> typeComboBox = new BreezeComboBoxInputField<>("Type"); 
	private final BreezeInputField nameInputField;
	private final BreezeTextAreaInputField descriptionInputField; 
	/**
	 * Holds one field per mandatory runtime parameter of the workflow, in the order returned by
	 * the properties. The settings step validates the list, and export writes the typed values.
	 */
	private final List<BreezeInputField.Number> mandatoryInputFields = new ArrayList<>();
	
	/**
	 * Descriptor that lists this exporter by name and description and builds a new wizard for the
	 * given entry data when chosen.
	 */
	public static class Info extends PPInfo.PPExportInfo{

		@Override
		public String getDescription() {
			return "Workflow and connected models to Breeze Runtime format";
		}

		@Override
		public String getName() {
			return "Breeze Runtime";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String title, Object entryData) {
			return new PPExportBreezeRuntime(mainPanel, title, entryData);
		}
	}
	
	public PPExportBreezeRuntime(EntryMainPanel mainPanel, String title, Object entryData) {
		// The workflow is resolved from entryData here for the superclass and again below for
		// local use, so both see the same workflow.
		super(mainPanel, mainPanel.getPageType(), title, Workflow.getWorkflow(entryData));
		
		Workflow workflow = Workflow.getWorkflow(entryData);
				
		//List of View classes in wizard
		fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText());
		fileSelectionPanel.addExtension(new String[] { "xml" }, "Breeze Runtime xml format");
		fileSelectionPanel.addFiltersIntoDialog();
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The default target is a name derived from the workflow, placed in the workspace runtime
		// folder. The parent folders are created so the chooser can open that directory.
		File file = new File(WorkspaceManager.getInstance().getWorkspace().getRuntimePath(), PPExportHtml.createDefaultExportFileName(workflow, "xml"));
		file.getParentFile().mkdirs();
		fileSelectionPanel.setCurrentDirectory(file.getParentFile());
		fileSelectionPanel.setSelectedFile(file);
		// PPTextHelper.getChooseFolderDefaultText() supplies the step description.
		viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));

		// Anonymous settings step. It refreshes the name from the chosen file and blocks leaving
		// the step until the mandatory fields are valid.
		PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel("Setting for export workflow and connected models to Breeze Runtime.\nPress Finish to complete export") {

			@Override
			public void showEntry(Object entrydata, Object viewdata) {
				super.showEntry(entrydata, viewdata);
				
				// By the time this step is shown the constructor has assigned nameInputField, so
				// the name the workflow supplied is replaced by the selected file's name whenever
				// a file is selected.
				File selectedFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
				if(selectedFile != null)
					nameInputField.setText(FileHelper.getFileName(selectedFile));
			}

			@Override
			public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
				// Fields are checked in list order, and the first invalid one stops the loop.
				// validateField has already shown a dialog and refocused that field, so the step
				// just reports Failed.
				for (BreezeInputField.Number inputField : mandatoryInputFields) {
					boolean result = validateField(mainPanel, inputField);
								
					if(!result)
						return WizardStep.LeaveResult.Failed;							
				}
				return super.checkValidContent(control);
			}
			
		};
		viewClassList.add(new ViewClass("Settings", "Setting for export properties", settingsViewPanel));
		segmentationComboBox.setLabelWidth(120);
		segmentationComboBox.init(workflow);
		settingsViewPanel.addOption(segmentationComboBox);
		
		typeComboBox.setLabelWidth(120);
		settingsViewPanel.addOption(typeComboBox);
		typeComboBox.addItem("Sequential");
		typeComboBox.addItem("Parallel");
		// Parallel is preselected, so finishWizard passes parallel = true unless the user changes
		// it.
		typeComboBox.setSelectedIndex(1);

		// The field is created, assigned and added in one expression. It starts with the workflow
		// name.
		settingsViewPanel.addOption(nameInputField = new BreezeInputField("Name", workflow.getName(), "", BreezeInputFieldHelper.Format.OneRow));
		nameInputField.setLabelWidth(120);
		
		BreezeComboBoxInputField<RtPredictionMode.PredictionMode> modeComboBox = new BreezeComboBoxInputField<>("Mode"); 
		modeComboBox.setRenderer(new RtPredictionMode.PredictionMode.PredictionModeCellRenderer());
		modeComboBox.setLabelWidth(120);
		settingsViewPanel.addOption(modeComboBox);
		for (RtPredictionMode.PredictionMode mode : RtPredictionMode.PredictionMode.values())
			modeComboBox.addItem(mode);

		// The combo only displays the mode derived from the workflow and is disabled. The export
		// overload used by finishWizard builds the same RuntimePredictionMode from the workflow
		// rather than reading this combo.
		RuntimePredictionMode selectedMode = new RuntimePredictionMode(workflow);
		modeComboBox.setSelectedItem(selectedMode.getMode());
		modeComboBox.setEnabled(false); //lock
		
		// Each parameter gets an empty numeric field whose validator limits the value to the
		// parameter's min and max. Because the field starts empty, the user must type a value
		// before the settings step can be left.
		for (MandatoryRuntimeParameter parameter : BreezeProperties.getInstance().getParameters(workflow)) {
			BreezeInputField.Number inputField = new BreezeInputField.Number(parameter.name, "", parameter.unit);
			inputField.addValidator(new NumericMinMaxValidator(parameter.min, parameter.max));
			
			settingsViewPanel.addOption(inputField);
			
			mandatoryInputFields.add(inputField);
		}
		
		settingsViewPanel.addOption(descriptionInputField = new BreezeTextAreaInputField("Description", workflow.getDescription(), true));
		
		// Called after all views and options are added, so the wizard receives the complete step
		// list.
		setLists(viewClassList);
	}
	
	@Override
	protected void finishWizard() {
		// If no file is selected, nothing is exported and no progress dialog is opened.
		File archiveFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
		if(archiveFile != null) {
			BreezeProgressDialog.startProgress(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {

				@Override
				public void runAction() throws Exception {
					setInfoText("Exporting workflow and connected models to archive file");
					String name = nameInputField.getValue();
					Workflow workflow = Workflow.getWorkflow(entryData);
					// Excluded analyses are not saved (saveExcluded false). Child objects are
					// included only when the workflow exists and asks for them. The other options
					// come from the settings controls.
					export(getProgressManager(), workflow, name, descriptionInputField.getValue(), archiveFile, segmentationComboBox.getSegmentationLevel(),
							typeComboBox.getSelectedIndex()  == 1, workflow != null && workflow.isIncludeChildObjects(), false, mandatoryInputFields);
				}
			}, "Export workflow");
		}
	}

	/**
	 * How the runtime processes the objects found in a frame: one after the other or side by side.
	 */
	public enum ObjectProcessing {
		Sequential, Parallel;

		/**
		 * Maps true to Parallel and false to Sequential, the inverse of boolValue.
		 */
		public static ObjectProcessing parse(boolean value) {
			return value ? Parallel : Sequential;
		}

		public boolean boolValue() {
			return this == Parallel;
		}
	}

	/**
	 * Converts the enum to the parallel flag and delegates to the eight-argument overload, which
	 * applies its defaults.
	 */
	public static void export(BreezeProgress pManager, Workflow workflow, String name, String description, File xmlFile, int segmentationLevel, ObjectProcessing objectProcessing, boolean includeChildObjects) {
		export(pManager, workflow, name, description, xmlFile, segmentationLevel, objectProcessing == ObjectProcessing.Parallel, includeChildObjects);
	}

	/**
	 * Full variant taking the enum. It differs from the boolean version only in how the processing
	 * flag is given.
	 */
	public static void export(BreezeProgress pManager, Workflow workflow, String name, String description, File xmlFile, RtPredictionMode predictionMode, int segmentationLevel, ObjectProcessing objectProcessing,
			boolean includeChildObjects, boolean saveExcluded, List<BreezeInputField.Number> mandatoryInputFields, boolean includeAnalyseTree, boolean addThumbnail, List<FrameCount> frameCounts) {
		export(pManager, workflow, name, description, xmlFile, predictionMode, segmentationLevel, objectProcessing.boolValue(), includeChildObjects, saveExcluded, mandatoryInputFields, includeAnalyseTree, addThumbnail, frameCounts);
	}

	/**
	 * Default export: the prediction mode comes from the workflow, excluded analyses are saved,
	 * there are no mandatory fields, and the analysis tree and thumbnail are included. No frame
	 * counts are given, so maxlines is not capped.
	 */
	public static void export(BreezeProgress pManager, Workflow workflow, String name, String description, File xmlFile, int segmentationLevel, boolean parallel, boolean includeChildObjects) {
		export(pManager, workflow, name, description, xmlFile, new RuntimePredictionMode(workflow), segmentationLevel, parallel, includeChildObjects, true, null, true, true, null);
	}

	/**
	 * Same defaults as above, except that saveExcluded and the mandatory fields are supplied by
	 * the caller.
	 */
	public static void export(BreezeProgress pManager, Workflow workflow, String name, String description, File xmlFile, int segmentationLevel, boolean parallel, boolean includeChildObjects, boolean saveExcluded, List<BreezeInputField.Number> mandatoryInputFields) {
		export(pManager, workflow, name, description, xmlFile, new RuntimePredictionMode(workflow), segmentationLevel, parallel, includeChildObjects, saveExcluded, mandatoryInputFields, true, true, null);
	}
	
	/**
	 * Builds the whole runtime document in memory and writes it to xmlFile only at the end. Any
	 * exception thrown while collecting data therefore leaves no partial file from this call.
	 */
	public static void export(BreezeProgress pManager, Workflow workflow, String name, String description, File xmlFile, RtPredictionMode predictionMode, int segmentationLevel, boolean parallel, boolean includeChildObjects, boolean saveExcluded, List<BreezeInputField.Number> mandatoryInputFields, boolean includeAnalyseTree, boolean addThumbnail, List<FrameCount> frameCounts) {
		Document doc = XmlParserHelper.createXMLdoc();
	
		Element root = XmlParserHelper.addRoot("breezeapi", doc);
		root.setAttribute("id", UniqueUID.getUniqueId());
		root.setAttribute("createdby", BreezeProperties.getInstance().getLoginUser().getUsername());
		// The timestamp is fourteen digits, from year down to seconds, with no separators.
		root.setAttribute("createddate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		root.setAttribute("name", name);
		root.setAttribute("xmlns:xsi", "Telsatia.XML.BreezeAPIXml");
	
		// Setup options
		Element settings = XmlParserHelper.addElement(root, "settings");
	
		// The workflow's line limit may be lowered by the largest frame count, as traced in
		// getMaxLines.
		XmlParserHelper.addElement(settings, "maxlines", String.valueOf(getMaxLines(workflow.getMaxLines(), frameCounts)));
		XmlParserHelper.addElement(settings, "minPixels", String.valueOf(workflow.getMinPixels()));
		XmlParserHelper.addElement(settings, "parallelMeasurementSegmentation", String.valueOf(parallel));
		XmlParserHelper.addElement(settings, "segmentationLevel", String.valueOf(segmentationLevel));
		XmlParserHelper.addElement(settings, "studyId", workflow.getStudyId());
		XmlParserHelper.addElement(settings, "defaultUnit", workflow.getDefaultUnit().name());
		XmlParserHelper.addElement(settings, "description", description);
		XmlParserHelper.addElement(settings, "applyValueCorrection", String.valueOf(workflow.isValueCorrectionPixels()));
		
		VisualisationNode.ColorScale colorScale = workflow.getColorScale();
		Element colorScaleNode = XmlParserHelper.addElement(settings, "colorScale", colorScale.name);
		XmlParserHelper.setAttribute(colorScaleNode, "reverse", colorScale.reverse);
		
		// The histogram percentage is the element text, and the other histogram options are
		// attributes on the same element.
		Element histogramNode = XmlParserHelper.addElement(settings, "imageHistogram", RtDataFormat.toString(workflow.getImageHistogramPerctage()));
		XmlParserHelper.setAttribute(histogramNode, "bucketSize", workflow.getImageHistogramBucketSize());
		XmlParserHelper.setAttribute(histogramNode, "normalizeMin", workflow.getImageHistogramNormalizeMin());
		XmlParserHelper.setAttribute(histogramNode, "strechAll", workflow.getImageHistogramStrechAll());
		XmlParserHelper.setAttribute(histogramNode, "range", workflow.getImageHistogramRange());
		XmlParserHelper.setAttribute(histogramNode, "enable", workflow.getImageHistogramEnable());
		XmlParserHelper.setAttribute(histogramNode, "minBands", workflow.getImageHistogramMinBands());
		
		XmlParserHelper.addElement(settings, "includeChildObjects", String.valueOf(includeChildObjects));
		
		Element convertToItem = XmlParserHelper.addElement(settings, "referenceConvertTo", String.valueOf(workflow.getReferenceConvertTo()));
		XmlParserHelper.setAttribute(convertToItem, "maxSaturatedBand", workflow.getMaxSaturatedBand());
		
		XmlParserHelper.addElement(settings, "compressReferences", String.valueOf(workflow.isCompressReferences()));
		
		String strayLightFile = workflow.getStrayLightFile();
		// Stray-light data is added only when the workflow names a non-empty stray-light file.
		if(strayLightFile != null && !strayLightFile.isEmpty())
			StrayLightManager.addStraylightToElement(strayLightFile, settings);
		
		// The mandatoryFields element is omitted when the list is null or empty. Otherwise each
		// field's typed text is written with its description as name and its unit.
		if(mandatoryInputFields != null && !mandatoryInputFields.isEmpty()) {
			Element mandatoryFields = XmlParserHelper.addElement(settings, "mandatoryFields");
			for (BreezeInputField.Number inputField : mandatoryInputFields) {
				Element fieldElement = XmlParserHelper.addElement(mandatoryFields, "field", inputField.getValue());
				fieldElement.setAttribute("name", inputField.getDescription());
				fieldElement.setAttribute("unit", inputField.getUnit());
			}
		}

		// The prediction mode writes its own part into the settings element.
		predictionMode.save(settings);

		Element visualizationNode = XmlParserHelper.addElement(settings, "visualization");
		visualizationNode.setAttribute("direction", workflow.getVisualisationDirection());
		visualizationNode.setAttribute("horizontalDirection", workflow.getVisualisationHorizontalDirection());
		visualizationNode.setAttribute("verticalDirection", workflow.getVisualisationVerticalDirection());
		
		Measurement measurement = workflow.getFirstMeasurementWithData();
		// A base64 thumbnail is embedded only when thumbnails are requested, a measurement with
		// data exists and the thumbnail manager returns an image.
		if(measurement != null && addThumbnail) {
			BufferedImage image = ThumbnailManager.getInstance(EntryOverviewPanel.ImageSize).getCustomIconImage(measurement.getThumbnailFile(), null);
			if(image != null) {
				XmlParserHelper.addElement(settings, "thumbnail", ImageHelper.imgToBase64String(image));
			}
		}
	
		// Gathered before the tree branch. saveExcluded decides whether excluded analyses are in
		// the list, but the list is used only when the analysis tree is included.
		List<BasicAnalyse> connectedAnalysis = workflow.getConnectedAnalysis(saveExcluded);
				
		workflow.getComments().addComments(root);		
		workflow.getIdentifiers().addIdentifiers(root);
		
		// The workflow's variable definitions go on the root. Each analysis adds its own variable
		// definitions under its analyse element.
		workflow.getFactorHolder().addVariableDef(root);
		
		if(includeAnalyseTree) {
			EvaluationTree analyseTree = workflow.getAnalyseTree();		
			
			analyseTree.save(root, saveExcluded);
		
			for (BasicAnalyse analyse : connectedAnalysis) {
				
				// Called before the model parameters are built, so they are read from a fully
				// parsed analysis.
				analyse.checkFullyParsed();
				
				EvinceModelParameters modelParameters = new EvinceModelParameters(pManager, workflow, analyse);
	
				// One analyse element is added per connected analysis, carrying its name, uid,
				// version, model method and, when present, its convert-to setting.
				Element analyseElement = XmlParserHelper.addElement(root, "analyse");
				analyseElement.setAttribute("name", analyse.getName()); //name
				analyseElement.setAttribute("id", analyse.getUid());
				analyseElement.setAttribute("version", String.valueOf(analyse.getVersion()));
				analyseElement.setAttribute("method", analyse.getModelMethod().name()); //method
				
				RtFramePredictor.ReferenceConvertTo convertTo = analyse.getConvertTo();
				if(convertTo != null) {
					analyseElement.setAttribute("convertTo", convertTo.name());
				}
	
				analyse.getFactorHolder().addVariableDef(analyseElement);
				
				modelParameters.save(analyseElement);
			}
			
			// After the analyses are written, every enabled function node in the tree runs its
			// runtime export prerequisite. Disabled nodes are skipped.
			analyseTree.forEveryFunction((node, function) -> {
				if(node.isEnabled())
					function.preRequisiteRuntimeExport(pManager);
			});
		} else {
			// Without the analysis tree, a fresh tree holding a single none-evaluation function is
			// saved in its place, and no analyse elements are written.
			EvaluationTree analyseTree = new EvaluationTree(FunctionHelper.createNew(new NoneEvaluate.Info()));
			
			analyseTree.save(root, saveExcluded);
			
		}
		
		// Writes the document to xmlFile, creating its directories first.
		XmlProperties.createDirectoriesAndOutputXML(xmlFile, doc);
	}
	
	/**
	 * Caps maxLines by the largest frame count when that count is positive. For example, maxLines
	 * 500 with counts 120 and 300 gives 300, and counts up to 800 still give 500. A null or empty
	 * list, or one whose largest value is 0 or less, leaves 500 unchanged.
	 */
	private static int getMaxLines(int maxLines, List<FrameCount> frameCounts) {
		if(frameCounts != null && !frameCounts.isEmpty()) {
			int maxFrameCount = frameCounts.stream().mapToInt(FrameCount::getValue).max().orElse(0);
			if(maxFrameCount > 0)
				return Math.min(maxFrameCount, maxLines);
		}
		return maxLines;
	}

	/**
	 * Describes a numeric parameter the runtime needs. Its min and max bound the input field's
	 * validator, and name and unit label the field.
	 */
	public static class MandatoryRuntimeParameter {
		public String name, unit;
		public float min, max, step, value;
		
		public MandatoryRuntimeParameter(String name, float min, float max, float step, float value, String unit) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.unit = unit;
			this.value = value;
		}

		@Override
		public String toString() {
			// For example, a parameter named Speed with unit m/s prints its name, a space, the
			// formatted value and the unit with no space between them.
			return name + " " + RtDataFormat.toString(value) + unit;
		}
		
	}
	
	/**
	 * Returns false and shows an information dialog when the field is empty or its validator
	 * returns a result. A null validator result means the text is valid. Focus moves back to the
	 * field from the dialog callback through invokeLater, so the field is selected once the dialog
	 * is handled.
	 */
	public static boolean validateField(EntryMainPanel mainPanel, BreezeInputField.Number inputField) {
		if(inputField.getValue().isEmpty()) {
			BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Mandatory field", inputField.getDescription() + " is a mandatory input field",
					event -> SwingUtilities.invokeLater(() -> inputField.requestFocusAndSelectAll()));	
			return false;
		}

		ValidatorResult result = inputField.getTextField().validateText(inputField.getValue());
		if(result != null) {
			BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Input is not valid", inputField.getDescription() + " input is not valid\n\nReason: " + result.getResult(),
					event -> SwingUtilities.invokeLater(() -> inputField.requestFocusAndSelectAll()));	
			return false;
		}
		return true;
	}

	/**
	 * Lets the user pick a zip target and packs the workspace properties file together with the
	 * runtime folder, which is stored under Data in the archive. Nothing is done when the dialog
	 * is cancelled.
	 */
	public static void exportRuntimeWorkspace(EntryMainPanel mainPanel) {

		jopensaveDialog save = new jopensaveDialog("Save Breeze Runtime workspace", mainPanel); 
		// The minute-level timestamp in the default file name separates exports made at different
		// times.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm"); 

		save.setFileName("BreezeRuntime_Workspace_" + sdf.format(new Date()) + ".zip"); 
		if(save.saveshow()) {
			WorkspaceManager.Workspace workspace =  WorkspaceManager.getInstance().getWorkspace();
			File selectedFile = save.getSelectedFile();
			ZipManager manager = new ZipManager(selectedFile);
			manager.addFile(workspace.getBreezeProperties());
			manager.addFolder(workspace.getRuntimePath(), "Data");
			
			// An empty progress object is used, so the zip runs without a visible progress dialog.
			BreezeProgress progress = BreezeProgressManager.createEmpty();
			manager.perform(progress);
			
			ToastHandler.getInstance().showToast(mainPanel.getFrame(), "Breeze Runtime workspace exported");
			
			// After the toast, the folder holding the new archive is opened in the system file
			// browser.
			FileHelper.openExplorerOnPath(selectedFile.getParentFile());
		}
	}
}
