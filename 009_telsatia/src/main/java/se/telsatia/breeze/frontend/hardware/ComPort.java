/*
 * Represents a serial port by name, with one shared Auto value that can also carry a preferred
 * port. It converts between the XML string form, the display text and a SerialPort command
 * argument. fromXmlValue and toXmlValue round-trip, so Auto with preferred COM3 is stored as
 * "Auto(COM3)".
 */
package se.telsatia.breeze.frontend.hardware;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.hardware.tcp.Command;

public class ComPort {

    public static final ComPort Auto = new ComPort("Auto");

    public static ComPort fromXmlValue(String name) {
        if (name.startsWith(Auto.name)) {
            // For "Auto(COM3)", the substring runs from index 5 to length-1, which strips "Auto("
            // and ")" and leaves "COM3".
            if (name.contains("(")) {
                // Name is in format: Auto(name)
                String suggestedName = name.substring(Auto.name.length() + 1,
                        name.length() - 1);
                return Auto.withPreferred(new ComPort(suggestedName));
            }
            return Auto;
        }
        return new ComPort(name);
    }

    public static ComPort fromNumber(int comPort) {
        return new ComPort("COM" + comPort);
    }

    public final String name;
    /**
     * Null unless the instance was built through withPreferred.
     */
    private final ComPort autoPreferedPort;

    public ComPort(String name) {
        this(name, null);
    }

    private ComPort(String name, ComPort suggested) {
        this.name = name;
        this.autoPreferedPort = suggested;
    }

    public boolean isAuto() {
        // Equality compares names only, so an Auto that carries a preferred port still counts as
        // Auto.
        return equals(Auto);
    }

    public ComPort withPreferred(ComPort port) {
        // The result is always named "Auto" with the given preferred port, whatever the receiver
        // is.
        return new ComPort("Auto", port);
    }

    public ComPort autoPreferedPort() {
        return autoPreferedPort;
    }

    /**
     * Expects names like "COM7": the first three characters are skipped and the rest is parsed,
     * giving 7. A null or empty name gives -1.
     */
    private int getInt() {
        if (StringUtils.isEmpty(name)) {
            return -1;
        }
        return Integer.parseInt(name.substring(3));
    }

    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ComPort) {
            return ((ComPort) other).name.equals(name);
        }
        return false;
    }

    public String toXmlValue() {
        if (autoPreferedPort != null) {
            return name + "(" + autoPreferedPort.name + ")";
        }
        return name;
    }

    public Command.Argument toCommandArgument() {
        // Auto maps to -1; any other port maps to its number.
        return new Command.Argument("SerialPort", equals(Auto) ? -1 : getInt());

    }
}
