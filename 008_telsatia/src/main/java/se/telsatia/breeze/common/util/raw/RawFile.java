/*
 * Describes a raw image data file paired with a header file, and builds default helpers on top of
 * file() and header(). ImageOption turns a stored option string into a constant that decides
 * whether bad pixels are applied. Data format and bad pixels come from a HySpex header when the
 * data file is recognised as one. Otherwise the data format falls back to the RawHeader and bad
 * pixels to an empty, non-applied list. Existence checks and delete act on both the data file and
 * the header file.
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

    public enum ImageOption {
        RAW,
        BGSUB,
        RE,
        RAW_BP,
        HSNR_RAW,
        HSNR_RE,
        HSNR_RAW_BP,
        UNKNOWN,
        ;

        /**
         * Drops a leading "HYSPEX_" prefix, then matches constant names ignoring case, so
         * "HYSPEX_raw_bp" gives RAW_BP. Any unmatched string gives UNKNOWN.
         */
        public static ImageOption parse(String o) {
            if (o.startsWith("HYSPEX_")) {
                o = o.substring("HYSPEX_".length());
            }
            for (ImageOption value : values()) {
                if (value.name().equalsIgnoreCase(o)) {
                    return value;
                }
            }
            return Default();
        }

        /**
         * RAW always applies bad pixels, and UNKNOWN applies them only when mayApply is true.
         * Every other option, including RAW_BP, returns false.
         */
        public boolean isApplyBp(boolean mayApply) {
            return (equals(RAW) || (mayApply && equals(UNKNOWN)));
        }

        public static ImageOption Default() {
            return UNKNOWN;
        }
    };

    public RawHeader header();

    public ByteBuffer readRawHeader();

    public List<RawFrame> readFrames();

    public File file();

    public default File folder() {
        return file().getParentFile();
    }

    public default boolean equalDimension(RawFile other) {
        return header().equalDimension(other.header());
    }

    /**
     * Only a CachedRawFile is asked; any other implementation is assumed to have frames.
     */
    public static boolean hasFrames(RawFile raw) {
        return raw instanceof CachedRawFile ? ((CachedRawFile) raw).hasFrames() : true;
    }

    public default boolean isEmpty() {
        return false;
    }

    /**
     * True only when both the data file and the header's own file exist.
     */
    public default boolean exits() {
        File data = file();
        File header = header().file();
        return FileHelper.exists(data) && FileHelper.exists(header);
    }

    public default Path path() {
        return file().toPath();
    }

    public default RtFramePredictor.ReferenceConvertTo getDataFormat() {
        if (HySpexHeader.isHySpexFile(file())) {
            try {
                HySpexHeader header = new HySpexHeader(file());
                return header.getDataFormat();
            } catch (Exception e) {
            }
        }
        RawHeader header = header();
        return header.getDataFormat();
    }

    public default BadPixels getBadPixels() {
        return getBadPixels(file(), getImageOption());
    }

    /**
     * The apply flag is set only when the option allows it (RAW or UNKNOWN, since mayApply is
     * true) and the data format is raw. A non-HySpex file, or any exception, gives an empty list
     * with apply set to false.
     */
    public static BadPixels getBadPixels(File file, ImageOption imageOption) {
        if (HySpexHeader.isHySpexFile(file)) {
            try {
                HySpexHeader header = new HySpexHeader(file);
                BadPixels bp = header.getBadPixels();
                RtFramePredictor.ReferenceConvertTo dataFormat = header.getDataFormat();
                bp.setApply(imageOption.isApplyBp(true) && dataFormat.isRaw());
                Logg.trace("Bad pixels for file: " + file.getAbsolutePath() + ", number: " + bp.size() + ", apply: "
                        + bp.isApply());
                return bp;
            } catch (Exception e) {
            }
        }
        return new BadPixels(new ArrayList<>(), false);
    }

    public default ImageOption getImageOption() {
        return header().getImageOption();
    }

    public static boolean exists(RawFile data) {
        return data != null && data.exits();
    }

    public default void delete() {
        file().delete();
        header().file().delete();
    }

}
