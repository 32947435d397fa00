/*
 * Describes a raw spectral image stored as a data file plus a separate header file, and how
 * frames, header bytes, data format and bad-pixel lists are obtained from it. Implementations
 * supply the header, raw header bytes, frames and data file; the default methods derive folder,
 * path, existence and deletion from those two files. Data format and bad pixels are read first
 * from a HySpex header when the file is one, with any failure there swallowed and replaced by the
 * header description or an empty default.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.map.common.error.Logg;

public interface RawFile {

    enum ImageOption{
        RAW,
        BGSUB,
        RE,
        RAW_BP,
        HSNR_RAW,
        HSNR_RE,
        HSNR_RAW_BP,
        UNKNOWN;

        /**
         * Strips a leading "HYSPEX_" (seven characters) and then matches option names
         * case-insensitively, so "HYSPEX_raw_bp" gives RAW_BP; anything unmatched, including an
         * empty string, gives UNKNOWN.
         */
        public static ImageOption parse(String raw){
            if (raw.startsWith("HYSPEX_"))
                raw = raw.substring(7);
            for (ImageOption option : values()){
                if (option.name().equalsIgnoreCase(raw))
                    return option;
            }
            return Default();
        }

        /**
         * Only RAW qualifies, plus UNKNOWN when the flag is true; every other option, RAW_BP
         * included, returns false.
         */
        public boolean isApplyBp(boolean UNKNOWN_IS_YES){
            return equals(RAW) ||
                    (UNKNOWN_IS_YES && equals(UNKNOWN));
        }

        public static ImageOption Default(){
            return UNKNOWN;
        }
    }

    RawHeader header();
    ByteBuffer readRawHeader();
    List<RawFrame> readFrames();
    File file();

    default File folder() {
        return file().getParentFile();
    }

    static boolean hasFrames(RawFile rawFile){
        // Only a CachedRawFile can report that it has no frames; every other implementation is
        // assumed to have them.
        if (rawFile instanceof CachedRawFile){
            return ((CachedRawFile)rawFile).hasFrames();
        }
        return true;
    }

    default boolean isEmpty(){
        return false;
    }

    default boolean exits(){
        return FileHelper.exists(file()) &&
                FileHelper.exists(header().file());
    }

    default Path path(){
        return file().toPath();
    }

    /**
     * Tries the HySpex header first, then the description data in the header, and returns None
     * when neither gives a format.
     */
    default RtFramePredictor.ReferenceConvertTo getDataFormat(){
        if (HySpexHeader.isHySpexFile(file())) {
            try {
                HySpexHeader hsHeader = new HySpexHeader(file());
                return hsHeader.getDataFormat();
            } catch (Exception e) {
            }
        }

        RawHeader.DescriptionData desc = header().getDescriptionData();
        if (desc != null &&
                desc.dataFormat != null) {
            return desc.dataFormat;
        }

        return RtFramePredictor.ReferenceConvertTo.None;
    }

    default BadPixels getBadPixels(){
        return getBadPixels(file(),
                getImageOption());
    }

    static BadPixels getBadPixels(final File file,
                                  ImageOption imageOption){
        if (HySpexHeader.isHySpexFile(file)) {
            try {
                HySpexHeader hsHeader = new HySpexHeader(file);
                BadPixels badPixels = hsHeader.getBadPixels();
                RtFramePredictor.ReferenceConvertTo dataFormat = hsHeader.getDataFormat();
                // Bad pixels are applied only when the image option allows it (UNKNOWN counts as
                // yes here) and the HySpex data format is raw.
                badPixels.setApply(imageOption.isApplyBp(true) &&
                        dataFormat.isRaw());

                Logg.trace("Bad pixels for file: " + file.getAbsolutePath() +
                        ", number: " + badPixels.size() + ", apply: " + badPixels.isApply(), new Object[0]);

                return badPixels;
            } catch (Exception e) {
            }
        }
        // Reached for non-HySpex files or when reading the HySpex header fails: an empty list that
        // is never applied.
        return new BadPixels(new ArrayList<>(), false);
    }

    default ImageOption getImageOption(){
        return header().getImageOption();
    }

    /**
     * Null-tolerant wrapper: true only when both the data file and its header file exist.
     */
    static boolean exists(RawFile rawFile){
        return rawFile != null && rawFile.exits();
    }

    default void delete(){
        file().delete();
        header().file().delete();
    }
}
