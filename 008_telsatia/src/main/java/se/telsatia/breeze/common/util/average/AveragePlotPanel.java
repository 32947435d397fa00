/*
 * Shows one tile of an average-spectra viewer, holding either a spectrum plot of pretreated sample
 * averages or a scatter plot that compares two property layers of a measurement's prediction raw
 * file. The constructor picks the plot for the tile type and wires a transformation editor. That
 * editor's apply action re-runs the viewer's updates under a cancellable progress dialog. The
 * viewer pushes spectra in through drawWrappers, which copies and transforms them while keeping
 * the current selection by id. Mouse moves in either plot call back into the viewer, through
 * syncIndex or the live-spectrum request, so the other tiles can follow the cursor. The scatter
 * plot loads nothing until setMeasurement has found a prediction file and a function node with
 * property factors is set.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezePopupButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTiledPane;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlotHelper;

public class AveragePlotPanel extends JPanel implements BreezeTiledPane.IBreezeTiledFrame {

    /**
     * Adds a generated id to a plot wrapper; drawWrappers compares these ids between the incoming
     * copies and the current selection so a selected spectrum stays selected after the data is
     * rebuilt.
     */
    public static class SpectrumDataWrapper extends DataWrapper {
        public String id = UniqueUID.getUniqueId();

        public SpectrumDataWrapper(String name) {
            super(name);
        }

        private SpectrumDataWrapper(float[] x, float[] y) {
            this(x, y, "");
        }

        public SpectrumDataWrapper(float[] x, float[] y, String name) {
            super(x, y, name);
        }

        /**
         * The cast needs DataWrapper.copy to return an instance of the runtime subclass, otherwise
         * it throws ClassCastException.
         */
        public SpectrumDataWrapper copy() {
            return (SpectrumDataWrapper)super.copy();
        }
    }

    /**
     * Holds the spectrum under the cursor together with its pixel coordinates; ScatterPlot.select
     * turns x and y into a row-major pixel index.
     */
    public static class LiveWrapper extends SpectrumDataWrapper {
        public int x, y;

        public LiveWrapper() {
            super("Pixel under cursor position");
        }

        public void update(int x, int y, float[] data) {
            this.x = x;
            this.y = y;
            setDataY(data);
        }
    }

    /**
     * Binds a wrapper to a SampleArea: the id comes from the sample, and name and color edits are
     * written through to the sample, so the sample stays the place those values are read from.
     */
    public static class SampleDataWrapper extends SpectrumDataWrapper {
        private final SampleArea sample;

        protected SampleDataWrapper(float[] x, float[] y, SampleArea sample) {
            super(x, y);
            this.sample = sample;
            // Replaces the fresh id from the field initializer, so every wrapper built for the
            // same sample area gets the same id.
            this.id = sample.id;
            // This calls the overridden setColor, which also writes to sample; it works only
            // because sample is assigned on the line before.
            setColor(sample.getColor());
        }

        public Sample getSample() {
            return sample;
        }

        @Override
        public void setColor(Color color) {
            super.setColor(color);
            sample.setColor(color);
        }

        @Override
        public void setName(String name) {
            super.setName(name);
            sample.setName(name);
        }

        @Override
        public String getName() {
            // Reads from the sample, so the name stored by super.setName is never returned here.
            return sample.getName();
        }
    }

    /**
     * A sample that keeps its own name, color and generated id; SampleDataWrapper reads and writes
     * these fields.
     */
    public static class SampleArea extends Sample {
        public String id = UniqueUID.getUniqueId();
        private String name;
        private Color color;

        public SampleArea(RootSample parent, String name, Color color) {
            super(parent);
            this.name = name;
            this.color = color;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }

    public EditTransformationPanel transformationPanel;
    private final AverageSpectralViewer viewer;
    private final AbstractPlot.PlotTypes type;
    public AbstractPlot plot = null;
    /**
     * Pretreatment chain that drawWrappers applies to every spectrum's y values; the editor panel
     * edits this same object.
     */
    public final TransformationParameter transformations = new TransformationParameter();
    /**
     * Layout state that the tiled pane reads and writes through the IBreezeTiledFrame methods
     * below.
     */
    private double weight = 1;
    private boolean minimized;

    public AveragePlotPanel(AverageSpectralViewer viewer, AbstractPlot.PlotTypes type, FunctionTreeNode node, String spectrumTitle) {
        super(new BorderLayout());
        this.viewer = viewer;
        this.type = type;
        // The spectrum title is stored as the value of the transformation parameter.
        transformations.setValue(spectrumTitle);

        // The apply callback ignores its three arguments and runs the update in a cancellable
        // progress dialog. A scatter tile reapplies through the viewer and then reloads its
        // measurement, a spectrum tile recomputes the samples, and both refresh the viewer title.
        transformationPanel = new EditTransformationPanel(transformations, viewer.getFrame(), BreezeType.Project.getColor(), (preProcess, sum, normalized) ->
            BreezeProgressDialog.startProgressWithCancel(viewer.getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    // plot is read when the action runs, not when the lambda is created, so its
                    // value at that point is the one assigned further down.
                    if (plot instanceof ScatterPlot) {
                        viewer.applyChanges(getProgressManager(), () -> plot.setMeasurement(viewer.getMeasurement()), false);
                    } else {
                        viewer.updateSamples(getProgressManager());
                    }
                    viewer.updateTitle();
                }
            }, "Applying pretreatments"), "Select pretreatments", false);
        if (type.equals(AbstractPlot.PlotTypes.Spectrum)) {
            // Only spectrum tiles get a Delete button, which asks the viewer to remove this panel.
            transformationPanel.addButton(EntryMainHelper.createButton("Delete", "explore/delete", () -> viewer.removePlot(this)));
            plot = new SpectrumPlot(viewer);
            // Spectrum tiles use vertical zoom; scatter tiles use freehand selection, which ends
            // up in ScatterPlot.selectArea.
            plot.setRubberAction(AbstractRubberband.RubberAction.Zoom, AbstractRubberband.RubberType.Vertical, null);
        } else {
            // When the node's function is a PcaQuantificationDescriptor, the editor is pointed at
            // that function's transformation parameter before the data reloads. The ScatterPlot
            // constructor stores the node directly, so this override runs only on later setNode
            // calls.
            plot = new ScatterPlot(viewer, node) {
                @Override
                public void setNode(FunctionTreeNode node) {
                    if (node != null && node.getFunction() instanceof PcaQuantificationDescriptor p) {
                        transformationPanel.setParameter(p.getTransformationParameter());
                    }
                    super.setNode(node);
                }
            };
            plot.setRubberAction(AbstractRubberband.RubberAction.Selection, AbstractRubberband.RubberType.Freehand, null);
        }
        plot.setBorder(BorderFactory.createEtchedBorder());
        add(plot, BorderLayout.CENTER);
        this.setBackground(BreezeTheme.getInstance().getPanelBackground());

        // Tile controls and copies of the editor's buttons are merged into one popup on the plot
        // toolbar; the editor keeps its own button instances.
        List<JComponent> tileButtons = new ArrayList<>(viewer.getTiledPane().createButtons(this));
        for (BreezeButton transformationButton : transformationPanel.getButtons()) {
            tileButtons.add(transformationButton.cloneButton());
        }
        plot.addToolbarButton(new BreezePopupButton(tileButtons));
    }

    public AbstractPlot.PlotTypes getType() {
        return type;
    }


    public AbstractPlot getPlot() {
        return plot;
    }

    public void setMeasurement(Measurement measurement) {
        plot.setMeasurement(measurement);
    }


    public void setYMax(Double ymax) {
        plot.setYmax(ymax);
        // A new y maximum changes the bounds, so min and max are recomputed before the content is
        // repainted.
        updateMinMaxAndRepaint();
    }

    public void updateMinMaxAndRepaint() {
        plot.setMinMax();
        plot.contentPaint();
    }

    /**
     * A scatter tile ignores the list and only highlights the viewer's live pixel. A spectrum tile
     * copies each wrapper, transforms the copy's y values and replaces the plot data. If the
     * selected wrapper has id B and the list holds A and B, the new copy of B becomes the
     * selection; if no id matches, the selection becomes null.
     */
    public void drawWrappers(List<SpectrumDataWrapper> wrappers) {
        if (plot instanceof ScatterPlot s) {
            s.select(viewer.getLiveWrapper());
        } else {
            List<DataWrapper> newWrappers = new ArrayList<>();
            SpectrumDataWrapper selection = null;
            for (SpectrumDataWrapper wrapper : wrappers) {
                // The transformed y array is set on the copy, so the wrapper passed in keeps its
                // own y data reference.
                wrapper = wrapper.copy();
                if (plot.wrapper instanceof SpectrumDataWrapper sel && sel.id.equals(wrapper.id)) {
                    selection = wrapper;
                }
                wrapper.setDataY(TransformationParameter.getData(transformations.getTransformationModules(1), wrapper.getDataY()));
                newWrappers.add(wrapper);
            }

            // The selection is set before setData so the repaint that follows uses the new copy
            // rather than a wrapper that has been replaced.
            plot.wrapper = selection;
            plot.setData(newWrappers);
        }
    }

    /**
     * Linear search over the plot's wrappers by sample equality; returns null when no wrapper
     * belongs to the sample, for example in a scatter tile. The double cast only changes the
     * generic type of the list.
     */
    public SampleDataWrapper getSampleWrapper(Sample sample) {
        for (DataWrapper wrapper : (List<DataWrapper>) (List) plot.getWrappers()) {
            if (wrapper instanceof SampleDataWrapper sampleWrapper && sampleWrapper.getSample().equals(sample)) {
                return sampleWrapper;
            }
        }
        return null;
    }

    /**
     * Shared base for both plots. index is the band index under the cursor, wrapper is the
     * selected series, and header and bandNames come from the last raw file passed to setRawFile.
     * selectWrapper and syncIndex do nothing here; only the spectrum plot overrides them.
     */
    public static abstract class AbstractPlot extends BreezeSpectralPlot {
        protected final AverageSpectralViewer viewer;
        protected int index;
        protected DataWrapper wrapper;
        protected Measurement measurement;
        protected RawHeader header;
        protected BandNames bandNames;

        public enum PlotTypes {Spectrum, Scatter}

        public AbstractPlot(AverageSpectralViewer viewer) {
            super(viewer.getFrame());
            this.viewer = viewer;
        }

        public void selectWrapper(DataWrapper wrapper) {
        }

        public void syncIndex(int index, int wrapperIndex) {
        }

        public abstract void setMeasurement(Measurement measurement);

        /**
         * Returns true and keeps the file's header and band names when the file exists, otherwise
         * clears both and returns false; callers load data only on true.
         */
        protected boolean setRawFile(RawFile rawFile) {
            if (RawFile.exists(rawFile)) {
                header = rawFile.header();
                bandNames = header.bandNames();
                // Band names become axis labels only when they are not numeric; numeric names pass
                // null.
                setValues(bandNames.isNumber() ? null : bandNames.toArray());
                return true;
            } else {
                header = null;
                bandNames = null;
                setValues(null);
                return false;
            }
        }
    }


    public static class SpectrumPlot extends AbstractPlot {

        public SpectrumPlot(AverageSpectralViewer viewer) {
            super(viewer);
            setXdesc("Wavelength");
        }

        /**
         * Maps the cursor to data coordinates, finds the band index and the nearest series, and
         * hands both to the viewer so it can keep tiles in step. If the nearest wrapper is not in
         * the list, indexOf gives -1 and syncIndex keeps the old selection.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            List<DataWrapper> wrappers = getWrappers();
            if (wrappers.isEmpty()) {
                return;
            }
            double[] c = new double[2];
            Screen2Real(c, e.getX(), e.getY());
            // Positions at or left of x = 0 send no update.
            if (c[0] > 0) {
                int newIndex = getIndex(c[0]);
                DataWrapper newWrapper = getWrapperClosestTo(c[0], c[1]);
                viewer.syncIndex(newIndex, wrappers.indexOf(newWrapper));
            }
        }

        /**
         * An out-of-range wrapperIndex such as -1 keeps the current selection, but the new band
         * index still takes effect and the plot repaints.
         */
        @Override
        public void syncIndex(int index, int wrapperIndex) {
            this.index = index;
            List<DataWrapper> wrappers = getWrappers();
            if (wrapperIndex >= 0 && wrapperIndex < wrappers.size()) {
                wrapper = wrappers.get(wrapperIndex);
            }
            selectWrapper(wrapper);
        }

        @Override
        public void selectWrapper(DataWrapper wrapper) {
            this.wrapper = wrapper;
            repaint();
        }

        /**
         * Draws two overlays. The first is dotted vertical lines at the RGB band positions in
         * half-transparent band colors. The second, while the mouse is inside and a series is
         * selected, is a cursor readout: a dotted line at the band, x on its left, y on its right,
         * the series name at the top, and a dot in the series color on the data point.
         */
        public void paintLocal(Graphics2D g, AbstractPlotPanel.PlotArea pa) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            double[] c = new double[2];
            if (hasData() && header != null && viewer.showRgbBands()) {
                // The loop below indexes RgbColors by i, so this array must be no longer than
                // RgbColors.
                float[] rgbBandValues = header.rgbBands().getValueArray(bandNames, 3);
                final BasicStroke dotted = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, new float[]{4, 4}, 0f);
                g.setStroke(dotted);

                for (int i = 0; i < rgbBandValues.length; i++) {
                    g.setColor(RtPerfectSpread.withAlpha(RgbBands.RgbColors[i], 128));
                    // Only the screen x is used; the line spans the plot area from sy down by the
                    // area height.
                    Real2Screen(c, rgbBandValues[i], 0);
                    g.drawLine((int) c[0], sy, (int) c[0], sy + pa.height);
                }
            }
            if (wrapper != null && wrapper.hasDataY() && mouseInside) {
                float dataX = wrapper.getXvalueAt(index);
                float dataY = wrapper.getYvalueAt(index);
                Real2Screen(c, dataX, dataY);
                // The marker is at most 15 px and scales down in small plots. At height 500,
                // 500/25 = 20 is capped to 15; at height 200 it is 8, with a half size of 4.
                int size = Math.min(15, pa.height / 25);
                int hsize = size / 2;
                g.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
                final BasicStroke dotted = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, new float[]{4, 4}, 0f);
                g.setStroke(dotted);
                g.drawLine((int) c[0], sy, (int) c[0], sy + pa.height);
                g.setColor(BreezeTheme.getInstance().getLabelForeground());
                String layerDesc = RtDataFormat.toString(dataX);
                FontMetrics fontMetrics = g.getFontMetrics();
                int dw = fontMetrics.stringWidth(layerDesc);
                // Right-aligns the x value 5 px left of the line, so the x and y labels sit on
                // either side of it.
                g.drawString(layerDesc, (int) c[0] - dw - 5, sy + pa.height - 2);
                layerDesc = RtDataFormat.toString(dataY);
                g.drawString(layerDesc, (int) c[0] + 5, sy + pa.height - 2);

                g.drawString(wrapper.getName(), (int) c[0] + 5, sy + 2 + fontMetrics.getHeight());

                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
                g.setColor(wrapper.getColor());
                g.fillOval((int) c[0] - hsize, (int) c[1] - hsize, size, size);
                g.setColor(BreezeTheme.getInstance().getLabelForeground());
                g.drawOval((int) c[0] - hsize, (int) c[1] - hsize, size, size);
            }
        }

        /**
         * While a series is selected under the mouse, returns an HTML table with name, x and y;
         * the y row is labelled "Value" when the axis has no description.
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            if (wrapper != null && wrapper.hasDataY() && mouseInside) {
                float dataX = wrapper.getXvalueAt(index);
                float dataY = wrapper.getYvalueAt(index);
                HtmlBuilder htmlBuilder = new HtmlBuilder();
                htmlBuilder.startTable();
                htmlBuilder.addDataRow("Name", wrapper.getName());
                htmlBuilder.addDataRow(getXaxisDesc(), RtDataFormat.toString(dataX));
                String yDesc = getYaxisDesc();
                if (yDesc == null) {
                    yDesc = "Value";
                }
                htmlBuilder.addDataRow(yDesc, RtDataFormat.toString(dataY));
                htmlBuilder.endTable();
                return htmlBuilder.toString();
            }
            return super.getToolTipText(event);
        }

        @Override
        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;
            // measurement must not be null; its raw file sets the header and axis labels through
            // setRawFile.
            setRawFile(measurement.rawFile());
        }

        protected String getNoSpectraDesc() {
            return UpdateHelper.Product.isRunningProductBreeze() ? "No spectrum available" : "Load an image and add Areas to see average spectra";
        }


    }

    /**
     * Scatter of two property layers of the prediction file, one dot per pixel, stored row-major
     * in arrays of width × frame count. interactionIndex is the highlighted pixel. currentXIndex
     * and currentYIndex are property factor indices and stay -1 until the first successful load.
     */
    public static class ScatterPlot extends AbstractPlot {
        private int interactionIndex;
        private FunctionTreeNode node;
        private DataWrapper w;
        private RawFile rawFile;
        private int currentXIndex = -1;
        private int currentYIndex = -1;

        public ScatterPlot(AverageSpectralViewer viewer, FunctionTreeNode node) {
            super(viewer);
            this.node = node;
        }

        public void select(LiveWrapper wrapper) {
            if (header != null) {
                // Row-major index: with a width of 100, pixel x = 3, y = 2 gives 2 × 100 + 3 =
                // 203.
                interactionIndex = wrapper.y * header.pixelWidth().value + wrapper.x;
                repaint();
            }
        }

        @Override
        public void setMeasurement(Measurement measurement) {
            // The node is dropped only when switching from one measurement to another, so its
            // factors are not used with a different file; the first assignment keeps the node from
            // the constructor.
            if (this.measurement != measurement) {
                if (this.measurement != null) {
                    this.node = null;
                }
                this.measurement = measurement;
            }
            rawFile = measurement.getPrediction();
            if (setRawFile(rawFile)) {
                // One dot per pixel across all frames; loadAxisData and refreshFullData fill these
                // arrays in place, one row of width values per frame.
                int len = header.pixelWidth().value * header.frameCount().value;
                this.setXdesc("x");
                this.setYdesc("y");
                this.setValues(null);
                // The plot keeps a single wrapper, which getWrapper(0) in selectArea and
                // paintLocal relies on.
                getWrappers().clear();

                w = new DataWrapper("Data");
                w.setShowDotBorder(false);
                w.setShowLine(false);
                w.setShowDots(true);
                w.setDotSize(3);
                w.setDataX(new float[len]);
                w.setDataY(new float[len]);
                getWrappers().add(w);
                // The first load defaults to factors 0 and 1; after that, the last chosen axes are
                // kept.
                if (currentXIndex < 0 || currentYIndex < 0) {
                    currentXIndex = 0;
                    currentYIndex = 1;
                }
                if (node != null) {
                    // Clamps to the last factor. With a single factor, size is 0 and both axes
                    // become 0, so x and y show the same property. With no node, refreshFullData
                    // returns early and the arrays stay zero.
                    final int size = node.getAnalyse().getPropertyFactors().size() - 1;
                    currentXIndex = Math.min(currentXIndex, size);
                    currentYIndex = Math.min(currentYIndex, size);
                }
                refreshFullData();
            } else {
                // When no prediction file exists, the plot is emptied.
                setData(new ArrayList<>());
            }
        }

        /**
         * After the base class marks the points, the selected flags of wrapper 0 are turned into
         * an image-space shape using the raster width and frame count, and that shape is passed to
         * the preview panels; header must be set.
         */
        @Override
        protected boolean selectArea(Shape shape, boolean isNegative) {
            boolean selected = super.selectArea(shape, isNegative);
            DataWrapper wrapper = getWrapper(0);
            if (wrapper != null) {
                shape = SelectionAreaBuilder.buildShape(wrapper.getSelected(), header.pixelWidth().value, header.frameCount().value);
                viewer.previewPanels.selectionArea(shape);
            }
            return selected;
        }

        /**
         * Reloads one axis from a single layer, overwriting the x or y array in place, then
         * records the factor index and label and refreshes the bounds.
         */
        private void loadAxisData(int axisIndex, boolean isXAxis) {
            if (isNotLoaded()) return;

            BasicAnalyse analyse = node.getAnalyse();
            PropertyList propertyFactors = analyse.getPropertyFactors();
            int layer = ThumbnailHelper.getBandLayer(header.bandNames(), analyse, propertyFactors.get(axisIndex));

            float[] tmPlot = isXAxis ? w.getDataX() : w.getDataY();
            int index = 0;
            int width = header.pixelWidth().value;
            // try-with-resources closes the frame iterator even if copying throws; each frame adds
            // one image row of width values.
            try (FrameReader.FrameIterator iter = new FrameReader(rawFile.file(), header, new int[]{layer}, false, FrameListFromRaw.Reduce.Original, rawFile.getBadPixels()).iterator()) {
                while (iter.hasNext())
                {
                    FloatFrame frame = (FloatFrame) iter.next();
                    System.arraycopy(frame.origframe[0], 0, tmPlot, index, width);
                    index += width;
                }
            }

            if (isXAxis) {
                currentXIndex = axisIndex;
                setXdesc(propertyFactors.get(axisIndex).getName());
            } else {
                currentYIndex = axisIndex;
                setYdesc(propertyFactors.get(axisIndex).getName());
            }
            finalizeUpdate();
        }

        /**
         * Reloads both axes in one pass over the file; origframe[0] and origframe[1] follow the
         * order of the requested layers, x first and then y.
         */
        private void refreshFullData() {
            if (isNotLoaded()) return;
            BasicAnalyse analyse = node.getAnalyse();
            PropertyList propertyFactors = analyse.getPropertyFactors();

            int xLayer = ThumbnailHelper.getBandLayer(header.bandNames(), analyse, propertyFactors.get(currentXIndex));
            int yLayer = ThumbnailHelper.getBandLayer(header.bandNames(), analyse, propertyFactors.get(currentYIndex));

            int index = 0;
            int width = header.pixelWidth().value;
            try (FrameReader.FrameIterator iter = new FrameReader(rawFile.file(), header, new int[]{xLayer, yLayer}, false, FrameListFromRaw.Reduce.Original, rawFile.getBadPixels()).iterator()) {
                while (iter.hasNext())
                {
                    FloatFrame frame = (FloatFrame) iter.next();
                    System.arraycopy(frame.origframe[0], 0, w.getDataX(), index, width);
                    System.arraycopy(frame.origframe[1], 0, w.getDataY(), index, width);
                    index += width;
                }
            }

            setXdesc(propertyFactors.get(currentXIndex).getName());
            setYdesc(propertyFactors.get(currentYIndex).getName());
            finalizeUpdate();
        }

        private boolean isNotLoaded() {
            return node == null || this.rawFile == null || header == null;
        }

        /**
         * The values have changed, so the bounds and the density buckets of the single wrapper are
         * recomputed before the content is repainted.
         */
        private void finalizeUpdate() {
            setMinMax();
            SpectralPlotHelper.computeDensityBuckets(w);
            contentPaint();
            repaint();
        }

        /**
         * Java's % keeps the sign of the dividend, so negative results are shifted up: index 0,
         * add -1, size 4 gives -1, then 3; index 3, add 1 gives 0. size must be non-zero, which
         * the callers check with isEmpty.
         */
        private int wrapIndex(int index, int add, int size) {
            index = (index + add) % size;
            return index < 0 ? index + size : index;
        }

        public void offsetX(int dir) {
            if (node == null || node.getAnalyse().getPropertyFactors().isEmpty()) return;
            currentXIndex = wrapIndex(currentXIndex, dir, node.getAnalyse().getPropertyFactors().size());
            loadAxisData(currentXIndex, true);
        }

        public void offsetY(int dir) {
            if (node == null || node.getAnalyse().getPropertyFactors().isEmpty()) return;
            currentYIndex = wrapIndex(currentYIndex, dir, node.getAnalyse().getPropertyFactors().size());
            loadAxisData(currentYIndex, false);
        }

        /**
         * Shifts both axes by the same step and rereads both layers in one pass.
         */
        public void offsetBoth(int dir) {
            if (node == null || node.getAnalyse().getPropertyFactors().isEmpty()) return;
            int size = node.getAnalyse().getPropertyFactors().size();
            currentXIndex = wrapIndex(currentXIndex, dir, size);
            currentYIndex = wrapIndex(currentYIndex, dir, size);
            refreshFullData();
        }

        /**
         * Circles the interaction pixel when it is within the data and live spectra are shown; the
         * local w refers to the same wrapper as the field.
         */
        public void paintLocal(Graphics2D g, AbstractPlotPanel.PlotArea pa) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double[] c = new double[2];
            DataWrapper w = getWrapper(0);
            if (w != null && interactionIndex >= 0 && interactionIndex < w.getSize() && viewer.showLiveSpectrum()) {
                Real2Screen(c, w.getXvalueAt(interactionIndex), w.getYvalueAt(interactionIndex));
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
                g.setColor(selectionColor);
                g.fillOval((int) (c[0] - 5), (int) (c[1] - 5), 10, 10);
                g.setColor(BreezeTheme.getInstance().getLabelForeground());
                g.drawOval((int) (c[0] - 5), (int) (c[1] - 5), 10, 10);
            }

        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            if (getWrappers().isEmpty()) return;

            double[] p = new double[2];
            Screen2Real(p, e.getX(), e.getY());

            // A negative index skips the live update, but the plot still repaints.
            interactionIndex = getIndexClosestTo((float) p[0], (float) p[1]);
            if (interactionIndex >= 0 && viewer.showLiveSpectrum()) {
                // The scatter index is the pixel index in row-major image order
                int x = interactionIndex % header.pixelWidth().value;
                int y = interactionIndex / header.pixelWidth().value;
                Rectangle area = new Rectangle(x, y, 1, 1);
                viewer.previewPanels.interact(area);
                // Asks the viewer for the spectrum of that single pixel and passes the result,
                // with its coordinates, to liveSpectrum.
                viewer.getting(measurement, area, spectrum -> viewer.liveSpectrum(this, x, y, spectrum));
            }
            repaint();
        }

        /**
         * Runs the viewer's apply step in a cancellable progress dialog, then reloads this plot
         * through setMeasurement.
         */
        public void applyChanges(boolean refresh) {
            BreezeProgressDialog.startProgressWithCancel(viewer.getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    viewer.applyChanges(getProgressManager(), () -> setMeasurement(measurement), refresh);
                }
            }, "Applying changes");
        }

        /**
         * Adds menu entries only when a node is set: PCA options when the function is a
         * PcaQuantificationDescriptor, Next and Previous to shift both axes, and one entry per
         * factor for each axis. Choosing the axis already shown does nothing.
         */
        @Override
        protected BreezeContextMenu createBreezePopupMenu() {
            BreezeContextMenu menu = super.createBreezePopupMenu();

            if (node != null) {
                menu.addSeparator();
                if (node.getFunction() instanceof PcaQuantificationDescriptor p) {
                    p.addPopupMenu(viewer.getFrame(), menu, () -> applyChanges(true));
                    menu.addSeparator();
                }
                menu.addButtonCloseClick("Next", () -> offsetBoth(1));
                menu.addButtonCloseClick("Previous", () -> offsetBoth(-1));
                menu.addSeparator();

                PropertyList factors = node.getAnalyse().getPropertyFactors();
                menu.addSubMenu("X Axis", menu1 -> {
                    for (int index = 0; index < factors.size(); index++) {
                        // The lambda needs an effectively final copy of the loop index.
                        final int indexCopy = index;
                        menu1.addButtonCloseClick(factors.get(index).getName(), () -> {
                            if (currentXIndex != indexCopy) {
                                loadAxisData(indexCopy, true);
                            }
                        });
                    }
                });
                menu.addSubMenu("Y Axis", menu1 -> {
                    for (int index = 0; index < factors.size(); index++) {
                        final int indexCopy = index;
                        menu1.addButtonCloseClick(factors.get(index).getName(), () -> {
                            if (currentYIndex != indexCopy) {
                                loadAxisData(indexCopy, false);
                            }
                        });
                    }
                });
            }
            return menu;
        }

        /**
         * Replaces the node and rereads both axes with the current indices; nothing loads until a
         * measurement with a prediction file has set the header.
         */
        public void setNode(FunctionTreeNode node) {
            this.node = node;
            refreshFullData();
        }

        protected String getNoSpectraDesc() {
            return "No data available";
        }

        @Override
        public PlotType getType() {
            return PlotType.Scatter;
        }
    }

    /**
     * Weight and minimized state are stored for the tiled pane and have no other effect in this
     * class.
     */
    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public boolean isMinimized() {
        return minimized;
    }

    @Override
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    @Override
    public String getTitle() {
        // The tile title comes from the plot.
        return plot.getTitle();
    }


    /**
     * Standalone demo showing a spectrum plot for a stubbed viewer. It uses a five-band header
     * with RGB bands 1, 2 and 3, and two sample areas with identical profiles, in a 600 × 600
     * window.
     */
    public static void main(String[] args) {
        Evince.setLookAndFeel();
        BreezeFrame f = new BreezeFrame(UpdateHelper.Product.Unknown);
        f.setTitle("Spectral Plot in Viewer");

        EntryMainPanel entryMainPanel = new EntryMainPanel() {
            @Override
            public BreezeFrame getFrame() {
                return f;
            }
        };
        AverageSpectralViewer viewer = new AverageSpectralViewer(entryMainPanel, null, null, false);

        SpectrumPlot p = new SpectrumPlot(viewer);
        p.setGridColor(Color.gray);
        p.setZeroColor(Color.black);
        p.setRubberAction(AbstractRubberband.RubberAction.Selection, AbstractRubberband.RubberType.Freehand, Cursor.getDefaultCursor());

        List bandNames1 = new ArrayList<>();

        RawHeader rawHeader = new RawHeader();

        BandNames bandNames = new BandNames("1", "2", "3", "4", "5");
        rawHeader.setBandNames(bandNames);
        rawHeader.setRgbBands(new RgbBands(1, 2, 3));
        // The anonymous raw file overrides exits to return true; the list passed in is empty.
        CachedRawFile rawFile = new CachedRawFile(bandNames1, rawHeader, null) {
            @Override
            public boolean exits() {
                return true;
            }
        };
        MeasurementWithoutIO measurement = new MeasurementWithoutIO() {
            @Override
            public RawFile rawFile() {
                return rawFile;
            }
        };
        SampleArea sampleA = new SampleArea(new RootSample(), "A", Color.red);
        sampleA.getSamplePath().setAverageProfile(new float[]{1, 2, 1, 2, 1});
        measurement.sampleAreas.add(sampleA);
        SampleArea sampleB = new SampleArea(new RootSample(), "B", Color.green);
        sampleB.getSamplePath().setAverageProfile(new float[]{1, 2, 1, 2, 1});
        measurement.sampleAreas.add(sampleB);
        // The measurement is set before the data so the header and band labels are in place when
        // the wrappers arrive.
        p.setMeasurement(measurement);
        float[] x = bandNames.toFloatArray();
        List<DataWrapper> wrappers = new ArrayList<>();
        for (Sample sample : measurement.sampleAreas) {
            // Wrappers are built from the band names as x values and each sample's average
            // profile.
            wrappers.add(RgbBandPanel.SpectrumRgbBandsPlot.createWrapper(x, sample));
        }
        p.setData(wrappers);

        f.setSize(600, 600);
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        f.setContentPane(p);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }


}
