/*
 * Exports the segmented samples of the selected measurements from a two-step Swing wizard. The
 * output can be ENVI or HySpex raw-plus-header files, MATLAB files, PNG images or a YOLO training
 * set. The constructor builds a folder-chooser step and a settings step and wires listeners that
 * show or hide options as the segmentation level and format change. finishWizard runs
 * ExportSegmentations.perform in a cancellable progress dialog. perform first plans one
 * ExportOutput per measurement or sample, asks once before overwriting, then calls saveSample.
 * saveSample crops and masks frames, optionally corrects them with dark and white references
 * through RtFramePredictor, and writes the files; AnnotationExport then adds the YOLO labels,
 * splits and class lists.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Rectangle;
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
import lombok.Getter;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import se.telsatia.breeze.backend.measure.writers.FileImageWriter;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.QgisLauncher;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.MergedSample;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.mat.MatExport;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHeaderHelper;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;

/**
 * Wizard panel whose step 0 picks the target folder and step 1 holds the export settings; the
 * combo boxes and check boxes below are read by finishWizard when the user presses Finish.
 */
public class PPExportSegmentation extends AbstractWizardPanel.AbstractExportWizard {
   @Getter private final FileChooserPanel fileSelectionPanel;
   private final SegmentationInputField segmentationComboBox = new SegmentationInputField();
   private final WizardComponents.ExportInputField<OutputFormat> formatInputField =
         new WizardComponents.ExportInputField<>("File format");
   private final WizardComponents.ExportInputField<RtFramePredictor.ReferenceConvertTo> typeInputField =
         new WizardComponents.ExportInputField<>("Spectral data");
   private final WizardComponents.ExportInputField<CategoryFactor> categoryComboBox =
         new WizardComponents.ExportInputField<>("Category");
   private final BreezeLabel objectProcessingLabel = new BreezeLabel(
         "Objects identified by the segmentation can be exported as separate files, or per measurement image:");
   private final WizardComponents.ExportOptionCheckBox keepOriginalSizeCheckBox =
         new WizardComponents.KeepOriginalSizeCheckBox();
   private final WizardComponents.ExportOptionCheckBox mergeSamplesCheckBox =
         new WizardComponents.MergeSamplesCheckBox();
   private final WizardComponents.ExportOptionCheckBox createFoldersCheckBox =
         new WizardComponents.CreateFoldersCheckBox();
   private final WizardComponents.ExportOptionCheckBox openInEvinceCheckBox =
         new WizardComponents.OpenInEvinceCheckBox();
   private final WizardComponents.ExportOptionCheckBox openInQgisCheckBox = new WizardComponents.OpenInQgisCheckBox();
   private final WizardComponents.OpenInExplorerCheckBox openExplorerCheckBox =
         new WizardComponents.OpenInExplorerCheckBox();
   /**
    * Number of images that AnnotationExport copies into the val split and moves into the test
    * split; it is shown only for the YOLO annotation format.
    */
   private final BreezeInputField yoloTestNumberInputField =
         new BreezeInputField.Number("Test images", 5.0, "");
   /**
    * Measurements taken from the main panel's selection when the wizard opens; this is the list
    * that finishWizard exports.
    */
   private final List<Measurement> selectedMeasurements;
   /**
    * Decides which spectral conversions updateTypes offers; it stays false when nothing is
    * selected or the first measurement has no references.
    */
   private boolean hasReferences = false;

   /**
    * Builds both wizard steps and registers them through setLists at the end, after all options
    * have been added to the settings panel.
    */
   public PPExportSegmentation(final EntryMainPanel mainPanel, final String pageName, final Object entry) {
      super(mainPanel, mainPanel.getPageType(), pageName, entry);
      fileSelectionPanel = new FileChooserPanel(this, "Select folder to Export into and press Next", false);
      fileSelectionPanel.setMultiSelectionEnabled(false);
      fileSelectionPanel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // The default target is an "Export" folder under the entry's folder, created here so that
      // the chooser can open inside it.
      File dir = new File(((Entry) entry).getFolder(), "Export");
      dir.mkdirs();
      fileSelectionPanel.setCurrentDirectory(dir);
      viewClassList.add(new ViewClass("Export file", "Select folder to export into", fileSelectionPanel));
      PPDescriptionPanel exportDetailsPanel =
            new PPDescriptionPanel("Settings for export spectral pixel data. Press Finish to complete export");
      Workflow workflow = Workflow.getWorkflow(entry);
      selectedMeasurements = Measurement.getMeasurements(mainPanel.getSelectedEntries());
      // Only the first selected measurement is inspected, both for references and for the HySpex
      // radiance option offered in updateTypes.
      Measurement selectedMeasurement = selectedMeasurements.isEmpty() ? null : selectedMeasurements.getFirst();
      if (selectedMeasurement != null) {
         hasReferences = selectedMeasurement.hasReferences();
      }
      segmentationComboBox.setLabelWidth(120);
      // Index 0 of the segmentation combo is the workflow root, so the per-object options (merge,
      // keep original size) are shown only when a real segmentation level above 0 is chosen.
      segmentationComboBox.setChangedListener(change -> {
         boolean b = segmentationComboBox.getSegmentationLevel() > 0;
         objectProcessingLabel.setVisible(b);
         mergeSamplesCheckBox.setVisible(b);
         keepOriginalSizeCheckBox.setVisible(b);
      });
      // init fills the items and triggers a selection, so the listener registered above runs once
      // with the workflow's stored level.
      segmentationComboBox.init(workflow);
      exportDetailsPanel.addOption(segmentationComboBox);
      exportDetailsPanel.addOption(objectProcessingLabel);
      exportDetailsPanel.addOptionIndent(mergeSamplesCheckBox);
      exportDetailsPanel.addOptionIndent(keepOriginalSizeCheckBox);
      exportDetailsPanel.addSeparator("Output file options");
      formatInputField.addItem(OutputFormat.Envi);
      formatInputField.addItem(OutputFormat.HySpex);
      formatInputField.addItem(OutputFormat.Matlab);
      formatInputField.addItem(OutputFormat.Image);
      formatInputField.addItem(OutputFormat.YoloAnnotation);
      // Changing the format shows its usage note and rebuilds the spectral data choices for the
      // newly selected format.
      formatInputField.setChangedListener(outputFormat -> {
         formatInputField.setUsage(outputFormat.getUsage());
         formatInputField.reformat();
         updateTypes(outputFormat, selectedMeasurement);
      });
      exportDetailsPanel.addOption(formatInputField);
      typeInputField.getComboBox().setName("exportType");
      // Fills the spectral data choices once for the format selected at construction time, before
      // any change event has fired.
      updateTypes(formatInputField.getSelectedItem(), selectedMeasurement);
      for (CategoryFactor classFactor : workflow.getCategoryFactors()) {
         categoryComboBox.addItem(classFactor);
      }
      // The category combo is hidden at first and is only relevant for YOLO labels, where it
      // supplies the class ids.
      categoryComboBox.setVisible(false);
      exportDetailsPanel.addOption(categoryComboBox);
      yoloTestNumberInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
      yoloTestNumberInputField.setLabelWidth(120);
      exportDetailsPanel.addOption(yoloTestNumberInputField);
      // Shows the category combo only while YOLO annotation is the chosen format.
      formatInputField.setChangedListener(
            outputFormat -> categoryComboBox.setVisible(OutputFormat.YoloAnnotation.equals(formatInputField.getValue())));
      exportDetailsPanel.addOption(typeInputField);
      exportDetailsPanel.addOptionIndent(createFoldersCheckBox);
      exportDetailsPanel.addOptionIndent(openInEvinceCheckBox);
      exportDetailsPanel.addOptionIndent(openInQgisCheckBox);
      exportDetailsPanel.addOptionIndent(openExplorerCheckBox);
      exportDetailsPanel.addBottomOption(
            new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note, ((Entry) entry).formatNumberGroupsAndMeasurements()
                  + " will be exported"));
      viewClassList.add(new ViewClass("Settings", "Settings for export", exportDetailsPanel));
      // Selects Envi as the starting format before the steps are handed to the wizard.
      formatInputField.selectAndRemember(OutputFormat.Envi);
      setLists(viewClassList);
   }

   /**
    * Rebuilds the spectral data choices for a format. Image-only formats get one fixed entry:
    * Reflectance with references, None without. Other formats get None for Envi/HySpex or when
    * references are missing, Radiance for HySpex measurements, and Reflectance and Absorbance when
    * references exist, with Absorbance preselected for Matlab. For example, Matlab on a non-HySpex
    * measurement with references offers Reflectance and Absorbance, with Absorbance selected.
    */
   private void updateTypes(final OutputFormat outputFormat, final Measurement selectedMeasurement) {
      typeInputField.removeAllItems();
      if (outputFormat.isImageOnly()) {
         typeInputField.addItem(hasReferences ?
                                      RtFramePredictor.ReferenceConvertTo.Reflectance :
                                      RtFramePredictor.ReferenceConvertTo.None);
      } else {
         if (outputFormat.isEnviFormat() || !hasReferences) {
            typeInputField.addItem(RtFramePredictor.ReferenceConvertTo.None);
         }
         if (selectedMeasurement != null && selectedMeasurement.isHySpex()) {
            typeInputField.addItem(RtFramePredictor.ReferenceConvertTo.Radiance);
         }
         if (hasReferences) {
            typeInputField.addItem(RtFramePredictor.ReferenceConvertTo.Reflectance);
            typeInputField.addItem(RtFramePredictor.ReferenceConvertTo.Absorbance);
            if (outputFormat.equals(OutputFormat.Matlab)) {
               typeInputField.setSelectedItem(RtFramePredictor.ReferenceConvertTo.Absorbance);
            }
         }
      }
      // The choice is hidden for image-only formats and HySpex, but finishWizard still reads the
      // selected item, so the entries added above still decide the conversion.
      typeInputField.setVisible(!outputFormat.isImageOnly() && !outputFormat.equals(OutputFormat.HySpex));
      // YOLO output has a fixed folder layout, so it hides the per-output folder and Evince
      // options and shows the test image count instead.
      boolean isYoloAnnotation = outputFormat.equals(OutputFormat.YoloAnnotation);
      createFoldersCheckBox.setVisible(!isYoloAnnotation);
      openInEvinceCheckBox.setVisible(!isYoloAnnotation);
      yoloTestNumberInputField.setVisible(isYoloAnnotation);
   }

   /**
    * On entering step 1 the explorer option is given the folder chosen in step 0, so it can open
    * that folder after the export.
    */
   @Override
   public void enterStep(final int stepNo) {
      super.enterStep(stepNo);
      if (stepNo == 1) {
         openExplorerCheckBox.setFolder(fileSelectionPanel.approveSelectionAndGetSelectedFolder());
      }
   }

   /**
    * Does nothing when no folder is selected. Otherwise the export runs as a progress action:
    * runAction writes the files and then stores the option states, and onFinish opens Evince or
    * the file explorer afterwards.
    */
   @Override
   protected void finishWizard() {
      final File exportFolder = fileSelectionPanel.approveSelectionAndGetSelectedFolder();
      if (exportFolder != null) {
         BreezeProgressDialog.startProgressWithCancel(this.getFrame(), new AbstractWizardPanel.WizardProgressAction(
               this) {
            // Shared between runAction and onFinish; it stays null if runAction ends before
            // perform returns, and onFinish checks for that before starting Evince.
            private List<File> fileOrFolders;

            @Override
            public void onFinish() {
               if (openInEvinceCheckBox.isVisibleAndSelected() && fileOrFolders != null) {
                  EvinceHelper.startEvince(fileOrFolders, null);
               }
               if (openExplorerCheckBox.isVisibleAndSelected()) {
                  FileHelper.openExplorerOnPath(exportFolder);
               }
            }

            @Override
            public void runAction() {
               setInfoText("Exporting segmentations");
               // The same conversion setting is used both for the saturation override and as the
               // conversion requested from perform.
               final RtFramePredictor.ReferenceConvertTo useSetting = typeInputField.getSelectedItem();
               fileOrFolders = new ExportSegmentations(exportFolder,
                                                       SaturationRtModule.SaturationSettings.withValue(useSetting))
                     .perform(getProgressManager(),
                              selectedMeasurements,
                              formatInputField.getSelectedItem(),
                              OutputData.Pixels,
                              useSetting,
                              segmentationComboBox.getSelectedIndex(),
                              categoryComboBox.getSelectedItem(),
                              yoloTestNumberInputField.getNumberInt(),
                              keepOriginalSizeCheckBox.isSelected(),
                              mergeSamplesCheckBox.isSelected(),
                              createFoldersCheckBox.isVisibleAndSelected());
               // QGIS is given only the raw and img files found among the exported files and
               // folders.
               if (openInQgisCheckBox.isVisibleAndSelected()) {
                  QgisLauncher.builder()
                              .build()
                              .openNewProjectWithLayers(FileHelper.listRawAndImgFiles(fileOrFolders));
               }
               // The choices are remembered only after perform returns; an aborted overwrite
               // confirmation throws before this point, so nothing is stored then.
               formatInputField.remember();
               keepOriginalSizeCheckBox.store();
               mergeSamplesCheckBox.store();
               createFoldersCheckBox.store();
               openInEvinceCheckBox.store();
               openInQgisCheckBox.store();
               openExplorerCheckBox.store();
            }
         }, "Export spectral pixel data");
      }
   }

   /**
    * Registry entry for this export: it supplies the display name and description and creates the
    * wizard for the given main panel, page name and entry.
    */
   public static class Info extends PPInfo.PPExportInfo {
      @Override
      public String getName() {
         return "Spectral pixel data";
      }

      @Override
      public String getDescription() {
         return "Hypercube from selected sample segmentation in (raw, radiance, reflectance, absorbance), mat or " +
               "image format";
      }

      @Override
      public BreezeMainPanel createWizard(final EntryMainPanel mainPanel,
                                                final String pageName,
                                                final Object entry) {
         return new PPExportSegmentation(mainPanel, pageName, entry);
      }
   }

   /**
    * Output file formats. The extension text is used only in toString; the real file extensions
    * come from the conversion setting in getOutput and from saveSample. EnviClassificationImage is
    * not offered by this wizard, but createExtra handles it.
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

      @Override
      public String toString() {
         // Label such as the name run through StringHelper.formatLabel followed by the extension
         // in parentheses, for example the Matlab entry ends in "(.mat)".
         return StringHelper.formatLabel(name()) + " (." + extension + ")";
      }

      /**
       * Only Matlab carries a usage note; every other format returns an empty string, which leaves
       * the note blank.
       */
      public String getUsage() {
         if (this.equals(Matlab))
            return "Note. Data will be converted to reflectance or absorbance when using dark and white references";
         return "";
      }

      /**
       * An XML metadata file is written beside the data for every format that is not image-only.
       */
      public boolean writeXml() {
         return !isImageOnly();
      }

      /**
       * Envi and HySpex both produce a raw file plus .hdr header through writeRawAndHeader.
       */
      public boolean isEnviFormat() {
         return this.equals(Envi) || this.equals(HySpex);
      }

      /**
       * Image and YoloAnnotation produce only PNG files; saveSample returns the PNG for them.
       */
      private boolean isImageOnly() {
         return this.equals(Image) || this.equals(YoloAnnotation);
      }
   }

   /**
    * Chooses what createMaskFrames writes into masked pixels: Pixels copies the spectral values,
    * while Sample writes the sample mask value into band 0. The wizard always passes Pixels.
    */
   public enum OutputData {
      Pixels("Pixel predictions"),
      Sample("Object descriptor");
      private final String name;

      OutputData(final String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /**
    * Plans and writes the export files. Subclasses can override getRawFile, isSegmentation,
    * getAnalyseInfo, getOutput and saveSample to change where data comes from and how outputs are
    * named.
    */
   public static class ExportSegmentations {
      protected final File exportFolder;
      /**
       * Saturation override handed to predictFrameStacks and to the data ignore value calculation;
       * when it is null, the predictor falls back to the workflow's own saturation settings.
       */
      private final SaturationRtModule.SaturationSettings saturationSettings;

      public ExportSegmentations(final File exportFolder) {
         this(exportFolder, null);
      }

      public ExportSegmentations(
            final File exportFolder,
            final SaturationRtModule.SaturationSettings saturationSettings) {
         this.exportFolder = exportFolder;
         this.saturationSettings = saturationSettings;
         // The export folder is created up front, so later calls can place files or subfolders in
         // it directly.
         exportFolder.mkdirs();
      }

      /**
       * Runs the whole export and returns the file or folder of each written output. All outputs
       * are planned before anything is written, so that a single overwrite confirmation covers the
       * whole run.
       */
      public final List<File> perform(
            final BreezeProgress progress,
            final List<Measurement> measurements,
            final OutputFormat outputFormat,
            final OutputData outputData,
            final RtFramePredictor.ReferenceConvertTo useSetting,
            final int segmentationLevel,
            final CategoryFactor categoryFactor,
            final int yoloTestNumber,
            final boolean keepOriginalFrame,
            final boolean mergeSamples,
            final boolean arrangeInFolders) {
         final ArrayList<ExportOutput> exportOutputs =
               getExportOutputs(outputFormat, useSetting, mergeSamples, arrangeInFolders, measurements,
                                segmentationLevel);
         // Only the first planned output whose file already exists is needed; it just triggers the
         // dialog.
         ExportOutput confirmFirstExisting = null;
         for (final ExportOutput exportOutput : exportOutputs) {
            if (exportOutput.exits()) {
               confirmFirstExisting = exportOutput;
               break;
            }
         }
         if (confirmFirstExisting != null) {
            // Declining throws a ToasterMessageException, which aborts the export before any file
            // is written or deleted.
            if (!BreezeOptionDialog.showDialogAndWait(BreezeFrame.getInstance(),
                                                        AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION.createConfig()
                                                              .setColor(BreezeType.Project.getColor())
                                                              .setTitle("File exists")
                                                              .setText("One or more files with the same name already " +
                                                                             "exist in the export folder.\n\nDo you " +
                                                                             "want to overwrite them?")))
               throw new ToastHandler.ToasterMessageException("Export aborted", Toast.IconType.Info);
         }
         final List<File> fileOrFolders = new ArrayList<>();
         int stepGroup = progress.setGroupMaximumAndReset(measurements.size());
         for (final ExportOutput exportOutput : exportOutputs) {
            // A cancelled progress stops the loop and returns only the outputs written so far.
            if (progress.isAborted()) {
               return fileOrFolders;
            }
            // With per-output folders, any existing folder of the same name is deleted and
            // recreated, so stale files from an earlier export do not remain.
            if (arrangeInFolders) {
               exportOutput.deleteAndMkdirs();
            }
            final Measurement measurement = exportOutput.measurement();
            progress.setInfoText("Exporting segmentations from measurement: " + measurement.getName());
            final RawFile rawFile = getRawFile(measurement);
            // Measurements without a raw file are logged and skipped, but they still advance the
            // progress.
            if (rawFile == null) {
               Logg.info("Skipping export of measurement without spectral data raw file: " + measurement.getName());
            } else {
               final File fileOrFolder = saveSample(progress, rawFile, exportOutput, outputFormat, outputData,
                                                    useSetting,
                                                    keepOriginalFrame);
               fileOrFolders.add(fileOrFolder);
               // For YOLO, the label file takes the image's base name and lists every sample at
               // the chosen level, because the image itself is the whole root sample.
               if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
                  final SampleSegmentationColumn samples = measurement.getSamples(segmentationLevel);
                  AnnotationExport.saveLabels(exportFolder, FileHelper.getFileName(fileOrFolder),
                                              rawFile.header(),
                                              samples, categoryFactor);
               }
            }
            progress.incStepGroup(stepGroup);
         }
         // The val split is copied while train is still complete; the test split is then moved out
         // of train, so the test images are no longer used for training.
         if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
            AnnotationExport.copyToFolder(exportFolder, "val", yoloTestNumber, false);
            AnnotationExport.copyToFolder(exportFolder, "test", yoloTestNumber, true);
            // The class list files are written only when a category factor was chosen.
            if (categoryFactor != null) {
               AnnotationExport.saveCocoNames(exportFolder, categoryFactor);
               AnnotationExport.saveYaml(exportFolder, categoryFactor);
            }
         }
         return fileOrFolders;
      }

      /**
       * Plans the outputs. YOLO gives one output per measurement for the root sample; merging
       * gives one output with all samples merged; otherwise there is one output per sample.
       * multipleSamples is true when the level has more than one sample, and it makes
       * getExportName add the sample index. A level with no samples and no merging gives no
       * outputs for that measurement.
       */
      public ArrayList<ExportOutput> getExportOutputs(
            final OutputFormat outputFormat,
            final RtFramePredictor.ReferenceConvertTo useSetting,
            final boolean mergeSamples,
            final boolean arrangeInFolders,
            final List<Measurement> measurements,
            final int segmentationLevel) {
         final ArrayList<ExportOutput> exportOutputs = new ArrayList<>();
         for (final Measurement measurement : measurements) {
            final SampleSegmentationColumn samples = measurement.getSamples(segmentationLevel);
            if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
               final Sample rootSample = measurement.getRootSample();
               exportOutputs.add(getOutput(measurement, rootSample, outputFormat, useSetting,
                                           samples.size() > 1, arrangeInFolders));
            } else if (mergeSamples) {
               final Sample mergedSamples = new MergedSample(samples);
               exportOutputs.add(getOutput(measurement, mergedSamples, outputFormat, useSetting, samples.size() > 1,
                                           arrangeInFolders));
            } else {
               for (final Sample sample : samples) {
                  exportOutputs.add(getOutput(measurement, sample, outputFormat, useSetting, samples.size() > 1,
                                              arrangeInFolders));
               }
            }
         }
         return exportOutputs;
      }

      /**
       * Hook supplying the spectral data; the result may be null, which perform treats as "skip
       * this measurement".
       */
      protected RawFile getRawFile(final Measurement measurement) {
         return measurement.rawFile();
      }

      /**
       * One planned output: the target folder, base name and extension, plus the measurement and
       * sample to export.
       */
      public static final record ExportOutput(
            File folder, String name, String ext, Measurement measurement, Sample sample) {
         /**
          * Removes the folder recursively and recreates it; an IOException is rethrown unchecked
          * and stops the export.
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
          * For example, folder Export, name M1 and ext img give Export/M1.img.
          */
         public File file() {
            return new File(folder, name + "." + ext);
         }

         /**
          * Tests whether the data file already exists; perform uses it for the overwrite
          * confirmation.
          */
         public boolean exits() {
            return file().exists();
         }
      }

      /**
       * Returns true here, so outputs get the conversion suffix and the conversion's extension; a
       * subclass returning false gets "img", or "mat" for Matlab.
       */
      protected boolean isSegmentation() {
         return true;
      }

      /**
       * Chooses the folder, name and extension of one output. YOLO images go to
       * exportFolder/images/train, per-output folders go to exportFolder/name, and everything else
       * goes to exportFolder itself.
       */
      protected ExportOutput getOutput(
            final Measurement measurement,
            final Sample sample,
            final OutputFormat outputFormat,
            final RtFramePredictor.ReferenceConvertTo useSetting,
            final boolean multipleSamples,
            final boolean arrangeInFolders) {
         String name = getExportName(measurement, sample, multipleSamples, getAnalyseInfo(outputFormat));
         File folder = exportFolder;
         if (outputFormat.equals(OutputFormat.YoloAnnotation)) {
            folder = new File(new File(exportFolder, "images"), "train");
         } else if (arrangeInFolders) {
            folder = new File(exportFolder, name);
         }
         String ext = "img";
         if (isSegmentation()) {
            // For any conversion other than None, "_" plus the conversion prefix is added to the
            // name once, and not added again when the name already ends with it.
            if (!useSetting.equals(RtFramePredictor.ReferenceConvertTo.None)) {
               final String suffix = "_" + useSetting.getPrefix();
               if (!name.endsWith(suffix)) {
                  name += suffix;
               }
            }
            ext = useSetting.getExt(outputFormat);
         } else if (outputFormat.equals(OutputFormat.Matlab)) {
            ext = "mat";
         }
         return new ExportOutput(folder, name, ext, measurement, sample);
      }

      /**
       * Hook whose text is appended to export names; it is empty here, so names carry no extra
       * part.
       */
      protected String getAnalyseInfo(final OutputFormat outputFormat) {
         return "";
      }

      /**
       * Crops the sample's bounding box out of every frame and masks it, writes XML metadata, then
       * writes the data. With references, the frames are converted through the predictor; without
       * them, the masked frames are written as they are. A PNG preview is written in both cases.
       * The method returns the folder, the .mat file for Matlab, or the PNG for image-only
       * formats.
       */
      protected File saveSample(final BreezeProgress progress,
                                final RawFile rawFile,
                                final ExportOutput exportOutput,
                                final OutputFormat outputFormat,
                                final OutputData outputData,
                                final RtFramePredictor.ReferenceConvertTo useSetting,
                                final boolean keepOriginalFrame) {
         final File folder = exportOutput.folder();
         final String name = exportOutput.name();
         final String ext = exportOutput.ext();
         final Measurement measurement = exportOutput.measurement();
         final Sample sample = exportOutput.sample();
         final Workflow workflow = measurement.getWorkflow();
         File file = null;
         final RawHeader header = rawFile.header();
         final RtFramePredictor.ReferenceConvertTo textDataFormat = header.getDataFormat();
         final RgbBands rgb = header.rgbBands();
         final BandNames bandNames = header.bandNames();
         final Description description = new Description(header.getDescription());
         // The "Data format" entry is replaced when a conversion is requested or when the header
         // has no format; a None export of data that already has a format keeps the original
         // entry.
         if (!useSetting.equals(RtFramePredictor.ReferenceConvertTo.None) ||
               textDataFormat.equals(RtFramePredictor.ReferenceConvertTo.None))
            description.set("Data format", useSetting.toString());
         description.remove("Image option");
         MaxSignal maxSignal = getMaxSignal(measurement, rawFile, rgb);
         file = folder;
         // The sample's path bounds set the crop; the mask then decides which pixels inside those
         // bounds keep their values.
         final Rectangle rectangle = sample.getPath().getOrCreateGeneralPath().getBounds();
         SampleImageMask sampleImageMask = new SampleImageMask(sample, rectangle);
         // A band index of -1 keeps all bands in the masked frames.
         final List<RawFrame> maskFrames = createMaskFrames(rawFile, rectangle, sampleImageMask, -1, outputData,
                                                            keepOriginalFrame);
         // Precondition: masking must give at least one frame, because the frame count, band count
         // and width are all read from this first frame.
         RawFrame first = maskFrames.getFirst();
         if (outputFormat.writeXml()) {
            final MetaDataProperties properties = new MetaDataProperties();
            properties.addProperty("Frames", maskFrames.size());
            // Rows are the bands and columns are the pixels per line, so "Wavelength" records the
            // band count.
            properties.addProperty("Wavelength", first.getRows().value);
            properties.addProperty("PixelsPerLine", first.getColumns().value);
            properties.addProperty("MaxSignal", maxSignal.value);
            properties.addProperty("ConvertedTo", useSetting.name());
            final MetaDataProperties metaSample = measurement.getMetaProperties();
            // The field of view is added only when the measurement metadata has a Resolution, and
            // it is computed from that resolution and the cropped width.
            final Double resolution = metaSample.getMetaNumberNullIfMissing("Resolution");
            if (resolution != null) {
               final FieldOfView fieldOfView =
                     new FieldOfView(new Resolution(resolution.floatValue()), first.columns);
               properties.addProperty("FieldOfView", fieldOfView.value);
            }
            for (final String key : new String[] {
                  "Resolution",
                  "Speed",
                  "MaxSaturatedBand",
                  "Version",
                  "FrameRate",
                  "IntegrationTime",
                  "CameraName",
                  "Type",
                  "RgbBands"
            }) {
               properties.addPropertyIfExist(key, metaSample);
            }
            writeXml(folder, name, properties);
         }
         final File pngFile = new File(folder, name + ".png");
         // Derived from the saturation settings, the conversion and the max signal, and passed to
         // every header written below.
         final float dataIgnoreValue =
               SaturationRtModule.SaturationSettings.getDataIgnoreValue(saturationSettings, useSetting,
                                                                          maxSignal);
         // Geo values in the header are shifted by the crop origin unless the full frame is kept.
         final ExtraHeaderValues extra = createExtra(measurement, null, outputFormat, rectangle, keepOriginalFrame);
         if (measurement.hasReferences()) {
            final List<RawFrame> darkReferenceFrames = measurement.darkReference().readFrames();
            final Rectangle bounds =
                  new Rectangle(rectangle.x, 0, rectangle.width, darkReferenceFrames.size());
            final List<RawFrame> maskDarks = createMaskFrames(darkReferenceFrames, bounds, null, -1,
                                                              outputData,
                                                              keepOriginalFrame);
            final List<RawFrame> darkReferenceAfterFrames = measurement.darkReferenceAfter().readFrames();
            final List<RawFrame> maskDarkAfter = createMaskFrames(darkReferenceAfterFrames,
                                                                  new Rectangle(rectangle.x, 0,
                                                                                rectangle.width,
                                                                                darkReferenceAfterFrames.size()),
                                                                  null, -1, outputData,
                                                                  keepOriginalFrame);
            final List<RawFrame> darkReferenceWrFrames = measurement.darkReferenceWr().readFrames();
            final List<RawFrame> maskDarkWr = createMaskFrames(darkReferenceWrFrames,
                                                               new Rectangle(rectangle.x, 0,
                                                                             rectangle.width,
                                                                             darkReferenceWrFrames.size()),
                                                               null, -1, outputData,
                                                               keepOriginalFrame);
            final SpectralReference.WhiteReference whiteReference =
                  measurement.whiteReference();
            final List<RawFrame> whiteReferenceFrames = whiteReference.readFrames();
            final Rectangle whiteRefRectangle =
                  new Rectangle(rectangle.x, 0, rectangle.width, whiteReferenceFrames.size());
            final List<RawFrame> maskWhite = createMaskFrames(whiteReferenceFrames,
                                                              whiteRefRectangle, null, -1,
                                                              outputData,
                                                              keepOriginalFrame);
            // With no white reference frames, only dark correction is requested.
            RtFramePredictor.ReferenceUsage u = whiteReferenceFrames.isEmpty() ?
                  RtFramePredictor.ReferenceUsage.OnlyDark :
                  RtFramePredictor.ReferenceUsage.KeepReflectance;
            RtFramePredictor.RefSettings settings =
                  measurement.getRefSettings(null, u);
            // None, Reflectance and image-only output all keep reflectance. Radiance is set
            // explicitly, and Absorbance leaves whatever conversion getRefSettings returned.
            boolean keepReflectance =
                  useSetting.equals(RtFramePredictor.ReferenceConvertTo.None) ||
                        useSetting.equals(RtFramePredictor.ReferenceConvertTo.Reflectance) ||
                        outputFormat.isImageOnly();
            if (useSetting.equals(RtFramePredictor.ReferenceConvertTo.Radiance))
               settings.convertTo = RtFramePredictor.ReferenceConvertTo.Radiance;
            else if (keepReflectance)
               settings.convertTo = RtFramePredictor.ReferenceConvertTo.Reflectance;
            // The predictor settings get the dark reference crop rectangle.
            settings.bounds = bounds;
            RtFrameStackList predictedFrames =
                  predictFrameStacks(progress, workflow, maskFrames, maskDarks, maskDarkAfter, maskDarkWr,
                                     maskWhite, whiteReference, maxSignal, settings, saturationSettings,
                                     measurement);
            // The list to write is reflectance-or-raw when reflectance is kept, and
            // reference-or-raw otherwise.
            final RtFrameStackList.RealtimeFrameList rtFrameList = keepReflectance ?
                  predictedFrames.getReflectanceOrRawFrameList() :
                  predictedFrames.getReferenceOrRawFrameList();
            if (outputFormat.isEnviFormat()) {
               // Without a conversion the raw masked frames are written, together with darkref_
               // and whiteref_ files cropped the same way; the white file also carries the
               // reference target. Converted data is written as 4-byte floats from the predictor.
               if (useSetting.equals(RtFramePredictor.ReferenceConvertTo.None)) {
                  writeRawAndHeader(rawFile, sample, sampleImageMask.getBounds(), folder,
                                    name, ext, bandNames, maskFrames, null, description,
                                    extra, null, null, dataIgnoreValue);
                  if (!maskDarks.isEmpty()) {
                     writeRawAndHeader(rawFile, sample, bounds, folder, "darkref_" + name, ext,
                                       bandNames, maskDarks, null, description, null, null,
                                       null, dataIgnoreValue);
                  }
                  if (!maskWhite.isEmpty())
                     writeRawAndHeader(rawFile, sample, whiteRefRectangle, folder,
                                       "whiteref_" + name, ext, bandNames,
                                       maskWhite, null, description, null,
                                       whiteReference.getReferenceTarget(), null,
                                       dataIgnoreValue);
               } else
                  writeRawAndHeader(rawFile, sample, sampleImageMask.getBounds(), folder, name,
                                    ext, bandNames,
                                    rtFrameList, DataSize.FLOAT_4,
                                    description, extra, null, null, dataIgnoreValue);
            } else if (outputFormat.equals(OutputFormat.Matlab)) {
               file = new File(folder, name + "." + ext);
               new MatExport(file).export(progress, rtFrameList, name);
            }
            // The PNG preview is drawn from the predicted stacks using the visualization max
            // signal, not the measured one.
            new FileImageWriter(first.columns,
                                rgb,
                                MaxSignal.ForVisualization,
                                workflow.getHistogramSettings())
                  .write(pngFile, predictedFrames);
         } else {
            // Without references there is no conversion step: the masked frames go out unchanged,
            // and the PNG uses the measured max signal.
            if (outputFormat.isEnviFormat()) {
               writeRawAndHeader(rawFile, sample, sampleImageMask.getBounds(), folder,
                                 name, ext, bandNames, maskFrames, null, description,
                                 extra, null, null, dataIgnoreValue);
            } else if (outputFormat.equals(OutputFormat.Matlab)) {
               file = new File(folder, name + "." + ext);
               new MatExport(file).export(progress, maskFrames, name);
            }
            new FileImageWriter(first.columns, rgb, maxSignal, workflow.getHistogramSettings())
                  .write(pngFile, maskFrames);
         }
         if (outputFormat.equals(OutputFormat.Matlab))
            MatExport.writeBandNames(bandNames, new File(folder, name + "_layers." + ext));
         if (outputFormat.isImageOnly())
            file = pngFile;
         return file;
      }

      /**
       * Builds the export name from the measurement name, then the sample index with ':' turned
       * into '_' when there are several samples, then "_Name=value" for each workflow identifier
       * with a value on the sample, then analyseInfo. For example, M1, index 1:2 and Batch "A-7"
       * give M1_1_2_Batch=A7.
       */
      protected String getExportName(
            final Measurement measurement,
            final Sample sample,
            final boolean multipleSamples,
            final String analyseInfo) {
         final StringBuilder name = new StringBuilder();
         name.append(measurement.getName());
         if (multipleSamples) {
            name.append("_");
            name.append(sample.getIndexString().replace(':', '_'));
         }
         for (final Identifier identifier : measurement.getWorkflow().getIdentifiers()) {
            final String identifierValue = identifier.getTextValue(sample);
            if (identifierValue != null) {
               // Only ASCII letters and digits of the value are kept; a value that strips to
               // nothing, such as "--", adds no part, and the identifier name is used as it
               // stands.
               final String nonAlphanumeric =
                     identifierValue.replaceAll("[^a-zA-Z0-9]", "");
               if (!nonAlphanumeric.isEmpty()) {
                  name.append("_");
                  name.append(identifier.getName());
                  name.append("=");
                  name.append(nonAlphanumeric);
               }
            }
         }
         if (!analyseInfo.isEmpty())
            name.append(analyseInfo);
         return name.toString();
      }

      /**
       * Writes name.xml in the given folder: a "measurement" root with entry attributes, a
       * settings block marked changed, then the metadata properties.
       */
      protected void writeXml(
            final File folder,
            final String name,
            final MetaDataProperties metaProperties) {
         final File xmlFile = new File(folder, name + ".xml");
         final Document dom = XmlParserHelper.createXMLdoc();
         final Element element = XmlParserHelper.addRoot("measurement", dom);
         final EntryData data = new EntryData(null, "measurement", xmlFile.getParentFile());
         data.writeXmlAttributes(element, "Measurement");
         final DefaultXmlProperties settings = new DefaultXmlProperties("settings");
         settings.setPropertyBoolLocal("changed", true);
         XmlProperties.addProperties(settings, dom, element);
         metaProperties.writeMetadataToXml(element);
         XmlProperties.createDirectoriesAndOutputXML(xmlFile, dom);
      }

      /**
       * Writes name.ext and name.hdr. The header gets the frame count as lines, the band names
       * count as bands and the rectangle width as pixels. A null dataSize means the first frame's
       * type is used, and a null rawFile means no RGB bands and no embedded HySpex header.
       */
      protected final void writeRawAndHeader(
            final RawFile rawFile,
            final Sample sample,
            final Rectangle rectangle,
            final File folder,
            final String name,
            final String ext,
            final BandNames bandNames,
            final List<? extends Frame> frames,
            final DataSize dataSize,
            final Description description,
            ExtraHeaderValues extra,
            final RtReferenceTarget referenceTarget,
            final RtInterleave interleave,
            final float dataIgnoreValue) {
         final File rawFile2 = new File(folder, name + "." + ext);
         final File headerFile = new File(folder, name + ".hdr");
         RgbBands rgbBands = null;
         ByteBuffer byteBuffer = null;
         if (rawFile != null) {
            rgbBands = rawFile.header().rgbBands();
            byteBuffer = rawFile.readRawHeader();
         }
         DataSize dataSize1 = dataSize;
         if (dataSize == null)
            dataSize1 = frames.getFirst().getType();
         extra = extra == null ? new ExtraHeaderValues() : extra;
         // The description records which sample was exported; a root sample is written as
         // "Measurement".
         description.set("Breeze export of segmentation", formatSample(sample));
         final RawHeader rawHeader = new RawHeader(headerFile,
                                                   new FrameCount(frames.size()),
                                                   new BandCount(bandNames.size()),
                                                   new PixelWidth(rectangle.width),
                                                   dataSize1,
                                                   rgbBands,
                                                   bandNames);
         rawHeader.setDescription(description.toString());
         rawHeader.setReferenceTarget(referenceTarget);
         if (interleave != null) {
            rawHeader.setInterleave(interleave);
         }
         // When the source has embedded HySpex header bytes, they are cropped to the exported
         // lines y to y+height, pixels x to x+width and all bands, checked against the new header
         // and regenerated, and the data ignore value is added to the extra values.
         if (byteBuffer != null && byteBuffer.limit() > 0) {
            try {
               HySpexHeader hsHeader = new HySpexHeader(byteBuffer);
               hsHeader.crop(rectangle.y,
                             rectangle.y + rectangle.height,
                             rectangle.x,
                             rectangle.x + rectangle.width,
                             0, hsHeader.spectralSize);
               HySpexHeaderHelper.checkValues(hsHeader, rawHeader, dataIgnoreValue);
               byteBuffer = hsHeader.createHeader();
               if (extra != null)
                  extra.add("data ignore value",
                            RtDataFormat.toString(hsHeader.dataIgnoreValue));
            } catch (Exception e) {
               Logg.error("Error parsing HySpex header: " + e.getMessage());
            }
         }
         RawFileWriter.writeFramesAndHeader(rawFile2, frames, rawHeader, description.toString(),
                                            null, extra, byteBuffer);
      }

      private static String formatSample(final Sample sample) {
         return sample instanceof RootSample ? "Measurement" : sample.toString();
      }

      /**
       * Sizes a predictor from the first masked frame and a frame pool from the frame count, and
       * uses the saturation override if one is given, else the workflow's settings. Empty
       * reference lists become Empty* references. Each frame is then predicted in line order with
       * its index, and the resulting stacks are wrapped in one list.
       */
      private RtFrameStackList predictFrameStacks(
            BreezeProgress progress,
            final Workflow workflow,
            final List<RawFrame> rawFrames,
            final List<RawFrame> darkReferenceFrames,
            final List<RawFrame> darkReferenceAfterFrames,
            final List<RawFrame> darkReferenceWrFrames,
            final List<RawFrame> whiteReferenceFrames,
            final SpectralReference.WhiteReference whiteReference,
            final MaxSignal maxSignal,
            final RtFramePredictor.RefSettings refSettings,
            final SaturationRtModule.SaturationSettings saturationOverride,
            final Measurement measurement) {
         final RawFrame rawFrame = rawFrames.getFirst();
         final RtFramePredictor rtFramePredictor = new RtFramePredictor(progress,
                                                                        rawFrame.getRows(),
                                                                        rawFrame.getColumns(),
                                                                        rawFrame.getBandNames(),
                                                                        maxSignal,
                                                                        RtFramePredictor.FramePoolSettings.fromMin(true, rawFrames.size()),
                                                                        workflow,
                                                                        refSettings,
                                                                        saturationOverride != null
                                                                              ? saturationOverride
                                                                              : workflow.getSaturationSettings());
         final SpectralReference.WhiteReference whiteReference1 = whiteReferenceFrames.isEmpty() ?
               new SpectralReference.EmptyWhiteReference() :
               new SpectralReference.WhiteReference(whiteReferenceFrames);
         // The cropped white reference gets its reference target and description from the
         // measurement's white reference.
         RawHeader whiteRefHeader = whiteReference1.header();
         whiteRefHeader.setReferenceTarget(whiteReference.getReferenceTarget());
         whiteRefHeader.setDescription(whiteReference.header().getDescription());
         final SpectralReference.DarkReference darkReference = darkReferenceFrames.isEmpty() ?
               new SpectralReference.EmptyDarkReference() :
               new SpectralReference.DarkReference(darkReferenceFrames);
         final SpectralReference.DarkReferenceAfter darkReferenceAfter = darkReferenceAfterFrames.isEmpty() ?
               new SpectralReference.EmptyDarkReferenceAfter() :
               new SpectralReference.DarkReferenceAfter(darkReferenceAfterFrames);
         final SpectralReference.DarkReferenceWr darkReferenceWr = darkReferenceWrFrames.isEmpty() ?
               new SpectralReference.EmptyDarkReferenceWr() :
               new SpectralReference.DarkReferenceWr(darkReferenceWrFrames);
         final SpectralReference.RtReferences references = new SpectralReference.RtReferences(whiteReference1,
                                                                                             darkReference,
                                                                                             darkReferenceAfter,
                                                                                             darkReferenceWr);
         progress.setInfoText("Preparing export");
         int rawFrameIndex = 0;
         List stacks = new ArrayList<>();
         for (final RawFrame image : rawFrames) {
            final var rtFrameStack =
                  rtFramePredictor.apply(image, rawFrameIndex, references, measurement);
            stacks.add(rtFrameStack);
            rawFrameIndex++;
         }
         return new RtFrameStackList(stacks);
      }

      private final boolean doIterator = false;

      /**
       * Reads every frame of the raw file and masks it with the overload below.
       */
      protected final List<RawFrame> createMaskFrames(
            final RawFile rawFile,
            final Rectangle rectangle,
            final SampleImageMask sampleImageMask,
            final int bandToSelect,
            final OutputData outputData,
            final boolean keepOriginalFrame) {
         return createMaskFrames(rawFile.readFrames(), rectangle, sampleImageMask, bandToSelect, outputData,
                                 keepOriginalFrame);
      }

      /**
       * Makes one output frame per line. Normally it covers rectangle.height lines from
       * rectangle.y and rectangle.width columns from rectangle.x. With keepOriginalFrame it covers
       * the full image, and pixels outside the rectangle are zeroed. Inside the rectangle, pixels
       * are copied only where the mask is set; a null mask means the whole rectangle. Null or
       * empty input gives an empty list.
       */
      protected final List<RawFrame> createMaskFrames(
            final List<RawFrame> rawFrames,
            final Rectangle rectangle,
            final SampleImageMask sampleImageMask,
            final int bandToSelect,
            final OutputData outputData,
            final boolean keepOriginalFrame) {
         final List<RawFrame> maskedFrames = new ArrayList<>();
         if (rawFrames != null && !rawFrames.isEmpty()) {
            final int maxImage = rawFrames.size();
            final int maxFrame = rawFrames.get(0).columns.value;
            final int maxLength = keepOriginalFrame ? maxImage : rectangle.height;
            final int maxWidth = keepOriginalFrame ? maxFrame : rectangle.width;
            final int iMaskWidth = sampleImageMask == null ? 0 : sampleImageMask.getWidth();
            final int iMaskHeight = sampleImageMask == null ? 0 : sampleImageMask.getHeight();
            final boolean useSampleMaskValue = outputData == OutputData.Sample;
            final int minMaskValue = rectangle.x;
            final int minMaskY = rectangle.y;
            final int maxMaskValue = minMaskValue + rectangle.width;
            final int maxMaskY = minMaskY + rectangle.height;
            for (int i = 0; i < maxLength; i++) {
               final int y = keepOriginalFrame ? i : i + minMaskY;
               // Picks a frame that exists for the type and band names: y when it is in range,
               // else frame 0.
               final int validImage = Math.min(Math.max(0, y >= 0 && y < maxImage ? y : 0), maxImage - 1);
               final RawFrame refFrame = rawFrames.get(validImage);
               // bandToSelect below 0 keeps all bands; otherwise the frame has one band named
               // after the selected one.
               final BandCount bandCount = bandToSelect < 0 ? refFrame.getRows() : new BandCount(1);
               final int rows = bandCount.value;
               final PixelWidth width = new PixelWidth(maxWidth);
               final BandNames bands = refFrame.getBandNames();
               final RawFrame frame =
                     (RawFrame) Frame.createFrame(refFrame.getType(), bandCount, width,
                                                  bandToSelect < 0 ? bands : new BandNames(bands.get(bandToSelect)));
               // A line outside the raw image is not filled, so its frame keeps whatever values
               // Frame.createFrame gave it.
               if (y >= 0 && y < maxImage) {
                  final RawFrame rawFrame = rawFrames.get(y);
                  // The columns 0 to maxWidth are handed to doOp in ranges, and each column is
                  // written only within its own range.
                  new RtThreader() {
                     @Override
                     protected void doOp(boolean threaded, int cStart, int cStop) {
                        for (int col = cStart; col < cStop; col++) {
                           // Maps an output column to a source column; for example, with x=10 and
                           // not keeping the frame, output column 1 reads source column 11.
                           final int x = keepOriginalFrame ? col : col + minMaskValue;
                           if (x >= 0 && x < maxFrame) {
                              final boolean imageContains =
                                    (x >= minMaskValue && x < maxMaskValue) && (y >= minMaskY && y < maxMaskY);
                              boolean mask = false;
                              float maskValue = 0;
                              if (imageContains) {
                                 if (sampleImageMask == null) {
                                    mask = true;
                                 } else {
                                    final int newX = x - minMaskValue;
                                    final int newY = y - minMaskY;
                                    if (newX >= 0 && newX < iMaskWidth && newY >= 0 && newY < iMaskHeight) {
                                       final int index = newY * iMaskWidth + newX;
                                       mask = sampleImageMask.hasData(index);
                                       if (useSampleMaskValue && mask) {
                                          maskValue = sampleImageMask.sampleValue(index);
                                       }
                                    }
                                 }
                                 if (mask) {
                                    if (useSampleMaskValue) {
                                       frame.setFrameValue(0, col, maskValue);
                                    } else if (bandToSelect < 0) {
                                       for (int band = 0; band < rows; band++) {
                                          frame.setFrameValue(band, col, rawFrame.getFrameValue(band, x));
                                       }
                                    } else {
                                       frame.setFrameValue(0, col, rawFrame.getFrameValue(bandToSelect, x));
                                    }
                                 } else if (bandToSelect < 0) {
                                    for (int band = 0; band < rows; band++) {
                                       frame.setFrameValue(band, col, 0f);
                                    }
                                 } else {
                                    frame.setFrameValue(0, col, 0f);
                                 }
                              } else if (bandToSelect < 0) {
                                 for (int band = 0; band < rows; band++) {
                                    frame.setFrameValue(band, col, 0f);
                                 }
                              } else {
                                 frame.setFrameValue(0, col, 0f);
                              }
                           } else if (bandToSelect < 0) {
                              for (int band = 0; band < rows; band++) {
                                 frame.setFrameValue(band, col, 0f);
                              }
                           } else {
                              frame.setFrameValue(0, col, 0f);
                           }
                        }
                     }
                  }.execute(maxWidth);
               }
               maskedFrames.add(frame);
            }
         }
         return maskedFrames;
      }

      /**
       * Uses the numeric MaxSignal from the measurement metadata if present. Otherwise it computes
       * one from the raw file and RGB bands and adds it to those metadata properties.
       */
      private MaxSignal getMaxSignal(
            final Measurement measurement,
            final RawFile rawfile,
            final RgbBands rgb) {
         final MetaDataProperties properties = measurement.getMetaProperties();
         final String maxSignalValue = properties.getMetaValueNullIfMissing("MaxSignal");
         if (maxSignalValue != null && NiceDataFormat.isNumber(maxSignalValue)) {
            return new MaxSignal((float) NiceDataFormat.toNumber(maxSignalValue));
         } else {
            MaxSignal maxSignal = new MaxSignal(rawfile, rgb, false);
            properties.addProperty("MaxSignal", RtDataFormat.toString(maxSignal.value));
            return maxSignal;
         }
      }

      /**
       * Builds the extra header values: an ENVI Classification block with category values for
       * EnviClassificationImage with a CategoryFactor, plain ENVI otherwise. The geo values from
       * the measurement's own raw header are shifted to the crop origin, or to (0,0) when the full
       * frame is kept.
       */
      protected static ExtraHeaderValues createExtra(
            final Measurement measurement,
            final Factor featureClass,
            final OutputFormat outputFormat,
            final Rectangle rectangle,
            final boolean keepOriginalFrame) {
         ExtraHeaderValues extra = null;
         if (outputFormat.equals(OutputFormat.EnviClassificationImage) &&
               featureClass instanceof CategoryFactor) {
            extra = new ExtraHeaderValues("ENVI Classification");
            extra.setBandKeyName("band names");
            ((CategoryFactor) featureClass).addExtraHeaderValues(extra);
         } else {
            extra = new ExtraHeaderValues("ENVI");
         }
         extra.add("\n");
         final RtHdrParser parser = measurement.rawFile().header().getParser();
         if (keepOriginalFrame) {
            extra.addValues(extra.updateParserGeoValues(parser, 0, 0));
         } else {
            extra.addValues(extra.updateParserGeoValues(parser, rectangle.x, rectangle.y));
         }
         return extra;
      }

   }

   /**
    * Combo whose index equals the segmentation level: index 0 is the workflow root and each
    * following item is one segmentation list, in the order SegmentationNode returns them.
    */
   public static class SegmentationInputField extends BreezeComboBoxInputField {

      public SegmentationInputField() {
         super("Segmentation", "", BreezeInputFieldHelper.Format.OneRow);
         setRenderer(new BreezeTablePanel.FunctionCellRenderer());
      }

      public void init(final Workflow workflow) {
         final FunctionTreeNode root = workflow.getRoot();
         addItem(root);
         final List<SegmentationNodeList> segmentationLists = SegmentationNode.getSegmentationLists(root);
         for (final SegmentationNodeList segmentationList : segmentationLists) {
            addItem(segmentationList);
         }
         // Triggers the change listeners so that dependent options match the workflow's stored
         // level.
         setSelectedIndexAndTrigger(workflow.getSegmentationLevel());
      }

      public int getSegmentationLevel() {
         return getSelectedIndex();
      }

      /**
       * Returns the nodes of the selected segmentation list, or the level-0 descriptor nodes when
       * the root is selected.
       */
      public List<DescriptorTreeNode> getSelectedNodes(Workflow workflow, boolean removeAllDeactivated) {
         return getSelectedItem() instanceof SegmentationNodeList segList ?
               segList.getNodes(workflow,
                                removeAllDeactivated) :
               workflow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(0, null),
                                                            removeAllDeactivated);
      }

      /**
       * True only when the selected list has exactly one node and that node, or a parent on the
       * path up to the root, uses DepthIntervalSegmentation; the walk stops at the root or at a
       * null parent.
       */
      public boolean shouldOfferMergeIntervalChoice() {
         Object selected = getSelectedItem();
         if (selected instanceof SegmentationNodeList && ((SegmentationNodeList) selected).size() == 1) {
            SegmentationNode selectedNode = ((SegmentationNodeList) selected).getFirst();
            if (selectedNode.getFunction() instanceof DepthIntervalSegmentation) {
               return true;
            } else {
               FunctionTreeNode parent = SegmentationNode.getParentNode(selectedNode);
               while (parent != null) {
                  if (parent.getFunction() instanceof DepthIntervalSegmentation) {
                     return true;
                  }
                  if (parent.isRoot()) {
                     break;
                  }
                  parent = SegmentationNode.getParentNode(parent);
               }
            }
         }
         return false;
      }
   }

   /**
    * Combo listing the nodes of one segmentation list; when the list has more than one node, an
    * "All" entry comes first at index 0.
    */
   public static class SegmentationIdInputField extends BreezeComboBoxInputField {
      public static String Default = "All";
      private Object source;

      public SegmentationIdInputField() {
         super("", "", BreezeInputFieldHelper.Format.OneRow);
         setRenderer(new BreezeTablePanel.FunctionCellRenderer());
      }

      /**
       * Returns true only when the source is a list with more than one node; any other source
       * leaves the combo empty and returns false.
       */
      public boolean init(Object source) {
         this.source = source;
         removeAllItems();
         if (source instanceof SegmentationNodeList) {
            SegmentationNodeList list = (SegmentationNodeList) source;
            if (list.size() > 1) {
               addItem(Default);
            }
            for (final SegmentationNode binding : (SegmentationNodeList) source) {
               addItem(binding);
            }
            return list.size() > 1;
         }
         return false;
      }

      /**
       * With no stored hash, index 0 is selected; otherwise the node with a matching uid is
       * selected, and no match leaves the selection unchanged.
       */
      public void setDefault(final Workflow workflow) {
         String hashId = workflow.getSegmentationHashId();
         if (hashId == null) setSelectedIndex(0);
         else {
            // skip first def
            for (int i = 1; i < getItemCount(); i++) {
               if (getItemAt(i) instanceof SegmentationNode) {
                  SegmentationNode node = (SegmentationNode) getItemAt(i);
                  if (node.getUid().equals(hashId)) {
                     setSelectedIndex(i);
                     return;
                  }
               }
            }
         }
      }

      /**
       * Returns null unless the field is visible and a single node, not "All", is selected.
       */
      public String getSegmentationHashId() {
         if (isVisible() && getSelectedItem() instanceof SegmentationNode)
            return ((SegmentationNode) getSelectedItem()).getUid();
         return null;
      }

      /**
       * One uid for a selected node, every uid of the source list when "All" is selected, or a
       * single empty string when no list was given.
       */
      public List<String> getUids() {
         List<String> list = new ArrayList();
         if (getSelectedItem() instanceof SegmentationNode) {
            list.add(((SegmentationNode) getSelectedItem()).getUid());
         } else if (source instanceof SegmentationNodeList) {
            for (final SegmentationNode binding : (SegmentationNodeList) source) {
               list.add(binding.getUid());
            }
         } else {
            list.add("");
         }
         return list;
      }
   }

   /**
    * Writes a YOLO dataset under the export folder: images and labels each split into train, val
    * and test, plus coco.names and data.yaml.
    */
   private static class AnnotationExport {

      /**
       * Writes labels/train/imageName.txt with one tab-separated line per sample: class id, box
       * center x, center y, width and height. The class id is the category value truncated to int,
       * or 0 when the sample has none.
       */
      public static void saveLabels(
            final File exportFolder,
            final String imageName,
            final RawHeader rawHeader,
            final List<Sample> samples,
            final CategoryFactor classFactor) {
         final File outLabel = new File(exportFolder, "labels");
         final File trainDir = new File(outLabel, "train");
         trainDir.mkdirs();
         final File file = new File(trainDir, imageName + ".txt");
         // The label file is overwritten, so exporting again into the same folder replaces the
         // earlier boxes.
         try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            // The image width is the header's pixel width and the height is its frame count; for
            // example, a box at x=10, y=20, w=30, h=40 in a 100x200 image gives 0.25, 0.2, 0.3,
            // 0.2.
            final int width = rawHeader.pixelWidth().value;
            final int height = rawHeader.frameCount().value;
            for (final Sample sample : samples) {
               final Rectangle rectangle = sample.getSamplePath().getOrCreateGeneralPath().getBounds();
               final Float classValue = sample.getSampleValues().getValue(classFactor);
               int classId = classValue == null ? 0 : classValue.intValue();
               // YOLO expects box center and size normalized to the image size
               bw.write(classId + "\t" +
                              RtDataFormat.toString((rectangle.x + rectangle.width / 2f) / width) + "\t" +
                              RtDataFormat.toString((rectangle.y + rectangle.height / 2f) / height) + "\t" +
                              RtDataFormat.toString((float) rectangle.width / width) + "\t" +
                              RtDataFormat.toString((float) rectangle.height / height));
               bw.newLine();
            }
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }

      /**
       * Applies the same selection to labels and images, copying or moving evenly spaced files
       * from train into the named split.
       */
      public static void copyToFolder(
            final File exportFolder,
            final String imageSubFolder,
            final int testNumber,
            final boolean deleteFromTrain) {
         final BreezeProgressImpl progressImpl = BreezeProgressImpl.createEmpty();
         final File labelFolder = new File(exportFolder, "labels");
         copyFiles(progressImpl, new File(labelFolder, "train"), new File(labelFolder, imageSubFolder),
                   testNumber, deleteFromTrain);
         final File imageFolder = new File(exportFolder, "images");
         copyFiles(progressImpl, new File(imageFolder, "train"), new File(imageFolder, imageSubFolder),
                   testNumber, deleteFromTrain);
      }

      private static void copyFiles(
            final BreezeProgress progressImpl,
            final File source,
            final File destination,
            final int testNumber,
            final boolean moveFiles) {
         final File[] files = source.listFiles();
         final ArrayList<File> fileList = new ArrayList<>();
         // Step between picked files; for example, 10 files with testNumber 5 give a step of 2 and
         // indices 0, 2, 4, 6, 8, and 11 files give a step of 2.2 and the same indices after
         // truncation.
         final double distance = files.length / (double) testNumber;
         for (double i = 0; i < files.length; i += distance) {
            fileList.add(files[(int) i]);
         }
         FileHelper.copyFiles(progressImpl, fileList, destination);
         // A move is a copy followed by deleting the picked files from the train folder.
         if (moveFiles) {
            for (final File file : fileList) {
               file.delete();
            }
         }
      }

      /**
       * Writes one class name per line in getAllClasses order, with no newline after the last
       * name.
       */
      public static void saveCocoNames(final File exportFolder, final CategoryFactor classFactor) {
         final List<CatClass> allClasses = classFactor.getAllClasses();
         try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(exportFolder, "coco.names")))) {
            for (int i = 0; i < allClasses.size(); i++) {
               final CatClass catClass = allClasses.get(i);
               if (i > 0) bw.newLine();
               bw.write(catClass.getName());
            }
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }

      /**
       * Dumps YamlSetup as a plain mapping, because the MAP class tag stops SnakeYAML from writing
       * a class tag; an IOException is only printed.
       */
      public static void saveYaml(
            final File exportFolder,
            final CategoryFactor classFactor) {
         try (FileWriter writer = new FileWriter(new File(exportFolder, "data.yaml"))) {
            DumperOptions options = new DumperOptions();
            Representer representer = new Representer(options);
            representer.addClassTag(YamlSetup.class, Tag.MAP);
            Yaml yaml = new Yaml(representer, options);
            Object data = new YamlSetup(exportFolder, classFactor);
            yaml.dump(data, writer);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      @Data
      private static class YamlSetup {
         public String path;
         public String train;
         public String val;
         public String test;
         public int nc;
         public List<String> names;

         public YamlSetup(final File exportFolder, final CategoryFactor classFactor) {
            path = exportFolder.getAbsolutePath();
            train = "images/train";
            val = "images/val";
            test = "images/test";
            final List<CatClass> allClasses = classFactor.getAllClasses();
            nc = allClasses.size();
            names = allClasses.stream().map(CatClass::getName).collect(Collectors.toList());
         }
      }
   }
}
