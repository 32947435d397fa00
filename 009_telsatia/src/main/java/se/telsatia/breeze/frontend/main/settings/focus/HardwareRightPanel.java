/*
 * Builds a settings side panel of titled sections: one for measurement settings, one per supported
 * camera slot and one for the sample mover. setMeasure, setCamera and setSampleMover each clear
 * their section, add input fields for the given hardware and call hideIfEmpty on it. Callbacks on
 * those fields either mark the main panel dirty or repaint its entry list, chosen by the
 * HardwareType given at construction. showEntry and toggled keep the panel's shown or hidden state
 * in step with the stored hardware-settings preference in BreezeProperties.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.measurement.MeasurementPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.HySpexCamera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.PositionInputField;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;

public class HardwareRightPanel extends DefaultSettingsPanel {
   /**
    * In this class only Measurement, which makes integration time changes mark the main panel
    * dirty, and RecordWizard, which drops the focus location field, change behaviour.
    */
   public enum HardwareType {
      Focus(), IntegrationTime(), TestScan(), Hardware(), Measurement(), RecordWizard();
   }

   private final SectionPanel measureSection;
   /**
    * One section per camera slot, filled in list order, so the index passed to setCamera picks the
    * slot directly.
    */
   private final List<SectionPanel> cameraSections = new ArrayList<>();
   private final SectionPanel sampleMoverSection;
   private final EntryMainPanel mainPanel;
   private final BreezeFrame frame;
   /**
    * Unit label width given to every field added through the helpers below and to both frame tabs,
    * so their unit columns line up.
    */
   private static final int unitWidth = 70;
   private final CameraStreamGrabber grabber;
   private final HardwareType type;

   /**
    * The view panel's main panel is cast to EntryMainPanel, so any other main panel type throws
    * ClassCastException here.
    */
   public HardwareRightPanel(AbstractViewPanel viewpanel, HardwareType type, CameraStreamGrabber streamGrabber) {
      this((EntryMainPanel) viewpanel.getMainPanel(), type, streamGrabber);
   }

   public HardwareRightPanel(EntryMainPanel entrymainpanel, HardwareType type, CameraStreamGrabber streamGrabber) {
      super(300);
      this.mainPanel = entrymainpanel;
      this.type = type;
      grabber = streamGrabber;
      this.frame = entrymainpanel.getFrame();
      // Sections are created in this order: settings first, then the camera slots, then the sample
      // mover.
      measureSection = addSection("Settings");
      // The section is hidden straight away because nothing has been added to it yet.
      measureSection.hideIfEmpty();
      // Always add sections for all possible number of cameras
      for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
         SectionPanel s = addSection("Camera");
         s.hideIfEmpty();
         cameraSections.add(s);
      }
      sampleMoverSection = addSection("Sample mover");
   }

   public void setMeasure(boolean enabled) {
      // The section is cleared first, so repeated calls replace the length field instead of
      // stacking copies. When disabled, the later hideIfEmpty hides the now empty section.
      measureSection.clear();
      if (enabled) {
         MeasurementPanel.MeasurementLengthPanel inputField = new MeasurementPanel.MeasurementLengthPanel(mainPanel);
         inputField.updateValueFromCurrentHardware();
         measureSection.addComponentHorizontal(inputField);
      }
      measureSection.hideIfEmpty();
   }

   public void setCamera(Camera camera) {
      // Shortcut that always fills slot 0 and leaves integration time editable.
      setCamera(camera, 0, true);
   }

   public void setCamera(Camera camera, int index, boolean updateIntegrationtime) {
      // The index must be below HardwareRegistry.MaxSupportedCameras, or the list lookup throws. The
      // ConnectedFields instance is made here and passed to the frame period, frame rate,
      // integration time and frames to average fields of this one section.
      setCameraSection(cameraSections.get(index), camera, new Camera.ConnectedFields(), updateIntegrationtime);
   }

   private void setCameraSection(SectionPanel cameraSection, Camera camera, Camera.ConnectedFields connectedFields, boolean updateIntegrationtime) {
      // The section is cleared and retitled before the null check, so a null camera leaves an
      // empty section titled from null. That path returns before hideIfEmpty, revalidate and
      // repaint run.
      cameraSection.clear();
      cameraSection.setTitle(camera);
      if (camera == null) {
         return;
      }
      JPanel panel = cameraSection.getPanel();

      // panel.getComponentCount() is used as the grid row, so each added row lands below the ones
      // already present.
      panel.add(new BreezeLabelField("Type:", 45, 5, Camera.getCameraTypeName(camera), 10, 20, 14), GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(5, 0, 5, 0)));

      if (camera instanceof HySpexCamera) {
         HySpexCamera hyCam = (HySpexCamera) camera;
         // The lens row needs both a connected HySpex camera and a non-null camera mode.
         if (hyCam.isConnected()) {
            CameraMode cameraMode = hyCam.getSettings().getCameraMode();
            if (cameraMode != null) {//Only for connected cameras
               panel.add(new BreezeLabelField("Lens:", 45, 5, cameraMode.getName(), 10, 20, 14),
                     GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(0, 0, 5, 0)));
            }
         }
      }
      if (!camera.isConnected()) {
         Insets insets = new Insets(5, 0, 5, 0);
         // The button appears only for a disconnected camera. After a connection, setDirty is
         // queued to the Swing event thread with invokeLater instead of being called inside
         // afterConnection.
         panel.add(EntryMainHelper.createTextButton("Connect", () -> new ConnectProgressAction.ConnectCamera(frame, camera) {
            @Override
            public void afterConnection(BreezeProgress progress, Camera cam) {
               SwingUtilities.invokeLater(() -> HardwareRightPanel.this.mainPanel.setDirty(true));
            }
         }), GridBagHelper.create(0, panel.getComponentCount(), insets, false));
      }

      addComponentHorizontal(cameraSection, new Camera.FieldOfViewInputField(frame, camera, () -> mainPanel.repaintEntryList()));

      // Both frame tabs get the shared connectedFields of this section.
      cameraSection.addComponentHorizontal(new FramePeriodFpsTabPanel(frame, mainPanel, camera, grabber, connectedFields));

      // Measurement panels mark the main panel dirty on an integration time change. Every other
      // type only repaints the entry list.
      Camera.IntegrationTimeInputField integrationTimefield = new Camera.IntegrationTimeInputField(frame, camera, grabber, () -> {
         if (type.equals(HardwareType.Measurement)) {
            mainPanel.setDirty(true);
         } else {
            mainPanel.repaintEntryList();
         }
      }, connectedFields);
      // The AND keeps a field disabled if it already disabled itself. Passing false disables it
      // and sets the explanatory tooltip, while true clears the tooltip.
      integrationTimefield.setEnabled(integrationTimefield.isEnabled() && updateIntegrationtime);
      integrationTimefield.setToolTipText(updateIntegrationtime ? "" : "Cannot change Integration time in Record with cached references");
      addComponentHorizontal(cameraSection, integrationTimefield);

      // The reflectance target row shows the file name, or "None" when there is no file, in
      // italics and with zero insets.
      if (camera instanceof Camera.WhiteReferenceIntensity whiteRef) {
         File refTarget = whiteRef.getWhiteReferenceTargetFile();
         BreezeLabelField refLabel = new BreezeLabelField("Refl. target:", 65, 5, refTarget != null ? refTarget.getName() : "None", 10, 20, 11);
         refLabel.setFontStyle(Font.ITALIC);
         panel.add(refLabel, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
      }

      // Frames to average uses the same enable and tooltip rule as integration time, but it is set
      // after the field is added.
      if (camera instanceof IFramesToAverage) {
         Camera.FramesToAverageInputField frameAvgfield = new Camera.FramesToAverageInputField(frame, camera, grabber, () -> {
            mainPanel.repaintEntryList();
         }, connectedFields);
         addComponentHorizontal(cameraSection, frameAvgfield);
         frameAvgfield.setEnabled(frameAvgfield.isEnabled() && updateIntegrationtime);
         frameAvgfield.setToolTipText(updateIntegrationtime ? "" : "Cannot change Frames to average in Record with cached references");
      }

      if (camera instanceof RemoteCamera remoteCam) {
         // The offset field needs a registered sample mover plus either a second camera or an
         // offset already above zero. For example, a single camera with offset 0 gets no field,
         // while one with offset 2.5 and a mover gets one.
         if ((HardwareRegistry.hasSecondCamera() || camera.getOffset().value > 0.0f) && HardwareRegistry.getInstance().getSampleMover() != null) {
            addComponentHorizontal(cameraSection, new Camera.OffsetInputField(frame, remoteCam, null));
         }
      }
      // Adding children to a visible Swing panel needs revalidate for layout and repaint for
      // drawing.
      cameraSection.hideIfEmpty();
      revalidate();
      repaint();
   }

   public void setSampleMover(SampleMover sampleMover) {
      sampleMoverSection.clear();
      sampleMoverSection.setTitle(sampleMover);
      JPanel panel = sampleMoverSection.getPanel();
      // A null mover gets no button and fails the instanceof check below, so the section stays
      // empty and is hidden.
      if (sampleMover != null && !sampleMover.isConnected()) {
         Insets insets = new Insets(5, 0, 5, 0);
         panel.add(EntryMainHelper.createTextButton("Connect", () -> new ConnectProgressAction.ConnectMover(frame, "Connecting") {
            @Override
            public void afterConnection(SampleMover mover) {
               SwingUtilities.invokeLater(() -> HardwareRightPanel.this.mainPanel.setDirty(true));
            }
         }), GridBagHelper.create(0, panel.getComponentCount(), insets, false));
      }

      if (sampleMover instanceof RemoteSampleMover) {
         RemoteSampleMover remoteMover = (RemoteSampleMover) sampleMover;
         RemoteSampleMoverSettings remoteMoverSettings = remoteMover.getSettings();
         // Shared by the focus, white reference and scan start fields: moves forward to an
         // absolute position at movementSpeed. The speed is read from getSettings() at each move
         // instead of from the settings captured above.
         PositionInputField.TrayCallback callback = new PositionInputField.TrayCallback() {
            @Override
            public void moveToPosition(float position) {
               remoteMover.getRemoteMotor().move(remoteMover.getSettings().movementSpeed(), position,
                     RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
            }

            @Override
            public void stop() {
               remoteMover.getRemoteMotor().stopMotor();
            }
         };
         // Height gets its own callback moving Up at verticalMovementSpeed, and it has no change
         // handler that writes back to the settings.
         if (remoteMover.supportVerticalMovement()) {
            addComponentHorizontal(sampleMoverSection, new PositionInputField("Height", remoteMoverSettings.verticalLocation(),
                  new PositionInputField.TrayCallback() {
                     @Override
                     public void moveToPosition(float position) {
                        remoteMover.getRemoteMotor().move(remoteMoverSettings.verticalMovementSpeed(), position,
                              RemoteMotor.MotorDirection.Up, RemoteMotor.MotorDriveMode.Absolute);
                     }

                     @Override
                     public void stop() {
                        remoteMover.getRemoteMotor().stopMotor();
                     }
                  }, remoteMover));
         }
         // In the record wizard the focus location field is left out.
         if (!type.equals(HardwareType.RecordWizard)) {
            addComponentHorizontal(sampleMoverSection,
                  new PositionInputField("Focus location", remoteMoverSettings.focusLocation(), callback, remoteMover,
                        evt -> remoteMoverSettings.changeFocusLocation(evt.getValueFloat())));
         }
         // Each position field's change handler writes the new float value back into the mover
         // settings.
         addComponentHorizontal(sampleMoverSection,
               new PositionInputField("White reference location", remoteMoverSettings.whiteRefLocation(), callback, remoteMover,
                     evt -> remoteMoverSettings.changeWhiteRefLocation(evt.getValueFloat())));
         // The scan length is a plain number field in mm with no move callback.
         addComponentHorizontal(sampleMoverSection,
               new BreezeInputField.Number("White reference scan length", remoteMoverSettings.whiteRefScanLength(), "mm",
                     evt -> remoteMoverSettings.changeWhiteRefScanLength(evt.getValueFloat())));

         addComponentHorizontal(sampleMoverSection,
               new PositionInputField("Scan start location", remoteMoverSettings.scanStartLocation(), callback, remoteMover,
                     evt -> remoteMoverSettings.changeScanStartLocation(evt.getValueFloat())));
      }
      sampleMoverSection.hideIfEmpty();
      revalidate();
      repaint();
   }

   /**
    * Both overloads set the shared unit width before adding. Which one runs is chosen from the
    * argument's static type.
    */
   private static void addComponentHorizontal(SectionPanel section, BreezeInputField inputField) {
      inputField.setUnitLabelWidth(unitWidth);
      section.addComponentHorizontal(inputField);
   }

   private static void addComponentHorizontal(SectionPanel section, BreezeSpinnerInputPanel inputField) {
      inputField.setUnitLabelWidth(unitWidth);
      section.addComponentHorizontal(inputField);
   }

   @Override
   public void showEntry(Object data, Object viewData, boolean hasViewData) {
      boolean oldStatus = BreezeProperties.getInstance().isShowHardwareSettings();
      if (oldStatus != hasViewData) {
         EntrySettingsPanel settingPanel = (EntrySettingsPanel) this.getParent();
         settingPanel.toggleVisible(oldStatus);
      }
   }

   @Override
   public void toggled(boolean expanded) {
      // Saves the expanded state so showEntry can compare against it later.
      BreezeProperties.getInstance().setShowHardwareSettings(expanded);
   }

   public BreezeSpinnerInputPanel getFrameRateSecondCamera() {
      // Reads the second camera section, so it relies on HardwareRegistry.MaxSupportedCameras being at
      // least 2. Returns whichever field has the selected tab, frame period or frame rate, or null
      // if no camera is set there.
      JPanel panel = cameraSections.get(1).getPanel();
      // Returns on the first FramePeriodFpsTabPanel found, which is the one added by
      // setCameraSection.
      for (int i = 0; i < panel.getComponentCount(); i++) {
         Component component = panel.getComponent(i);
         if (component instanceof FramePeriodFpsTabPanel) {
            FramePeriodFpsTabPanel framePeriod = (FramePeriodFpsTabPanel) component;
            return (BreezeSpinnerInputPanel) framePeriod.getContentAtSelectedTab();
         }
      }
      return null;
   }

   /**
    * Tab 0 holds the frame period field and tab 1 the frame rate field. The starting tab follows
    * the stored FpsUnit.
    */
   private static class FramePeriodFpsTabPanel extends CustomTabPanel {

      public FramePeriodFpsTabPanel(BreezeFrame frame, EntryMainPanel mainPanel, Camera camera, CameraStreamGrabber grabber, Camera.ConnectedFields connectedFields) {
         super();
         setOpaque(false);
         addTab(new Camera.FramePeriodInputField(frame, camera, grabber, () -> mainPanel.repaintEntryList(), connectedFields));
         addTab(new Camera.FrameRateInputField(frame, camera, grabber, () -> mainPanel.repaintEntryList(), connectedFields));

         // false marks this as a programmatic selection, so the stored unit is not rewritten on
         // construction.
         setSelectedTabIndex(BreezeProperties.getInstance().getFrameRateDisplayUnit() == Camera.FpsUnit.framePeriod ? 0 : 1, false);
      }

      @Override
      public void setSelectedTabIndex(int index, boolean userAction) {
         super.setSelectedTabIndex(index, userAction);
         // Only user tab switches save the unit: index 0 saves framePeriod and any other index
         // saves framesPerSecond.
         if (userAction) {
            BreezeProperties.getInstance().setFrameRateDisplayMode(index == 0 ? Camera.FpsUnit.framePeriod : Camera.FpsUnit.framesPerSecond);
         }
      }

      private void addTab(Camera.AbstractRateTimeInputField field) {
         // The field's own label is hidden and its text becomes the tab title, so the title is not
         // shown twice.
         field.getLabel().setVisible(false);
         field.setUnitLabelWidth(unitWidth);
         addTab(field.getLabel().getText(), field);
      }
   }

}
