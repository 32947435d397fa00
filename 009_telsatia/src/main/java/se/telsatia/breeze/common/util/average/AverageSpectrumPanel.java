/*
 * A Swing panel that shows spectral curves in one plot and lets the user choose spectral filters
 * that reshape each curve before it is drawn. drawWrappers copies the incoming curves and runs
 * each copy through the chosen transformation modules. It keeps the highlighted curve by id, then
 * recomputes the axis ranges and repaints. SpectrumPlot passes pointer moves up to the viewer, and
 * syncIndex sets its hover band index and highlighted curve, which paint draws as a marker.
 * SampleDataWrapper passes name and colour changes through to a SampleArea and takes that sample's
 * id.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.evince.datasource.reference.EndMemberExportInfo;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;

public class AverageSpectrumPanel extends JPanel
{
    /**
     * Editor for the transformations field below; any change makes the viewer rebuild its samples
     * and title.
     */
    public EditTransformationPanel transformationPanel;
    public final SpectrumPlot spectrumPlot;
    public final TransformationParameter transformations = new TransformationParameter();

    public AverageSpectrumPanel(AverageSpectrumViewer viewer, String pretreatment)
    {
        super(new BorderLayout());
        // The pretreatment is stored before the editor is built, so the editor opens showing it.
        this.transformations.setValue(pretreatment);
        this.transformationPanel = new EditTransformationPanel(transformations, viewer.getFrame(), BreezeType.Project.getColor(), (p, o, b) -> {viewer.updateSamples(); viewer.updateTitle();}, "Select spectral filters", false);
        // The Remove button asks the viewer to drop this whole panel, not a single curve.
        transformationPanel.addButton(EntryMainHelper.createButton("Remove", "explore/remove", () -> viewer.removePlot(this)));

        this.spectrumPlot = new SpectrumPlot(viewer);
        // Rubber-band dragging zooms along one axis only (the vertical rubber type).
        this.spectrumPlot.setRubberAction(AbstractRubberband.RubberAction.Zoom, AbstractRubberband.RubberType.Vertical, null);
        add(spectrumPlot, BorderLayout.CENTER);
        setBackground(BreezeTheme.getInstance().getPanelBackground());
    }

    public void setMeasurement(Measurement measurement)
    {
        RawFile rawFile = measurement.rawFile();
        // The plot ignores a null raw file, so a measurement without one keeps the previous header
        // and band names.
        spectrumPlot.setMeasurement(rawFile);
    }

    public void setYMax(Double yMax)
    {
        spectrumPlot.setYmax(yMax);
        updateMinMaxAndRepaint();
    }

    public void updateMinMaxAndRepaint()
    {
        // Ranges must be recomputed before contentPaint, or the redraw uses stale limits (for
        // example after setYMax).
        spectrumPlot.setMinMax();
        spectrumPlot.contentPaint();
    }

    /**
     * Works on copies, so filtering never changes the caller's wrappers, and each call starts
     * again from the unfiltered data. If no copy matches the highlighted curve's id, the highlight
     * is cleared.
     */
    public void drawWrappers(List<SpectrumDataWrapper> wrapperList)
    {
        ArrayList<DataWrapper> wrappers = new ArrayList<>();
        DataWrapper selected = null;
        for (SpectrumDataWrapper w : wrapperList)
        {
            SpectrumDataWrapper wc = w.copy();
            if (spectrumPlot.wrapper instanceof SpectrumDataWrapper sw && sw.id == wc.id)
                selected = wc;
            List<RtModule> list = transformations.getTransformationModules(1);
            // Replaces the copy's Y values with the output of the filter chain. With an empty
            // chain the data depend on what getData does with no modules.
            wc.setDataY(TransformationParameter.getData(list, wc.getDataY()));
            wrappers.add(wc);
        }
        // The selection is set before setData so the next paint marks the filtered copy and not
        // the old object.
        spectrumPlot.wrapper = selected;
        spectrumPlot.setData(wrappers);
        updateMinMaxAndRepaint();
    }

    public static class SpectrumPlot extends SpectralPlot
    {
        /**
         * Band index of the hover marker, set by syncIndex and read in paint.
         */
        private int index;
        /**
         * Curve that paint marks at index; null means no marker.
         */
        private DataWrapper wrapper;
        private final AverageSpectrumViewer viewer;
        /**
         * Set only by setMeasurement with a non-null file; paint reads its RGB bands.
         */
        private RawHeader header;

        public SpectrumPlot(AverageSpectrumViewer viewer)
        {
            this.viewer = viewer;
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground());
            setForeground(theme.getLabelForeground());
            setGridColor(theme.getPlotGridColor());
        }

        /**
         * Builds a context menu with export, clipboard and zoom actions. It is added to the frame
         * and placed at the click only when resize() succeeds.
         */
        protected void createPopupMenu(MouseEvent event)
        {
            BreezeFrame frame = viewer.getFrame();
            BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);
            popupDialog.addButtonCloseClick("Save averages spectral data", () -> exportSpectra());
            popupDialog.addButtonCloseClick("Copy to clipboard", () -> copyToClipboard());
            popupDialog.addSeparator();
            popupDialog.addButtonCloseClick("Zoom all", () -> zoomAll());
            if (popupDialog.resize())
            {
                frame.addPage(popupDialog);
                popupDialog.setPositionLater(event);
            }
        }

        public void exportSpectra()
        {
            // Exports only curves that belong to samples; other SpectrumDataWrappers are left out.
            AbstractExportInfo.ExportDataNow(getSpectralMatrix(getSampleDataWrappers()).createTableModel(true), false, new EndMemberExportInfo());
        }

        public List<DataWrapper> getSampleDataWrappers()
        {
            ArrayList<DataWrapper> list = new ArrayList<>();
            for (DataWrapper p: getWrappers())
                if (p instanceof SampleDataWrapper)
                    list.add(p);
            return list;
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            super.mouseMoved(e);
            List<DataWrapper> wrappers = getWrappers();
            // Rounds the pointer's x to the nearest band and clamps it to 0..n-1. For example,
            // with 10 bands, x 3.6 gives 4 and x 12.0 gives 9. Points with x at or below 0 are
            // ignored.
            if (wrappers.size() > 0)
            {
                int numberOfValues = getNumberOfValues();
                double[] real = new double[2];
                Screen2Real(real, e.getX(), e.getY());
                if (real[0] > 0)
                {
                    int index = (int)Math.max(0, Math.min(numberOfValues-1, real[0] + 0.5));
                    DataWrapper wrapper = getWrapperClosestTo(index, real[1]);
                    // The viewer gets the curve's position in the list. indexOf yields -1 when the
                    // curve isn't in it, and syncIndex then keeps the current highlight.
                    viewer.syncIndex(index, wrappers.indexOf(wrapper));
                }
            }
        }

        public void syncIndex(int index, int wrapperIndex)
        {
            this.index = index;
            List<DataWrapper> wrappers = getWrappers();
            // An out-of-range wrapperIndex such as -1 leaves the current highlight. The index is
            // still updated and the plot repainted.
            if (wrapperIndex >= 0 && wrapperIndex < wrappers.size())
               wrapper = wrappers.get(wrapperIndex);
            selectWrapper(wrapper);
        }

        public void selectWrapper(DataWrapper wrapper)
        {
            this.wrapper = wrapper;
            repaint();
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            Graphics2D g2 = (Graphics2D)g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            double[] screen = new double[2];

            if (viewer.showRgbBands())
            {
                // Needs header, so setMeasurement must have been given a non-null file before RGB
                // bands are shown.
                int[] rgbBands = header.rgbBands().getArray();
                g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
                for (int i = 0; i < rgbBands.length; i++)
                {
                    // Line i takes colour i of RgbBands.RgbColors at alpha 128, which is half
                    // transparent. Only the x of band rgbBands[i] is used; the y of 0 is ignored.
                    g2.setColor(RtPerfectSpread.withAlpha(RgbBands.RgbColors[i], 128));
                    Real2Screen(screen, rgbBands[i], 0);
                    g2.drawLine((int)screen[0], sy, (int)screen[0], sy + localPlotArea.height);
                }
            }

            if (wrapper != null && wrapper.hasDataY())
            {
                double value = wrapper.getYvalueAt(index);
                Real2Screen(screen, index, value);
                // Marker size grows with plot height up to 15 px. For example, a height of 250
                // gives s=10 and sh=5, while 500 or more gives 15.
                int s = Math.min(15, localPlotArea.height / 25);
                int sh = s / 2;
                g2.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
                g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
                g2.drawLine((int)screen[0], sy, (int)screen[0], sy + localPlotArea.height);
                g2.setColor(BreezeTheme.getInstance().getLabelForeground());
                String bandName = getValue(index);
                FontMetrics fm = g2.getFontMetrics();
                int sw = fm.stringWidth(bandName);
                // Band name goes left of the dashed line and the value right of it, both just
                // above the plot top. The curve name goes one text line lower.
                g2.drawString(bandName, (int)screen[0] - sw - 5, sy - 2);
                g2.drawString(RtDataFormat.toString(value), (int)screen[0] + 5, sy - 2);
                g2.drawString(wrapper.getName(), (int)screen[0] + 5, sy + 2 + fm.getHeight());
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
                g2.setColor(wrapper.getColor());
                // Filled dot in the curve's colour, centred on the data point, with a
                // label-coloured outline drawn after it.
                g2.fillOval((int)screen[0] - sh, (int)screen[1] - sh, s, s);
                g2.setColor(BreezeTheme.getInstance().getLabelForeground());
                g2.drawOval((int)screen[0] - sh, (int)screen[1] - sh, s, s);
            }
        }

        public void setMeasurement(RawFile rawFile)
        {
            // A null file changes nothing, keeping any earlier header and axis labels.
            if (rawFile != null)
            {
                this.header = rawFile.header();
                setXdesc("Wavelength");
                BandNames bandNames = this.header.bandNames();
                // Band names become the x-axis labels, one per band index, which getValue later
                // reads.
                String[] values = new String[bandNames.size()];
                for (int i = 0; i < bandNames.size(); i++)
                    values[i] = bandNames.get(i);
                setValues(values);
            }
        }

        @Override
        public String getToolTipText(MouseEvent event)
        {
            double[] real = new double[2];
            Screen2Real(real, event.getX(), event.getY());
            if (real[0] > 0)
            {
                // Unlike mouseMoved, the rounded index isn't clamped here. The wavelength row
                // appears only when some curve is near the pointer; otherwise the default tooltip
                // is used.
                int index = (int)(real[0] + 0.5);
                DataWrapper wrapper = getWrapperClosestTo(index, real[1]);
                if (wrapper != null)
                {
                    StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
                    tooltip.append("<tr><td>").append("Wavelength:").append("</td>");
                    tooltip.append("<td>").append(getValue(index)).append("</td></tr>");
                    tooltip.append("</table></html>");
                    return tooltip.toString();
                }
            }
            return super.getToolTipText(event);
        }
    }

    public static class SpectrumDataWrapper extends DataWrapper
    {
        /**
         * Each wrapper gets a new unique id, which SampleDataWrapper replaces with its sample's
         * id.
         */
        public String id = UniqueUID.getUniqueId();
        public SpectrumDataWrapper(String name)
        {
            this(null, name);
        }

        public SpectrumDataWrapper(float[] data)
        {
            this(data, "");
        }

        public SpectrumDataWrapper(float[] data, String name)
        {
            super(data, name);
        }

        @Override
        public SpectrumDataWrapper copy()
        {
            // Narrows the return type so drawWrappers can read id on the copy.
            return (SpectrumDataWrapper) super.copy();
        }
    }

    public SampleDataWrapper getSampleWrapper(Sample sample)
    {
        // Linear search by equals over the plot's current curves; returns null when no sample
        // curve matches.
        for (DataWrapper w : spectrumPlot.getWrappers())
        {
            if (w instanceof SampleDataWrapper sw && sw.getSample().equals(sample))
                return sw;
        }
        return null;
    }

    public static class SampleDataWrapper extends SpectrumDataWrapper
    {
        private final SampleArea sample;

        public SampleDataWrapper(float[] data, SampleArea sample)
        {
            super(data);
            // sample must be assigned before setColor, because the overridden setColor writes
            // through to it.
            this.sample = sample;
            // Sharing the sample's id lets drawWrappers keep the highlight on this sample across
            // redraws.
            this.id = sample.id;
            setColor(sample.getColor());
        }

        public Sample getSample()
        {
            return sample;
        }

        @Override
        public void setColor(Color color)
        {
            super.setColor(color);
            // Keeps the sample's colour in step with the curve's, so both views show the same
            // colour.
            sample.setColor(color);
        }

        @Override
        public void setName(String name)
        {
            super.setName(name);
            sample.setName(name);
        }

        @Override
        public String getName()
        {
            // Reads the sample, not the wrapper's own name, so a name set directly on the sample
            // shows in paint.
            return sample.getName();
        }
    }

    public static class SampleArea extends Sample
    {
        public String id = UniqueUID.getUniqueId();
        private String name;
        private Color color;

        public SampleArea(RootSample rootSample, String name, Color color)
        {
            super(rootSample);
            this.name = name;
            this.color = color;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }

        public void setColor(Color color)
        {
            this.color = color;
        }

        public Color getColor()
        {
            return this.color;
        }
    }
}
