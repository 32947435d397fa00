/*
 * Maps a measurement to the files that belong to it on disk, all placed in the measurement's
 * folder and named from its base name. Each nested class stands for one kind of file: the raw
 * cube, a display image, a prediction, a dark reference or a white reference. Most of them also
 * give the path of the matching ".hdr" header. Only Image looks at the disk; the others build a
 * path whether or not the file exists.
 */
package se.telsatia.breeze.common.entry.measurement;

import java.io.File;

import se.telsatia.breeze.entry.measurement.Measurement;

public interface MeasurementFileLocation {
    File file(Measurement measurement);

    class Raw implements MeasurementFileLocation {
        @Override
        public final File file(Measurement measurement) {
            // Only the raw cube keeps the measurement's own extension; its header below is always
            // "<base>.hdr".
            return new File(measurement.getFolder(), measurement.getBaseName() + "." + measurement.getBaseExt());
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".hdr");
        }
    }

    class Image implements MeasurementFileLocation {
        @Override
        public final File file(Measurement measurement) {
            File parent = measurement.getFolder();
            String baseName = measurement.getBaseName();
            // Tries candidates in a fixed order: "_raw.png", then ".png", then ".jpg". For base
            // name "scan1" it returns "scan1_raw.png" if that exists, otherwise "scan1.png" if
            // that exists, otherwise "scan1.jpg".
            File rawPngFile = new File(parent, baseName + "_raw.png");
            if (rawPngFile.exists()) {
                return rawPngFile;
            }
            File pngFile = new File(parent, baseName + ".png");
            if (pngFile.exists()) {
                return pngFile;
            }
            // The ".jpg" path is returned without an existence check, so callers can get a file
            // that is not there.
            return new File(parent, baseName + ".jpg");
        }

        /**
         * Unlike file, png and jpg always return their fixed name, even when the other image
         * format is present.
         */
        public final File png(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".png");
        }

        public final File jpg(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + ".jpg");
        }
    }

    class Prediction implements MeasurementFileLocation {

        @Override
        public final File file(Measurement measurement) {
            // Prediction files add a "_prediction" suffix to the base name, while the dark and
            // white references below add a prefix instead.
            return new File(measurement.getFolder(), measurement.getBaseName() + "_prediction.raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), measurement.getBaseName() + "_prediction.hdr");
        }
    }

    class DarkRef implements MeasurementFileLocation {

        @Override
        public final File file(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + ".raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "darkref_" + measurement.getBaseName() + ".hdr");
        }
    }

    class WhiteRef implements MeasurementFileLocation {

        @Override
        public final File file(Measurement measurement) {
            return new File(measurement.getFolder(), "whiteref_" + measurement.getBaseName() + ".raw");
        }

        public final File header(Measurement measurement) {
            return new File(measurement.getFolder(), "whiteref_" + measurement.getBaseName() + ".hdr");
        }
    }
}
