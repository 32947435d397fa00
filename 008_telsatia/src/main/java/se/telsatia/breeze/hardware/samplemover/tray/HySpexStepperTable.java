/*
 * Drives a stepper table through a remote process reached via TcpManager, then connects three
 * extra motors on the same COM port: white reference, camera lift and focus. The settings folder
 * is kept per mover in BreezeProperties and edited from the settings panel. It is sent as
 * SetFilePath, falling back to the active camera's settings file or a default path when unset. The
 * generic settings type and addAdditionalComponents let subclasses extend the settings and the
 * panel.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.io.File;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.FileFromAbsolutePath;

public class HySpexStepperTable<T extends HySpexStepperTable.HySpexStepperTableSettings> extends RemoteSampleMover<T> {

  public HySpexStepperTable() {
    this("HySpexStepperTableMotor");
  }

  public HySpexStepperTable(String deviceName) {
    super(deviceName);
  }

  @Override
  public String toString() {
    return "HySpex Lab/Tripod Scanner";
  }

  @Override
  public String getXmlNodeName() {
    return "hySpexStepperTable";
  }

  /**
   * The motors are connected in a fixed order, each with the same port, disconnect callback and
   * link arguments. The result of each attempt is added to motors, whether it connected or not.
   */
  @Override
  protected void connectExtraMotors(BreezeProgress progress, List<RemoteMotor> motors, TcpManager.OnDisconnectCallback onDisconnect, List<Command.Argument> linkArguments) {
    ComPort port = getSettings().port();

    whiteReferenceMotor = new RemoteMotor("HySpexWhiteReferenceMotor", "HySpex White Reference");
    motors.add(RemoteMotor.connectMotor(progress, whiteReferenceMotor, port, onDisconnect, linkArguments));

    liftMotor = connectCameraLift(progress, port, onDisconnect, linkArguments);
    motors.add(liftMotor);

    focusMotor = new RemoteMotor("HySpexFocusMotor", "HySpex Focus Stage");
    motors.add(RemoteMotor.connectMotor(progress, focusMotor, port, onDisconnect, linkArguments));

  }

  /**
   * Tries the Modbus lift device name first, and falls back to the second name only if that
   * attempt did not connect. The second attempt is returned even if it also failed.
   */
  private static RemoteMotor connectCameraLift(BreezeProgress progress, ComPort port, TcpManager.OnDisconnectCallback onDisconnect,
                                               List<Command.Argument> linkArguments) {
    RemoteMotor liftTest = RemoteMotor.connectMotor(progress, new RemoteMotor("HySpexCameraLiftModbusMotor", "HySpex Camera Lift"),
        port, onDisconnect, linkArguments);
    if (!liftTest.isConnected()) {
      liftTest = RemoteMotor.connectMotor(progress, new RemoteMotor("HySpexCameraLiftMotor", "HySpex Camera Lift"), port,
          onDisconnect, linkArguments);
    }
    return liftTest;
  }

  /**
   * Homing is left to the user rather than run when the table connects.
   */
  @Override
  protected boolean automaticHomingOnConnect() {
    return false;
  }

  @Override
  public JPanel getSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
    File file = getSettings().settingsFolder();

    // A folder with an empty name is treated as no folder, so the input field starts blank.
    if (file != null && file.getName().isEmpty()) {
      file = null;
    }

    RemoteSampleMoverSettingsPanel panel = new RemoteSampleMoverSettingsPanel(this, callback, false);
    // Entered text is resolved to an absolute path, or an empty string, before it is stored.
    FileInputField.FolderInputField sf = new FileInputField.FolderInputField(panel, "Settings folder", file,
        event -> getSettings().changeSettingsFolder(new FileFromAbsolutePath(event.getText()).getAbsolutePathOrEmpty()),
        true, BreezeInputFieldHelper.Format.TwoRows);
    sf.setUsage(
        "Path to stepper table settings folder (must include hyspex_auxiliary.json). If not specified, the camera's settings folder will be used");

    InputFieldHelper.addPanel(panel, sf);

    addAdditionalComponents(panel);

    panel.addAdvancedAndFill(callback);

    return panel;
  }

  /**
   * An empty hook for subclasses, called after the folder field and before the advanced section is
   * added.
   */
  protected void addAdditionalComponents(JPanel panel) {

  }

  @Override
  protected T createSettings() {
    // The cast is unchecked, so a subclass whose T is a narrower settings type must override this
    // method.
    return (T) new HySpexStepperTableSettings(this);
  }

  public static class HySpexStepperTableSettings extends RemoteSampleMoverSettings {

    public HySpexStepperTableSettings(RemoteSampleMover<? extends HySpexStepperTableSettings> mover) {
      super(mover);
    }

    public void changeSettingsFolder(String f) {
      BreezeProperties.getInstance().setSampleMoverProperty(mover, "settingsFolder", f);
    }

    public File settingsFolder() {
      // Returns null when the property was never set. An empty stored string still yields a File,
      // which getDefaultHySpexSettingsFolder then replaces.
      String f = BreezeProperties.getInstance().getSampleMoverProperty(mover, "settingsFolder", null);
      if (f == null) {
        return null;
      }
      return new File(f);
    }

    public int getIsRunningLimit() {
      // Falls back to 160 when the property is unset; the value is sent as IsRunningLimit.
      return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "isRunningLimitForModbus", 160);
    }

    /**
     * A null folder, or one with an empty name, is replaced. If the active camera's device name is
     * "HySpexCamera", its settings file is used; otherwise HySpexCamera.DEFAULT_SETTINGS_PATH. The
     * active camera is looked up even when a folder is set.
     */
    private static File getDefaultHySpexSettingsFolder(File f) {
      Camera camera = HardwareRegistry.getInstance().getActiveCamera();
      boolean hySpexCamera = camera.getDeviceName().equals("HySpexCamera");

      if (f == null || f.getName().isEmpty()) {
        if (hySpexCamera) {
          f = ((HySpexCamera) camera).getSettings().getSettingsFile();
        } else {
          f = HySpexCamera.DEFAULT_SETTINGS_PATH;
        }
      }

      return f;
    }

    @Override
    public List<Command.Argument> getArguments() {
      List<Command.Argument> arguments = super.getArguments();
      arguments.add(new Command.Argument("SetFilePath", getDefaultHySpexSettingsFolder(settingsFolder())));
      arguments.add(new Command.Argument("IsRunningLimit", getIsRunningLimit()));
      return arguments;
    }
  }
}
