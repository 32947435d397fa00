/*
 * Configures a HySpex-based core scanner stepper table. It stores per-mover settings for camera
 * positions, segment lengths, the selected sensors and shutter options. While disconnected it
 * shows those settings as editable inputs, and it packs them into command arguments for the remote
 * scan that the parent class runs. The settings class reads and writes every value through
 * BreezeProperties on each call, so the UI, the information list and getArguments all see the same
 * stored state. While connected, the panel instead shows a shutter control: its buttons send a
 * motor property over TCP, and its status indicator repaints from a live property.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.RoundedTitledBorder;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeMultiSelectInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.WaitCursor;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.swing.live.RawLiveProperty;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.SonyCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexLineProfiler;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopsCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;

/**
 * Passes remote scans straight to HySpexStepperTable and adds core-scanner settings, input fields,
 * sensor warnings and shutter controls on top of it.
 */
public class HySpexCoreScannerTable extends HySpexStepperTable<HySpexCoreScannerTable.HySpexCoreScannerTableSettings>  {
    /**
     * Choices offered in the sensor multi-select. Joined with ';' this list is also the default
     * for ActiveSensors, so with nothing stored all six sensors count as active.
     */
    private static final List<String> AvailableSensors = List.of(
            "Sony", "LWIR", "MWIR", "VNIR", "SWIR", "Profile"
    );
    /**
     * A single info panel reused by every build of the component panel; updateSensorInfoPanel
     * rewrites its message whenever the selection is refreshed.
     */
    private final BreezeInfoPanel sensorInfoPanel = new BreezeInfoPanel();
    public HySpexCoreScannerTable() {
        super("HySpexCoreScannerTableMotor");
        // Sets a five-minute default timeout on the remote motor as soon as the table is
        // constructed.
        getRemoteMotor().setDefaultTimeout(new Time.Minutes(5));
    }

    @Override
    public String toString() {
        return "HySpex Core Scanner";
    }

    @Override
    public String getXmlNodeName() {
        return "HySpexCoreStepperTable";
    }

    @Override
    public void runScan(final LengthValue value, final SampleMover.ScanMode scanMode, final SampleMover.ScanEventListener listener, final Camera camera) {
    }

    @Override
    public boolean allowSensorOffset() {
        return false;
    }

    @Override
    public boolean shouldCaptureDarkBeforeScan() {
        return false;
    }

    @Override
    public Map<String, String> remoteScan(BreezeProgress breezeProgress, ScanSettings settings) {
        return super.remoteScan(breezeProgress, settings);
    }

    @Override
    public void addAddtionalInformation(final InformationPanel.InformationList list) {
        // Parent entries come first, then one line per stored setting. Booleans are shown as
        // Yes/No, and the sensor list is joined with commas rather than the stored semicolons.
        super.addAddtionalInformation(list);
        list.add("Sony RGB location", getSettings().getRgbLocation());
        list.add("Sony RGB segment length", getSettings().getRgbScanLength());
        list.add("MWIR location", getSettings().getMwirLocation());
        list.add("MWIR segment length", getSettings().getMwirScanLength());
        list.add("LWIR location", getSettings().getLwirLocation());
        list.add("LWIR segment length", getSettings().getLwirScanLength());
        list.add("VNIR/SWIR Start position", getSettings().getPushBroomCamerasLocation());
        list.add("Profiler location", getSettings().getProfilerLocation());
        list.add("Active devices", String.join(", ", getSettings().getActiveSensors()));
        list.add("Homing disabled", getSettings().isHomingDisabled() ? "Yes" : "No");
        list.add("Use external mechanical shutter", getSettings().useExternalShutter() ? "Yes" : "No");
        list.add("Co-align and merge after record", getSettings().isMergeSeparateFiles() ? "Yes" : "No");
    }

    @Override
    protected HySpexCoreScannerTableSettings createSettings() {
        return new HySpexCoreScannerTableSettings(this);
    }

    @Override
    protected void addAdditionalComponents(JPanel panel) {
        // Refreshes the message from the stored selection before the panel is added, so it is
        // correct on both the connected and the disconnected branch.
        updateSensorInfoPanel();
        if (isConnected()) {
            // While connected, only the shutter control and sensor info are shown
            InputFieldHelper.addPanel(panel, new HySpexCoreScannerTableSettings.ExternShutterTogglePanel(getRemoteMotor()));
            InputFieldHelper.addPanel(panel, sensorInfoPanel);
        } else {
            // Each spinner accepts 0 to 9999 mm in steps of 1 and writes back through the matching
            // setter, which narrows the double to a float before storing it.
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("Sony RGB camera location", "", 0, 9999, 1, getSettings().getRgbLocation(), "mm", getSettings()::setRgbLocation));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("Sony RGB snapshot segment length", "The distance to move for each snapshot segment", 0, 9999, 1, getSettings().getRgbScanLength(), "mm", getSettings()::setRgbScanLength));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("MWIR camera location", "", 0, 9999, 1, getSettings().getMwirLocation(), "mm", getSettings()::setMwirLocation));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("MWIR snapshot segment length", "The distance to move for each snapshot segment", 0, 9999, 1, getSettings().getMwirScanLength(), "mm", getSettings()::setMwirScanLength));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("LWIR camera location", "", 0, 9999, 1, getSettings().getLwirLocation(), "mm", getSettings()::setLwirLocation));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("LWIR snapshot segment length", "The distance to move for each snapshot segment", 0, 9999, 1, getSettings().getLwirScanLength(), "mm", getSettings()::setLwirScanLength));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("VNIR/SWIR cameras location", "", 0, 9999, 1, getSettings().getPushBroomCamerasLocation(), "mm", getSettings()::setPushBroomCamerasLocation));
            InputFieldHelper.addPanel(panel, new BreezeSpinnerInputPanel("Profiler location", "", 0, 9999, 1, getSettings().getProfilerLocation(), "mm", getSettings()::setProfilerLocation));
            // A new selection is stored first and the info panel refreshed second, because
            // updateSensorInfoPanel reads the stored value rather than the callback argument.
            InputFieldHelper.addPanel(panel, new BreezeMultiSelectInputField(BreezeFrame.getInstance(), "Select sensors for scanning sequence \u25BC",
                    AvailableSensors, getSettings().getActiveSensors(), 14, (selected) -> {
                getSettings().setActiveSensors(selected);
                updateSensorInfoPanel();
            }));
            InputFieldHelper.addPanel(panel, sensorInfoPanel);
            InputFieldHelper.addPanel(panel, new BreezeCheckBox("Use external mechanical shutter", getSettings().useExternalShutter(), getSettings()::setUseExternalShutter));
            // The combo box works with the strings Open and Closed. The stored boolean is turned
            // into one of them here and turned back by setExternalShutterDefaultOpen.
            InputFieldHelper.addPanel(panel, new BreezeComboBoxInputField<>("External mechanical shutter default state", List.of("Open", "Closed"), getSettings().isExternalShutterDefaultOpen() ? "Open" : "Closed", getSettings()::setExternalShutterDefaultOpen, BreezeInputFieldHelper.Format.OneRow));
            InputFieldHelper.addPanel(panel, new BreezeCheckBox("Co-align individual measurements and merge to a single data cube after record", getSettings().isMergeSeparateFiles(), getSettings()::setMergeSeparateFiles));
            InputFieldHelper.addPanel(panel, new BreezeCheckBox("Disable homing", getSettings().isHomingDisabled(), getSettings()::setHomingDisabled));
        }
    }

    /**
     * Picks one of three messages for the shared info panel from the stored selection, checking
     * the empty case first, then the profiler dependency, and otherwise showing a plain note.
     */
    private void updateSensorInfoPanel() {
        final List<String> activeSensors = getSettings().getActiveSensors();
        // An empty selection is stored as an empty string, and splitting that on ';' gives a
        // one-element list holding "", so the blank check, not isEmpty, is what catches it in
        // practice.
        if (activeSensors.isEmpty() || activeSensors.getFirst().isBlank()) {
            sensorInfoPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "Select at least one sensor to use the Core Scanner.");
            return;
        }

        // Profile needs VNIR or SWIR alongside it. For example, Sony;Profile gives the warning,
        // while Profile;SWIR falls through to the note.
        final boolean warnSlitScanner = activeSensors.contains("Profile") && !getSettings().getActiveSensors().contains("VNIR") && !getSettings().getActiveSensors().contains("SWIR");
        if (warnSlitScanner) {
            sensorInfoPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "Profile is selected but will not be captured, since VNIR or SWIR is needed to trigger it.");
            return;
        }
        sensorInfoPanel.updatePanel(BreezeInfoPanel.InfoType.Note, "The selected sensors will be used to record measurements.");
    }

    @Override
    public boolean isAlaskaCoreScanner() {
        return true;
    }

    /**
     * Holds no fields of its own. Every getter reads the stored property for this mover with a
     * fixed default, and every setter writes it immediately, so values changed in the UI are
     * picked up by the next getArguments call.
     */
    public static class HySpexCoreScannerTableSettings extends HySpexStepperTableSettings {
        public HySpexCoreScannerTableSettings(final HySpexCoreScannerTable table) {
            super(table);
        }

        public float getRgbLocation() {
            // Defaults are in millimetres, matching the spinner unit; with nothing stored this
            // returns 1.
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "RgbLocation", 1f);
        }

        public void setRgbLocation(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "RgbLocation", (float) value);
        }

        public float getRgbScanLength() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "RgbScanLength", 400f);
        }

        public void setRgbScanLength(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "RgbScanLength", (float) value);
        }

        public float getLwirLocation() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "LwirLocation", 690f);
        }

        public void setLwirLocation(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "LwirLocation", (float) value);
        }

        public float getMwirLocation() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "MwirLocation", 2600f);
        }

        public void setMwirLocation(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "MwirLocation", (float) value);
        }

        public float getPushBroomCamerasLocation() {
            // Stored under the key LineScannersLocation, the same name used for the command
            // argument; changing the key would stop earlier saved values from being read.
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "LineScannersLocation", 1700f);
        }

        public void setPushBroomCamerasLocation(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "LineScannersLocation", (float) value);
        }

        public float getMwirScanLength() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "MwirScanLength", 500f);
        }

        public void setMwirScanLength(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "MwirScanLength", (float) value);
        }

        public float getLwirScanLength() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "LwirScanLength", 485f);
        }

        public void setLwirScanLength(final double value) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "LwirScanLength", (float) value);
        }

        public List<String> getActiveSensors() {
            // Returns a fixed-size list view of the split string, so callers cannot add or remove
            // entries. With nothing stored it yields all of AvailableSensors in their declared
            // order.
            return Arrays.asList(BreezeProperties.getInstance().getSampleMoverProperty(mover, "ActiveSensors", String.join(";", AvailableSensors)).split(";"));
        }

        public void setActiveSensors(final List<String> list) {
            // An empty list is stored as an empty string, which getActiveSensors reads back as a
            // single blank entry.
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "ActiveSensors", String.join(";", list));
        }

        public boolean isHomingDisabled() {
            // With nothing stored, homing counts as disabled.
            return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "IsHomingDisabled", true);
        }

        public void setHomingDisabled(final boolean state) {
            BreezeProperties.getInstance().setSampleMoverPropertyBool(mover, "IsHomingDisabled", state);
        }

        public boolean useExternalShutter() {
            return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "UseExternalShutter", true);
        }

        public void setUseExternalShutter(final boolean state) {
            BreezeProperties.getInstance().setSampleMoverPropertyBool(mover, "UseExternalShutter", state);
        }

        public boolean isMergeSeparateFiles() {
            return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "MergeSeparateFilesHySpex", true);
        }

        public void setMergeSeparateFiles(final boolean state) {
            BreezeProperties.getInstance().setSampleMoverPropertyBool(mover, "MergeSeparateFilesHySpex", state);
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Appends to the list returned by the parent, so that list must be modifiable. Every
            // value is read from the stored properties at call time.
            final List<Command.Argument> args = super.getArguments();
            args.add(new Command.Argument("rgbLocation", getRgbLocation()));
            args.add(new Command.Argument("rgbLength", getRgbScanLength()));
            args.add(new Command.Argument("lwirLocation", getLwirLocation()));
            args.add(new Command.Argument("mwirLocation", getMwirLocation()));
            args.add(new Command.Argument("lwirLength", getLwirScanLength()));
            args.add(new Command.Argument("mwirLength", getMwirScanLength()));
            args.add(new Command.Argument("lineScannersLocation", getPushBroomCamerasLocation()));
            args.add(new Command.Argument("profilerLocation", getProfilerLocation()));
            args.add(new Command.Argument("isCoreScanner", true));
            args.add(new Command.Argument("isHomingDisabled", isHomingDisabled()));
            // Camera ids follow the fixed slot order of getCamerasString, while activeDevices
            // follows the stored selection order; the two strings are built independently and need
            // not line up by index.
            args.add(new Command.Argument("cameraIdsInOrder", getCamerasString()));
            args.add(new Command.Argument("activeDevices", String.join(";", getActiveSensors())));
            args.add(new Command.Argument("useMechanicalShutter", useExternalShutter()));
            args.add(new Command.Argument("mechanicalShutterDefaultOpen", isExternalShutterDefaultOpen()));
            return args;
        }

        /**
         * Builds six ';'-separated camera ids in the fixed order Sony, line profiler, LWIR, MWIR,
         * VNIR, SWIR, with -1 for any slot that has no matching registered camera. For example,
         * with only a Sony camera of id 3 and a VNIR camera of id 7 registered, the result is
         * 3;-1;-1;-1;7;-1.
         */
        public static String getCamerasString() {
            final StringBuilder builder = new StringBuilder();
            final List<Camera> cameras = HardwareRegistry.getInstance().getCameras();
            // Return the cameras in the correct order
            cameras.stream()
                    .filter(SonyCamera.class::isInstance)
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()).append(';'), () -> builder.append("-1").append(';'));
            // Like the Sony slot, this one matches by class alone, and the first match in registry
            // order wins when several exist.
            cameras.stream()
                    .filter(HySpexLineProfiler.class::isInstance)
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()).append(';'), () -> builder.append("-1").append(';'));
            // Within each class, bands are told apart by the text of the formatted camera type, so
            // a camera whose type string names neither band leaves both of that class's slots at
            // -1.
            final List<Camera> telops = cameras.stream()
                    .filter(HySpexTelopsCamera.class::isInstance)
                    .toList();
            telops.stream()
                    .filter(camera -> camera.getFormattedCameraType().contains("LWIR"))
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()).append(";"), () -> builder.append("-1").append(";"));
            telops.stream()
                    .filter(camera -> camera.getFormattedCameraType().contains("MWIR"))
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()).append(";"), () -> builder.append("-1").append(";"));
            final List<Camera> hyspex = cameras.stream()
                    .filter(HySpexCamera.class::isInstance)
                    .toList();
            hyspex.stream()
                    .filter(camera -> camera.getFormattedCameraType().contains("VNIR"))
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()).append(";"), () -> builder.append("-1").append(";"));
            // The last slot appends no separator in either branch, so the result always has six
            // entries and five separators.
            hyspex.stream()
                    .filter(camera -> camera.getFormattedCameraType().contains("SWIR"))
                    .findFirst()
                    .ifPresentOrElse(camera -> builder.append(camera.getId()), () -> builder.append("-1"));
            return builder.toString();
        }

        public float getProfilerLocation() {
            return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "ProfilerLocation", 1160f);
        }

        /**
         * Unlike the other setters this takes a boxed Double, so a null argument throws
         * NullPointerException on unboxing.
         */
        public void setProfilerLocation(final Double aDouble) {
            BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "ProfilerLocation", aDouble.floatValue());
        }

        public void setExternalShutterDefaultOpen(final String value) {
            // Any string other than exactly Open, Closed included, stores false; a null value
            // throws NullPointerException.
            BreezeProperties.getInstance().setSampleMoverPropertyBool(mover, "ExternalShutterDefaultOpen", value.equals("Open"));
        }

        public boolean isExternalShutterDefaultOpen() {
            return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover,  "ExternalShutterDefaultOpen", true);
        }

        /**
         * Two buttons that ask the motor to open or close the external shutter, placed next to a
         * live indicator of the shutter's reported state.
         */
        private static class ExternShutterTogglePanel extends JPanel {
            private final RemoteMotor motor;

            private ExternShutterTogglePanel(final RemoteMotor motor) {
                this.motor = motor;
                setLayout(new GridBagLayout());
                setBorder(new RoundedTitledBorder("External Shutter Control", 4));

                final GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.WEST;
                c.insets = new Insets(5, 10, 5, 0);
                c.gridx = 0;
                // The constraints object is reused, so only gridx changes between the buttons.
                // weightx is set just before the indicator is added, so the indicator alone takes
                // the spare width.
                add(EntryMainHelper.createTextButton("Open", () -> toggle(true)), c);
                c.gridx = 1;
                add(EntryMainHelper.createTextButton("Close", () -> toggle(false)), c);
                c.gridx = 2;
                c.weightx = 1;
                add(new ShutterStatePanel(motor), c);
            }

            private void toggle(final boolean open) {
                // Sends the request as the motor property ToggleExternalShutter with value true or
                // false, under a wait cursor. The indicator is not touched here and repaints only
                // when its live property changes.
                WaitCursor.showWaitCursor(() -> TcpManager.getInstance().setMotorProperty(motor, "ToggleExternalShutter", String.valueOf(open)));
            }
        }

        /**
         * Indicator that draws a coloured dot and a label for the latest shutter state string.
         */
        private static class ShutterStatePanel extends JPanel {
            private final RawLiveProperty property;

            private final Color COLOR_OPEN = new Color(46, 204, 113);
            private final Color COLOR_CLOSED = new Color(231, 76, 60);
            private final Color COLOR_PENDING = new Color(241, 196, 15);
            private final Color COLOR_ERROR = new Color(149, 165, 166);

            private ShutterStatePanel(final RemoteMotor motor) {
                setLayout(new GridBagLayout());
                setOpaque(false);
                setPreferredSize(new Dimension(160, 24));

                // Fetches the current state once so the indicator is right before any
                // ShutterStateChanged update arrives; later values come through the live property.
                final var state = TcpManager.getInstance().getMotorProperty(motor, "ExternalShutterState", true);
                property = new RawLiveProperty("ShutterStateChanged", state, 6002);
                // Each change only triggers a repaint, since paintComponent reads the value again
                // and holds no other state.
                property.bind(s -> repaint());
            }

            @Override
            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                final Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final String value = property.getValue();
                // Any string not listed falls to the error-coloured UNKNOWN STATE entry; a null
                // value would throw NullPointerException at this switch.
                StatusConfig status = switch (value) {
                    case "HYSPEX_SHUTTER_OPEN" ->
                            new StatusConfig(COLOR_OPEN, "SHUTTER OPEN");
                    case "HYSPEX_SHUTTER_CLOSED" ->
                            new StatusConfig(COLOR_CLOSED, "SHUTTER CLOSED");
                    case "HYSPEX_SHUTTER_PENDING_OPEN" ->
                            new StatusConfig(COLOR_PENDING, "OPENING...");
                    case "HYSPEX_SHUTTER_PENDING_CLOSE" ->
                            new StatusConfig(COLOR_PENDING, "CLOSING...");
                    case "HYSPEX_SHUTTER_FAIL_OPEN" ->
                            new StatusConfig(COLOR_ERROR, "FAILED OPEN");
                    case "HYSPEX_SHUTTER_FAIL_CLOSE" ->
                            new StatusConfig(COLOR_ERROR, "FAILED CLOSE");
                    default ->
                            new StatusConfig(COLOR_ERROR, "UNKNOWN STATE");
                };

                g2.setColor(status.color());
                // The dot is 12 px and centred vertically: at the preferred height of 24 it spans
                // y 6 to 18 and x 5 to 17.
                g2.fillOval(5, getHeight() / 2 - 6, 12, 12);
                // Pending states also get a 16 px ring that starts 2 px further out on each side,
                // so it stays concentric with the dot around x 11.
                if (value.contains("PENDING")) {
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawOval(3, getHeight() / 2 - 8, 16, 16);
                }

                g2.setColor(BreezeTheme.getInstance().getLabelForeground());
                g2.setFont(new Font("Tahoma", Font.BOLD, 12));
                // A baseline at half height plus 5 roughly centres the 12-point text, and x 25
                // leaves room after the ring, which ends at x 19.
                g2.drawString(status.label(), 25, getHeight() / 2 + 5);
            }

            /**
             * Pairs a dot colour with its label for one shutter state.
             */
            private record StatusConfig(Color color, String label) {
            }

            @Override
            public void removeNotify() {
                // Unbinds when the panel leaves its component hierarchy, so the live property
                // stops calling repaint on a panel that is no longer shown.
                property.unbind();
                super.removeNotify();
            }
        }
    }
}
