package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;

/**
 * Drag listener for contribution plot.
 */
public class ContributionDragListener implements DragSourceListener, DragGestureListener {
  AbstractAxisPlot plot;
  private final DragSource dragSource;
  private final List<ZoneLeaf> selectionList;

  /**
   * Serializable transferable holding the selection list.
   */
  public static class ContourNode implements Transferable, Serializable {
    private final List<ZoneLeaf> selList;

    /**
     * Constructor.
     */
    ContourNode(List<ZoneLeaf> sl) {
      selList = sl;
    }

    /**
     * Return selection list.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) {
      // The same list is returned for any flavor, which matches the drop side reading it under
      // imageFlavor.
      return selList;
    }

    /**
     * Return supported dataflavor.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // Returns null rather than a list of flavors; only isDataFlavorSupported is used to accept a
      // flavor.
      return null;
    }

    /**
     * Check if a specific dataflavor is supported.
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      String name = flavor.getRepresentationClass().getName();
      // Refuses just the flavor whose class is named "datasetcontainer.TransferNode" and accepts
      // every other flavor.
      if (name.equals("datasetcontainer.TransferNode")) {
        return false;
      }
      return true;
    }
  }

  /**
   * Constructor.
   */
  public ContributionDragListener(AbstractAxisPlot axisPlot, List<ZoneLeaf> sl) {
    plot = axisPlot;
    selectionList = sl;
    dragSource = DragSource.getDefaultDragSource();

    DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(plot,
        DnDConstants.ACTION_COPY_OR_MOVE, this);

    // clear the right mouse button mask bit from the source actions
    dgr.setSourceActions(dgr.getSourceActions() & ~InputEvent.BUTTON3_DOWN_MASK);
  }

  /**
   * Drag and drop drop end.
   * {@link DragSourceListener#dragDropEnd(DragSourceDropEvent)}
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent dsde) {
  }

  /**
   * Drag and drop drag enter.
   * {@link DragSourceListener#dragEnter(DragSourceDragEvent)}
   */
  @Override
  public void dragEnter(DragSourceDragEvent dsde) {
  }

  /**
   * Drag and drop drag exit exit.
   * {@link DragSourceListener#dragExit(DragSourceEvent)}
   */
  @Override
  public void dragExit(DragSourceEvent dse) {
  }

  /**
   * Drag and drop drag gesture recognized.
   * {@link DragGestureListener#dragGestureRecognized(DragGestureEvent)}
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {

    // no rubberband
    if (plot.getRubberband() == null) {
      return;
    }

    // one selected object, or three for RGB images
    if (!plot.getClass().toString().contains("FloatWindowRgbImage")) {
      if (plot.getSelectedObjectCount() != 1) {
        return;
      }
    } else {
      if (plot.getSelectedObjectCount() != 3) {
        return;
      }
    }

    // Only normal plots
    if (!(plot.getRubberband() instanceof RubberbandNormal)) {
      return;
    }

    // No project.
    Project_GUI gui = plot.getPlotGui().getProject_GUI();
    if (gui == null) {
      return;
    }

    // The currently selected layer must be a contribution layer
    if (gui.getCurrentLayerPanel() instanceof PlotAxisLayerPanel) {
      if (!(((PlotAxisLayerPanel) gui.getCurrentLayerPanel()).getSelectedLayer() instanceof ContributionLayer)) {
        return;
      }
    }

    // Passes the live selection list itself, so the drop sees the selection as it is when the drop
    // happens.
    ContourNode node = new ContourNode(selectionList);
    dragSource.startDrag(dge, getCustomCursor(), node, this);
  }

  @Override
  public void dragOver(DragSourceDragEvent dsde) {
  }

  /**
   * Drag and drop drop action change.
   * 
   */
  @Override
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  private Cursor getCustomCursor() {
    BufferedImage bft = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = bft.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    // default cursor is normal for drag.
    ImageIcon rocky = new ImageIcon(Main_GUI.class.getResource("cursor/normal.gif"));
    rocky.paintIcon(null, g2, 0, 0);

    // the table icon
    rocky = new ImageIcon(Main_GUI.class.getResource("gif/table.gif"));
    // The table icon goes in the bottom right corner, 3 pixels in from the edges. The hotspot
    // (0,0) matches the arrow tip of the normal cursor.
    rocky.paintIcon(null, g2, bft.getWidth() - rocky.getIconWidth() - 3, bft.getHeight() - rocky.getIconHeight() - 3);

    return (Toolkit.getDefaultToolkit().createCustomCursor(bft, new Point(0, 0), "Custom Drag"));
  }
}
