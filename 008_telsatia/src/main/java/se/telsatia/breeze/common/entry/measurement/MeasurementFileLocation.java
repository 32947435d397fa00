/*
 * Maps a measurement to the files it uses inside its folder, with one nested implementation per
 * file kind. Every path is built from the measurement's folder and base name plus a kind-specific
 * prefix or suffix. Only Image probes the file system, to choose among existing image files. Most
 * kinds also offer a header method for the matching .hdr file. That method is reachable only
 * through the concrete class, because the interface declares only file.
 */
package se.telsatia.breeze.common.entry.measurement;

import java.io.File;

import se.telsatia.breeze.entry.measurement.Measurement;

public interface MeasurementFileLocation {

    /**
     * Returns the main file for the measurement. Among the implementations here, only Image checks
     * whether files exist before answering.
     */
    File file(Measurement measurement);

    class Raw implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            // Only this kind uses the measurement's own extension: base name m1 with extension raw
            // gives m1.raw, while header gives m1.hdr whatever the extension.
            return new File(measurement.getFolder(), measurement.getBaseName() + "." + measurement.getBaseExt());
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".hdr");
        }
    }

    class Image implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            File folder = measurement.getFolder();
            String baseName = measurement.getBaseName();

            // Tries the _raw.png name first, so with both m1_raw.png and m1.png present,
            // m1_raw.png is returned.
            File image = new File(folder, baseName + "_raw.png");
            if (image.exists()) return image;

            image = new File(folder, baseName + ".png");
            if (image.exists()) return image;

            // Falls back to the jpg file when no png file exists.
            return new File(folder, baseName + ".jpg");
        }

        /**
         * png and jpg return fixed names without checking existence, unlike file.
         */
        public final File png(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".png");
        }

        public final File jpg(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".jpg");
        }
    }

    class Prediction implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            // Prediction data always ends in .raw, independent of the measurement's own extension.
            return new File(measurement.getFolder(), measurement.getBaseName() + "_prediction.raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + "_prediction.hdr");
        }
    }

    class DarkRef implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            // Dark and white references use a prefix rather than only a suffix. Base name m1 gives
            // darkref_m1.raw here, darkref_m1_after.raw for DarkRefAfter, darkref_m1_wr.raw for
            // DarkRefWr and whiteref_m1.raw for WhiteRef.
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + ".raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + ".hdr");
        }
    }

    class DarkRefAfter implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + "_after.raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + "_after.hdr");
        }
    }

    class DarkRefWr implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + "_wr.raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + "_wr.hdr");
        }
    }

    class WhiteRef implements MeasurementFileLocation {
        public final File file(Measurement measurement) {
            return new File(measurement.getFolder(), "whiteref_" + measurement.getBaseName() + ".raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "whiteref_" + measurement.getBaseName() + ".hdr");
        }
    }
}
