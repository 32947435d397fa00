/*
 * Wizard that imports selected files into a group as measurements, in three steps: select files,
 * preview and crop, then settings. Entering the settings step shows or hides the HySpex and
 * data-correction options according to the selected files. Leaving it is checked against the
 * reference settings. Finishing runs in a cancellable progress dialog and imports each file. It
 * then applies references, the saturation mask, data-ignore conversion and bad-pixel correction.
 * Each imported measurement replaces any same-named one in the group. The workflow is then either
 * applied or marked as needed, and missing thumbnails are made before the project is saved.
 * Construction fails when the parent has no group.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileConverter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.SaturatedPixels;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPInfo;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.dataimport.image.hdr.HdrParser;

public class PPImportData extends AbstractWizardPanel.AbstractImportWizard {
	/**
	 * Gives the name and description this import is listed under, and creates the wizard for a
	 * chosen parent.
	 */
	public static class Info extends PPInfo.PPImportInfo {
		@Override
		public String getDescription() {
			return "External measurements or image data files into group";
		}

		@Override
		public String getName() {
			return "Images";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String name, Object parent) {
			return new PPImportData(mainPanel, name, parent);
		}
	}

	private final Group group;
	private final BreezeCheckBox applyCheckBox;

	/**
	 * Choices for pixels that hit a header's data ignore values. replace() is true for both
	 * replacing choices, and ImportInputValues.replaceAll tells them apart. toString supplies the
	 * combo box label.
	 */
	public enum DataIgnoreAction {
		Ignore("Ignore"), ReplaceAllWavelength("Replace with zeros for all wavelengths"), Replace("Replace with zeros");

		private final String description;

		DataIgnoreAction(String description) {
			this.description = description;
		}

		public boolean replace() {
			return equals(ReplaceAllWavelength) || equals(Replace);
		}

		@Override
		public String toString() {
			return description;
		}
	}

	private final BreezeInputField maxSignalInputField = new BreezeInputField("Camera max signal", "", " ");
	private final BreezeInputField fieldOfViewInputField = new BreezeInputField("Field of view", "", "mm");
	private final BreezeInputField integrationTimeInputField = new BreezeInputField("Integration time", "", "µs");
	private final PPImportDataCustomReferencePanel customReference;
	private final PPImportDataTabbedPanel tabbedViewPanel;
	private final PPImportDataPreviewPanel previewPanel;
	private final CollapsePanel hyspexFilePanel = new CollapsePanel("HySpex file format specific", false);
	private final BreezeCheckBox extractDarkReferenceCheckBox = new BreezeCheckBox(
			"Extract dark reference from binary header", true);
	private final BreezeCheckBox correctBadPixelsCheckBox = new BreezeCheckBox(
			"Correct bad pixels in image and references, based on binary headers", true);
	private final CollapsePanel dataCorrectionPanel = new CollapsePanel("Data correction", false);
	private final BreezeComboBoxInputField<DataIgnoreAction> replaceDataIgnoreValuePixelsComboBox = new BreezeComboBoxInputField<>(
			"Data ignore value");

	public PPImportData(EntryMainPanel mainPanel, String name, Object parent) {
		super(mainPanel, mainPanel.getPageType(), name, parent);
		// Runs before any panel is built, so a missing group stops the wizard with an information
		// message.
		this.group = getGroup(parent);
		tabbedViewPanel = new PPImportDataTabbedPanel(mainPanel, this);
		// The order in which views are added to viewClassList is the order of the wizard steps.
		viewClassList.add(new ViewClass("Select files", "Select file for data import", tabbedViewPanel));
		previewPanel = new PPImportDataPreviewPanel(tabbedViewPanel);
		viewClassList.add(
				new ViewClass("Preview and edit", "Optionally, preview and crop images before they are imported", //
						previewPanel));
		customReference = new PPImportDataCustomReferencePanel(mainPanel.getFrame(), this);
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(
				"Settings for file import. Press Finish to complete import") {
			@Override
			public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback wizardControlCallback) {
				// A Failed check shows an information dialog and keeps the user on this step. A
				// Control check shows a confirm dialog whose action calls leaveWithControl, and
				// returns Control meanwhile. Otherwise the default check decides.
				List<ImportFile> fileList = tabbedViewPanel.getSelectedFiles();
				Pair<String, WizardStep.LeaveResult> check = customReference.checkValidContent(fileList, //
						hyspexFilePanel.isVisible() && extractDarkReferenceCheckBox.isSelected());
				if (check.getRight().failed()) {
					BreezeOptionDialog.showDialog(mainPanel,
							AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setTitle("Reference")
									.setText(check.getLeft()));
					return WizardStep.LeaveResult.Failed;
				} else if (check.getRight().control()) {
					BreezeOptionDialog.showDialog(mainPanel, //
							AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig() //
									.setTitle("Reference") //
									.setText(check.getLeft()) //
									.setActionListener(event -> {
										wizardControlCallback.leaveWithControl();
									}));
					return WizardStep.LeaveResult.Control;
				}
				return super.checkValidContent(wizardControlCallback);
			}

			@Override
			public void showEntry(Object child, Object parent) {
				List<ImportFile> files = tabbedViewPanel.getSelectedFiles();
				// Expects at least one selected file. Only the first file's raw data is checked
				// for its HySpex data format.
				File singleRawFile = files.getFirst().getRawFile();

				boolean isHySpex = PPImportDataHelper.isHySpexFile(files);
				boolean canConvertAutomatically = PPImportDataHelper.isAllHySpexFiles(files)
						&& PPImportDataHelper.isAllRawDataFormat(files);

				hyspexFilePanel.setVisible(isHySpex);
				// Extraction is preselected only when the first raw file exists and its format
				// needs no reference conversion. Otherwise the box is cleared and disabled, so
				// isVisibleAndSelected stays false at finish.
				if (canConvertAutomatically) {
					extractDarkReferenceCheckBox.setSelected(isHySpex && FileHelper.exists(singleRawFile) &&
							HySpexHelper.getDataFormat(singleRawFile).equals(RtFramePredictor.ReferenceConvertTo.None));
					extractDarkReferenceCheckBox.setEnabled(true);

				} else {
					extractDarkReferenceCheckBox.setEnabled(false);
					extractDarkReferenceCheckBox.setSelected(false);
				}
				// Data-ignore correction is offered only when the selected files are raw files.
				dataCorrectionPanel.setVisible(PPImportDataHelper.isRawFiles(files));
				customReference.showEntry(files);
			}
		};
		tabbedViewPanel.getFileSelectionPanel().addFileChooserActionListener(event -> {
			// An approve action in the file chooser stores the current selection and moves
			// straight on to the next step.
			if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
				tabbedViewPanel.getFileSelectionPanel().setSelectedFile(tabbedViewPanel.getSelectedFile());
				moveToNextStep(false);
			}
		});
		descriptionPanel.addOption(applyCheckBox = new BreezeCheckBox("Apply workflow to imported files", true));
		applyCheckBox.setName("applychanges");
		hyspexFilePanel.setOpaque(false);
		hyspexFilePanel.addPanel(extractDarkReferenceCheckBox);
		extractDarkReferenceCheckBox.setName("extractdark");
		hyspexFilePanel.addPanel(correctBadPixelsCheckBox);
		correctBadPixelsCheckBox.setName("correctbadpixels");
		descriptionPanel.addOption(hyspexFilePanel);
		CollapsePanel referencePanel = new CollapsePanel("Modify references:", false);
		referencePanel.setOpaque(false);
		referencePanel.addPanel(customReference);
		descriptionPanel.addOption(referencePanel);
		dataCorrectionPanel.setOpaque(false);
		dataCorrectionPanel.addPanel(replaceDataIgnoreValuePixelsComboBox);
		replaceDataIgnoreValuePixelsComboBox.setName("dataignorevalue");
		replaceDataIgnoreValuePixelsComboBox.addItems(DataIgnoreAction.values());
		// Index 1 preselects ReplaceAllWavelength, by the declaration order of DataIgnoreAction.
		replaceDataIgnoreValuePixelsComboBox.setSelectedIndex(1);
		replaceDataIgnoreValuePixelsComboBox.setValueWidth(400);
		descriptionPanel.addOptionNoFill(dataCorrectionPanel);
		CollapsePanel metaDataPanel = new CollapsePanel("Optionally replace metadata for imported images", true);
		metaDataPanel.setOpaque(false);
		metaDataPanel.addPanel(maxSignalInputField);
		metaDataPanel.addPanel(fieldOfViewInputField);
		metaDataPanel.addPanel(integrationTimeInputField);
		descriptionPanel.addOption(metaDataPanel);
		descriptionPanel.addBottomOption(new BreezeExternalLinkPanel(new JLabel(""), "importing-images"));
		viewClassList.add(new ViewClass("Settings", "Setting for file import", descriptionPanel));
		setLists(viewClassList);
	}

	private Group getGroup(Object parent) {
		Group group = Group.getGroup(parent);
		if (group != null)
			return group;
		throw new ErrorHandler.InformationMessageException(
				"No Group to import into.\nPlease add a Group and try again.");
	}

	public File getCurrentDirectory() {
		return tabbedViewPanel.getCurrentDirectory();
	}

	public File getSelectedFile() {
		return tabbedViewPanel.getSelectedFile();
	}

	@Override
	protected void finishWizard() {
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
			@Override
			public void onFinish() {
				mainPanel.selectTab("Table");
			}

			@Override
			public void runAction() throws Exception {
				setInfoText("Importing...");
				BreezeProgressManager progressManager = getProgressManager();
				List<Measurement> importedList = new ArrayList<>();
				List<ImportFile> importFileList = tabbedViewPanel.getSelectedFiles();
				// The returned maximum is passed back on each incStepGroup so progress advances
				// one step per file.
				int maximum = progressManager.setGroupMaximumAndReset(importFileList.size());
				ImportInputValues values = getInputValues();
				try {
					for (ImportFile importFile : importFileList) {
						// An abort stops only the loop. Measurements already imported are still
						// finished, added and saved below.
						if (progressManager.isAborted()) {
							break;
						}
						Measurement measurement = PPImportHelper.importIntoMeasurement(progressManager, //
								importFile, group, values);
						addIdentifiers(measurement);
						importedList.add(measurement);
						importFile.setMeasurement(measurement);
						progressManager.incStepGroup(maximum);
					}
				} catch (BreezeProgress.ProgressActionCancelledException e) {
				}
				if (!importedList.isEmpty()) {
					finishImport(progressManager, importedList, values);
					previewPanel.crop(progressManager, importFileList, importedList);
					for (Measurement measurement : importedList) {
						// A measurement already in the group with the same name is removed first,
						// so a re-import replaces it rather than adding a second one.
						Measurement removeIfExist = group.getMeasurement(measurement.getName());
						if (removeIfExist != null) {
							group.removeChild(removeIfExist);
						}
						group.addChild(measurement);
					}
					// The finally block makes sure thumbnails are created and the project is saved
					// even if applying the workflow throws.
					try {
						if (applyCheckBox.isSelected())
							ApplyChanges.applyChanges(progressManager, importedList);
						else
							Workflow.setApplyChangesNeededOnMeasurements(progressManager, importedList);
					} finally {
						for (Measurement measurement : importedList) {
							if (!measurement.hasThumbnail()) {
								measurement.updateThumbnail(progressManager);
							}
						}
						group.getParent().save();
						if (mainPanel instanceof EntryMeasurementPanel && //
								!importedList.isEmpty()) {
							mainPanel.setEntryListModel(group.getChildList());
							mainPanel.selectEntry(importedList.getFirst());
						}
					}
				}
			}

			// For each measurement that has data, it builds an audit trail, imports references,
			// applies any saturation mask, and converts data-ignore pixels in every non-empty raw
			// file. Bad pixels are corrected when asked. The cache is then cleared, and the audit
			// is added to the comments before saving.
			private void finishImport(BreezeProgressManager progressManager, List<Measurement> list, ImportInputValues inputValues) {
				ImportReferenceManager importReferenceManager = getImportReferenceManager();
				for (Measurement measurement : list) {
					if (!measurement.hasData()) {
						continue;
					}
					ImportReferenceManager.AuditTrail auditTrail = new ImportReferenceManager.AuditTrail();
					RawFile rawAndHeader = measurement.rawFile();
					// The original source location is audited only when the header records one.
					File nonBreezeFile = rawAndHeader.header().getOrigFile();
					if (nonBreezeFile != null) {
						auditTrail.audit("Imported image from location " + nonBreezeFile.getParent());
					}
					if (importReferenceManager != null) {
						importReferenceManager.doImportIntoMeasurement(progressManager, measurement, auditTrail);
					}
					SaturatedPixels satMask = SaturatedPixels.getSatMask(nonBreezeFile);
					// The audit entry is written only when the mask has saturated pixels and the
					// replacement reports success.
					if (satMask != null && satMask.totalCount > 0
							&& satMask.replacePixelsWithZero(progressManager, rawAndHeader.file())) {
						auditTrail.audit("Applied saturation mask. Replaced " + satMask.totalCount //
								+ " saturated pixels with zero");
					}
					for (RawFile rawFile : measurement.getRawAllFiles()) {
						if (rawFile.isEmpty()) {
							continue;
						}
						RawHeader header = rawFile.header();
						if (RawFileConverter.shouldConvert(header, inputValues.action())) {
							// Converts in place, with the same file as source and target. Ignore
							// values are passed only when the chosen action replaces pixels, and
							// replaceAll decides whether every wavelength is zeroed.
							RawFileConverter.convert(progressManager, rawFile.file(), rawFile.file(), //
									inputValues.action().replace() ? header.getDataIgnoreValues() : null, //
									header.dataGainValues(), inputValues.replaceAll(), auditTrail);
						}
						if (correctBadPixelsCheckBox.isVisibleAndSelected()) {
							BadPixels.applyOnHySpexFile(progressManager, rawFile, auditTrail);
						}
					}
					// Cleared after the raw files may have been rewritten on disk above, before
					// the measurement is saved.
					measurement.clearCache();
					auditTrail.addToMeasurementComments(measurement);
					measurement.save();
				}
			}

			private ImportReferenceManager getImportReferenceManager() {
				// Stays null unless one shared reference is used or dark extraction is active.
				// finishImport then skips reference import entirely.
				ImportReferenceManager importReferenceManager = null;
				if (customReference.useOneReference() || //
						extractDarkReferenceCheckBox.isVisibleAndSelected()) {
					importReferenceManager = customReference.createImportReferenceManager(//
							extractDarkReferenceCheckBox.isVisibleAndSelected(), //
							extractDarkReferenceCheckBox.isVisibleAndSelected(), //
							correctBadPixelsCheckBox.isVisibleAndSelected(), //
							getIntegrationTime() //
					);
				}
				return importReferenceManager;
			}

			// Parses the raw header description. Only when it names a "corebox" are project
			// identifiers set for the root sample, with "depth from" and "depth to" as optional
			// extras. Any error is logged, so a bad header does not stop the import.
			private void addIdentifiers(Measurement measurement) {
				try {
					RawFile rawFile = measurement.rawFile();
					if (rawFile != null) {
						String description = rawFile.header().getDescription();
						if (description != null) {
							HdrParser hdrParse = new HdrParser(description);
							if (hdrParse.contains("corebox")) {
								IdentifierList identifiers = group.getParent().getIdentifiers();
								identifiers.addIdentifierOrGetExisting("Core box") //
										.setValue(hdrParse.get("corebox"), measurement.getRootSample());
								if (hdrParse.contains("depth from")) {
									identifiers.addIdentifierOrGetExisting("Depth from") //
											.setValue(hdrParse.get("depth from"), measurement.getRootSample());
								}
								if (hdrParse.contains("depth to")) {
									identifiers.addIdentifierOrGetExisting("Depth to") //
											.setValue(hdrParse.get("depth to"), measurement.getRootSample());
								}
								measurement.save();
							}
						}
					}
				} catch (Exception e) {
					Logg.error("Error adding identifiers", e);
				}
			}
		}, "Importing data");
	}

	private IntegrationTime getIntegrationTime() {
		// Returns a value only when the field is shown, sits in a container and holds a number.
		if (integrationTimeInputField.isVisible() && //
				integrationTimeInputField.getParent() != null && //
				integrationTimeInputField.hasValue()) {
			return new IntegrationTime(integrationTimeInputField.getNumberFloat());
		}
		// else null value
		return null;
	}

	/**
	 * Snapshot of the settings step taken once per finish. copyDark and copyWhite are true when no
	 * single dark or white reference is chosen.
	 */
	public record ImportInputValues(String maxSignal, String fieldOfView, String integrationTime,
			File reflectanceTarget, boolean copyDark, boolean copyWhite, DataIgnoreAction action) {
		public boolean replaceAll() {
			return action() == DataIgnoreAction.ReplaceAllWavelength;
		}
	}

	private ImportInputValues getInputValues() {
		// Empty metadata fields are passed as null rather than as empty strings.
		return new ImportInputValues(//
				!maxSignalInputField.isEmpty() ? maxSignalInputField.getValue() : null, //
				!fieldOfViewInputField.isEmpty() ? fieldOfViewInputField.getValue() : null, //
				!integrationTimeInputField.isEmpty() ? integrationTimeInputField.getValue() : null, //
				customReference.calibratedReflectanceTargetFile(), //
				!customReference.useOneDarkReference(), //
				!customReference.useOneWhiteReference(), //
				replaceDataIgnoreValuePixelsComboBox.getSelectedItem());
	}

	public FileChooserPanel getFileSelectionPanel() {
		return tabbedViewPanel.getFileSelectionPanel();
	}

	public void setCustomReferences(File whiteFile, File darkFile) {
		customReference.setReferences(whiteFile, darkFile);
	}

	public void setReferenceInMeasurement(int[] ref) {
		customReference.setValuesAndEnable(ref);
	}

	public void setCalibratedReflectanceTarget(File calibratedReflectancePanelFile) {
		customReference.setCalibratedReflectanceTarget(calibratedReflectancePanelFile);
	}

	/**
	 * Null arguments leave the matching field as it is, so callers can set any subset.
	 */
	public void setCustom(MaxSignal maxSignal, FieldOfView fieldOfView, IntegrationTime integrationTime) {
		if (maxSignal != null) {
			maxSignalInputField.setValue(maxSignal.value);
		}
		if (fieldOfView != null) {
			fieldOfViewInputField.setValue(fieldOfView.value);
		}
		if (integrationTime != null) {
			integrationTimeInputField.setValue(integrationTime.value);
		}
	}

	public void setCrop(Rectangle crop) {
		// The same crop rectangle is applied to every selected file.
		previewPanel.setCrop(tabbedViewPanel.getSelectedFiles(), crop);
	}
}
