/*
 * Maps raw information keys to FormatText objects, each giving a display name and turning a raw
 * string value into display text. InformationEntry looks up a format per key through get, replaces
 * the key with the format's name when that is non-null, and shows the result of format. Several
 * formats hold the InformationEntry and read its entry field at format time. They take band names,
 * units or the creator from a Measurement or a connected Camera instead of the raw value. Keys
 * with no registered format get a FormatUnknown whose name is derived from the key.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;

public class InformationFormat {
    /**
     * Lookups are exact string matches, so a key such as "Serial no" must match including its
     * space.
     */
    private final HashMap<String, FormatText> formatByKey = new HashMap<>();
    public InformationFormat(InformationEntry ie) {
        // A null name keeps the raw key as the row label (as for Height, Frames, Length), and a
        // null or empty unit adds no suffix. Some labels repeat, for example "Original file" for
        // OrigFile, WhiteOrigFile and DarkOrigFile, so those rows are told apart only by where
        // they sit in the list.
        formatByKey.put("DoE", new FormatText("Group", ""));
        formatByKey.put("CreatedBy", new CreatedByText(ie, "Created by"));
        formatByKey.put("CreatedDate", new FormatText("Created date", null));
        formatByKey.put("ModifiedDate", new FormatText("Modified date", null));
        // FormatUnit entries work out their unit at format time from the displayed entry, not from
        // this table.
        formatByKey.put("FieldOfView", new FormatUnit(ie, "Field of view", "%s"));
        formatByKey.put("DroppedFrames", new FormatText("Dropped", "frames"));
        formatByKey.put("Length", new FormatUnit(ie, "%s"));
        formatByKey.put("Position", new FormatUnit(ie, "%s"));
        formatByKey.put("Height", new FormatText("mm"));
        formatByKey.put("CameraHeight", new FormatText("Height", "pixels"));
        formatByKey.put("Resolution", new FormatUnit(ie, "%s/pixels"));
        formatByKey.put("Speed", new FormatUnit(ie, "%s/sec"));
        formatByKey.put("FrameRate", new FormatFrameRate());
        formatByKey.put("Frames", new FormatText("frames"));
        formatByKey.put("PixelsPerLine", new FormatText("Pixels per line", "pixels"));
        formatByKey.put("Temperature", new FormatDegree("Temperature"));
        formatByKey.put("IntegrationTime", new FormatText("Integration time", "µs"));
        formatByKey.put("Type", new FormatText("Type", ""));
        formatByKey.put("Serial no", new FormatText("Serial Number", ""));
        formatByKey.put("MeasurementId", new FormatText("Measurement Id", null));
        formatByKey.put("Time", new FormatTime("Time"));
        formatByKey.put("Wavelength", new FormatSpectralBands(ie, "Spectral bands", "bands"));
        formatByKey.put("DualCameraMode", new FormatTextLabel("Dual camera mode"));
        formatByKey.put("MultiCameraMode", new FormatTextLabel("Multi camera mode"));
        formatByKey.put("ReflectanceTargetValue", new FormatText("Reflectance target average", ""));
        formatByKey.put("ReflectanceTarget", new FormatText("Reflectance target", ""));
        formatByKey.put("SampleMover", new FormatText("Name", ""));
        formatByKey.put("SampleMoverType", new FormatTextLabel("Type"));
        formatByKey.put("FileSize", new FormatText("File size", ""));
        formatByKey.put("OrigFile", new FormatText("Original file", ""));
        formatByKey.put("Version", new FormatText("Breeze version", ""));
        formatByKey.put("RealignMethod", new FormatTextLabel("Realign method"));
        formatByKey.put("DetectorJumpAdjustment", new FormatTextLabel("Detector jump adjustment"));

        formatByKey.put("RgbBands", new FormatBands(ie, "Rgb bands"));
        formatByKey.put("HistogramRange", new FormatMinMaxBands("Histogram range"));
        formatByKey.put("ConvertedTo", new FormatMinMaxBands("Converted to"));
        formatByKey.put("DarkReferenceValidTime", new FormatSeconds("Dark reference valid"));
        formatByKey.put("WhiteReferenceValidTime", new FormatSeconds("White reference valid"));
        formatByKey.put("SystemTime", new FormatSystemTime("System Time"));
        formatByKey.put("WhiteOrigFile", new FormatText("Original file", ""));
        formatByKey.put("WhiteDate", new FormatTime("Date"));
        formatByKey.put("WhiteIntegrationTime", new FormatText("Integration time", "µs"));
        formatByKey.put("WhiteTemperature", new FormatDegree("Temperature"));
        formatByKey.put("DarkOrigFile", new FormatText("Original file", ""));
        formatByKey.put("DarkDate", new FormatTime("Date"));
        formatByKey.put("DarkIntegrationTime", new FormatText("Integration time", "µs"));
        formatByKey.put("DarkTemperature", new FormatDegree("Temperature"));
        formatByKey.put("DarkRefAfter", new FormatText("After measurement", ""));
        formatByKey.put("ProjectId", new FormatNone("Project Id"));

        formatByKey.put("UpperLeftCoordinate", new FormatText("Upper Left Coordinate", ""));
        formatByKey.put("SpatialReference", new FormatText("Spatial reference", ""));
        formatByKey.put("MapResolution", new FormatText("Resolution", ""));
        formatByKey.put("Datum", new FormatText("Reference system", ""));

        // Adds one FormatGroup per InformationGroup constant under the key "_Group#" plus the
        // constant name, so a list row with that key renders as a group heading.
        Arrays.stream(InformationGroups.InformationGroup.values())
                .forEach(g -> formatByKey.put("_Group#" + g.name(), new FormatGroup(g)));
    }

    /**
     * A miss builds a new FormatUnknown each time, so callers never get null.
     */
    public FormatText get(String key) {
        var format = formatByKey.get(key);
        if (format != null)
            return format;
        return new FormatUnknown(StringHelper.formatLabel(key));
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Setter
    @Getter
    public static class FormatText {
        private String name, unit;

        /**
         * Unit-only format: the name stays null, so the row keeps its raw key.
         */
        public FormatText(String unit) {
            this(null, unit);
        }

        /**
         * Plain numbers are rewritten by NiceDataFormat and the unit is appended. For example,
         * "12" under Height becomes the NiceDataFormat text followed by " mm". Strings in
         * scientific notation keep their original text.
         */
        public String format(String value) {
            if (NiceDataFormat.isNumber(value) && !NiceDataFormat.isNumberScientific(value))
                value = NiceDataFormat.toString(NiceDataFormat.toNumber(value), 12, false);

            // Reads the unit through getUnit() rather than the field so that FormatUnit's override
            // takes effect.
            var unit = getUnit();
            if (StringUtils.isNotEmpty(unit))
                value += " " + unit;

            return value;
        }
    }

    public static class CreatedByText extends FormatText {

        private final InformationEntry ie;

        public CreatedByText(InformationEntry ie, String name) {
            super(name, "");
            this.ie = ie;
        }

        @Override
        public String format(String value) {
            // For a Measurement the value passed in is ignored and the creator id is read from the
            // measurement's entry data.
            if (ie.entry instanceof Measurement m) {
                var userId = m.getEntryData().getCreatedBy();
                var user = BreezeUserManager.getInstance().findUser(userId);
                if (user != null)
                    return user.toString();
                // Falls back to the raw user id when the user manager does not know it.
                return userId;
            }

            return StringHelper.formatLabel(value);
        }
    }

    public static class FormatUnit extends FormatText {
        private final InformationEntry ie;
        /**
         * A String.format pattern with one %s for the sample mover unit; "%s/sec" with unit "mm"
         * gives "mm/sec".
         */
        private final String unitFormat;

        public FormatUnit(InformationEntry ie, String unitFormat) {
            this(ie, null, unitFormat);
        }

        public FormatUnit(InformationEntry ie, String name, String unitFormat) {
            // The registry's sample mover unit is captured once, here; it is used only when the
            // displayed entry is not a Measurement.
            super(name, HardwareRegistry.getInstance().getSampleMoverUnit());
            this.ie = ie;
            this.unitFormat = unitFormat;
        }

        @Override
        public String getUnit() {
            // A Measurement uses the unit of its own sample mover type, so a measurement recorded
            // with another mover still shows its own unit.
            if (ie.entry instanceof Measurement m) {
                var type = m.getSampleMoverType();
                return String.format(unitFormat, type.getUnit());
            }

            return String.format(unitFormat, super.getUnit());
        }
    }

    public static class FormatGroup extends FormatText {

        public FormatGroup(InformationGroups.InformationGroup group) {
            // The name is the group's toString. InformationEntry detects this type with instanceof
            // to blank the separator and start indenting later rows.
            super(group.toString(), "");
        }
    }

    public static class FormatDegree extends FormatText {
        public FormatDegree(String name) {
            super(name, "°C");
        }

        @Override
        public String format(String value) {
            if (NiceDataFormat.isNumber(value) && !NiceDataFormat.isNumberScientific(value)) {
                var num = NiceDataFormat.toNumber(value);
                // Plain numbers below -10 are shown in Kelvin via celsiusToKelvin; -10 and above,
                // and non-numeric or scientific strings, fall through to super, which appends
                // "°C".
                if (num < -10) {
                    value = NiceDataFormat.toString(RtDataFormat.celsiusToKelvin(num)) + " K";
                    return value;
                }
            }

            return super.format(value);
        }
    }
    public static class FormatSpectralBands extends FormatText {

        private final InformationEntry ie;

        public FormatSpectralBands(InformationEntry ie, String name, String unit) {
            super(name, unit);
            this.ie = ie;
        }

        @Override
        public String format(String value) {
            // super applies number formatting and " bands" first; the band range in parentheses is
            // added only when a raw file or a connected camera is available.
            value = super.format(value);
            if (ie.entry instanceof Measurement m) {
                var rawFile = m.rawFile();
                if (rawFile != null) {
                    value += " (" + rawFile.header().bandNames().getFormatedRange() + ")";
                }
            }else if (ie.entry instanceof Camera c && c.isConnected())
                value += " (" + c.getBandNames().getFormatedRange() + ")";

            return value;
        }
    }

    public static class FormatBands extends FormatText {

        private final InformationEntry ie;

        public FormatBands(InformationEntry ie, String name) {
            super(name, "");
            this.ie = ie;
        }

        @Override
        public String format(String value) {
            // Expects three semicolon-separated band indices in R;G;B order; any other count is
            // shown through formatLabel.
            var args = value.split(";");
            if (args.length == 3) {
                if (ie.entry instanceof Measurement m) {
                    var rawFile = m.rawFile();
                    // A Measurement without a raw file falls through to the plain comma-joined
                    // form.
                    if (rawFile != null)
                        return format(args, rawFile.header().bandNames());
                } else if (ie.entry instanceof Camera c && c.isConnected())
                    return format(args, c.getBandNames());

                // "10;20;30" becomes "10, 20, 30" when no band names are available.
                return args[0] + ", "
                        + args[1] + ", "
                        + args[2];
            }

            return StringHelper.formatLabel(value);
        }

        private static String format(String[] args, BandNames bandNames) {
            // The " nm" suffix is added to each channel only when the band names are in
            // nanometres.
            var unit = bandNames.isNm()? " nm" : "";
            return "R = " + bandNames.getFormated(RtDataFormat.toNumberInt(args[0])) + unit + ", "
                    + "G = " + bandNames.getFormated(RtDataFormat.toNumberInt(args[1])) + unit + ", "
                    + "B = " + bandNames.getFormated(RtDataFormat.toNumberInt(args[2])) + unit;
        }
    }
    private static class FormatFrameRate extends FormatText {
        public FormatFrameRate() {
            super("Frame rate", "");
        }

        @Override
        public String format(String value) {
            // The value is parsed as a frame rate, and the frame period from FrameRate is appended
            // in µs.
            var f = new FrameRate(RtDataFormat.toNumberFloat(value));
            return f.toString() + " (" + RtDataFormat.toString(f.framePeriodFloat()) + " µs)";
        }
    }

    /**
     * Not a FormatText and not in the key table; it builds "E: ..., N: ..." from the doubles with
     * Java's default double text, so (500000.0, 6400000.5) gives "E: 500000.0, N: 6400000.5".
     */
    public static class FormatCoordinate {
        private final double easting;
        private final double northing;

        public FormatCoordinate(double easting, double northing) {
            this.easting = easting;
            this.northing = northing;
        }

        public String format() {
            return "E: " + easting + ", N: " + northing;
        }
    }

    public static class FormatMapResolution {
        /**
         * Up to six decimals with trailing zeros dropped. Locale.ROOT keeps '.' as the decimal
         * separator whatever the default locale is.
         */
        private static final DecimalFormat RESOLUTION_FORMAT = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.ROOT));

        private final double resX;
        private final double resY;
        private final String unit;

        public FormatMapResolution(double resX, double resY, String unit) {
            this.resX = resX;
            this.resY = resY;
            this.unit = unit;
        }

        public String format() {
            // (0.5, 0.25, "m") gives "0.5 x 0.25 m"; with an empty or null unit no suffix is
            // added.
            String value = RESOLUTION_FORMAT.format(resX) + " x " + RESOLUTION_FORMAT.format(resY);
            if (StringUtils.isNotEmpty(unit)) {
                value += " " + unit;
            }
            return value;
        }
    }

    public static class FormatMinMaxBands extends FormatText {

        public FormatMinMaxBands(String name) {
            super(name, "");
        }

        @Override
        public String format(String value) {
            // Six semicolon-separated parts become three min-max pairs: "0;100;5;50;1;9" gives
            // "0-100, 5-50, 1-9".
            var args = value.split(";");
            if (args.length == 6)
                return args[0] + "-" + args[1] + ", "
                        + args[2] + "-" + args[3] + ", "
                        + args[4] + "-" + args[5];

            return StringHelper.formatLabel(value);
        }
    }

    public static class FormatNone extends FormatText {
        public FormatNone(String name) {
            super(name, null);
        }

        @Override
        public String format(String value) {
            // Returns the value exactly as given, skipping FormatText's number rewriting, so a
            // numeric id keeps its digits as written.
            return value;
        }
    }
    public static class FormatTextLabel extends FormatText {
        public FormatTextLabel(String name) {
            super(name, "");
        }

        @Override
        public String format(String value) {
            // Ignores the unit and only passes the value through formatLabel.
            return StringHelper.formatLabel(value);
        }
    }

    public static class FormatTime extends FormatText {
        /**
         * Both formats use the default time zone, so parsing and formatting cancel out and only
         * the layout of the digits changes.
         */
        private final SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        private final SimpleDateFormat viewformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public FormatTime(String name) {
            super(name, "");
        }

        @Override
        public String format(String value) {
            // Only strings of exactly 14 digits are reformatted; anything else, or a parse failure
            // (logged at debug level), comes back unchanged.
            if (value.matches("\\d{14}")) {
                try {
                    return viewformat.format(inFormat.parse(value));
                } catch (ParseException e) {
                    Logg.debug("Cannot parse date: " + value);
                }
            }

            return value;
        }
    }

    private static class FormatSeconds extends FormatText {
        public FormatSeconds(String name) {
            super(name, "");
        }

        @Override
        public String format(String value) {
            // The number of seconds is shown in the compact form produced by Time.Seconds.
            var seconds = RtDataFormat.toNumberInt(value);
            if (Double.isNaN(seconds))
                return "N/A";

            return new Time.Seconds(seconds).toCompactNiceString();
        }
    }
    private static class FormatSystemTime extends FormatText {

        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public FormatSystemTime(String name) {
            super(name, "");
        }

        @Override
        public String format(String value) {
            try {
                // The value is read as a long NanoTime and shown as a local timestamp; a
                // non-integer or out-of-range string gives "N/A".
                var nanotime = new BufferedTcpStream.NanoTime(Long.parseLong(value));
                return sdf.format(nanotime.toTimestamp());
            }catch (NumberFormatException e) {
                return "N/A";
            }
        }
    }

    public static class FormatUnknown extends FormatText {
        public FormatUnknown(String name) {
            // The label is built from the raw key by formatLabel, and the unit is null, so unknown
            // keys get a readable name and no suffix.
            super(name, null);
        }

        @Override
        public String format(String value) {
            // Numbers are detected with RtDataFormat but rewritten with NiceDataFormat's default
            // form; unlike FormatText, scientific strings are not excluded. Non-numbers are
            // returned unchanged.
            return RtDataFormat.isNumber(value)?
                    NiceDataFormat.toString(NiceDataFormat.toNumber(value))
                    : value;
        }
    }
}
