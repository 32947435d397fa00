package se.telsatia.map.plot.layout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JPopupMenu;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;

/**
 *
 * FloatWindow encapsulate part of a plot that acts a single content block. It
 * is abstracted by PlotWindowInterface. A PlotWindowInterface is intended to
 * act as a part of a AbstractPlotLayout, where it draw contents and can respone
 * to mouse clicks an popup events.
 *
 * PlotWindowInterface also carry the informations of how they are placed is the
 * AbstractPlotLayout. Its position, width, height, origo and current mouse over
 * corner state. All these informations are encoded as relative to AbstractPlotLayout
 * (to scale las they reside in).
 *
 */
public interface PlotWindowInterface extends DataTreeInterface, GlobalMessageInterface {

    /**
     * Content flags are bit values so they can be combined; ALLCONTENT is 7, the selection, base
     * and interaction layers together.
     */
    public final static byte BASECONTENT = 1;

    public final static byte INTERACTIONCONTENT = 4;

    public final static byte NOBLOCKIMAGE = 8;

    public final static byte NOCONTENT = 0;

    public final static byte PRINTOUTCONTENT = 32;

    public final static byte SCREENSHOTCONTENT = 16;

    public final static byte SELECTIONCONTENT = 2;

    public final static byte ALLCONTENT = SELECTIONCONTENT | BASECONTENT
            | INTERACTIONCONTENT;

    public boolean acceptDrag();

    @Override
    public boolean addToPopup(Project_GUI data, DataTreeInterface dTree,
            Point p, JPopupMenu popup, boolean singleSelect);

    public void beginDrag();

    public void beginUpdate();

    public void componentResized(double uw, double uh, boolean kwx, boolean khe);

    public boolean contentPaint(byte type);

    public void doChange();

    public void endFloated(Graphics2D g2d);

    public void endUpdate(byte content);

    public void paintFloated(Graphics2D g2d);

    /**
     * Returns which corner of the window the point is over, used to choose the resize handle.
     */
    public int getCorner(Point point);

    public AbstractPlotLayout getParentBaseWindow();

    /**
     * Relative values are fractions of the owning layout, so a width of 0.5 covers half of it.
     */
    public double getRelativeHeight();

    public double getRelativeWidth();

    public double getRelativeX();

    public double getRelativeY();

    public double getTryHeight();

    public double getTryOrigoX();

    public double getTryOrigoY();

    public double getTryWidth();

    public int getWindowLayout();

    public boolean isInside(Point p);

    public boolean isProtected();

    public void makeScreenShot(final Graphics2D g2d,
            boolean isScale, boolean isTransparent);

    public void paint(Graphics2D g2d);
    public byte SendGlobalMessage(final byte type, byte content);

    public void setCursor(final Cursor cursor);

    public void setFloatWindowCreated(final Plot_GUI plotGUI, boolean border);

    public void setParentBaseWindow(AbstractPlotLayout parentBaseWindow);

    public void setRelativePosition(double x, double y);

    public void setRelativeSize(double width, double height);

    public void setSelected(boolean selected);

    public void setWindowLayout(int p);

    public void setWindowLocation(double x, double y);

    /**
     * Set size of GraphicsWindow and notify parent BaseWindow for resize
     *
     * @param width
     *            new width of GraphicsWindow
     * @param height
     *            new height of GraphicsWindow
     */
    public void setWindowSize(double width, double height);

    public void startFloated(Graphics2D g2d, Color border);

    public boolean tryMove(int x, int y);

    /**
     * Returns false when the resize is refused, leaving the window as it was.
     */
    public boolean tryResize(int corner, double mouseX, double mouseY);

    public void virtualResize(double width, double height);
}
