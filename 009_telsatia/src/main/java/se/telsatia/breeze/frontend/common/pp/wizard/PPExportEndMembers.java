/*
 * Wizard panel that collects settings for exporting end members of the main panel's selected
 * measurements to CSV. Settings are segmentation level and id, a merge option, one file or
 * separate files in a folder, the naming column, the delimiter and whether to open the explorer.
 * finishWizard turns the chosen path into a target file or folder and creates directories. It then
 * runs CsvEndMembersReportCreator.createEndMembers in a progress dialog and stores the remembered
 * options. The nested Info supplies the list name, description and a factory for the panel.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.IOException;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.report.CsvEndMembersReportCreator;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;

public class PPExportEndMembers extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Used for the default file path and again when a directory is chosen in single-file mode, so
	 * the file inside it gets the same name.
	 */
	private final String defaultName;

	public static class Info extends PPInfo.PPExportInfo {
		@Override
		public String getDescription() {
			return "Group members to End Member format for unmixing descriptor";
		}

		@Override
		public String getName() {
			return "End Member";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String processCode, Object entryData) {
			return new PPExportEndMembers(mainPanel, processCode, entryData);
		}
	}

	private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
	private final PPExportSegmentation.SegmentationIdInputField segComboBox = new PPExportSegmentation.SegmentationIdInputField();
	private final FileInputField.FolderInputField folderInputField;
	private final FileInputField fileInputField;
	private final WizardComponents.ExportInputField<String> typeComboBox = new WizardComponents.ExportInputField<>("Type");

	private final WizardComponents.ExportInputField nameComboBox = new WizardComponents.ExportInputField<>("Name");
	/**
	 * Defaults to a semicolon; the typed value is stored only after an export call has returned.
	 */
	private final WizardComponents.ExportTextField delimiterInputField = new WizardComponents.ExportTextField("csvDelimiter", "Delimiter", ";");

	private final WizardComponents.ExportOptionCheckBox shouldMergeCheckBox = new PPExportProperties.MergeDepthCheckBox();
	private final WizardComponents.ExportOptionCheckBox openExplorerCheckBox = new WizardComponents.OpenInExplorerCheckBox();

	public PPExportEndMembers(EntryMainPanel mainPanel, String processCode, Object entryData) {
		super(mainPanel, mainPanel.getPageType(), processCode, entryData);
		Workflow workflow = Workflow.getWorkflow(entryData);
		File defaultExportFolder = new File(((Entry) entryData).getFolder(), "Export");
		// The Export folder under the entry's folder is created up front so both the file and the
		// folder chooser can start in it.
		defaultExportFolder.mkdir();
		// For an entry named "CoreA" this gives "CoreA_endmembers.csv".
		this.defaultName = ((Entry) entryData).getName() + "_endmembers.csv";
		String defaultFilePathName = new File(defaultExportFolder, defaultName).getAbsolutePath();

		PPDescriptionPanel nui = new PPDescriptionPanel(
				"Provide settings for exporting endmembers for use in Constrained Spectral Unmixing. Press Finish to perform the export.");

		// setChangedListener adds a listener: this one makes the segmentation-id field follow the
		// selection, the one set further down the merge checkbox.
		segmentationComboBox.setChangedListener(
				seg -> segComboBox.setVisible(segComboBox.init(segmentationComboBox.getSelectedItem())));
		segmentationComboBox.setLabelWidth(120);
		segmentationComboBox.setUnit(" ");
		segmentationComboBox.setUnitLabelWidth(100);
		nui.addOption(segmentationComboBox);

		segmentationComboBox
				.setChangedListener(seg -> shouldMergeCheckBox.setVisible(segmentationComboBox.shouldOfferMergeIntervalChoice()));
		segmentationComboBox.init(Workflow.getWorkflow(entryData));
		nui.addOption(shouldMergeCheckBox);

		segComboBox.setLabelWidth(120);
		segComboBox.setUnit(" ");
		segComboBox.setUnitLabelWidth(100);
		nui.addOption(segComboBox);

		fileInputField = new FileInputField(this, "Select file", defaultFilePathName);
		fileInputField.getInputField().setLabelWidth(120);

		folderInputField = new FileInputField.FolderInputField(this, "Select folder", defaultExportFolder);
		folderInputField.getInputField().setLabelWidth(120);
		// Starts hidden to match single-file mode, the first type entry; the type listener below
		// swaps the file and folder fields.
		folderInputField.setVisible(false);

		typeComboBox.setUnit(" ");
		typeComboBox.setUnitLabelWidth(100);
		typeComboBox.addItem("All in one file");
		typeComboBox.addItem("Separate files");
		typeComboBox.getComboBox().setName("typeFile");
		typeComboBox.setChangedListener(type -> {
			// Mode is chosen by comparing the label text, so this string must match the item added
			// above and the check in finishWizard.
			boolean toSingleFile = type.equals("All in one file");
			folderInputField.setVisible(!toSingleFile);
			fileInputField.setVisible(toSingleFile);
		});
		nui.addOption(typeComboBox);
		nui.addOption(folderInputField);
		nui.addOption(fileInputField);

		nameComboBox.setUnit(" ");
		nameComboBox.setUnitLabelWidth(100);
		// "Default" always comes first; each separator is added only when identifiers or category
		// factors exist, so no empty section appears.
		nameComboBox.addItem("Default");

		if (workflow.getIdentifiers().size() > 0) {
			nameComboBox.addSeparator();
			for (Identifier identifier : workflow.getIdentifiers()) {
				nameComboBox.addItem(identifier);
			}
		}
		if (workflow.getCategoryFactors().size() > 0) {
			nameComboBox.addSeparator();
			for (CategoryFactor factor : workflow.getCategoryFactors()) {
				nameComboBox.addItem(factor);
			}
		}

		nui.addOption(nameComboBox);
		nui.addOptionNoFill(delimiterInputField);

		nui.addSeparator("Options");
		nui.addOptionIndent(openExplorerCheckBox);

		viewClassList.add(new ViewClass("Settings", "Setting for exporting End Members to file", nui));
		setLists(viewClassList);
	}

	@Override
	protected void finishWizard() {
		// "All in one file" maps to AllVertical and any other choice to Vertical; isSingleFile is
		// derived from this mapping.
		CsvEndMembersReportCreator.EndMemberType endMemberType = typeComboBox.getSelectedItem().equals("All in one file") ?
				CsvEndMembersReportCreator.EndMemberType.AllVertical : CsvEndMembersReportCreator.EndMemberType.Vertical;
		boolean isSingleFile = endMemberType == CsvEndMembersReportCreator.EndMemberType.AllVertical;

		File file1 = isSingleFile ? fileInputField.getFile() : folderInputField.getFile();
		if (file1 != null) {
			// isDirectory is true only for an existing directory. In single-file mode such a pick
			// becomes a file inside it, e.g. choosing Export gives Export/CoreA_endmembers.csv. A
			// non-directory path gets its parent folders created instead.
			if (file1.isDirectory()) {
				file1.mkdirs();
				if (isSingleFile) {
					file1 = new File(file1, this.defaultName);
				}
			} else {
				file1.getParentFile().mkdirs();
			}
		}
		// A final copy is needed because the anonymous progress action below captures it.
		final File exportFolderOrFile = file1;

		// A null path from either chooser means nothing is exported and no dialog opens.
		if (exportFolderOrFile != null) {
			BreezeProgressDialog.startProgress(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
				@Override
				public void onFinish() {
					if (openExplorerCheckBox.isSelected())
						FileHelper.openExplorerOnPath(isSingleFile ? exportFolderOrFile.getParentFile() : exportFolderOrFile);
				}

				@Override
				public void runAction() throws IOException {
					setInfoText("Exporting End Members to CSV file(s)");

					// Measurements come from the main panel's current selection, not only from the
					// entry the wizard was opened on.
					CsvEndMembersReportCreator.createEndMembers(exportFolderOrFile,
							Measurement.getMeasurements(mainPanel.getSelectedEntries()),
							delimiterInputField.getValue(),
							segComboBox.getUids(),
							endMemberType,
							nameComboBox.getSelectedItem(),
							shouldMergeCheckBox.isVisibleAndSelected(),
							segComboBox.getSelectedItem());

					// The options are stored after createEndMembers returns, so an exception from
					// the export leaves the stored values unchanged.
					delimiterInputField.store();
					shouldMergeCheckBox.store();
					openExplorerCheckBox.store();

				}
			}, "Export values");
		}
	}
}
