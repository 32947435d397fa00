/*
 * A spectral plot themed for a BreezeFrame. The constructor applies theme colors, labels the x
 * axis Wavelength and registers the plot for tooltips. A right-click builds a context menu with
 * save, copy, export and zoom-reset actions and shows it as a page of the frame. Tooltips map the
 * mouse position to data coordinates and describe the nearest series. The legend and the spectral
 * export work from the plot's data wrappers; the export keeps only the sample wrappers.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.evince.datasource.reference.EndMemberExportInfo;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;
import se.telsatia.map.plot.spectral.SpectralPlotHelper;

public class BreezeSpectralPlot extends SpectralPlot
{
   private final BreezeFrame frame;
   
   /**
    * getLegend returns null for Scatter; this class always reports Spectral.
    */
   public enum PlotType
   {
      Spectral,
      Scatter
   }
   
   public BreezeSpectralPlot(BreezeFrame frame)
   {
      this.frame = frame;
      BreezeTheme breezeTheme = BreezeTheme.getInstance();
      setBackground(breezeTheme.getPanelBackground());
      setForeground(breezeTheme.getLabelForeground());
      setGridColor(breezeTheme.getPlotGridColor());
      setZeroColor(breezeTheme.getLabelForeground());
      setXdesc("Wavelength");
      ToolTipManager.sharedInstance().registerComponent(this);
      sx = 50;
      sy = 15;
   }
   
   /**
    * The menu is added to the frame and positioned at the event only when resize returns true;
    * otherwise nothing is shown.
    */
   protected final void createPopupMenu(MouseEvent e)
   {
      BreezeContextMenu popupMenu = createBreezePopupMenu();
      if (popupMenu.resize())
      {
         frame.addPage(popupMenu);
         popupMenu.setPositionLater(e);
      }
   }
   
   /**
    * Overridable, so subclasses can extend the default menu before it is shown.
    */
   protected BreezeContextMenu createBreezePopupMenu()
   {
      BreezeContextMenu popupMenu = new BreezeContextMenu(frame, Color.red);
      popupMenu.addButtonCloseClick("Save image as...", () -> save());
      popupMenu.addButtonCloseClick("Copy as image to clipboard", () -> copyToClipboard());
      popupMenu.addSeparator();
      popupMenu.addButtonCloseClick("Save spectral data", () -> exportSpectra());
      popupMenu.addSeparator();
      popupMenu.addButtonCloseClick("Reset zoom", () -> zoomAll());
      
      return popupMenu;
   }
   
   /**
    * Screen2Real writes the data x into out[0] and y into out[1]. Only a positive x with a nearby
    * wrapper gives the HTML table of name, x and y. The y label falls back to Value when no axis
    * description is set, and every other case uses the superclass tooltip.
    */
   @Override
   public String getToolTipText(MouseEvent e)
   {
      double[] out = new double[2];
      Screen2Real(out, e.getX(), e.getY());
      if (out[0] > 0)
      {
         DataWrapper dw = getWrapperClosestTo(out[0], out[1]);
         if (dw != null)
         {
            HtmlBuilder b = new HtmlBuilder();
            b.startTable();
            b.addDataRow("Name", dw.toString());
            b.addDataRow(getXaxisDesc(), RtDataFormat.toString(out[0]));
            String yDesc = getYaxisDesc();
            if (yDesc == null)
               yDesc = "Value";
            b.addDataRow(yDesc, RtDataFormat.toString(out[1]));
            b.endTable();
            return b.toString();
         }
      }
      return super.getToolTipText(e);
   }

   public void save()
   {
      Rectangle bounds = getBounds();
      PlotPopupMenu.showSaveDialog(frame, "Plot", false, bounds.width, bounds.height, true, new SpectralPlotHelper.SpectralPlotSaveCallback(this));
   }

   /**
    * Builds the spectral matrix from the sample wrappers only and passes its table model to the
    * end-member export.
    */
   public final void exportSpectra()
   {
      List<DataWrapper> dws = getSampleDataWrappers();
      AbstractExportInfo.ExportDataNow(getSpectralMatrix(dws).createTableModel(true), false, new EndMemberExportInfo());
   }
   
   public final List<DataWrapper> getSampleDataWrappers()
   {
      List<DataWrapper> dws = new ArrayList<>();
      
      // The raw cast views the wrapper list as DataWrapper elements so that each one can be
      // type-checked.
      for (DataWrapper dw : (List<DataWrapper>) (List) getWrappers())
      {
         if (dw instanceof AveragePlotPanel.SampleDataWrapper)
         {
            dws.add(dw);
         }
      }
      
      return dws;
   }

   /**
    * Each wrapper with y data becomes a legend class with its name and color. The title defaults
    * to Legend, and the fixed size and layout calls prepare the panel before any container holds
    * it.
    */
   public JPanel getLegend()
   {
      if (getType().equals(PlotType.Scatter))
         return null;
      
      CategoryFactor f = new CategoryFactor("Legend");
      List<DataWrapper> wrappers = (List<DataWrapper>) (List) getWrappers();
      for (DataWrapper dw : wrappers)
      {
         if (dw.hasDataY())
            f.addClass(dw.getName(), dw.getColor());
      }
      LegendPanel lp = new LegendPanel();
      String sx = getTitle();
      if (sx == null) sx = "Legend";
      lp.setTitle(sx);
      lp.setClassTypes(null, f, null);
      lp.setSize(200, 400);
      lp.doLayout();
      lp.addNotify();
      lp.validate();
      return lp;
   }

   /**
    * Always Spectral here, so getLegend builds a legend unless a subclass reports Scatter.
    */
   public PlotType getType()
   {
      return PlotType.Spectral;
   }
}
