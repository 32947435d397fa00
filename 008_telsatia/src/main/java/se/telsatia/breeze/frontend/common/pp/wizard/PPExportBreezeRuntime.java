/*
 * Builds a wizard that exports a workflow, together with its connected analyses and models, as a
 * single XML document for standalone execution by the Runtime. The constructor assembles two
 * wizard pages: a file chooser and a settings page whose fields feed the export. When the wizard
 * finishes, `finishWizard` reads those fields and calls the static `export` overloads inside a
 * progress dialog. All overloads funnel into the fullest `export`, which writes settings,
 * root-level workflow data, the analysis tree and per-analysis parameters before saving the
 * document. A separate static helper zips the workspace properties and runtime folder for
 * transfer.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Font;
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

import se.telsatia.breeze.InitClass;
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
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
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
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Holds the input components as fields because both the settings page callbacks and the finish
 * action read them after the constructor returns.
 */
public class PPExportBreezeRuntime extends AbstractWizardPanel.AbstractExportWizard {
    /**
     * Supplies the target XML file; it is read again on every showing of the settings page and at
     * finish.
     */
    private final FileChooserPanel fileSelectionPanel;

    /**
     * Registers the export in the export wizard list and creates a new wizard instance for the
     * entry the user chose.
     */
    public static class Info extends PPInfo.PPExportInfo {
        @Override
        public String getDescription() {
            return "A snapshot of the workflow and connected models are exported to run standalone in Breeze Runtime";
        }

        @Override
        public String getName() {
            return "Breeze Runtime";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String imageset, Object currentEntry) {
            return new PPExportBreezeRuntime(mainPanel, imageset, currentEntry);
        }
    }

    /**
     * Maps the exported `parallelMeasurementSegmentation` boolean to a choice the user can read in
     * the combo box.
     */
    public enum ObjectProcessing {
        Sequential, Parallel;

        /**
         * Inverse of `boolValue`: true gives Parallel and false gives Sequential, so a saved
         * boolean round-trips to the same constant.
         */
        public static ObjectProcessing parse(boolean value) {
            if (value) {
                return Parallel;
            }
            return Sequential;
        }

        /**
         * Only Parallel yields true; this string form of the value is what lands in the exported
         * settings.
         */
        public boolean boolValue() {
            if (this.equals(Parallel)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Provides the segmentation level written as `segmentationLevel`; it is initialised from the
     * workflow in the constructor.
     */
    private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
    /**
     * Choice of sequential or parallel object processing, defaulted to Parallel in the
     * constructor.
     */
    private final WizardComponents.ExportInputField<ObjectProcessing> typeComboBox = new WizardComponents.ExportInputField<>("Object processing");
    private final BreezeInputField nameInputField;
    private final BreezeTextAreaInputField descriptionInputField;
    /**
     * One numeric field per mandatory runtime parameter; the list is filled in the constructor,
     * validated before the settings page can be left, and passed to `export`, which writes each
     * value.
     */
    private final List<BreezeInputField.Number> mandatoryInputFields = new ArrayList<>();

    /**
     * Pages are appended to `viewClassList` in display order, file page first and then settings,
     * and `setLists` is called last so that both pages are registered.
     */
    public PPExportBreezeRuntime(EntryMainPanel mainPanel, String imageset, Object currentEntry) {
        super(mainPanel, mainPanel.getPageType(), imageset, Workflow.getWorkflow(currentEntry));

        // The same lookup is also handed to the superclass as the wizard's entry data, which
        // `finishWizard` resolves again at export time.
        Workflow wf = Workflow.getWorkflow(currentEntry);

        // The third argument is assumed to put the chooser in save mode, since the user names a
        // new file rather than picking an existing one.
        fileSelectionPanel = new FileChooserPanel(this, "Specify a unique file name for the Runtime workflow", true);
        fileSelectionPanel.addExtension(new String[]{"xml"}, "Breeze Runtime xml format");
        fileSelectionPanel.addFiltersIntoDialog();
        fileSelectionPanel.setMultiSelectionEnabled(false);
        fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The default target is a file named from the workflow with an xml extension, placed in
        // the workspace's runtime folder.
        File defaultPath = new File(WorkspaceManager.getInstance().getWorkspace().getRuntimePath(), PPExportHtml.createDefaultExportFileName(wf, "xml"));

        //Make sure the full path exists
        defaultPath.getParentFile().mkdirs();

        // Both the directory and the file are preset so that the page opens already pointing at
        // the default export location.
        fileSelectionPanel.setCurrentDirectory(defaultPath.getParentFile());
        fileSelectionPanel.setSelectedFile(defaultPath);

        // First wizard page: choosing the export file.
        viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));


        // Second wizard page, subclassed inline so it can refresh the name from the chosen file
        // and block leaving until the mandatory fields pass validation.
        PPDescriptionPanel settingsPanel = new PPDescriptionPanel("Specify segmentation and other settings for the exported workflow snapshot, to use standalone with the Runtime.") {
            @Override
            public void showEntry(Object mainEntry, Object secondaryEntry) {
                super.showEntry(mainEntry, secondaryEntry);
                //Set default name for entry
                File file = fileSelectionPanel.approveSelectionAndGetSelectedFile();
                if (file != null) {
                    nameInputField.setText(FileHelper.getFileName(file));
                }
            }

            @Override
            public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback verifyCallback) {
                // Stops at the first invalid field, because `validateField` has already shown a
                // dialog for it; the base class checks run only when every mandatory field passes.
                for (BreezeInputField.Number inputField : mandatoryInputFields) {
                    if (!validateField(mainPanel, inputField)) {
                        return WizardStep.LeaveResult.Failed;
                    }
                }

                return super.checkValidContent(verifyCallback);
            }
        };
        // Registered before its options are added, since the panel object is shared and filled in
        // the lines below.
        viewClassList.add(new ViewClass("Workflow settings", "Setting for export properties", settingsPanel));

        // Labels are set to 120 pixels wide so the option rows line up on the settings page.
        segmentationComboBox.setLabelWidth(120);
        segmentationComboBox.init(wf);
        settingsPanel.addOption(segmentationComboBox);

        settingsPanel.addOption(typeComboBox);
        typeComboBox.addItem(ObjectProcessing.Sequential);
        typeComboBox.addItem(ObjectProcessing.Parallel);
        // Parallel is the initial selection; `remember()` is called in `finishWizard` after the
        // export runs.
        typeComboBox.selectAndRemember(ObjectProcessing.Parallel);

        // Starts with the workflow name; `showEntry` overwrites it with the chosen file name once
        // the page is displayed.
        nameInputField = new BreezeInputField("Name", wf.getName(), "", BreezeInputFieldHelper.Format.OneRow);
        settingsPanel.addOption(nameInputField);
        nameInputField.setLabelWidth(120);

        // A read-only display of the workflow's data stream mode; `export` takes the mode from the
        // workflow through `RuntimePredictionMode`, not from this field.
        BreezeComboBoxInputField<RtPredictionMode.PredictionMode> renderModeInputField = new BreezeComboBoxInputField<>("Data stream mode");
        renderModeInputField.setRenderer(new RtPredictionMode.PredictionMode.PredictionModeCellRenderer());
        renderModeInputField.setLabelWidth(120);
        settingsPanel.addOption(renderModeInputField);
        for (RtPredictionMode.PredictionMode mode : RtPredictionMode.PredictionMode.values()) {
            renderModeInputField.addItem(mode);
        }
        // Selects the mode currently stored for the workflow, so the disabled box shows exactly
        // what will be exported.
        renderModeInputField.setSelectedItem(new RuntimePredictionMode(wf).getMode());
        // Disabled because the mode can only be changed in the project's options, as the label
        // below explains.
        renderModeInputField.setEnabled(false);
        BreezeLabel renderModeLabel = new BreezeLabel("Change Data stream mode in the project's Options, and learn more about exporting to Runtime in help.");
        Font font = renderModeLabel.getFont();
        renderModeLabel.setFont(new Font(font.getFontName(), font.getStyle(), 14));
        settingsPanel.addOption(new BreezeExternalLinkPanel(renderModeLabel, "introduction-to-breeze-runtime-development", true));

        // Each parameter listed in the properties for this workflow becomes an empty numeric
        // field, bounded by that parameter's min and max through `NumericMinMaxValidator`.
        List<MandatoryRuntimeParameter> mandatoryRuntimeParameters = BreezeProperties.getInstance().getParameters(wf);
        for (MandatoryRuntimeParameter params : mandatoryRuntimeParameters) {
            BreezeInputField.Number mandatory = new BreezeInputField.Number(params.name, "", params.unit);
            mandatory.addValidator(new NumericMinMaxValidator(params.min, params.max));
            settingsPanel.addOption(mandatory);
            mandatoryInputFields.add(mandatory);
        }


        // Starts with the workflow's description; the edited text is written to the settings
        // `description` element.
        descriptionInputField = new BreezeTextAreaInputField("Description", wf.getDescription(), true);
        settingsPanel.addOption(descriptionInputField);


        // Called after every page and option is built, so the wizard sees the complete list.
        setLists(viewClassList);
    }

    /**
     * Exports only if a file is approved; otherwise the wizard does nothing here.
     */
    @Override
    protected void finishWizard() {
        // Read before the progress dialog starts, so the background action uses a fixed file even
        // if the chooser changes later.
        File selectedFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
        if (selectedFile != null) {
            // Runs the export under a progress dialog, and `getProgressManager()` passes that
            // progress to the model parameter export.
            BreezeProgressDialog.startProgress(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
                @Override
                public void runAction() {
                    setInfoText("Exporting workflow and connected models to Runtime");
                    String name = nameInputField.getValue();
                    // Resolved from the wizard's entry data at run time, in the same way the
                    // constructor did.
                    Workflow wf = Workflow.getWorkflow(PPExportBreezeRuntime.this.entryData);
                    // Uses the ten-argument overload with child analysis excluded, so it also
                    // exports non-measure functions and a thumbnail and keeps the workflow's max
                    // lines unchanged. Child objects are included only when the workflow is
                    // non-null and its own flag is set.
                    PPExportBreezeRuntime.export(getProgressManager(), wf, name, descriptionInputField.getValue(), selectedFile, segmentationComboBox.getSegmentationLevel(), typeComboBox.getSelectedItem(), wf != null && wf.isIncludeChildObjects(), false, mandatoryInputFields);
                    // Remembers the processing choice only after `export` returns, so a call that
                    // throws leaves the previous remembered value in place.
                    typeComboBox.remember();
                }
            }, "Export workflow");
        }
    }

    /**
     * Shortest overload: it includes child analysis, has no mandatory fields, exports non-measure
     * functions and a thumbnail, and does not cap max lines.
     */
    public static void export(BreezeProgress progress, Workflow workflow, String name, String description, File xmlFile, int segmentationLevel, ObjectProcessing objectProcessing, boolean exportObjects) {
        export(progress, workflow, name, description, xmlFile, new RuntimePredictionMode(workflow), segmentationLevel, objectProcessing, exportObjects, true, null, true, true, null);

    }

    /**
     * Like the shortest overload, except the caller decides about child analysis and the mandatory
     * fields; the data stream mode still comes from the workflow.
     */
    public static void export(BreezeProgress progress, Workflow workflow, String name, String description, File xmlFile, int segmentationLevel, ObjectProcessing objectProcessing, boolean exportObjects, boolean includeChildAnalysis, List<BreezeInputField.Number> mandatoryInputFields) {
        export(progress, workflow, name, description, xmlFile, new RuntimePredictionMode(workflow), segmentationLevel, objectProcessing, exportObjects, includeChildAnalysis, mandatoryInputFields, true, true, null);
    }

    /**
     * Builds the whole runtime document in memory and writes it once at the end, so a failure
     * partway through leaves no partial file from this call. `actualRowsInSamples` may be null; it
     * only lowers the exported max lines.
     */
    public static void export(BreezeProgress progress, Workflow workflow, String name, String description, File xmlFile, RtPredictionMode predictionMode, int segmentationLevel, ObjectProcessing objectProcessing, boolean exportObjects, boolean includeChildAnalysis, List<BreezeInputField.Number> mandatoryInputFields, boolean includeNonMeasureFunctions, boolean addThumbnail, List<FrameCount> actualRowsInSamples) {
        // The root `breezeapi` element holds the export metadata as attributes; settings,
        // comments, identifiers, factors, the analysis tree and analyse nodes become its children.
        Document doc = XmlParserHelper.createXMLdoc();
        Element breezeApi = XmlParserHelper.addRoot("breezeapi", doc);
        // Each export gets a fresh unique id, so exporting the same workflow twice produces
        // documents with different ids.
        breezeApi.setAttribute("id", UniqueUID.getUniqueId());
        breezeApi.setAttribute("sourceversion", InitClass.getBreezeVersion().format(false));
        breezeApi.setAttribute("createdby", BreezeProperties.getInstance().getLoginUser().getUsername());
        // The timestamp runs from year down to second without separators; for example, a creation
        // at 14:05:09 on some day gives a 14-digit value that ends in 140509.
        breezeApi.setAttribute("createddate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        breezeApi.setAttribute("name", name);
        breezeApi.setAttribute("xmlns:xsi", "Telsatia.XML.BreezeAPIXml");

        Element settings = XmlParserHelper.addElement(breezeApi, "settings");
        // Writes the workflow's max lines unless the measured sample rows are smaller; see
        // `getMaxLines`.
        XmlParserHelper.addElement(settings, "maxlines", String.valueOf(getMaxLines(workflow.getMaxLines(), actualRowsInSamples)));
        XmlParserHelper.addElement(settings, "minPixels", String.valueOf(workflow.getMinPixels()));
        // Writes the text form of `boolValue`, "true" for Parallel and "false" for Sequential.
        XmlParserHelper.addElement(settings, "parallelMeasurementSegmentation", String.valueOf(objectProcessing.boolValue()));
        XmlParserHelper.addElement(settings, "segmentationLevel", String.valueOf(segmentationLevel));
        XmlParserHelper.addElement(settings, "studyId", workflow.getStudyId());
        XmlParserHelper.addElement(settings, "defaultUnit", workflow.getDefaultUnit().name());
        XmlParserHelper.addElement(settings, "description", description);
        XmlParserHelper.addElement(settings, "applyValueCorrection", String.valueOf(workflow.isValueCorrectionPixels()));
        // Taken from the global properties rather than from the workflow, so the same workflow can
        // export differently on different installations.
        XmlParserHelper.addElement(settings, "readSampleAverageFromDisk", String.valueOf(BreezeProperties.getInstance().getSampleAverageSource().readSampleAverageFromDisk()));

        VisualisationNode.ColorScale colorScale = workflow.getColorScale();
        // The colour scale name becomes the element text and its reverse flag an attribute of the
        // same element.
        XmlParserHelper.setAttribute(XmlParserHelper.addElement(settings, "colorScale", colorScale.name), "reverse", colorScale.reverse);

        // The percentage is the element text; the other histogram settings are stored as
        // attributes on the same element.
        Element histogram = XmlParserHelper.addElement(settings, "imageHistogram", RtDataFormat.toString(workflow.getImageHistogramPerctage()));

        XmlParserHelper.setAttribute(histogram, "bucketSize", workflow.getImageHistogramBucketSize());
        XmlParserHelper.setAttribute(histogram, "normalizeMin", workflow.getImageHistogramNormalizeMin());
        XmlParserHelper.setAttribute(histogram, "strechAll", workflow.getImageHistogramStrechAll());
        XmlParserHelper.setAttribute(histogram, "range", workflow.getImageHistogramRange());
        XmlParserHelper.setAttribute(histogram, "enable", workflow.getImageHistogramEnable());
        XmlParserHelper.setAttribute(histogram, "minBands", workflow.getImageHistogramMinBands());

        XmlParserHelper.addElement(settings, "includeChildObjects", String.valueOf(exportObjects));
        XmlParserHelper.setAttribute(XmlParserHelper.addElement(settings, "referenceConvertTo", String.valueOf(workflow.getReferenceConvertTo())), "maxSaturatedBand", workflow.getMaxSaturatedBand());
        XmlParserHelper.addElement(settings, "compressReferences", String.valueOf(workflow.isCompressReferences()));

        // Stray light data is added only when the workflow names a non-empty file; with null or an
        // empty name the element is left out.
        String strayLightFile = workflow.getStrayLightFile();
        if (strayLightFile != null && !strayLightFile.isEmpty()) {
            StrayLightManager.addStraylightToElement(strayLightFile, settings);
        }

        // The `mandatoryFields` element is written only when at least one field exists; each child
        // holds the entered text plus the field's name and unit as attributes.
        if (mandatoryInputFields != null && !mandatoryInputFields.isEmpty()) {
            Element mandatoryFieldsElement = XmlParserHelper.addElement(settings, "mandatoryFields");
            for (BreezeInputField.Number mandatoryField : mandatoryInputFields) {
                Element addElement = XmlParserHelper.addElement(mandatoryFieldsElement, "field", mandatoryField.getValue());
                addElement.setAttribute("name", mandatoryField.getDescription());
                addElement.setAttribute("unit", mandatoryField.getUnit());
            }
        }

        // The prediction mode serialises itself into the settings element, so its format is
        // defined by `RtPredictionMode`.
        predictionMode.save(settings);

        //Save visualization direction
        Element visualizationNode = XmlParserHelper.addElement(settings, "visualization");
        visualizationNode.setAttribute("direction", workflow.getVisualisationDirection());
        visualizationNode.setAttribute("horizontalDirection", workflow.getVisualisationHorizontalDirection());
        visualizationNode.setAttribute("verticalDirection", workflow.getVisualisationVerticalDirection());

        // The thumbnail uses the first measurement that has data, scaled to the overview image
        // size and stored as Base64 text; it is skipped when no such measurement exists, when the
        // caller passes false, or when no image is produced.
        Measurement first = workflow.getFirstMeasurementWithData();
        if (first != null && addThumbnail) {
            ThumbnailManager thumbnailManager = ThumbnailManager.getInstance(EntryOverviewPanel.ImageSize);
            BufferedImage thumbnail = thumbnailManager.getCustomIconImage(first.getThumbnailFile(), null);

            if (thumbnail != null) {
                XmlParserHelper.addElement(settings, "thumbnail", ImageHelper.imgToBase64String(thumbnail));
            }
        }

        // Collected before the tree is saved; the same `includeChildAnalysis` flag controls both
        // this list and the tree output, which keeps the two consistent.
        List<BasicAnalyse> analyseList = workflow.getConnectedAnalysis(includeChildAnalysis);

        //Save comments
        workflow.getComments().addComments(breezeApi);

        //Save identifiers
        workflow.getIdentifiers().addIdentifiers(breezeApi);

        //Save factors
        workflow.getFactorHolder().addVariableDef(breezeApi);

        // When true, the workflow's own tree and every connected analysis are exported. When
        // false, a tree holding only a single none-evaluation function is saved, so the document
        // still contains a tree but no analyse nodes.
        if (includeNonMeasureFunctions) {
            EvaluationTree analyseTree = workflow.getAnalyseTree();
            // The tree is written before the analyse elements, so in the output each function node
            // comes before the analyses it references.
            analyseTree.save(breezeApi, includeChildAnalysis);

            for (BasicAnalyse analyse : analyseList) {
                // Ensures the analysis is fully loaded before its model parameters are read for
                // export.
                analyse.checkFullyParsed();
                // The parameters are computed with the shared progress, and their `save` call
                // writes the model data under this analyse node.
                EvinceModelParameters parameters = new EvinceModelParameters(progress, workflow, analyse);
                Element node = XmlParserHelper.addElement(breezeApi, "analyse");
                node.setAttribute("name", analyse.getName());
                node.setAttribute("id", analyse.getUid());
                node.setAttribute("version", String.valueOf(analyse.getVersion()));
                node.setAttribute("method", analyse.getModelMethod().name());
                RtFramePredictor.ReferenceConvertTo referenceConvertTo = analyse.getConvertTo();
                if (referenceConvertTo != null) {
                    node.setAttribute("convertTo", referenceConvertTo.name());
                }

                analyse.getFactorHolder().addVariableDef(node);

                //Save parameters
                parameters.save(node);
            }

            // Gives every enabled function in the tree a chance to prepare for runtime export;
            // disabled nodes are skipped.
            analyseTree.forEveryFunction((node, function) -> {
                if (node.isEnabled()) {
                    function.preRequisiteRuntimeExport(progress);
                }
            });

        } else {
            //Save an empty tree
            new EvaluationTree(FunctionHelper.createNew(new NoneEvaluate.Info())).save(breezeApi, includeChildAnalysis);
        }


        // The single write of the finished document, which also creates missing parent directories
        // for the target file.
        XmlProperties.createDirectoriesAndOutputXML(xmlFile, doc);
    }

    /**
     * Caps max lines by the largest actual frame count. For example, maxLines 500 with counts 300
     * and 450 gives 450, while counts of 700 give 500.
     */
    private static int getMaxLines(int maxLines, List<FrameCount> actualRowsInSamples) {
        // With no sample counts, the configured value is returned unchanged.
        if (actualRowsInSamples == null || actualRowsInSamples.isEmpty()) {
            return maxLines;
        }

        //Return min value of the max line property or the actual max rows in analyzed samples
        int max = actualRowsInSamples.stream().mapToInt(FrameCount::getValue).max().orElse(0);

        // When every count is zero or negative, the largest value is not positive and the
        // configured value is kept rather than exporting zero.
        return max > 0 ? Math.min(max, maxLines) : maxLines;
    }

    /**
     * Describes one numeric value that the runtime requires: its label, unit, allowed range and a
     * value used for display.
     */
    public static class MandatoryRuntimeParameter {
        public String name;
        public String unit;
        public float min;
        public float max;
        public float step;
        public float value;

        public MandatoryRuntimeParameter(String name, float min, float max, float step, float value, String unit) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.unit = unit;
            this.value = value;
        }

        @Override
        public String toString() {
            // Shows name, formatted value and unit, with the unit placed directly after the
            // number, for example "Speed 2.5m/s".
            return name + " " + RtDataFormat.toString(value) + unit;
        }
    }

    /**
     * Returns false and shows an information dialog for the first problem it finds: empty text
     * first, then any validator failure. Closing the dialog returns focus to the field and selects
     * its text.
     */
    public static boolean validateField(EntryMainPanel mainPanel, BreezeInputField.Number inputField) {
        // Empty text is rejected before validation, so the min/max validator is never asked about
        // a blank value.
        if (inputField.getValue().isEmpty()) {
            BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setTitle("Mandatory field")
                    .setText(inputField.getDescription() + " is a mandatory input field")
                    .setActionListener(e -> SwingUtilities.invokeLater(inputField::requestFocusAndSelectAll)));

            return false;
        }

        // A null result means the text passed; a non-null result carries the reason shown to the
        // user.
        ValidatorResult result = inputField.getTextField().validateText(inputField.getValue());
        if (result != null) {
            BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setTitle("Input is not valid")
                    .setText(inputField.getDescription() + " input is not valid\n\nReason: " + result.getResult())
                    .setActionListener(e -> SwingUtilities.invokeLater(inputField::requestFocusAndSelectAll)));

            return false;
        }

        return true;
    }

    /**
     * Packs the workspace properties file and the runtime folder into one zip chosen by the user;
     * if the dialog is cancelled, nothing is written.
     */
    public static void exportRuntimeWorkspace(EntryMainPanel mainPanel) {
        jopensaveDialog fc = new jopensaveDialog("Export Breeze Runtime workspace", mainPanel);
        // The default name includes the date and time down to the minute, using underscores
        // instead of colons so it is valid as a file name.
        fc.setFileName("BreezeRuntime_Workspace_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date()) + ".zip");
        // Nothing runs unless the save dialog is confirmed.
        if (fc.saveshow()) {
            WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
            File zipFile = fc.getSelectedFile();
            ZipManager zipper = new ZipManager(zipFile);
            // The properties file goes in as a single entry, and the whole runtime folder is
            // stored under a `Data` folder inside the archive.
            zipper.addFile(workspace.getBreezeProperties());
            zipper.addFolder(workspace.getRuntimePath(), "Data");
            // Runs with an empty progress manager, so no progress is shown while the zip is built
            // and the call returns only after it finishes.
            zipper.perform(BreezeProgressManager.createEmpty());

            // After the zip is written, a toast confirms the export and the folder holding the zip
            // is opened in the system file explorer.
            ToastHandler.getInstance().showToast(mainPanel.getFrame(), "Breeze Runtime workspace exported");
            FileHelper.openExplorerOnPath(zipFile.getParentFile());
        }
    }
}
