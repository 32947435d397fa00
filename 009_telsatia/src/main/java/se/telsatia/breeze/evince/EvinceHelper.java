/*
 * Launches the external Evince program as a separate process, and converts a file into a raw file
 * through the Evince scripting API. Each public start method turns an analysis, measurements or
 * files into one parameter string such as -file="path or -files="a;b, with double quotes stripped
 * from every value. The private startEvince(String) then finds the executable for the platform,
 * builds the command and starts it without waiting.
 */
package se.telsatia.breeze.evince;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdateHelper.Platform;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.EvinceScriptCommands;

/**
 * This class provide some helper methods to an open Evince or import with Evince.
 *
 */
public class EvinceHelper {

  /**
   * Start Evince with a specified Analyse case.
   *
   */
  public static void startEvince(Analyse analyse) {
    // The project path goes in as a bare argument after a space and an opening quote, with no
    // flag; startEvinceWithProject builds the same form.
    startEvince(" \"" + withoutQuotes(analyse.getProjectFile()));
  }

  /**
   * Start a list of files using Evince.
   *
   */
  public static void startEvince(List<File> files, String importTemplate) {
    // Paths are joined with semicolons after -files=. Files a and b with template t give
    // -files="a;b" -importTemplate="t, and a null template leaves the template flag out.
    StringBuilder parameterBuilder = new StringBuilder();
    parameterBuilder.append(" -files=\"");
    boolean firstDone = false;
    for (File workflow : files) {
      if (firstDone) {
        parameterBuilder.append(";");
      }
      parameterBuilder.append(withoutQuotes(workflow));
      firstDone = true;
    }
    if (importTemplate != null) {
      parameterBuilder.append("\"");
      parameterBuilder.append(" -importTemplate=\"");
      parameterBuilder.append(withoutQuotes(importTemplate));
    }
    String parameters = parameterBuilder.toString();
    startEvince(parameters);
  }

  /**
   * Start Evince with a measurement/rawFile.
   *
   */
  public static void startEvince(Object obj) {
    List<Measurement> measurements = Measurement.getMeasurement(obj);
    startEvince(measurements);
  }


  /**
   * Start Evince with a list of measurements.
   *
   */
  public static void startEvince(List<Measurement> measurements) {
    // A single measurement needs an existing raw file, or an ErrorMessageException naming it is
    // thrown, and it uses the -file form. Several measurements use -files without checking that
    // their files exist. An empty list starts nothing.
    if (measurements.size() == 1) {
      RawFile rawFile = measurements.getFirst().rawFile();
      if (rawFile == null || FileHelper.notExists(rawFile.file())) {
        throw new ErrorHandler.ErrorMessageException(
            "No raw file found for measurement: " + measurements.getFirst().getName());
      } else {
        File file = rawFile.file();
        startEvince(file);
      }
    } else if (measurements.size() > 1) {
      StringBuilder parameterBuilder = new StringBuilder();
      parameterBuilder.append(" -files=\"");
      boolean firstDone = false;
      for (Measurement measurement : measurements) {
        if (firstDone) {
          parameterBuilder.append(";");
        }
        parameterBuilder.append(withoutQuotes(measurement.rawFile().file()));
        firstDone = true;
      }
      String parameters = parameterBuilder.toString();
      startEvince(parameters);
    }
  }

  /**
   * Start Evince with a file.
   *
   */
  public static void startEvince(File file) {
    // A null file gives an empty parameter, which starts the program with no file.
    String file1 = file != null ? " -file=\"" + withoutQuotes(file.getAbsolutePath()) : "";
    startEvince(file1);
  }

  /**
   * Start Evince with a project file.
   *
   */
  public static void startEvinceWithProject(File file) {
    String file1 = file != null ? " \"" + withoutQuotes(file.getAbsolutePath()) : "";
    startEvince(file1);
  }

  /**
   * Every public start method ends here. Any failure, including a missing executable, is rethrown
   * as a RuntimeException whose message begins "Couldn't start Evince: ".
   */
  private static void startEvince(String parameter) {
    try {
      File evinceFile = findEvinceFile();
      if (evinceFile == null) {
        throw new RuntimeException(
            "Cannot find Evince, please make sure that Evince is installed on the computer and try again");
      }
      File evincePath = evinceFile.getParentFile();
      ProcessBuilder processBuilder = createProcessBuilder(evinceFile, parameter);
      // The working directory is the executable's folder because the java commands use a relative
      // class path and library path. Output and error are discarded so the child never blocks on
      // an unread pipe.
      processBuilder.directory(evincePath);
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
      processBuilder.start();

    } catch (Exception e) {
      throw new RuntimeException("Couldn't start Evince: " + e.getMessage(), e);
    }
  }

  private static ProcessBuilder createProcessBuilder(File evinceFile, String parameter)
      throws IOException {
    // On Windows the parameter string is appended to a cmd start command and parsed by cmd.
    // Elsewhere it is passed to a java launch as one argument after removeBackslash.
    final Platform platform = UpdateHelper.getPlatform();
    if (platform.equals(Platform.Windows)) {
      return new ProcessBuilder("cmd", "/C start " + evinceFile.getName() + parameter);
    } else if (platform.equals(Platform.MacOSX)) {
      return new ProcessBuilder("java", "-Djava.library.path=../MacOS", "-cp", "*",
          "se.telsatia.map.main.Evince", removeBackslash(parameter));
    } else {
      return new ProcessBuilder("java", "-cp", "*;Lib/*", "se.telsatia.map.main.Evince",
          removeBackslash(parameter));
    }
  }

  /**
   * Trims and deletes every double quote, since ProcessBuilder passes the argument without a
   * shell: -file="/x/a.raw becomes -file=/x/a.raw.
   */
  private static String removeBackslash(String parameter) {
    return parameter.trim().replace("\"", "");
  }

  /**
   * String.valueOf turns null into "null"; removing quotes keeps a value from ending the quoted
   * argument early.
   */
  private static String withoutQuotes(Object value) {
    return String.valueOf(value).replace("\"", "");
  }

  public static boolean isEvinceAvailable() {
    return findEvinceFile() != null;
  }

  /**
   * Windows looks under the ProgramFiles folder and then the start directory, and macOS checks one
   * fixed application bundle. Any other platform gets null, so isEvinceAvailable is false there.
   */
  private static File findEvinceFile() {
    final Platform platform = UpdateHelper.getPlatform();
    if (platform.equals(Platform.Windows)) {
      File evinceFile = new File(System.getenv("ProgramFiles") + "/Telsatia/Evince", "Evince.exe");
      if (evinceFile.exists()) {
        return evinceFile;
      }
      // Fall back to the application's start directory
      evinceFile = new File(IniManager.getStartDir(), "Evince.exe");
      if (evinceFile.exists()) {
        return evinceFile;
      }
    } else if (platform.equals(Platform.MacOSX)) {
      File evinceFile = new File("/Applications", "Evince.app/Contents/Java/Evince.jar");
      if (evinceFile.exists()) {
        return evinceFile;
      }
    }

    return null;
  }

  /**
   * Loads the file with multilayer forced, then saves its original matrix to targetFile in "raw"
   * format, with a datatype taken from the loaded source.
   */
  public static void importUsingEvince(
      BreezeProgressManager breezeProgressManager, File importFile, File targetFile) {
    Properties importProperties = new Properties();
    importProperties.put("forcemultilayer", "true");

    DataSet dataSet = (DataSet) EvinceScriptCommands.load(
        breezeProgressManager,
        importFile.getAbsolutePath(),
        importProperties);
    AbstractDataMatrix originalMatrix = dataSet.getOriginalMatrix();

    Properties saveProperties = new Properties();
    saveProperties.put("datatype", getDataType(dataSet.getCase().getDataSource()));
    originalMatrix.save(
        breezeProgressManager,
        targetFile.getAbsolutePath(),
        "raw",
        saveProperties);

  }

  private static String getDataType(AbstractDataSource dataSource) {
    if (dataSource != null) {
      // The source's data type indexes the description table and the entry is lowercased; without
      // a source the type is "float".
      return DataTypeInterface.TYPE_DESCR[dataSource.getDataType()].toLowerCase();
    }
    return "float";
  }

  public static void main(String[] args) {
    // Calls the private launcher directly with a fixed sample path as the parameter.
    EvinceHelper.startEvince(" -file=C:\\Telsatia\\Evince\\MAP\\samples\\imports-85.txt");
  }

}
