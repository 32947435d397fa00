/*
 * Builds a wizard that writes the measurements of the selected entry to a CSV file, adding a file
 * view and a settings view. The settings view lists the workflow's segmentation levels as rows of
 * checkboxes, each carrying a pair of level index and node. It also holds output options whose
 * visibility or enabled state depends on the workflow and on the segmentation selection. enterStep
 * passes the chosen folder to the explorer option. On Finish the ticked checkboxes become
 * SegmentationIdentifier values and CsvReportCreator writes the file with the chosen delimiter and
 * decimal separator; the options are then stored, and onFinish may open the result in Evince or a
 * file explorer.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.report.CsvReportCreator;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.map.dataexport.ExportCSV;

public class PPExportProperties extends AbstractWizardPanel.AbstractExportWizard {

    /**
     * Lists this wizard as the "CSV" export and builds it for the given page, title and object.
     */
    public static class Info extends PPInfo.PPExportInfo {

        @Override
        public String getDescription() {
            return "Table data and average spectrum to comma separated text file";
        }

        @Override
        public String getName() {
            return "CSV";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel parentPage, String title, Object object) {
            return new PPExportProperties(parentPage, title, object);
        }

    }

    private final FileChooserPanel fileSelectionPanel;

    /**
     * Holds the checkboxes in display order, with index 0 for the function-tree root and the
     * segmentation rows after it; the callback relies on the root being first.
     */
    private final ArrayList<BreezeCheckBox> segmentationCheckBoxes = new ArrayList<>();

    /**
     * Shown only for workflows with depth registration. It is read with isVisibleAndSelected, so a
     * hidden box exports as false.
     */
    private final WizardComponents.ExportOptionCheckBox shouldMergeCheckBox = new MergeDepthCheckBox();
    private final WizardComponents.ExportOptionCheckBox includeSubsampleNamesCheckbox = new IncludeSubsampleNamesCheckBox();
    private final WizardComponents.ExportOptionCheckBox includeWavelengthCheckBox = new IncludeWavelengthCheckBox();

    private final WizardComponents.ExportOptionCheckBox openInEvinceCheckBox = new WizardComponents.OpenInEvinceCheckBox();
    private final WizardComponents.OpenInExplorerCheckBox openExplorerCheckBox = new WizardComponents.OpenInExplorerCheckBox();
    /**
     * The delimiter defaults to ";" and the decimal separator to "."; both values are passed as
     * typed to CsvReportCreator.
     */
    private final WizardComponents.ExportTextField delimiterInputField = new WizardComponents.ExportTextField("csvDelimiter", "Column delimiter", ";");
    private final WizardComponents.ExportTextField decimalFormatInputField = new WizardComponents.ExportTextField("decimal", "Decimal separator", ".");

    public PPExportProperties(EntryMainPanel parentPage, String title, Object object) {
        super(parentPage, parentPage.getPageType(), title, object);

        this.fileSelectionPanel = new FileChooserPanel(this,
                PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
        // The filter's extension and description come from ExportCSV, while the default file name
        // below uses the literal "csv".
        ExportCSV exportCSV = new ExportCSV();
        this.fileSelectionPanel.addExtension(new String[]{exportCSV.getExt()}, exportCSV.getDescription());
        this.fileSelectionPanel.addFiltersIntoDialog();
        this.fileSelectionPanel.setMultiSelectionEnabled(false);
        this.fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);

        //-------------------------------------------------------------------------------
        // define default file name and workspace folder
        //-------------------------------------------------------------------------------
        File defaultFile = PPExportHtml.createDefaultExportFile((Entry) object, "csv");
        // Creates the default folder so the chooser can open in it; the mkdirs result is not
        // checked.
        defaultFile.getParentFile().mkdirs();
        this.fileSelectionPanel.setCurrentDirectory(defaultFile.getParentFile());
        this.fileSelectionPanel.setSelectedFile(defaultFile);

        ViewClass fileSettingsViewClass = new ViewClass("Export file",
                PPTextHelper.getChooseFolderDefaultText(), this.fileSelectionPanel);
        viewClassList.add(fileSettingsViewClass);

        PPDescriptionPanel settingsPanel = new PPDescriptionPanel(
                "Provide settings for export to a CSV text file. "
                        + "Press Finish to perform the export.\n\n"
        );

        // The object must resolve to a workflow here and must also be an Entry, since it is cast
        // for the default file and for the note at the bottom.
        Workflow workflow = Workflow.getWorkflow(object);
        FunctionTreeNode functionTreeNodeRoot = workflow.getRoot();
        int segmentationLevel = workflow.getSegmentationLevel();

        // Level counter: 0 for the root row, then increased by one for each segmentation list.
        int segmentationIndex = 0;

        ArrayList<JComponent> list = new ArrayList<>();
        //-------------------------------------------------------------------------------
        // Make selectable list of segmentations
        //-------------------------------------------------------------------------------
        {
            settingsPanel.addSeparator("Segmentations:");

            // Subsample names only make sense when a segmentation below the root is selected
            BreezeCheckBox.CheckBoxCallback callback = ignore -> {
                // skip(1) leaves out the root checkbox, so the option is enabled only when some
                // segmentation below the root is ticked. For example, ticking only the root
                // disables the option and clears its tick.
                boolean enable = this.segmentationCheckBoxes.stream().skip(1).anyMatch(AbstractButton::isSelected);
                this.includeSubsampleNamesCheckbox.setEnabled(enable);
                if (!enable){
                    this.includeSubsampleNamesCheckbox.setSelected(false);
                }
            };

            // Add function root
            {
                BreezeCheckBox comp = new BreezeCheckBox(
                        functionTreeNodeRoot.getAliasOrNodeString(), false, callback);
                // The root's item pairs index 0 with the FunctionTreeNode itself.
                comp.setItem(Pair.of(segmentationIndex, functionTreeNodeRoot));
                // Preselects the row matching the workflow's segmentation level, so with level 0
                // only the root starts ticked.
                comp.setSelected(segmentationLevel == segmentationIndex);
                list.add(comp);
                segmentationCheckBoxes.add(comp);
                // Adds a row holding only the root checkbox; list is replaced before each later
                // row.
                settingsPanel.addHorizontalSiblings(list);
            }

            for (SegmentationNodeList segmentationNodeList : SegmentationNode
                    .getSegmentationLists(functionTreeNodeRoot)) {
                ++segmentationIndex;
                list = new ArrayList<>();
                for (SegmentationNode segmentationNode : segmentationNodeList) {
                    BreezeCheckBox comp = new BreezeCheckBox(
                            segmentationNode.getAliasOrNodeString(), false, callback);
                    // A list with one node stores null instead of the node, so finishWizard gives
                    // it a null uid. With several nodes, each box keeps its own node so they can
                    // be told apart. Every box in the row matching the segmentation level starts
                    // ticked.
                    comp.setItem(Pair.of(segmentationIndex,
                            segmentationNodeList.size() > 1 ? segmentationNode : null));
                    comp.setSelected(segmentationLevel == segmentationIndex);
                    list.add(comp);
                    segmentationCheckBoxes.add(comp);
                }
                settingsPanel.addHorizontalSiblings(list);
            }
        }

        settingsPanel.addSeparator("Options");

        this.shouldMergeCheckBox.setVisible(workflow.getDepthRegistration());
        settingsPanel.addOptionIndent(this.shouldMergeCheckBox);
        settingsPanel.addOptionIndent(this.includeSubsampleNamesCheckbox);
        settingsPanel.addOptionIndent(this.includeWavelengthCheckBox);
        settingsPanel.addSeparator("Output file options");
        settingsPanel.addOptionIndentNoFill(this.delimiterInputField);
        settingsPanel.addOptionIndentNoFill(this.decimalFormatInputField);

        settingsPanel.addOptionIndent(this.openInEvinceCheckBox);
        settingsPanel.addOptionIndent(this.openExplorerCheckBox);
        // The note text comes from the Entry's own count of groups and measurements and is fixed
        // when the wizard is built.
        settingsPanel.addBottomOption(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note,
                (((Entry) object).formatNumberGroupsAndMeasurements() + " will be exported")));

        ViewClass settingsViewClass = new ViewClass("Settings",
                "Setting for export properties", settingsPanel);
        viewClassList.add(settingsViewClass);

        // Registers both views with the base wizard once they are complete.
        setLists(viewClassList);

    }

    @Override
    public void enterStep(int step) {
        super.enterStep(step);

        // On entering step index 1, the explorer option gets the folder of the current chooser
        // selection. This repeats each time the step is entered, so a changed file is picked up.
        if (step == 1) {
            this.openExplorerCheckBox.setFolder(fileSelectionPanel.approveSelectionAndGetSelectedFolder());
        }
    }

    @Override
    protected void finishWizard() {
        // A null result aborts silently, and no progress dialog starts.
        File csvReportFile = this.fileSelectionPanel.approveSelectionAndGetSelectedFile();
        if (csvReportFile != null) {
            BreezeProgressDialog.startProgress(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
                @Override
                public void runAction() {
                    setInfoText("Exporting to CSV file");

                    ArrayList<SegmentationIdentifier> indexList = new ArrayList<>();
                    // Turns each ticked box into an identifier, with the level index as key and a
                    // uid only when the stored value is a SegmentationNode. For example, ticking
                    // the root and node B of a two-node list at level 1 gives (0, null) and (1,
                    // B's uid), while a ticked single-node list at level 2 gives (2, null).
                    for (BreezeCheckBox checkbox : segmentationCheckBoxes) {
                        if (checkbox.isSelected()) {
                            int index = (int) (((Pair) checkbox.getItem()).getKey());
                            if (((Pair) checkbox.getItem()).getValue() instanceof SegmentationNode) {
                                SegmentationNode node = (SegmentationNode) ((Pair) checkbox.getItem()).getValue();
                                indexList.add(new SegmentationIdentifier(index, node.getUid()));
                            } else {
                                indexList.add(new SegmentationIdentifier(index, null));
                            }

                        }
                    }

                    // Measurements are gathered from entryData at run time, not at construction.
                    List<Measurement> measurements = Measurement
                            .getMeasurements(entryData);
                    // The merge and subsample flags use isVisibleAndSelected, so options that are
                    // not shown count as false.
                    new CsvReportCreator(csvReportFile, measurements, delimiterInputField.getValue(),
                            decimalFormatInputField.getValue(), includeWavelengthCheckBox.isSelected(), indexList,
                            shouldMergeCheckBox.isVisibleAndSelected(), includeSubsampleNamesCheckbox.isVisibleAndSelected()).write();

                    // These calls run only after write returns, so an exception from the writer
                    // skips them.
                    delimiterInputField.store();
                    decimalFormatInputField.store();
                    includeWavelengthCheckBox.store();

                    shouldMergeCheckBox.store();
                    includeSubsampleNamesCheckbox.store();
                    includeWavelengthCheckBox.store();

                    openInEvinceCheckBox.store();
                    openExplorerCheckBox.store();
                }

                @Override
                public void onFinish() {
                    // Evince opens only if its option is both enabled and ticked; the explorer
                    // opens the CSV's parent folder.
                    if (openInEvinceCheckBox.isEnabled() && openInEvinceCheckBox.isSelected()) {
                        EvinceHelper.startEvince(csvReportFile);
                    }
                    if (openExplorerCheckBox.isSelected()) {
                        FileHelper.openExplorerOnPath(csvReportFile.getParentFile());
                    }
                }
            }, "Export values");
        }
    }

    /**
     * Uses the key "mergeDepth"; its value reaches the report only while the box is visible.
     */
    public static class MergeDepthCheckBox extends WizardComponents.ExportOptionCheckBox {

        public MergeDepthCheckBox() {
            super("mergeDepth", "Merge objects in the same Depth Registration interval", true, null);
        }
    }

    /**
     * Its enabled and ticked state is driven by the segmentation callback in the constructor.
     */
    public static class IncludeSubsampleNamesCheckBox extends WizardComponents.ExportOptionCheckBox {

        public IncludeSubsampleNamesCheckBox() {
            super("include", "Add column with object (sub-sample) names", true, null);
        }
    }

    /**
     * Its state is passed to CsvReportCreator as the wavelength flag.
     */
    public static class IncludeWavelengthCheckBox extends WizardComponents.ExportOptionCheckBox {

        public IncludeWavelengthCheckBox() {
            super("includeWavelength", "Add columns with average values for the spectrum wavelengths", true, null);
        }
    }

}
