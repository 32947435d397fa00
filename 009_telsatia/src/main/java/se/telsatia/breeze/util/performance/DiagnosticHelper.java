/*
 * Places diagnostic CSV files in timestamped folders and turns them into PNG plots. formatFile
 * builds the path <folder>/<prefix>_<timestamp>/data.csv. createEvincePlots loads such a CSV,
 * builds a Scatter2D plot and a text box, then goes through each description row from index 3 on.
 * For each one it computes the average, sample standard deviation, minimum and maximum, writes
 * them into the box, and saves one PNG per variable through createSave. main runs this on a fixed
 * file and then exits.
 */
package se.telsatia.breeze.util.performance;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class DiagnosticHelper {
  /**
   * The pattern is year, month and day, then a dash, then hours, minutes and seconds, so folder
   * names sort in time order.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

  public static File getDefaultFolder() {
    return new File(System.getProperty("user.home"), "breeze-runtime-statistics");
  }

  /**
   * For example, "runs/stats.csv" becomes "runs/stats.csv_<timestamp>/data.csv".
   */
  public static File formatFile(final File diagnosticFile) {
    return formatFile(diagnosticFile.getParentFile(), diagnosticFile.getName());
  }

  public static File formatFile(final File folder, final String fileNamePrefix) {
    // Only a path is built here; no directory is created.
    final File datetimeFolder = new File(folder, fileNamePrefix + "_" + getTimestamp());
    return new File(datetimeFolder, "data.csv");
  }

  public static String getTimestamp() {
    return sdf.format(new Date());
  }

  public static void createEvincePlots(
      final ProgressManager managerStep, final File diagnosticFile) {
    Properties p = new Properties();
    p.put("autoidentify", "false");
    p.put("removezerovariance", "false");
    p.put("autoexclude", "false");
    p.put("primaryrow", "1");
    p.put("forcerowdata", "true");
    DataSet dataset =
        (DataSet)
            EvinceScriptCommands.load(
                managerStep,
                diagnosticFile.getAbsolutePath(),
                new Double[0],
                new Double[] {1d},
                p);

    AbstractDataMatrix dm = dataset.getMatrix(0);

    System.out.println("Diagnostic data has " + dm.getN() + " observations");

    // With no observations, no plot is made.
    if (dm.getN() == 0) {
      return;
    }

    // Above 2000 observations, observations 1 to 2000 are excluded before plotting. For example,
    // 2500 rows leaves 500 in the plots.
    if (dm.getN() > 2000) {
      Double[] obs = new Double[2000];
      for (int i = 0; i < obs.length; i++) {
        obs[i] = i + 1d;
      }
      dataset.exclude(managerStep, "obs", obs);
    }

    AbstractPlotLayout layout =
        (AbstractPlotLayout) EvinceScriptCommands.createPlot(managerStep, "Scatter2D", dm);

    layout.show("borders", 0d);
    layout.setColor("density");
    layout.setSize("fixed", 2d);

    // The cast goes through Object so that the value from addTextArea can be cast to
    // FloatTextWindow.
    FloatTextWindow comment = (FloatTextWindow) (Object) layout.addTextArea("Text", "free");
    comment.setBackgroundColor(Color.white);
    comment.setFontColor(Color.black);
    comment.setFont(new Font("calibri", Font.BOLD, 15));
    Properties numberProperties = new Properties();
    numberProperties.put("width", "1");
    comment.setBorder("rectangular", "black", numberProperties);

    // The parent folder name, which formatFile builds as prefix plus timestamp, becomes the first
    // line of each plot title.
    final String fileNamePrefix = diagnosticFile.getParentFile().getName();

    final Description descrip = dm.getColumnDescription();
    // Each description row from index 3 on is one variable, and the inner loops run over the N
    // observations. Rows 0 to 2 get no plot.
    for (int row = 3; row < descrip.getRows(); row++) {
      double average = 0;
      MinMax minMax = new MinMax();
      for (int col = 0; col < dm.getN(); col++) {
        double val = dm.getValue(col, row);
        average += val;
        minMax.add((float) val);
      }
      average /= dm.getN();
      double sqDiffSum = 0;
      for (int col = 0; col < dm.getN(); col++) {
        double f = average - dm.getValue(col, row);
        sqDiffSum += f * f;
      }
      // This is the sample deviation, dividing by N - 1. For example, the values 1, 2, 3 give an
      // average of 2, a sqDiffSum of 2 and a std of sqrt(2 / 2) = 1.
      double std = Math.sqrt(sqDiffSum / (dm.getN() - 1));

      comment.set(
          "text",
          "Average: "
              + RtDataFormat.toString(average, 4)
              + ", StdDev: "
              + RtDataFormat.toString(std, 4)
              + "\n"
              + "Min: "
              + RtDataFormat.toString(minMax.min().floatValue(), 4)
              + ", max: "
              + RtDataFormat.toString(minMax.max().floatValue(), 4));
      // The one text box is rewritten before each save, so each PNG shows the statistics of its
      // own variable.
      comment.setPosition(100.0, 100.0);

      createSave(
          managerStep,
          layout,
          row,
          diagnosticFile.getParentFile(),
          fileNamePrefix,
          descrip.getValue(row, 0).toString(),
          true);
    }
  }

  /**
   * Points the plot at the variable and saves it. The x axis is fixed at value 2 and the y axis
   * uses row + 1, so description row 3 is plotted with y value 4.
   */
  private static void createSave(
      final ProgressManager managerStep,
      final AbstractPlotLayout layout,
      final int row,
      final File folder,
      final String fileNamePrefix,
      final String saveName,
      final boolean useDefaultRange) {
    layout.setTitle(fileNamePrefix + "\n" + saveName);

    layout.setDataRange("x", "value", 2d);
    layout.setDataRange("y", "value", row + 1d);

    // Sets a fixed y range of -100 to 1000 with autorescale off. createEvincePlots always passes
    // true, so its plots keep the default range.
    if (!useDefaultRange) {
      layout.show("autorescale", 0d);
      layout.show("ymin", -100d);
      layout.show("ymax", 1000d);
    }

    // Saves a 1024 by 768 PNG named after the variable in the data folder. A second variable with
    // the same name replaces the earlier image.
    layout.save(managerStep, new File(folder, saveName + ".png").getAbsolutePath(), "png", 1024d, 768d);
  }

  public static void main(String[] args) {
    Breeze.initForTest();
    File diagnosticFile =
        new File("C:\\Users\\user\\breeze-runtime-statistics\\FX50_D3E_20191106-095947\\data.csv");
    createEvincePlots(ProgressManager.createEmpty(), diagnosticFile);
    // System.exit ends the JVM even if plotting left other threads running.
    System.exit(0);
  }
}
