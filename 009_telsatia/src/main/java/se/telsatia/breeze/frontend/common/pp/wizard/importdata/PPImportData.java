/*
 * Imports external image data or measurement folders into a group through a three-page wizard:
 * selecting files, previewing and cropping them, then choosing settings. Finish starts a
 * cancellable progress action that turns each selected file into a Measurement by folder copy, raw
 * file copy or Evince conversion, reading the settings controls as it goes. It then adds
 * references, bad-pixel and ignore-value corrections and an audit trail to each measurement,
 * crops, puts the measurements in the group and applies or flags the workflow. Metadata from the
 * header descriptions and the optional input fields is written into each measurement folder's
 * measurement.xml.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceConvertTo;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgress.ProgressActionCancelledException;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileConverter;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.legacy.LegacyFileFormat.MeasurementLegacyFileFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPInfo.PPImportInfo;
import se.telsatia.breeze.frontend.common.pp.wizard.helper.DescriptorToPropertiesHelper;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper.ImportFile;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager.AuditTrail;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel.AbstractImportWizard;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel.WizardProgressAction;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.LeaveResult;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.WizardControlCallback;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler.InformationMessageException;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HdrParser;

public class PPImportData extends AbstractImportWizard {
	/**
	 * Choices for pixels whose value equals the header's "data ignore value"; toString returns the
	 * description so the combo box shows readable text.
	 */
	public enum DataIgnoreAction {
		Ignore("Ignore"),
		ReplaceAllWavelength("Replace with zeros for all wavelengths"),
		Replace("Replace with zeros");

		private final String description;
		DataIgnoreAction(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}

		/**
		 * Both replacing variants return true and Ignore returns false; finishImport uses this to
		 * decide whether to touch the data at all, and separately passes whether the choice is
		 * ReplaceAllWavelength.
		 */
		boolean replace() {
			return equals(ReplaceAllWavelength) || equals(Replace);
		}
	}

	/**
	 * Pattern for the "Time" metadata taken from a folder's last-modified time: fourteen digits
	 * from year to second with no separators; the one instance is shared by all wizards.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Wizard registration entry; createWizard builds a new import wizard for the given entry panel
	 * and selection.
	 */
	public static class Info extends PPImportInfo {
		@Override
		public String getDescription() {
			return "External measurements or image data files into group";
		}

		@Override
		public String getName() {
			return "Images";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel entryMainPanel, String description, Object bag) {
			return new PPImportData(entryMainPanel, description, bag);
		}
	}

	/**
	 * Target group resolved once in the constructor; every imported folder is created under its
	 * folder and every measurement is added to it.
	 */
	private final Group group;
	private final BreezeCheckBox applyCheckBox;
	/**
	 * When non-empty, the text of these three fields is added to each measurement's metadata after
	 * the header-derived values.
	 */
	private final BreezeInputField maxSignalInputField = new BreezeInputField("Camera max signal", "", " ");
	private final BreezeInputField fieldOfViewInputField = new BreezeInputField("Field of view", "", "mm");
	private final BreezeInputField integrationTimeInputField = new BreezeInputField("Integration time", "", "µs");
	/**
	 * Reference options that decide whether shared white or dark references replace per-file ones;
	 * consulted when copying, when building the reference manager and before applying gain values.
	 */
	private final PPImportDataCustomReferencePanel customReference;
	private final PPImportDataTabbedPanel tabbedViewPanel;
	private final PPImportDataPreviewPanel previewPanel;
	/**
	 * HySpex-only options; the import reads them through isVisibleAndSelected, so a hidden panel
	 * has no effect even if its boxes are ticked.
	 */
	private final CollapsePanel hyspexFilePanel = new CollapsePanel("HySpex file format specific", false);
	private final BreezeCheckBox extractDarkReferenceCheckBox = new BreezeCheckBox("Extract dark reference from binary header", true);
	private final BreezeCheckBox correctBadPixelsCheckBox = new BreezeCheckBox("Correct bad pixels in image and references, based on binary headers", true);
	private final CollapsePanel dataCorrectionPanel = new CollapsePanel("Data correction", false);
	private final BreezeComboBoxInputField<DataIgnoreAction> replaceDataIgnoreValuePixelsComboBox = new BreezeComboBoxInputField<>("Data ignore value");

	/**
	 * Pages are added in display order: Select files, Preview and edit, then Settings; getGroup
	 * throws before any page is built when the selection has no group. The preview panel wraps the
	 * tabbed panel so it shows the files chosen there.
	 */
	public PPImportData(EntryMainPanel mainPanel, String creationPanelName, Object selection) {
		super(mainPanel, mainPanel.getPageType(), creationPanelName, selection);
		this.group = getGroup(selection);
		tabbedViewPanel = new PPImportDataTabbedPanel(mainPanel, this);
		viewClassList.add(new ViewClass("Select files", "Select file for data import", tabbedViewPanel));
		previewPanel = new PPImportDataPreviewPanel(tabbedViewPanel);
		viewClassList.add(new ViewClass("Preview and edit", "Optionally, preview and crop images before they are imported", previewPanel));
		customReference = new PPImportDataCustomReferencePanel(mainPanel.getFrame(), this);
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Settings for file import. Press Finish to complete import") {
			@Override
			public LeaveResult checkValidContent(WizardControlCallback wizardControlCallback) {
				// Dark-reference extraction only counts as chosen when the HySpex panel is
				// visible. A failed check shows an information dialog and keeps the page; a
				// control result shows a confirm dialog whose action calls leaveWithControl, so
				// the page is left only on confirmation.
				Pair<String, LeaveResult> pair = customReference.checkValidContent(tabbedViewPanel.getSelectedFiles(), hyspexFilePanel.isVisible() && extractDarkReferenceCheckBox.isSelected());
				if(pair.getRight().failed()) {
					BreezeOptionDialog.showDialog(mainPanel,
							MessageType.INFORMATION_OPTION.createConfig().setTitle("Reference").setText(pair.getLeft()));
					return LeaveResult.Failed;
				}
				if(pair.getRight().control()) {
					BreezeOptionDialog.showDialog(mainPanel,
							MessageType.CONFIRM_OPTION.createConfig().setTitle("Reference").setText(pair.getLeft()).setActionListener(e -> wizardControlCallback.leaveWithControl()));
					return LeaveResult.Control;
				}
				// Only when the reference check passes do the panel's default checks run.
				return super.checkValidContent(wizardControlCallback);
			}

			@Override
			public void showEntry(Object selection, Object rawSelect) {
				// Runs each time the Settings page is shown, so visibility follows the current
				// selection; it expects at least one selected file, since getFirst is used.
				final List<ImportFile> selectedFiles = tabbedViewPanel.getSelectedFiles();
				File file = selectedFiles.getFirst().getRawFile();
				final boolean isHyspex = PPImportDataHelper.isHySpexFileExtension(selectedFiles);
				hyspexFilePanel.setVisible(isHyspex);
				// Dark extraction is pre-ticked only for an existing HySpex file whose data format
				// HySpexHelper reports as ReferenceConvertTo.None.
				extractDarkReferenceCheckBox.setSelected(isHyspex && FileHelper.exists(file) && HySpexHelper.getDataFormat(file).equals(ReferenceConvertTo.None));
				// Data correction applies only to raw file imports, so its panel is hidden
				// otherwise.
				dataCorrectionPanel.setVisible(PPImportDataHelper.isRawFiles(selectedFiles));
				customReference.showEntry(selectedFiles);
			}
		};
		// Ticked means the workflow is applied after import; unticked means the measurements are
		// only flagged as needing changes applied.
		descriptionPanel.addOption(applyCheckBox = new BreezeCheckBox("Apply workflow to imported files", true));
		applyCheckBox.setName("applychanges");
		hyspexFilePanel.setOpaque(false);
		hyspexFilePanel.addPanel(extractDarkReferenceCheckBox);
		extractDarkReferenceCheckBox.setName("extractdark");
		hyspexFilePanel.addPanel(correctBadPixelsCheckBox);
		correctBadPixelsCheckBox.setName("correctbadpixels");
		descriptionPanel.addOption(hyspexFilePanel);
		CollapsePanel modifyReferencePanel = new CollapsePanel("Modify references:", false);
		modifyReferencePanel.setOpaque(false);
		modifyReferencePanel.addPanel(customReference);
		descriptionPanel.addOption(modifyReferencePanel);
		dataCorrectionPanel.setOpaque(false);
		dataCorrectionPanel.addPanel(replaceDataIgnoreValuePixelsComboBox);
		replaceDataIgnoreValuePixelsComboBox.setName("dataignorevalue");
		replaceDataIgnoreValuePixelsComboBox.addItems(DataIgnoreAction.values());
		// Index 1 in enum order (Ignore, ReplaceAllWavelength, Replace) makes ReplaceAllWavelength
		// the default.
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
		// Registers the three pages once they have all been added to viewClassList.
		setLists(viewClassList);
	}

	/**
	 * Throws an InformationMessageException with a user-facing message when the selection yields
	 * no group, so the wizard cannot be built without a target.
	 */
	private Group getGroup(Object selection) {
		final Group group = Group.getGroup(selection);
		if(group != null)
			return group;
		throw new InformationMessageException("No Group to import into.\nPlease add a Group and try again.");
	}

	public File getCurrentDirectory() {
		return tabbedViewPanel.getCurrentDirectory();
	}

	public File getSelectedFile() {
		return tabbedViewPanel.getSelectedFile();
	}

	/**
	 * The whole import runs inside a WizardProgressAction started with a cancel option; onFinish
	 * switches the main panel to its Table tab.
	 */
	@Override
	protected void finishWizard() {
		WizardProgressAction wizardProgressAction = new WizardProgressAction(this) {
			@Override
			public void onFinish() {
				mainPanel.selectTab("Table");
			}

			@Override
			public void runAction() throws Exception {
				setInfoText("Importing...");
				final BreezeProgressManager progressManager = getProgressManager();
				final List<Measurement> importedMeasurements = new ArrayList<>();
				final List<ImportFile> selectedFiles = tabbedViewPanel.getSelectedFiles();
				// The returned maximum is passed back to incStepGroup once per file so the group
				// progress reaches its end after the last file.
				int maxSize = progressManager.setGroupMaximumAndReset(selectedFiles.size());
				try {
					for(final ImportFile importFile : selectedFiles) {
						// Abort is checked before each file; breaking keeps the measurements
						// already imported and still processes them below.
						if(progressManager.isAborted())
							break;
						final Measurement importedMeasurement = importIntoMeasurement(progressManager, importFile);
						// addIdentifiers logs its own errors, so a bad header description does not
						// stop the loop.
						addIdentifiers(importedMeasurement);
						importedMeasurements.add(importedMeasurement);
						// Links the source entry to its measurement so previewPanel.crop can find
						// the measurement for each selected file.
						importFile.setMeasurement(importedMeasurement);
						progressManager.incStepGroup(maxSize);
					}
				} catch (ProgressActionCancelledException e) {
					// On cancel, the measurements imported so far are kept
				}
				// If nothing was imported, nothing below runs and the group is left unchanged.
				if(!importedMeasurements.isEmpty()) {
					finishImport(progressManager, importedMeasurements);
					previewPanel.crop(progressManager, selectedFiles);
					// A group measurement with the same name is removed before the new one is
					// added, so a re-import replaces it rather than duplicating it.
					for(final Measurement importedMeasurement : importedMeasurements) {
						final Measurement measurement = group.getMeasurement(importedMeasurement.getName());
						if(measurement != null) {
							// Replace old measurement with new one
							group.removeChild(measurement);
						}
						group.addChild(importedMeasurement);
					}
					// The finally block makes thumbnails and saves happen even when applying the
					// workflow throws; the exception still propagates afterwards.
					try {
						if(applyCheckBox.isSelected()) {
							ApplyChanges.applyChanges(progressManager, importedMeasurements);
						}
						else {
							Workflow.setApplyChangesNeededOnMeasurements(progressManager, importedMeasurements);
						}
					}
					finally {
						for(final Measurement importedMeasurement : importedMeasurements) {
							if(!importedMeasurement.hasThumbnail())
								importedMeasurement.updateThumbnail(progressManager);
						}
						group.save();
						group.getParent().save();
						// Refreshes the entry list and selects the first imported measurement only
						// when the main panel shows measurements.
						if(mainPanel instanceof EntryMeasurementPanel && !importedMeasurements.isEmpty()) {
							mainPanel.setEntryListModel(group.getChildList());
							mainPanel.selectEntry(importedMeasurements.getFirst());
						}
					}
				}
			}

			// Post-processes each measurement in a fixed order: origin note, references, bad
			// pixels, ignore-value replacement, gain values. One AuditTrail collects notes from
			// every step and is added to the comments before the measurement is saved.
			private void finishImport(final BreezeProgressManager progressManager, final List<Measurement> importedMeasurements) {
				final ImportReferenceManager importReferenceManager = getImportReferenceManager();
				for(final Measurement measurement : importedMeasurements) {
					final AuditTrail auditTrail = new AuditTrail();
					if(measurement.hasData()) {
						// origFile comes from the header description written by addOrigFile during
						// copying; the audit records only its parent folder.
						RawHeader.DescriptionData description = measurement.rawFile().header().getDescriptionData();
						if(description.origFile != null)
							auditTrail.audit("Imported image from location " + description.origFile.getParent());
					}
					if(importReferenceManager != null)
						importReferenceManager.doImportIntoMeasurement(progressManager, measurement, auditTrail);
					// Corrects the image and both references, then clears the cache so later reads
					// see the corrected data.
					if(correctBadPixelsCheckBox.isVisibleAndSelected()) {
						BadPixels.applyOnHySpexFile(progressManager, measurement.rawFile(), auditTrail);
						BadPixels.applyOnHySpexFile(progressManager, measurement.whiteReference(), auditTrail);
						BadPixels.applyOnHySpexFile(progressManager, measurement.darkReference(), auditTrail);
						measurement.clearCache();
					}
					DataIgnoreAction dataIgnore = replaceDataIgnoreValuePixelsComboBox.getSelectedItem();
					// Needs both a replacing choice and image data. A header without "data ignore
					// value" gives null and skips the step. The last flag selects all wavelengths
					// for ReplaceAllWavelength and false for Replace.
					if(dataIgnore.replace() && measurement.hasData()) {
						RawFile raw = measurement.rawFile();
						RawHeader rawHeader = raw.header();
						Float dataIgnoreValue = getDataIgnoreValue(rawHeader.getParser());
						if(dataIgnoreValue != null) {
							auditTrail.audit("Replaced Data ignore " + dataIgnoreValue + " with zero");
							RawHelper.replaceIgnoredPixelsWithZero(progressManager, raw.file(), dataIgnoreValue, dataIgnore == DataIgnoreAction.ReplaceAllWavelength);
						}
					}
					// Gain values are applied only when each measurement keeps its own white
					// reference rather than one shared reference.
					if(!customReference.useOneWhiteReference()) {
						PPImportDataHelper.applyGainValues(measurement, auditTrail);
					}
					auditTrail.addToMeasurementComments(measurement);
					measurement.save();
				}
			}

			// Returns null unless a shared reference or dark extraction from the header is chosen,
			// which makes finishImport skip the reference step; the integration time field, if
			// set, is passed along.
			private ImportReferenceManager getImportReferenceManager() {
				ImportReferenceManager importReferenceManager = null;
				if(customReference.useOneReference() || extractDarkReferenceCheckBox.isVisibleAndSelected())
					importReferenceManager = customReference.createImportReferenceManager(extractDarkReferenceCheckBox.isVisibleAndSelected(), correctBadPixelsCheckBox.isVisibleAndSelected(), getIntegrationTime());
				return importReferenceManager;
			}

			// Reads the header description as key-value text. Only when "corebox" is present does
			// it set "Core box", plus optional "Depth from" and "Depth to", in the identifier list
			// of the group's parent for the measurement's root sample, then saves. Any exception
			// is logged, never thrown.
			private void addIdentifiers(final Measurement importedMeasurement) {
				try {
					final RawFile rawFile = importedMeasurement.rawFile();
					if(rawFile != null) {
						final String description = rawFile.header().getDescription();
						if(description != null) {
							HdrParser parser = new HdrParser(description);
							if(parser.contains("corebox")) {
								IdentifierList idList = group.getParent().getIdentifiers();
								idList.addIdentifierOrGetExisting("Core box").setValue(parser.get("corebox"), importedMeasurement.getRootSample());
								if(parser.contains("depth from")) {
									idList.addIdentifierOrGetExisting("Depth from").setValue(parser.get("depth from"), importedMeasurement.getRootSample());
								}
								if(parser.contains("depth to")) {
									idList.addIdentifierOrGetExisting("Depth to").setValue(parser.get("depth to"), importedMeasurement.getRootSample());
								}
								importedMeasurement.save();
							}
						}
					}
				}
				catch (Exception e) {
					Logg.error("Error adding identifiers", e);
				}
			}

			private Measurement importIntoMeasurement(BreezeProgressManager progressManager, ImportFile importFile) throws IOException {
				final Measurement importedMeasurement;
				// BreezeFolder and SpecimFolder share the folder copy, RawFile uses the raw copy,
				// and every other type goes through Evince.
				switch(importFile.type) {
					case BreezeFolder:
					case SpecimFolder:
						importedMeasurement = copyBreezeFolder(progressManager, importFile, group);
						break;
					case RawFile:
						importedMeasurement = copyRawFiles(progressManager, importFile, group);
						break;
					default:
						importedMeasurement = importWithEvince(progressManager, importFile, group);
				}
				return importedMeasurement;
			}
		};
		// Shows the progress dialog with cancel support and runs the action above.
		BreezeProgressDialog.startProgressWithCancel(getFrame(), wizardProgressAction, "Importing data");
	}

	/**
	 * Copies one raw image into a new folder under the group named after the file, as
	 * measurement.raw/.hdr. The dark and white references found beside it are copied only when no
	 * shared one replaces them. On cancel the partly filled folder is deleted and the exception
	 * rethrown, so runAction's catch keeps earlier imports.
	 */
	private Measurement copyRawFiles(BreezeProgress progressManager, ImportFile importFile, Group group) throws IOException {
		File file = importFile.fileOrFolder;
		String name = FileHelper.getFileName(file);
		String measurementName = "measurement";
		File folder = FileHelper.getFirstEnumerateFolder(new File(group.getFolder(), name));
		try {
			folder.mkdirs();
			copyRawFile(progressManager, file, folder, measurementName);
			File[] refFiles = HdrImageImportInfo.getReferenceFiles(file);
			if(refFiles != null) {
				if(!customReference.useOneDarkReference()) {
					// getReferenceFiles returns the dark reference at index 0 and the white at
					// index 1, prefixed darkref_ and whiteref_ in the target folder.
					copyRawFile(progressManager, refFiles[0], folder, "darkref_" + measurementName);
				}
				if(!customReference.useOneWhiteReference()) {
					copyRawFile(progressManager, refFiles[1], folder, "whiteref_" + measurementName);
				}
			}
			// The saturation mask is applied to the copied raw file, never to the source; e.g. a
			// mask of 12 pixels writes zeros there and audits "Replaced 12 saturated pixels with
			// zero".
			PPImportDataHelper.BadPixels badPixels = PPImportDataHelper.getSatMask(file);
			File measurementRawFile = new File(folder, measurementName + ".raw");
			AuditTrail auditTrail = new AuditTrail();

			if(badPixels != null && badPixels.totalCount > 0) {
				RawHelper.replacePixelsWithZero(progressManager, measurementRawFile, badPixels);
				auditTrail.audit("Applied saturation mask. Replaced " + badPixels.totalCount + " saturated pixels with zero");
			}
			// Metadata and measurement.xml are written before the Measurement is built on the
			// folder.
			additional(progressManager, folder);
			Measurement measurement = new Measurement(folder, group);
			auditTrail.addToMeasurementComments(measurement);
			return measurement;
		} catch (ProgressActionCancelledException e) {
			// Delete folder if breaking early
			FileUtils.deleteDirectory(folder);
			throw e;
		}
	}

	/**
	 * With a header, it copies raw and header, converts the copy to BIL when the source header
	 * calls for it, and records the source path in the copied header. Without a header only the
	 * raw file is copied, with no conversion and no origin.
	 */
	private void copyRawFile(BreezeProgress progressManager, File file, File toFolder, String measurementName) {
		File header = RawHeader.findHeaderFileByRaw(file);
		if(header.exists()) {
			File raw = copyIfExist(progressManager, file, toFolder, measurementName + ".raw");
			copyIfExist(progressManager, header, toFolder, measurementName + ".hdr");
			if (RawFileConverter.shouldConvert(new RawHeader(header))) {
				RawFileConverter.convertToBil(progressManager, raw);
			}
			addOrigFile(file, new File(toFolder, measurementName + ".hdr"));
		}
		else {
			copyIfExist(progressManager, file, toFolder, measurementName + ".raw");
		}
	}

	/**
	 * Writes the source path into the header description under OrigFile, but only when the target
	 * header exists and no origfile key is present yet, so an origin from an earlier import is
	 * kept. Extra header values are read first and passed to save, and any failure becomes a
	 * RuntimeException.
	 */
	public static void addOrigFile(File origFile, File file) {
		if(file.exists()) {
			try {
				RawHeader header = new RawHeader(file);
				Description description = new Description(header.getDescription());
				final ExtraHeaderValues extraHeaderValues = new ExtraHeaderValues();
				extraHeaderValues.addValues(header.getParser());
				if(!description.hasKey("origfile")) {
					description.set("OrigFile", origFile.getAbsolutePath());
					header.setDescription(description.toString());
					header.save(extraHeaderValues);
				}
			} catch (Exception e) {
				throw new RuntimeException("Cannot add orig file to header", e);
			}
		}
	}

	/**
	 * Always returns the destination path, even when the source is missing and nothing was copied;
	 * a cancel during the copy surfaces as ProgressActionCancelledException.
	 */
	private File copyIfExist(BreezeProgress progressManager, File file, File toFolder, String measurementName) {
		File destFile = new File(toFolder, measurementName);
		if(file.exists()) {
			progressManager.setMaximumAndReset(FileHelper.getFileChunkSize(file));
			FileHelper.copyFile(progressManager, file, destFile);
			if(progressManager.isAborted())
				throw new ProgressActionCancelledException();
		}
		return destFile;
	}

	/**
	 * Copies a measurement folder into a new folder under the group: each raw file together with
	 * the header RawFileImpl finds for it, loose .hdr files only through their raw file, and every
	 * other file as is. Afterwards files are renamed to the measurement naming, converted to BIL
	 * where needed and given metadata, and descriptor data goes to group properties.
	 */
	private Measurement copyBreezeFolder(BreezeProgress progressManager, ImportFile importFile, Group group) {
		final File copyFromFolder = importFile.getFromFolder();
		String measurementName = getFolderName(copyFromFolder, importFile.getGroupName());
		File copyToFolder = FileHelper.getFirstEnumerateFolder(new File(group.getFolder(), measurementName));
		final List<File> files = new ArrayList<>();
		final List<Pair<File, File>> origFiles = new ArrayList<>();
		for(File file :  FileHelper.getFiles(copyFromFolder, false)) {
			final String ext = FileHelper.getFileExtension(file);
			if(ext.equalsIgnoreCase("raw")) {
				RawFileImpl rawFile = new RawFileImpl(file);
				RawHeader rawHeader = rawFile.header();
				files.add(rawFile.file());
				files.add(rawHeader.file());
				origFiles.add(Pair.of(file, rawHeader.file()));
			}
			else if(ext.equalsIgnoreCase("hdr")) {
				// Don't copy header here. It is copied together with its related raw file
			}
			else
				files.add(file);
		}
		progressManager.setMaximumAndReset(FileHelper.getFolderChunkSize(files));
		FileHelper.copyFiles(progressManager, files, copyToFolder);
		// The origin goes into the copied headers before they are renamed; a cancelled copy has
		// already removed them.
		for(Pair<File, File> origFile : origFiles) {
			addOrigFile(origFile.getLeft(), new File(copyToFolder, origFile.getRight().getName()));
		}
		new MeasurementLegacyFileFormat().renameAdditionalFiles(copyToFolder, measurementName);
		// Abort is checked only after the copy and rename; if set, no Measurement is built for
		// this folder.
		if(progressManager.isAborted())
			throw new ProgressActionCancelledException();
		final List<RawFile> rawFiles = FileHelper.getRawFiles(copyToFolder);
		for(RawFile rawFile : rawFiles) {
			if (RawFileConverter.shouldConvert(rawFile.header())) {
				RawFileConverter.convertToBil(progressManager, rawFile.file());
			}
		}
		additional(progressManager, copyToFolder);
		DescriptorToPropertiesHelper.perform(copyFromFolder, group, copyToFolder);
		Measurement measurement = new Measurement(copyToFolder, group);
		AuditTrail auditTrail = new AuditTrail();
		auditTrail.audit("Copied measurement including any references in the same folder from: " + copyFromFolder);
		auditTrail.addToMeasurementComments(measurement);
		return measurement;
	}

	/**
	 * Breeze and legacy folders keep the suggested group name. Otherwise the shortest .hdr name
	 * wins: with scan.hdr and scan_dark.hdr, scan.hdr gives the name. A tie keeps the first listed
	 * because the comparison is strict, and a folder without headers falls back to the suggestion.
	 */
	private String getFolderName(File copyFromFolder, String suggestedName) {
		String measurementName = null;
		if(PPImportDataHelper.isBreezeFolder(copyFromFolder) || PPImportDataHelper.isLegacyFolder(copyFromFolder)){
			measurementName = suggestedName;
		}
		else {
			File shortestHdrFile = null;
			for(File file : copyFromFolder.listFiles()) {
				final String fileExtension = FileHelper.getFileExtension(file);
				if("hdr".equalsIgnoreCase(fileExtension)) {
					if(shortestHdrFile == null || file.getName().length() < shortestHdrFile.getName().length()) {
						shortestHdrFile = file;
					}
				}
			}
			if(shortestHdrFile != null)
				measurementName = FileHelper.getFileName(shortestHdrFile);
			else
				measurementName = suggestedName;
		}
		return measurementName;
	}

	/**
	 * Builds metadata from the HySpex keys in measurement.hdr's description. Lens and field of
	 * view need both "pixelsize x" and "lens", and a field of view of zero or less is left out.
	 * The input field values are added after these, then the XML is created or updated.
	 */
	private void additional(BreezeProgress monitorProgress, File folder) {
		final MetaDataProperties metaDataProperties = new MetaDataProperties();
		File hdrFile = new File(folder, "measurement.hdr");
		if(hdrFile.exists()) {
			RawHeader rawHeader = new RawHeader(hdrFile);
			String description = rawHeader.getDescription();
			if(description != null) {
				HdrParser parser = new HdrParser(description);
				if(parser.contains("pixelsize x") && parser.contains("lens")) {
					HySpexHelper.LensInfo lensInfo = HySpexHelper.getLensInfo(parser.getInt("lens"));
					double fov = HySpexHelper.getFieldOfView(lensInfo, parser.getNumber("pixelsize x"), rawHeader.pixelWidth().value, parser.getNumberOrNull("working distance"));
					metaDataProperties.addProperty("LensWorkDistance", lensInfo.name());
					metaDataProperties.addProperty("LensDegree", RtDataFormat.toString(lensInfo.degree()));
					if(fov > 0)
						metaDataProperties.addProperty("FieldOfView", RtDataFormat.toString(fov));
				}
				if(parser.contains("integration time")) {
					metaDataProperties.addProperty("IntegrationTime", parser.get("integration time"));
				}
				if(parser.contains("id")) {
					metaDataProperties.addProperty("CameraName", parser.get("id"));
				}
				if(parser.contains("serialnumber")) {
					metaDataProperties.addProperty("SerialNumber", parser.get("serialnumber"));
				}
			}
		}
		addMetaProperties(metaDataProperties);
		createXmlFileIfMissing(folder, metaDataProperties);
	}

	/**
	 * Returns null unless the field is visible, placed in a container and has a value, so a hidden
	 * field never affects the reference manager.
	 */
	private IntegrationTime getIntegrationTime() {
		if(integrationTimeInputField.isVisible() && integrationTimeInputField.getParent()!= null && integrationTimeInputField.hasValue())
			return new IntegrationTime(integrationTimeInputField.getNumberFloat());
		return null;
	}

	/**
	 * Null when the header lacks the key, which finishImport treats as nothing to replace.
	 */
	private Float getDataIgnoreValue(RtHdrParser parser) {
		if(parser.contains("data ignore value")) {
			return parser.getFloat("data ignore value");
		}
		return null;
	}

	/**
	 * A .sac file is unpacked by SacFileExtractUtility, with the measurement name as header leaf.
	 * Any other file is converted by Evince into the measurement's raw location, added to the
	 * group, and given leaf "measurement", an origin path and the HySpex metadata. Both paths save
	 * the measurement.
	 */
	private Measurement importWithEvince(BreezeProgressManager progressManager, ImportFile importFile, Group group) {
		File file = importFile.fileOrFolder;
		File to = FileHelper.getFirstEnumerateFolder(new File(group.getFolder(), FileHelper.getFileName(file)));
		Measurement measure = new Measurement(FileHelper.getFileName(to), group);
		String extension = FileHelper.getFileExtension(file);
		if(extension.equalsIgnoreCase("sac")) {
			new PPImportDataHelper.SacFileExtractUtility(file, measure);
			String leafName = measure.getName();
			addMetaProperties(measure.getMetaProperties(), measure.getFolder(), leafName);
		}
		else {
			EvinceHelper.importUsingEvince(progressManager, file, new MeasurementFileLocation.Raw().file(measure));
			group.addChild(measure);
			String leafName = "measurement";
			addMetaProperties(measure.getMetaProperties(), measure.getFolder(), leafName);
			addOrigFile(file, measure.rawFile().header().file());
			additional(progressManager, measure.getFolder());
		}
		measure.save();
		return measure;
	}

	/**
	 * Sets Time from the folder's last-modified time, then the input field values. When the header
	 * exists it derives the image sizes: with FieldOfView "300" and 1000 pixels per line,
	 * Resolution is built from both, else 1.0. Length comes from that resolution and the frame
	 * count, and Wavelength holds the band count.
	 */
	private void addMetaProperties(MetaDataProperties metaDataProperties, File folder, String leafName) {
		metaDataProperties.addProperty("Time", format.format(new Date(folder.lastModified())));
		addMetaProperties(metaDataProperties);
		File hdrFile = new File(folder, leafName + ".hdr");
		if(hdrFile.exists()) {
			RawHeader rawHeader = new RawHeader(hdrFile);
			Resolution resolution = calcResolution(metaDataProperties.getMetaValueNullIfMissing("FieldOfView"), rawHeader);
			metaDataProperties.addProperty("Resolution", String.valueOf(resolution.value));
			metaDataProperties.addProperty("Length", String.valueOf(new LengthValue(resolution, rawHeader.frameCount()).value));
			metaDataProperties.addProperty("Frames", String.valueOf(rawHeader.frameCount().value));
			metaDataProperties.addProperty("PixelsPerLine", String.valueOf(rawHeader.pixelWidth().value));
			metaDataProperties.addProperty("Wavelength", String.valueOf(rawHeader.bandCount().value));
		}
	}

	/**
	 * Only non-empty fields are added, plus the calibrated reflectance target path when one is
	 * chosen.
	 */
	private void addMetaProperties(MetaDataProperties metaDataProperties) {
		if(!maxSignalInputField.isEmpty()) {
			metaDataProperties.addProperty("MaxSignal", maxSignalInputField.getValue());
		}
		if(!fieldOfViewInputField.isEmpty()) {
			metaDataProperties.addProperty("FieldOfView", fieldOfViewInputField.getValue());
		}
		if(!integrationTimeInputField.isEmpty()) {
			metaDataProperties.addProperty("IntegrationTime", integrationTimeInputField.getValue());
		}
		File reflectanceTargetFile = customReference.calibratedReflectanceTargetFile();
		if(reflectanceTargetFile != null) {
			metaDataProperties.addProperty("ReflectanceTarget", reflectanceTargetFile.getAbsolutePath());
		}
	}

	/**
	 * A missing or non-numeric field of view, such as "abc", falls back to a resolution of 1.0.
	 */
	private Resolution calcResolution(String fieldOfView, RawHeader rawHeader) {
		if(fieldOfView != null && NiceDataFormat.isNumber(fieldOfView)) {
			return new Resolution(new FieldOfView((float) NiceDataFormat.toNumber(fieldOfView)), rawHeader.pixelWidth());
		}
		return new Resolution(1.0F);
	}

	/**
	 * A new measurement.xml gets a measurement root, the entry attributes, settings with changed
	 * set to true, and the full metadata. An existing file is updated only when there are
	 * properties to add: a Measurement is opened through an I/O-free group whose folder is the
	 * parent, and the new values are merged and saved.
	 */
	private void createXmlFileIfMissing(File folder, MetaDataProperties metaDataProperties) {
		File xmlFile = new File(folder, "measurement.xml");
		if(!xmlFile.exists()) {
			Document doc = XmlParserHelper.createXMLdoc();
			Element root = XmlParserHelper.addRoot("measurement", doc);
			new EntryData("measurement", folder).writeXmlAttributes(root, "Measurement");
			DefaultXmlProperties defaultXmlProperties = new DefaultXmlProperties("settings");
			defaultXmlProperties.setPropertyBoolLocal("changed", true);
			XmlProperties.addProperties(defaultXmlProperties, doc, root);
			addMetaProperties(metaDataProperties, folder, "measurement");
			metaDataProperties.writeMetadataToXml(root);
			XmlProperties.createDirectoriesAndOutputXML(xmlFile, doc);
		}
		else if(metaDataProperties.size() > 0){
			var group = new GroupWithoutIO();
			group.setFolder(folder.getParentFile());
			Measurement measurement = new Measurement(folder, group);
			MetaDataProperties existing = measurement.getMetaProperties();
			existing.addProperties(metaDataProperties);
			addMetaProperties(existing, folder, "measurement");
			measurement.save();
		}
	}

	/**
	 * The metadata and reference choices of an import, as PPImportHelper takes them.
	 */
	public record ImportInputValues(String maxSignal, String fieldOfView, String integrationTime,
			File reflectanceTarget, boolean copyDark, boolean copyWhite, DataIgnoreAction action) {
		/**
		 * True only for ReplaceAllWavelength; Replace and Ignore both give false.
		 */
		public boolean replaceAll() {
			return action() == DataIgnoreAction.ReplaceAllWavelength;
		}
	}

	public FileChooserPanel getFileSelectionPanel() {
		return tabbedViewPanel.getFileSelectionPanel();
	}

	/**
	 * Presets the shared light and dark references of the reference panel.
	 */
	public void setCustomReferences(File lightRef, File darkRef) {
		customReference.setReferences(lightRef, darkRef);
	}

	/**
	 * Hands the pixel positions to the reference panel, which sets them and enables that option.
	 */
	public void setReferenceInMeasurement(int[] pixelPositions) {
		customReference.setValuesAndEnable(pixelPositions);
	}

	public void setCalibratedReflectanceTarget(File file) {
		customReference.setCalibratedReflectanceTarget(file);
	}

	/**
	 * Presets the metadata fields; a null argument leaves its field unchanged.
	 */
	public void setCustom(MaxSignal maxSignal, FieldOfView fieldOfView, IntegrationTime integrationTime) {
		if(maxSignal != null)
			maxSignalInputField.setValue(maxSignal.value);
		if(fieldOfView != null)
			fieldOfViewInputField.setValue(fieldOfView.value);
		if(integrationTime != null)
			integrationTimeInputField.setValue(integrationTime.value);
	}
}
