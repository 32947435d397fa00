/*
 * Builds the Graphics tab of the axis-plot properties dialog. The tab holds colour editors, two
 * width fields and display check boxes. The constructor fills these from an AbstractAxisPlot, and
 * applyChanges writes them back to a plot. The object-border box is created only for scatter,
 * design and spectral plots, and the layout is then built by jbInit. applyChanges calls a colour
 * or width setter only when the edited value differs from the plot's, pushes every flag each time,
 * and turns high-quality rendering and anti-aliasing on.
 */
package se.telsatia.map.plot.axisplot.properties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.radar.design.FloatWindowDesign;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;

public class GraphicsProperties extends JPanel {
    /**
     * Null for every plot other than the scatter, design and spectral windows, so each use checks
     * for null before touching it.
     */
    private final JCheckBox showBorder;
    private final JCheckBox showGrids = new JCheckBox("Show grid", true);
    private final JCheckBox showTicks = new JCheckBox("Show ticks", true);
    private final JCheckBox showZeroLines = new JCheckBox("Show axis lines", true);
    /**
     * Each colour editor keeps its colour at index 0 of its continuous colour, and the constructor
     * replaces the declared colour with the plot's current one.
     */
    private final ScalePanel backgroundColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.white));
    private final ScalePanel plotBgColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.white));
    private final ScalePanel gridColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.lightGray));
    private final JTextFieldButtonUppDown gridWidth = new JTextFieldButtonUppDown(0.0d, 100.0d, true);
    private final ScalePanel axisColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.black));
    private final JTextFieldButtonUppDown axisWidth = new JTextFieldButtonUppDown(0.0d, 100.0d, true);
    private final ScalePanel objectBorderColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.black));
    private final ScalePanel zeroColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.black));
    private final ScalePanel selectionColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.yellow));

    public GraphicsProperties(AbstractAxisPlot plot) {
        super(new BorderLayout());
        // Field initialisers have already run at this point, so every editor exists and only its
        // index-0 colour is overwritten here.
        backgroundColor.getContinuesColor().setColor(0, plot.getBackground());
        plotBgColor.getContinuesColor().setColor(0, plot.getPlotBgColor());
        gridColor.getContinuesColor().setColor(0, plot.getGridColor());
        gridWidth.setNumber(plot.getGridWidth());
        axisColor.getContinuesColor().setColor(0, plot.getAxisColor());
        axisWidth.setNumber(plot.getAxisWidth());
        objectBorderColor.getContinuesColor().setColor(0, plot.getObjectBorderColor());
        zeroColor.getContinuesColor().setColor(0, plot.getZeroColor());
        selectionColor.getContinuesColor().setColor(0, plot.getSelectionColor());
        // Only these plot types offer the object border option
        if ((plot instanceof FloatWindowScatter) || (plot instanceof FloatWindowDesign) || (plot instanceof FloatWindowSpectral)) {
            this.showBorder = new JCheckBox("Show object borders", plot.showBorders());
        } else {
            this.showBorder = null;
        }
        this.showGrids.setSelected(plot.showGrid());
        this.showTicks.setSelected(plot.showTicks());
        this.showZeroLines.setSelected(plot.showZeroLines());
        // Must stay after the showBorder assignment, because jbInit adds that box only when it is
        // non-null; calling it earlier would leave the border option out of the panel.
        jbInit();
    }

    public void applyChanges(AbstractAxisPlot plot) {
        ContinuousColorInterface color = backgroundColor.getContinuesColor();
        // Each colour setter runs only when the edited colour differs from the plot's by equals,
        // so colours the user did not touch never reach the plot's setters.
        if (!color.getColor(0).equals(plot.getBackground())) {
            plot.setBackground(color.getColor(0));
        }
        ContinuousColorInterface colorPlotBg = plotBgColor.getContinuesColor();
        if (!colorPlotBg.getColor(0).equals(plot.getPlotBgColor())){
            plot.setPlotBgColor(colorPlotBg.getColor(0));
        }
        color = gridColor.getContinuesColor();
        if (!color.getColor(0).equals(plot.getGridColor())){
            plot.setGridColor(color.getColor(0));
        }
        // The field's double value is compared with the plot's width and cast to float only for
        // the setter; for example, a field holding 1.5 against a plot width of 1.0 calls
        // setGridWidth(1.5f).
        if (gridWidth.getNumber() != plot.getGridWidth()) {
            plot.setGridWidth((float) gridWidth.getNumber());
        }
        color = axisColor.getContinuesColor();
        if (!color.getColor(0).equals(plot.getAxisColor())){
            plot.setAxisColor(color.getColor(0));
        }
        if (axisWidth.getNumber() != plot.getAxisWidth()) {
            plot.setAxisWidth((float) axisWidth.getNumber());
        }
        color = objectBorderColor.getContinuesColor();
        if (!color.getColor(0).equals(plot.getObjectBorderColor())){
            plot.setObjectBorderColor(color.getColor(0));
        }
        color = zeroColor.getContinuesColor();
        if (!color.getColor(0).equals(plot.getZeroColor())){
            plot.setZeroColor(color.getColor(0));
        }
        color = selectionColor.getContinuesColor();
        if (!color.getColor(0).equals(plot.getSelectionColor())){
            plot.setSelectionColor(color.getColor(0));
        }
        // The four display flags are pushed on every apply, whether or not they changed.
        plot.setShowBorders(isShowBorder());
        plot.setShowGrid(isShowGrids());
        plot.setShowTicks(isShowTicks());
        plot.setShowZeroLines(isShowZeroLines());
        // Both quality options are forced on every time, whatever this panel shows.
        plot.setRenderingHighQuality(true);
        plot.setAntiAliasOn(true);
    }

    private boolean isShowBorder() {
        // Plots without the border option keep borders on
        if (this.showBorder == null) {
            return true;
        }
        return this.showBorder.isSelected();
    }

    private boolean isShowGrids() {
        return this.showGrids.isSelected();
    }

    private boolean isShowTicks() {
        return this.showTicks.isSelected();
    }

    private boolean isShowZeroLines() {
        return this.showZeroLines.isSelected();
    }

    /**
     * Builds one Appearance panel with a check-box column on the left and, on the right, a grid of
     * labelled colour editors that takes the spare width.
     */
    private void jbInit() {
        JPanel appearance = new JPanel(new GridBagLayout());
        appearance.setBorder(EvinceBorderFactory.createEvinceBorder("Appearance"));
        showGrids.setFont(new Font("Dialog", Font.PLAIN, 10));
        showTicks.setFont(new Font("Dialog", Font.PLAIN, 10));
        showZeroLines.setFont(new Font("Dialog", Font.PLAIN, 10));
        // Ten fixed rows in one column, so with at most four boxes the remaining rows stay empty.
        // Each box gets a tenth of the height: a 200-pixel panel gives (200 - 9*5) / 10 = 15-pixel
        // cells.
        JPanel appearanceCheckBoxPanel = new JPanel(new GridLayout(10, 1, 5, 5));
        JPanel appearanceColorPanel = new JPanel(new GridBagLayout());

        backgroundColor.setBorder(BorderFactory.createEtchedBorder());
        plotBgColor.setBorder(BorderFactory.createEtchedBorder());
        gridColor.setBorder(BorderFactory.createEtchedBorder());
        axisColor.setBorder(BorderFactory.createEtchedBorder());
        objectBorderColor.setBorder(BorderFactory.createEtchedBorder());
        zeroColor.setBorder(BorderFactory.createEtchedBorder());
        selectionColor.setBorder(BorderFactory.createEtchedBorder());

        // NORTH keeps the panel at its preferred height, so extra dialog height stays empty below
        // it instead of stretching the rows.
        add(appearance, BorderLayout.NORTH);
        // When present, the border box is the first entry in the column.
        if (this.showBorder != null) {
            this.showBorder.setFont(new Font("Dialog", Font.PLAIN, 10));
            appearanceCheckBoxPanel.add(this.showBorder);
        }
        appearanceCheckBoxPanel.add(this.showGrids);
        appearanceCheckBoxPanel.add(this.showTicks);
        appearanceCheckBoxPanel.add(this.showZeroLines);
        // The check boxes keep their natural size at the top left.
        appearance.add(appearanceCheckBoxPanel, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
        // With weightx 1 the colour column takes up the extra width.
        appearance.add(appearanceColorPanel, new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));

        // currentRow++ on each editor's constraint advances after every label-editor pair. This
        // gives rows 0 to 8: background, plot background, text, object border, axis line, axis
        // width, grid, grid width and selection.
        int currentRow = 0;
        // Labels are right-aligned in column 0, and colour editors span columns 1 and 2 and fill
        // their cells. A top inset of 12 on later rows separates the colour groups.
        appearanceColorPanel.add(new JLabel("Background:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
        appearanceColorPanel.add(this.backgroundColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        appearanceColorPanel.add(new JLabel("Plot Background:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
        appearanceColorPanel.add(this.plotBgColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
        appearanceColorPanel.add(new JLabel("Text:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
        // The Text row edits axisColor, while the Axis Line row below edits zeroColor, the colour
        // paired with the Show axis lines box.
        appearanceColorPanel.add(this.axisColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
        // This row is added for every plot, including those without the border check box.
        appearanceColorPanel.add(new JLabel("Object Border:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
        appearanceColorPanel.add(this.objectBorderColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
        appearanceColorPanel.add(new JLabel("Axis Line:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
        appearanceColorPanel.add(this.zeroColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
        // Width rows put the label in column 1 and the field in column 2, so the field sits under
        // the right part of the colour above it. The smaller 6-pixel top gap ties it to that
        // colour.
        appearanceColorPanel.add(new JLabel("Width:"), new GridBagConstraints(1, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        appearanceColorPanel.add(this.axisWidth, new GridBagConstraints(2, currentRow++, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
        appearanceColorPanel.add(new JLabel("Grid:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
        appearanceColorPanel.add(this.gridColor, new GridBagConstraints(1, currentRow++, 2, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
        appearanceColorPanel.add(new JLabel("Width:"), new GridBagConstraints(1, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        appearanceColorPanel.add(this.gridWidth, new GridBagConstraints(2, currentRow++, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
        // Only this last row has a bottom inset, leaving 6 pixels under the selection editor.
        appearanceColorPanel.add(new JLabel("Selection:"), new GridBagConstraints(0, currentRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 6, 6), 0, 0));
        appearanceColorPanel.add(this.selectionColor, new GridBagConstraints(1, currentRow++, 2, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 6, 0), 0, 0));
    }
}
