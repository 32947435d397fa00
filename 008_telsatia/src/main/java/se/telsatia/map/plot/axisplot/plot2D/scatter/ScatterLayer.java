/*
 * ScatterLayer holds the settings of one layer of a 2D scatter plot. InitLayerChild creates combo
 * boxes for the x axis, y axis, size, shape, label, lines and statistics and stores each in
 * settingsBoxMap under its type, and jbinit then lays them out as panels next to the inherited
 * colour and comment boxes. When the plot settings contain "ycalc", the x box is a
 * ComboBoxComponent tied to a ComboBoxAxisModel y box instead of two plain axis boxes. Axis ranges
 * come from the axis boxes, adjusted by the statistics box, while sub layers take the range of
 * their main layer. The showlines flag is saved under "shl" and read back when the layer is
 * loaded.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.DensityField2D;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxisModel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComponent;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class ScatterLayer extends AbstractAxisLayer {
    private ComboBoxAxis boxXaxis;
    private ComboBoxAxis boxYaxis;
    private ComboBoxSize boxSize;
    private ComboBoxShape boxShape;
    private ComboBoxDescription boxLabel;
    private ComboBoxLines boxLines;

    /**
     * Starts as false for a new layer; on load it changes only when the stream holds an "shl"
     * property.
     */
    private boolean showlines;

    public ScatterLayer(AbstractAxisPlot plot, PlotInit init, LeafList zonelist, LeafList sublist, int index) {
        super(init, plot, zonelist, sublist, index);
        showlines = false;
        // The name depends on the layer kind, so index 2 gives "Sub 2" for a sub layer and "Layer
        // 2" otherwise.
        if (isSubLayer()) {
            layerName = "Sub " + index;
        } else {
            layerName = "Layer " + index;
        }
        // Runs last because jbinit dereferences the settings boxes and the layer name set above.
        jbinit();
    }

    public ScatterLayer(RandomInputStream istream, MapProperty property) throws IOException {
        super(istream, property);
        // Older streams without "shl" leave the flag at the field default of false.
        if (property.hasProperty("shl")) {
            showlines = property.getLVBoolean();
        }
        jbinit();
    }

    /**
     * This and the two draw methods delegate to the line style currently held by boxLines, so they
     * fail after cleanUpChild has cleared it.
     */
    public void beginLines(Graphics2D c2d) {
        boxLines.getDrawLineStyle().beginDraw(c2d);
    }

    @Override
    public AbstractDensityField calcDensity() {
        return (new DensityField2D(this));
    }

    @Override
    public AbstractAxisLayer createSubLayer(LeafList subzonelist, int sublayer, PlotInit init) {
        // The new layer shares this layer's plot and zone list, gets subzonelist as its own list
        // and uses the sublayer number as its index.
        return new ScatterLayer(axisPlot, init, zoneList, subzonelist, sublayer);
    }

    public void drawLine(Graphics2D c2d, int xstart, int ystart, int xend, int yend) {
        boxLines.getDrawLineStyle().drawLine(c2d, xstart, ystart, xend, yend);
    }

    public void drawLineNoSet(Graphics2D c2d, int xstart, int ystart, int xend, int yend) {
        boxLines.getDrawLineStyle().drawLineNoSet(c2d, xstart, ystart, xend, yend);
    }

    @Override
    public Font getDescriptionFont() {
        return boxLabel.getLabelFont();
    }

    @Override
    public double[] getMinmax(int axis) {

        // A sub layer returns its main layer's range so the whole group shares one set of axes;
        // the null and self checks stop the lookup from recursing into this same method.
        if (isSubLayer()) {
            AbstractAxisLayer mainlayer = getMainLayer();
            if (mainlayer != null && mainlayer != this) {
                return mainlayer.getMinmax(axis);
            }
        }

        double[] minmax;
        // Axis 0 reads the x box and any other value reads the y box.
        if (axis == 0) {
            minmax = boxXaxis.getMinmax();
        } else {
            minmax = boxYaxis.getMinmax();
        }
        // The raw range from the axis box is passed through the statistics box before it is
        // returned.
        minmax = boxStatistics.adjustMinMax(axis, minmax);

        return minmax;
    }

    @Override
    public byte getTreeType() {
        return 0;
    }

    public boolean isShowLines() {
        return showlines;
    }

    @Override
    public void SaveProperty(RandomOutputStream ostream) throws IOException {
        super.SaveProperty(ostream);
        // Written after the inherited properties; the stream constructor reads it back by the same
        // key.
        ostream.writePropertyBoolean("shl", showlines);
    }

    @Override
    public void setShowLines(boolean showlines) {
        this.showlines = showlines;
    }

    @Override
    public String toString() {
        return layerName;
    }

    /**
     * Drops every box reference, including the inherited statistics box, so later calls to the
     * getters or draw helpers will throw.
     */
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        boxXaxis = null;
        boxYaxis = null;
        boxSize = null;
        boxShape = null;
        boxLabel = null;
        boxLines = null;
        boxStatistics = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void InitLayerChild() {
        PlotInit pinit = getPlotInit();
        // With "ycalc" the x box is a ComboBoxComponent without the two index items; both branches
        // then add the value item and a separator.
        if (pinit.plotSettings.contains("ycalc")) {
            boxXaxis = new ComboBoxComponent(this, (byte) 0);
        } else {
            boxXaxis = new ComboBoxAxis(this, (byte) 0);
            boxXaxis.addItem(new ComboItem(INDEXSTRING, 4));
            boxXaxis.addItem(new ComboItem(INDEXORIGSTRING, 27));
        }
        boxXaxis.addItem(new ComboItem(VALUESTRING, 0));
        boxXaxis.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxXaxis.getType(), boxXaxis);

        if (pinit.plotSettings.contains("ycalc")) {
            // The y box becomes a model box registered on the x component box, so the two boxes
            // work as a pair.
            boxYaxis = new ComboBoxAxisModel(this, (byte) 1);
            ((ComboBoxComponent) boxXaxis).setYAxisComboBox((ComboBoxAxisModel) boxYaxis);
        } else {
            boxYaxis = new ComboBoxAxis(this, (byte) 1);
            boxYaxis.addItem(new ComboItem(INDEXSTRING, 4));
            boxYaxis.addItem(new ComboItem(INDEXORIGSTRING, 27));
        }
        boxYaxis.addItem(new ComboItem(VALUESTRING, 0));
        boxYaxis.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxYaxis.getType(), boxYaxis);

        // Each item pairs a display string with a numeric id; the size box offers fixed, index,
        // value, category and prediction category.
        boxSize = new ComboBoxSize(this, (byte) 0);
        boxSize.addItem(new ComboItem(FIXEDSTRING, 1));
        boxSize.addItem(new ComboItem(INDEXSTRING, 4));
        boxSize.addItem(new ComboItem(VALUESTRING, 0));
        boxSize.addItem(new ComboItem(CATEGORYSTRING, 7));
        boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        boxSize.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxSize.getType(), boxSize);

        boxShape = new ComboBoxShape(this, (byte) 0);
        boxShape.addItem(new ComboItem(FIXEDSTRING, 1));
        boxShape.addItem(new ComboItem(CATEGORYSTRING, 7));
        boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        boxShape.addItem(new ComboItem(DATAIMAGESTRING, 21));
        boxShape.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxShape.getType(), boxShape);

        boxLabel = new ComboBoxDescription(this, (byte) 0);
        boxLabel.addItem(new ComboItem(NONESTRING, 2));
        boxLabel.addItem(new ComboItem(INDEXSTRING, 4));
        boxLabel.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
        boxLabel.addItem(new ComboItem(VALUESTRING, 0));
        boxLabel.addItem(new ComboItem(CATEGORYSTRING, 7));
        boxLabel.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
        boxLabel.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxLabel.getType(), boxLabel);

        boxLines = new ComboBoxLines(this, (byte) 0);
        boxLines.addItem(new ComboItem(NONESTRING, 2));
        boxLines.addItem(new ComboItem(INDEXSTRING, 4));
        boxLines.addItem(new ComboItem(VALUESTRING, 0));
        boxLines.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxLines.getType(), boxLines);

        // Only a "none" item is added here, so any other statistics choices must come from
        // ComboBoxStatistics itself.
        boxStatistics = new ComboBoxStatistics(this, (byte) 0);
        boxStatistics.addItem(new ComboItem(NONESTRING, 2));
        settingsBoxMap.put(boxStatistics.getType(), boxStatistics);
    }

    private void jbinit() {
        // Sub layers cannot pick their own axes, matching getMinmax, which takes their range from
        // the main layer.
        if (isSubLayer()) {
            boxXaxis.setEnabled(false);
            boxYaxis.setEnabled(false);
        }
        // Passed to the axis panel as true exactly when the "ycalc" boxes were created in
        // InitLayerChild.
        boolean isNilliAxis = getPlotInit().plotSettings.contains("ycalc");

        // Panels are added in this fixed order, which sets their order in the layer's container.
        add(SettingsBoxHelper.createAxisPanel(boxXaxis, isNilliAxis, boxYaxis, null));
        add(SettingsBoxHelper.createColorPanel(boxColor));
        add(SettingsBoxHelper.createSizePanel(boxSize));
        add(SettingsBoxHelper.createShapePanel(boxShape));
        add(SettingsBoxHelper.createLabelPanel(boxLabel));
        add(SettingsBoxHelper.createLinesPanel(boxLines));
        add(SettingsBoxHelper.createStatisticsPanel(boxStatistics));
        add(SettingsBoxHelper.createCommentPanel(boxComment));
    }
}
