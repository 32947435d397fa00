/*
 * Builds a two-step wizard that exports the selected entry's measurements to a CSV file. The first
 * step picks the output file, which defaults to a path derived from the entry. The second step
 * shows the workflow root and each segmentation list as check boxes, followed by option check
 * boxes and the delimiter and decimal fields. Each segmentation check box carries a Pair of level
 * index and node. On Finish, the selected boxes become SegmentationIdentifier values that are
 * passed with the options to CsvReportCreator inside a progress dialog. The option values are then
 * stored, and the file or its folder may be opened.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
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
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.dataexport.ExportCSV;

@SuppressWarnings("PMD.ExcessivePublicCount")
public class PPExportProperties extends AbstractWizardPanel.AbstractExportWizard {
    /**
     * Descriptor for the CSV export: it supplies the menu name and description, and builds a new
     * wizard for a main panel, file name and selected item.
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
        public BreezeMainPanel createWizard(final EntryMainPanel mainPanel, final String filename, final Object selectedItem) {
            return new PPExportProperties(mainPanel, filename, selectedItem);
        }
    }

    /**
     * Set up in the constructor, then read again in enterStep to refresh the explorer folder and
     * in finishWizard to get the target file.
     */
    private final FileChooserPanel fileSelectionPanel;
    /**
     * Boxes are kept in creation order. Index 0 is always the root box, and the nodes of each
     * segmentation list follow in order. The selection callback depends on this order when it
     * skips the first element.
     */
    private final ArrayList<BreezeCheckBox> segmentationCheckBoxes = new ArrayList<>();

    /**
     * Shown only when the workflow uses depth registration. finishWizard reads it through
     * isVisibleAndSelected, so a hidden box counts as unselected.
     */
    private final WizardComponents.ExportOptionCheckBox shouldMergeCheckBox = new MergeDepthCheckBox();
    private final WizardComponents.ExportOptionCheckBox includeSubsampleNamesCheckbox = new IncludeSubsampleNamesCheckBox();
    private final WizardComponents.ExportOptionCheckBox includeWavelengthCheckBox = new IncludeWavelengthCheckBox();
    private final WizardComponents.ExportOptionCheckBox openInEvinceCheckBox = new WizardComponents.OpenInEvinceCheckBox();
    private final WizardComponents.OpenInExplorerCheckBox openExplorerCheckBox = new WizardComponents.OpenInExplorerCheckBox();
    /**
     * Each field takes a key, a label and a default value. The defaults ";" and "." are different,
     * so the settings step passes validation unless the user changes them.
     */
    private final WizardComponents.ExportTextField delimiterInputField = new WizardComponents.ExportTextField("csvDelimiter", "Column delimiter", ";");
    private final WizardComponents.ExportTextField decimalFormatInputField = new WizardComponents.ExportTextField("decimal", "Decimal separator", ".");

    public PPExportProperties(EntryMainPanel mainPanel, String filename, Object selectedItem) {
        // selectedItem must be an Entry, because it is cast to Entry below and also used to look
        // up the workflow.
        super(mainPanel, mainPanel.getPageType(), filename, selectedItem);
        fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);

        ExportCSV exportCSV = new ExportCSV();
        fileSelectionPanel.addExtension(new String[]{exportCSV.getExt()}, exportCSV.getDescription());
        fileSelectionPanel.addFiltersIntoDialog();
        fileSelectionPanel.setMultiSelectionEnabled(false);
        fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
        File defaultCsvFile = PPExportHtml.createDefaultExportFile((Entry) selectedItem, "csv");
        File parentFile = defaultCsvFile.getParentFile();
        // The default file's parent folder is created here, so the chooser can open in a directory
        // that exists.
        parentFile.mkdirs();
        fileSelectionPanel.setCurrentDirectory(parentFile);
        fileSelectionPanel.setSelectedFile(defaultCsvFile);
        viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(),
                fileSelectionPanel));

        // This anonymous panel adds one check before leaving the settings step. If delimiter and
        // decimal are both ",", a value like "1,5" could not be told apart from two columns. In
        // that case the user is told, and Failed is returned instead of the base validation
        // result.
        PPDescriptionPanel csvPropertiesPanel = new PPDescriptionPanel("Provide settings for export to a CSV text file. Press Finish to perform the export.\n\n") {
            @Override
            public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
                String delimiter = delimiterInputField.getValue();
                String decimal = decimalFormatInputField.getValue();
                // Only equal values with a non-null delimiter are rejected; a null delimiter skips
                // this check.
                if (delimiter != null && delimiter.equals(decimal)) {
                    BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setTitle("CSV Settings").setText("Column delimiter and decimal separator cannot be the same character."));
                    return WizardStep.LeaveResult.Failed;
                }
                return super.checkValidContent(callback);
            }
        };
        Workflow workflow = Workflow.getWorkflow(selectedItem);
        final FunctionTreeNode root = workflow.getRoot();
        // Pre-selects every box whose index equals this level. For example, with level 2, all
        // nodes in the second segmentation list start checked.
        int segmentationLevel = workflow.getSegmentationLevel();
        String text = root.getAliasOrNodeString();
        int segmentationIndex = 0;
        // Sub-sample names can only be included when a segmentation below the root is selected
        final BreezeCheckBox.CheckBoxCallback segmentationSelectChangeCallback = (changedBox) -> {
            // skip(1) leaves out the root box. If only the root, or nothing, is selected, the
            // sub-sample option is disabled and also unchecked, so it cannot stay checked while
            // disabled.
            boolean anyMatch = segmentationCheckBoxes.stream().skip(1).anyMatch(AbstractButton::isSelected);
            includeSubsampleNamesCheckbox.setEnabled(anyMatch);
            if (!anyMatch) {
                includeSubsampleNamesCheckbox.setSelected(false);
            }
        };
        {
            // The block keeps the root row's local variables apart from the loop variables below.
            ArrayList<Component> rowList = new ArrayList<>();
            csvPropertiesPanel.addSeparator("Segmentations:");
            BreezeCheckBox checkBox = new BreezeCheckBox(text, false, segmentationSelectChangeCallback);
            // The root gets Pair(0, root). Because root is a FunctionTreeNode, not a
            // SegmentationNode, finishWizard maps it to SegmentationIdentifier(0, null).
            checkBox.setItem(Pair.of(segmentationIndex, root));
            checkBox.setSelected(segmentationLevel == segmentationIndex);
            rowList.add(checkBox);
            segmentationCheckBoxes.add(checkBox);
            csvPropertiesPanel.addHorizontalSiblings(rowList);
        }

        List<SegmentationNodeList> segmentationLists = SegmentationNode.getSegmentationLists(root);
        for (SegmentationNodeList nodeList : segmentationLists) {
            // The index goes up before each row is built, so the first segmentation list gets
            // level 1, the next gets 2, and so on.
            segmentationIndex++;
            ArrayList<Component> rowList = new ArrayList<>();
            for (SegmentationNode node : nodeList) {
                BreezeCheckBox checkBox = new BreezeCheckBox(node.getAliasOrNodeString(), false, segmentationSelectChangeCallback);
                // A node is stored only when its list has more than one node. For example, a list
                // [A, B] at level 2 gives Pair(2, A) and Pair(2, B), while a single-node list [C]
                // at level 3 gives Pair(3, null), so the export receives only the level.
                checkBox.setItem(Pair.of(segmentationIndex, nodeList.size() > 1 ? node : null));
                checkBox.setSelected(segmentationLevel == segmentationIndex);
                rowList.add(checkBox);
                segmentationCheckBoxes.add(checkBox);
            }
            csvPropertiesPanel.addHorizontalSiblings(rowList);
        }
        csvPropertiesPanel.addSeparator("Options");
        shouldMergeCheckBox.setVisible(workflow.getDepthRegistration());
        csvPropertiesPanel.addOptionIndent(shouldMergeCheckBox);
        csvPropertiesPanel.addOptionIndent(includeSubsampleNamesCheckbox);
        csvPropertiesPanel.addOptionIndent(includeWavelengthCheckBox);
        csvPropertiesPanel.addSeparator("Output file options");
        csvPropertiesPanel.addOptionIndentNoFill(delimiterInputField);
        csvPropertiesPanel.addOptionIndentNoFill(decimalFormatInputField);
        csvPropertiesPanel.addOptionIndent(openInEvinceCheckBox);
        csvPropertiesPanel.addOptionIndent(openExplorerCheckBox);

        // The note shows which measurement groups and measurements the export will include, as
        // formatted by the entry.
        csvPropertiesPanel.addBottomOption(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note, ((Entry) selectedItem).formatNumberGroupsAndMeasurements() + " will be exported"));
        viewClassList.add(new ViewClass("Settings", "Setting for export properties", csvPropertiesPanel));

        // Registers the two steps in order: file selection is step 0 and settings is step 1.
        setLists(viewClassList);
    }

    @Override
    public void enterStep(int step) {
        // The base class handles the step change first; this override only adds work for step 1.
        super.enterStep(step);

        // A bit hacky but need to update the folder of the export
        if (step == 1) {
            // Each time the settings step is entered, the explorer option takes the folder
            // approved in step 0. If the user goes back and picks another folder, this keeps the
            // option up to date.
            openExplorerCheckBox.setFolder(fileSelectionPanel.approveSelectionAndGetSelectedFolder());
        }
    }

    @Override
    protected void finishWizard() {
        // When this returns null, no progress dialog starts and nothing is written.
        File csvReportFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
        if (csvReportFile != null) {
            BreezeProgressDialog.startProgress(getFrame(), new WizardProgressAction(this) {
                @Override
                public void runAction() {
                    setInfoText("Exporting to CSV file");
                    ArrayList<SegmentationIdentifier> segmentationIdentifierList = new ArrayList<>();
                    // Unselected boxes are skipped. Because boxes are visited in creation order,
                    // the identifiers come out ordered by level and then by node.
                    for (BreezeCheckBox segmentationCheckBox : segmentationCheckBoxes) {
                        if (!segmentationCheckBox.isSelected()) {
                            continue;
                        }
                        // The raw Pair casts rely on each item having been set in the constructor
                        // with an Integer key and a node or null value.
                        int segmentationLevel = (Integer) ((Pair) segmentationCheckBox.getItem()).getKey();
                        if (((Pair) segmentationCheckBox.getItem()).getValue() instanceof SegmentationNode) {
                            SegmentationNode node = (SegmentationNode) ((Pair) segmentationCheckBox.getItem()).getValue();
                            segmentationIdentifierList.add(new SegmentationIdentifier(segmentationLevel, node.getUid()));
                        }
                        else {
                            segmentationIdentifierList.add(new SegmentationIdentifier(segmentationLevel, null));
                        }
                    }
                    // Merge and sub-sample names use isVisibleAndSelected, so a hidden box gives
                    // false. Wavelength and the separators are read as shown on screen.
                    CsvReportCreator creator = new CsvReportCreator(csvReportFile, Measurement.getMeasurements((Object) entryData), delimiterInputField.getValue(), decimalFormatInputField.getValue(), includeWavelengthCheckBox.isSelected(), segmentationIdentifierList, shouldMergeCheckBox.isVisibleAndSelected(), includeSubsampleNamesCheckbox.isVisibleAndSelected());
                    creator.write();

                    // Option values are stored only after write returns, so the current choices
                    // are kept for the next export.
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
                    // The CSV is opened in Evince only if that box is both enabled and selected.
                    // The explorer box is checked for selection only.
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
     * Each of these nested check boxes only fixes the constructor arguments of
     * ExportOptionCheckBox, including a key and the label the user sees.
     */
    public static class MergeDepthCheckBox extends WizardComponents.ExportOptionCheckBox {
        public MergeDepthCheckBox() {
            super("mergeDepth", "Merge objects in the same Depth Registration interval", true, null);
        }
    }

    public static class IncludeSubsampleNamesCheckBox extends WizardComponents.ExportOptionCheckBox {
        public IncludeSubsampleNamesCheckBox() {
            super("include", "Add column with object (sub-sample) names", true, null);
        }
    }

    public static class IncludeWavelengthCheckBox extends WizardComponents.ExportOptionCheckBox {
        public IncludeWavelengthCheckBox() {
            super("includeWavelength", "Add columns with average values for the spectrum wavelengths", true, null);
        }
    }
}
