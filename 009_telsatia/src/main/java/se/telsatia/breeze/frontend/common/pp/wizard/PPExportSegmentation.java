/*
 * Builds a two-page export wizard, a folder chooser followed by a settings page, and writes the
 * segmented pixels of the selected measurements as ENVI or HySpex raw files, MATLAB files, PNG
 * images, or a YOLO-style set of images and box labels. Finishing the wizard runs
 * ExportSegmentations.perform inside a cancellable progress dialog, then optionally opens the
 * results in Evince or a file browser. Each sample's bounding box is cut from the raw frames, and
 * pixels outside its mask are left empty. When the measurement has dark and white references, the
 * cut frames and equally cut reference frames pass through a frame predictor for conversion.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;

import lombok.Data;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.entry.sample.MergedSample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.backend.measure.writers.FileImageWriter;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.FramePoolSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.RefSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceConvertTo;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceType;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.EmptyDarkReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.EmptyWhiteReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.WhiteReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.mat.MatExport;
import se.telsatia.map.common.NiceDataFormat;

public class PPExportSegmentation extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Supplies the name and description shown for this export, and creates the wizard for the
	 * entry it is started on.
	 */
	public static class Info extends PPInfo.PPExportInfo {
		@Override
		public String getName() {
			return "Spectral pixel data";
		}

		@Override
		public String getDescription() {
			return "Hypercube from selected sample segmentation in (raw, radiance, reflectance, absorbance), mat or image format";
		}

		@Override
		public BreezeMainPanel createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
			return new PPExportSegmentation(pManager, mainPanel, title, entryData);
		}
	}

	/**
	 * What a predicted export writes for each object: the predicted pixels or the object
	 * descriptor.
	 */
	public enum OutputData {
		Pixels("Pixel predictions"),
		Sample("Object descriptor");
		private final String name;

		OutputData(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Output formats offered by the wizard; the extension text appears only in the label shown in
	 * the combo box. EnviClassificationImage is not added to the wizard's list and is checked only
	 * by createExtra.
	 */
	public enum OutputFormat {
		Envi("raw/img"),
		HySpex("hyspex"),
		EnviClassificationImage("img"),
		Matlab("mat"),
		Image("png"),
		YoloAnnotation("png/txt");

		private final String extension;

		OutputFormat(final String extension) {
			this.extension = extension;
		}

		/**
		 * The label is the formatted constant name followed by the extension in parentheses, so
		 * Matlab ends in "(.mat)" and YoloAnnotation in "(.png/txt)".
		 */
		@Override
		public String toString() {
			return StringHelper.formatLabel(name()) + " (." + extension + ")";
		}

		/**
		 * Only Matlab has a usage note; the constructor's format listener shows it under the
		 * format field, and every other format clears it with an empty string.
		 */
		public String getUsage() {
			if (equals(Matlab))
				return "Note. Data will be converted to reflectance or absorbance when using dark and white references";
			return "";
		}

		/**
		 * Every format except Image and YoloAnnotation gets an XML metadata file beside its data
		 * in saveSample.
		 */
		public boolean writeXml() {
			return !isImageOnly();
		}

		/**
		 * Envi and HySpex are written as a raw data file plus a text header; updateTypes also
		 * keeps None selectable for them even when references exist.
		 */
		public boolean isEnviFormat() {
			return equals(Envi) || equals(HySpex);
		}

		/**
		 * Image-only formats produce just a PNG: saveSample returns the PNG file for them, and
		 * updateTypes hides the type field.
		 */
		private boolean isImageOnly() {
			return equals(Image) || equals(YoloAnnotation);
		}
	}

	/**
	 * First wizard page, limited to choosing one directory and opened in an Export folder under
	 * the entry's folder.
	 */
	private final FileChooserPanel fileSelectionPanel;
	private final SegmentationInputField segmentationComboBox = new SegmentationInputField();
	private final BreezeComboBoxInputField<OutputFormat> formatInputField = new BreezeComboBoxInputField<>("Format", "", BreezeInputFieldHelper.Format.OneRow);
	private final BreezeComboBoxInputField<ReferenceConvertTo> typeInputField = new BreezeComboBoxInputField<>("Type", "", BreezeInputFieldHelper.Format.OneRow);
	private final BreezeComboBoxInputField<CategoryFactor> categoryComboBox = new BreezeComboBoxInputField<>("Category", "", BreezeInputFieldHelper.Format.OneRow);
	private final BreezeCheckBox openInEvinceCheckBox = new BreezeCheckBox("Open files in Evince after export", false);
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox("Open file location after export", true);
	/**
	 * Number of images the YOLO export picks for the val and test splits; shown only while
	 * YoloAnnotation is selected.
	 */
	private final BreezeInputField yoloTestNumberInputField = new BreezeInputField.Number("Test images", 5.0, "");
	/**
	 * Measurements among the entries selected in the main panel when the wizard opened; the export
	 * later runs over this fixed list.
	 */
	private final List<Measurement> selectedMeasurements;
	/**
	 * Set from the first selected measurement only, yet it decides which conversion types
	 * updateTypes offers for every measurement in the export.
	 */
	private boolean hasReferences = false;

	public PPExportSegmentation(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
		super(mainPanel, mainPanel.getPageType(), title, entryData);
		fileSelectionPanel = new FileChooserPanel(this, "Select folder to Export into and press Next");
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// entryData must be an Entry here. The Export folder is created up front so the chooser
		// can open inside it.
		File folder = new File(((Entry) entryData).getFolder(), "Export");
		folder.mkdirs();
		fileSelectionPanel.setCurrentDirectory(folder);
		viewClassList.add(new ViewClass("Export file", "Select folder to export into", fileSelectionPanel));
		PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel("Settings for export spectral pixel data. Press Finish to complete export");
		Workflow workflow = Workflow.getWorkflow(entryData);

		selectedMeasurements = Measurement.getMeasurements(mainPanel.getSelectedEntries());
		// An empty selection leaves firstMeasurement null, so hasReferences stays false and
		// updateTypes offers only None.
		Measurement firstMeasurement = selectedMeasurements.size() > 0 ? selectedMeasurements.get(0) : null;
		if (firstMeasurement != null)
			hasReferences = firstMeasurement.hasReferences();

		segmentationComboBox.setLabelWidth(120);
		// Index 0 of this combo box is the workflow root and later indexes are segmentation lists,
		// so the selected index is passed to perform as the segmentation level.
		segmentationComboBox.init(workflow);
		settingsViewPanel.addOption(segmentationComboBox);

		formatInputField.setLabelWidth(120);
		formatInputField.addItem(OutputFormat.Envi);
		formatInputField.addItem(OutputFormat.HySpex);
		formatInputField.addItem(OutputFormat.Matlab);
		formatInputField.addItem(OutputFormat.Image);
		formatInputField.addItem(OutputFormat.YoloAnnotation);
		// On each newly selected format the usage note is refreshed and the type list rebuilt; the
		// DESELECTED event for the previous item is ignored.
		formatInputField.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				OutputFormat format = (OutputFormat) e.getItem();
				formatInputField.setUsage(format.getUsage());
				formatInputField.reformat();
				updateTypes(format, firstMeasurement);
			}
		});

		typeInputField.setLabelWidth(120);
		typeInputField.getComboBox().setName("exportType");
		// Fills the type list once for the format selected at construction, before any selection
		// event has fired.
		updateTypes(formatInputField.getSelectedItem(), firstMeasurement);
		settingsViewPanel.addOption(formatInputField);

		categoryComboBox.setLabelWidth(120);
		for (CategoryFactor factor : workflow.getCategoryFactors()) {
			categoryComboBox.addItem(factor);
		}
		// Hidden until YoloAnnotation is selected; the second listener below toggles it. Its value
		// is the class factor used for the labels, coco.names and data.yaml.
		categoryComboBox.setVisible(false);
		settingsViewPanel.addOption(categoryComboBox);

		yoloTestNumberInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
		yoloTestNumberInputField.setLabelWidth(120);
		settingsViewPanel.addOption(yoloTestNumberInputField);

		// A second listener on the same field: both run for each selection, this one only
		// switching the category field on or off.
		formatInputField.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				categoryComboBox.setVisible(OutputFormat.YoloAnnotation.equals(formatInputField.getValue()));
			}
		});

		settingsViewPanel.addOption(typeInputField);
		openInEvinceCheckBox.setName("openInEvince");
		settingsViewPanel.addOption(openInEvinceCheckBox);
		openExplorerCheckBox.setName("openExplorer");
		settingsViewPanel.addOption(openExplorerCheckBox);
		// The Evince option stays visible but cannot be ticked when Evince is not available.
		if (!EvinceHelper.isEvinceAvailable()) {
			openInEvinceCheckBox.setEnabled(false);
		}


		// The settings page is added last, so the wizard shows folder selection first and settings
		// second.
		viewClassList.add(new ViewClass("Settings", "Settings for export", settingsViewPanel));
		setLists(viewClassList);
	}

	/**
	 * Rebuilds the conversion choices for a format. Envi with references gives None, Reflectance
	 * and Absorbance. Matlab with references gives Reflectance and Absorbance, with Absorbance
	 * preselected. Any format without references gives None only. Radiance is added whenever the
	 * first measurement reports isHySpex, whatever the format.
	 */
	private void updateTypes(OutputFormat format, Measurement firstMeasurement) {
		typeInputField.removeAllItems();
		if (format.isEnviFormat() || !hasReferences) {
			typeInputField.addItem(ReferenceConvertTo.None);
		}

		if (firstMeasurement != null && firstMeasurement.isHySpex())
			typeInputField.addItem(ReferenceConvertTo.Radiance);
		if (hasReferences) {
			typeInputField.addItem(ReferenceConvertTo.Reflectance);
			typeInputField.addItem(ReferenceConvertTo.Absorbance);
			if (format.equals(OutputFormat.Matlab))
				typeInputField.setSelectedItem(ReferenceConvertTo.Absorbance);
		}
		// Image formats and the HySpex format hide the type field, but its selected item is still
		// passed to the export. For image-only output with references, saveSample turns Radiance
		// into Reflectance.
		typeInputField.setVisible(!format.isImageOnly() && !format.equals(OutputFormat.HySpex));
		// The Evince option is hidden for YoloAnnotation, and onFinish checks visibility, so a
		// YOLO export never opens Evince.
		openInEvinceCheckBox.setVisible(!format.equals(OutputFormat.YoloAnnotation));
		yoloTestNumberInputField.setVisible(format.equals(OutputFormat.YoloAnnotation));
	}

	/**
	 * This wizard supplies no input data for visualization; it always returns null.
	 */
	@Override
	public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixType) {
		return null;
	}

	@Override
	protected void finishWizard() {
		// A null folder, meaning no approved selection, ends the wizard without exporting.
		File exportFolder = fileSelectionPanel.approveSelectionAndGetSelectedFolder();
		if (exportFolder != null) {
			BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
				// Set by runAction. It stays null if the export throws before returning, and
				// onFinish then skips Evince.
				private List<File> fileOrFolders;

				@Override
				public void onFinish() {
					if (openInEvinceCheckBox.isVisibleAndSelected() && fileOrFolders != null)
						EvinceHelper.startEvince(fileOrFolders, null);
					// The file location is opened on the export folder itself, not on a single
					// output file.
					if (openExplorerCheckBox.isVisibleAndSelected())
						FileHelper.openExplorerOnPath(exportFolder);
				}

				@Override
				public void runAction() throws Exception {
					setInfoText("Exporting segmentations");
					// The combo box index is used as the segmentation level, and the test image
					// count is read as an int for the YOLO split.
					fileOrFolders = new ExportSegmentations(exportFolder).perform(getProgressManager(), selectedMeasurements, //
							formatInputField.getSelectedItem(), typeInputField.getSelectedItem(), segmentationComboBox.getSelectedIndex(),
							categoryComboBox.getSelectedItem(), yoloTestNumberInputField.getNumberInt());
				}
			}, "Export spectral pixel data");
		}
	}


	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}


	/**
	 * Exporter usable without the wizard: each instance writes into one export folder, which the
	 * constructor creates. Subclasses can override isSegmentation, getAnalyseInfo, getRawFile and
	 * the saveSample forms to export other data through the same naming and folder logic.
	 */
	public static class ExportSegmentations {

		protected final File exportFolder;

		public ExportSegmentations(File exportFolder) {
			this.exportFolder = exportFolder;
			exportFolder.mkdirs();
		}

		/**
		 * Exports measurement by measurement. Measurements without data are skipped but still
		 * advance the progress group, so the bar reaches its maximum; an abort returns the files
		 * written so far. With YoloAnnotation each measurement yields one image of its root sample
		 * plus one label file for every sample at the level. Other formats yield one output per
		 * sample, with the sample index in the name when a measurement has more than one.
		 */
		public final List<File> perform(BreezeProgress pManager, List<Measurement> measurements, OutputFormat outputFormat, ReferenceConvertTo typeFormat, int segmentationLevel, CategoryFactor factor, int yoloTestFiles) {
			List<File> fileOrFolders = new ArrayList<>();
			int groundIndex = pManager.setGroupMaximumAndReset(measurements.size());
			for (Measurement measurement : measurements) {
				if (pManager.isAborted())
					return fileOrFolders;
				if (!measurement.hasData()) {
					pManager.incStepGroup(groundIndex);
					continue;
				}

				pManager.setInfoText("Exporting segmentations from measurement: " + measurement.getName());
				RawFile origRawFile = getRawFile(measurement);
				Workflow workflow = measurement.getWorkflow();

				List<Sample> samples = measurement.getSamples(segmentationLevel);
				if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
					File file = saveSample(pManager, workflow, measurement, origRawFile, measurement.getRootSample(), outputFormat, typeFormat, samples.size() > 1);
					AnnotationExport.saveLabels(exportFolder, FileHelper.getFileName(file), origRawFile.header(), samples, factor);
					fileOrFolders.add(file);
				} else {
					for (Sample sample : samples) {
						if (pManager.isAborted())
							return fileOrFolders;
						fileOrFolders.add(saveSample(pManager, workflow, measurement, origRawFile, sample, outputFormat, typeFormat, samples.size() > 1));
					}
				}
				pManager.incStepGroup(groundIndex);
			}
			// The split runs after all measurements are written, because it samples the whole
			// images/train and labels/train folders.
			if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
				// create val and test folders
				AnnotationExport.copyToFolder(exportFolder, "val", yoloTestFiles, false);
				AnnotationExport.copyToFolder(exportFolder, "test", yoloTestFiles, true);
				// coco.names and data.yaml need the class names of the factor, so they are written
				// only when one is given.
				if (factor != null) {
					AnnotationExport.saveCocoNames(exportFolder, factor);
					AnnotationExport.saveYaml(exportFolder, factor);
				}
			}
			return fileOrFolders;
		}

		/**
		 * The export of predictions: one output for each object, or one for each measurement when
		 * the objects are merged, in the export folder or in a folder each. Existing files are
		 * overwritten only after one confirmation. Each output is written by the saveSample form
		 * that takes it.
		 */
		public final List<File> perform(BreezeProgress pManager, List<Measurement> measurements, OutputFormat outputFormat, OutputData outputData, ReferenceConvertTo typeFormat,
				int segmentationLevel, CategoryFactor factor, int yoloTestFiles, boolean keepOriginalFrame, boolean mergeSamples, boolean arrangeInFolders) {
			// All outputs are planned before anything is written, so the overwrite check sees
			// every target file.
			List<ExportOutput> exportOutputs = getExportOutputs(outputFormat, typeFormat, mergeSamples, arrangeInFolders, measurements, segmentationLevel);
			for (ExportOutput exportOutput : exportOutputs) {
				// One confirmation covers every file that would be overwritten.
				if (exportOutput.exists()) {
					// Declining throws a toast exception, which ends the export before any file is
					// written. Accepting breaks out of the loop, so the dialog appears at most
					// once.
					if (!BreezeOptionDialog.showDialogAndWait(BreezeFrame.getInstance(), AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION.createConfig()
							.setColor(BreezeType.Project.getColor()).setTitle("File exists")
							.setText("One or more files with the same name already exist in the export folder.\n\nDo you want to overwrite them?")))
						throw new ToastHandler.ToasterMessageException("Export aborted", Toast.IconType.Info);
					break;
				}
			}
			List<File> fileOrFolders = new ArrayList<>();
			// Progress here counts planned outputs rather than measurements.
			int groupIndex = pManager.setGroupMaximumAndReset(exportOutputs.size());
			for (ExportOutput exportOutput : exportOutputs) {
				if (pManager.isAborted())
					return fileOrFolders;
				// With arrangeInFolders each output's folder is deleted and recreated, so files
				// left there by an earlier export disappear.
				if (arrangeInFolders) {
					exportOutput.deleteAndMkdirs();
				}
				Measurement measurement = exportOutput.measurement();
				pManager.setInfoText("Exporting segmentations from measurement: " + measurement.getName());
				RawFile rawFile = getRawFile(measurement);
				File fileOrFolder = saveSample(pManager, rawFile, exportOutput, outputFormat, outputData, typeFormat, keepOriginalFrame);
				fileOrFolders.add(fileOrFolder);
				// The label file is named after the written image and covers every sample of the
				// measurement at the level.
				if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
					AnnotationExport.saveLabels(exportFolder, FileHelper.getFileName(fileOrFolder), rawFile.header(), measurement.getSamples(segmentationLevel), factor);
				}
				pManager.incStepGroup(groupIndex);
			}
			if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
				AnnotationExport.copyToFolder(exportFolder, "val", yoloTestFiles, false);
				AnnotationExport.copyToFolder(exportFolder, "test", yoloTestFiles, true);
				if (factor != null) {
					AnnotationExport.saveCocoNames(exportFolder, factor);
					AnnotationExport.saveYaml(exportFolder, factor);
				}
			}
			return fileOrFolders;
		}

		/**
		 * Plans the outputs. With YoloAnnotation there is one per measurement for its root sample;
		 * with mergeSamples one per measurement for a MergedSample of all its samples; otherwise
		 * one per sample. The multiple flag, true when a measurement has more than one sample,
		 * puts the sample index into the name.
		 */
		private List<ExportOutput> getExportOutputs(OutputFormat outputFormat, ReferenceConvertTo typeFormat, boolean mergeSamples, boolean arrangeInFolders,
				List<Measurement> measurements, int segmentationLevel) {
			List<ExportOutput> exportOutputs = new ArrayList<>();
			for (Measurement measurement : measurements) {
				List<Sample> samples = measurement.getSamples(segmentationLevel);
				boolean multiple = samples.size() > 1;
				if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
					// One image of the whole measurement, with every object as a box.
					exportOutputs.add(getOutput(measurement, measurement.getRootSample(), outputFormat, typeFormat, multiple, arrangeInFolders));
				} else if (mergeSamples) {
					exportOutputs.add(getOutput(measurement, new MergedSample(samples), outputFormat, typeFormat, multiple, arrangeInFolders));
				} else {
					for (Sample sample : samples) {
						exportOutputs.add(getOutput(measurement, sample, outputFormat, typeFormat, multiple, arrangeInFolders));
					}
				}
			}
			return exportOutputs;
		}

		/**
		 * Builds an output path. YOLO images go to images/train, arranged outputs to a folder
		 * named like the file, and the rest directly into the export folder. For segmentation, a
		 * name M1 with Reflectance becomes M1_ plus the Reflectance prefix, with the extension
		 * from typeFormat.getExt. Other exports use img, or mat for Matlab.
		 */
		private ExportOutput getOutput(Measurement measurement, Sample sample, OutputFormat outputFormat, ReferenceConvertTo typeFormat, boolean multiple, boolean arrangeInFolders) {
			String name = getExportName(measurement, sample, multiple) + getAnalyseInfo(outputFormat);
			File folder = exportFolder;
			if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
				folder = new File(new File(exportFolder, "images"), "train");
			} else if (arrangeInFolders) {
				folder = new File(exportFolder, name);
			}
			String ext = "img";
			if (isSegmentation()) {
				// The conversion suffix is added once.
				if (!typeFormat.equals(ReferenceConvertTo.None) && !name.endsWith("_" + typeFormat.getPrefix())) {
					name += "_" + typeFormat.getPrefix();
				}
				ext = typeFormat.getExt(outputFormat);
			} else if (outputFormat.equals(OutputFormat.Matlab)) {
				ext = "mat";
			}
			return new ExportOutput(folder, name, ext, measurement, sample);
		}

		/**
		 * Where one exported object goes: folder, file name and extension, and the measurement and
		 * sample it comes from.
		 */
		public static record ExportOutput(File folder, String name, String ext, Measurement measurement, Sample sample) {
			/**
			 * Removes the folder with its content and recreates it. An IOException while deleting
			 * becomes an unchecked exception and stops the export.
			 */
			public void deleteAndMkdirs() {
				if (folder.exists()) {
					try {
						FileUtils.deleteDirectory(folder);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				folder.mkdirs();
			}

			/**
			 * The data file only; headers and PNGs written beside it use other extensions, so
			 * exists checks this one file.
			 */
			public File file() {
				return new File(folder, name + "." + ext);
			}

			public boolean exists() {
				return file().exists();
			}
		}

		/**
		 * True for the export of segmented spectra; an export of predictions answers false.
		 */
		protected boolean isSegmentation() {
			return true;
		}

		/**
		 * Text added to the export name, such as the analysis exported.
		 */
		protected String getAnalyseInfo(OutputFormat outputFormat) {
			return "";
		}

		/**
		 * Writes one output of the perform form with outputs; the segmentation export writes the
		 * sample as the other perform form does.
		 */
		protected File saveSample(BreezeProgress pManager, RawFile rawFile, ExportOutput output, OutputFormat outputFormat, OutputData outputData, ReferenceConvertTo typeFormat, boolean keepOriginalFrame) {
			Measurement measurement = output.measurement();
			return saveSample(pManager, measurement.getWorkflow(), measurement, rawFile, output.sample(), outputFormat, typeFormat, false);
		}

		/**
		 * Header values of an export: an ENVI classification header for a classification image of a
		 * category factor, otherwise an ENVI header; the map position follows the exported area
		 * unless the original size is kept.
		 */
		protected static ExtraHeaderValues createExtra(Measurement measurement, Factor<?> factor, OutputFormat outputFormat, Rectangle rectangle, boolean keepOriginalFrame) {
			ExtraHeaderValues extra;
			// A classification header needs the band names key and the class values that the
			// category factor adds itself.
			if (outputFormat.equals(OutputFormat.EnviClassificationImage) && factor instanceof CategoryFactor categoryFactor) {
				extra = new ExtraHeaderValues("ENVI Classification");
				extra.setBandKeyName("band names");
				categoryFactor.addExtraHeaderValues(extra);
			} else {
				extra = new ExtraHeaderValues("ENVI");
			}
			extra.add("\n");
			// The map values are read from the measurement's own raw file header, not from any raw
			// file passed for writing.
			RtHdrParser parser = measurement.rawFile().header().getParser();
			extra.addValues(extra.updateParserGeoValues(parser, keepOriginalFrame ? 0 : rectangle.x, keepOriginalFrame ? 0 : rectangle.y));
			return extra;
		}

		/**
		 * Writes frames of the exported rectangle with their header. Without a raw file there is no
		 * binary header or RGB bands to carry over.
		 */
		protected final void writeRawAndHeader(RawFile origRawFile, Sample sample, Rectangle rectangle, File folder, String name, String ext, BandNames bandNames,
				List<? extends Frame> frames, DataSize dataSize, Description description, ExtraHeaderValues extra, RtReferenceTarget referenceTarget, RtInterleave interleave,
				float dataIgnoreValue) {
			File rawFile = new File(folder, name + "." + ext);
			File hdrFile = new File(folder, name + ".hdr");
			RgbBands rgbBands = null;
			ByteBuffer binaryHeader = null;
			if (origRawFile != null) {
				rgbBands = origRawFile.header().rgbBands();
				binaryHeader = origRawFile.readRawHeader();
			}
			if (dataSize == null)
				dataSize = frames.get(0).getType();
			// The sample text is stored in the description before the header is built, so both the
			// header and the writer get it.
			description.set("Breeze export of segmentation", formatSample(sample));
			RawHeader header = new RawHeader(hdrFile, new FrameCount(frames.size()), new BandCount(bandNames.size()), new PixelWidth(rectangle.width), dataSize, rgbBands, bandNames);
			header.setDescription(description.toString());
			header.setReferenceTarget(referenceTarget);
			if (interleave != null) {
				header.setInterleave(interleave);
			}
			RawFileWriter.writeFramesAndHeader(rawFile, frames, header, description.toString(), null, extra == null ? new ExtraHeaderValues() : extra, binaryHeader);
		}

		/**
		 * Frames of the rectangle, or of the whole image when the original size is kept, where
		 * pixels outside the mask are zero. A negative band keeps every band; for object
		 * descriptors the single band holds the value of the object.
		 */
		protected final List<RawFrame> createMaskFrames(List<RawFrame> rawFrames, Rectangle rectangle, SampleImageMask imageMask, int band, OutputData outputData, boolean keepOriginalFrame) {
			List<RawFrame> maskFrames = new ArrayList<>();
			if (rawFrames == null || rawFrames.isEmpty())
				return maskFrames;
			int frameCount = rawFrames.size();
			int frameWidth = rawFrames.get(0).columns.value;
			// Output size is the whole image when the original frame is kept, otherwise the
			// rectangle; rows and columns outside the image are still produced.
			int height = keepOriginalFrame ? frameCount : rectangle.height;
			int width = keepOriginalFrame ? frameWidth : rectangle.width;
			int maskWidth = imageMask == null ? 0 : imageMask.getWidth();
			int maskHeight = imageMask == null ? 0 : imageMask.getHeight();
			boolean useSampleValue = outputData == OutputData.Sample;
			for (int i = 0; i < height; i++) {
				int y = keepOriginalFrame ? i : i + rectangle.y;
				// Rows outside the image take a template frame and stay zero.
				RawFrame refFrame = rawFrames.get(y >= 0 && y < frameCount ? y : 0);
				BandCount bandCount = band < 0 ? refFrame.getRows() : new BandCount(1);
				BandNames bandNames = refFrame.getBandNames();
				RawFrame frame = Frame.createFrame(refFrame.getType(), bandCount, new PixelWidth(width), band < 0 ? bandNames : new BandNames(bandNames.get(band)));
				if (y >= 0 && y < frameCount) {
					for (int col = 0; col < width; col++) {
						int x = keepOriginalFrame ? col : col + rectangle.x;
						// Columns outside the frame are skipped, and with keepOriginalFrame so is
						// everything outside the rectangle. The containment test also keeps maskX
						// and maskY non-negative.
						if (x < 0 || x >= frameWidth || !rectangle.contains(x, y))
							continue;
						int maskX = x - rectangle.x;
						int maskY = y - rectangle.y;
						boolean inMask = imageMask == null;
						float sampleValue = 0;
						// With a mask, pixels beyond its width or height count as outside. Without
						// a mask the whole rectangle is copied.
						if (imageMask != null && maskX < maskWidth && maskY < maskHeight) {
							// The mask is read row by row. With a mask 4 wide, pixel maskX=2,
							// maskY=1 is index 6.
							int index = maskY * maskWidth + maskX;
							inMask = imageMask.hasData(index);
							if (useSampleValue && inMask)
								sampleValue = imageMask.sampleValue(index);
						}
						if (!inMask)
							continue;
						// The descriptor value goes to band 0, even when band is negative and the
						// frame carries every band.
						if (useSampleValue) {
							frame.setFrameValue(0, col, sampleValue);
						} else if (band < 0) {
							for (int b = 0; b < bandCount.value; b++) {
								frame.setFrameValue(b, col, refFrame.getFrameValue(b, x));
							}
						} else {
							frame.setFrameValue(0, col, refFrame.getFrameValue(band, x));
						}
					}
				}
				maskFrames.add(frame);
			}
			return maskFrames;
		}

		/**
		 * Overridable source of raw data for a measurement; both perform forms read through it.
		 */
		protected RawFile getRawFile(Measurement measurement) {
			return measurement.rawFile();
		}

		/**
		 * @return file or folder, dependent on the OutputFormat
		 */
		protected File saveSample(BreezeProgress pManager, Workflow workflow, Measurement measurement, RawFile origRawFile, Sample sample, OutputFormat outputFormat, ReferenceConvertTo typeFormat, boolean addIndexString) {
			Rectangle bounds = sample.getPath().getOrCreateGeneralPath().getBounds();
			// The mask is built against the same bounds, so mask index 0 is the top-left pixel of
			// the box.
			SampleImageMask imageMask = new SampleImageMask(sample, bounds);
			String folderName = getExportName(measurement, sample, addIndexString);

			File folder;
			if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
				folder = new File(new File(exportFolder, "images"), "train");
			} else {
				folder = new File(exportFolder, folderName);
				// Each non-YOLO sample gets its own folder named by the export name, deleted first
				// so no files of an earlier export remain. YOLO images all share images/train.
				if (folder.exists()) {
					try {
						FileUtils.deleteDirectory(folder);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}

			folder.mkdirs();

			File fileOrFolder = folder;

			RawHeader header = origRawFile.header();
			RgbBands rgbBands = header.rgbBands();
			BandNames bandNames = header.bandNames();
			// Band -1 keeps every band. frame0 supplies the band and pixel counts for the metadata
			// and the PNG writer.
			List<Frame> maskFrames = createMaskFrames(origRawFile, bounds, imageMask, -1);
			Frame frame0 = maskFrames.get(0);

			// Computed once per sample from metadata or from the raw file; see getMaxSignal.
			MaxSignal maxSignal = getMaxSignal(measurement, origRawFile, rgbBands);

			String description = header.getDescription();
			if (description == null)
				description = "";
			String name = folderName;
			// Image-only output with references is rendered as reflectance.
			if (outputFormat.isImageOnly() && measurement.hasReferences() && typeFormat.equals(ReferenceConvertTo.Radiance))
				typeFormat = ReferenceConvertTo.Reflectance;
			// A conversion is noted in the description and appended to the file name as an
			// underscore plus typeFormat.getPrefix(); the folder keeps the unconverted name.
			if (!typeFormat.equals(ReferenceConvertTo.None)) {
				description += "\n Converted to = " + typeFormat.name();
				name += "_" + typeFormat.getPrefix();
			}

			if (outputFormat.writeXml()) {
				MetaDataProperties metaProperties = new MetaDataProperties();
				metaProperties.addProperty("Frames", maskFrames.size());
				metaProperties.addProperty("Wavelength", frame0.getRows().value);
				metaProperties.addProperty("PixelsPerLine", frame0.getColumns().value);
				metaProperties.addProperty("MaxSignal", maxSignal.value);
				metaProperties.addProperty("ConvertedTo", typeFormat.name());
				MetaDataProperties mp = measurement.getMetaProperties();

				// FieldOfView is written only when the measurement metadata has a Resolution. It
				// combines that resolution with the exported pixel width, so it describes the cut
				// area rather than the full image.
				Double resolution = mp.getMetaNumberNullIfMissing("Resolution");
				if (resolution != null)
					metaProperties.addProperty("FieldOfView", new FieldOfView(new Resolution(resolution.floatValue()), frame0.columns).value);

				// Each of these is copied from the measurement's metadata only when present there.
				for (String propertyName : new String[]{"Resolution", "Speed", "MaxSaturatedBand", "Version", "FrameRate", "IntegrationTime", "CameraName", "Type", "RgbBands"}) {
					metaProperties.addPropertyIfExist(propertyName, mp);
				}
				writeXml(folder, name, metaProperties);
			}

			String ext = typeFormat.getExt(outputFormat);
			File pngFile = new File(folder, name + ".png");
			if (measurement.hasReferences()) {
				// Dark and white frames are cut to the same columns as the sample but keep all
				// their rows, because reference frames do not line up with sample rows; no mask is
				// applied to them.
				List<RawFrame> darkFrames = measurement.darkReference().readFrames();
				Rectangle darkBounds = new Rectangle(bounds.x, 0, bounds.width, darkFrames.size());
				List<Frame> darkMaskedFrames = createMaskFrames(darkFrames, darkBounds, null, -1);

				WhiteReference whiteReference = measurement.whiteReference();
				List<RawFrame> whiteFrames = whiteReference.readFrames();
				Rectangle whiteBounds = new Rectangle(bounds.x, 0, bounds.width, whiteFrames.size());
				List<Frame> whiteMaskedFrames = createMaskFrames(whiteFrames, whiteBounds, null, -1);

				// Without white frames only the dark reference is applied; otherwise the
				// reflectance type is used.
				RefSettings refSettings = whiteFrames.isEmpty() ? new RefSettings(ReferenceType.OnlyDark) : new RefSettings(ReferenceType.KeepReflectance);

				// Image-only formats are always rendered as reflectance, whatever type is
				// selected.
				boolean isReflectanceOnly = typeFormat.equals(ReferenceConvertTo.Reflectance) || outputFormat.isImageOnly();

				// Radiance also sets useDarkReferenceAfter. Absorbance and None leave convertTo as
				// the RefSettings constructor set it.
				if (typeFormat.equals(ReferenceConvertTo.Radiance)) {
					refSettings.convertTo = ReferenceConvertTo.Radiance;
					refSettings.useDarkReferenceAfter = true;
				} else if (isReflectanceOnly)
					refSettings.convertTo = ReferenceConvertTo.Reflectance;
				// The predictor gets the dark bounds, whose x and width match the sample bounds.
				refSettings.bounds = darkBounds;
				RtFrameStackList frameStacks = predictFrameStacks(pManager, workflow, maskFrames, darkMaskedFrames, whiteMaskedFrames, whiteReference.getReferenceTarget(), maxSignal,
						refSettings, measurement);
				// Reflectance and image output take the reflectance list; every other type takes
				// the reference list.
				RtFrameStackList.RealtimeFrameList frameList = isReflectanceOnly ? frameStacks.getReflectanceOrRawFrameList() : frameStacks.getReferenceOrRawFrameList();
				if (outputFormat.isEnviFormat()) {
					// With None the cut frames are written unconverted, together with the cut dark
					// and white references as darkref_ and whiteref_ files. The white file also
					// carries the reference target.
					if (typeFormat.equals(ReferenceConvertTo.None)) {
						// write normal raw masked frames + dark and white reference + description
						writeRawAndHeader(measurement, origRawFile, sample, imageMask.getWidth(), folder, name, ext, bandNames, maskFrames, description);
						if (darkMaskedFrames.size() > 0)
							writeRawAndHeader(measurement, origRawFile, sample, darkBounds.width, folder, "darkref_" + name, ext, bandNames, darkMaskedFrames, description);
						if (whiteMaskedFrames.size() > 0)
							writeRawAndHeader(measurement, origRawFile, sample, whiteBounds.width, folder, "whiteref_" + name, ext, bandNames, whiteMaskedFrames, null, description, null,
									whiteReference.getReferenceTarget());
					} else {
						// write only the converted data, as float
						writeRawAndHeader(measurement, origRawFile, sample, imageMask.getWidth(), folder, name, ext, bandNames, frameList, DataSize.FLOAT_4, description, null, null);
					}

				} else if (outputFormat.equals(OutputFormat.Matlab)) {
					// For Matlab the returned file becomes the .mat file instead of the folder.
					fileOrFolder = new File(folder, name + ".mat");
					new MatExport(fileOrFolder).export(pManager, frameList, name);
				}

				// save png of the predicted frames
				new FileImageWriter(frame0.columns, rgbBands, MaxSignal.ForVisualization, workflow.getHistogramSettings()).write(pngFile, frameStacks);
			} else {
				// Without references the cut frames are written unchanged, and the preview uses
				// the measured max signal.
				if (outputFormat.isEnviFormat())
					writeRawAndHeader(measurement, origRawFile, sample, imageMask.getWidth(), folder, name, ext, bandNames, maskFrames, description);
				else if (outputFormat.equals(OutputFormat.Matlab)) {
					fileOrFolder = new File(folder, name + ".mat");
					new MatExport(fileOrFolder).export(pManager, maskFrames, name);
				}
				// save png, of raw
				new FileImageWriter(frame0.columns, rgbBands, maxSignal, workflow.getHistogramSettings()).write(pngFile, maskFrames);
			}
			// Matlab exports also get name_layers.mat with the band names, with or without
			// references.
			if (outputFormat.equals(OutputFormat.Matlab)) {
				MatExport.writeBandNames(bandNames, new File(folder, name + "_layers.mat"));
			}
			// The return is the PNG for Image and YoloAnnotation, the .mat file for Matlab, and
			// the folder for the ENVI formats.
			if (outputFormat.isImageOnly())
				fileOrFolder = pngFile;
			return fileOrFolder;
		}

		/**
		 * Example: measurement M1, index string 1:2 and one identifier Batch whose value is A-7
		 * give M1_1_2_Batch=A7. Without addIndexString the index part is left out.
		 */
		protected String getExportName(Measurement measurement, Sample sample, boolean addIndexString) {
			StringBuilder sb = new StringBuilder();
			sb.append(measurement.getName());
			if (addIndexString) {
				sb.append("_");
				sb.append(sample.getIndexString().replace(':', '_'));
			}
			IdentifierList identifiers = measurement.getWorkflow().getIdentifiers();
			for (Identifier identifier : identifiers) {
				String textValue = identifier.getTextValue(sample);
				if (textValue != null) {
					// Only letters and digits remain; a value left empty after stripping adds
					// nothing to the name.
					textValue = textValue.replaceAll("[^a-zA-Z0-9]", "");
					if (textValue.length() > 0) {
						sb.append("_");
						sb.append(identifier.getName());
						sb.append("=");
						sb.append(textValue);
					}
				}
			}
			return sb.toString();
		}

		/**
		 * Writes name.xml as a measurement entry for the folder, with a settings block flagged as
		 * changed and the given metadata under the root; missing directories are created on
		 * output.
		 */
		protected void writeXml(File folder, String name, MetaDataProperties metaProperties) {
			File xmlFile = new File(folder, name + ".xml");
			Document doc = XmlParserHelper.createXMLdoc();
			Element xmlRoot = XmlParserHelper.addRoot("measurement", doc);
			EntryData entryData = new EntryData("measurement", xmlFile.getParentFile());
			entryData.writeXmlAttributes(xmlRoot, "Measurement");
			DefaultXmlProperties properties = new DefaultXmlProperties("settings");
			properties.setPropertyBoolLocal("changed", true);
			XmlProperties.addProperties(properties, doc, xmlRoot);
			metaProperties.writeMetadataToXml(xmlRoot);
			XmlProperties.createDirectoriesAndOutputXML(xmlFile, doc);
		}


		/**
		 * Short form: the data type of the frames themselves, with no extra header values and no
		 * reference target.
		 */
		protected final RawHeader writeRawAndHeader(Measurement measurement, RawFile origRawFile, Sample sample, int width, File folder, String name, String ext, BandNames bandNames, List<? extends Frame> maskFrames, String description) {
			return writeRawAndHeader(measurement, origRawFile, sample, width, folder, name, ext, bandNames, maskFrames, null, description, null, null);
		}


		/**
		 * Writes name.ext and name.hdr. The header takes the given width, the frame count and the
		 * number of band names. RGB bands and the binary header come from the original raw file
		 * when one is given. The writer receives the description extended with a line naming the
		 * sample, or "Measurement" for a root sample.
		 */
		protected final RawHeader writeRawAndHeader(Measurement measurement, RawFile origRawFile, Sample sample, int width, File folder, String name, String ext, BandNames bandNames, List<? extends Frame> maskFrames, DataSize dataSize, String description, ExtraHeaderValues extra, RtReferenceTarget referenceTarget) {
			File rawFile = new File(folder, name + "." + ext);
			File hdrFile = new File(folder, name + ".hdr");
			RgbBands rgbBands = null;
			ByteBuffer binaryHeader = null;
			if (origRawFile != null) {
				rgbBands = origRawFile.header().rgbBands();
				binaryHeader = origRawFile.readRawHeader();
			}

			if (dataSize == null)
				dataSize = maskFrames.get(0).getType();

			RawHeader header = new RawHeader(hdrFile, new FrameCount(maskFrames.size()), new BandCount(bandNames.size()), new PixelWidth(width), dataSize, rgbBands, bandNames);
			header.setDescription(description);
			header.setReferenceTarget(referenceTarget);
			RawFileWriter.writeFramesAndHeader(rawFile, maskFrames, header,
					description + "\n Breeze export of segmentation = " + formatSample(sample) + "\n", null, extra, binaryHeader);
			return header;
		}

		/**
		 * A root sample stands for the whole measurement, so it is named as such instead of by its
		 * own text.
		 */
		private static String formatSample(Sample sample) {
			if (sample instanceof RootSample)
				return "Measurement";
			return sample.toString();
		}

		/**
		 * Runs every cut frame through an RtFramePredictor set up from the first frame's bands,
		 * pixel width and band names, with a frame pool sized to at least the frame count, and
		 * collects one frame stack per frame.
		 */
		private RtFrameStackList predictFrameStacks(BreezeProgress pManager, Workflow workflow, List<Frame> frames, List<Frame> darkFrames, List<Frame> whiteFrames, RtReferenceTarget referenceTarget,
				MaxSignal maxSignal, RefSettings refSettings, Measurement measurement) {
			Frame frame0 = frames.get(0);
			RtFramePredictor framePredictor = new RtFramePredictor(pManager, frame0.getRows(), frame0.getColumns(), frame0.getBandNames(), maxSignal, //
					FramePoolSettings.fromMin(true, frames.size()), workflow, refSettings);
			// Empty lists give empty references, so the predictor always receives both. The frames
			// are cast back to RawFrame, which is the type createMaskFrames creates.
			WhiteReference whiteReference = whiteFrames.size() > 0 ? new WhiteReference(whiteFrames.stream().map(RawFrame.class::cast).toList()) : new EmptyWhiteReference();
			whiteReference.header().setReferenceTarget(referenceTarget);
			DarkReference darkReference = darkFrames.isEmpty() ? new EmptyDarkReference() : new DarkReference(darkFrames.stream().map(RawFrame.class::cast).toList());

			int capturedFramesCountThisMeasurement = 0;
			List<RtFrameStack> frameStacks = new ArrayList<>();
			// Frames go through in order with a running index starting at 0. stop is called after
			// the last one, before the stacks are returned.
			for (Frame frame : frames) {
				RtFrameStack frameStack = framePredictor.apply(frame, capturedFramesCountThisMeasurement, whiteReference, darkReference, measurement);
				frameStacks.add(frameStack);
				capturedFramesCountThisMeasurement++;
			}

			framePredictor.stop();
			return new RtFrameStackList(frameStacks);
		}

		private final boolean doIterator = false;

		/**
		 * Reads every frame of the raw file, then cuts the bounds from it.
		 */
		protected final List<Frame> createMaskFrames(RawFile rawFile, Rectangle bounds, SampleImageMask imageMask, int band) {
			return createMaskFrames(rawFile.readFrames(), bounds, imageMask, band);
		}

		/**
		 * Cuts bounds from frames, one output frame per row starting at bounds.y, and the bounds
		 * must lie within the frame list. With a mask, index runs on across rows without reset, so
		 * the mask width is expected to equal bounds.width; pixels outside the mask keep a new
		 * frame's values. Without a mask every column is copied. Example: bounds x=10, y=5 with a
		 * 4-wide mask; output row 1, column 2 reads mask index 6 and pixel 12 of frame 6.
		 */
		protected final List<Frame> createMaskFrames(List<? extends Frame> frames, Rectangle bounds, SampleImageMask imageMask, int band) {
			List<Frame> maskFrames = new ArrayList<>();
			int index = 0;
			for (int y = 0; y < bounds.height; y++) {
				Frame frame = frames.get(bounds.y + y);
				BandCount bandCount = band < 0 ? frame.getRows() : new BandCount(1);

				BandNames bandNames = frame.getBandNames();

				RawFrame maskFrame = Frame.createFrame(frame.getType(), bandCount, new PixelWidth(bounds.width), band < 0 ? bandNames : new BandNames(bandNames.get(band)));

				if (imageMask != null) {
					int imageWidth = imageMask.getWidth();
					for (int x = 0; x < imageWidth; x++) {
						if (imageMask.hasData(index)) {
							int column = bounds.x + x;
							if (band < 0) {
								for (int b = 0; b < bandCount.value; b++) {
									maskFrame.setFrameValue(b, x, frame.getFrameValue(b, column));
								}
							} else
								maskFrame.setFrameValue(0, x, frame.getFrameValue(band, column));
						}
						index++;
					}
				} else {
					for (int x = 0; x < bounds.width; x++) {
						int column = bounds.x + x;
						if (band < 0) {
							for (int b = 0; b < bandCount.value; b++) {
								maskFrame.setFrameValue(b, x, frame.getFrameValue(b, column));
							}
						} else
							maskFrame.setFrameValue(0, x, frame.getFrameValue(band, column));
					}
				}
				maskFrames.add(maskFrame);
			}
			return maskFrames;
		}

		/**
		 * A numeric MaxSignal in the measurement metadata is used as it is. Otherwise the value is
		 * computed from the raw file and RGB bands and added to the metadata properties of the
		 * measurement.
		 */
		private MaxSignal getMaxSignal(Measurement measurement, RawFile rawFile, RgbBands rgbBands) {
			MetaDataProperties metaProperties = measurement.getMetaProperties();
			String metaValue = metaProperties.getMetaValueNullIfMissing("MaxSignal");
			if (metaValue != null && NiceDataFormat.isNumber(metaValue))
				return new MaxSignal((float) NiceDataFormat.toNumber(metaValue));
			else {
				MaxSignal maxSignal = new MaxSignal(rawFile, rgbBands);
				metaProperties.addProperty("MaxSignal", RtDataFormat.toString(maxSignal.value));
				return maxSignal;
			}
		}
	}


	/**
	 * Combo box of segmentation levels: the workflow root first, then each segmentation list found
	 * under it, shown with the function cell renderer.
	 */
	public static class SegmentationInputField extends BreezeComboBoxInputField {

		public SegmentationInputField() {
			super("Segmentation", "", BreezeInputFieldHelper.Format.OneRow);
			setRenderer(new BreezeTablePanel.FunctionCellRenderer());
		}

		public void init(Workflow workflow) {
			FunctionTreeNode root = workflow.getRoot();
			addItem(root);
			for (SegmentationNodeList node : SegmentationNode.getSegmentationLists(root)) {
				addItem(node);
			}
			// The workflow's segmentation level is used directly as the index, which matches the
			// order added above.
			setSelectedIndex(workflow.getSegmentationLevel());
		}

		public int getSegmentationLevel() {
			return getSelectedIndex();
		}

		/**
		 * A selected segmentation list returns its own nodes. The root returns the descriptor
		 * nodes for segmentation identifier 0 with no id.
		 */
		public List<DescriptorTreeNode> getSelectedNodes(Workflow workflow, boolean removeAllDeactivated) {
			return getSelectedItem() instanceof SegmentationNodeList segList ? segList.getNodes(workflow, removeAllDeactivated)
					: workflow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(0, null), removeAllDeactivated);
		}

		/**
		 * True only when the selected list has exactly one node and that node, or any ancestor up
		 * to and including the root, uses DepthIntervalSegmentation. Selecting the root, or a list
		 * of several nodes, gives false.
		 */
		public boolean shouldOfferMergeIntervalChoice() {
			Object item = getSelectedItem();
			if (item instanceof SegmentationNodeList && ((SegmentationNodeList) item).size() == 1) {
				SegmentationNode node = ((SegmentationNodeList) item).get(0);
				if (node.getFunction() instanceof DepthIntervalSegmentation)
					return true;
				FunctionTreeNode parent = SegmentationNode.getParentNode(node);
				while (parent != null) {
					if (parent.getFunction() instanceof DepthIntervalSegmentation) {
						return true;
					}
					if (parent.isRoot())
						return false;
					parent = SegmentationNode.getParentNode(parent);
				}
			}
			return false;
		}
	}

	/**
	 * Combo box of the nodes in one segmentation list, headed by an "All" entry when the list has
	 * more than one node.
	 */
	public static class SegmentationIdInputField extends BreezeComboBoxInputField {

		public static String Default = "All";
		private Object obj;

		public SegmentationIdInputField() {
			super("", "", BreezeInputFieldHelper.Format.OneRow);
			setRenderer(new BreezeTablePanel.FunctionCellRenderer());
		}

		/**
		 * Returns whether there is a choice to make: true only for a list with more than one node.
		 * Anything that is not a SegmentationNodeList leaves the box empty.
		 */
		public boolean init(Object obj) {
			this.obj = obj;
			removeAllItems();
			if (obj instanceof SegmentationNodeList) {
				SegmentationNodeList segNodes = (SegmentationNodeList) obj;
				if (segNodes.size() > 1)
					addItem(Default);
				for (SegmentationNode node : segNodes) {
					addItem(node);
				}
				return segNodes.size() > 1;
			}
			return false;
		}

		/**
		 * Without a workflow segmentation id the first item is selected. Otherwise the search
		 * starts at index 1, after the "All" entry, and if no uid matches the selection is left
		 * unchanged.
		 */
		public void setDefault(Workflow workflow) {
			String segmentationId = workflow.getSegmentationId();
			if (segmentationId == null)
				setSelectedIndex(0);
			else {
				for (int i = 1; i < getItemCount(); i++) {
					Object obj = getItemAt(i);
					if (obj instanceof SegmentationNode) {
						SegmentationNode segNode = (SegmentationNode) obj;
						if (segNode.getUid().equals(segmentationId)) {
							setSelectedIndex(i);
							return;
						}
					}
				}
			}
		}

		/**
		 * Null when the field is hidden or "All" is selected; otherwise the uid of the selected
		 * node.
		 */
		public String getSegmentationHashId() {
			if (!isVisible())
				return null;
			Object item = getSelectedItem();
			if (item instanceof SegmentationNode) {
				SegmentationNode segNode = (SegmentationNode) item;
				return segNode.getUid();
			}
			return null;
		}

		/**
		 * A selected node gives its uid; "All" gives the uids of every node in the list passed to
		 * init; anything else gives a single empty string.
		 */
		public List<String> getUids() {
			ArrayList<String> list = new ArrayList<>();
			Object item = getSelectedItem();
			if (item instanceof SegmentationNode) {
				SegmentationNode segNode = (SegmentationNode) item;
				list.add(segNode.getUid());
			} else if (obj instanceof SegmentationNodeList) {
				SegmentationNodeList segList = (SegmentationNodeList) obj;
				for (SegmentationNode node : segList) {
					list.add(node.getUid());
				}
			} else
				list.add("");
			return list;
		}
	}


	/**
	 * Writes a YOLO-style training layout: images and labels each under train, val and test, a
	 * coco.names class list and a data.yaml pointing at the image folders.
	 */
	private static class AnnotationExport {

		/**
		 * Writes labels/train/name.txt with one tab-separated line per sample: a class index
		 * followed by the box center x, center y, width and height, each divided by the image
		 * width or height.
		 */
		public static void saveLabels(File folder, String name, RawHeader header, List<Sample> samples, CategoryFactor factor) {
			File trainFolder = new File(new File(folder, "labels"), "train");
			trainFolder.mkdirs();
			File annotationFile = new File(trainFolder, name + ".txt");

			// The label file is overwritten, so exporting again into the same folder replaces the
			// earlier lines.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(annotationFile))) {
				// The image width is the pixel width and the image height is the frame count,
				// taken from the raw header of the measurement.
				int width = header.pixelWidth().value;
				int height = header.frameCount().value;

				for (Sample sample : samples) {
					Shape path = sample.getSamplePath().getOrCreateGeneralPath();
					Rectangle bounds = path.getBounds();
					Float value = sample.getSampleValues().getValue(factor);
					// The class index is the sample's value for the factor cut to an int, or 0
					// when there is none. Example: a box at x=10 with width 20 in a 100-pixel-wide
					// image gives center 0.2 and width 0.2.
					int index = value != null ? value.intValue() : 0;
					// normalized box center and size
					writer.write(index + "\t" + RtDataFormat.toString((bounds.x + bounds.width / 2f) / width) + "\t"
							+ RtDataFormat.toString((bounds.y + bounds.height / 2f) / height) + "\t"
							+ RtDataFormat.toString((float) bounds.width / width) + "\t"
							+ RtDataFormat.toString((float) bounds.height / height));
					writer.newLine();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Copies every picked label and image from train into the named split. The val pass
		 * deletes nothing, so the test pass samples the train folders as they still are and then
		 * removes its picks from train.
		 */
		public static void copyToFolder(File folder, String name, int number, boolean delete) {
			BreezeProgressImpl pManager = BreezeProgressImpl.createEmpty();
			File labelsFolder = new File(folder, "labels");
			copyFiles(pManager, new File(labelsFolder, "train"), new File(labelsFolder, name), number, delete);
			File imagesFolder = new File(folder, "images");
			copyFiles(pManager, new File(imagesFolder, "train"), new File(imagesFolder, name), number, delete);
		}

		/**
		 * Picks about number files spread evenly over the listing. Example: 12 files with number 5
		 * give a step of 2.4, so positions 0, 2.4, 4.8, 7.2 and 9.6 pick files 0, 2, 4, 7 and 9.
		 * An empty folder picks nothing, and a number of 0 makes the step infinite, so only file 0
		 * is picked.
		 */
		private static void copyFiles(BreezeProgress pManager, File from, File to, int number, boolean delete) {
			File[] files = from.listFiles();
			ArrayList<File> filesToCopy = new ArrayList<>();
			double stepSize = (double) files.length / (double) number;

			for (double i = 0; i < files.length; i += stepSize) {
				filesToCopy.add(files[(int) i]);
			}
			FileHelper.copyFiles(pManager, filesToCopy, to);

			if (delete) {
				for (File file : filesToCopy) {
					file.delete();
				}
			}
		}

		/**
		 * One class name per line, in the factor's class order, so a class's position matches the
		 * index written in the labels; no newline follows the last name.
		 */
		public static void saveCocoNames(File folder, CategoryFactor factor) {
			List<CatClass> allClasses = factor.getAllClasses();
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(folder, "coco.names")))) {

				for (int i = 0; i < allClasses.size(); i++) {
					if (i > 0)
						writer.newLine();
					String name = allClasses.get(i).getName();
					writer.write(name);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Dumps a YamlSetup to data.yaml in the export folder. An IOException is printed and the
		 * export carries on without the file.
		 */
		public static void saveYaml(File folder, CategoryFactor factor) {
			try (FileWriter writer = new FileWriter(new File(folder, "data.yaml"))) {
				DumperOptions options = new DumperOptions();
				Representer representer = new Representer(options);
				// Tagging the class as a plain map keeps a Java class tag out of the YAML, so only
				// the fields are written.
				representer.addClassTag(YamlSetup.class, Tag.MAP);
				Yaml yaml = new Yaml(representer, options);
				yaml.dump(new YamlSetup(folder, factor), writer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Content of data.yaml: the absolute export folder, the three image folders relative to
		 * it, the class count and the class names in factor order.
		 */
		@Data
		private static class YamlSetup {

			public YamlSetup(File folder, CategoryFactor factor) {
				this.path = folder.getAbsolutePath();
				this.train = "images/train";
				this.val = "images/val";
				this.test = "images/test";
				List<CatClass> allClasses = factor.getAllClasses();
				this.nc = allClasses.size();
				this.names = allClasses.stream().map(CatClass::getName).collect(Collectors.toList());
			}

			public String path;
			public String train;
			public String val;
			public String test;
			public int nc;
			public List<String> names;
		}
	}
}
