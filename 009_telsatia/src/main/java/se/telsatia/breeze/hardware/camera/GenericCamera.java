/*
 * Configures a camera driven over a network connection. GenericCameraSettings stores local options
 * such as shutter, host IP, buffer size and the test-server flag per camera and camera type
 * through BreezeProperties. It reads or writes device-side values such as reference and windowing
 * through TcpManager. getArguments and getCameraNamesArguments turn those settings into
 * Command.Argument lists. SettingsPanel builds the Swing editor: before connecting it offers
 * camera type, adapter IP, buffer size and pseudo RGB bands, and once connected it offers
 * windowing values that are written to the camera and read back.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.validator.RegexValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.BinningInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 * Several capabilities hinge on the test-server flag: autoChangeState and hasWhiteReference both
 * simply report useServerCameraForTest.
 */
public class GenericCamera extends RemoteCamera<GenericCamera.GenericCameraSettings> implements StateCamera
{

  @Override
  protected GenericCameraSettings createSettings()
  {
    // Passes this camera so every stored property can be keyed by camera and camera type.
    return new GenericCameraSettings(this);
  }

  @Override
  public boolean hasShutter()
  {
    // Reads the stored "shutter" property, which defaults to true when nothing has been saved.
    return settings.hasShutter();
  }

  @Override
  public SettingsPanel getCameraSettingsPanel(final BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback callback)
  {
    return new SettingsPanel(breezeFrame, callback);
  }

  /**
   * Local options go through BreezeProperties on every call, so they are never cached here;
   * hasReference is the only value held in memory.
   */
  public class GenericCameraSettings extends RemoteCameraTypeSettings implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings
  {
    /**
     * Null means the camera has not been asked yet; clear sets it back to null so the next
     * hasReference call queries the camera again.
     */
    private Boolean hasReference;

    public GenericCameraSettings(final RemoteCamera<GenericCameraSettings> camera)
    {
      super(camera);
    }

    @Override
    public void clear()
    {
      super.clear();
      hasReference = null;
    }

    public boolean hasShutter()
    {
      return BreezeProperties.getInstance().getCameraTypePropertyBool(GenericCamera.this, this.getCameraType(), "shutter", true);
    }

    public void setShutter(final boolean shutter)
    {
      BreezeProperties.getInstance().setCameraTypeProperty(GenericCamera.this, this.getCameraType(), "shutter", Boolean.toString(shutter));
    }

    @Override
    public String getHostIp()
    {
      return BreezeProperties.getInstance().getCameraTypeProperty(GenericCamera.this, this.getCameraType(), "hostIp", "127.0.0.1");
    }

    @Override
    public void setHostIp(final String hostIp)
    {
      BreezeProperties.getInstance().setCameraTypeProperty(GenericCamera.this, this.getCameraType(), "hostIp", hostIp);
    }

    public boolean hasReference()
    {
      // Lazy fetch: the TCP query runs once and later calls return the cached value until clear.
      // Boolean.parseBoolean gives false for null or for any text other than "true", ignoring
      // case.
      if (hasReference == null)
      {
        hasReference = Boolean.parseBoolean(TcpManager.getInstance().getCameraProperty(camera, "HasReference"));
      }

      return hasReference;
    }

    @Override
    public List<Command.Argument> getArguments()
    {
      // Extends the parent's list in place: UseServerCameraForTest is added only when enabled,
      // while HostIp and BufferSize are always sent.
      final List<Command.Argument> arrayList = super.getArguments();
      if (useServerCameraForTest())
        arrayList.add(new Command.Argument("UseServerCameraForTest", "true"));
      arrayList.add(new Command.Argument("HostIp", getHostIp()));
      arrayList.add(new Command.Argument("BufferSize", getBufferSize()));

      return arrayList;
    }

    public int getBufferSize()
    {
      // Buffer size defaults to 100 when nothing is stored.
      return BreezeProperties.getInstance().getCameraTypePropertyInt(GenericCamera.this, this.getCameraType(), "bufferSize", 100);
    }

    public void setBufferSize(final int bufferSize)
    {
      BreezeProperties.getInstance().setCameraTypeProperty(GenericCamera.this, this.getCameraType(), "bufferSize", String.valueOf(bufferSize));
    }

    @Override
    protected List<Command.Argument> getListCameraNamesArguments()
    {
      return GenericCamera.this.getCameraNamesArguments();
    }

    public String getWindowing(final String windowingType)
    {
      // Read live from the camera each time, keyed by the property name, such as
      // "SpectralWindowing" or "SpatialWindowing".
      return TcpManager.getInstance().getCameraProperty(GenericCamera.this, windowingType);
    }

    public void setWindowing(final String windowingType, final String value)
    {
      // Both the camera's remote settings and these settings are cleared before the write, so
      // cached values such as hasReference are fetched again after the windowing changes.
      GenericCamera.this.remoteSettings.clear();
      clear();
      TcpManager.getInstance().setCameraProperty(GenericCamera.this, windowingType, value);
    }

    public boolean useServerCameraForTest()
    {
      return BreezeProperties.getInstance().getCameraTypePropertyBool(GenericCamera.this, this.getCameraType(), "useServerCameraForTest", false);
    }
  }

  /**
   * Unlike getArguments, this carries only HostIp and the optional test flag, and it shows a
   * warning toast each time the test server is selected.
   */
  protected List<Command.Argument> getCameraNamesArguments()
  {
    final List<Command.Argument> arguments = new ArrayList<>();
    arguments.add(new Command.Argument("HostIp", settings.getHostIp()));
    if (settings.useServerCameraForTest())
    {
      ToastHandler.getInstance().showToast("USING TEST SERVER", Toast.IconType.Warning);
      arguments.add(new Command.Argument("UseServerCameraForTest", "true"));
    }
    return arguments;
  }

  @Override
  public String toString()
  {
    return "Generic Camera";
  }

  @Override
  public String getXmlNodeName()
  {
    return "Generic";
  }

  @Override
  public String getDeviceName()
  {
    return "GenericCamera";
  }

  @Override
  public boolean useReferencesWhenRecordingWithThisCamera()
  {
    return settings.hasReference();
  }

  @Override
  public boolean autoChangeState()
  {
    return settings.useServerCameraForTest();
  }

  @Override
  public boolean hasWhiteReference()
  {
    return settings.useServerCameraForTest();
  }

  @Override
  public RgbBands getRgbBands()
  {
    // A stored band string that yields zero bands falls back to the inherited default bands.
    final RgbBands rgbBands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
    if (rgbBands.size() > 0)
      return rgbBands;

    return super.getRgbBands();
  }

  class SettingsPanel extends JPanel
  {
    public SettingsPanel(final BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback callback)
    {
      super();
      setLayout(new GridBagLayout());

      // Camera type and adapter IP are offered only while the camera is disconnected.
      if (!isConnected())
      {
        InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
        InputFieldHelper.addPanel(this, new NetworkAdapterIPComboBoxInputField(settings));
      }

      // The advanced panel is added in both states; only its contents depend on the connection.
      InputFieldHelper.addPanel(this, new AdvancedPanel(breezeFrame, callback));
      InputFieldHelper.addBottomFillPanel(this);

      setOpaque(false);
    }

    private class AdvancedPanel extends CollapsePanel
    {
      private WindowingInputField spectralWindowingField;
      private WindowingInputField spatialWindowingField;

      public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback)
      {
        super("Advanced");

        // Disconnected: buffer size and pseudo RGB bands, both stored locally. Connected:
        // windowing fields bound to live camera properties. The offset and binning fields below
        // are added in either case.
        if (!isConnected())
        {
          addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), ""), (final TextActionEvent evt) -> settings
              .setBufferSize(evt.getValueInt()));

          addPanel(new RgbBandsInputField(frame, settings.getRgbBands(), (final TextActionEvent selected) -> {
            settings.setRgbBands(selected.getText());
          }));
        }
        else
        {
          // The field is assigned inside the call so the lambda can pass it on; the lambda only
          // runs on a later user change, after the assignment has completed.
          addPanel(spectralWindowingField = new WindowingInputField("Spectral Windowing",
              "Spectral windowing with 0-based top offset and absolute height (example: 25;100)", settings.getWindowing("SpectralWindowing"),
              (final TextActionEvent selected) -> {
                setSpectralWindowing(selected, "SpectralWindowing", spectralWindowingField, callback, frame);
              }));

          addPanel(spatialWindowingField = new WindowingInputField("Spatial Windowing",
              "Spatial windowing with absolute 0-based left offset and absolute 0-based width (example: 250;500)",
              settings.getWindowing("SpatialWindowing"), (final TextActionEvent selected) -> {
                // The spatial field reuses the same handler, with its own property name and field.
                setSpectralWindowing(selected, "SpatialWindowing", spatialWindowingField, callback, frame);
              }));
        }

        addPanel(new Camera.OffsetInputField(frame, GenericCamera.this, callback));
        addPanel(new BinningInputField.BinningSpatialInputField(GenericCamera.this, callback));
        addPanel(new BinningInputField.BinningSpectralInputField(GenericCamera.this, callback));
      }

      // An empty value resets the windowing, otherwise the value is applied and the field shows what the camera accepted
      private void setSpectralWindowing(final TextActionEvent selected, final String windowingType, final WindowingInputField inputField,
          final Hardware.SettingsPanelCallback callback, final BreezeFrame frame)
      {
        // Empty text means reset. Otherwise, for input such as "25;100", the value is sent and the
        // field is refilled with what the camera reports back.
        if (selected.getText().isEmpty())
          resetWindowing(windowingType);
        else
        {
          settings.setWindowing(windowingType, selected.getText());
          inputField.setText(settings.getWindowing(windowingType));
        }
        // Runs for both reset and apply, so dependent information is refreshed before the
        // confirmation toast.
        callback.reloadInformation();
        ToastHandler.getInstance().showToast(frame, "Windowing saved!");
      }

      private void resetWindowing(final String windowingType)
      {
        // Resets the given windowing property only, then re-reads both fields from the camera so
        // they show whatever values it now reports.
        settings.setWindowing(windowingType, "");
        spatialWindowingField.setText(settings.getWindowing("SpatialWindowing"));
        spectralWindowingField.setText(settings.getWindowing("SpectralWindowing"));
      }
    }
  }

  /**
   * A text field plus an "Edit" button; both routes end in the same change listener.
   */
  public static class RgbBandsInputField extends JPanel
  {
    private final BreezeInputField inputField;

    public RgbBandsInputField(final BreezeFrame frame, final String value, final TextActionEvent.TextActionListener listener)
    {
      super(new GridBagLayout());
      setOpaque(false);

      inputField = new BreezeInputField("Pseudo RGB bands", value, "", BreezeInputFieldHelper.Format.OneRow);
      inputField.setUsage("Pseudo RGB bands for visualization (example: 40;80;120)");
      inputField.setLabelWidth(CollapsePanel.DefaultLabelWidth);
      inputField.addChangeListener(listener);
      inputField.reFormat();
      final GridBagConstraints c1 = new GridBagConstraints();
      // The text field takes all spare space in column 0, and the button sits in column 1, pinned
      // to the top with a 5-pixel left gap.
      c1.fill = GridBagConstraints.BOTH;
      c1.weighty = 1;
      c1.weightx = 1;
      c1.insets = new Insets(0, 0, 0, 0);
      this.add(inputField, c1);

      final GridBagConstraints c2 = new GridBagConstraints();
      c2.gridx = 1;
      c2.anchor = GridBagConstraints.NORTH;
      c2.insets = new Insets(0, 5, 0, 0);
      // The dialog is preloaded with bands parsed from the field's current text, so it reflects
      // edits typed but not yet otherwise used.
      this.add(
          EntryMainHelper.createSmallTextButton("Edit",
              () -> BreezeOptionDialog.showDialog(frame, BreezeType.Settings.getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                  "Set RGB bands", "", new RgbBandPanel(frame, RgbBands.fromCommaSeparatedString(inputField.getValue()), null, null), null,
                  e1 -> {
                    final RgbBands updateRgbBands = ((RgbBandPanel) e1.getBreezeCustomPanel()).getRgbBands();
                    // setTextAndTrigger fires the change listener, so a dialog result is saved
                    // exactly as typed input would be.
                    inputField.setTextAndTrigger(updateRgbBands.toCommaSeparatedString());
                  })),
          c2);
    }
  }

  public static class WindowingInputField extends BreezeInputField
  {
    public WindowingInputField(final String title, final String description, final String value, final TextActionEvent.TextActionListener listener)
    {
      // The single space is passed where other fields pass a unit, matching setUnit(" ") below.
      super(title, value, " ");
      setUsage(description);
      addChangeListener(listener);
      // Accepts two digit groups separated by a semicolon, for example "250;500"; signs, spaces
      // and a third value do not match.
      addValidator(new RegexValidator("\\d+;\\d+", "Positive_Number;Positive_Number"));
    }
  }

  /**
   * Like WindowingInputField but without a validator; the caller supplies the usage text.
   */
  public static class SpatialRoiInputField extends BreezeInputField
  {
    public SpatialRoiInputField(final String value, final TextActionEvent.TextActionListener listener, final String text)
    {
      super("Spatial ROI", value, " ");
      setUsage(text);
      addChangeListener(listener);
    }
  }

  public static class NetworkAdapterIPComboBoxInputField extends BreezeComboBoxInputField<String>
  {
    public interface NetworkAdapterIPSettings
    {
      String getHostIp();

      void setHostIp(String hostIp);
    }

    public NetworkAdapterIPComboBoxInputField(final NetworkAdapterIPSettings settings)
    {
      // Offers the detected adapter addresses with the stored host IP preselected; choosing an
      // entry writes it straight back through setHostIp.
      super("Network Adapter IP", GenericCamera.NetworkAdapterIPComboBoxInputField.getAdaptorIps(settings), settings.getHostIp(), settings::setHostIp);
      // Editable so an address that was not detected can still be typed in.
      setEditable(true);
      setUnit(" ");
      setUnitLabelWidth(80);
    }

    private static List<String> getAdaptorIps(final NetworkAdapterIPSettings settings)
    {
      final ArrayList<String> list = new ArrayList<>();

      try
      {
        for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
          if (!ni.isLoopback() && ni.isUp())
            for (final InetAddress ip : Collections.list(ni.getInetAddresses()))
              if (ip instanceof Inet6Address)
                continue;
              else
                list.add(ip.getHostAddress());
      }
      catch (final Exception ex)
      {
        // Any failure while listing is only logged; addresses gathered before it are kept.
        Logg.warn("Failed to parse network adaptor addresses", ex);
      }

      if (!list.contains(settings.getHostIp()))
        list.add(settings.getHostIp());

      return list;
    }
  }
}
