/*
 * Provides one radar plot layer and its settings UI. The init methods build the combo boxes for
 * axis, color, size, shape, label, lines, statistics and comment, and register each in
 * settingsBoxMap under its type. jbinit wraps every box in a panel and adds it, so every box must
 * already exist when a constructor reaches it. Per-cell values come from the axis box, and the
 * value range is fixed at [0, 1]. The sum value is written and read as the stream property "sum".
 */
package se.telsatia.map.plot.axisplot.plot2D.radar;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class RadarLayer extends AbstractAxisLayer {
   
   /**
    * Style 0 is Font.PLAIN. getDescriptionFont returns this same instance for every call.
    */
   private final Font labelFont = new Font("SansSerif", 0, 12);
   
   /**
    * These boxes are null until InitLayerChild runs and again after cleanUpChild, which is why the
    * value lookups below check boxAxis for null.
    */
   private ComboBoxAxis boxAxis;
   private ComboBoxSize boxSize;
   private ComboBoxShape boxShape;
   private ComboBoxDescription boxLabel;
   private ComboBoxLines boxLines;

   /**
    * Changed only through setShowLines. SaveProperty does not write it, so a restored layer starts
    * with false.
    */
   private boolean showlines;
   /**
    * Defaults to 0 and stays 0 after a stream load whose property set has no "sum".
    */
   private double sum = 0;
   
   
   /**
    * A sub-layer with index 2 is named "Sub 2", and a top-level layer with index 2 is named "Layer
    * 2".
    */
   public RadarLayer(AbstractAxisPlot aPlot, PlotInit init, LeafList someZones, LeafList aLeafList, int aLayerIndex) {
      super(init, aPlot, someZones, aLeafList, aLayerIndex);
      if (isSubLayer())
         layerName = "Sub " + aLayerIndex;
      else
         layerName = "Layer " + aLayerIndex;
      jbinit();
   }

   public RadarLayer(RandomInputStream rin, MapProperty aProperty) throws IOException {
      super(rin, aProperty);
      // Read right after the superclass has consumed its properties, matching SaveProperty, which
      // writes "sum" after super.SaveProperty.
      if (aProperty.hasProperty("sum"))
         sum = aProperty.getLVDouble();
      jbinit();
   }
   
   @Override
   public AbstractAxisLayer createSubLayer(LeafList selectedLeafs, int layerIndex, PlotInit init) {
      return new RadarLayer(axisPlot, init, zoneList, selectedLeafs, layerIndex);
   }
   
   /**
    * Uses the line style chosen in boxLines, so it needs boxLines and must not run after
    * cleanUpChild.
    */
   public void drawLineNoSet(Graphics2D g2, int startx, int starty, int endx, int endy){
      boxLines.getDrawLineStyle().drawLineNoSet(g2, startx, starty, endx, endy);
   }
   
   @Override
   public double getAxisValue(byte type, int row, int column) {
      if (boxAxis == null)
         return 0;
      return boxAxis.getAxisValue(row, column);
   }  

   @Override
   public Font getDescriptionFont() {
      return labelFont;
   }
   
   @Override
   public double[] getMinmax(int aRow) {
      return new double[] {0, 1};      
   }
   
   public double getSum() {
      return sum;
   }
   @Override
   public byte getTreeType() {
      return 13;
   }
   
   @Override
   public boolean isMissing(byte type, int row, int column){
      if (boxAxis == null)
         return false;
      return boxAxis.isMissingPrimary(row);
   }
   
   public boolean isShowLines() {
      return showlines;
   }

   @Override
   public void SaveProperty(RandomOutputStream rout) throws IOException {
      super.SaveProperty(rout);
      rout.writePropertyDouble("sum", sum);
   }
   
   @Override
   public void setShowLines(boolean b) {
      showlines = b;
   }
   
   public void setSum(double aSum) {
      sum = aSum;
   }
   
   @Override
   protected void cleanUpChild() {
      super.cleanUpChild();
      boxAxis = null;
      boxSize = null;
      boxShape = null;
      boxLabel = null;
      boxLines = null;
      boxStatistics = null;
   }
   
   @Override
   protected void InitLayer() {
      AbstractDataMatrix dm = getPlotInit().getMatrix(0);
      boxColor = new ComboBoxColor(dm,this);
      boxColor.addItem(new ComboItem(FIXEDSTRING,1));
      boxColor.addItem(new ComboItem(INDEXSTRING,4));
      boxColor.addItem(new ComboItem(VALUESTRING,0));
      boxColor.addItem(new ComboItem(CATEGORYSTRING,7));
      boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
      boxColor.addItem(new ComboItem("%SEPARATOR#",3));
      // Boxes are keyed by getType(), so a later box with the same type would replace this one in
      // the map.
      settingsBoxMap.put(boxColor.getType(),boxColor);
      
      boxComment = new ComboBoxComment(dm,this);
      boxComment.addItem(new ComboItem(NONESTRING,2));
      boxComment.addItem(new ComboItem(CUSTOMSTRING,1));
      boxComment.addItem(new ComboItem(CATEGORYSTRING,7));
      boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
      boxComment.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxComment.getType(), boxComment);

      
      InitLayerChild();
   }
      
   @Override
   protected void InitLayerChild() {
      boxAxis = new ComboBoxAxis(this, (byte) 0);
      boxAxis.addItem(new ComboItem(INDEXSTRING,4));
      boxAxis.addItem(new ComboItem(VALUESTRING,0));
      boxAxis.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxAxis.getType(), boxAxis);
      
      boxSize = new ComboBoxSize(this, (byte) 0);
      boxSize.addItem(new ComboItem(FIXEDSTRING,1));
      boxSize.addItem(new ComboItem(INDEXSTRING,4));
      boxSize.addItem(new ComboItem(VALUESTRING,0));
      boxSize.addItem(new ComboItem(CATEGORYSTRING,7));
      boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
      boxSize.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxSize.getType(), boxSize);
      
      boxShape = new ComboBoxShape(this,(byte) 0);
      boxShape.addItem(new ComboItem(FIXEDSTRING,1));
      boxShape.addItem(new ComboItem(CATEGORYSTRING,7));
      boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
      boxShape.addItem(new ComboItem(DATAIMAGESTRING,21));
      boxShape.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxShape.getType(), boxShape);
      
      boxLabel = new ComboBoxDescription(this, (byte) 0);
      boxLabel.addItem(new ComboItem(NONESTRING,2));
      boxLabel.addItem(new ComboItem(INDEXSTRING,4));
      boxLabel.addItem(new ComboItem(DESCRIPTIONSTRING,5));
      boxLabel.addItem(new ComboItem(VALUESTRING,0));
      boxLabel.addItem(new ComboItem(CATEGORYSTRING,7));
      boxLabel.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
      boxLabel.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxLabel.getType(), boxLabel);
      
      boxLines = new ComboBoxLines(this,(byte) 0);
      boxLines.addItem(new ComboItem(NONESTRING,2));
      boxLines.addItem(new ComboItem(INDEXSTRING,4));
      boxLines.addItem(new ComboItem(VALUESTRING,0));
      boxLines.addItem(new ComboItem("%SEPARATOR#",3));
      settingsBoxMap.put(boxLines.getType(), boxLines);
      
      // Statistics offers only the NONESTRING choice.
      boxStatistics = new ComboBoxStatistics(this,(byte) 0);
      boxStatistics.addItem(new ComboItem(NONESTRING,2));
      settingsBoxMap.put(boxStatistics.getType(), boxStatistics);
   }
   
   private void jbinit() {
      // On a sub-layer the axis choice cannot be changed, because it comes from the parent layer's
      // setup.
      if (isSubLayer()) {
         boxAxis.setEnabled(false);
      }
      // Panels are added in this fixed order. The two null arguments leave room for no extra axes,
      // since this plot has one axis.
      add(SettingsBoxHelper.createAxisPanel(boxAxis, null, null));
      add(SettingsBoxHelper.createColorPanel(boxColor));
      add(SettingsBoxHelper.createSizePanel(boxSize));
      add(SettingsBoxHelper.createShapePanel(boxShape));
      add(SettingsBoxHelper.createLabelPanel(boxLabel));
      add(SettingsBoxHelper.createLinesPanel(boxLines));
      add(SettingsBoxHelper.createStatisticsPanel(boxStatistics));
      add(SettingsBoxHelper.createCommentPanel(boxComment));
   }
}
