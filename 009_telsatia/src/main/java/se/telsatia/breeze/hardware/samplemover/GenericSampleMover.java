/*
 * Sample-mover driver that talks to its motor either over HTTP or through a LucidControl device on
 * a COM port, and acts as either a tray or a conveyor. Every setting lives in BreezeProperties,
 * read and written through the nested settings class, so the settings panel and getArguments
 * always use the stored values. While disconnected, the settings panel builds fields for both
 * communication types and shows only those that fit the chosen type and digital-output flag. In
 * conveyor mode the return, white-reference and focus moves are skipped, and scans start at
 * location 0.
 */
package se.telsatia.breeze.hardware.samplemover;

import java.awt.GridBagLayout;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ComPortComboBox;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettingsPanel;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.error.ErrorHandler;

public class GenericSampleMover extends RemoteSampleMover<GenericSampleMover.GenericHttpSampleMoverSettings> {

    public GenericSampleMover() {
        super("GenericSampleMover");
    }

    @Override
    public String getXmlNodeName() {
        return "GenericSampleMover";
    }

    @Override
    public boolean hasWhiteRefState() {
        return false;
    }

    @Override
    public void moveToReturnPosition(Camera camera) {
        // A conveyor has no return position, so the move is skipped and the superclass is called
        // only in tray mode.
        if (!isConveyor()) {
            super.moveToReturnPosition(camera);
        }
    }

    @Override
    public void enterWhiteRefState(Camera camera) {
        // The conveyor check works the same way as in moveToReturnPosition.
        if (!isConveyor()) {
            super.enterWhiteRefState(camera);
        }
    }

    @Override
    public void enterFocusState(Camera camera) {
        // Same conveyor guard as the two methods above.
        if (!isConveyor()) {
            super.enterFocusState(camera);
        }
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame context, Hardware.SettingsPanelCallback settingsCallback) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        // Connection fields can be edited only while disconnected; once connected, the panel holds
        // only the filler and the advanced panel.
        if (!isConnected()) {
            String motorType = settings.getMotorType();
            boolean isHttp = motorType.equals("http");
            boolean isLucidControl = motorType.equals("lucidControl");
            // These three values set which fields start out visible; the callbacks below change
            // visibility later.
            boolean isDigitalOutput = settings.getIsLucidControlDigitalOutput();

            // The host is checked as a URI in setHost, so a malformed entry raises a message
            // exception and is not stored.
            var host = new BreezeInputField("Host name / ip with port and path", settings.getHost(), " ", e -> settings.setHost(e.getText()),
                    BreezeInputFieldHelper.Format.TwoRows);
            host.setVisible(isHttp);

            var comPort = new ComPortComboBox("COM port", settings.getComPort(), false, settings::setComPort);
            comPort.setVisible(isLucidControl);

            var channel = new ChannelComboBox("Start / Stop channel", settings.getChannelStartStop(), e -> settings.setChannelStartStop(e.Value));
            channel.setVisible(isLucidControl);

            var startValue = new BreezeInputField("Set start value", settings.getStartValue(), "mA / V", e -> settings.setStartValue(e.getText()),
                    BreezeInputFieldHelper.Format.TwoRows);
            startValue.setUsage("Unit depends on type of LucidControl device, as well as acceptable value range");
            startValue.reFormat();
            // Start and stop values apply only to an analogue LucidControl output. They are hidden
            // when digital output is chosen.
            startValue.setVisible(isLucidControl && !isDigitalOutput);

            var stopValue = new BreezeInputField("Set stop value", settings.getStopValue(), "mA / V", e -> settings.setStopValue(e.getText()),
                    BreezeInputFieldHelper.Format.TwoRows);
            stopValue.setUsage("Unit depends on type of LucidControl device, as well as acceptable value range");
            stopValue.reFormat();
            stopValue.setVisible(isLucidControl && !isDigitalOutput);

            // Toggling the checkbox shows or hides the value fields at once, stores the flag and
            // refreshes the information list.
            var isDi = new BreezeCheckBox("Is digital output", isDigitalOutput, b -> {
                startValue.setVisible(!b);
                stopValue.setVisible(!b);
                settings.setIsLucidControlDigitalOutput(b);
                settingsCallback.reloadInformation();
            });
            isDi.setVisible(isLucidControl);

            var sampleMoverType = new SampleMoverTypeInputField(settings.getSampleMoverType(), v -> settings.setSampleMoverType(v));
            sampleMoverType.setVisible(isHttp);

            // The communication type field rebuilds visibility from the new choice. With two
            // options, not-HTTP means LucidControl.
            InputFieldHelper.addPanel(panel, new MotorTypeInputField(motorType, t -> {
                settings.setMotorType(t.Value);
                var isHttpCallback = t.Value.equals("http");
                host.setVisible(isHttpCallback);
                comPort.setVisible(!isHttpCallback);
                channel.setVisible(!isHttpCallback);
                startValue.setVisible(!isHttpCallback && !settings.getIsLucidControlDigitalOutput());
                stopValue.setVisible(!isHttpCallback && !settings.getIsLucidControlDigitalOutput());
                isDi.setVisible(!isHttpCallback);
                sampleMoverType.setVisible(isHttpCallback);

                // Leaving HTTP selects Conveyor in the mover-type field, which stays hidden for
                // LucidControl and so can't be changed there.
                if (!isHttpCallback) {
                    sampleMoverType.setSelectedItemAndTrigger("Conveyor");
                }
                settingsCallback.reloadInformation();
            }));
            InputFieldHelper.addPanel(panel, host);
            InputFieldHelper.addPanel(panel, comPort);
            InputFieldHelper.addPanel(panel, channel);
            InputFieldHelper.addPanel(panel, isDi);
            InputFieldHelper.addPanel(panel, startValue);
            InputFieldHelper.addPanel(panel, stopValue);
            InputFieldHelper.addPanel(panel, sampleMoverType);
        }

        // The filler goes before the advanced panel, so the advanced panel stays at the bottom
        // whether or not the fields above were added.
        InputFieldHelper.addBottomFillPanel(panel);
        InputFieldHelper.addPanel(panel, RemoteSampleMoverSettingsPanel.createAdvancedPanel(this, settingsCallback, true));

        return panel;
    }

    @Override
    protected GenericHttpSampleMoverSettings createSettings() {
        return new GenericHttpSampleMoverSettings(this);
    }

    @Override
    public String toString() {
        return "Generic Sample Mover";
    }

    @Override
    public String getDisplayName() {
        // For example, with motor type "lucidControl" this gives "Generic Sample Mover:
        // LucidControl".
        return "Generic Sample Mover: " + MotorTypeInputField.getDisplayName(settings.getMotorType());
    }

    @Override
    public boolean isConveyor() {
        return settings.isConveyor();
    }

    @Override
    public ComPort getComPort() {
        // The LucidControl port is kept in the settings (settings.getComPort), not returned at
        // mover level.
        return null;
    }

    public String getSampleMoverType() {
        return settings.getSampleMoverType();
    }

    @Override
    public void addAddtionalInformation(InformationPanel.InformationList list) {
        super.addAddtionalInformation(list);
        list.add("Communication", MotorTypeInputField.getDisplayName(settings.getMotorType()));
        if (settings.getMotorType().equals("http")) {
            list.add("Host", settings.getHost());
        } else {
            list.add("COM Port", settings.getComPort().name);
            list.add("Start / Stop channel", ChannelComboBox.getDisplayName(settings.getChannelStartStop()));
            if (settings.getIsLucidControlDigitalOutput()) {
                list.add("Is digital output", "true");
            } else {
                list.add("Is digital output", "false");
                list.add("Start value", settings.getStartValue() + " mA / V");
                list.add("Stop value", settings.getStopValue() + " mA / V");
            }
        }
        list.add("Type of mover", settings.getSampleMoverType());
    }

    @Override
    public void runContinuously(Speed speed) {
        // The motor is driven straight through remoteMotor, with no tray or conveyor check here.
        remoteMotor.runContinuously(speed);
    }

    private static class SampleMoverTypeInputField extends BreezeComboBoxInputField<String> {
        public SampleMoverTypeInputField(String selected, SelectionChangedListener<String> listener) {
            // These strings must match the literal "Conveyor" compared in isConveyor and the
            // "Tray" default in getSampleMoverType.
            super("Type of mover", Arrays.asList("Tray", "Conveyor"), selected, listener);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
        }
    }

    private static class MotorTypeInputField extends BreezeComboBoxInputField<OptionType> {
        /**
         * Pairs each label with the value stored in properties, for example "LucidControl" with
         * "lucidControl".
         */
        private static final List<OptionType> values = Arrays.asList(new OptionType("HTTP", "http"), new OptionType("LucidControl", "lucidControl"));

        public MotorTypeInputField(String selected, SelectionChangedListener<OptionType> listener) {
            // The stored value must match one of the options, or findFirst().get() throws
            // NoSuchElementException.
            super("Type of communication", values, values.stream().filter(t -> t.Value.equals(selected)).findFirst().get(), listener);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
        }

        /**
         * Maps a stored value back to its label. It throws the same way for a value not in the
         * list.
         */
        public static String getDisplayName(String value) {
            return values.stream().filter(t -> t.Value.equals(value)).findFirst().get().DisplayName;
        }
    }

    private static class ChannelComboBox extends BreezeComboBoxInputField<OptionType> {
        /**
         * Stored channel values count from zero, so "Channel 1" is stored as "0".
         */
        private static final List<OptionType> values = Arrays.asList(new OptionType("Channel 1", "0"), new OptionType("Channel 2", "1"),
                new OptionType("Channel 3", "2"), new OptionType("Channel 4", "3"));

        public ChannelComboBox(String label, String selected, SelectionChangedListener<OptionType> listener) {
            super(label, values, values.stream().filter(t -> t.Value.equals(selected)).findFirst().get(), listener);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
        }

        public static String getDisplayName(String value) {
            return values.stream().filter(t -> t.Value.equals(value)).findFirst().get().DisplayName;
        }
    }

    /**
     * The combo boxes show toString, so users see DisplayName while listeners read Value.
     */
    private record OptionType(String DisplayName, String Value) {
        @Override
        public String toString() {
            return DisplayName;
        }
    }

    /**
     * Holds no state of its own: each getter and setter reads or writes BreezeProperties under
     * this mover, with a default used when the key is absent.
     */
    public static class GenericHttpSampleMoverSettings extends RemoteSampleMoverSettings {

        public GenericHttpSampleMoverSettings(GenericSampleMover mover) {
            super(mover);
        }

        @Override
        public float scanStartLocation() {
            // A conveyor scan always starts at 0; a tray uses the location from the superclass.
            if (isConveyor()) {
                return 0;
            }
            return super.scanStartLocation();
        }

        @Override
        public List<Command.Argument> getArguments() {
            var arguments = super.getArguments();
            arguments.add(new Command.Argument("Host", getHost()));

            // For LucidControl
            arguments.add(new Command.Argument("comPort", getComPort().name));
            arguments.add(new Command.Argument("channelStartStop", getChannelStartStop()));
            arguments.add(new Command.Argument("startValue", getStartValue()));
            arguments.add(new Command.Argument("stopValue", getStopValue()));
            arguments.add(new Command.Argument("isDigital", getIsLucidControlDigitalOutput()));

            arguments.add(new Command.Argument("Host", getHost()));
            arguments.add(new Command.Argument("MotorInterfaceType", getMotorType()));

            return arguments;
        }


        /**
         * Exact, case-sensitive match, so only the value "Conveyor" counts; the default "Tray" or
         * any other string means tray.
         */
        public boolean isConveyor() {
            return getSampleMoverType().equals("Conveyor");
        }

        public void setHost(String host) {
            try {
                new URI(host);
            } catch (URISyntaxException e) {
                throw new ErrorHandler.MessageException("Host format incorrect", e);
            }
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "host", host);
        }

        public String getHost() {
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "host", "https://127.0.0.1:5500/command");
        }

        public void setSampleMoverType(String sampleMoverType) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "moverType", sampleMoverType);
        }

        public String getSampleMoverType() {
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "moverType", "Tray");
        }

        public void setMotorType(String motorType) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "motorType", motorType);
        }

        public String getMotorType() {
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "motorType", "http");
        }

        public void setStopValue(String stopValue) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "stopValue", stopValue);
        }

        public String getStopValue() {
            // Start and stop values stay strings and are not parsed here; the defaults are "0" for
            // stop and "20" for start.
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "stopValue", "0");
        }

        public void setStartValue(String startValue) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "startValue", startValue);
        }

        public String getStartValue() {
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "startValue", "20");
        }

        public void setChannelStartStop(String value) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "channelStartStop", value);
        }

        public String getChannelStartStop() {
            // Default "0" is Channel 1 in ChannelComboBox.
            return BreezeProperties.getInstance().getSampleMoverProperty(mover, "channelStartStop", "0");
        }

        public void setComPort(ComPort comPort) {
            // Only the port name is stored; getComPort rebuilds the object with
            // ComPort.fromXmlValue, using "COM2" as the default.
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "comPort", comPort.name);
        }

        public ComPort getComPort() {
            return ComPort.fromXmlValue(BreezeProperties.getInstance().getSampleMoverProperty(mover, "comPort", "COM2"));
        }

        public boolean getIsLucidControlDigitalOutput() {
            return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "isDi", false);
        }

        public void setIsLucidControlDigitalOutput(boolean isDi) {
            // Stored as "true" or "false", read back by getSampleMoverPropertyBool with false as
            // the default.
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "isDi", Boolean.toString(isDi));
        }
    }
}
