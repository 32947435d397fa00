/*
 * Exports measurement table data with thumbnails to an HTML report through
 * FreemarkerReportCreator. It also provides static helpers that build default export file names,
 * which the group export uses. The constructor builds an html-only chooser defaulting to the
 * entry's Export folder. A Settings page offers segmentation level and id, a merge option, opening
 * in a browser and disabling JavaScript. finishWizard writes the report in a cancellable progress
 * dialog, optionally opens it in the desktop browser, and treats cancellation as a quiet end.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Desktop;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;

public class PPExportHtml extends AbstractWizardPanel.AbstractExportWizard {

    private final FileChooserPanel fileSelectionPanel;

    public static class Info extends PPInfo.PPExportInfo {
        @Override
        public String getDescription() {
            return "Table data with thumbnails to html report";
        }

        @Override
        public String getName() {
            return "Html report";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String processCode, Object entryData) {
            return new PPExportHtml(mainPanel, processCode, entryData);
        }
    }

    private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
    private final PPExportSegmentation.SegmentationIdInputField segmentationIdInputField = new PPExportSegmentation.SegmentationIdInputField();
    private final BreezeCheckBox shouldMergeCheckBox = new BreezeCheckBox("Depth Interval: Merge samples from same interval", true);
    private final BreezeCheckBox showBrowserCheckBox;

    private BreezeCheckBox disableJavaScript;

    public PPExportHtml(EntryMainPanel mainPanel, String processCode, Object entryData) {
        super(mainPanel, mainPanel.getPageType(), processCode, entryData);

        fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
        fileSelectionPanel.addExtension(new String[]{"html"}, "Html data format");
        fileSelectionPanel.addFiltersIntoDialog();
        fileSelectionPanel.setMultiSelectionEnabled(false);
        fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);

        File defaultFileValue = createDefaultExportFile((Entry) entryData, "html");
        defaultFileValue.getParentFile().mkdirs();
        fileSelectionPanel.setCurrentDirectory(defaultFileValue.getParentFile());
        fileSelectionPanel.setSelectedFile(defaultFileValue);

        viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));

        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Setting for export html. Press Finish to complete export");

        // Two listeners are attached to the segmentation box: this one re-initialises the id field
        // for the new level and shows it only when init returns true; the one below toggles the
        // merge checkbox.
        segmentationComboBox.setChangedListener(e -> segmentationIdInputField.setVisible(segmentationIdInputField.init(segmentationComboBox.getSelectedItem())));
        segmentationComboBox.setLabelWidth(120);
        descriptionPanel.addOption(segmentationComboBox);

        segmentationComboBox.setChangedListener(seg -> shouldMergeCheckBox.setVisible(segmentationComboBox.shouldOfferMergeIntervalChoice()));
        Workflow workflow = Workflow.getWorkflow(entryData);
        // Initialised only after both listeners are attached, using the same workflow later given
        // to the id field's setDefault.
        segmentationComboBox.init(workflow);
        descriptionPanel.addOption(shouldMergeCheckBox);

        segmentationIdInputField.setLabelWidth(120);
        segmentationIdInputField.setUnit(" ");
        segmentationIdInputField.setUnitLabelWidth(100);
        segmentationIdInputField.setDefault(workflow);
        descriptionPanel.addOption(segmentationIdInputField);

        descriptionPanel.addSeparator("Options");
        descriptionPanel.addOptionIndent(showBrowserCheckBox = new BreezeCheckBox("Show html report in browser", true));
        showBrowserCheckBox.setName("showbrowser");

        descriptionPanel.addOptionIndent(disableJavaScript = new BreezeCheckBox("Disable JavaScript in export", false));
        disableJavaScript.setName("noJs");

        viewClassList.add(new ViewClass("Settings", "Setting for export html", descriptionPanel));
        setLists(viewClassList);
    }

    @Override
    public Object getInData(BreezeProgressManager progressBar, UpdateVisualizationJob uvj, String text) {
        return null;
    }

    @Override
    protected boolean shouldShowToasterWhenFinished() {
        return !showBrowserCheckBox.isSelected(); // it comes up in browser so no need to toast also.
    }

    @Override
    protected void finishWizard() {
        File htmlReportFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
        if (htmlReportFile != null) {
            AbstractWizardPanel.WizardProgressAction action = new AbstractWizardPanel.WizardProgressAction(this) {
                @Override
                public void runAction() throws Exception {
                    setInfoText("Exporting to HTML file");
                    try {
                        // Measurements come from the wizard's own entry, not from the main panel
                        // selection as in the group export.
                        FreemarkerReportCreator.createReport(getProgressManager(), htmlReportFile, Measurement.getMeasurements(entryData),
                                new SegmentationIdentifier(segmentationComboBox.getSegmentationLevel(), segmentationIdInputField.getSegmentationHashId()),
                                shouldMergeCheckBox.isVisibleAndSelected(),
                                disableJavaScript.isSelected());

                        if (showBrowserCheckBox != null && showBrowserCheckBox.isSelected()) {
                            Desktop.getDesktop().browse(htmlReportFile.toURI());

                            // Keeps the progress action open for half a second after browse
                            // returns, before the dialog finishes.
                            Thread.sleep(500);
                        }
                    } catch (BreezeProgress.ProgressActionCancelledException ex) {
                        // nothing to do
                    }
                }
            };
            BreezeProgressDialog.startProgressWithCancel(getFrame(), action, "Export html file");
        }
    }

    /**
     * The default location is the Export folder inside the entry's own folder, e.g. <entry
     * folder>/Export/W_G_M.html.
     */
    public static File createDefaultExportFile(Entry entry, String extension) {
        return createDefaultExportFile(new File(entry.getFolder(), "Export"), entry, extension);
    }

    public static File createDefaultExportFile(File folder, Entry entry, String extension) {
        // Delegates to the name builder without date and time, so repeated exports of one entry
        // reuse the same default name.
        return new File(folder, createDefaultExportFileName(entry, extension));
    }

    public static String createDefaultExportFileName(Entry entry, String extension) {
        return createDefaultExportFileName(entry, extension, false);
    }

    /**
     * Builds workflow_group_entry, stopping early at the entry's own level: a workflow W gives
     * "W", a group G in W gives "W_G", and an entry M in G gives "W_G_M". A missing workflow or
     * group leaves its slot empty, e.g. "_G_M" or "W__M".
     */
    private static String getName(Entry entry) {
        StringBuilder res = new StringBuilder();
        Workflow workflow = Workflow.getWorkflow(entry);
        if (workflow != null)
            res.append(workflow.getName());
        if (entry instanceof Workflow)
            return res.toString();

        res.append("_");
        Group group = Group.getGroup(entry);
        if (group != null)
            res.append(group.getName());
        if (entry instanceof Group)
            return res.toString();

        res.append("_");
        res.append(entry.getName());
        return res.toString();
    }

    /**
     * With addDateAndTime the name gets "_", a yyyy-MM-dd_HH_mm timestamp, "_" and the entry type
     * before the extension. Exports of the same entry within one minute therefore get identical
     * names.
     */
    public static String createDefaultExportFileName(Entry entry, String extension, boolean addDateAndTime) {
        StringBuilder res = new StringBuilder(getName(entry));
        if (addDateAndTime) {
            res.append("_");
            // A new formatter is created per call and uses the JVM's default time zone and locale.
            res.append(new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date()));
            res.append("_");
            res.append(entry.getEntryType());
        }
        res.append(".");
        res.append(extension);
        return res.toString();
    }

}
