package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.map.common.error.ErrorHandler;

public class MicaCommandFile {

    public Alias alias;

    public HashMap<Integer, GlobalNotFeature> globalNotFeatures = new HashMap<>();
    public List<MicaReference> references = new ArrayList<>();

    public int[] deletedChannels;
    public String fileDnColors;

    public MicaCommandFile(List<String> lineArray) {
        Lines lines = new Lines(lineArray);
        // The loop count only caps the outer scan, because the nested readers also advance the
        // shared cursor; reaching the end of input makes next() throw instead of returning.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.next();
            // Keys are matched by prefix against the raw line, so a line with leading whitespace
            // is not recognised and is skipped.
            if (line.startsWith("FILE_DN_COLORS:")) {
                fileDnColors = getValue(line);
            } else if (line.startsWith("DELETED_CHANNELS:")) {
                deletedChannels = getInts(getValue(line), ",");
            } else if (line.startsWith("NUM_ALIAS:")) {
                int number = getInt(line);
                // NUM_ALIAS must come before the not-feature and reference sections, otherwise
                // they receive a null alias and any bracketed value fails on lookup.
                alias = new Alias(lines, number);
            } else if (line.startsWith("NUM_NOT_FEATURES:")) {
                int number = getInt(line);
                globalNotFeatures = readGlobalNotFeatures(alias, lines, number);
            } else if (line.startsWith("NUM_REFERENCE_ENTRIES:")) {
                int number = getInt(line);
                references = readReferences(alias, lines, number);
            } else if (line.startsWith("END_CMDFILE:")) {
                return;
            }
        }
    }

    /**
     * Class to hold values for aliases.
     */
    private static class Alias extends HashMap<String, String> {

        public Alias(Lines lines, int number) {
            // Only ALIAS lines count toward the expected number, and a repeated key overwrites
            // without growing the map, so duplicates keep this loop reading until the input runs
            // out.
            while (this.size()<number) {
                String line = lines.next();
                if (line.startsWith("ALIAS:")) {
                    String value = getValue(line);
                    String[] strings = getStrings(value);
                    // Only the first two space-separated tokens are used; a value containing
                    // spaces is cut at its first space.
                    put(strings[0], strings[1]);
                }
            }
        }
    }

    /**
     * Read global not features (Alias file of all not features).
     *
     * @param alias accessed global alias
     * @param lines all lines
     * @param number expected number
     * @return HashMap of not features
     */
    private static HashMap<Integer, GlobalNotFeature> readGlobalNotFeatures(Alias alias, Lines lines, int number) {
        // Entries are keyed by id, so a duplicate id replaces the earlier entry and does not count
        // toward the expected number.
        HashMap notFeatures = new HashMap();
        while (notFeatures.size() < number) {
            String line = lines.next();
            if (!line.startsWith("NOT_FEATURE_ID:")) {
                continue;
            }
            GlobalNotFeature notFeature = new GlobalNotFeature(alias, lines);
            notFeatures.put(notFeature.id, notFeature);
            // Checked here so that no further line is consumed once the last entry is read.
            if (notFeatures.size() == number) {
                break;
            }
        }
        return notFeatures;
    }

    /**
     * Global not feature with its id, the specpr file and record of its
     * vector and the continuum end points.
     */
    public static class GlobalNotFeature {

        public final int id;
        public final String file;
        public final int record;
        public final double[] continuumEndpts;

        /**
         * Create global not feature.
         *
         * @param alias global alias
         * @param lines all lines for entire command file
         */
        public GlobalNotFeature(Alias alias, Lines lines) {
            // The cursor is still on the NOT_FEATURE_ID line that the caller matched, so the id
            // comes from current() rather than next().
            id = getInt(lines.current());
            // The line after the id holds the specpr file, which may be an alias key, and the
            // record number.
            String[] strings = getStrings(getValue(lines.next()));
            file = getAliasOrValue(alias, strings[0]);
            record = RtDataFormat.toNumberInt(strings[1]);
            continuumEndpts = getNumbers(alias, getValue(lines.next()));
        }
    }

    /**
     * Utility class to help with processing lines.
     */
    private class Lines {

        private final List<String> lines;
        private int position;
        private String current;

        public Lines(List<String> lines) {
            this.lines = lines;
        }

        /**
         * Get the current size of the lines.
         *
         * @return number of lines
         */
        public int size() {
            return lines.size();
        }

        /**
         * Uses position - 2 because position already points past the current line, so this is the
         * raw line just before it; comment lines are not skipped here.
         */
        private String previous() {
            int index = position - 2;
            if (index >= 0 && index < lines.size()) {
                return lines.get(index);
            } else {
                // Returns an empty string at the start of input so callers can test its prefix
                // without a null check.
                return "";
            }
        }

        private String current() {
            return current;
        }

        /**
         * Lines starting with a semicolon are comments and are skipped; the cursor moves past
         * every line it examines.
         */
        private String next() {
            while (position < lines.size()) {
                String line = lines.get(position++);
                if (line.startsWith(";")) {
                    continue;
                } else {
                    current = line;
                    return line;
                }
            }
            throw new ErrorHandler.InformationMessageException("No more lines to read");
        }

        /**
         * Skips forward, discarding lines, until one starts with the prefix; the returned line is
         * trimmed, but current() keeps the untrimmed text.
         */
        private String next(String startsWith) {
            String line = next().trim();
            while (!line.startsWith(startsWith)) {
                line = next().trim();
            }
            return line;
        }

        /**
         * Looks ahead without moving the cursor, and returns an empty string when only comment
         * lines or nothing remain.
         */
        private String peek() {
            int index = position;
            while (index < lines.size()) {
                String line = lines.get(index++);
                if (line.startsWith(";")) {
                    continue;
                } else {
                    return line;
                }
            }
            return "";
        }
    }

    private static List<MicaReference> readReferences(Alias alias, Lines lines, int number) {
        ArrayList list = new ArrayList();
        while (list.size() < number) {
            String line = lines.next();
            // References are only started from a REFERENCE_SPECPR_RECORD line, and the constructor
            // relies on that line still being current.
            if (!line.startsWith("REFERENCE_SPECPR_RECORD:")) {
                continue;
            }
            list.add(new MicaReference(alias, lines));
            if (list.size() == number) {
                break;
            }
        }
        return list;
    }

    public static class MicaReference {

        public final String file;

        public final int record;
        public final String title;

        public final String name;
        public final List<DiagnosticFeature> features = new ArrayList<>();
        public final List<NotFeature> notFeatures = new ArrayList<>();

        public double[] weightFitDepthConstains;

        public MicaReference(Alias alias, Lines lines) {
            // The title comes from the raw line right before the record line, so it must be a
            // ";...." comment placed directly above it, otherwise the title is null.
            title = getTitle(lines.previous());
            String[] strings = getStrings(getValue(lines.current()));
            file = getAliasOrValue(alias, strings[0]);
            record = RtDataFormat.toNumberInt(strings[1]);
            name = getValue(lines.next());

            // Expects two space-separated counts: diagnostic features first, then not features.
            int[] ints = getInts(getValue(lines.next()), " ");
            // Each feature reader consumes a fixed number of lines, so the counts must match the
            // file exactly or later fields are read from the wrong lines.
            for (int i = 0; i < ints[0]; i++) {
                features.add(new DiagnosticFeature(alias, lines));
            }
            for (int i = 0; i < ints[1]; i++) {
                notFeatures.add(new NotFeature(alias, lines));
            }

            weightFitDepthConstains = getNumbers(alias, getValue(lines.next()));

        }

        private String getTitle(String line) {
            if (line.startsWith(";....") && line.contains("=")) {
                // Takes everything after the first '='.
                String trim = line.split("=", 2)[1].trim();
                if (trim.startsWith("\"") && trim.endsWith("\"")) {
                    //Seems like a string literal with quotation marks. Strip of the marks.
                    return trim.substring(1, trim.length() - 1);
                } else {
                    return trim;
                }
            } else {
                return null;
            }
        }
    }

    public static class DiagnosticFeature {

        public final String type;
        public final double weight;
        public final double[] continuumEndpts;
        public final double[] continuumConstrains;
        public final double fitContraints;
        public final double[] depthContains;

        /**
         * Create diagnostic feature object based on road map from usgs. The
         * road map contains information how to read the data.
         *
         * @param alias global alias
         * @param lines all lines in the command file
         */
        public DiagnosticFeature(Alias alias, Lines lines) {
            // Any lines before FEATURE_TYPE are skipped; the following five lines are read in
            // fixed order with no key check.
            type = getValue(lines.next("FEATURE_TYPE"));
            // Weight is read as a plain number, so an alias key is not allowed here, unlike the
            // other fields.
            weight = getFloat(lines.next());
            continuumEndpts = getNumbers(alias, getValue(lines.next()));
            continuumConstrains = getNumbers(alias, getValue(lines.next()));
            fitContraints = getNumber(alias, getValue(lines.next()));
            depthContains = getNumbers(alias, getValue(lines.next()));
        }
    }

    public static class NotFeature {

        public String type;
        public final int globalId;

        public final double fitContraints;
        public final double[] relativeDepthContains;
        public final double[] absolutDepthContains;

        public NotFeature(Alias alias, Lines lines) {
            type = getValue(lines.next("FEATURE_TYPE"));
            globalId = getInt(lines.next());
            fitContraints = getNumber(alias, getValue(lines.next()));

            String line = lines.next();
            // Exactly one of the two depth arrays is set and the other stays null, which the end
            // member setup uses to pick -99 placeholders.
            if (line.startsWith("NOT_FEATURE_ABSOLUTE_DEPTH_CONSTRAINTS")) {
                //Not a relative
                relativeDepthContains = null;
                absolutDepthContains = getNumbers(alias, getValue(line));
            }else {
                relativeDepthContains = getNumbers(alias, getValue(line));
                absolutDepthContains = null;
            }
        }
    }

    /**
     * Parse the line by value associated with a key. The method will clip of
     * the key up to the first colon and trim the remaining string.
     *
     * @param line line with key that needs parsing
     * @return value associated with the key
     */
    private static String getValue(String line) {
        // Splits only at the first colon, so values may contain colons; a line without a colon
        // throws an index error.
        return line.split(":", 2)[1].trim();
    }

    /**
     * Read integer based on the value associated with the key.
     *
     * @param line line with key-value
     * @return parsed value as integer
     */
    private static int getInt(String line) {
        return RtDataFormat.toNumberInt(getValue(line));
    }

    /**
     * Read float value based on key index. The method will read a value as
     * defined in method getValue.
     *
     * @param line line with key-value
     * @return parsed value
     */
    private static double getFloat(String line) {
        return RtDataFormat.toNumber(getValue(line));
    }

    /**
     * Split the string in multiple strings based on space. Removes any empty
     * strings after splitting.
     *
     * @param line line to split
     * @return non-empty parts
     */
    private static String[] getStrings(String line) {
        return getStrings(line, " ");
    }

    /**
     * Split the string in multiple strings based on delimiter. Removes any
     * empty or whitespace-only strings after splitting.
     *
     * @param line line to split
     * @param delimiter regular expression to split on
     * @return non-empty parts
     */
    private static String[] getStrings(String line, String delimiter) {
        // The delimiter is a regular expression, and empty parts from repeated delimiters are
        // dropped, e.g. "1  2" with " " gives two parts.
        return Arrays.stream(line.split(delimiter)).filter(e -> e.trim().length() > 0).toArray(String[]::new);
    }

    /**
     * Split the line into multiple integers. The values are retrieved from the
     * delimiter value.
     *
     * @param line line to split
     * @param delimiter regular expression to split on
     * @return parsed integers
     */
    private static int[] getInts(String line, String delimiter) {
        String[] strings = getStrings(line, delimiter);
        int[] ints = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            ints[i] = RtDataFormat.toNumberInt(strings[i]);
        }
        return ints;
    }

    /**
     * Get the number for the value. A value starting with a square bracket is
     * looked up in the alias, otherwise the value is assumed to be numeric.
     *
     * @param alias global alias
     * @param line value or alias key
     * @return parsed number
     */
    private static double getNumber(Alias alias, String line) {
        return RtDataFormat.toNumber(getAliasOrValue(alias, line));
    }

    /**
     * Get an array of floats based on a line of indexes
     *
     * @param alias global alias
     * @param line line to decode
     * @return parsed values for the indexes
     */
    private static double[] getNumbers(Alias alias, String line) {
        String[] strings = getStrings(line);
        double[] f = new double[strings.length];
        for (int i = 0; i < strings.length; i++) {
            f[i] = RtDataFormat.toNumber(getAliasOrValue(alias, strings[i]));
        }
        return f;
    }

    /**
     * Get the real value for the alias. An alias key starts with a square
     * bracket. If the pattern is not recognized the value parameter is returned.
     *
     * @param alias global alias
     * @param value value or alias key
     * @return aliased value or the value itself
     */
    private static String getAliasOrValue(Alias alias, String value){
        if (value.startsWith("[")){
            // An unknown key returns null, and parsing that null as a number then fails.
            return alias.get(value);
        }else{
            return value;
        }
    }
}
