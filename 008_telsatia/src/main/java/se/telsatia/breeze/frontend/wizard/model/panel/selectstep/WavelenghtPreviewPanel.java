/*
 * Shows a preview plot beside a wavelength table in a wizard step, with toggle buttons that switch
 * the plot between sample spectra after pretreatment, model loadings, model weights, importance
 * and signal-to-noise values. Each button stores a view index and calls update, which rebuilds the
 * list of DataWrapper curves and the legend for that view. The plot and the table keep their
 * wavelength selections in step in both directions: a drag on the plot marks a boolean band array
 * that the table then selects, and a table selection is pushed back into that array. A flag on the
 * table stops the selection it sets itself from being pushed back again. Wavelengths the table
 * marks as included are painted as shaded bands behind the curves.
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.Getter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.average.BreezeSpectralPlot;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.CommonModelSettings;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.Model.ModelWithSample;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableSorter;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep.WavelengthClass;
import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.simpletableeditor.CellIdentifier;

/**
 * Lays out a title label, the plot with its legend to the right, and a centred row of view buttons
 * below, all in a GridBagLayout.
 */
public class WavelenghtPreviewPanel extends JPanel implements CellIdentifier {
   private final WavelengthSpectralPlot spectralPlot;
   private final LegendPanel legendPanel = new LegendPanel();
   private final BreezeLabel previewLabel = new BreezeLabel("Preview");
   private final SelectWavelengthPanelStep imagePanel;
   private final Model model;
   private final TransformationPanel pretreatmentPanel;
   private final BreezeTablePanel tablePanel;
   /**
    * Holds 0 to 4, one value per view button; it starts at 0, which matches the Spectrum button
    * being created selected.
    */
   private int tabIndex;
   private final String spectrumTitle;

   public WavelenghtPreviewPanel( //
         SelectWavelengthPanelStep imagePanel, //
         WavelengthBreezeTable tablePanel, //
         Analyse analyse, //
         Model model, //
         TransformationPanel pretreatmentPanel, //
         Measurement m) {
      super(new GridBagLayout());

      this.imagePanel = imagePanel;
      this.tablePanel = tablePanel;
      this.model = model;
      this.pretreatmentPanel = pretreatmentPanel;

      // The plot gets the table so it can read wavelength names and included flags, and the table
      // registers a listener that pushes its row selection into this plot.
      this.spectralPlot = new WavelengthSpectralPlot( //
            imagePanel.getFrame(), //
            tablePanel, //
            imagePanel.getSelectionColor(), //
            legendPanel);
      tablePanel.addSpectralPlotInteraction(spectralPlot);

      previewLabel.setPreferredSize(new Dimension(100, 20));
      // Computed once from the measurement, so the Spectrum view title does not change when the
      // view is switched later.
      spectrumTitle = PixelExplorePanel.getSpectralTitle(m) + " with pretreatments";

      add(previewLabel, new GridBagConstraints( //
            0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, //
            new Insets(6, 6, 6, 6), 0, 0));

      add(spectralPlot, new GridBagConstraints( //
            0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, //
            new Insets(6, 6, 6, 6), 0, 0));

      add(legendPanel, new GridBagConstraints(//
            1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, //
            new Insets(0, 0, 0, 0), 0, 0));
      legendPanel.setPreferredSize(new Dimension(100, 0));

      setOpaque(false);

      JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonsPanel.setOpaque(false);
      ButtonGroup bg = new ButtonGroup();
      // Every button only sets the view index, and the Spectrum and SNR buttons are added in all
      // cases.
      buttonsPanel.add(new PlotToggleButton("Spectrum", bg, true, () -> setTabIndex(0)));
      BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
      // Loadings, Weights and Importance appear only for model methods that are neither runtime
      // nor SimcaClassification. Loadings also need a ModelWithSample or SampleModel, and the
      // other two need a method that supports importance.
      if (!modelMethod.isRuntime() && modelMethod != BasicAnalyse.ModelMethod.SimcaClassification) {
         if (model instanceof ModelWithSample || (model instanceof SampleModel)) {
            buttonsPanel.add(new PlotToggleButton("Loadings", bg, false, () -> setTabIndex(1)));
         }
         if (modelMethod.supportImportance()) {
            buttonsPanel.add(new PlotToggleButton("Weights", bg, false, () -> setTabIndex(2)));
            buttonsPanel.add(new PlotToggleButton("Importance", bg, false, () -> setTabIndex(3)));
         }
      }
      buttonsPanel.add(new PlotToggleButton("SNR", bg, false, () -> setTabIndex(4)));

      add(buttonsPanel, new GridBagConstraints( //
            0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, //
            new Insets(6, 6, 6, 6), 0, 0));
   }

   /**
    * Changing the view redraws it straight away, so the plot always matches the pressed button.
    */
   private void setTabIndex(int tabIndex) {
      this.tabIndex = tabIndex;
      update();
   }

   /**
    * Picks the data source from tabIndex. A value outside 0 to 4 changes nothing. The SNR view
    * selects the image panel's SNR check box, firing its listeners, before it reads the table
    * column named "SNR".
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
    * Builds one curve per plotted sample from its pretreated average profile. With no included
    * samples the plot is cleared and the legend is left as it was.
    */
   private void setBySamples() {
      List<DataWrapper> dataWrappers = new ArrayList<>();

      List<Sample> includedSamples = model.getIncludedSampleList();
      if (!includedSamples.isEmpty()) {
         List<RtModule> preTreatments = pretreatmentPanel.getTransformationModules(1);

         // Plot at most about 100 samples
         double delta = Math.max(1, includedSamples.size() / 100.0d);
         CategoryFactor categoryFactor = null;
         // Curves are coloured by class only when the model is a ModelWithSample whose first
         // selected variable is a CategoryFactor. Otherwise categoryFactor stays null and the
         // legend is hidden.
         if (model instanceof ModelWithSample modelWithSample
               && modelWithSample.getSelectedVariables().getFirst() instanceof CategoryFactor selectedFactor) {
            categoryFactor = selectedFactor;
         }
         double i = 0;
         while (i < includedSamples.size()) {
            Sample sample = includedSamples.get((int) i);
            float[] averageProfile = sample.getPath().getAverageProfile();
            // A sample without an average profile adds no curve, but i still advances past it.
            if (averageProfile != null) {
               float[] transformed = TransformationParameter.getData(preTreatments, averageProfile);
               // Returns null when the wavelength names are not all numeric; in that case the plot
               // has been given the names as its x labels instead.
               float[] iValues = spectralPlot.getWavelengthOrSetValues(transformed.length);
               // For a measurement with references, every transformed value is capped at 10.
               boolean isSnr = sample.measurement().hasReferences();
               for (int idx = 0; idx < transformed.length; idx++) {
                  if (isSnr) {
                     transformed[idx] = Math.min(10, transformed[idx]);
                  }
               }
               DataWrapper dw = new SampleDataWrapper(iValues, transformed, sample);
               // The theme foreground is the default colour. It is replaced only when the sample
               // has a value for the factor and the integer part of that value maps to an existing
               // class.
               dw.setColor(BreezeTheme.getInstance().getLabelForeground());
               if (categoryFactor != null) {
                  Float sampleValue = sample.getSampleValues().getValue(categoryFactor);
                  if (sampleValue != null) {
                     CatClass catClass = categoryFactor.getClassByValueIdx(sampleValue.intValue());
                     if (catClass != null) {
                        dw.setColor(catClass.getColor());
                     }
                  }
               }
               dataWrappers.add(dw);
            }
            i += delta;
         }

         setLegend(categoryFactor);
      }
      spectralPlot.setData(dataWrappers);
   }

   /**
    * Draws one curve per component of the model matrix with the given name, "P" for loadings or
    * "W" for weights. Without an evince model the plot is cleared and the legend is left
    * unchanged.
    */
   private void setByLoadingOrWeights(String name) {
      List<DataWrapper> dataWrappers = new ArrayList<>();

      AbstractModel evinceModel = Model.getEvinceModel(model);
      if (evinceModel != null) {
         AbstractDataMatrix p = evinceModel.getMatrixByName(name);
         int nComponents = p.getN();
         // Lists the wavelength positions that have a value in the matrix, with column krefIdx of
         // p belonging to kref[krefIdx].
         int[] kref = p.getKref();

         CommonModelSettings.EvinceWavelengthIndex iValues = //
               new CommonModelSettings.EvinceWavelengthIndex(evinceModel.getDataSet());
         int startWavelength = iValues.getIndex(0);
         int nData = iValues.getWavelengthCount();

         // A throwaway factor used only to hand out a distinct colour for each component and to
         // fill the legend with the curve names.
         CategoryFactor categoryFactor = new CategoryFactor("Component", "ID");
         for (int i = 0; i < nComponents; i++) {
            float[] wavelengthIter = spectralPlot.getWavelengthOrSetValues(nData);
            float[] pValues = new float[nData];
            int krefIdx = 0;
            // Spreads the matrix columns over the full wavelength range. For example, with
            // startWavelength 10, kref {10, 12, 15} and nData 6, the values land at j = 0, 2 and
            // 5, and the other points stay 0. krefIdx advances only on a match, so kref has to be
            // ascending and at least startWavelength for every entry to be placed.
            for (int j = 0; j < nData; j++) {
               if (krefIdx < kref.length && kref[krefIdx] - startWavelength == j) {
                  pValues[j] = (float) p.getValue(i, krefIdx);
                  krefIdx += 1;
               }
            }

            // Points exactly equal to 0 count as gaps, so wavelengths that are not in kref break
            // the line instead of dropping to zero.
            DataWrapper dw = new DataWrapper(wavelengthIter, pValues, name.toLowerCase() + (i + 1)) {
               public boolean isGap(int i) {
                  return getYvalueAt(i) == 0;
               }
            };
            dw.setColor(categoryFactor.addClass(dw.toString()).getColor());
            dw.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
            dataWrappers.add(dw);
         }

         setLegend(categoryFactor);
      }
      spectralPlot.setData(dataWrappers);
   }

   /**
    * Plots a single curve from the table column whose identifier is name, with one point per table
    * row.
    */
   private void setByType(String name) {
      List<DataWrapper> dataWrappers = new ArrayList<>();

      BreezeTable table = tablePanel.getTable();
      try {
         // A missing column, or any other failure in this block, is swallowed by the catch. The
         // plot is then set to an empty list, which clears it, and the legend is left unchanged.
         int importanceColumnIndex = table.getColumnModel().getColumnIndex(name);
         int nComponents = table.getRowCount();
         // Maps each view row to its model index, so that the values are stored in wavelength
         // order whatever the table's current sort.
         int[] modelIndexes = ((BreezeTableSorter) table.getModel()).getIndexes();
         // Runs exactly once; i + 1 = 1 picks the first generated colour.
         for (int i = 0; i < 1; i++) {
            float[] iValues = spectralPlot.getWavelengthOrSetValues(nComponents);
            float[] weights = new float[nComponents];
            for (int row = 0; row < nComponents; row++) {
               Object modelValue = table.getValueAt(row, importanceColumnIndex);
               // Cells holding anything else leave a 0 at that position, and the curve shows it as
               // a gap.
               if (modelValue instanceof SelectWavelengthPanelStep.FunctionResultNoFactor functionResult) {
                  weights[modelIndexes[row]] = functionResult.getValue();
               }
            }
            DataWrapper dw = new DataWrapper(iValues, weights, name) {
               public boolean isGap(int i) {
                  return getYvalueAt(i) == 0;
               }
            };
            dw.setColor(RtPerfectSpread.generateColor(i + 1));
            dw.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
            dataWrappers.add(dw);
         }

         setLegend(null);
      } catch (Exception ignored) {
      }
      spectralPlot.setData(dataWrappers);
   }

   /**
    * Hides the legend for a null factor. The repaint is queued with invokeLater so it runs after
    * the current event is processed.
    */
   private void setLegend(CategoryFactor categoryFactor) {
      legendPanel.setVisible(categoryFactor != null);
      if (categoryFactor != null) {
         legendPanel.setTitle(categoryFactor.getName());
         legendPanel.setClassTypes(null, categoryFactor, null);
         legendPanel.repaint();
      }
      SwingUtilities.invokeLater(this::repaint);
   }

   /**
    * Table of wavelengths whose column 0 holds the WavelengthClass entries that the selection and
    * inclusion methods look up. Selection allows several separate intervals, and sorting is
    * enabled.
    */
   public static class WavelengthBreezeTable extends BreezeTablePanel {
      public final int includeColumn = 0;
      /**
       * True only while spectralSelectionChanged is changing the row selection. It stops the
       * listener from sending that same selection back to the plot.
       */
      public boolean addingSelectionFromInteraction = false;

      public WavelengthBreezeTable() {
         BreezeTable table = getTable();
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
       * Selects the table row of each true band index. The first match replaces the current
       * selection and later matches are added to it, and the last matched row is scrolled into
       * view. A null array clears the selection. The finally block resets the flag even if a call
       * fails, so that later table clicks still reach the plot.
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
                     // Band indices with no matching row, where the helper returns a negative
                     // value, are skipped.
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
       * A wavelength counts as included only when the helper finds a class for it and that class
       * reports it as included; a null result gives false.
       */
      public boolean isIncluded(int index) {
         BreezeIndexIntervalClass includeClass = SelectHelper.getIndexClass(getTable(), includeColumn, index);
         return includeClass != null && includeClass.isIncluded();
      }

      /**
       * Returns the wavelength index stored in column 0 of each selected row, rather than the row
       * number, so the result does not depend on sorting.
       */
      public int[] getSelectedWavelength() {
         JTable table = getTable();
         int[] rows = table.getSelectedRows();
         int[] selectedWavelength = new int[rows.length];
         for (int i = 0; i < rows.length; i++) {
            selectedWavelength[i] = ((WavelengthClass) table.getValueAt(rows[i], includeColumn)).getIndex();
         }
         return selectedWavelength;
      }

      /**
       * Each selection change made by the user is sent to the plot as wavelength indices. Changes
       * made by spectralSelectionChanged are ignored while the flag is set.
       */
      public void addSpectralPlotInteraction(WavelengthSpectralPlot spectralPlot) {
         getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
               if (!addingSelectionFromInteraction) {
                  spectralPlot.setSelectedRows(getSelectedWavelength());
               }
            }
         });
      }
   }

   /**
    * Plot that lets a left-button drag select a range of wavelength indices. The range is drawn as
    * a dashed XOR rectangle while dragging, stored in selband on release, and reported to the
    * table.
    */
   public static class WavelengthSpectralPlot extends BreezeSpectralPlot {
      private Point startPoint;
      private Point endPoint;
      /**
       * One flag per wavelength index, or null when nothing is selected; the drawing code treats
       * the two cases differently.
       */
      private boolean[] selband;
      private final WavelengthBreezeTable tablePanel;
      private final Color selectionColor;
      private final LegendPanel legendPanel;

      public WavelengthSpectralPlot( //
            BreezeFrame frame, //
            WavelengthBreezeTable tablePanel, //
            Color selectionColor, //
            LegendPanel legendPanel //
      ) {
         super(frame);
         this.tablePanel = tablePanel;
         this.legendPanel = legendPanel;
         this.selectionColor = new BreezeColor(selectionColor, 100);
         setXdesc("Wavelength");
      }

      /**
       * Converts the mouse position to data coordinates and shows details for the nearest curve.
       * Sample curves also list the measurement and the sample name. When x is not positive or no
       * curve is found, the superclass tooltip is used.
       */
      @Override
      public String getToolTipText(MouseEvent e) {
         double[] ipos = new double[2];
         Screen2Real(ipos, e.getX(), e.getY());
         if (ipos[0] > 0) {
            DataWrapper dw = getWrapperClosestTo(ipos[0], ipos[1]);
            if (dw != null) {
               HtmlBuilder htmlString = new HtmlBuilder();
               htmlString.startTable();
               if (dw instanceof SampleDataWrapper sampleDataWrapper) {
                  Sample sample = sampleDataWrapper.getSample();
                  htmlString.addDataRow("Measurement:", sample.measurement().toString());
                  htmlString.addDataRow("Sample:", sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE));
               }
               htmlString.addDataRow("Wavelength:", RtDataFormat.toString(ipos[0]));
               htmlString.endTable();
               return htmlString.toString();
            }
         }
         return super.getToolTipText(e);
      }

      /**
       * Clears the plot selection. A plain click has already cleared the table in mouseReleased,
       * because no drag set endPoint.
       */
      public void mouseClicked(MouseEvent e) {
         if (SwingUtilities.isLeftMouseButton(e)) {
            selband = null;
            repaint();
         }
      }

      /**
       * In XOR mode, drawing the same rectangle twice restores the pixels underneath. Redrawing
       * the previous rectangle therefore erases it before the new one is drawn. Drags without
       * data, or with another button, go to the superclass.
       */
      @Override
      public void mouseDragged(MouseEvent e) {
         if (SwingUtilities.isLeftMouseButton(e) && hasData()) {
            // XOR stuff.
            Graphics2D g = (Graphics2D) getGraphics();
            BreezeTheme theme = BreezeTheme.getInstance();
            g.setColor(theme.getLabelForeground());
            g.setXORMode(theme.getPanelBackground());
            if (startPoint != null && endPoint != null) {
               drawSelection(g, startPoint, endPoint);
            }
            endPoint = e.getPoint();
            drawSelection(g, startPoint, endPoint);
            g.dispose();
         } else {
            super.mouseDragged(e);
         }
      }

      @Override
      public void mousePressed(MouseEvent e) {
         // A new left press starts a fresh rubber band; endPoint is reset so a release without a
         // drag counts as a click.
         if (SwingUtilities.isLeftMouseButton(e)) {
            // If left button:
            startPoint = e.getPoint();
            endPoint = null;
         } else {
            super.mousePressed(e);
         }
      }

      /**
       * A release without a completed drag clears both selections. Otherwise the two x positions
       * are ordered, converted to index space and applied with setBand, and the result is sent to
       * the table.
       */
      public void mouseReleased(MouseEvent e) {
         if ((startPoint == null) || (endPoint == null)) {
            selband = null;
            tablePanel.spectralSelectionChanged(null);
         } else {

            // Put the selected area in correct order.
            double[] ipos = new double[2];
            double[] ipos2 = new double[2];
            if (startPoint.x < endPoint.x) {
               Screen2Index(ipos, startPoint.x, 0);
               Screen2Index(ipos2, endPoint.x, 0);
            } else {
               Screen2Index(ipos, endPoint.x, 0);
               Screen2Index(ipos2, startPoint.x, 0);
            }

            setBand(e, ipos[0], ipos2[0], 0, getNumberOfValues());
            repaint();

            tablePanel.spectralSelectionChanged(selband);
         }
         // Cleared so that the next drag does not erase a rectangle from a finished gesture.
         startPoint = null;
         endPoint = null;
      }

      /**
       * Included bands are painted first so that selected bands are drawn over them.
       */
      public void paintLocal(Graphics2D g, AbstractPlotPanel.PlotArea plotArea) {
         if (hasData()) {

            double[] y1 = new double[2];
            double[] y2 = new double[2];
            Real2Screen(y1, getXmin(), 0);
            Real2Screen(y2, getXmax(), 0);

            // Draw the bands.
            drawIncludedBands(g, (int) y1[0], (int) y2[0]);
            if (selband != null) {
               drawSelectedBands(g, (int) y1[0], (int) y2[0]);
            }
         }
      }

      /**
       * Draws one rectangle for each run of consecutive true flags, entering a run only at its
       * first index. Edges sit half an index out, so bars are centred on wavelengths. For example,
       * [F, T, T, F, T] gives spans 0.5 to 2.5 and 3.5 to 4.5. sy and localPlotArea come from the
       * superclass.
       */
      private void drawSelectedBands(Graphics g, int sx, int sx2) {
         double[] y3 = new double[2];
         double[] y4 = new double[2];

         for (int i = 0; i < selband.length; i++) {
            if (!selband[i]) {
               continue;
            }
            if (i == 0 || selband[i] != selband[i - 1]) {
               int sb3 = i + 1;
               while ((sb3 < selband.length) && selband[sb3] == selband[sb3 - 1]) {
                  sb3++;
               }

               // [i;sb3-1] are selected
               Index2Screen(y3, (i - 0.5));
               Index2Screen(y4, (sb3 - 0.5));
               g.setColor(selectionColor);
               int x = (int) y3[0];
               int w = (int) (y4[0] - y3[0]);

               g.fillRect(x, sy, w, localPlotArea.height - 1);
               g.setColor(getForeground());
               g.drawRect(x, sy, w, localPlotArea.height - 1);
            }
         }
      }

      /**
       * Asks the table for each index and draws one shaded rectangle per run of included
       * wavelengths, then jumps i to the run end. The edges are clamped to 0 and n - 1, so with n
       * = 5 and all included the span is 0 to 4 rather than -0.5 to 4.5. The fill is inset one
       * pixel inside the outline.
       */
      private void drawIncludedBands(Graphics g, int sx, int sx2) {
         double[] y3 = new double[2];
         double[] y4 = new double[2];
         double n = getNumberOfValues();
         Color included = BreezeIntervalClass.intervalColor;

         for (int i = 0; i < n; i++) {
            if (!tablePanel.isIncluded(i)) {
               continue;
            }
            int sb3 = i + 1;
            while ((sb3 < n) && tablePanel.isIncluded(sb3)) {
               sb3++;
            }

            // [i;sb3-1] are included
            Index2Screen(y3, Math.max(0, (i - 0.5)));
            Index2Screen(y4, Math.min(n - 1, (sb3 - 0.5)));
            g.setColor(included);
            int x = (int) y3[0];
            int w = (int) (y4[0] - y3[0]);
            g.fillRect(x, sy + 1, w, localPlotArea.height - 2);
            g.setColor(getForeground());
            g.drawRect(x, sy, w, localPlotArea.height - 1);

            i = sb3 - 1;
         }
      }

      /**
       * Dashes of 10 pixels on and 10 off for the drag rectangle.
       */
      private static final float[] dashPattern = {10f};
      private static final BasicStroke robberStroke = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dashPattern, 0f);

      /**
       * Spans the full plot height from the smaller x of the two points, so a drag to the left
       * draws the same box as a drag to the right.
       */
      private void drawSelection(Graphics2D g, Point p1, Point p2) {
         if (p1 != null && p2 != null) {
            g.setStroke(robberStroke);
            int w = Math.abs(p2.x - p1.x);
            if (p1.x < p2.x) {
               g.drawRect(p1.x, sy, w, localPlotArea.height - 1);
            } else {
               g.drawRect(p2.x, sy, w, localPlotArea.height - 1);
            }
         }
      }

      /**
       * sb1 and sb2 are ordered index positions from Screen2Index, and ssb and s2sb bound the
       * valid range. A range outside it, or one that is empty after clamping, clears the selection
       * unless Ctrl is held. With Ctrl the existing array is kept and grown to s2sb if shorter, so
       * the new range is added to it. Indices from (int) sb1 up to below sb2 are set; for example,
       * 2.3 to 5.0 marks 2, 3 and 4. Clamping sb2 to s2sb keeps every index inside the array.
       */
      private void setBand(MouseEvent e, double sb1, double sb2, double ssb, double s2sb) {
         // 0 <= sb2 and
         // sb1 <= s2sb
         if (sb1 > s2sb || sb2 < ssb) {
            // Selection is outside spectrum area.
            if (!e.isControlDown()) {
               selband = null;
            }
            return;
         }
         sb1 = Math.max(sb1, ssb);
         sb2 = Math.min(sb2, s2sb);

         if (sb1 == sb2) {
            if (!e.isControlDown()) {
               selband = null;
            }
            return;
         }

         if (selband == null || !e.isControlDown()) {
            selband = new boolean[(int) s2sb];
         } else if (selband.length < (int) s2sb) {
            selband = Arrays.copyOf(selband, (int) s2sb);
         }

         for (int i = (int) sb1; i < sb2; i++) {
            selband[i] = true;
         }
      }

      /**
       * Rebuilds the selection from the table's wavelength indices, ignoring any index past the
       * plot's value count. With no data the current selection is kept.
       */
      public void setSelectedRows(int[] selectedRows) {
         if (getNumberOfValues() > 0) {
            selband = new boolean[getNumberOfValues()];
            for (int selectedRow : selectedRows) {
               if (selectedRow < selband.length) {
                  selband[selectedRow] = true;
               }
            }
            repaint();
         }
      }

      /**
       * If every table name is numeric, returns those numbers as x values and clears the plot's
       * text labels. Otherwise the names are set as labels and null is returned. Positions past
       * the end of the table repeat the last entry; for example, 400, 450, 500 with nData 5 gives
       * 400, 450, 500, 500, 500.
       */
      public float[] getWavelengthOrSetValues(int nData) {
         ArrayList<WavelengthClass> wavelengths = (ArrayList<WavelengthClass>) tablePanel.getTableList();
         int nWavelength = wavelengths.size();
         if (isNumber(wavelengths)) {
            float[] iValues = new float[nData];
            for (int j = 0; j < nData; j++) {
               if (j < nWavelength) {
                  iValues[j] = wavelengths.get(j).getValue();
               } else {
                  iValues[j] = wavelengths.get(nWavelength - 1).getValue();
               }
            }
            setValues(null);
            return iValues;
         } else {
            String[] values = new String[nData];
            for (int j = 0; j < nData; j++) {
               if (j < nWavelength) {
                  values[j] = wavelengths.get(j).name;
               } else {
                  values[j] = wavelengths.get(nWavelength - 1).name;
               }
            }
            setValues(values);
            return null;
         }
      }

      /**
       * An empty list counts as numeric.
       */
      private boolean isNumber(ArrayList<WavelengthClass> wavelengths) {
         for (WavelengthClass wavelength : wavelengths) {
            if (!RtDataFormat.isNumber(wavelength.name)) {
               return false;
            }
         }
         return true;
      }

      /**
       * Hands the superclass the same legend panel this preview places beside the plot.
       */
      @Override
      public JPanel getLegend() {
         return legendPanel;
      }
   }

   /**
    * Curve that keeps its Sample so the tooltip can name the measurement and the sample; it has an
    * empty label.
    */
   @Getter
   private static class SampleDataWrapper extends DataWrapper {
      final Sample sample;

      public SampleDataWrapper(float[] values, float[] intensities, Sample sample) {
         super(values, intensities, "");
         this.sample = sample;
      }
   }

   /**
    * View button with a fixed size and a line border. The text, group, initial state and runnable
    * go straight to BreezeToggleButton.
    */
   private static class PlotToggleButton extends BreezeToggleButton {
      public PlotToggleButton(String text, ButtonGroup bg, boolean selected, Runnable runnable) {
         super(text, null, bg, selected, runnable);

         setPreferredSize(new Dimension(100, 30));
         setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
      }
   }
}
