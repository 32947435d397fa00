/*
 * Launches the external Evince application as a separate process, and converts data through its
 * script commands. Each public startEvince overload turns its input into one argument string of
 * flags such as -file= or -files=, each followed by an opening double quote. The input is an
 * analysis project, a list of files or measurements. The private string overload then finds the
 * installation, builds the command for the current platform and starts the process without waiting
 * for it. isEvinceAvailable uses the same lookup. importUsingEvince loads a file through the
 * script commands and saves it again in raw format.
 */
package se.telsatia.breeze.evince;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class EvinceHelper {

    public static void startEvince(Analyse analyse) {
        // The project path is passed without a flag, after a space and an opening quote that the
        // later quote handling consumes.
        startEvince(" \"" + analyse.getProjectFile());
    }

    public static void startEvince(List<File> files, String importTemplate) {

        StringBuilder cmd = new StringBuilder();
        // Builds one semicolon-separated quoted value, for example files a and b give
        // -files="a;b.
        cmd.append(" -files=\"");
        boolean addSemicolon = false;

        for (File file : files) {
            if (addSemicolon) {
                cmd.append(";");
            }
            cmd.append(file);
            addSemicolon = true;
        }

        // With a template, the files value is closed with a quote and an -importTemplate flag
        // follows, so on Windows splitArguments yields two arguments.
        if (importTemplate != null) {
            cmd.append("\"");
            cmd.append(" -importTemplate=\"").append(importTemplate);
        }
        startEvince(cmd.toString());
    }

    public static void startEvince(Object data) {
        // Resolves the measurements behind the given object and reuses the measurement-list
        // launch.
        startEvince(Measurement.getMeasurement(data));
    }

    public static void startEvince(List<Measurement> measurementList) {
        // A single measurement opens its raw file with -file and must have an existing raw file,
        // otherwise an ErrorMessageException is thrown. Several measurements are joined under
        // -files without that existence check. An empty list starts nothing.
        if (measurementList.size() == 1) {
            RawFile rawFile = measurementList.getFirst().rawFile();
            if (rawFile == null || FileHelper.notExists(rawFile.file())) {
                throw new ErrorHandler.ErrorMessageException("No raw file found for measurement: " + measurementList.getFirst().getName());
            }
            startEvince(rawFile.file());
        } else if (measurementList.size() > 1) {
            StringBuilder cmd = new StringBuilder();
            cmd.append(" -files=\"");
            boolean addSemicolon = false;

            for (Measurement measurement : measurementList) {
                if (addSemicolon) {
                    cmd.append(";");
                }
                cmd.append(measurement.rawFile().file());
                addSemicolon = true;
            }
            startEvince(cmd.toString());
        }
    }

    public static void startEvince(File file) {
        // A null file launches Evince with no arguments.
        startEvince(file != null ? " -file=\"" + file.getAbsolutePath() : "");
    }

    public static void startEvinceWithProject(File file) {
        // Like the file launch but without the -file flag, so the path is passed as a bare
        // argument.
        startEvince(file != null ? " \"" + file.getAbsolutePath() : "");
    }

    private static void startEvince(String arg) {

        // The not-found RuntimeException is thrown inside the try, so it reaches the caller
        // wrapped with the Couldn't start Evince prefix, like any failure from starting the
        // process.
        try {
            File evinceFile = findEvinceFile();
            if (evinceFile == null) {
                throw new RuntimeException("Cannot find Evince, please make sure that Evince is installed on the computer and try again");
            }
            File dir = evinceFile.getParentFile();
            ProcessBuilder builder = createProcessBuilder(evinceFile, arg);
            // Runs from the installation folder, so the relative ../MacOS path and * classpath
            // entries in the java commands resolve against it.
            builder.directory(dir);
            // Output and errors are discarded and start() is not waited on, so the child never
            // blocks on an unread pipe.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            builder.start();
        } catch (Exception e) {
            throw new RuntimeException("Couldn't start Evince: " + e.getMessage(), e);
        }

    }

    private static ProcessBuilder createProcessBuilder(File file, String arg) throws IOException {
        UpdateHelper.Platform platformType = UpdateHelper.getPlatform();
        // On Windows the executable gets separate arguments from splitArguments. Elsewhere the
        // whole string goes to java as one argument, trimmed and without quotes: " -file=\"/data/a
        // b.raw" becomes -file=/data/a b.raw.
        if (platformType.equals(UpdateHelper.Platform.Windows)) {
            List<String> command = new ArrayList<>();
            command.add(file.getAbsolutePath());
            command.addAll(splitArguments(arg));
            return new ProcessBuilder(command);
        } else if (platformType.equals(UpdateHelper.Platform.MacOSX)) {
            return new ProcessBuilder(
                    "java",
                    "-Djava.library.path=../MacOS",
                    "-cp", "*", "se.telsatia.map.main.Evince",
                    removeBackslash(arg));
        } else {
            return new ProcessBuilder(
                    "java",
                    "-cp", "*;Lib/*",
                    "se.telsatia.map.main.Evince",
                    removeBackslash(arg));
        }
    }

    private static String removeBackslash(String arg) {
        // Trims and drops every double quote character; backslashes stay.
        return arg.trim().replace("\"", "");
    }

    /**
     * Splits on whitespace outside double quotes and drops the quote characters. ' -files="C:\a
     * b.raw" -importTemplate="t"' gives -files=C:\a b.raw and -importTemplate=t. A quote marks a
     * token even when empty, so "" yields an empty argument. An unclosed quote keeps the rest of
     * the string in one token.
     */
    private static List<String> splitArguments(String arg) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (char c : arg.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                hasToken = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasToken) {
                    args.add(current.toString());
                    current.setLength(0);
                    hasToken = false;
                }
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            args.add(current.toString());
        }
        return args;
    }

    public static boolean isEvinceAvailable() {
        return findEvinceFile() != null;
    }

    private static File findEvinceFile() {
        UpdateHelper.Platform platform = UpdateHelper.getPlatform();
        if (platform.equals(UpdateHelper.Platform.Windows)) {

            // Tried first under the Program Files folder from the environment, then in the
            // application's start directory.
            File winEvince = new File(System.getenv("ProgramFiles") + "/Telsatia/Evince", "Evince.exe");
            if (winEvince.exists()) {
                return winEvince;
            }

            winEvince = new File(IniManager.getStartDir(), "Evince.exe");
            if (winEvince.exists()) {
                return winEvince;
            }

        } else if (platform.equals(UpdateHelper.Platform.MacOSX)) {
            // On macOS the jar inside the app bundle is returned and later run via java. Other
            // platforms find nothing and get null.
            File macJarFile = new File("/Applications", "Evince.app/Contents/Java/Evince.jar");
            if (macJarFile.exists()) {
                return macJarFile;
            }
        }

        return null;
    }

    public static void importUsingEvince(BreezeProgressManager progressMgr, File srcFile, File destFile) {

        Properties props = new Properties();
        props.put("forcemultilayer", "true");

        // The loaded result is cast to DataSet, so a load returning any other type fails with
        // ClassCastException.
        DataSet set = (DataSet) EvinceScriptCommands.load(progressMgr, srcFile.getAbsolutePath(), props);

        // Detect format and setup default export settings
        AbstractDataMatrix matrix = set.getOriginalMatrix();
        Properties exportProps = new Properties();
        AbstractDataSource ds = set.getCase().getDataSource();
        if (ds != null) {
            // The datatype is the lower-cased TYPE_DESCR entry at the data source's type index;
            // without a data source none is set.
            exportProps.put("datatype", DataTypeInterface.TYPE_DESCR[ds.getDataType()].toLowerCase());
        }

        // Creates missing destination folders, then saves the original matrix in raw format.
        destFile.getParentFile().mkdirs();
        matrix.save(progressMgr, destFile.getAbsolutePath(), "raw", exportProps);

    }

    public static void main(String[] args) {
        // Starts Evince with a fixed sample file argument.
        startEvince(" -file=C:\\Telsatia\\Evince\\MAP\\samples\\imports-85.txt");
    }

}
