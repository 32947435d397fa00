/*
 * Plots one chosen set of curves against wavelength index for the wavelength-selection step:
 * pretreated sample spectra, model loadings or weights, or the Importance or SNR column of the
 * wavelength table. Toggle buttons set tabIndex and call update, which rebuilds a list of
 * DataWrappers, refreshes the x labels from the table and passes the list to the plot, showing a
 * category legend when one applies. Band selection works both ways through the shared boolean mask
 * selband. Dragging on the plot fills it and sends it to imagePanel, while the nested table class
 * pushes row selections back through setSelectedRows and uses a flag to keep its own updates from
 * being echoed. Each paint shades the included bands from imagePanel first and then draws any
 * selection over them.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.Getter;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.CommonModelSettings;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableSorter;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;
import se.telsatia.map.simpletableeditor.CellIdentifier;

/**
 * Lays out a GridBagLayout of three rows: the title label across both columns, the plot (which
 * takes all extra space) beside a fixed-width legend, and a centred row of plot toggle buttons.
 */
public class WavelenghtPreviewPanel extends JPanel implements CellIdentifier {

    /**
     * An inner, non-static class, so its mouse handlers read and write the outer selband and call
     * imagePanel directly.
     */
    private final WavelengthSpectralPlot spectralPlot = new WavelengthSpectralPlot();

    private final LegendPanel legendPanel = new LegendPanel();
    private final BreezeLabel previewLabel = new BreezeLabel("Preview");
    /**
     * Supplies the included-band state, the SNR checkbox and the selection colour, and receives
     * every selection change made on the plot.
     */
    private final SelectWavelengthPanelStep imagePanel;
    /**
     * One flag per wavelength index, true when that index is selected; null means nothing is
     * selected. Written by the plot's mouse handlers and by setSelectedRows, and read by paint.
     */
    private boolean[] selband;
    private final Model model;
    private final TransformationPanel pretreatmentPanel;
    private final BreezeTablePanel tablePanel;
    /**
     * 0 spectrum, 1 loadings, 2 weights, 3 importance, 4 SNR; the default 0 matches the Spectrum
     * button, which is created selected.
     */
    private int tabIndex;
    private final String spectrumTitle;

    public WavelenghtPreviewPanel(SelectWavelengthPanelStep imagePanel,
                                  BreezeTablePanel tablePanel,
                                  Analyse analyse,
                                  Model model,
                                  TransformationPanel pretreatmentPanel,
                                  Measurement measurement) {
        super(new GridBagLayout());
        this.imagePanel = imagePanel;
        this.tablePanel = tablePanel;
        this.model = model;
        this.pretreatmentPanel = pretreatmentPanel;

        previewLabel.setPreferredSize(new Dimension(100, 20));
        // Built once here because the measurement is not kept, so later updates reuse this text.
        spectrumTitle = PixelExplorePanel.getSpectralTitle(measurement) + " with pretreatments";
        add(previewLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0,
                                                 GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                 new Insets(6, 6, 6, 6), 0, 0));
        // Registration makes Swing ask the overridden getToolTipText for text at each mouse
        // position over the plot.
        ToolTipManager.sharedInstance().registerComponent(spectralPlot);
        add(spectralPlot, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                                                 GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                 new Insets(6, 6, 6, 6), 0, 0));
        add(legendPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
        // Width is fixed at 100 and height is left at 0, so the legend's height follows the row,
        // which the plot's weight makes fill the panel.
        legendPanel.setPreferredSize(new Dimension(100, 0));

        spectralPlot.setXdesc("Wavelength");
        BreezeTheme theme = BreezeTheme.getInstance();
        spectralPlot.setBackground(theme.getPanelBackground());
        spectralPlot.setForeground(theme.getLabelForeground());
        setOpaque(false);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setOpaque(false);
        // The ButtonGroup keeps exactly one plot mode selected; each runnable stores its tab
        // index, which re-renders at once.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonPanel.add(new PlotToggleButton("Spectrum", buttonGroup, true, () -> setTabIndex(0)));
        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
        // Loadings, Weights and Importance are offered only for non-runtime methods other than
        // SimcaClassification. Loadings also need a model that carries samples, and Weights and
        // Importance need supportImportance. Spectrum and SNR are always added.
        if (!modelMethod.isRuntime() && modelMethod != BasicAnalyse.ModelMethod.SimcaClassification) {
            if (model instanceof Model.ModelWithSample || model instanceof SampleModel) {
                buttonPanel.add(new PlotToggleButton("Loadings", buttonGroup, false, () -> setTabIndex(1)));
            }
            if (modelMethod.supportImportance()) {
                buttonPanel.add(new PlotToggleButton("Weights", buttonGroup, false, () -> setTabIndex(2)));
                buttonPanel.add(new PlotToggleButton("Importance", buttonGroup, false, () -> setTabIndex(3)));
            }
        }
        buttonPanel.add(new PlotToggleButton("SNR", buttonGroup, false, () -> setTabIndex(4)));
        add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0, 0,
                                                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                new Insets(6, 6, 6, 6), 0, 0));
        // Only a WavelengthBreezeTable forwards table row selections into this panel; with any
        // other table panel the plot selection changes only through the mouse.
        if (tablePanel instanceof WavelengthBreezeTable wavelengthTable) {
            wavelengthTable.addSpectralPlotInteraction(this);
        }
    }

    private void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
        update();
    }

    /**
     * Copies the row names in getTableList order into the plot's x-axis labels. The raw cast
     * relies on the list holding WavelengthClass entries, and each render path calls this before
     * building its curves.
     */
    private void setValues() {
        ArrayList<SelectWavelengthPanelStep.WavelengthClass> wavelengthList = (ArrayList) tablePanel.getTableList();
        final String[] values = new String[wavelengthList.size()];
        for (int i = 0; i < wavelengthList.size(); i++) {
            values[i] = wavelengthList.get(i).name;
        }
        spectralPlot.setValues(values);
    }

    /**
     * Any tabIndex outside 0 to 4 leaves the label and plot unchanged. For SNR the checkbox is
     * switched on through setSelectedAndTrigger, if it is not already on, before the SNR column is
     * read.
     */
    public void update() {
        if (tabIndex == 0) {
            previewLabel.setText(spectrumTitle);
            setBySamples();
        } else if (tabIndex == 1) {
            previewLabel.setText("Model loadings");
            setByLoadingOrWeights("P");
        } else if (tabIndex == 2) {
            previewLabel.setText("Model weights");
            setByLoadingOrWeights("W");
        } else if (tabIndex == 3) {
            previewLabel.setText("Importance");
            setByType("Importance");
        } else if (tabIndex == 4) {
            previewLabel.setText("Signal-to-noise ratio");
            if (!imagePanel.getSnrCheckBox().isSelected()) {
                imagePanel.getSnrCheckBox().setSelectedAndTrigger(true);
            }
            setByType("SNR");
        }
    }

    /**
     * Draws at most about 100 sample curves. Samples whose average profile is null are skipped.
     * With no included samples the plot gets an empty list and the legend is left as it was.
     */
    private void setBySamples() {
        List<DataWrapper> wrappers = new ArrayList<>();
        var sampleList = model.getIncludedSampleList();
        if (!sampleList.isEmpty()) {
            setValues();
            // Every drawn profile passes through the same pretreatment module list, so all curves
            // show the same transformations.
            List<RtModule> list = pretreatmentPanel.getTransformationModules(1);
            // Spreads the drawn samples over the whole list: 250 samples give a step of 2.5,
            // visiting indices 0, 2, 5, 7, 10 and so on, which is 100 curves. With 40 samples the
            // step is 1 and every sample is drawn.
            double stepSize = Math.max(1.0, sampleList.size() / 100.0);
            CategoryFactor factor = null;
            // Curves are coloured by class only when the first selected variable of a sample-based
            // model is a CategoryFactor; otherwise factor stays null and the legend is hidden.
            if (model instanceof Model.ModelWithSample modelWithSample) {
                if (modelWithSample.getSelectedVariables().getFirst() instanceof CategoryFactor cf) {
                    factor = cf;
                }
            }
            for (double si = 0; si < sampleList.size(); si += stepSize) {
                Sample sample = sampleList.get((int) si);
                float[] averageProfile = sample.getPath().getAverageProfile();
                if (averageProfile != null) {
                    float[] inData = TransformationParameter.getData(list, averageProfile);
                    final boolean hasReferences = sample.measurement().hasReferences();
                    final DenseVector data = new DenseVector(inData.length);
                    for (int i = 0; i < inData.length; i++) {
                        if (hasReferences) {
                            // For measurements with references, each transformed value is capped
                            // at 10 before plotting; other measurements keep their values as they
                            // are.
                            data.set(i, Math.min(10, inData[i]));
                        } else {
                            data.set(i, inData[i]);
                        }
                    }
                    SampleDataWrapper wrapper = new SampleDataWrapper(data, sample);
                    // The foreground colour is the default, and it is replaced only when the
                    // factor, the sample's value and the matching class all resolve.
                    wrapper.setColor(BreezeTheme.getInstance().getLabelForeground());
                    if (factor != null) {
                        Float value = sample.getSampleValues().getValue(factor);
                        if (value != null) {
                            // The stored float is truncated to an int and used as the class index.
                            CatClass catClass = factor.getClassByValueIdx(value.intValue());
                            if (catClass != null) {
                                wrapper.setColor(catClass.getColor());
                            }
                        }
                    }
                    wrappers.add(wrapper);
                }
            }
            setLegend(factor);
        }
        spectralPlot.setData(wrappers);
    }

    /**
     * Draws one curve per component of the model matrix named by name ("P" or "W") across the full
     * wavelength range. If Model.getEvinceModel returns null, the plot is cleared and the legend
     * is left unchanged.
     */
    private void setByLoadingOrWeights(String name) {
        List<DataWrapper> wrappers = new ArrayList<>();
        AbstractModel evinceModel = Model.getEvinceModel(model);
        if (evinceModel != null) {
            setValues();
            AbstractDataMatrix loadings = evinceModel.getMatrixByName(name);
            int components = loadings.getN();
            // getKref gives the dataset index of each matrix column; subtracting startIndex turns
            // it into a plot position.
            int[] ref = loadings.getKref();
            CommonModelSettings.EvinceWavelengthIndex wavelengthIndex = new CommonModelSettings.EvinceWavelengthIndex(evinceModel.getDataSet());
            int startIndex = wavelengthIndex.getIndex(0);
            int total = wavelengthIndex.getWavelengthCount();
            final CategoryFactor factor = new CategoryFactor("Component", "ID");
            for (int ci = 0; ci < components; ci++) {
                final DenseVector data = new DenseVector(total);
                // Walks plot positions ti and matrix columns li together, so ref must be
                // ascending. With startIndex 10, ref {12,13,17} and total 8, positions 2, 3 and 7
                // get values and the rest are 0.
                for (int ti = 0, li = 0; ti < total; ti++) {
                    if (li < ref.length && ref[li] - startIndex == ti) {
                        data.set(ti, loadings.getValue(ci, li));
                        li++;
                    } else {
                        data.set(ti, 0);
                    }
                }

                // A zero value counts as a gap, so wavelengths the model does not use break the
                // line instead of being drawn at zero.
                DataWrapper wrapper = new DataWrapper(data, name.toLowerCase() + (ci + 1)) {
                    @Override
                    public boolean isGap(int i) {
                        return getYvalueAt(i) == 0.0;
                    }
                };
                // A throwaway CategoryFactor holds one class per component, which gives each curve
                // a distinct colour and feeds the legend.
                CatClass catClass = factor.addClass(wrapper.toString());
                wrapper.setColor(catClass.getColor());
                wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
                wrappers.add(wrapper);
            }
            setLegend(factor);            
        }
        spectralPlot.setData(wrappers);
    }

    /**
     * Plots one table column, found by its header text, as a single curve. If the header is
     * absent, getColumnIndex throws and the empty catch leaves wrappers empty, so the plot is
     * cleared.
     */
    private void setByType(String type) {
        List<DataWrapper> wrappers = new ArrayList<>();
        BreezeTable table = tablePanel.getTable();
        try {
            final int column = table.getColumnModel().getColumnIndex(type);
            setValues();
            int rows = table.getRowCount();
            // Each value is stored at the sorter's indexes[i] rather than at view row i, so the
            // curve follows the sorter's index order and not the order of the current view.
            int[] indexes = ((BreezeTableSorter)table.getModel()).getIndexes();
            // The loop runs exactly once, so the single curve always gets the colour
            // generateColor(1).
            for (int ti = 0; ti < 1; ti++) {
                final DenseVector data = new DenseVector(rows);
                for (int i = 0; i < rows; i++) {
                    // Cells that are not FunctionResultNoFactor stay 0 and are drawn as gaps by
                    // the wrapper below.
                    if (table.getValueAt(i, column) instanceof SelectWavelengthPanelStep.FunctionResultNoFactor factorResult) {
                        data.set(indexes[i], factorResult.getValue());
                    }
                }
                DataWrapper wrapper = new DataWrapper(data, type) {
                    @Override
                    public boolean isGap(int i) {
                        return getYvalueAt(i) == 0.0;
                    }
                };
                wrapper.setColor(RtPerfectSpread.generateColor(ti + 1));
                wrapper.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
                wrappers.add(wrapper);
            }
            setLegend(null);
        } catch (Exception e) {
        }
        spectralPlot.setData(wrappers);        
    }

    /**
     * A null factor hides the legend; otherwise the legend's title and classes are taken from the
     * factor.
     */
    private void setLegend(CategoryFactor factor) {
        legendPanel.setVisible(factor != null);
        if (factor != null) {
            legendPanel.setTitle(factor.getName());
            legendPanel.setClassTypes(null, factor, null);
            legendPanel.repaint();
        }
    }

    /**
     * Receives wavelength indices from the table; each must be below the plot's value count. It
     * replaces the mask and only repaints, without calling imagePanel, so a table selection does
     * not loop back to the table.
     */
    public void setSelectedRows(int[] selectedRows) {
        if (spectralPlot.getNumberOfValues()>0) {
            selband = new boolean[spectralPlot.getNumberOfValues()];
            for (int selectedRow : selectedRows) {
                selband[selectedRow] = true;
            }
            repaint();
        }
    }

    /**
     * The wavelength table of the select wavelength step; column 0 holds the wavelength rows.
     */
    public static class WavelengthBreezeTable extends BreezeTablePanel {
        /**
         * Both the column read for WavelengthClass values in getSelectedWavelength and the column
         * passed to SelectHelper lookups.
         */
        public final int includeColumn = 0;
        /**
         * True only while spectralSelectionChanged rewrites the selection, so the listener added
         * in addSpectralPlotInteraction does not send that change back to the preview panel.
         */
        public boolean addingSelectionFromInteraction = false;

        public WavelengthBreezeTable() {
            BreezeTable table = getTable();
            // Multiple interval selection lets a mask with several separate runs be shown as
            // several selected row ranges.
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setSortable(true);
            addRowHeader();
            getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            setColumnWidth(includeColumn);
            setMinimumSize(new Dimension(380, 0));
            setPreferredSize(new Dimension(380, 0));
            requestFocus();
        }

        /**
         * Turns a mask into table rows. The first mapped index replaces the selection and later
         * ones add to it, and indices with no table row (negative result) are skipped. A mask with
         * no true entry leaves the current selection in place, while null clears it. The finally
         * block resets the flag even if a call throws.
         */
        public void spectralSelectionChanged(boolean[] selband) {
            try {
                addingSelectionFromInteraction = true;

                JTable table = getTable();
                if (selband != null) {
                    boolean first = true;
                    int maxR = -1;
                    for (int i = 0; i < selband.length; i++) {
                        if (selband[i]) {
                            int idxInTable = SelectHelper.getTableIndex(getTable(), includeColumn, i);
                            if (idxInTable >= 0) {
                                if (first) {
                                    table.setRowSelectionInterval(idxInTable, idxInTable);
                                    first = false;
                                } else {
                                    table.addRowSelectionInterval(idxInTable, idxInTable);
                                }
                                maxR = idxInTable;
                            }
                        }
                    }
                    // Scrolls to the row of the highest selected wavelength index that has a row.
                    if (maxR >= 0) {
                        Rectangle rect = table.getCellRect(maxR, includeColumn, true);
                        table.scrollRectToVisible(rect);
                    }
                } else {
                    table.clearSelection();
                }
            } finally {
                addingSelectionFromInteraction = false;
            }
        }

        /**
         * An index with no interval class counts as excluded.
         */
        public boolean isIncluded(int index) {
            BreezeIndexIntervalClass includeClass = SelectHelper.getIndexClass(getTable(), includeColumn, index);
            return includeClass != null && includeClass.isIncluded();
        }

        /**
         * Maps selected view rows to wavelength indices through the WavelengthClass stored in the
         * include column, so the result does not depend on how the table is sorted.
         */
        public int[] getSelectedWavelength() {
            JTable table = getTable();
            int[] rows = table.getSelectedRows();
            int[] selectedWavelength = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
                selectedWavelength[i] = ((SelectWavelengthPanelStep.WavelengthClass) table.getValueAt(rows[i], includeColumn)).getIndex();
            }
            return selectedWavelength;
        }

        public void addSpectralPlotInteraction(WavelenghtPreviewPanel previewPanel) {
            getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Skips changes made by spectralSelectionChanged, so only user edits in the
                    // table reach the plot.
                    if (!addingSelectionFromInteraction) {
                        previewPanel.setSelectedRows(getSelectedWavelength());
                    }
                }
            });
        }
    }

    /**
     * Adds rubber-band band selection on top of SpectralPlot: press records a start, drag draws a
     * dashed outline, release turns the screen span into selband and notifies imagePanel, and
     * paint overlays included and selected bands.
     */
    private class WavelengthSpectralPlot extends SpectralPlot {

        private Point startPoint, endPoint;

        @Override
        public String getToolTipText(MouseEvent event) {
            // Screen2Real fills real with the data x and y under the cursor.
            double[] real = new double[2];
            Screen2Real(real, event.getX(), event.getY());
            if (real[0] > 0.0) {
                // Rounds x to the nearest wavelength index, so 2.6 gives 3; positions at or left
                // of x 0 fall through to the default tooltip.
                int index = ((int) ((real[0]) + 0.5));
                DataWrapper wrapper = getWrapperClosestTo(index, real[1]);
                if (wrapper != null) {
                    final StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
                    // Only sample curves carry a Sample, so the measurement and sample rows appear
                    // just for the Spectrum view; every view shows the wavelength label.
                    if (wrapper instanceof SampleDataWrapper sw) {
                        var sample = sw.getSample();
                        tooltip.append("<tr><td>").append("Measurement:").append("</td>");
                        tooltip.append("<td>").append(sample.measurement().toString()).append("</td></tr>");
                        tooltip.append("<tr><td>").append("Sample:").append("</td>");
                        tooltip.append("<td>").append(sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE)).append("</td></tr>");
                    }
                    tooltip.append("<tr><td>").append("Wavelength:").append("</td>");
                    tooltip.append("<td>").append(spectralPlot.getValue(index)).append("</td></tr>");
                    tooltip.append("</table></html>");
                    return tooltip.toString();
                }
            }
            return super.getToolTipText(event);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Clears only the local mask and repaints; imagePanel is told about the cleared
                // selection by mouseReleased, since a release without a drag sends null.
                selband = null;
                repaint();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && hasData()) {
                // Draws straight onto the component in XOR mode, where drawing the same rectangle
                // twice erases it. The previous outline is redrawn first to remove it, then the
                // new one is drawn.
                Graphics2D g = (Graphics2D) getGraphics();
                g.setColor(Color.white);
                g.setXORMode(getBackground());
                if (startPoint != null && endPoint != null) {
                    drawSelection(g, startPoint, endPoint);
                }
                endPoint = e.getPoint();
                drawSelection(g, startPoint, endPoint);
                g.dispose();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                startPoint = e.getPoint();
                // Resetting endPoint means a press and release without any drag is treated as a
                // clear, not as a band.
                endPoint = null;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (startPoint != null && endPoint != null) {
                final double[] real1 = new double[2];
                final double[] real2 = new double[2];
                // Orders the two x positions so real1 holds the left edge; the y value does not
                // matter because only x is used.
                if (startPoint.x < endPoint.x) {
                    Screen2Real(real1, startPoint.x, 0);
                    Screen2Real(real2, endPoint.x, 0);
                } else {
                    Screen2Real(real1, endPoint.x, 0);
                    Screen2Real(real2, startPoint.x, 0);
                }
                // The valid range is 0 up to the number of values, so setBand clips the span to
                // the plotted indices.
                setBand(e, real1[0], real2[0], 0, spectralPlot.getNumberOfValues());
                repaint();
                imagePanel.spectralSelectionChanged(selband);
            } else {
                imagePanel.spectralSelectionChanged(selband = null);
            }
            startPoint = null;
            endPoint = null;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // Included bands are drawn first so that the translucent selection sits on top of
            // them.
            if (hasData()) {
                double[] screenMin = new double[2];
                double[] screenMax = new double[2];
                Real2Screen(screenMin, 0, 0);
                Real2Screen(screenMax, spectralPlot.getXmax(), 0);
                drawIncludedBands(g, (int) screenMin[0], (int) screenMax[0]);
                if (selband != null) {
                    drawSelectedBands(g, (int) screenMin[0], (int) screenMax[0]);
                }
            }
        }

        /**
         * Finds runs of true flags and draws each run as one translucent rectangle with an
         * outline. The mask FTTTF gives a run from b=1 to bs=4, drawn from x 0.5 to 3.5, so the
         * half-unit shift covers indices 1 to 3 centred on their ticks.
         */
        private void drawSelectedBands(Graphics g, int xMin, int xMax) {
            double[] screen1 = new double[2], screen2 = new double[2];
            // Alpha 100 keeps the curves under the selection visible.
            Color selectionColor = new BreezeColor(imagePanel.getSelectionColor(), 100);
            for (int b = 0; b < selband.length; b++) {
                if (selband[b]) {
                    if (b == 0 || (selband[b] != selband[b - 1])) {
                        //Found the start of a selection band, find where it ends
                        int bs = b + 1;
                        while (bs < selband.length && selband[bs] == selband[bs - 1]) {
                            bs++;
                        }
                        Real2Screen(screen1, b - 0.5, 0);
                        Real2Screen(screen2, bs - 0.5, 0);
                        g.setColor(selectionColor);
                        int sx = (int) screen1[0];
                        int length = (int) (screen2[0] - screen1[0]);
                        g.fillRect(sx, sy, length, localPlotArea.height - 1);
                        g.setColor(getForeground());
                        g.drawRect(sx, sy, length, localPlotArea.height - 1);
                    }
                }
            }
        }

        /**
         * Draws each run of included indices as one shaded block and then jumps b past the run.
         * Edges are clamped to 0 and band-1 so shading stays inside the axis: with 10 values and
         * indices 0 to 2 included, the block spans 0 to 2.5.
         */
        private void drawIncludedBands(Graphics g, int xMin, int xMax) {
            double[] screen1 = new double[2], screen2 = new double[2];
            double band = spectralPlot.getNumberOfValues();
            Color includedColor = BreezeIntervalClass.intervalColor;
            for (int b = 0; b < band; b++) {
                if (imagePanel.isIncluded(b)) {
                    int bs = b + 1;
                    while (bs < band && imagePanel.isIncluded(bs)) {
                        bs++;
                    }
                    Real2Screen(screen1, Math.max(0, b - 0.5), 0);
                    Real2Screen(screen2, Math.min(band - 1, bs - 0.5), 0);
                    g.setColor(includedColor);
                    int sx = (int) screen1[0];
                    int length = (int) (screen2[0] - screen1[0]);
                    // The fill is inset by one pixel at top and bottom so the outline drawn next
                    // stays visible.
                    g.fillRect(sx, sy + 1, length, localPlotArea.height - 2);
                    g.setColor(getForeground());
                    g.drawRect(sx, sy, length, localPlotArea.height - 1);
                    b = bs - 1;
                }
            }
        }

        private static final float dash1[] = {10.0f};
        /**
         * A dashed 2-pixel stroke, 10-unit dashes with 10-unit gaps, for the rubber-band outline.
         */
        private static final BasicStroke robberStroke = new BasicStroke(2,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                10.0f,
                dash1,
                0.0f);

        /**
         * Draws from the leftmost x with the absolute width, so dragging leftwards works the same
         * as dragging rightwards; the height covers the plot area from sy.
         */
        private void drawSelection(Graphics2D g, Point p1, Point p2) {
            if (p1 != null && p2 != null) {
                g.setStroke(robberStroke);
                int absx = Math.abs(p2.x - p1.x);
                if (p1.x < p2.x) {
                    g.drawRect(p1.x, sy, absx, localPlotArea.height - 1);
                } else {
                    g.drawRect(p2.x, sy, absx, localPlotArea.height - 1);
                }
            }
        }

        /**
         * Without Ctrl, a span outside min..max or of zero width clears the selection, and any
         * valid span starts a new mask. With Ctrl, those cases keep the old mask and valid spans
         * are added to it, growing the mask with Arrays.copyOf if the value count has grown.
         */
        private void setBand(MouseEvent e, double start, double end, double min, double max) {
            if (start > max || end < min) {
                if (!e.isControlDown()) {
                    selband = null;
                }
                return;
            }
            start = Math.max(start, min);
            end = Math.min(end, max);
            if (start == end) {
                if (!e.isControlDown()) {
                    selband = null;
                }
                return;
            }
            if (selband == null || !e.isControlDown()) {
                selband = new boolean[(int) max];
            } else if (selband.length < (int) max) {
                selband = Arrays.copyOf(selband, (int) max);
            }
            // Marks every index from the truncated start while it stays below end: start 2.3 and
            // end 5.1 mark 2 to 5, and end equal to max stops at max-1.
            for (int i = (int) start; i < end; i++) {
                selband[i] = true;
            }
        }
    }

    @Getter
    private static class SampleDataWrapper extends DataWrapper {
        final Sample sample;

        public SampleDataWrapper(DenseVector data,  Sample sample) {
            super(data, "");
            this.sample = sample;
        }
    }

    /**
     * Gives every mode button the same fixed size and a border; the runnable is handed to
     * BreezeToggleButton, and in this panel each one switches tabIndex.
     */
    private static class PlotToggleButton extends BreezeToggleButton {
        public PlotToggleButton(String text, ButtonGroup buttonGroup, boolean selected, Runnable runnable) {
            super(text, null, buttonGroup, selected, runnable);
            setPreferredSize(new Dimension(100, 30));
            setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        }
    }
}
