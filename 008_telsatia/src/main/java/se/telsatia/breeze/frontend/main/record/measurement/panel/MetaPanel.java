/*
 * Shows the metadata of the selected entry as one main information panel plus one panel per
 * supported camera, and puts toolbar buttons on the main panel to edit a few metadata values,
 * import band names and copy the shown text. showEntry fills each panel through createList, which
 * filters metadata keys by camera prefix, adds values read from a measurement's files, inserts
 * group marker keys and then sorts. addComponent must be called to place the buttons, and
 * updateStateOfMetadataButtons enables them according to the current selection. The edit dialog
 * hosts UpdateMetaDataPanel, whose update writes the entered values into every selected
 * measurement and saves each one inside a progress dialog.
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
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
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


  /**
   * Main panel with no title; createList fills it with the keys that do not start with "Camera",
   * plus the values derived from a measurement's files.
   */
  private final InformationPanel informationPanel = new InformationPanel(null, true);
  /**
   * Index i holds the panel for the metadata prefix "Camera" + (i + 1), so the list order must
   * match the loop in showEntry.
   */
  private final List<InformationPanel> informationCameraPanels = new ArrayList<>();


  private final BreezeButton editButton;
  private final BreezeButton copyButton;
  private final BreezeButton bandNamesButton;

  public MetaPanel(EntryMainPanel panel) {
    super(panel);
    setLayout(new BorderLayout());
    JPanel itemsPanel = new JPanel(new GridBagLayout());
    itemsPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
    itemsPanel.add(new BreezeLabel.BreezeLabelHeader("Metadata"), GridBagHelper.create(itemsPanel.getComponentCount(),new Insets(0,0,0,0)));
    itemsPanel.add(informationPanel, GridBagHelper.create(itemsPanel.getComponentCount(),new Insets(0,0,0,0)));

    // Panels are created for every supported camera slot up front, whatever the shown entry has,
    // and each slot's content is refilled on every showEntry.
    for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
      InformationPanel informationCameraPanel = new InformationPanel("Camera " + (i + 1), true);
      itemsPanel.add(informationCameraPanel, GridBagHelper.create(itemsPanel.getComponentCount(), new Insets(10, 0, 0, 0)));
      informationCameraPanels.add(informationCameraPanel);
    }

    // A final empty label is added with createLast after all the information panels, closing the
    // grid.
    itemsPanel.add(new BreezeLabel(""), GridBagHelper.createLast(itemsPanel.getComponentCount(),new Insets(0,0,0,0)));
    BreezeScrollPane pane = new BreezeScrollPane(itemsPanel);
    // Horizontal scrolling is turned off, so the content is laid out to the viewport width and
    // only scrolls vertically.
    pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    add(pane, BorderLayout.CENTER);


    // The selection is read when the button is clicked; with no measurements selected nothing
    // opens. The same measurements list is passed to the dialog panel, which uses it for its
    // initial values, and later to update, so the changes go to what was selected at click time.
    editButton = EntryMainHelper.createButton("Edit metadata", "explore/edit", () -> {
      List<Measurement> measurements = Measurement.getMeasurements(panel.getSelectedEntries());
      if (!measurements.isEmpty()) {
        BreezeOptionDialog.showDialog(panel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(panel.getPageColor()).setTitle("Edit metadata")
                .setText("").setCustomPanel(new UpdateMetaDataPanel(measurements))
                .setActionListener(e -> BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction() {
                  @Override
                  public void runAction() throws Exception {
                    // The dialog's custom panel holds the user's input; update runs inside the
                    // progress action, and the main panel is marked dirty only after all
                    // measurements were updated without an exception.
                    UpdateMetaDataPanel updatePanel = (UpdateMetaDataPanel) e.getBreezeCustomPanel();
                    updatePanel.update(measurements);
                    panel.setDirty(true);
                  }
                }, "Updating")));
      }
    });

    copyButton = EntryMainHelper.createButton("copyMetadata", "Copy to clipboard", "material/content_paste", () -> {
      // Copying uses the panels' current content, which showEntry filled for the shown entry; no
      // text is built when there is no selected entry.
      if ((Measurement) panel.getSelectedEntry() != null) {
        StringBuilder builder = new StringBuilder();
        // The text is built from the main panel first and then from each camera panel in slot
        // order.
        informationPanel.addValues(builder);
        for (int i = 0; i < informationCameraPanels.size(); i++) {
          InformationPanel informationCameraPanel = informationCameraPanels.get(i);
          informationCameraPanel.addValues(builder);
        }
        // The same text is passed both as the clipboard content and as its owner argument.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(builder.toString()), new StringSelection(builder.toString()));
      }
    });

    // Band names are read once from the chosen ENVI header (.hdr, starting in the workspace
    // directory) and written into each selected measurement's raw file, dark reference and white
    // reference headers. The measurement's DataSetCache entry is then cleared, after its headers
    // were saved.
    bandNamesButton = EntryMainHelper.createButton("Import band names", "material/file_open", () -> {
      List<Measurement> measurements = Measurement.getMeasurements(panel.getSelectedEntries());
      if (!measurements.isEmpty()) {
        jopensaveDialog dialog = new jopensaveDialog("Select band names file", getFrame());
        dialog.addExtension("hdr", "Envi header file");
        dialog.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getPath().toFile());
        if (dialog.openshow()) {
          RawHeader header = new RawHeader(dialog.getSelectedFile());
          BandNames bandNames = header.bandNames();
          for (Measurement measurement : measurements) {
            updateBandNames(bandNames, measurement.rawFile());
            updateBandNames(bandNames, measurement.darkReference());
            updateBandNames(bandNames, measurement.whiteReference());
            DataSetCache.clear(measurement);
          }
        }
      }
    });

  }

  /**
   * Skips null or empty files, so a measurement without a dark or white reference still gets its
   * raw header updated; the header is saved to disk right away.
   */
  private static void updateBandNames(BandNames bandNames, RawFile rawFile) {
    if (rawFile != null && !rawFile.isEmpty()) {
      RawHeader header = rawFile.header();
      header.setBandNames(bandNames);
      header.save();
    }
  }

  /**
   * Buttons are added in this order: edit, band names, a vertical separator, then copy.
   */
  @Override
  public void addComponent(BreezeMainPanel breezeMainPanel) {
    breezeMainPanel.addRightButton(editButton);
    breezeMainPanel.addRightButton(bandNamesButton);
    breezeMainPanel.addRightButton(new BreezeSeparator.Vertical());
    breezeMainPanel.addRightButton(copyButton);
  }

  /**
   * Edit and band-name import are disabled while an empty measurement is selected. Copy needs
   * exactly one measurement, since it copies only the single entry that is shown.
   */
  public void updateStateOfMetadataButtons(BreezeMainPanel breezeMainPanel) {
    boolean emptyMeasurementSelected = EntryMainHelper.isEmptyMeasurementSelected(breezeMainPanel);
    editButton.setEnabled(!emptyMeasurementSelected);
    bandNamesButton.setEnabled(!emptyMeasurementSelected);
    copyButton.setEnabled(EntryMainHelper.isSingleMeasurementSelected(breezeMainPanel));
  }

  @Override
  public String getType() {
    return "MetaOverview";
  }

  /**
   * Only entries implementing MetaInterface refill the lists; any other entry leaves the previous
   * content in place. The main panel is hidden for an EmptyMeasurement, and the button states are
   * refreshed on every call.
   */
  @Override
  public void showEntry(Object entry, Object customData) {
    if (entry instanceof MetaInterface) {
      MetaInterface mi = (MetaInterface) entry;
      informationPanel.setInformationShowIfHasItems(createList(mi, ""));
      for (int i = 0; i < informationCameraPanels.size(); i++) {
        InformationPanel informationCameraPanel = informationCameraPanels.get(i);
        // Camera slot 0 asks createList for prefix "Camera1", slot 1 for "Camera2", and so on.
        informationCameraPanel.setInformationShowIfHasItems(createList(mi, "Camera" + (i + 1)));
      }
    }
    informationPanel.setVisible(!(entry instanceof EntryMeasurementPanel.EmptyMeasurement));
    updateStateOfMetadataButtons(mainpanel);
  }

  /**
   * An empty cameraName builds the main list; otherwise only keys starting with that prefix are
   * kept. Every key named "Time" is dropped from every list. In the main list, "HistogramRange"
   * and any key containing "ExcludeWavelengths" are also dropped. Values come from mi.getMetaValue
   * under the original key.
   */
  private static InformationPanel.InformationList createList(MetaInterface mi, String cameraName) {
    InformationPanel.InformationList informationList =new InformationPanel.InformationList(mi);
    // List is sorted once all values are added.
    if (cameraName.isEmpty()) {
      if (UpdateHelper.Product.isRunningProductBreeze()) {
        informationList.add("CreatedBy", "N/A");
      }
    }
    for (String key : mi.getSortedMetadataKeys()) {

      if (key.equals("Time")) {
        continue;
      }


      String keyName = key;
      if (key.startsWith("Camera")) {
        if (!cameraName.isEmpty()) {
          if (key.startsWith(cameraName)) {
            // The prefix is cut by the length of "CameraX" (7 characters). For cameraName
            // "Camera2", the key "Camera2Gain" is shown as "Gain".
            String camkey = "CameraX";
            keyName = keyName.substring(camkey.length());

          } else {
            continue;
          }
        } else {
          continue;
        }
      } else {
        if (!cameraName.isEmpty()) {
          continue;
        } else {
          if (key.equals("HistogramRange") || key.contains("ExcludeWavelengths")) {
            continue;
          }
        }
      }

      informationList.add(keyName, mi.getMetaValue(key));
    }

    // File-derived values are added only to the main list and only for Measurement entries; camera
    // lists get metadata keys alone.
    if (cameraName.isEmpty() && mi instanceof Measurement) {
      Measurement measurement = (Measurement) mi;

      RawFile rawFile = measurement.rawFile();
      informationList.add("CreatedDate", measurement.getEntryData().getViewCreatedDate());
      String modified = measurement.getEntryData().getViewModifiedDate();
      // "NA" is the value that means no modified date, so no ModifiedDate row is shown then.
      if (!modified.equals("NA")) {
        informationList.add("ModifiedDate", modified );
      }
      informationList.add("MeasurementId", measurement.getEntryData().getUid());
      SpectralReference.WhiteReference white = measurement.whiteReference();
      // The reflectance target average is read only from a present, non-empty white reference
      // whose header has a reference target and a non-null average; otherwise that row is left
      // out.
      if (white != null && !white.isEmpty()) {
        RawHeader header = white.header();
        RtReferenceTarget referenceTarget = header.getReferenceTarget();
        if (referenceTarget != null) {
          String average = referenceTarget.getAverage();
          if (average != null) {
            informationList.add("ReflectanceTargetValue", average);
          }
        }
        addReferenceMetaData(informationList, header, "White");
      }
      SpectralReference.DarkReference dark = measurement.darkReference();
      if (dark != null && !dark.isEmpty()) {
        addReferenceMetaData(informationList, dark.header(), "Dark");
      }

      // With no raw file, fileSize stays 0 and the FileSize row shows the formatted size of zero
      // bytes.
      long fileSize = 0;
      if (rawFile != null) {
        RawHeader.DescriptionData descriptionData = rawFile.header().getDescriptionData();
        if (descriptionData != null) {
          if (descriptionData.temperature != null) {
            informationList.add("Temperature", descriptionData.temperature.toString());
          }
          if (descriptionData.origFile != null) {
            informationList.add("OrigFile", descriptionData.origFile.getAbsolutePath());
          }
        }
        fileSize = rawFile.file().length();
      }

      informationList.add("FileSize", UpdateHelper.formatSize(fileSize));

      if (rawFile != null) {
        RawHeader header = rawFile.header();
        // The four map rows are added together, only when the raw header reports GIS data.
        if (header.hasGisData()) {
          informationList.add("UpperLeftCoordinate", new InformationFormat.FormatCoordinate(header.easting(), header.northing()).format());
          informationList.add("SpatialReference", header.crsName());
          informationList.add("MapResolution", new InformationFormat.FormatMapResolution(header.xResolution(), header.yResolution(), header.mapUnits().toLowerCase()).format());
          informationList.add("Datum", header.datum());
        }
      }
    }
    // Each key in the list is mapped to its information group, and the HashSet keeps each group
    // once. For example, six keys in two groups yield two "_Group#" markers with empty values.
    // These markers are added before sortKeys runs, so they are sorted together with the real
    // keys.
    InformationGroups groups = InformationGroups.getInstance();
    HashSet<InformationGroups.InformationGroup> groupSet = new HashSet<>();
    for (String key : informationList.getOrderedKeys()) {
      groupSet.add(groups.get(key));
    }
    for (InformationGroups.InformationGroup group : groupSet) {
      informationList.add("_Group#" + group.name(), "");
    }

    informationList.sortKeys();
    return informationList;
  }

  /**
   * Adds the reference's description values with the type as prefix, so type "White" gives
   * "WhiteTemperature", "WhiteOrigFile", "WhiteIntegrationTime" and "WhiteDate". Each row is added
   * only when its field is non-null, and nothing is added when the header has no description data.
   */
  private static void addReferenceMetaData(InformationPanel.InformationList informationList, RawHeader header, String type) {
    RawHeader.DescriptionData descriptionData = header.getDescriptionData();
    if (descriptionData != null) {
      if (descriptionData.temperature != null) {
        informationList.add(type + "Temperature", descriptionData.temperature.toString());
      }
      if (descriptionData.origFile != null) {
        informationList.add(type + "OrigFile", descriptionData.origFile.getAbsolutePath());
      }
      if (descriptionData.integrationTime != null) {
        informationList.add(type + "IntegrationTime", descriptionData.integrationTime.value);
      }
      if (descriptionData.date != null) {
        informationList.add(type + "Date", descriptionData.date);
      }
    }
  }

  /**
   * Dialog body that shows max signal, field of view and integration time, prefilled from the
   * first measurement. update then writes only the filled-in fields to every measurement.
   */
  public class UpdateMetaDataPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {

    /**
     * Editable combo box, so any value can be typed as well as picked from the preset list.
     */
    private final BreezeComboBoxInputField<String> maxSignalInputField = new BreezeComboBoxInputField<>("Max signal", " ", BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeInputField.Number fieldOfViewInputField = new BreezeInputField.Number("Field of view", "", 0.0, "mm");
    private final BreezeInputField.Number integrationTimeInputField = new BreezeInputField.Number("Integration time", "", 0.0, "µs");


    public UpdateMetaDataPanel(List<Measurement> measurements) {
      GridBagConstraints gbc = GridBagHelper.create(0, getComponentCount(), 1.0, 1.0, 2, new Insets(24, 12, 0, 12));
      gbc.anchor = GridBagConstraints.NORTHWEST;
      add(new BreezeLabel("Edit metadata on (" + measurements.size() + ") measurements"), gbc);

      // The first measurement alone decides the field-of-view unit and the initial values.
      // getFirst throws on an empty list, which the edit button prevents by opening the dialog
      // only for a non-empty selection.
      Measurement first = measurements.getFirst();

      fieldOfViewInputField.setUnit(first.getSampleMoverType().getUnit());

      MetaDataProperties metaProperties = first.getMetaProperties();

      maxSignalInputField.setEditable(true);
      // The empty first item lets the field stay blank, which update treats as "leave MaxSignal
      // unchanged".
      for (String value : new String[]{"","1", "255", "4095", "16383", "65535"}) {
        maxSignalInputField.addItem(value);
      }

      addField(metaProperties, maxSignalInputField, "MaxSignal");
      addField(metaProperties, fieldOfViewInputField, "FieldOfView");
      addField(metaProperties, integrationTimeInputField, "IntegrationTime");

      addEndBlock();
      setPreferredSize(new Dimension(600, 500));
    }

    /**
     * Sets fixed label and unit widths so that the fields line up. Each field starts with the
     * stored metadata value, or "" when the key is missing, formatted as text.
     */
    private void addField(MetaDataProperties metaProperties, BreezeFieldInterface inputField, String metaDataKey) {
      inputField.setLabelWidth(150);
      inputField.setUnitLabelWidth(50);
      inputField.setValue(new InformationFormat.FormatText("").format(metaProperties.getMetaValue(metaDataKey, "")));
      add((Component) inputField, GridBagHelper.create(getComponentCount(), new Insets(12, 30, 0, 24)));
    }

    @Override
    public boolean usePreferredSize() {
      return true;
    }

    @Override
    public Object getResult() {
      // The dialog hands back no result; the edits are applied through update instead.
      return null;
    }

    /**
     * Fields without a value are skipped, so existing metadata stays as it is. A field of view
     * also recomputes Resolution from the raw header's pixel width, and Length from that
     * resolution and the frame count, but only when a raw file exists. Each measurement is saved
     * before the next one is processed, so an exception leaves the earlier ones already saved.
     */
    public void update(List<Measurement> measurements) {
      for (Measurement measurement : measurements) {
        MetaDataProperties m = measurement.getMetaProperties();
        if (maxSignalInputField.hasValue()) {
          m.addProperty("MaxSignal", maxSignalInputField.getValue());
        }
        if (fieldOfViewInputField.hasValue()) {
          float value = fieldOfViewInputField.getNumberFloat();
          m.addProperty("FieldOfView", String.valueOf(value));
          RawFile rawFile = measurement.rawFile();
          if (rawFile != null) {
            RawHeader header = rawFile.header();
            Resolution resolution = new Resolution(new FieldOfView(value), header.pixelWidth());
            m.addProperty("Resolution", String.valueOf(resolution.value));
            m.addProperty("Length", String.valueOf(new LengthValue(resolution, header.frameCount()).value));
          }
        }
        if (integrationTimeInputField.hasValue()) {
          m.addProperty("IntegrationTime", integrationTimeInputField.getValue());
        }
        measurement.save();
      }
    }
  }


}
