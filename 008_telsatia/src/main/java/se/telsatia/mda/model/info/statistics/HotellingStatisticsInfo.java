/*
 * Draws a Hotelling T² confidence ellipse in the background of scatter plots of the T model
 * matrix. calculate builds a bounding box from the plotted values' means and spreads, scaled by an
 * F-distribution quantile at the panel's significance level, and stores it in minMax. drawInBg
 * draws the ellipse inscribed in the x and y parts of that box. adjustMinMax widens axis ranges so
 * the ellipse fits, and load and save persist the box with the significance level.
 */
package se.telsatia.mda.model.info.statistics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Stroke;
import java.io.IOException;

import javax.swing.JLabel;

import org.apache.commons.math3.distribution.FDistribution;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class HotellingStatisticsInfo extends AbstractStatisticsInfo {

  /**
   * Six values: minima for x, y and z at 0..2 and maxima at 3..5. Stays null until calculate or
   * load runs.
   */
  private double[] minMax;

  private class HotellingSettingsPanel extends AbstractSettingsPanel {

    private final JTextFieldButtonUppDown textField = new JTextFieldButtonUppDown();

    public HotellingSettingsPanel() {
      JLabel textLabel = new JLabel("Significance level");
      this.textField.setNumber(0.05);

      this.northPanel.add(
          textLabel,
          new GridBagConstraints(
              0,
              0,
              0,
              1,
              0,
              0,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 0, 6),
              0,
              0));
      this.northPanel.add(
          textField,
          new GridBagConstraints(
              0,
              1,
              0,
              1,
              1,
              1,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6),
              0,
              0));
    }

    public double getPValue() {
      return textField.getNumber();
    }

    public void setPValue(double value) {
      this.textField.setNumber(value);
    }
  }

  private HotellingSettingsPanel settingsPanel = null;

  public HotellingStatisticsInfo() {
    settingsPanel = new HotellingSettingsPanel();
  }

  /**
   * Recomputes the box first, then pads each end by 10% of its own magnitude, so padding moves
   * outward whatever the sign. A minimum of -4 becomes -4.4 and a maximum of 5 becomes 5.5. The
   * range is only widened, never narrowed, and axes outside 0..2 are ignored.
   */
  @Override
  public void adjustMinMax(AbstractAxisLayer layer, int axis, double[] minmax) {
    if (0 <= axis && axis < 3) {
      calculate(layer, null, 0);
      double min = minMax[axis] - 0.1 * Math.abs(minMax[axis]);
      double max = minMax[axis + 3] + 0.1 * Math.abs(minMax[axis + 3]);
      if (minmax[0] > min) {
        minmax[0] = min;
      }
      if (minmax[1] < max) {
        minmax[1] = max;
      }
    }
  }

  @Override
  public void calculate(AbstractAxisLayer axisLayer, AbstractDataMatrix adm, int index) {
    // A new zeroed box is made on each call. With one point or none it stays all zeros, which
    // drawInBg treats as nothing to draw.
    double n = calculateMeanAndVariance(axisLayer);
    minMax = new double[6];
    double pvalue = settingsPanel.getPValue();
    if (n > 1) {
      // Scale factor of the Hotelling T2 ellipse: sqrt(2(n²-1)/(n(n-2)) * F(2, n-2))
      double nom = (2 * (n * n - 1)) / (n * (n - 2));
      // For example, with n = 10, nom = 2*99/(10*8) = 2.475, which is multiplied by the F quantile
      // with 2 and 8 degrees of freedom; the square root then scales the spread on each axis.
      double val = nom * getFcritical(2, (int) (n - 2), pvalue);
      val = Math.sqrt(val);
      // Extent of the ellipse along each axis around the mean

      minMax[0] = xMean - val * xVariance;
      minMax[1] = yMean - val * yVariance;
      minMax[2] = zMean - val * zVariance;

      minMax[3] = xMean + val * xVariance;
      minMax[4] = yMean + val * yVariance;
      minMax[5] = zMean + val * zVariance;
    }
  }

  @Override
  public AbstractSettingsPanel createSettingsPanel() {
    return settingsPanel;
  }

  /**
   * Nothing is drawn in the foreground; the ellipse is drawn only by drawInBg.
   */
  @Override
  public void draw(
      Graphics2D g2d,
      AbstractAxisPlot plot,
      AbstractAxisLayer layer,
      AbstractDataMatrix adm,
      int index,
      double scrollX,
      double scrollY) {}

  @Override
  public void drawInBg(
      Graphics2D g2d,
      AbstractAxisPlot plot,
      AbstractAxisLayer layer,
      AbstractDataMatrix adm,
      int index,
      double scrollX,
      double scrollY) {

    if (plot instanceof FloatWindowScatter) {
      FloatWindowScatter scatter = (FloatWindowScatter) plot;
      // A box with zero width or height, as left by too few points or a failed F lookup, is
      // skipped.
      if (Double.compare(minMax[0], minMax[3]) == 0 || Double.compare(minMax[1], minMax[4]) == 0) {
        return;
      }
      // Color and stroke are saved and restored, so later painting on the shared Graphics2D is
      // unaffected.
      Color prevC = g2d.getColor();
      Stroke prevS = g2d.getStroke();

      g2d.setColor(plot.getAxisColor());

      int[] p1 = new int[2];
      int[] p2 = new int[2];
      // p1 is the screen point of min x with max y, and p2 that of max x with min y. Subtracting
      // turns p2 into the width and height that drawOval needs, with p1 as the origin.
      scatter.translateToScreenInt(p1, minMax[0], minMax[4]);
      scatter.translateToScreenInt(p2, minMax[3], minMax[1]);
      p2[0] = p2[0] - p1[0];
      p2[1] = p2[1] - p1[1];

      g2d.setStroke(AbstractPaint.stroke);
      g2d.drawOval(p1[0], p1[1], p2[0], p2[1]);

      g2d.setColor(prevC);
      g2d.setStroke(prevS);
    }
  }

  @Override
  public void load(MapProperty prop) throws IOException {
    // A box stored under minMax0 is preferred. Otherwise an sdata array gives a box symmetric
    // about zero (sdata x = 2 gives -2..2). With neither, the box stays zeros. A missing pvalue
    // defaults to 0.05.
    this.minMax = prop.getPropertyDoubleArray("minMax0", null);
    if (minMax == null) {
      minMax = new double[6];
      double[] sdata = prop.getPropertyDoubleArray("sdata", null);
      if (sdata != null) {
        minMax[0] = -sdata[0];
        minMax[1] = -sdata[1];
        minMax[2] = -sdata[2];
        minMax[3] = sdata[0];
        minMax[4] = sdata[1];
        minMax[5] = sdata[2];
      }
    }
    this.settingsPanel.setPValue(prop.getPropertyDouble("pvalue", 0.05));
  }

  @Override
  public void save(RandomOutputStream out) throws IOException {
    out.writePropertyDoubleArray("minMax0", minMax);
    out.writePropertyDouble("pvalue", settingsPanel.getPValue());
  }

  @Override
  public boolean supportData(DataTreeInterface dti) {
    if (dti instanceof FloatWindowScatter) {
      FloatWindowScatter plot = (FloatWindowScatter) dti;
      AbstractDataMatrix adm = plot.getPlotInit().getMatrix(0);
      // Only a model matrix named T, ignoring case, is supported.
      if (adm instanceof ModelMatrix && adm.toString().equalsIgnoreCase("T")) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toNiceString() {
    return "Hotelling";
  }

  @Override
  public String toString() {
    return "[HOTELLING]";
  }

  @Override
  protected int getType() {
    return 15;
  }

  /**
   * Returns the quantile with upper-tail probability ls, e.g. the 95th percentile for ls = 0.05.
   * Any exception is logged and reported and 0 is returned, which collapses the box onto the
   * means.
   */
  private double getFcritical(int h, int k, double ls) {
    try {
      FDistribution dist = new FDistribution(h, k);
      return dist.inverseCumulativeProbability(1 - ls);
    } catch (Exception e) {
      ErrorHandler.logAndReportException(e);
    }
    return 0.0;
  }
}
