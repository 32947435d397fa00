/*
 * Builds the settings panel for one layer of a radar design plot and carries a persisted "sum"
 * value. Each setting is a combo box filled with ComboItem entries and registered in
 * settingsBoxMap under the box's own getType(). InitLayer builds the colour and comment boxes and
 * then calls InitLayerChild for the axis, size, shape, label, lines and statistics boxes. Both
 * constructors end in jbinit, which reads every one of these box fields, so they must already be
 * built by then. It then adds the boxes to the layer as panels. A sub-layer gets the same panels,
 * but its three axis boxes are disabled.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar.design;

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

public class DesignLayer extends AbstractAxisLayer {
    
    private ComboBoxAxis boxXAxis;
    
    private ComboBoxAxis boxYAxis;
    
    private ComboBoxAxis boxZAxis;
    
    private ComboBoxSize boxSize;
    
    private ComboBoxShape boxShape;
    
    private ComboBoxDescription boxLabel;
    
    private ComboBoxLines boxLines;
    
    /**
     * Only stored and returned here through setShowLines and isShowLines. No drawing in this class
     * reads it.
     */
    private boolean showlines;
    
    private final Font labelFont;
    
    /**
     * Starts at 0 in both constructors. It is written to the stream by SaveProperty and read back
     * under the same "sum" key.
     */
    private double sum;
    
    public DesignLayer(AbstractAxisPlot plot, PlotInit init, LeafList zones, LeafList selected, int splitlevel) {
        super(init, plot, zones, selected, splitlevel);
        this.labelFont = new Font("SansSerif", Font.PLAIN, 12);
        this.sum = 0;

        // The name comes from splitlevel. For example, splitlevel 2 gives "Sub 2" for a sub-layer
        // and "Layer 2" otherwise.
        if (this.isSubLayer()) {
            layerName = "Sub " + splitlevel;
        } else {
            layerName = "Layer " + splitlevel;
        }

        this.jbinit();
    }
    
    /**
     * Restores a saved layer: the parent reads its own properties from the stream first, then sum
     * is read. This matches SaveProperty, which writes the parent's properties before "sum".
     */
    public DesignLayer(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);
        this.labelFont = new Font("SansSerif", Font.PLAIN, 12);
        this.sum = 0;
        
        // If the stream holds no "sum" property, sum keeps the 0 set just above rather than
        // failing.
        if (mp.hasProperty("sum")) {
            this.sum = mp.getLVDouble();
        }

        this.jbinit();
    }
    
    @Override
    public AbstractAxisLayer createSubLayer(LeafList selected, int splitlevel, PlotInit init) {
        // The new layer shares this layer's plot and zone list and gets its own selection, split
        // level and init. Its constructor runs jbinit again, so it builds a full set of settings
        // panels.
        return new DesignLayer( this.axisPlot, 
                                init, 
                                this.zoneList, 
                                selected, 
                                splitlevel );
    }
    
    /**
     * Delegates to the line style currently picked in boxLines. This needs boxLines to be
     * non-null, so it fails once cleanUpChild has run.
     */
    public void drawLineNoSet(Graphics2D g, int x1, int y1, int x2, int y2) {
        this.boxLines.getDrawLineStyle().drawLineNoSet(g, x1, y1, x2, y2);
    }
    
    @Override
    public Font getDescriptionFont() {
        return this.labelFont;
    }
    
    @Override
    public double[] getMinmax(int type) {
        // The range is fixed at -1 to 1 for every type argument, whatever data the layer holds.
        return new double[] { -1.0, 1.0 };
    }
    
    public double getSum() {
        return this.sum;
    }
    
    @Override
    public byte getTreeType() {
        return 14;
    }
    
    /**
     * @return Returns the showlines.
     */
    public boolean isShowLines() {
        return this.showlines;
    }
    
    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        // The parent's properties are written first so the stream order matches what the stream
        // constructor reads.
        super.SaveProperty(ros);
        ros.writePropertyDouble("sum", this.sum);
    }
    
    /**
     * @param showlines
     *            The showlines to set.
     */
    @Override
    public void setShowLines(boolean showlines) {
        this.showlines = showlines;
    }
    
    public void setSum(double sum) {
        this.sum = sum;
    }
    
    @Override
    protected void cleanUpChild() {
        // Runs the parent's cleanup first, then drops the boxes this class builds in
        // InitLayerChild. boxColor and boxComment, built in InitLayer, are not cleared here.
        super.cleanUpChild();
        this.boxXAxis = null;
        this.boxYAxis = null;
        this.boxZAxis = null;
        this.boxSize = null;
        this.boxShape = null;
        this.boxLabel = null;
        this.boxLines = null;
        this.boxStatistics = null;
    }
    
    @Override
    protected void InitLayer() {
        // The colour and comment boxes are built from the first matrix of the plot init. The
        // remaining boxes come from InitLayerChild, which is called at the end. Every box ends
        // with a "%SEPARATOR#" entry.
        AbstractDataMatrix type = this.getPlotInit().getMatrix(0);
        this.boxColor = new ComboBoxColor(type, this);
        this.boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
        this.boxColor.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxColor.addItem(new ComboItem(VALUESTRING, 0));
        this.boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        this.boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxColor.getType(), this.boxColor);
        this.boxComment = new ComboBoxComment(type, this);
        this.boxComment.addItem(new ComboItem(NONESTRING, 2));
        this.boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
        this.boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        this.boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxComment.getType(), this.boxComment);
        this.InitLayerChild();
    }
    
    @Override
    protected void InitLayerChild() {
        // The byte argument tells the three axis boxes apart: 0, 1 and 2 for x, y and z. Each is
        // registered under its own getType().
        this.boxXAxis = new ComboBoxAxis(this, (byte) 0);
        this.boxXAxis.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxXAxis.addItem(new ComboItem(VALUESTRING, 0));
        this.boxXAxis.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxXAxis.getType(), this.boxXAxis);
        
        this.boxYAxis = new ComboBoxAxis(this, (byte) 1);
        this.boxYAxis.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxYAxis.addItem(new ComboItem(VALUESTRING, 0));
        this.boxYAxis.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxYAxis.getType(), this.boxYAxis);
        
        this.boxZAxis = new ComboBoxAxis(this, (byte) 2);
        this.boxZAxis.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxZAxis.addItem(new ComboItem(VALUESTRING, 0));
        this.boxZAxis.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxZAxis.getType(), this.boxZAxis);

        // Size, shape, label and lines all pass byte 0. Each box therefore relies on its own class
        // to give a separate getType() key in settingsBoxMap.
        this.boxSize = new ComboBoxSize(this, (byte) 0);
        this.boxSize.addItem(new ComboItem(FIXEDSTRING, 1));
        this.boxSize.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxSize.addItem(new ComboItem(VALUESTRING, 0));
        this.boxSize.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        this.boxSize.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxSize.getType(), this.boxSize);

        this.boxShape = new ComboBoxShape(this, (byte) 0);
        this.boxShape.addItem(new ComboItem(FIXEDSTRING, 1));
        this.boxShape.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        this.boxShape.addItem(new ComboItem(DATAIMAGESTRING, 21));
        this.boxShape.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxShape.getType(), this.boxShape);
        
        this.boxLabel = new ComboBoxDescription(this, (byte) 0);
        this.boxLabel.addItem(new ComboItem(NONESTRING, 2));
        this.boxLabel.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxLabel.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
        this.boxLabel.addItem(new ComboItem(VALUESTRING, 0));
        this.boxLabel.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxLabel.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        this.boxLabel.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxLabel.getType(), this.boxLabel);
        
        this.boxLines = new ComboBoxLines(this, (byte) 0);
        this.boxLines.addItem(new ComboItem(NONESTRING, 2));
        this.boxLines.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxLines.addItem(new ComboItem(VALUESTRING, 0));
        this.boxLines.addItem(new ComboItem("%SEPARATOR#", 3));
        this.settingsBoxMap.put(this.boxLines.getType(), this.boxLines);
        
        // The statistics box offers only the none entry and has no separator, unlike the other
        // boxes.
        this.boxStatistics = new ComboBoxStatistics( this, 
                                                     (byte) 0 );
        this.boxStatistics.addItem(new ComboItem(NONESTRING, 2));
        this.settingsBoxMap.put(this.boxStatistics.getType(), this.boxStatistics);
    }
    
    private void jbinit() {
        // Sub-layers keep their axis boxes visible but cannot change them. The boxes are disabled
        // before being placed in the axis panel.
        if (this.isSubLayer()) {
            this.boxXAxis.setEnabled(false);
            this.boxYAxis.setEnabled(false);
            this.boxZAxis.setEnabled(false);
        }
        
        // The panels appear in the order they are added: axes, colour, size, shape, label, lines,
        // statistics and comment.
        this.add(SettingsBoxHelper.createAxisPanel(this.boxXAxis, this.boxYAxis, this.boxZAxis));
        this.add(SettingsBoxHelper.createColorPanel(this.boxColor));
        this.add(SettingsBoxHelper.createSizePanel(this.boxSize));
        this.add(SettingsBoxHelper.createShapePanel(this.boxShape));
        this.add(SettingsBoxHelper.createLabelPanel(this.boxLabel));
        this.add(SettingsBoxHelper.createLinesPanel(this.boxLines));
        this.add(SettingsBoxHelper.createStatisticsPanel(this.boxStatistics));
        this.add(SettingsBoxHelper.createCommentPanel(this.boxComment));
    }
}
