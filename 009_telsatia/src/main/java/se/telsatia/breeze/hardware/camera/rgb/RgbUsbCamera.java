/*
 * Describes a remotely controlled RGB USB camera whose settings object persists each option per
 * camera in BreezeProperties. getArguments turns those options into command arguments, and Swing
 * panels let the user edit them. When the camera is connected, the capture type decides the field
 * of view, and a changed capture type is also sent at once through TcpManager. The settings panel
 * adds its editing fields only while the camera is disconnected. Capture defaults to Snapshot, and
 * Linescan is the only other type offered.
 */
package se.telsatia.breeze.hardware.camera.rgb;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.NiceDataFormat;

public class RgbUsbCamera extends RemoteCamera<RgbUsbCamera.RgbUsbCameraSettings> implements StateCamera
{
    @Override
    protected RgbUsbCameraSettings createSettings()
    {
        return new RgbUsbCameraSettings(this);
    }

    @Override
    public FieldOfView getFieldOfView()
    {
        // The current width is reported as the field of view only when the camera is connected and
        // its capture type uses a frame count; in every other case the stored property value is
        // used.
        if (isConnected())
        {
            if (settings.getCaptureType().useFrameCount())
            {
                return new FieldOfView(getWidth().value);
            }
        }

        return BreezeProperties.getInstance().getCameraFieldOfView(this);
    }

    @Override
    public boolean canChangeView()
    {
        // Only pushbroom capture types allow the view to change.
        return this.settings.getCaptureType().isPushbroom();
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback settingsChangedListener)
    {
        return new SettingsPanel(breezeFrame, settingsChangedListener);
    }

    @Override
    public String getDeviceName()
    {
        return "RgbUsbCamera";
    }

    @Override
    public boolean hasWhiteReference()
    {
        return true;
    }

    @Override
    public boolean autoChangeState()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "Rgb USB Camera";
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera()
    {
        // Reads the stored flag that the advanced panel's white-reference checkbox sets; it
        // defaults to false.
        return settings.useReference();
    }

    @Override
    public void add(InformationPanel.InformationList informationList)
    {
        // Adds the base entries first, then mode, height and spatial ROI, which is an empty string
        // when never set.
        super.add(informationList);

        informationList.add("Mode", getCaptureType().toString());
        informationList.add("CameraHeight", getHeight().value);
        informationList.add("Spatial ROI", getSpatialRoi());
    }

    /**
     * Apart from a cached frame rate, the settings hold no option values themselves; every other
     * getter reads BreezeProperties on each call, so values written by the setters show up
     * immediately.
     */
    public static class RgbUsbCameraSettings extends RemoteCameraTypeSettings
    {
        private FrameRate frameRate;

        public RgbUsbCameraSettings(RemoteCamera<RgbUsbCameraSettings> camera)
        {
            super(camera);
        }

        @Override
        protected Camera.CameraCaptureType getDefaultCaptureType()
        {
            return Camera.CameraCaptureType.Snapshot;
        }

        @Override
        public List<Command.Argument> getArguments()
        {
            // Appends to the base list in a fixed order: width, height, capture type, then spatial
            // ROI.
            List<Command.Argument> list = super.getArguments();

            list.add(new Command.Argument("ImageWidth", getImageWidth()));
            list.add(new Command.Argument("ImageHeight", getImageHeight()));
            list.add(new Command.Argument("CaptureType", getCaptureType()));
            list.add(new Command.Argument("SpatialROI", getSpatialRoi()));

            return list;
        }

        public FrameRate frameRate()
        {
            // Loaded lazily from the frameRate property with a default of 480, then cached, so
            // later property changes are not seen until setFrameRate replaces the cached value.
            if (frameRate == null)
                frameRate = new FrameRate(BreezeProperties.getInstance().getCameraPropertyInt(camera, "frameRate", 480));

            return frameRate;
        }

        public void setFrameRate(FrameRate frameRate)
        {
            this.frameRate = frameRate;

            // Stores the new value both in the cache and in the properties so that it persists.
            BreezeProperties.getInstance().setCameraProperty(camera, "frameRate", NiceDataFormat.toString(frameRate.value));
        }

        public boolean useReference()
        {
            return BreezeProperties.getInstance().getCameraPropertyBool(camera, "useReference", false);
        }

        public void setUseReference(boolean useReference)
        {
            BreezeProperties.getInstance().setCameraProperty(camera, "useReference", Boolean.toString(useReference));
        }

        public void setSpatialRoi(String text)
        {
            BreezeProperties.getInstance().setCameraProperty(camera, "spatialRoi", text);
        }

        public String getSpatialRoi()
        {
            // Stored as free text such as 100-200, meaning start to end pixel; empty when unset.
            return BreezeProperties.getInstance().getCameraProperty(camera, "spatialRoi", "");
        }

        public final void setImageWidth(int imageWidth)
        {
            BreezeProperties.getInstance().setCameraProperty(camera, "imageWidth", String.valueOf(imageWidth));
        }

        public final int getImageWidth()
        {
            // Defaults to 640 x 480 when no width or height has been stored.
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "imageWidth", 640);
        }

        public final void setImageHeight(int imageHeight)
        {
            BreezeProperties.getInstance().setCameraProperty(camera, "imageHeight", String.valueOf(imageHeight));
        }

        public final int getImageHeight()
        {
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "imageHeight", 480);
        }
    }

    private class SettingsPanel extends JPanel
    {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback)
        {
            setLayout(new GridBagLayout());

            // While connected, the panel gets no input fields at all.
            if (!isConnected())
            {
                // The empty handler means that picking a type here triggers no extra action beyond
                // what the field itself does with the settings.
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, (cct) ->
                {
                }));

                InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
            }

            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel
        {
            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback)
            {
                super("Advanced");

                addPanel(new BreezeCheckBoxInputField("Use first line as white reference", settings.useReference(), (v) ->
                {
                    settings.setUseReference(v);
                }));

                addPanel(new Camera.MirrorLineInputField(settings));
                addPanel(new CaptureTypeInputField(RgbUsbCamera.this, settings, callback));

                // Width and height changes are only stored; unlike the spatial ROI, they do not
                // refresh the information panel.
                addPanel(new BreezeInputField.Number("Width", settings.getImageWidth(), "px", (e) ->
                {
                    settings.setImageWidth(e.getValueInt());
                }));

                addPanel(new BreezeInputField.Number("Height", settings.getImageHeight(), "px", (e) ->
                {
                    settings.setImageHeight(e.getValueInt());
                }));

                String spatialRoi = settings.getSpatialRoi();
                // After the text is stored, reloadInformation refreshes the displayed information,
                // which includes the spatial ROI.
                addPanel(new SpatialRoiInputField(spatialRoi, (e) ->
                {
                    settings.setSpatialRoi(e.getText());
                    callback.reloadInformation();
                }, "Spatial region of interest with start pixel to end pixel (100-200)"), null, 250);

                addPanel(new Camera.OffsetInputField(frame, RgbUsbCamera.this, callback));
            }
        }
    }

    @Override
    public boolean hasShutter()
    {
        return true;
    }

    @Override
    public FrameCount getHeight()
    {
        // Delegates to the settings' frame count, which add reports as CameraHeight.
        return this.settings.getHeight();
    }

    /**
     * A combo box limited to Snapshot and Linescan and preselected with the stored capture type.
     */
    public static class CaptureTypeInputField extends BreezeComboBoxInputField<Camera.CameraCaptureType>
    {
        public CaptureTypeInputField(RemoteCamera camera, RemoteCameraTypeSettings cameraTypeSettings, final Hardware.SettingsPanelCallback callback)
        {
            super("Capture type", " ", BreezeInputFieldHelper.Format.OneRow);

            addItem(Camera.CameraCaptureType.Snapshot);
            addItem(Camera.CameraCaptureType.Linescan);
            setSelectedItem(cameraTypeSettings.getCaptureType());

            // On each change the type is stored first and then sent to the device as CameraType by
            // its enum name, but only when connected; the information panel is refreshed in every
            // case.
            setChangedListener((cct) ->
            {
                cameraTypeSettings.setCaptureType(cct);

                if (camera.isConnected())
                {
                    TcpManager.getInstance().setCameraProperty(camera, "CameraType", cct.name());
                }

                callback.reloadInformation();
            });
        }
    }
}
