/*
 * Holds a length with its unit and converts between physical length, frame counts and seconds
 * using a camera's frame rate and resolution. Scale units convert by a fixed factor, sec reaches
 * frames through the frame rate, and frames reach length through the resolution. convertTo passes
 * every conversion through a frame count.
 */
package se.telsatia.breeze.common.util.type;

import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;

public class MeasurementLength {

    public enum LengthUnit {
        mm(1f), cm(10f), degree(1f), frames(1f), sec(1f);

        private final float scale;

        LengthUnit(float scale) {
            this.scale = scale;
        }


        /**
         * Scale units become a length by multiplying with getScale alone, so they need no camera
         * data.
         */
        public boolean isScale() {
            return this.equals(mm) || this.equals(cm) || this.equals(degree);
        }

        public float getScale() {
            return this.scale;
        }

        /**
         * Rotation movers accept degree, frames and sec, and every other mover type accepts all
         * units except degree.
         */
        public boolean support(RemoteSampleMoverSettings.MoverType type) {
            if (type.equals(RemoteSampleMoverSettings.MoverType.Rotation)) {
                return this.equals(degree) || this.equals(frames) || this.equals(sec);
            }
            return !this.equals(degree);
        }

        /**
         * A null mover gives every unit; otherwise only the units its type supports are kept, in
         * declaration order.
         */
        public static List<LengthUnit> values(SampleMover sampleMover) {
            List<LengthUnit> allUnits = List.of(values());

            if (sampleMover != null) {
                RemoteSampleMoverSettings.MoverType type = sampleMover.getType();
                return allUnits.stream()
                    .filter(unit -> unit.support(type))
                    .toList();
            }
            return allUnits;
        }

        /**
         * Matching on the constant name ignores case, and null or unknown text falls back to mm.
         */
        public static LengthUnit parseUnit(String unitString) {
            if (unitString != null) {
                for (LengthUnit unit : values()) {
                    if (unit.name().equalsIgnoreCase(unitString)) {
                        return unit;
                    }
                }
            }
            return mm;
        }
    }

    public float value;
    private final LengthUnit unit;

    public MeasurementLength(float mm) {
        this(mm, LengthUnit.mm);
    }

    public MeasurementLength(float length, LengthUnit unit) {
        this.value = length;
        this.unit = unit;
    }


    public FrameCount getFrameCount(Camera camera) {
        return new FrameCount((int) getFrameCountValue(camera));
    }

    public float getFrameCountValue(Camera camera) {
        return FrameCount.getFrameCount(camera, unit, value);
    }

    /**
     * For example, 2 cm gives 20, and 4 sec at 25 frames per second becomes 100 frames before
     * being multiplied by the camera resolution.
     */
    public LengthValue getLength(Camera camera) {
        if (unit.isScale()) {
            return new LengthValue(value * unit.getScale());
        } else if (unit.equals(LengthUnit.sec)) {
            return getLength(value * camera.getFrameRate().value, camera);
        }
        return getLength(value, camera);
    }

    private static LengthValue getLength(float value, Camera camera) {
        return new LengthValue(value * camera.getResolution().value);
    }


    /**
     * Only the numbers are compared, so 100 mm and 100 frames count as equal.
     */
    public boolean equals(Object obj) {
        return (obj instanceof MeasurementLength && ((MeasurementLength)obj).value == value);
    }

    /**
     * With a disconnected camera the number is kept and only the unit label changes. Otherwise the
     * source becomes a frame count first: for example, 200 frames give 8 sec at 25 frames per
     * second, and 100 mm at a resolution of 0.5.
     */
    public static MeasurementLength convertTo(MeasurementLength other, LengthUnit to, Camera camera) {
        if (camera.isConnected()) {
            float frameCountValue = other.getFrameCountValue(camera);
            if (to.equals(LengthUnit.frames)) {
                return new MeasurementLength(frameCountValue, to);
            } else if (to.isScale()) {
                return new MeasurementLength(getLength(frameCountValue, camera).value / to.getScale(), to);
            } else if (to.equals(LengthUnit.sec)) {
                return new MeasurementLength(frameCountValue / camera.getFrameRate().value, to);
            }
        }
        return new MeasurementLength(other.value, to);
    }

    public LengthUnit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return RtDataFormat.toString(value) + " " + unit.name();
    }
}
