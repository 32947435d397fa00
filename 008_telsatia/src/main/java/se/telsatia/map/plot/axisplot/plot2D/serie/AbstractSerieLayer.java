/*
 * Base layer for series plots, covering naming, fonts, the axis range and the settings boxes. The
 * name starts as the title plus the series number and is replaced by the data tree object's text
 * when that object is replaced. The axis range comes from boxAxis while it is set. InitLayer
 * builds the colour and comment combo boxes from the plot's first matrix, registers each under its
 * own type in settingsBoxMap, and then hands over to InitLayerChild for subclass setup.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;

/**
 * <p>
 * Title: AbstractSerieLayer
 * </p>
 */
public abstract class AbstractSerieLayer extends AbstractAxisLayer {

  /**
   * One static font shared by every series layer.
   */
  private static final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
  private boolean showlines;
  protected AbstractPlotSettingsBox boxAxis;

  public AbstractSerieLayer(AbstractAxisPlot axisPlot, PlotInit mem, LeafList leafList, LeafList leafnumberList,
      int sers, String title) {
    super(mem, axisPlot, leafList, leafnumberList, sers);
    // With title "Serie" and sers 3, the name is "Serie 3".
    layerName = title + " " + sers;
    showlines = false;
  }

  public AbstractSerieLayer(RandomInputStream dis, MapProperty versions) throws IOException {
    super(dis, versions);
  }

  @Override
  public Font getDescriptionFont() {
    return labelFont;
  }

  public Font getLabelFont() {
    // Delegates to getDescriptionFont, so a subclass that overrides that method changes both
    // fonts.
    return getDescriptionFont();
  }

  @Override
  public double[] getMinmax(int axisIndex) {
    // The same range is returned whatever axisIndex is passed; without an axis box the fixed pair
    // {1, -1} is returned.
    if (boxAxis != null) {
      return boxAxis.getMinmax();
    } else {
      return new double[] { 1, -1 };
    }
  }

  @Override
  public byte getTreeType() {
    return 1;
  }

  /**
   * @return Returns the showlines.
   */
  public boolean isShowLines() {
    return showlines;
  }

  /**
   * This method is called after the object has been replaced with a new
   * object.
   */
  @Override
  public void nodeReplaced(DataTreeEvent event) {
    super.nodeReplaced(event);
    DataTreeInterface obj = event.getReplaceDataTreeInterface();
    // A replacement event with no replacing object keeps the current name.
    if (obj != null) {
      layerName = obj.toString();
    }
  }

  @Override
  public void setShowLines(boolean showl) {
    showlines = showl;
    return;
  }

  @Override
  public String toString() {
    return layerName;
  }

  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
    // Clearing the box makes getMinmax fall back to the fixed {1, -1} pair.
    boxAxis = null;
  }

  @Override
  protected void InitLayer() {
    AbstractDataMatrix matrix = getPlotInit().getMatrix(0);
    boxColor = new ComboBoxColor(matrix, this);
    boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
    boxColor.addItem(new ComboItem(INDEXSTRING, 4));
    boxColor.addItem(new ComboItem(VALUESTRING, 0));
    boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
    boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
    boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
    settingsBoxMap.put(boxColor.getType(), boxColor);

    boxComment = new ComboBoxComment(matrix, this);
    boxComment.addItem(new ComboItem(NONESTRING, 2));
    boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
    boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));
    boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
    boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
    settingsBoxMap.put(boxComment.getType(), boxComment);

    // Runs after both boxes are registered, so subclass setup can find them in settingsBoxMap.
    InitLayerChild();
  }
}
