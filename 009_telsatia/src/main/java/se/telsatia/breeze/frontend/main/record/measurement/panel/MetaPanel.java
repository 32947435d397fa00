/*
 * Shows the metadata of the selected entry in a scrollable column: one general InformationPanel
 * plus one panel per supported camera, each rebuilt by createList in showEntry. createList keeps
 * or drops metadata keys by their "CameraN" prefix and adds group marker entries before sorting.
 * The constructor builds four toolbar buttons, and addComponent places them in the main panel's
 * right bar. The buttons edit MaxSignal, FieldOfView and IntegrationTime on the selected
 * measurements through UpdateMetaDataPanel, copy the shown values to the system clipboard, set the
 * reflectance target, and import band names from a header file into each measurement's raw, dark
 * and white files.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeFieldInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.information.InformationFormat;
import se.telsatia.breeze.frontend.common.swing.information.InformationGroups;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;

public class MetaPanel extends AbstractViewPanel {
	private final InformationPanel informationPanel = new InformationPanel(null, true);
	/**
	 * Holds one panel per camera, created once in the constructor; the count is fixed by
	 * HardwareRegistry.MaxSupportedCameras, and panel i shows the keys starting with "Camera" + (i
	 * + 1).
	 */
	private final List<InformationPanel> informationCameraPanels = new ArrayList<>();
	private final BreezeButton editButton, copyButton, reflectanceTargetButton, bandNamesButton;

	public MetaPanel(EntryMainPanel mainPanel) {
		super(mainPanel);
		setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
		innerPanel.add(new BreezeLabel.BreezeLabelHeader("Metadata"), GridBagHelper.create(innerPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
		innerPanel.add(informationPanel, GridBagHelper.create(innerPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
		// The header label and the general panel take the first two grid rows; each camera panel
		// follows with a top inset of 10.
		for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
			InformationPanel informationCameraPanel = new InformationPanel("Camera " + (i + 1), true);
			innerPanel.add(informationCameraPanel, GridBagHelper.create(innerPanel.getComponentCount(), new Insets(10, 0, 0, 0)));
			informationCameraPanels.add(informationCameraPanel);
		}
		// The empty label is added through createLast after every information panel, so it is the
		// last row of the grid.
		innerPanel.add(new BreezeLabel(""), GridBagHelper.createLast(innerPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
		BreezeScrollPane metadataScrollPane = new BreezeScrollPane(innerPanel);
		// Horizontal scrolling is turned off, so the content is laid out to the viewport width.
		metadataScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(metadataScrollPane, BorderLayout.CENTER);

		// Acts only if at least one selected entry is a Measurement. On confirm, the dialog
		// callback runs update inside a cancellable progress dialog and reads the edited values
		// straight from the custom panel.
		editButton = EntryMainHelper.createButton("Edit metadata", "explore/edit", () -> {
			List<Measurement> measurements = Measurement.getMeasurements(mainPanel.getSelectedEntries());
			if (!measurements.isEmpty()) {
				BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Edit metadata", "",
						new UpdateMetaDataPanel(measurements), null,
						(e) -> BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
							@Override
							public void runAction() throws Exception {
								((UpdateMetaDataPanel) e.getBreezeCustomPanel()).update(measurements);
								// Reached only when update returns without throwing, so a failed
								// update leaves the dirty flag unchanged.
								mainPanel.setDirty(true);
							}
						}, "Updating"));
			}
		});
		// Builds the clipboard text from the values the panels currently show, general panel first
		// and then each camera panel in order. The measurement is only checked for null.
		copyButton = EntryMainHelper.createButton("copyMetadata", "Copy to clipboard", "material/content_paste", () -> {
			Measurement measurement = (Measurement) mainPanel.getSelectedEntry();
			if (measurement != null) {
				StringBuilder sb = new StringBuilder();
				informationPanel.addValues(sb);
				for (int i = 0; i < informationCameraPanels.size(); i++)
					informationCameraPanels.get(i).addValues(sb);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), new StringSelection(sb.toString()));
			}
		});
		reflectanceTargetButton = SpectralPanel.createReflectanceTargetButton(mainPanel);
		// Band names come from one chosen .hdr file and are written into the raw, dark and white
		// headers of every selected measurement.
		bandNamesButton = EntryMainHelper.createButton("Import band names", "material/file_open", () -> {
			List<Measurement> measurements = Measurement.getMeasurements(mainPanel.getSelectedEntries());
			if (!measurements.isEmpty()) {
				final jopensaveDialog dialog = new jopensaveDialog("Select band names file", getFrame());
				dialog.addExtension("hdr", "Envi header file");
				// The file dialog opens in the current workspace directory.
				dialog.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getPath().toFile());
				if (dialog.openshow()) {
					BandNames bandNames = new RawHeader(dialog.getSelectedFile()).bandNames();
					for (Measurement m : measurements) {
						updateBandNames(bandNames, m.rawFile());
						updateBandNames(bandNames, m.darkReference());
						updateBandNames(bandNames, m.whiteReference());
						// Clears the cached data for the measurement after its headers are
						// rewritten.
						DataSetCache.clear(m);
					}
				}
			}
		});
	}

	/**
	 * Skips null or empty files; otherwise it changes the header and saves it at once. If one save
	 * throws, the files saved before it keep their new band names.
	 */
	private static void updateBandNames(BandNames bandNames, final RawFile rawFile) {
		if (rawFile != null && !rawFile.isEmpty()) {
			RawHeader header = rawFile.header();
			header.setBandNames(bandNames);
			header.save();
		}
	}

	/**
	 * Buttons appear in this order: edit, copy, separator, reflectance target, separator, band
	 * names.
	 */
	@Override
	public void addComponent(BreezeMainPanel mainPanel) {
		mainPanel.addRightButton(editButton);
		mainPanel.addRightButton(copyButton);
		mainPanel.addRightButton(new BreezeSeparator.Vertical());
		mainPanel.addRightButton(reflectanceTargetButton);
		mainPanel.addRightButton(new BreezeSeparator.Vertical());
		mainPanel.addRightButton(bandNamesButton);
	}

	@Override
	public String getType() {
		return "MetaOverview";
	}

	@Override
	public void showEntry(Object entrydata, final Object viewdata) {
		// Entries that do not implement MetaInterface leave all panels with their previous
		// content.
		if (entrydata instanceof MetaInterface) {
			MetaInterface mi = (MetaInterface) entrydata;
			// The general panel uses an empty filter, and camera panel i uses "Camera" + (i + 1),
			// so the second panel gets "Camera2".
			informationPanel.setInformationShowIfHasItems(createList(mi, ""));
			for (int i = 0; i < informationCameraPanels.size(); i++)
				informationCameraPanels.get(i).setInformationShowIfHasItems(createList(mi, "Camera" + (i + 1)));
		}
	}

	/**
	 * Builds the rows for one panel. An empty cameraFilter selects the general view; otherwise
	 * only keys for that camera are kept, with their prefix removed.
	 */
	private static InformationPanel.InformationList createList(MetaInterface metaInterface, String cameraFilter) {
		InformationPanel.InformationList list = new InformationPanel.InformationList(metaInterface);
		if (cameraFilter.isEmpty() && UpdateHelper.Product.isRunningProductBreeze())
			list.add("CreatedBy", "N/A");
		for (String key : metaInterface.getSortedMetadataKeys()) {
			// "Time" is never shown in any panel.
			if (key.equals("Time"))
				continue;
			String keyToAdd = key;
			// Camera keys go only to the matching camera panel. For example, "Camera2Gain" with
			// filter "Camera2" is kept, and cutting "CameraX".length(), which is 7 characters,
			// leaves "Gain".
			if (key.startsWith("Camera")) {
				if (cameraFilter.isEmpty() || !key.startsWith(cameraFilter))
					continue;
				keyToAdd = keyToAdd.substring("CameraX".length());
			} else if (!cameraFilter.isEmpty() || key.equals("HistogramRange") || key.contains("ExcludeWavelengths")) {
				continue;
			}
			list.add(keyToAdd, metaInterface.getMetaValue(key));
		}
		// Entries built from the measurement's files and entry data are added only to the general
		// list.
		if (cameraFilter.isEmpty() && metaInterface instanceof Measurement) {
			final Measurement measurement = (Measurement) metaInterface;
			final RawFile rawFile = measurement.rawFile();
			list.add("CreatedDate", measurement.getEntryData().getViewCreatedDate());
			String viewModifiedDate = measurement.getEntryData().getViewModifiedDate();
			// A modified date of "NA" adds no ModifiedDate row.
			if (!viewModifiedDate.equals("NA"))
				list.add("ModifiedDate", viewModifiedDate);
			list.add("MeasurementId", measurement.getEntryData().getUid());
			SpectralReference.WhiteReference whiteReference = measurement.whiteReference();
			// For a non-empty white reference, the reflectance target average is added when
			// present, then White-prefixed header data.
			if (whiteReference != null && !whiteReference.isEmpty()) {
				RawHeader whiteHeader = whiteReference.header();
				RtReferenceTarget referenceTarget = whiteHeader.getReferenceTarget();
				if (referenceTarget != null) {
					String average = referenceTarget.getAverage();
					if (average != null)
						list.add("ReflectanceTargetValue", average);
				}
				addReferenceMetaData(list, whiteHeader, "White");
			}
			SpectralReference.DarkReference darkReference = measurement.darkReference();
			if (darkReference != null && !darkReference.isEmpty())
				addReferenceMetaData(list, darkReference.header(), "Dark");
			// Stays 0 when there is no raw file, so FileSize then shows the formatted size of 0.
			long size = 0;
			if (rawFile != null) {
				final RawHeader header = rawFile.header();
				RawHeader.DescriptionData descriptionData = header.getDescriptionData();
				if (descriptionData != null) {
					if (descriptionData.temperature != null)
						list.add("Temperature", descriptionData.temperature.toString());
					if (descriptionData.origFile != null)
						list.add("OrigFile", descriptionData.origFile.getAbsolutePath());
				}
				size = rawFile.file().length();
			}
			list.add("FileSize", UpdateHelper.formatSize(size));
		}
		// Collects the distinct group of every listed key, so each group adds exactly one
		// "_Group#" entry with an empty value before sortKeys orders the list.
		InformationGroups groups = InformationGroups.getInstance();
		HashSet<InformationGroups.InformationGroup> addedGroups = new HashSet<>();
		for (String key : list.getOrderedKeys())
			addedGroups.add(groups.get(key));
		for (InformationGroups.InformationGroup group : addedGroups)
			list.add("_Group#" + group.name(), "");
		list.sortKeys();
		return list;
	}

	/**
	 * Adds up to four entries from the header's description data. For example, prefix "Dark" gives
	 * DarkTemperature, DarkOrigFile, DarkIntegrationTime and DarkDate; without description data
	 * nothing is added.
	 */
	private static void addReferenceMetaData(InformationPanel.InformationList list, RawHeader header, String prefix) {
		RawHeader.DescriptionData descriptionData = header.getDescriptionData();
		if (descriptionData != null) {
			if (descriptionData.temperature != null)
				list.add(prefix + "Temperature", descriptionData.temperature.toString());
			if (descriptionData.origFile != null)
				list.add(prefix + "OrigFile", descriptionData.origFile.getAbsolutePath());
			if (descriptionData.integrationTime != null)
				list.add(prefix + "IntegrationTime", descriptionData.integrationTime.value);
			if (descriptionData.date != null)
				list.add(prefix + "Date", descriptionData.date);
		}
	}

	/**
	 * Dialog content for editing metadata. The fields are prefilled from the first measurement
	 * only, but update writes them to every measurement in the list.
	 */
	public class UpdateMetaDataPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {
		private final BreezeComboBoxInputField<String> maxSignalInputField = new BreezeComboBoxInputField<>("Max signal", " ", BreezeInputFieldHelper.Format.TwoRows);
		private final BreezeInputField.Number fieldOfViewInputField = new BreezeInputField.Number("Field of view", "", 0.0, "mm");
		private final BreezeInputField.Number integrationTimeInputField = new BreezeInputField.Number("Integration time", "", 0.0, "µs");

		public UpdateMetaDataPanel(List<Measurement> measurements) {
			GridBagConstraints contraints = GridBagHelper.create(0, getComponentCount(), 1.0, 1.0, 2, new Insets(24, 12, 0, 12));
			contraints.anchor = GridBagConstraints.NORTHWEST;
			add(new BreezeLabel("Edit metadata on (" + measurements.size() + ") measurements"), contraints);
			// The list must not be empty; the edit button action calls this only after checking
			// that.
			Measurement m0 = measurements.get(0);
			fieldOfViewInputField.setUnit(m0.getSampleMoverType().getUnit());
			MetaDataProperties mp = m0.getMetaProperties();
			maxSignalInputField.setEditable(true);
			// The empty first item lets the user leave MaxSignal unset; the combo box is editable,
			// so other values can also be typed.
			for (String value : new String[] { "", "1", "255", "4095", "16383", "65535" })
				maxSignalInputField.addItem(value);
			addField(mp, maxSignalInputField, "MaxSignal");
			addField(mp, fieldOfViewInputField, "FieldOfView");
			addField(mp, integrationTimeInputField, "IntegrationTime");
			addEndBlock();
			setPreferredSize(new Dimension(600, 500));
		}

		private void addField(MetaDataProperties mp, BreezeFieldInterface field, String metaKey) {
			field.setLabelWidth(150);
			field.setUnitLabelWidth(50);
			// A missing key gives an empty field, and the stored value is shown through
			// FormatText.
			field.setValue(new InformationFormat.FormatText("").format(mp.getMetaValue(metaKey, "")));
			add((Component) field, GridBagHelper.create(getComponentCount(), new Insets(12, 30, 0, 24)));
		}

		@Override
		public boolean usePreferredSize() {
			return true;
		}

		@Override
		public Object getResult() {
			return null;
		}

		/**
		 * Writes only fields that have a value, so an empty field leaves that property unchanged
		 * on each measurement.
		 */
		public void update(List<Measurement> measurements) {
			for (Measurement measurement : measurements) {
				MetaDataProperties metaProperties = measurement.getMetaProperties();
				if (maxSignalInputField.hasValue())
					metaProperties.addProperty("MaxSignal", maxSignalInputField.getValue());
				// Besides FieldOfView, this recomputes Resolution from the raw header's pixel
				// width and Length from that resolution and the frame count. Without a raw file
				// only FieldOfView is stored.
				if (fieldOfViewInputField.hasValue()) {
					float value = fieldOfViewInputField.getNumberFloat();
					metaProperties.addProperty("FieldOfView", String.valueOf(value));
					final RawFile rawFile = measurement.rawFile();
					if (rawFile != null) {
						final RawHeader header = rawFile.header();
						Resolution resolution = new Resolution(new FieldOfView(value), header.pixelWidth());
						metaProperties.addProperty("Resolution", String.valueOf(resolution.value));
						metaProperties.addProperty("Length", String.valueOf(new LengthValue(resolution, header.frameCount()).value));
					}
				}
				if (integrationTimeInputField.hasValue())
					metaProperties.addProperty("IntegrationTime", integrationTimeInputField.getValue());
				// Each measurement is saved right after its own properties are set, so an
				// exception leaves the earlier measurements saved.
				measurement.save();
			}
		}
	}
}
