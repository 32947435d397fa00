/*
 * Adapts a HySpex SDK camera, reached through the remote camera base class, to the application's
 * camera interfaces. It mostly delegates to HySpexSettings and mirrors some values as remote
 * camera properties. The inner settings panel builds the Swing configuration form and chooses its
 * fields by connection state. The settings folder, camera type and acquisition options appear only
 * while disconnected, and regions of interest only while connected. The nested input field and
 * combo boxes supply the reflectance target file chooser and the fixed option lists that the form
 * uses.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextFieldEmptyText;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexCamera extends RemoteCamera<HySpexSettings> implements IFramesToAverage, Camera.WhiteReferenceIntensity, Camera.ICameraMode {

   // SDK name constants
   public final static String CAMERA_NAME = "HySpex SDK";
   public static final String DEVICE_NAME = "HySpexCamera";
   /**
    * Resolves to a HySpex folder under the directory named by the PUBLIC environment variable. If
    * that variable is unset, the parent is null and the path is just the relative name HySpex.
    */
   public final static File DEFAULT_SETTINGS_PATH = new File(System.getenv("PUBLIC"), "HySpex");

   @Override
   protected HySpexSettings createSettings() {
      return new HySpexSettings(this);
   }

   public HySpexCamera() {
   }

   @Override
   public boolean hasShutter() {
      return true;
   }

   @Override
   public RtReferenceTarget getReferenceTarget() {
      return settings.getReferenceTarget();
   }

   @Override
   public File getWhiteReferenceTargetFile() {
      return settings.getWhiteReferenceTargetFile();
   }

   @Override
   public void setWhiteReferenceTargetFile(File path) {
      settings.setWhiteReferenceTargetFile(path);
   }

   @Override
   public SettingsPanel getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
      return new SettingsPanel(frame, callback);
   }

   @Override
   public int getFramesToAverage() {
      return settings.getFramesToAverage();
   }

   @Override
   public void setFramesToAverage(int frames) {
      settings.setFramesToAverage(frames);
      // Stores the value locally and also pushes it to the remote camera as the FramesToAverage
      // property, so both sides hold the same count.
      remoteSettings.setCameraProperty("FramesToAverage", frames);
   }

   @Override
   public CameraMode getCameraMode() {
      return settings.getCameraMode();
   }

   @Override
   public String toString() {
      return CAMERA_NAME;
   }

   @Override
   public String getXmlNodeName() {
      return "HySpex";
   }

   @Override
   public String getDeviceName() {
      return DEVICE_NAME;
   }

   @Override
   public FieldOfView getFieldOfView() {
      // When field-of-view editing is allowed, the base class value is used. Otherwise the stored
      // settings value wins, falling back to the base value when none is stored.
      if (canChangeView()) {
         return super.getFieldOfView();
      }
      FieldOfView fov = settings.getFieldOfView();
      return fov != null ? fov : super.getFieldOfView();
   }

   @Override
   public boolean canChangeView() {
      return settings.canChangeView();
   }

   @Override
   public void add(InformationPanel.InformationList list) {
      // Rows appear in insertion order: the settings folder first, then the base class rows, then
      // the HySpex rows. The target and readout time rows are added only when they have values.
      list.add("Settings folder", new FilePathString(settings.getSettingsFile()).toString());
      super.add(list);
      list.add("Temperature", getTemperature().toString());
      list.add("Frames to average", settings.getFramesToAverage());
      list.add("Lens", settings.getCameraMode().getName());
      File refTarget = settings.getWhiteReferenceTargetFile();
      if (refTarget != null)
         list.add("Calibrated reflectance target", refTarget.getAbsolutePath());
      if (getReadoutTime() != null)
         list.add("Readout time", getReadoutTime() + " \u03bcs");

      list.add("Buffer size", settings.getBufferSize());
      list.add("Trigger", settings.getTriggerMode());
      list.add("Control mode", settings.getControlMode());
      list.add("Image mode", settings.getImageOption());
   }

   @Override
   public boolean useReferencesWhenRecordingWithThisCamera() {
      // References are used only for image options whose text contains RAW.
      return settings.getImageOption().contains("RAW");
   }

   @Override
   public boolean takeDarkAfterMeasurement() {
      return settings.takeDarkAfterMeasurement();
   }

   @Override
   public CameraMode.CameraModeInputField createCameraModeField(Hardware.SettingsPanelCallback callback) {
      // The camera mode field is presented to the user as a lens choice.
      return new CameraMode.CameraModeInputField("Lens", "lenses", callback, settings);
   }

   public class SettingsPanel extends JPanel { // Inner class to allow access to camera settings

      public SettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
         setLayout(new GridBagLayout());

         // Created before the camera type field, because that field's change listener clears the
         // mode list and reloads this field.
         CameraMode.CameraModeInputField cameraModeField = createCameraModeField(callback);
         if (!isConnected()) {
            CameraType.CameraTypeInputField cameraTypeField = new CameraType.CameraTypeInputField(callback, settings,
                  newCameraType -> {
               settings.clearCameraModeList();
               cameraModeField.reload();
            });
            // Finds the first registered camera with the HySpex device name. This may be this
            // camera itself, which the id check below excludes.
            Camera otherHySpexCamera = HardwareRegistry.getInstance().getCameras().stream().filter((Camera c) -> c.getDeviceName().equals(DEVICE_NAME)).findFirst().orElse(null);
            // A later HySpex camera takes the first one's settings folder and shows it read-only,
            // labelled with that camera's id as a capitalised ordinal, so both cameras use one
            // folder.
            if (otherHySpexCamera instanceof HySpexCamera && ((HySpexCamera) otherHySpexCamera).getId() != getId()) {
               HySpexCamera hySpexCamera = (HySpexCamera) otherHySpexCamera;
               // Share the settings folder of the already registered HySpex camera
               settings.setSettingsFile(hySpexCamera.getSettings().getSettingsFile());
               cameraTypeField.reload(settings);
               FileInputField.FolderInputField settingsFileInputField = new FileInputField.FolderInputField(this, "Settings folder (from " + StringUtils.capitalize(StringHelper.numberToOrdinal(hySpexCamera.getId())) + " camera)", settings.getSettingsFile(), null, true, BreezeInputFieldHelper.Format.TwoRows);
               settingsFileInputField.setEditable(false);
               InputFieldHelper.addPanel(this, settingsFileInputField);
            } else {
               // Only the first or sole HySpex camera may pick its folder. A new choice updates
               // the settings file, reloads the camera type list against it and asks later tabs to
               // reload.
               InputFieldHelper.addPanel(this, new FileInputField.FolderInputField(this, "Settings folder", settings.getSettingsFile(), fileActionEvent -> {
                  settings.setSettingsFile(new FileFromAbsolutePath(fileActionEvent.getText()).fileOrNull());
                  cameraTypeField.reload(settings);
                  callback.reloadSubsequentTabs();
               }, true, BreezeInputFieldHelper.Format.TwoRows) {
                  @Override
                  protected void customizeDialog(jopensaveDialog dialog) {
                     super.customizeDialog(dialog);
                     // Adds a filter for .set files alongside the all-files option in the folder
                     // dialog.
                     dialog.addExtension("set", "Set files");
                     dialog.addAllFiles();
                  }
               });
            }
            InputFieldHelper.addPanel(this, cameraTypeField);
         } else
            cameraModeField.reload();
         // Both branches end here: a disconnected panel shows the folder and type fields above the
         // mode field, while a connected one only reloads the mode list before adding it.
         InputFieldHelper.addPanel(this, cameraModeField);
         // Target path edits go through setWhiteReferenceTargetFile on the camera, which stores
         // them in settings.
         InputFieldHelper.addPanel(this, new CalibratedReflectanceTargetInputField(frame, settings.getWhiteReferenceTargetFile(), fileActionEvent -> setWhiteReferenceTargetFile(new FileFromAbsolutePath(fileActionEvent.getText()).fileOrNull()), BreezeInputFieldHelper.Format.TwoRows));

         InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
         InputFieldHelper.addBottomFillPanel(this);

         setOpaque(false);
      }

      /**
       * Collapsible section whose content also depends on the connection state.
       */
      private class AdvancedPanel extends CollapsePanel {

         public AdvancedPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
            super("Advanced");
            // The mirror line, both buffer sizes and the image, control and trigger modes are
            // editable only while disconnected.
            if (!isConnected()) {
               addPanel(new Camera.MirrorLineInputField(settings));
               addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), "",
                     valueActionEvent -> settings.setBufferSize(valueActionEvent.getValueInt())));
               addPanel(new BreezeInputField.Number("Buffer size (pre processing)", settings.getBufferPreProcessingSize(), "",
                     valueActionEvent -> settings.setBufferPreProcessingSize(valueActionEvent.getValueInt())));
               addPanel(new ImageOptionComboBox(settings.getImageOption(), settings::setImageOption));
               addPanel(new ControlModeComboBox(settings.getControlMode(), settings::setControlMode));
               addPanel(new TriggerComboBox(settings.getTriggerMode(), settings::setTriggerMode));
            }
            // The offset and RGB band fields are shown in either state.
            addPanel(new Camera.OffsetInputField(frame, HySpexCamera.this, callback));
            addPanel(new RgbBandsInputField(frame, settings.getRgbBands(),
                  valueActionEvent -> settings.setRgbBands(valueActionEvent.getText())));
            // The region-of-interest fields appear only while connected.
            if (isConnected()) {
               String initialValue = settings.getSpectralRoi();
               SpectralRoiInputField spectralRoiInputField = new SpectralRoiInputField(frame, HySpexCamera.this, string -> {
                  // An empty entry keeps the current spectral ROI. setSpectralRoi returns the text
                  // the field then shows, and the information pane is refreshed.
                  if (string.isEmpty())
                     string = settings.getSpectralRoi();
                  string = settings.setSpectralRoi(string);
                  callback.reloadInformation();
                  return string;
               });
               // The field is disabled when settings report the value SPECTRAL_NOT_SUPPORTED.
               spectralRoiInputField.setEnabled(!initialValue.equals("SPECTRAL_NOT_SUPPORTED"));
               addPanel(spectralRoiInputField);

               initialValue = settings.getSpatialRoi();
               SpatialRoiInputField spatialRoiInputField = new SpatialRoiInputField(initialValue, valueActionEvent -> {
                  settings.setSpatialRoi(valueActionEvent.getText());
                  callback.reloadInformation();
               }, "Spatial region of interest with start value and size (example: 100;10)");
               // Enabled only when the current value starts with a digit, as in 100;10. Because
               // Pattern.matches must cover the whole string, (?s) lets .* run over line breaks
               // too.
               spatialRoiInputField.setEnabled(Pattern.matches("(?s)^[0-9].*", initialValue));
               addPanel(spatialRoiInputField, null, 250);
            }
            // Both checkboxes write straight back to settings through method references.
            addPanel(new BreezeCheckBoxInputField("Edit field of view", settings.canChangeView(),
                  "Allow editing Field of view of connected camera",
                  BreezeInputFieldHelper.Format.OneRow, settings::setChangeView));
            addPanel(new BreezeCheckBoxInputField("Dark after record", settings.takeDarkAfterMeasurement(),
                  "Take dark reference after recorded measurement",
                  BreezeInputFieldHelper.Format.OneRow, settings::setTakeDarkAfterMeasurement));
         }

      }

   }

   @Override
   public Resolution getResolutionForSpeedCalculation() {
      // Pairs the field of view chosen above with a pixel width read from the remote
      // ResampledSpatialSize property.
      return new Resolution(getFieldOfView(), new PixelWidth(remoteSettings.getCameraPropertyInt("ResampledSpatialSize")));
   }

   /**
    * File chooser for the calibrated reflectance target, offering text and CSV filters in its
    * dialog.
    */
   public static class CalibratedReflectanceTargetInputField extends FileInputField {

      public CalibratedReflectanceTargetInputField(Component parent, String labelText) {
         super(parent, labelText, (File) null, null);
      }

      public CalibratedReflectanceTargetInputField(Component parent) {
         this(parent,"Calibrated reflectance target");
      }
      /**
       * Shows the default path as text through FilePathString and reports edits to the given
       * listener.
       */
      public CalibratedReflectanceTargetInputField(Component parent, File defaultPath, TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
         super(parent, "Calibrated reflectance target", new FilePathString(defaultPath).toString(), listener, true, format);
      }

      public CalibratedReflectanceTargetInputField(Component parent, String labelText, BreezeInputFieldHelper.Format format) {
         super(parent, labelText, "", null, true, format);
      }

      @Override
      protected void customizeDialog(jopensaveDialog dialog) {
         dialog.addExtension("txt", "Text format");
         dialog.addExtension("csv", "CSV format");
         dialog.addAllSupported();
         dialog.addAllFiles();
      }

      /**
       * Shows only the file name while unfocused and the full path while being edited, with the
       * tooltip holding the full path.
       */
      public static class CalibratedReflectanceTargetWithFocusInputField extends CalibratedReflectanceTargetInputField {

         /**
          * File last read from the field by setFileName, kept so that gaining focus can show its
          * full path again.
          */
         private File file;
         private final BreezeTextFieldEmptyText textField;

         public CalibratedReflectanceTargetWithFocusInputField(Component parent, File defaultPath,
                                                               TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
            super(parent, defaultPath, listener, format);
            getBrowseButton().setToolTipText("Select calibrated reflectance target file");
            getInputField().setDescription("Cal. reflectance target");
            textField = getTextField().getTextField();
            textField.addFocusListener(new FocusAdapter() {
               @Override
               public void focusGained(FocusEvent focusEvent) {
                  setFullpath();
               }

               @Override
               public void focusLost(FocusEvent focusEvent) {
                  setFileName();
               }
            });
            // Starts out in the short, file-name form.
            setFileName();
         }

         @Override
         protected boolean useIcon() {
            return true;
         }

         @Override
         protected void onBrowse() {
            // The full path is shown while browsing, and onFileSelected switches back to the name
            // afterwards.
            setFullpath();
         }

         @Override
         protected void onFileSelected() {
            setFileName();
         }

         private void setFullpath() {
            // With no file read yet, the text is left unchanged.
            if (file != null) {
               textField.setText(file.getAbsolutePath());
               // Selecting all lets typing replace the whole path at once.
               textField.selectAll();
            }
         }

         private void setFileName() {
            // Reads the file from the field before shortening the text, so an edit made while
            // focused is captured first.
            file = getFile();
            getInputField().setToolTipText(FileHelper.getAbsolutePathOrEmpty(file));
            textField.setText(FileHelper.getFileName(file));
         }

      }

   }

   public static class ImageOptionComboBox extends BreezeComboBoxInputField<String> {

      public ImageOptionComboBox(String selectedItem, SelectionChangedListener<String> changedListener) {
         super("Image option", " ", BreezeInputFieldHelper.Format.OneRow);
         // Items are the constant names of RawFile.ImageOption, in declaration order.
         for (RawFile.ImageOption imageOption : RawFile.ImageOption.values())
            addItem(imageOption.name());
         // The listener is attached only after the initial selection has been set.
         setSelectedItem(selectedItem);
         setChangedListener(changedListener);
      }

   }

   public static class ControlModeComboBox extends BreezeComboBoxInputField<String> {

      public ControlModeComboBox(String selectedItem, SelectionChangedListener<String> changedListener) {
         super("Control mode", " ", BreezeInputFieldHelper.Format.OneRow);
         // Fixed lowercase values, displayed through FormatStringCellRenderer.
         for (String controlMode : new String[]{"disabled", "master", "slave"})
            addItem(controlMode);
         setRenderer(new BreezeComboBox.FormatStringCellRenderer());
         setSelectedItem(selectedItem);
         setChangedListener(changedListener);
      }

   }

   public static class TriggerComboBox extends BreezeComboBoxInputField<String> {

      public TriggerComboBox(String selectedItem, SelectionChangedListener<String> changedListener) {
         super("Trigger mode", " ", BreezeInputFieldHelper.Format.OneRow);
         // Fixed lowercase trigger modes. As with the control mode box, the stored value is
         // preselected before the listener is attached.
         for (String trigglog : new String[]{"default", "internal", "external"})
            addItem(trigglog);
         setRenderer(new BreezeComboBox.FormatStringCellRenderer());
         setSelectedItem(selectedItem);
         setChangedListener(changedListener);
      }

   }

}
