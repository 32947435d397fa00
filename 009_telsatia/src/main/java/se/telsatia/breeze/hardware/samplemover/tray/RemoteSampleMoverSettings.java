/*
 * Holds the configuration of a motor-driven sample mover. It combines values stored per mover in
 * the shared properties singleton with values read from the connected remote motor. Motor-reported
 * limits, type and vertical-movement support are read lazily only while the mover is connected,
 * then cached in nullable fields until clear() resets them. Stored positions are plain floats; the
 * *DependingOnHoming accessors negate them when the configured homing direction differs from the
 * default, and each change* method writes one property key back.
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
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RemoteSampleMoverSettings extends MoverMode.MoverModeSettings {
    /**
     * Lazily filled caches of values read from the remote motor; null means not read yet, and
     * clear() nulls all five so the next accessor call queries the motor again.
     */
    private LengthValue minLength;
    private LengthValue maxLength;
    private Speed maxSpeed;
    private Boolean supportVerticalMovement;
    private MoverType type;

    public RemoteSampleMoverSettings(RemoteSampleMover mover) {
        super(mover);
    }

    public ComPort port() {
        // Falls back to the Auto port when no port has been stored for this mover.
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

    // Inverts the location when the homing direction differs from the default homing direction
    public float getLocationDependingOnHoming(float location) {
        // Example: with the default Forward and a stored homing direction of Reverse, a focus
        // location of 28 comes back as -28; if both are Forward, 28 is returned unchanged.
        return homingDirection() == getDefaultHomingDirection() ? location : -location;
    }

    public LengthValue minLength() {
        if (minLength == null) {
            // The motor value is cached only when connected; while disconnected a fresh zero
            // length is returned on each call and nothing is cached, so the motor is still queried
            // after a later connect.
            if (mover.isConnected()) {
                minLength = new LengthValue(((RemoteSampleMover) mover).getRemoteMotor().getMotorPropertyFloat("MinLength", true), getType().getUnit());
            } else {
                return new LengthValue(0);
            }
        }

        return minLength;
    }

    public LengthValue maxLength() {
        if (maxLength == null) {
            if (mover.isConnected()) {
                float l = ((RemoteSampleMover) mover).getRemoteMotor().getMotorPropertyFloat("MaxLength", true);
                // A motor-reported MaxLength of 0 is not cached and falls through to the stored
                // value, so the motor is asked again on the next call.
                if (l != 0) {
                    maxLength = new LengthValue(l, getType().getUnit());
                    return maxLength;
                }
            }

            // Used while disconnected or when the motor reports 0; the stored maxLength (default
            // 0) is built without a unit and is re-read on every call.
            return new LengthValue(BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "maxLength", 0));
        }

        return maxLength;
    }

    public Speed movementSpeed() {
        // The unit comes from getType(), so a Rotation mover gets a speed in degrees and the
        // others in mm, with a default of 50 that subclasses may override.
        return new Speed(BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "movementSpeed", getDefaultMovementSpeed()), getType().getUnit());
    }

    protected float getDefaultMovementSpeed() {
        return 50;
    }

    public Speed verticalMovementSpeed() {
        // Unlike movementSpeed(), no unit is passed here, and the default of 10 comes from an
        // overridable method.
        return new Speed(BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "verticalMovementSpeed", getDefaultVerticalMovementSpeed()));
    }

    protected float getDefaultVerticalMovementSpeed() {
        return 10;
    }

    public float focusLocation() {
        // Position defaults are 28 for focus, 8 for the white reference and 35 for scan start.
        // Return and vertical locations default to 0. The return location is stored under the key
        // sampleLocation.
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "focusLocation", 28);
    }

    public boolean useWhiteRefLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "useWhiteRefLocation", true);
    }

    public float whiteRefLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "whiteRefLocation", 8);
    }

    public float whiteRefScanLength() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "whiteRefLength", 0);
    }

    public float scanStartLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "startLocation", 35);
    }

    public float returnLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "sampleLocation", 0);
    }

    public float verticalLocation() {
        return BreezeProperties.getInstance().getSampleMoverPropertyFloat(mover, "verticalLocation", 0);
    }

    public Speed maxSpeed() {
        // Returns null while disconnected if the value has never been read, so callers must handle
        // a null speed.
        if (maxSpeed == null && mover.isConnected()) {
            maxSpeed = new Speed(((RemoteSampleMover) mover).getRemoteMotor().getMotorPropertyFloat("MaxSpeedMm", true), getType().getUnit());
        }

        return maxSpeed;
    }

    public MoverType getType() {
        if (type == null) {
            // While disconnected the stored moverType is parsed on each call and not cached,
            // defaulting to translation.
            if (!mover.isConnected()) {
                return MoverType.parse(BreezeProperties.getInstance().getSampleMoverProperty(mover, "moverType", "translation"));
            }

            // When connected, the motor's Type is cached and also written to the properties, so
            // later disconnected sessions report the same type.
            String t = ((RemoteSampleMover) mover).getRemoteMotor().getMotorProperty("Type", true);
            type = MoverType.parse(t);
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "moverType", t);
        }

        return type;
    }

    public RemoteMotor.MotorDirection homingDirection() {
        // valueOf throws IllegalArgumentException if the stored text is not an exact
        // MotorDirection constant name.
        return RemoteMotor.MotorDirection.valueOf(BreezeProperties.getInstance().getSampleMoverProperty(mover, "homingDirection", getDefaultHomingDirection().name()));
    }

    protected RemoteMotor.MotorDirection getDefaultHomingDirection() {
        return RemoteMotor.MotorDirection.Forward;
    }

    public void changePort(ComPort port) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "port", port.name);
    }

    public void changeMaxLength(double maxLength) {
        BreezeProperties.getInstance().setSampleMoverPropertyDouble(mover, "maxLength", maxLength);
    }

    public void changeMovementSpeed(float movementSpeed) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "movementSpeed", movementSpeed);
    }

    public void changeFocusLocation(float focusLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "focusLocation", focusLocation);
    }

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

    public void changeVerticalLocation(float returnLocation) {
        BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "verticalLocation", returnLocation);
    }

    public void changeHomingDirection(RemoteMotor.MotorDirection direction){
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "homingDirection", direction.name());
    }

    private boolean transmittanceModeEnabled() {
        return BreezeProperties.getInstance().getSampleMoverTransmittanceModeEnabled(mover);
    }

    public Mode reflectanceTransmittanceMode() {
        return Mode.fromBoolean(transmittanceModeEnabled());
    }

    public void setTransmittanceReflectanceMode(Mode mode) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "transmittanceModeEnabled", Boolean.toString(mode.isTransmittance()));
    }

    public boolean supportVerticalMovement() {
        // Queried through the TcpManager singleton only while connected; the parsed Boolean is
        // then cached until clear().
        if (supportVerticalMovement == null && mover.isConnected()) {
            supportVerticalMovement = Boolean.parseBoolean(TcpManager.getInstance().getMotorProperty(((RemoteSampleMover) mover).getRemoteMotor(), "SupportVerticalMovement", true));
        }

        // While disconnected and with nothing cached, vertical movement counts as unsupported.
        if (supportVerticalMovement != null) {
            return supportVerticalMovement;
        }

        return false;
    }

    public List<Command.Argument> getArguments() {
        List<Command.Argument> arguments = new ArrayList<>();
        // Always sends the default homing direction, not the one configured through
        // homingDirection().
        arguments.add(new Command.Argument("Direction", getDefaultHomingDirection()));
        return arguments;
    }

    @Override
    public void clear() {
        minLength = null;
        maxLength = null;
        maxSpeed = null;
        type = null;
        supportVerticalMovement = null;
    }

    public boolean isDemoMode() {
        return BreezeProperties.getInstance().getSampleMoverPropertyBool(mover, "demoMode", false);
    }

    public void setDemoMode(boolean enable) {
        BreezeProperties.getInstance().setSampleMoverProperty(mover, "demoMode", String.valueOf(enable));
    }

    //True = transmittance
    public enum Mode {
        Reflectance, Transmittance;

        /**
         * Maps the stored transmittanceModeEnabled flag to a Mode; isTransmittance() gives the
         * reverse mapping used when saving.
         */
        public static Mode fromBoolean(boolean mode) {
            return mode ? Transmittance : Reflectance;
        }

        public boolean isTransmittance() {
            return this.equals(Transmittance);
        }

        public static List<Mode> list() {
            return Arrays.asList(Mode.values());
        }
    }

    public enum SampleMoverType {
        Tray, Conveyor
    }

    public enum MoverType {
        Translation("mm"), Rotation("°"), Lateral("mm");

        private final String unit;

        MoverType(String unit) {
            this.unit = unit;
        }

        /**
         * For example, Translation formats the value with RtDataFormat and appends " mm".
         */
        public String addUnit(float f) {
            return RtDataFormat.toString(f) + " " + unit;
        }

        public String getUnit() {
            return unit;
        }

        public String getType() {
            // Gives the lowercase form, such as translation, which parse() also accepts because it
            // matches names case-insensitively.
            return name().toLowerCase();
        }

        public static MoverType parse(String type1) {
            // Unknown text and null both fall back to Translation, because equalsIgnoreCase(null)
            // is false for every constant.
            for (MoverType type : values()) {
                if(type.name().equalsIgnoreCase(type1)) {
                    return type;
                }
            }

            return MoverType.Translation;
        }

        public boolean isTranslation() {
            return this.equals(Translation);
        }

        public boolean isRotation() {
            return this.equals(Rotation);
        }
    }
}
