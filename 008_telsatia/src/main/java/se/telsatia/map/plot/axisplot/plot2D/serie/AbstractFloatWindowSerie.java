/*
 * Base window for series-style 2D plots, sitting between FloatWindowPlot2D and the concrete series
 * windows. It recomputes ticks on axes 0 and 1 together, after refreshing the labels. It builds
 * hover text for leaves of type 0, once as plain text and once as an HTML table, from the owning
 * layer's comment, its description title/value pairs and the leaf's value. Hand width,
 * nearest-point selection, density control for tick type 0 and bounded selection are all turned
 * off here.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie;

import java.awt.BasicStroke;
import java.io.IOException;
import java.util.LinkedList;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;

/**
 * <p>
 * Title: AbstractFloatWindowSerie
 * </p>
 * 
 */
public abstract class AbstractFloatWindowSerie extends FloatWindowPlot2D {

  protected double textXaxisRelative;

  /**
   * Selection outline: 2 pixels wide, round caps, mitered joins with a miter limit of 10.
   */
  protected BasicStroke selStroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f);

  protected LinkedList<TickInfo> serieList = new LinkedList<TickInfo>();

  /**
   * Starts as null; nothing in this class fills it.
   */
  protected int[][] blockImage = null;

  /**
   * Constructs a plot window
   */
  public AbstractFloatWindowSerie(AbstractPlotBaseWindow master, PlotInit init, double xmin, double xmax, double ymin,
      double ymax) {
    super(master, init, xmin, xmax, ymin, ymax);
  }

  public AbstractFloatWindowSerie(RandomInputStream stream, MapProperty versions) throws IOException {
    super(stream, versions);
  }

  @Override
  public void calculateAxisTicksGlobal(int zoneIndex, boolean updateScale, boolean init) {
    // zoneIndex is ignored, so both axes are always recomputed, and the labels are refreshed
    // before either axis.
    updateLables();
    calculateAxisTicks(0, updateScale, init);
    calculateAxisTicks(1, updateScale, init);
  }

  @Override
  public int getHandWidth() {
    return 0;
  }

  @Override
  public String getInfoAtCords(AbstractAxisLayer layer, int xtmp, int ytmp) {
    // A null layer falls back to layer 0, so callers may pass null to query the first layer.
    if (layer == null) {
      layer = getLayer(0);
    }
    ZoneLeaf leaf = getLeafAtIndex(layer, xtmp, ytmp);
    StringBuilder buf = new StringBuilder(20);
    // With no leaf at the point, or a leaf whose type is not 0, the result is an empty string
    // rather than null.
    if (leaf != null && leaf.getType() == 0) {
      buf.append(layer).append("\n");
      String tmp = layer.getComment(leaf);
      if (tmp != null) {
        buf.append(tmp).append("\n");
      }
      int k = layer.getDescriptionCount();
      // Writes one "title: description" line per description slot, for indexes 0 to
      // getDescriptionCount()-1; with a count of 0 no such lines are written.
      for (int i = 0; i < k; i++) {
        String stmp = layer.getDescriptionTitle(i);
        tmp = layer.getDescription(i, leaf);
        buf.append(stmp).append(": ");
        buf.append(tmp).append("\n");
      }
      buf.append("Value: ").append(NiceDataFormat.toString(leaf.getValue((byte) 1))).append("\n");
    }
    return buf.toString();
  }

  @Override
  public void selectNnearest(int x, int y) {
  }

  @Override
  public boolean supportsTickDensity(byte type) {
    if (type == 0) {
      return false;
    }
    return true;
  }

  @Override
  protected String getToolTip(ZoneLeaf leaf) {
    // Same content as getInfoAtCords, laid out as a two-column HTML table; here the result is null
    // rather than empty when there is no matching leaf.
    if (leaf != null && leaf.getType() == 0) {
      AbstractAxisLayer layer = leaf.getLayer();
      StringBuilder buff = new StringBuilder(240);
      buff.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
      buff.append("<tr><th colspan=\"2\">").append(layer).append("</th></tr>");
      // The "<br>" separator is passed so that a multi-line comment stays within its HTML table
      // cell.
      String tmp = layer.getComment(leaf, "<br>");
      if (tmp != null) {
        buff.append("<tr><td colspan=\"2\">").append(tmp).append("</td></tr>");
      }
      int k = layer.getDescriptionCount();
      for (int i = 0; i < k; i++) {
        String stmp = layer.getDescriptionTitle(i);
        tmp = layer.getDescription(i, leaf);
        buff.append("<tr><td>").append(stmp).append(":</td><td>");
        buff.append(tmp).append("</td></tr>");
      }
      buff.append("<tr><td>Value:</td><td>").append(NiceDataFormat.toString(leaf.getValue((byte) 1)))
          .append("</td></tr>");
      buff.append("</table></html>");
      return buff.toString();
    } else {
      return null;
    }
  }

  @Override
  protected boolean mustBeBoundedInSelection() {
    return false;
  }

}
