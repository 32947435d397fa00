/*
 * Reads and writes every setting of one remote sample mover through the shared BreezeProperties
 * store, keyed by the inherited mover, and returns a fixed default when nothing is stored. Values
 * the connected remote motor can report, such as maximum length and mover type, are taken from the
 * motor first and written back to the store, so the stored copy answers while the mover is
 * disconnected. Location getters can flip the sign of a stored location when the configured homing
 * direction differs from the class default. Nested enums model the reflectance or transmittance
 * mode, the axis type with its display unit, and the tray or conveyor kind.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.Command;

/**
 * Holds no state of its own: each getter reads the property store on every call, so a change made
 * through a setter is seen by the next read.
 */
public class RemoteSampleMoverSettings extends MoverMode.MoverModeSettings {

    public enum Mode {
        Reflectance,
        Transmittance;

        /**
         * True maps to Transmittance and false to Reflectance, matching the boolean the store
         * keeps for this mode.
         */
        public static Mode fromBoolean(boolean transmittance) {
            return transmittance ? Transmittance : Reflectance;
        }

        public boolean isTransmittance() {
            return this.equals(Transmittance);
        }

        /**
         * Order follows declaration, Reflectance then Transmittance, which is the order a combo
         * box built from it shows.
         */
        public static List<Mode> list() {
            return Arrays.asList(Mode.values());
        }
    }

    /**
     * Each type carries the unit used when displaying values and when building the movement speed.
     */
    public enum MoverType {
        Translation("mm"),
        Rotation("°"),
        Lateral("mm");

        private final String unit;

        MoverType(String unit) {
            this.unit = unit;
        }

        /**
         * For Rotation and 90, this gives the RtDataFormat text of 90, a space, then the degree
         * sign.
         */
        public String addUnit(float value) {
            return RtDataFormat.toString(value) + " " + unit;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Yields the lowercase constant name, such as "rotation", the same form used as the stored
         * default in getType below.
         */
        public String getType() {
            return name().toLowerCase();
        }

        /**
         * Matching ignores case, so "rotation" and "ROTATION" both give Rotation; a null or
         * unknown name falls back to Translation instead of throwing.
         */
        public static MoverType parse(String name) {
            for (MoverType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }

            return Translation;
        }

        public boolean isTranslation() {
            return this.equals(Translation);
        }

        public boolean isRotation() {
            return this.equals(Rotation);
        }
    }

    public enum SampleMoverType {
        Tray,
        Conveyor;
    }

    public RemoteSampleMoverSettings(RemoteSampleMover mover) {
        super(mover);
    }

    /**
     * The stored text is parsed with ComPort.fromXmlValue; with nothing stored, the Auto port's
     * XML value is used.
     */
    public ComPort port() {
        return ComPort.fromXmlValue(BreezeProperties.getInstance().getSampleMoverProperty(mover, "port", ComPort.Auto.toXmlValue()));
    }

    public float focusLocationDependingOnHoming() {
        return getLocationDependingOnHoming(focusLocation());
    }

    public float whiteRefLocationDependingOnHoming() {
        return getLocationDependingOnHoming(whiteRefLocation());
    }

    public float scanStartLocationDependingOnHoming() {
        return getLocationDependingOnHoming(scanStartLocation());
    }

    public float returnLocationDependingOnHoming() {
        return getLocationDependingOnHoming(returnLocation());
    }

    /**
     * Locations are kept relative to the default homing direction: with a default of Forward and a
     * stored direction of Reverse, a location of 28 becomes -28. A subclass overriding
     * getDefaultHomingDirection changes which direction counts as unflipped.
     */
    public float getLocationDependingOnHoming(float location) {
        return homingDirection() == getDefaultHomingDirection() ? location : -location;
    }

    /**
     * Unlike maxLength, nothing is cached, so a disconnected mover or a motor reporting null gives
     * null.
     */
    public LengthValue minLength() {
        if (mover.isConnected() && mover instanceof RemoteSampleMover) {
            LengthValue length = ((RemoteSampleMover)mover).getRemoteMotor().minLength();
            if (length != null) {
                return length;
            }
        }

        return null;
    }

    /**
     * A motor-reported length is written to "maxLength" before returning. Once disconnected, the
     * last stored value is used, and a mover never connected yields a length of 0.
     */
    public LengthValue maxLength() {
        if (mover.isConnected() && mover instanceof RemoteSampleMover) {
            LengthValue length = ((RemoteSampleMover)mover).getRemoteMotor().maxLength();
            if (length != null) {
                BreezeProperties.getInstance().setSampleMoverProperty(mover, "maxLength", RtDataFormat.toString(length.value));
                return length;
            }
        }

        return new LengthValue(BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "maxLength", 0));
    }

    /**
     * Null while disconnected; when connected, whatever the motor reports is passed through
     * unchanged.
     */
    public Speed maxSpeed() {
        if (mover.isConnected() && mover instanceof RemoteSampleMover) {
            return ((RemoteSampleMover)mover).getRemoteMotor().maxSpeed();
        } else {
            return null;
        }
    }

    /**
     * The motor's type is cached under "moverType" by constant name; the fallback parses the
     * stored text, so a value never stored gives Translation.
     */
    public MoverType getType() {
        if (mover.isConnected() && mover instanceof RemoteSampleMover) {
            MoverType type = ((RemoteSampleMover)mover).getRemoteMotor().getType();
            if (type != null) {
                BreezeProperties.getInstance().setSampleMoverProperty(mover, "moverType", type.name());
                return type;
            }
        }

        return MoverType.parse(BreezeProperties.getInstance().getSampleMoverProperty(mover, "moverType", MoverType.Translation.name().toLowerCase()));
    }

    /**
     * The unit comes from getType, so on a connected mover reading the speed also queries the
     * motor's type and refreshes the cached "moverType".
     */
    public Speed movementSpeed() {
        return new Speed(
                BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "movementSpeed", getDefaultMovementSpeed()),
                getType().getUnit()
        );
    }

    /**
     * Subclasses can override this default, used only when no "movementSpeed" is stored.
     */
    protected float getDefaultMovementSpeed() {
        return 50;
    }

    /**
     * Built without a unit, unlike movementSpeed.
     */
    public Speed verticalMovementSpeed() {
        return new Speed(BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "verticalMovementSpeed", getDefaultVerticalMovementSpeed()));
    }

    protected float getDefaultVerticalMovementSpeed() {
        return 10;
    }

    public float focusLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "focusLocation", 28);
    }

    public boolean useWhiteRefLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "useWhiteRefLocation", true);
    }

    public float whiteRefLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "whiteRefLocation", 8);
    }

    /**
     * Stored under "whiteRefLength", so a new reader or writer must use that key, not the method
     * name.
     */
    public float whiteRefScanLength() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "whiteRefLength", 0);
    }

    public float scanStartLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "startLocation", 35);
    }

    /**
     * The return location is stored under "sampleLocation"; changeReturnLocation writes the same
     * key.
     */
    public float returnLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "sampleLocation", 0);
    }

    public float verticalLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "verticalLocation", 0);
    }

    /**
     * Enum.valueOf needs the exact constant name, so a stored string that matches no constant
     * throws IllegalArgumentException.
     */
    public RemoteMotor.MotorDirection homingDirection() {
        return RemoteMotor.MotorDirection.valueOf(BreezeProperties.getInstance().getSampleMoverProperty(mover, "homingDirection", getDefaultHomingDirection().name()));
    }

    protected RemoteMotor.MotorDirection getDefaultHomingDirection() {
        return RemoteMotor.MotorDirection.Forward;
    }

    public void changePort(ComPort port) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "port", port.name);
    }

    /**
     * Stored as a double, while maxLength reads it as a float; a connected motor reporting a
     * length overwrites it on the next maxLength call.
     */
    public void changeMaxLength(double maxLength) {
        BreezeProperties.getInstance().setSampleMoverPropertyDouble(mover, "maxLength", maxLength);
    }

    public void changeMovementSpeed(float movementSpeed) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "movementSpeed", movementSpeed);
    }

    public void changeFocusLocation(float focusLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "focusLocation", focusLocation);
    }

    /**
     * Written as "true" or "false" text, the form useWhiteRefLocation reads back as a boolean.
     */
    public void changeUseWhiteRefLocation(boolean useWhiteRefLocation) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "useWhiteRefLocation", Boolean.toString(useWhiteRefLocation));
    }

    public void changeWhiteRefLocation(float whiteRefLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "whiteRefLocation", whiteRefLocation);
    }

    public void changeWhiteRefScanLength(float whiteRefScanLength) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "whiteRefLength", whiteRefScanLength);
    }

    public void changeScanStartLocation(float scanStartLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "startLocation", scanStartLocation);
    }

    public void changeReturnLocation(float returnLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "sampleLocation", returnLocation);
    }

    public void changeVerticalLocation(float verticalLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "verticalLocation", verticalLocation);
    }

    public void changeHomingDirection(RemoteMotor.MotorDirection direction) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "homingDirection", direction.name());
    }

    private boolean transmittanceModeEnabled() {
        return BreezeProperties.getInstance().getSampleMoverTransmittanceModeEnabled(mover);
    }

    public Mode reflectanceTransmittanceMode() {
        return Mode.fromBoolean(transmittanceModeEnabled());
    }

    /**
     * Only the boolean of the mode is stored, under "transmittanceModeEnabled".
     */
    public void setTransmittanceReflectanceMode(Mode mode) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "transmittanceModeEnabled", Boolean.toString(mode.isTransmittance()));
    }

    /**
     * The single "Direction" argument carries getDefaultHomingDirection, the class or subclass
     * default, and does not read the stored homingDirection.
     */
    public List<Command.Argument> getArguments() {
        List<Command.Argument> arguments = new ArrayList<>();
        Command.Argument homing = new Command.Argument("Direction", getDefaultHomingDirection());
        arguments.add(homing);
        return arguments;
    }

    /**
     * Stored properties are kept; nothing here resets them.
     */
    @Override
    public void clear() {
        // Do nothing
    }

    /**
     * Defaults to false when no "demoMode" property exists.
     */
    public boolean isDemoMode() {
        return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "demoMode", false);
    }

    public void setDemoMode(boolean demoMode) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "demoMode", String.valueOf(demoMode));
    }
}
