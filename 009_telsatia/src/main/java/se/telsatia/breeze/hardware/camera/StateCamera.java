/*
 * Defines cameras that switch between capture states such as normal and white reference, and the
 * raw data kinds they produce. Each RawType maps to the measurement file it is stored in. The
 * derived kinds Focus and Sensor are stored and labelled as their base kinds, Normal and
 * DarkReference.
 */
package se.telsatia.breeze.hardware.camera;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;

public interface StateCamera extends Camera {

    enum RawType {
        Normal, Focus(Normal), WhiteReference, DarkReference, Sensor(DarkReference);
        /**
         * Defaults to the constant itself; the one-argument constructor points it at a base kind
         * instead, which is the name toString formats.
         */
        private RawType data = this;

        RawType() {
        }

        RawType(final RawType data) {
            this.data = data;
        }

        public RawType getData() {
            return data;
        }

        public RawFile getFileByState(Measurement measurement) {
            switch (this) {
                case Normal:
                case Focus:
                    return measurement.rawFile();
                case WhiteReference:
                    return measurement.whiteReference();
                case DarkReference:
                case Sensor:
                    return measurement.darkReference();
            }
            return null;
        }

        @Override
        public String toString() {
            return StringHelper.formatLabel(data.name());
        }
    }

    boolean autoChangeState();

    void changeStateToWhiteReference();

    void changeStateToNormal();

    boolean hasWhiteReference();

    /**
     * Returns false only for a normal capture on IDSCamera, RgbUsbCamera or UnispectralCamera; any
     * call with normalCapture false returns true.
     */
    static boolean showTakeReferenceInWizard(Camera camera, boolean normalCapture) {
        return !(normalCapture && (camera instanceof IDSCamera || camera instanceof RgbUsbCamera || camera instanceof UnispectralCamera));
    }
}
