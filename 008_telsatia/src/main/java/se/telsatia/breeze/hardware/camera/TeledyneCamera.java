/*
 * Defines a remote camera that reports no white reference and no shutter, keeps the device name
 * and display name given at construction, and builds its own settings object and Swing settings
 * panel. The panel picks its content from isConnected() once, when it is built. While that returns
 * false, the panel shows a camera-type field and a capture-type field bound to the inherited
 * settings. While it returns true, it shows only a warnings panel built from the inherited remote
 * settings.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;

public class TeledyneCamera extends RemoteCamera<TeledyneSettings> implements StateCamera
{

    private final String cameraName;
    private final String displayName;

    public TeledyneCamera(String cameraName, String displayName){

        this.cameraName = cameraName;
        this.displayName = displayName;
    }

    @Override
    protected TeledyneSettings createSettings()
    {
        // Passes this camera to the settings so that they stay tied to this instance.
        return new TeledyneSettings(this);
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame entry, Hardware.SettingsPanelCallback adapter)
    {
        return new SettingsPanel(entry, adapter);
    }

    @Override
    public boolean hasWhiteReference()
    {
        return false;
    }

    @Override
    public boolean hasShutter()
    {
        return false;
    }

    @Override
    public String getDeviceName()
    {
        return cameraName;
    }

    @Override
    public String getDisplayName()
    {
        return this.displayName;
    }

    @Override
    public String toString()
    {
        // Returns a fixed label that ignores both names given to the constructor.
        return "Teledyne Camera";
    }

    private class SettingsPanel extends JPanel
    {
        public SettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback adapter)
        {
            setLayout(new GridBagLayout());

            // Checked only in the constructor, so a panel built while disconnected keeps its input
            // fields after the camera connects; a new panel must be requested to switch views.
            if (!isConnected())
                InputFieldHelper.addPanel(this,
                        new CameraType.CameraTypeInputField(adapter, settings));

            if (!isConnected())
            {

                InputFieldHelper.addPanel(this,
                        new RgbUsbCamera.CaptureTypeInputField(TeledyneCamera.this, settings, adapter));
            }

            // Only the warnings are shown once connected, which keeps the type and capture
            // settings from being changed while a session is active.
            if (isConnected())
                InputFieldHelper.addWarningsPanel(this, TeledyneCamera.super.remoteSettings);

            setOpaque(false);
        }
    }
}
