/*
 * Hosts a plot's main window together with floating sub-windows such as text boxes, shapes,
 * legends and images. All of them sit on an inner panel and are kept in two layer vectors that
 * control both paint order and hit testing. A layout-edit mode lets the user select, move and
 * resize the sub-windows with the mouse. When that mode is off, a drag after createWindow draws a
 * rubber-band shape, and releasing the mouse creates the new window. autoLayout stacks edge
 * windows inward and fills the centre with what is left, and panel resizes are coalesced by a
 * timer before the windows are rescaled. Screenshots, clipboard and file export, persistence of
 * the window lists, and a large set of script-facing setters that forward to the main window
 * complete the class. init must run before any other use because it creates the layer vectors.
 */
package se.telsatia.map.plot.layout;

import com.jogamp.opengl.GLException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceManager;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.main.script.ImageDataClass;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.ImgSel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.PlotSelectionHelper;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.windows.FloatImageWindow;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.axisplot.windows.PlotZoneImage;
import se.telsatia.map.plot.axisplot.windows.ZoneRelativeLayout;

public abstract class AbstractPlotLayout extends AbstractPlot implements MouseMotionListener {

    /**
     * Number of layer vectors in layerVector; addWindow rejects any layer index outside
     * 0..MAXLAYERS-1. Layer 1 is painted after layer 0, so its windows appear above.
     */
    public static final int MAXLAYERS = 2;

    /**
     * Shape codes stored in createFloatWindow and passed to drawTextBox; NONE (-1) also means that
     * no window creation is armed.
     */
    public static final byte NONE = -1;
    public static final byte TEXTBOX = 0;
    public static final byte SHAPERECT = 1;
    public static final byte SHAPEELLIPSE = 2;
    public static final byte SHAPELINE = 3;
    public static final byte SHAPELINEUP = 4;
    public static final byte LEGEND = 5;
    public static final byte IMAGE = 6;

    /**
     * Indexed by shape code plus one: addShape maps the name at index i to code i - 1. For
     * example, "ellipse" at index 3 becomes code 2, SHAPEELLIPSE, and "image" at index 7 becomes
     * code 6, IMAGE.
     */
    public static final String[] SHAPES = {"none", "n/a", "rectangular", "ellipse", "line", "", "", "image"};
    // Cursors used for resize
    private static final int[] resizeCursors = {
            Cursor.NW_RESIZE_CURSOR,
            Cursor.N_RESIZE_CURSOR,
            Cursor.NE_RESIZE_CURSOR,
            Cursor.W_RESIZE_CURSOR,
            Cursor.E_RESIZE_CURSOR,
            Cursor.SW_RESIZE_CURSOR,
            Cursor.S_RESIZE_CURSOR,
            Cursor.SE_RESIZE_CURSOR,
            Cursor.W_RESIZE_CURSOR,
            Cursor.S_RESIZE_CURSOR,
            Cursor.E_RESIZE_CURSOR,
            Cursor.N_RESIZE_CURSOR};

    /**
     * Central plot window to which most script and popup calls are forwarded. The file constructor
     * resolves it from the "fwplot" node, but the plot constructor here does not assign it.
     * Several methods check it for null while others use it directly.
     */
    protected FloatMainWindow floatPlotWindow;

    /**
     * Sorts the two drag points into a min/max box, so a drag in any direction gives the same
     * region. The test is half-open, with the low edges inclusive and the high edges exclusive.
     * For example, start (50,40) and end (10,80) accept x in [10,50) and y in [40,80), while a
     * drag of zero width accepts nothing.
     */
    private static boolean cornerInsideRect(double x, double y, Point startPos, Point endPos) {

        int minX = (startPos.x < endPos.x ? startPos.x : endPos.x);
        int minY = (startPos.y < endPos.y ? startPos.y : endPos.y);
        int maxX = (endPos.x < startPos.x ? startPos.x : endPos.x);
        int maxY = (endPos.y < startPos.y ? startPos.y : endPos.y);

        return (x >= minX && x < maxX && y >= minY && y < maxY);
    }

    /**
     * Draws the outline preview for a shape code. Callers paint in XOR mode, so drawing the same
     * outline a second time erases it. Text boxes and lines are previewed as a straight segment
     * from start to end, while rectangles, legends and images are previewed as their bounding box.
     * Codes with no case, such as SHAPELINEUP, draw nothing.
     */
    private static void drawTextBox(Graphics2D g, Point startPos, Point endPos, byte shape) {

        int minX = (startPos.x < endPos.x ? startPos.x : endPos.x);
        int minY = (startPos.y < endPos.y ? startPos.y : endPos.y);
        int maxX = (endPos.x < startPos.x ? startPos.x : endPos.x);
        int maxY = (endPos.y < startPos.y ? startPos.y : endPos.y);

        switch (shape) {
            case NONE:
                break;
            case TEXTBOX:
            case SHAPELINE:
                g.drawLine(startPos.x, startPos.y, endPos.x, endPos.y);
                break;
            case SHAPERECT:
            case LEGEND:
            case IMAGE:
                g.drawRect(minX, minY, maxX - minX, maxY - minY);
                break;
            case SHAPEELLIPSE:
                g.drawOval(minX, minY, maxX - minX, maxY - minY);
                break;
        }

    }

    /**
     * Adds fw to vect, ordering by relative Y for top/bottom layouts (0, 1) and by relative X for
     * left/right layouts (2, 3). As soon as any existing entry has a larger coordinate, fw is
     * inserted at the very front; otherwise, and for every other layout, it is appended. For
     * example, [A(y=0.3)] plus fw(y=0.1) gives [fw, A], and fw(y=0.5) gives [A, fw].
     */
    private static void sortVector(Vector<PlotWindowInterface> vect, PlotWindowInterface fw) {
        for (int i = 0; i < vect.size(); i++) {
            PlotWindowInterface fwOther = vect.elementAt(i);
            if (fw.getWindowLayout() == 0 || fw.getWindowLayout() == 1) {
                if (fw.getRelativeY() < fwOther.getRelativeY()) {
                    vect.insertElementAt(fw, 0);
                    return;
                }
            } else if (fw.getWindowLayout() == 2 || fw.getWindowLayout() == 3) {
                if (fw.getRelativeX() < fwOther.getRelativeX()) {
                    vect.insertElementAt(fw, 0);
                    return;
                }
            }
        }
        vect.addElement(fw);
    }

    //vector with selected windows
    private ArrayList<PlotWindowInterface> selectedWindows = new ArrayList<>();
    /**
     * Handle index returned by a selected window's getCorner, used as an index into resizeCursors.
     * A value of -1 means that a drag moves the selection instead of resizing it.
     */
    private int resizeCorner = -1;
    /**
     * Becomes true once a layout drag has actually changed a window. While true, the rubber-band
     * preview is suppressed, and mouseReleased commits the drag before resetting the flag.
     */
    private boolean beginDrag = false;
    /**
     * Layout-edit mode. When true, clicks and drags select, move and resize sub-windows; when
     * false, drags are free to create new windows.
     */
    private boolean layoutEnable = false;
    /**
     * Shape code armed by createWindow for the next create-drag; -1 means no creation is pending.
     */
    private byte createFloatWindow = -1;
    // Used for selection of multiple objects and ordering of ojects created
    private Point firstPoint; // startpunkt
    /**
     * Previous drag position for the XOR rubber band, kept so the old outline can be erased. It is
     * reset to null on every mouse release.
     */
    private Point lastPoint; // sluten punkt
    // Avoid unnesasary calls for autolayout
    private Dimension lastDimension = null;
    // windows
    private ArrayList<Vector<PlotWindowInterface>> layerVector = new ArrayList<>(MAXLAYERS);
    /**
     * Toolbar for layout editing; getToolbars exposes it, and type-3 global messages are answered
     * by it.
     */
    private PlotLayoutToolbar layoutToolbar = new PlotLayoutToolbar(this, windowButtonGroup);
    /**
     * Resize listener on floatPanel that restarts the debounce timer, but only after the plot has
     * been created.
     */
    private ComponentListener compListener = null;
    /**
     * Inner panel that holds every sub-window component, receives all mouse events and does the
     * custom painting.
     */
    private final JPanel floatPanel = new FloatPanel();
    // graphics options
    private boolean antiAliased = true;
    /**
     * Selects the RenderingHints value that getRenderingQualityHint returns: quality when true,
     * speed when false.
     */
    private boolean valueRenderQuality = true;
    // Delays baseResized until size changes have settled
    private Timer windowSizeChangeTimer = null;

    /**
     * Takes the start size from init.dimension when it is present and otherwise uses 600x600. The
     * main window is left unset.
     */
    public AbstractPlotLayout(Plot_GUI plot_gui, PlotInit init) {
        super(plot_gui, init);
        if (init != null && init.dimension != null) {
            init(init.dimension.width, init.dimension.height);
        } else {
            init(600, 600);
        }
    }

    /**
     * Restores a saved layout: the base size is read from bwidth/bheight (defaulting to 600), then
     * each layer's window nodes, and finally the main window. The node names read here match those
     * written by SaveProperty.
     */
    public AbstractPlotLayout(RandomInputStream file_in,
            MapProperty dtNode) throws IOException {
        super(file_in, dtNode);
        init(dtNode.getPropertyInt("bwidth", 600), dtNode.getPropertyInt("bheight", 600));

        // Must read base windows first - to get scaling factors
        for (int k = 0; k < MAXLAYERS; k++) {
            // A layer with no saved fw<k> entry is skipped and stays empty.
            if (!dtNode.hasProperty("fw" + k)) {
                continue;
            }
            // Count of windows saved for this layer; each is then looked up by the name fw<k>-<i>.
            byte size = dtNode.getLVByte();
            for (int i = 0; i < size; i++) {
                PlotWindowInterface fprop = (PlotWindowInterface) dtNode.resolveNodeFromName(file_in, "fw" + k + "-" + i);
                // Nodes that do not resolve are dropped, so the restored layer can be shorter than
                // the saved count.
                if (fprop != null) {
                    addLoadWindow(fprop, k);
                }
            }
        }

        floatPlotWindow = (FloatMainWindow) dtNode.resolveNodeFromName(file_in, "fwplot");
    }

    public DataTreeInterface addImageArea(ImageResource image, String layout) {
        return addImageArea(image, layout, null);
    }
    
    /**
     * Alignment "center" maps to code 0 and "right" to code 4, both case-insensitive. Any other
     * value, or no property at all, leaves the window's default alignment unchanged.
     */
    public DataTreeInterface addImageArea(ImageResource image, String layout, Properties properties) {
        FloatImageWindow window = new FloatImageWindow();
        window.setFloatImage(image);
        
      if (properties != null && ScriptHelper.hasKey(properties, "alignment")) {
          String alignment = ScriptHelper.getProperty(properties, "alignment");
          if (alignment.equalsIgnoreCase("center")) {
              window.setImageAlignment((byte) 0);
          } else if (alignment.equalsIgnoreCase("right")) {
              window.setImageAlignment((byte) 4);
          }
      } 
        
        // addArea validates the layout name and throws for an unknown one, after the window has
        // already been built.
        return addArea(window, layout);
    }
    
    /**
     * Reads the image from a file path, and any IOException is rethrown unchecked. The area gets
     * no alignment properties.
     */
    public DataTreeInterface addImageArea(String image, String layout) {
        try {
            File cImage = new File(image);
            ImageResource imageResource =  ResourceManager.loadImage(cImage);
            return addImageArea(imageResource, layout);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } 
    }

    public DataTreeInterface addLayer(AbstractDataMatrix matrix) {
        // Forwards to the main window without a null check, unlike addLegend and getLayer.
        return floatPlotWindow.addLayer(matrix);
    }

    public LegendWindow addLegend(Object... values) {
        // Returns null instead of a legend when no main window has been set.
        if (floatPlotWindow != null) {
            return floatPlotWindow.addLegend(values);
        }
        return null;
    }

    /**
     * Places one small marker shape for each (x, y) pair in points, which are data coordinates
     * interleaved as x0, y0, x1, y1 and so on. An unknown shape name throws, and an empty array
     * matches the shape but adds nothing. With an odd count, reading the y value of the final pair
     * runs past the end of the array.
     */
    public void addShape(String shape, String color, Double[] points) {
        Color c = PerfectSpread.getColorFromString(color);
        FloatMainWindow fw = getMainWindow();
        // The search starts at index 2, so "none" and "n/a" can never be chosen here.
        for (byte i = 2; i < SHAPES.length; i++) {
            if (shape.equalsIgnoreCase(SHAPES[i])) {

                for (int j = 0; j < points.length; j += 2) {
                    DescriptionTextBox db = new DescriptionTextBox(0, 0);
                    db.setDrawLine(false);
                    db.setBackground(c);
                    db.setFloatText("");
                    db.setShapeType((byte) (i - 1));
                    // Layer 0 with layout 5, the free-placement layout that autoLayout skips, so
                    // the marker stays where it is put.
                    addWindow(db, 0, 5);
                    db.setDimension(2.0, 2.0);
                    // Maps the data point to a pixel inside the main window, then shifts it by the
                    // main window's origin to get panel coordinates.
                    Point p = fw.getPointAtCoordsAt(points[j], points[j + 1]);
                    p.setLocation(p.x + fw.getX(), p.y + fw.getY());
                    // Position is stored as a percentage of the panel size. For example, pixel
                    // (170,100) in a 400x200 panel becomes (42.5, 50.0).
                    db.setPosition(new Double((double) p.x / (double) getWidth() * 100.0),
                            new Double((double) p.y / (double) getHeight() * 100.0));
                }
                return;
            }
        }
        throw new RuntimeException("Illegal shape parameter: " + shape);
    }

    /**
     * Builds a switch box that starts at initName and takes names as its text, then places it
     * through addArea.
     */
    public DataTreeInterface addSwitchArea(String names, String initName, String layout) {
        SwitchTextBox desBox = new SwitchTextBox(initName);
        desBox.setFloatText(names);
        return addArea(desBox, layout);
    }

    public FloatWindow addTextArea(String text, String layout) {
        return addTextArea(text, layout, null);
    }
    
    public FloatWindow addTextArea(String text, String layout, Properties properties) {
        // Turns each literal backslash-n pair coming from script text into a real newline.
        text = text.replace("\\n", "\n");
        DescriptionTextBox desBox = new DescriptionTextBox(0, 0);
        desBox.setDrawLine(false);
        desBox.setFloatText(text);
        
        // Uses the same alignment mapping as addImageArea: "center" becomes 0, "right" becomes 4,
        // and anything else is ignored.
        if (properties != null && ScriptHelper.hasKey(properties, "alignment")) {
            String alignment = ScriptHelper.getProperty(properties, "alignment");
            if (alignment.equalsIgnoreCase("center")) {
                desBox.setTextAlignment((byte) 0);
            } else if (alignment.equalsIgnoreCase("right")) {
                desBox.setTextAlignment((byte) 4);
            }
        }
        
        return addArea(desBox, layout);
    }

    /**
     * Adds layout entries only on the final popup pass; the superclass entries are always appended
     * afterwards. In layout mode it adds delete, properties and ordering items for the current
     * selection. It then adds either the main window's popup (when pos hits no sub-window) or the
     * properties of the sub-window under pos and that window's own entries.
     */
    public boolean addToPopup(Project_GUI project_gui, DataTreeInterface parentDTI,
            Point pos, JPopupMenu popupMenu, boolean lastPopup) {

        if (lastPopup) {
            PlotWindowInterface f = findWindow(pos);
            if (layoutEnable) {
                // One protected window in the selection is enough to disable Delete for the whole
                // selection.
                boolean anySel = !selectedWindows.isEmpty();
                boolean anyNoEditSel = false;
                Iterator iter = selectedWindows.iterator();
                while (iter.hasNext()) {
                    PlotWindowInterface fwi = (PlotWindowInterface) iter.next();
                    if (fwi.isProtected()) {
                        anyNoEditSel = true;
                        break;
                    }
                }

                CMenuItem rBut = new CMenuItem("Delete Plot Field(s)", KeyEvent.VK_DELETE);
                rBut.addActionListener((ActionEvent e) -> {
                    deleteSelectedFields();
                });
                rBut.setEnabled(anySel && !anyNoEditSel);
                popupMenu.add(rBut);

                CMenuItem butSMenu = new CMenuItem("Plot Field Properties", true);
                butSMenu.addActionListener((ActionEvent e) -> {
                    new TextBoxProperties(selectedWindows).showModal();
                    repaint();
                });
                popupMenu.add(butSMenu);
                butSMenu.setEnabled(anySel);

                butSMenu = new CMenuItem("Bring to Front", true);
                // Brings each selected window to index 0 in turn, so the window handled last ends
                // up frontmost.
                butSMenu.addActionListener((ActionEvent e) -> {
                    Iterator iter1 = selectedWindows.iterator();
                    while (iter1.hasNext()) {
                        PlotWindowInterface fwi = (PlotWindowInterface) iter1.next();
                        setOrder(fwi, true);
                    }
                });
                popupMenu.add(butSMenu);
                butSMenu.setEnabled(anySel);

                butSMenu = new CMenuItem("Bring to Back", true);
                butSMenu.addActionListener((ActionEvent e) -> {
                    Iterator iter1 = selectedWindows.iterator();
                    while (iter1.hasNext()) {
                        PlotWindowInterface fwi = (PlotWindowInterface) iter1.next();
                        setOrder(fwi, false);
                    }
                });
                popupMenu.add(butSMenu);
                butSMenu.setEnabled(anySel);

                popupMenu.addSeparator();
            }

            // A click on empty space falls through to the main plot's context menu.
            if (f == null) {
                floatPlotWindow.addToPopup(project_gui, parentDTI, null, popupMenu, lastPopup);
            } else {
                CMenuItem headerMenu = new CMenuItem("Plot Field Properties", true);
                headerMenu.addActionListener((ActionEvent e) -> {
                    ArrayList<PlotWindowInterface> windows = new ArrayList<>();
                    windows.add(f);
                    new TextBoxProperties(windows).showModal();
                    repaint();
                });
                popupMenu.add(headerMenu);

                // Only legends get a remove entry here. The main window is then told to delete its
                // own selected fields.
                if (f instanceof LegendWindow) {
                    headerMenu = new CMenuItem("Remove Legend", KeyEvent.VK_DELETE);
                    headerMenu.addActionListener((ActionEvent e) -> {
                        removeWindow(f);
                        floatPlotWindow.deleteSelectedFields();
                    });
                    popupMenu.add(headerMenu);

                }

                f.addToPopup(project_gui, parentDTI, null, popupMenu, lastPopup);

            }
            // Separates these entries from the ones the superclass appends next.
            popupMenu.addSeparator();
        }

        return super.addToPopup(project_gui, parentDTI, pos, popupMenu, lastPopup);
    }

    /**
     * Silently ignores a window that is not a Swing component or is already present in a layer. An
     * out-of-range layer throws before anything is changed. A new window goes to index 0, the
     * front of its layer.
     */
    public void addWindow(PlotWindowInterface window, int layer, int layout) throws LayoutException {
        if (!(window instanceof JComponent) || windowExists(window)) {
            return;
        }
        if ((layer < 0) || (layer >= MAXLAYERS)) {
            throw new LayoutException("layer index exceeds MAXLAYERS = " + MAXLAYERS);
        }

        floatPanel.add((JComponent) window, BorderLayout.CENTER);
        addTreeNode(window);
        window.setWindowLayout(layout);
        layerVector.get(layer).insertElementAt(window, 0);
        window.setParentBaseWindow(this);

        // Before creation, windows are only registered; setCreated later marks all of them created
        // and lays them out together.
        if (isCreated()) {
            window.setFloatWindowCreated((Plot_GUI) window_gui, false);

            // A window with layout 5 keeps its own position and only ends its update, while every
            // other layout triggers a full autoLayout.
            if (layout == 5) {
                window.endUpdate((byte) 7);
            } else {
                window.endUpdate((byte) 0);
                autoLayout();
            }
        }
    }

    public void autoLayout() {
        autoLayout(false);
    }

    /**
     * Arranges windows in relative panel coordinates from 0 to 1, treating layouts 0 to 4 as the
     * edges and centre. Top windows stack downward from y_min, bottom windows upward from y_max,
     * and left/right windows inward from x_min and x_max, while centre windows get the remaining
     * rectangle. For example, a 0.1-high top title and a 0.2-wide right legend leave a centre of x
     * 0..0.8, y 0.1..1.0. When continuous is true, edge windows are not moved but still reserve
     * space.
     */
    public void autoLayout(boolean continuous) {

        Vector<PlotWindowInterface> sortedVector = new Vector<>();
        double x_min = 0.0;
        double x_max = 1.0;
        double y_min = 0.0;
        double y_max = 1.0;
        beginUpdate();
        // layouts: 0 top, 1 bottom, 2 left, 3 right, 4 center
        for (int j = 0; j < 5; j++) {
            sortedVector.removeAllElements();
            // Collects the windows of the current layout from the top layer down, each fed through
            // sortVector.
            for (int i = MAXLAYERS - 1; i >= 0; i--) {
                Vector vect = layerVector.get(i);
                for (int k = 0; k < vect.size(); k++) {
                    PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                    if (fw.getWindowLayout() == j) {
                        sortVector(sortedVector, fw);
                    }
                }
            }
            for (int k = 0; k < sortedVector.size(); k++) {
                PlotWindowInterface fw = sortedVector.elementAt(k);
                if (j == 0) {
                    if (!continuous) {
                        // Edge windows are centred along their edge; left and right windows are
                        // centred over the full height, not over the band left by top and bottom
                        // windows.
                        fw.setRelativePosition((1.0 - fw.getRelativeWidth()) * 0.5, y_min);
                    }
                    y_min += fw.getRelativeHeight();
                } else if (j == 1) {
                    if (!continuous) {
                        fw.setRelativePosition((1.0 - fw.getRelativeWidth()) * 0.5, y_max - fw.getRelativeHeight());
                    }
                    y_max -= fw.getRelativeHeight();
                } else if (j == 2) {
                    if (!continuous) {
                        fw.setRelativePosition(x_min, (1.0 - fw.getRelativeHeight()) * 0.5);
                    }
                    x_min += fw.getRelativeWidth();
                } else if (j == 3) {
                    if (!continuous) {
                        fw.setRelativePosition(x_max - fw.getRelativeWidth(), (1.0 - fw.getRelativeHeight()) * 0.5);
                    }
                    x_max -= fw.getRelativeWidth();
                } else {
                    // Every centre window gets the same remaining rectangle, whatever the value of
                    // continuous.
                    fw.setRelativeSize(x_max - x_min, y_max - y_min);
                    fw.setRelativePosition(x_min, y_min);
                }
            }
        }
        // Type 7 is the same update code that endUpdate() and setCreated pass to every window.
        endUpdate((byte) 7);
    }

    /**
     * Starts a batch update on every window in both layers, top layer first; it is paired with an
     * endUpdate call.
     */
    public void beginUpdate() {

        for (int layer = MAXLAYERS - 1; layer >= 0; layer--) {
            Vector vect = layerVector.get(layer);
            for (int i = 0; i < vect.size(); i++) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(i);
                fw.beginUpdate();
            }
        }
    }

    /**
     * Ends the batch update on every window with code 7; see endUpdate(byte) for other codes.
     */
    public void endUpdate() {

        for (int layer = MAXLAYERS - 1; layer >= 0; layer--) {
            Vector vect = layerVector.get(layer);
            for (int i = 0; i < vect.size(); i++) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(i);
                fw.endUpdate((byte) 7);
            }
        }
    }

    public void clearSelection() {

        // Only axis plots keep a selection to clear; for any other main window this does nothing.
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).clearSelection();
        }
    }

    public void copyToClipboard() throws Exception {
        this.copyToClipboard(null);
    }

    public void copyToClipboard(Properties properties) throws Exception {
        this.copyToClipboard(Double.valueOf(this.getWidth()), Double.valueOf(this.getHeight()), properties);
    }

    public void copyToClipboard(Double width, Double height) throws Exception {
        copyToClipboard(width, height, null);
    }

    /**
     * The image is width times scale by height times scale, truncated to int. For example, 400x300
     * with scale 2 gives 800x600. Unlike save and createImage, includeselection defaults to true
     * here. The clipboard is given no owner.
     */
    public void copyToClipboard(Double width, Double height, Properties properties) throws Exception {
        int imageResampleFactor = 1;
        boolean allSelection = true;

        if (properties != null) {
            if (ScriptHelper.hasKey(properties, "scale")) {
                imageResampleFactor = ScriptHelper.getPropertyInt(properties, "scale");
            }

            if (ScriptHelper.hasKey(properties, "includeselection")) {
                allSelection = ScriptHelper.getPropertyBool(properties, "includeselection");
            }
        }

        BufferedImage bi = this.makeBufferedImageScreenShot(width.intValue() * imageResampleFactor, height.intValue() * imageResampleFactor, allSelection);
        Toolkit tk = Toolkit.getDefaultToolkit();
        ImgSel imgSel = new ImgSel(bi);
        tk.getSystemClipboard().setContents(imgSel, null);
    }

    public ImageDataClass createImage(ProgressManager dai, Double width, Double height) throws Exception {
        return createImage(dai, width, height, null);
    }
    
    /**
     * Renders through createImageLocal and tags the image with the plot's data tree node.
     */
    public ImageDataClass createImage(ProgressManager dai, Double width, Double height, Properties properties) throws Exception {
        BufferedImage bufImage = createImageLocal(dai, width, height, properties);
        return new ImageDataClass(getPlotInit().getDataTreeInterface(), bufImage);
    }

    /**
     * Arms window creation: when layout mode is off, the next left-drag previews this shape and
     * the release creates it.
     */
    public void createWindow(byte type) {
        createFloatWindow = type;
    }

    /**
     * Tries to prepare/change inteeraction with the data for the plot
     * @param inter - the source of the interaction
     *
     * @return true if selection has changed
     */
    public boolean doInteraction(InteractionInterface inter) {
        boolean res = false;
        // Interactions are not sent back to the main window when it is their own source.
        if (floatPlotWindow instanceof InteractionInterface && inter != floatPlotWindow) {
            res = ((InteractionInterface) floatPlotWindow).doInteraction(inter);
        }

        // The selection dialog is updated whether or not the main window took part.
        this.doSelectionDialogInteraction(inter);

        return res;
    }

    /**
     * Sends the given update code to every window in both layers, top layer first.
     */
    public void endUpdate(byte type) {

        for (int layer = MAXLAYERS - 1; layer >= 0; layer--) {
            Vector vect = layerVector.get(layer);
            for (int i = 0; i < vect.size(); i++) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(i);
                fw.endUpdate(type);
            }
        }
    }

    public void finishInteraction() {

        if (floatPlotWindow instanceof InteractionInterface) {
            ((InteractionInterface) floatPlotWindow).finishInteraction();
        }

    }

    /**
     * Keys are case-insensitive. "data"/"matrix" give the plot's node and "dataset" its nearest
     * DataSet ancestor; "datasettype" gives that set's type, or "Standard" when there is none.
     * "selection" and "objects" assume an axis-plot main window and fail with a cast error
     * otherwise. A missing dataset, a title that is not text, or any unknown key falls through to
     * the superclass.
     */
    public Object get(String type) {
        DataTreeInterface ret = null;
        DataTreeInterface axisMatrix = this.getPlotInit().getDataTreeInterface();

        if (type.equalsIgnoreCase("data")
                || type.equalsIgnoreCase("matrix")) {
            ret = axisMatrix;
        }

        if (type.equalsIgnoreCase("dataset")) {
            ret = DataTreeManager.getAncestorNull(axisMatrix, DataSet.class);
        }

        if (type.equalsIgnoreCase("datasettype")) {
            DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(axisMatrix, DataSet.class);
            if (dataSet != null) {
                return dataSet.get("type");
            }
            // Plots with no DataSet ancestor report "Standard" instead of null.
            return "Standard";
        }
        // type: selected objects
        if (type.equalsIgnoreCase("selection")) {
            return getInteractionArray(((AbstractAxisPlot) floatPlotWindow).getPrimaryMatrixTag());
        }
        // Type: number of objects
        if (type.equalsIgnoreCase("objects")) {
            return ((AbstractAxisPlot) floatPlotWindow).getNrObjects();
        }
        // type: 'plot type', score, loadings, raw,  etc
        if (type.equalsIgnoreCase("type")) {
            return this.getDefaultTitle();
        }

        if (type.equalsIgnoreCase("title")) {
            // getArea returns null in this class, so here "title" reaches the superclass unless
            // getArea is overridden.
            FloatWindow fw = this.getArea("title");
            if (fw instanceof FloatTextWindow) {
                return ((FloatTextWindow) fw).getFloatText();
            }
        }

        if (ret != null) {
            return ret;
        } else {
            return super.get(type);
        }
    }

    public Object getAntiAliasHint() {
        return this.isAntiAliased() ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
    }

    /**
     * Always null here. get("title") and removeArea(String) use its result, so they only find
     * areas when a subclass returns them.
     */
    public FloatWindow getArea(String title) {
        return null;
    }

    @Override
    public String getInformation() {
        return floatPlotWindow.getInformation();
    }

    /**
     * Interaction arrays are shared through the project and keyed by the matrix id plus this
     * plot's group id.
     */
    public InteractionArray getInteractionArray(int matrixID) {
        int groupID = this.getPlotInit().getGroupID();
        return this.project_GUI.getInteractionArray(matrixID, groupID);
    }

    public AbstractAxisLayer getLayer(Double layerID) {
        // Returns null instead of a layer when no main window has been set.
        if (floatPlotWindow != null) {
            return floatPlotWindow.getLayer(layerID);
        }
        return null;
    }

    /**
     * Same as getLayer(Double): layer numbers start at 1.
     */
    public AbstractAxisLayer getLayer(int layerID) {
        return getLayer(Double.valueOf(layerID));
    }

    public FloatMainWindow getMainWindow() {
        return floatPlotWindow;
    }

    public Object getRenderingQualityHint() {

        return this.valueRenderingQuality() ? RenderingHints.VALUE_RENDER_QUALITY
                : RenderingHints.VALUE_RENDER_SPEED;
    }

    /**
     * The superclass script comes first, followed by the main window's script.
     */
    public String getScript() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.getScript());
        builder.append(floatPlotWindow.getScript());
        return builder.toString();
    }

    public JPanel getSettingsPanel() {
        if (floatPlotWindow == null) {
            return null;
        } else {
            return floatPlotWindow.getSettingsPanel();
        }
    }

    /**
     * Toolbar order is the superclass toolbars, then the layout toolbar, then the main window's
     * toolbars.
     */
    public void getToolbars(Vector<JToolBar> vect) {
        super.getToolbars(vect);
        vect.add(layoutToolbar);
        if (floatPlotWindow != null) {
            floatPlotWindow.getToolbars(vect);
        }
    }

    /**
     * Checks the components of floatPanel, whereas windowExists checks the layer vectors; windows
     * added through addWindow or addLoadWindow are in both.
     */
    public boolean hasWindow(PlotWindowInterface window) {
        for (int i = 0; i < floatPanel.getComponentCount(); i++) {
            if (floatPanel.getComponent(i).equals(window)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAntiAliased() {
        return this.antiAliased;
    }

    public boolean isLayoutEnable() {
        return layoutEnable;
    }

    /**
     * Throws both when the main window is not an axis plot and when the plot has no data under
     * that name.
     */
    public Object[] list(String dataMode) throws Exception {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            Object[] data = ((AbstractAxisPlot) floatPlotWindow).list(dataMode);
            if (data != null) {
                return data;
            }
        }
        throw new Exception("Cannot find data with name: " + dataMode);
    }

    /**
     * Paints all windows into g at width x height without changing the live layout. Axis ranges
     * stay locked and Swing double buffering is off for the duration; each window is scaled up
     * virtually, painted, then scaled back by the inverse factor. For example, rendering a 600x450
     * panel at 1200x900 scales by 2.0 and restores with 0.5.
     */
    public void makeScreenShot(Graphics2D g, int width, int height, boolean plotEnable, boolean adjustRatio, boolean highQualityImage) {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).setRangesLocked(true);
        }
        RepaintManager currentManager = RepaintManager.currentManager(this);
        currentManager.setDoubleBufferingEnabled(false);
        initGraphics(g);
        Color bgColor = getBackground();
        // A background with zero alpha is not painted, so exports keep their transparency.
        if (bgColor != null && bgColor.getAlpha() > 0) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
        }

        boolean doResize = width != getWidth() || height != getHeight();
        double scalex = (double) width / (double) getWidth();
        double scaley = (double) height / (double) getHeight();
        if (doResize) {
            for (int i = 0; i < MAXLAYERS; i++) {
                Vector vect = layerVector.get(i);
                for (int k = vect.size() - 1; k >= 0; k--) {
                    PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                    fw.virtualResize(scalex, scaley);
                }
            }
        }

        // Layer 0 is painted before layer 1, and each layer from its last index down to 0, so
        // index 0 is drawn on top, as in FloatPanel.paint.
        for (int i = 0; i < MAXLAYERS; i++) {
            Vector vect = layerVector.get(i);
            for (int k = vect.size() - 1; k >= 0; k--) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                fw.makeScreenShot(g, plotEnable, highQualityImage);
            }
        }

        if (doResize) {
            for (int i = 0; i < MAXLAYERS; i++) {
                Vector vect = layerVector.get(i);
                for (int k = vect.size() - 1; k >= 0; k--) {
                    PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                    fw.virtualResize(1.0 / scalex, 1.0 / scaley);
                }
            }
        }
        currentManager.setDoubleBufferingEnabled(true);

        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).setRangesLocked(false);
        }
    }

    /**
     * Acts only in layout mode, on a left click that is not on a resize handle. The hit test uses
     * the press point, not the click point. Without Ctrl the whole selection is dropped first; the
     * window under the point is then toggled. Clicking empty space without Ctrl therefore clears
     * the selection.
     */
    public void mouseClicked(MouseEvent e) {

        super.mouseClicked(e);
        if (layoutEnable && SwingUtilities.isLeftMouseButton(e) && resizeCorner == -1) {
            PlotWindowInterface fw = findWindow(firstPoint);
            // First contol if they wane to extedn previous selection
            if (!e.isControlDown()) {
                Iterator iter1 = selectedWindows.iterator();
                while (iter1.hasNext()) {
                    PlotWindowInterface fwi = (PlotWindowInterface) iter1.next();
                    fwi.setSelected(false);
                }
                selectedWindows.clear();
            }
            // If trolean is down only deselect
            if (selectedWindows.contains(fw)) {
                fw.setSelected(false);
                selectedWindows.remove(fw);
            } else if (fw != null) {
                fw.setSelected(true);
                selectedWindows.add(fw);
            }
            repaint();
        }
    }

    /**
     * In layout mode it moves or resizes every selected window by the total offset from the press
     * point, redrawing XOR outlines. Otherwise it draws a rubber-band outline for window creation
     * or for area selection. The event is always consumed.
     */
    public void mouseDragged(MouseEvent e) {

        if (SwingUtilities.isLeftMouseButton(e)) {
            Graphics2D g = (Graphics2D) getGraphics();
            // no not do resize if no windos selcted
            if (layoutEnable && firstPoint != null) {
                // Local variable, separate from the lastPoint field that the rubber band uses
                // below.
                Point lastPoint = e.getPoint();
                int dx = lastPoint.x - firstPoint.x;
                int dy = lastPoint.y - firstPoint.y;
                boolean doChange = false;
                Iterator iter = selectedWindows.iterator();
                while (iter.hasNext()) {
                    PlotWindowInterface fwi = (PlotWindowInterface) iter.next();

                    // Each selected window gets beginDrag only until some drag has changed
                    // something.
                    if (!beginDrag) {
                        fwi.beginDrag();
                    }
                    if (resizeCorner == -1) {
                        doChange = fwi.tryMove(dx, dy);
                    } else {
                        doChange = fwi.tryResize(resizeCorner, dx, dy);

                    }
                    // The old floated outline is repainted to erase it before doChange, then the
                    // new outline is painted.
                    if (doChange) {
                        fwi.startFloated(g, this.getBackground());
                        if (beginDrag) {
                            fwi.paintFloated(g);
                        }
                        fwi.doChange();
                        fwi.paintFloated(g);
                        fwi.endFloated(g);
                    }
                }
                // doChange holds the result for the last selected window only, so that window
                // decides whether dragging counts as started.
                if (doChange) {
                    beginDrag = true;
                }
            }

            // Rubber band is shown for an armed creation outside layout mode, or for area
            // selection in layout mode before any window has moved.
            if ((!layoutEnable && createFloatWindow != -1) || (layoutEnable && !beginDrag)) {
                byte shapeType = createFloatWindow;

                // Area selection is always previewed as a rectangle drawn with the rubber-band
                // stroke.
                if (layoutEnable && !beginDrag) {
                    shapeType = AbstractPlotLayout.SHAPERECT;
                    g.setStroke(AbstractRubberband.robberStroke);
                }
                // Draw new rect to display if don enabled
                g.setXORMode(this.getBackground());
                // Erases the previous outline by drawing it again in XOR mode, then draws the
                // outline up to the current point.
                if (firstPoint != null) {
                    if (lastPoint != null) {
                        drawTextBox(g, firstPoint, lastPoint, shapeType);
                    }
                    lastPoint = e.getPoint();
                    if (lastPoint != null) {
                        drawTextBox(g, firstPoint, lastPoint, shapeType);
                    }
                }
            }
            // getGraphics returns null when the component is not displayable.
            if (g != null) {
                g.dispose();
            }
        }

        // Add since by defult propagtion goes up to axisplotsurface
        e.consume();

    }

    /**
     * Consumed so that the event does not travel further up the component tree.
     */
    public void mouseEntered(MouseEvent e) {

        e.consume();
    }

    public void mouseExited(MouseEvent e) {

        e.consume();
    }

    /**
     * While in layout mode and not dragging, finds the first selected window with a resize handle
     * under the pointer. It sets resizeCorner from that window and shows the matching resize
     * cursor, or the default cursor when there is none.
     */
    public void mouseMoved(MouseEvent e) {

        if (layoutEnable && !beginDrag) {
            resizeCorner = -1;
            Iterator iter = selectedWindows.iterator();
            while (iter.hasNext()) {
                PlotWindowInterface fwi = (PlotWindowInterface) iter.next();
                resizeCorner = fwi.getCorner(e.getPoint());
                if (resizeCorner != -1) {
                    break;
                }
            }

            if (resizeCorner == -1) {
                setCursorAll(Cursor.getDefaultCursor());
            } else {
                setCursorAll(Cursor.getPredefinedCursor(resizeCursors[resizeCorner]));
            }
        }

        e.consume();
    }

    /**
     * Only the left button records the anchor; other buttons leave the previous firstPoint in
     * place.
     */
    public void mousePressed(MouseEvent e) {

        super.mousePressed(e);
        if (SwingUtilities.isLeftMouseButton(e)) {
            firstPoint = e.getPoint();
        }

        e.consume();
    }

    /**
     * A release does one of three things. It finishes a layout drag by erasing the floated
     * outlines and committing accepted changes. It creates the armed window type from the dragged
     * rectangle. Or, in layout mode, it replaces the selection with every window that lies
     * entirely inside the dragged rectangle.
     */
    public void mouseReleased(MouseEvent e) {

        super.mouseReleased(e);

        if (layoutEnable && beginDrag && !selectedWindows.isEmpty()) {
            Graphics2D g = (Graphics2D) getGraphics();
            Iterator iter = selectedWindows.iterator();
            while (iter.hasNext()) {
                PlotWindowInterface fwi = (PlotWindowInterface) iter.next();
                fwi.startFloated(g, this.getBackground());
                fwi.paintFloated(g);
                fwi.endFloated(g);
                // A drag that the window accepts is committed through componentResized with unit
                // factors.
                if (fwi.acceptDrag()) {
                    fwi.componentResized(1.0, 1.0, true, true);
                }
            }
            g.dispose();
            repaint();
            setCursorAll(Cursor.getDefaultCursor());
            // Reset only in this branch, which lets the next drag start a fresh beginDrag round.
            beginDrag = false;
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            if (!layoutEnable && createFloatWindow != -1 && firstPoint != null) {
                // Create new float window
                try {
                    // Any exception thrown while building the window is logged and reported, and
                    // nothing is added.
                    FloatWindow fw = null;
                    switch (createFloatWindow) {
                        case NONE:
                            break;
                        case SHAPERECT:
                        case SHAPEELLIPSE:
                        case SHAPELINE:
                            fw = new FloatTextWindow(firstPoint, e.getPoint(), createFloatWindow);
                            break;
                        case TEXTBOX:
                            fw = floatPlotWindow.createDescriptionTextBox(e.getPoint(), firstPoint);
                            break;
                        case IMAGE:
                            fw = new FloatTextWindow(firstPoint, e.getPoint(), createFloatWindow);
                            PlotZoneImage header = new PlotZoneImage(null, 0, 1.0, 1.0, false);
                            // The image window asks the user for a file at release time and holds
                            // the loaded image in a single zone.
                            FileDataClass file = (FileDataClass) EvinceScriptCommands.showInputDialog(null, "image", "Select image");
                            ImageResource resource = ResourceManager.loadImage(file.getFile());
                            header.setImage(resource);
                            
                            fw.addPlotZone(header, 1);
                            fw.addTreeNode(header);
                            break;
                        case LEGEND:
                            fw = new LegendWindow(this, firstPoint);
                    }

                    if (fw == null) {
                        repaint();
                    } else {
                        // User-created windows go on layer 1, drawn above layer 0, with the free
                        // layout 5 so that autoLayout leaves them where they were drawn.
                        addWindow(fw, 1, 5);
                        if (createFloatWindow == TEXTBOX) {
                            // Text boxes are also registered with the main window, which keeps its
                            // own list of description boxes.
                            floatPlotWindow.addDescriptionTextBox((DescriptionTextBox) fw);
                        }
                    }

                } catch (Exception ex) {
                    ErrorHandler.logAndReportException(ex);
                }
            } else if (layoutEnable) {
                if (firstPoint != null) {
                    Iterator iter = selectedWindows.iterator();
                    while (iter.hasNext()) {
                        PlotWindowInterface fwi = (PlotWindowInterface) iter.next();
                        fwi.setSelected(false);
                    }
                    selectedWindows.clear();

                    // Every window in both layers is tested against the dragged rectangle, using
                    // its try-geometry.
                    for (int i = MAXLAYERS - 1; i >= 0; i--) {
                        Vector vect = layerVector.get(i);
                        for (int k = vect.size() - 1; k >= 0; k--) {
                            PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                            // All four corners must pass. Because the high edges are exclusive, a
                            // window whose right or bottom edge lies exactly on the rectangle's
                            // edge is not selected.
                            if (cornerInsideRect(fw.getTryOrigoX(), fw.getTryOrigoY(), firstPoint, e.getPoint())
                                    && cornerInsideRect(fw.getTryOrigoX(), fw.getTryOrigoY() + fw.getTryHeight(), firstPoint, e.getPoint())
                                    && cornerInsideRect(fw.getTryOrigoX() + fw.getTryWidth(), fw.getTryOrigoY() + fw.getTryHeight(), firstPoint, e.getPoint())
                                    && cornerInsideRect(fw.getTryOrigoX() + fw.getTryWidth(), fw.getTryOrigoY(), firstPoint, e.getPoint())) {
                                fw.setSelected(true);
                                selectedWindows.add(fw);
                            }
                        }
                    }

                    repaint();
                }
            }
        }
        
        // Clearing this here makes the next drag start without an old outline to erase.
        lastPoint = null;

        e.consume();
    }

    public void nodeReplaced(DataTreeEvent e) {
        super.nodeReplaced(e);
        if (floatPlotWindow != null) {
            floatPlotWindow.nodeReplaced(e);
        }
    }

    /**
     * Unlike doInteraction, the selection dialog is updated only when the main window supports
     * interaction.
     */
    public void prepareInteraction() {
        if (floatPlotWindow instanceof InteractionInterface) {
            ((InteractionInterface) floatPlotWindow).prepareInteraction();
            this.doSelectionDialogInteraction(this);
        }
    }

    /**
     * Repaints the content of every sub-window except the main window. The null checks let it run
     * after cleanUpChild has discarded the layers.
     */
    public void refresh() {
        for (int i = 0; layerVector != null && i < MAXLAYERS; i++) {
            if (layerVector.get(i) != null) {
                Vector vect = layerVector.get(i);
                for (int k = vect.size() - 1; k >= 0; k--) {
                    PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                    if (fw != floatPlotWindow) {
                        fw.contentPaint((byte) 7);
                    }
                }
            }
        }
    }

    /**
     * Removes the area from the layout and also from the main window's own list of areas.
     */
    public void removeArea(FloatWindow area) {
        removeWindow(area);
        if (floatPlotWindow != null) {
            floatPlotWindow.removeArea(area);
        }
    }

    public void removeArea(String title) {
        // With the null-returning getArea of this class, this first call returns early in
        // removeWindow.
        removeArea(this.getArea(title));

        try {
            floatPlotWindow.removeArea(title);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Does nothing for a non-component, after cleanup, or for a window that is not in any layer.
     * Otherwise it detaches the window from the layers, selection, panel, data tree and the main
     * window's text-box list. Layout is redone unless the window used free layout 5. cleanUp comes
     * last, once the window is fully detached.
     */
    public void removeWindow(PlotWindowInterface fw) {
        if (!(fw instanceof JComponent)
                || layerVector == null
                || !windowExists(fw)) {
            return;
        }

        for (int k = 0; k < MAXLAYERS; k++) {
            Vector vect = layerVector.get(k);
            if (vect != null) {
                vect.removeElement(fw);
            }
        }

        selectedWindows.remove(fw);
        floatPanel.remove((JComponent) fw);
        removeTreeNode(fw);
        floatPlotWindow.removeDescriptionTextBox(fw);
        if (fw.getWindowLayout() != 5) {
            autoLayout();
        }

        repaint();
        fw.cleanUp();
    }

    public FileDataClass save(ProgressManager dai, String fileName, String imageType) {
        return save(dai, fileName, imageType, null, null);
    }

    public FileDataClass save(ProgressManager dai, String fileName, String imageType, Double width, Double height) {
        try {
            return save(dai, fileName, imageType, width, height, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Creates any missing parent directories and throws if that fails; the image is then rendered
     * and written in imageType. Width and height default to 500x500 when either is null, and the
     * selection is left out unless includeselection is set.
     */
    public FileDataClass save(ProgressManager dai, String fileName, String imageType, Double width, Double height, Properties properties) throws Exception {
        File saveFile = new File(fileName);
        File dir = saveFile.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new Exception("Cannot create file path: " + saveFile.getAbsolutePath());
            }
        }
        
        BufferedImage bufImage = createImageLocal(dai, width, height, properties);
        PlotPopupMenu.save(bufImage, saveFile, imageType);
        return new FileDataClass(saveFile);
    }

    /**
     * Selection by object number only works for axis plots; other main windows give null.
     */
    public InteractionArray select(Object... objNums) {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            return PlotSelectionHelper.select((AbstractAxisPlot) floatPlotWindow, objNums);
        }
        return null;
    }

    public Double[] getSelection() {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            return PlotSelectionHelper.get((AbstractAxisPlot) floatPlotWindow);
        }
        return null;
    }

    /**
     * Type 0 asks each sub-window in turn; the first that answers 2 ends the loop, and otherwise
     * the main window's answer is returned. Types 5 and 6 are broadcast to all sub-windows, unless
     * the plot is cleaned, and return 1; type 6 also reaches the main window. Type 3 is answered
     * by the layout toolbar, and every other type by the main window alone.
     */
    public byte SendGlobalMessage(byte type, byte errorLevel) {

        switch (type) {
            case 0:
                for (int i = MAXLAYERS - 1; i >= 0; i--) {
                    Vector vect = layerVector.get(i);
                    for (int k = 0; k < vect.size(); k++) {
                        PlotWindowInterface fw
                                = (PlotWindowInterface) vect.elementAt(k);
                        byte editAccess = fw.SendGlobalMessage(type, errorLevel);
                        if (editAccess == 2) {
                            return 2;
                        }
                    }
                }
                break;
            case 5:
            case 6:
                if (layerVector != null && !isCleaned()) {
                    for (int i = MAXLAYERS - 1; i >= 0; i--) {
                        if (layerVector != null) {
                            Vector vect = layerVector.get(i);
                            for (int k = 0; k < vect.size(); k++) {
                                PlotWindowInterface fw
                                        = (PlotWindowInterface) vect.elementAt(k);
                                fw.SendGlobalMessage(type, errorLevel);
                            }
                        }
                    }
                }
                if (type == 6) {
                    floatPlotWindow.SendGlobalMessage(type, errorLevel);
                }
                return 1;
            case 3:
                return layoutToolbar.sendGlobalMessage(errorLevel);
        }

        return floatPlotWindow.SendGlobalMessage(type, errorLevel);
    }

    public void set(String key, Object value) {
        // "root" replaces the data node in the plot init, and every other key goes to the
        // superclass.
        if (key.equalsIgnoreCase("root")) {
            getPlotInit().setDataTreeInterface((DataTreeInterface) value);
        } else {
            super.set(key, value);
        }
    }

    public void setAntiAliasing(boolean isAntiAliased) {
        this.antiAliased = isAntiAliased;
    }

    public void setAxisLabel(Object[] columnOrValue) throws Exception {
        // Forwards the values to the main window with this method's settings option code; there is
        // no null check.
        floatPlotWindow.setSettingBoxOption((byte) 15, columnOrValue);
    }

    public void setBackgroundColor(Color bgColor) {
        this.setBackground(bgColor);
    }

    /**
     * Any non-positive width or height collapses the component to 1x1. For example, (0, 0, 0, 300)
     * becomes 1x1, not 1x300.
     */
    public void setBounds(int x, int y, int width, int height) {

        if (width > 0 && height > 0) {
            super.setBounds(x, y, width, height);
        } else {
            super.setBounds(x, y, 1, 1);
        }
    }

    /**
     * Same forwarding as the other setters, but guarded against a missing main window.
     */
    public void setColor(Object... objArray) {
        if (floatPlotWindow != null) {
            floatPlotWindow.setSettingBoxOption((byte) 3, objArray);
        }
    }

    public void setComment(Object... commentOrValue) {
        floatPlotWindow.setSettingBoxOption((byte) 10, commentOrValue);
    }

    public void setContentReady(boolean isReady) {
        setContentReady(isReady, true);
    }

    /**
     * Has no effect at all without a main window, including on the superclass flag. When content
     * becomes ready and doPaint is set, an axis plot recalculates, rebuilds and repaints, and any
     * other main window repaints its content.
     */
    public void setContentReady(boolean content, boolean doPaint) {

        if (floatPlotWindow != null) {
            floatPlotWindow.setContentReady(content);
            super.setContentReady(content);
            if (content && doPaint) {
                if (floatPlotWindow instanceof AbstractAxisPlot) {
                    ((AbstractAxisPlot) floatPlotWindow).calculateBuildAndRepaint();
                } else {
                    floatPlotWindow.contentPaint((byte) 7);
                }
            }
        }
    }

    /**
     * After creation, the plot runs one interaction against itself and finishes it only when the
     * selection changed.
     */
    public void setCreated(AbstractWindow_GUI gui, boolean loading) {

        setCreated(null, gui, loading);

        if (hasInteractivity()) {
            if (this.doInteraction(this)) {
                this.finishInteraction();
            }
        }
    }

    /**
     * Runs only once. The superclass is marked created, the panel size is taken up, and every
     * window is marked created. autoLayout runs for new plots, while loaded plots keep their saved
     * positions, and all windows end their update. Any init script then runs with the plot exposed
     * under its lowercased GUI name. Script failures are shown in a dialog and are not thrown.
     */
    public void setCreated(ProgressManager pMgr, AbstractWindow_GUI gui, boolean loading) {

        if (!isCreated()) {
            super.setCreated(gui, loading);
            if (floatPlotWindow != null) {
                baseResized();
                for (int i = MAXLAYERS - 1; i >= 0; i--) {
                    Vector vect = layerVector.get(i);
                    for (int k = 0; k < vect.size(); k++) {
                        PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                        fw.setFloatWindowCreated((Plot_GUI) gui, loading);
                    }
                }
                if (!loading) {
                    autoLayout();
                }
                for (int i = MAXLAYERS - 1; i >= 0; i--) {
                    Vector vector = layerVector.get(i);
                    for (int k = 0; k < vector.size(); k++) {
                        PlotWindowInterface plotWindows = (PlotWindowInterface) vector.elementAt(k);
                        plotWindows.endUpdate((byte) 7);
                    }
                }
            }

            if (init != null && init.scriptInfo != null) {
                String script = init.scriptInfo.getScript();
                if (script.length() > 0) {
                    try {
                        if (pMgr == null) {
                            // When no progress manager is given, a placeholder whose doWork does
                            // nothing is used to run the script.
                            pMgr = new ProgressManagerImpl() {
                                public Object doWork() {
                                    return null;
                                }
                            };
                        }
                        ScriptManager sm = new ScriptManager(null);
                        sm.addVariable(this, gui.getGUI_Name().toLowerCase());
                        sm.evaluteScript(pMgr, script);
                    } catch (Exception e) {
                        ErrorHandler.logAndShowEvinceErrorDialogForException(e);
                    }
                }
            }
        }

    }

    /**
     * Applies the cursor to this panel and to every sub-window. When there is an associated frame,
     * it also binds the Delete key on the frame's root pane to deleteSelectedFields.
     */
    public void setCursorAll(Cursor cursor) {
        this.setCursor(cursor);
        for (int i = MAXLAYERS - 1; i >= 0; i--) {
            Vector vector = layerVector.get(i);
            for (int k = 0; k < vector.size(); k++) {
                PlotWindowInterface plotWindows = (PlotWindowInterface) vector.elementAt(k);
                plotWindows.setCursor(cursor);
            }
        }

        if (associatedFrame != null) {
            associatedFrame.getRootPane().registerKeyboardAction((ActionEvent e) -> {
                deleteSelectedFields();
            }, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    /**
     * The first argument names the axis and the rest are passed on. For example, ("X", 0.0, 10.0)
     * sends code 0 with [0.0, 10.0]. With no arguments it throws, and an unknown axis name throws
     * from getAxisSettingsBox.
     */
    public void setDataRange(Object... arguments) {
        if (arguments.length == 0) {
            throw new RuntimeException("Invalid number of arguments");
        }
        byte atsb = this.getAxisSettingsBox(arguments[0].toString());

        Object[] arrayMinusFirst = new Object[arguments.length - 1];
        System.arraycopy(arguments, 1, arrayMinusFirst, 0, arrayMinusFirst.length);
        if (floatPlotWindow != null) {
            floatPlotWindow.setSettingBoxOption(atsb, arrayMinusFirst);
        }
    }

    /**
     * Maps X, Y, Z and Range, case-insensitively, to the settings option codes 0, 1, 2 and 9.
     */
    private byte getAxisSettingsBox(String text) {
        byte axis;
        if (text.equalsIgnoreCase("X")) {
            axis = 0;
        } else if (text.equalsIgnoreCase("Y")) {
            axis = 1;
        } else if (text.equalsIgnoreCase("Z")) {
            axis = 2;
        } else if (text.equalsIgnoreCase("Range")) {
            axis = 9;
        } else {
            throw new RuntimeException("Invalid axis arguments: " + text + ", should be X, Y, Z or Range");
        }

        return axis;
    }

    public void setGridColor(Color color) {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).setGridColor(color);
        }
    }

    public void setInteractionFlag(byte interaction) {
        if (floatPlotWindow instanceof InteractionInterface) {
            ((InteractionInterface) floatPlotWindow).setInteractionFlag(interaction);
        }
        // The flag is stored on the superclass even when the main window does not support
        // interaction.
        super.setInteractionFlag(interaction);
    }

    public void setLabel(Object... labels) {
        floatPlotWindow.setSettingBoxOption((byte) 6, labels);
    }

    public void setLayerOrder(AbstractAxisLayer layer, Double[] order) {
        floatPlotWindow.setLayerOrder(layer, order);
    }

    /**
     * Selected windows stay in the list when the mode changes; only their selected mark is shown
     * or hidden.
     */
    public void setLayoutEnable(boolean layoutEnable) {
        this.layoutEnable = layoutEnable;
        Iterator iter = selectedWindows.iterator();
        while (iter.hasNext()) {
            PlotWindowInterface fwi = (PlotWindowInterface) iter.next();
            fwi.setSelected(layoutEnable);
        }
        this.repaint();

    }

    /**
     * Alias of addLegend for scripts.
     */
    public LegendWindow setLegend(Object... values) {
        return addLegend(values);
    }

    public void setLine(Object... values) {
        floatPlotWindow.setSettingBoxOption((byte) 7, values);
    }

    public void setPlotBackgroundColor(Color color) {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).setPlotBgColor(color);
        }
    }

    /**
     * Updates the stored init title, then notifies the plot GUI and repaints the project so the
     * new name appears.
     */
    public void setPlotInitTitle(String title) {

        this.getPlotInit().title = title;
        this.getPlot_GUI().selectedWindowUpdated(this);
        this.getProject_GUI().repaint();

    }

    /**
     * Empty in this class, so setTitle has no visible effect unless a subclass overrides it.
     */
    public void setPlotTitle(String title) {
    }

    public void setSelectionColor(String color, Properties colorIndexes) {
        // colorIndexes are passed on only for axis plots; other main windows ignore the call.
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            floatPlotWindow.setSelectionColor(color, colorIndexes);
        }
    }

    /**
     * Pan mode is turned off before the selection tool changes.
     */
    public void setSelectionTool(String selectionType) {
        FloatMainWindow fw = getMainWindow();
        fw.setPanview(false);
        fw.setSelectionTool(selectionType);
    }

    /**
     * -1 zooms out to show everything, 5 turns on panning, and any other value is passed to
     * setZooming. The selection tool is set to "none" first in every case.
     */
    public void setZoomTool(byte selectionType) {
        FloatMainWindow fw = getMainWindow();
        fw.setPanview(false);
        fw.setSelectionTool("none");
        if (selectionType == -1) {
            fw.zoomAll();
        } else if (selectionType == 5) {
            fw.setPanview(true);
        } else {
            fw.setZooming(selectionType);
        }
    }

    public void setShape(Object... values) {
        floatPlotWindow.setSettingBoxOption((byte) 5, values);
    }

    public void setSize(Object... values) {
        floatPlotWindow.setSettingBoxOption((byte) 4, values);
    }

    public void setStatistics(Object... statistics) {
        floatPlotWindow.setSettingBoxOption((byte) 13, statistics);
    }
    
    public Object getSettingBoxSelectedItem(byte type) {
        return floatPlotWindow.getSettingBoxSelectedItem(type);
    }

    public void setTextColor(Color color) {
        setTextColor(color, null);
    }

    /**
     * colorIndexes are not used; only axis plots get the color, and it goes to their axis color.
     */
    public void setTextColor(Color color, Properties colorIndexes) {
        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).setAxisColor(color);
        }
    }

    public void setTitle(String title) {
        setPlotTitle(title.replace("\\n", "\n"));
    }

    /**
     * Links the combo box of the given type across all main layers, so choosing an index in one
     * box sets it in every other box. Fewer than two layers means nothing happens. If a layer
     * lacks the box, the method returns at once and keeps any links already made; each call adds
     * another set of listeners.
     */
    public void setupInteractionBetweenComboBoxes(byte boxType) {
        PlotAxisLayerPanel pl = (PlotAxisLayerPanel) this.getSettingsPanel();
        LinkedList<AbstractAxisLayer> layers = new LinkedList();
        if (pl.getLayerCount() <= 1) {
            return;
        }

        for (int i = 0; i < pl.getLayerCount(); i++) {
            layers.add(pl.getMainLayer(i));
        }

        for (AbstractAxisLayer layer0 : layers) {
            for (AbstractAxisLayer layer1 : layers) {
                if (layer0 == layer1) {
                    continue;
                }

                Map<Byte, AbstractPlotSettingsBox> map0 = layer0.getSettingsBoxMap();
                Map<Byte, AbstractPlotSettingsBox> map1 = layer1.getSettingsBoxMap();

                final AbstractPlotSettingsBox box0 = map0.get(boxType);
                final AbstractPlotSettingsBox box1 = map1.get(boxType);

                if (box0 == null || box1 == null) {
                    return;
                }

                box0.addItemListener((ItemEvent e) -> {
                    int index = ((JComboBoxCell) e.getSource()).getSelectedIndex();
                    // The equality check stops the linked boxes from updating each other back and
                    // forth endlessly.
                    if (box1.getSelectedIndex() != index) {
                        box1.setSelectedIndex(index);
                    }

                });
            }
        }
    }

    public void setValueRenderingQuality(boolean rendering) {
        this.valueRenderQuality = rendering;
    }

    public void setXaxisDateFormat(SimpleDateFormat format) {
        if (floatPlotWindow != null) {
            floatPlotWindow.setXaxisDateFormat(format);
        }
    }

    public void show(String matrixName, Double groupNum) {

        if (floatPlotWindow instanceof AbstractAxisPlot) {
            ((AbstractAxisPlot) floatPlotWindow).show(matrixName, groupNum);
        }

    }

    @Override
    public boolean supportSVG() {
        // Only the 2D contour main window reports that it cannot be exported as SVG.
        if (floatPlotWindow instanceof FloatWindowContour2D) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Repaints only legend windows, with the same null guards as refresh.
     */
    public void updateLegends() {
        for (int i = 0; layerVector != null && i < MAXLAYERS; i++) {
            if (layerVector.get(i) != null) {
                Vector vect = layerVector.get(i);
                for (int k = vect.size() - 1; k >= 0; k--) {
                    PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                    if (fw instanceof LegendWindow) {
                        fw.contentPaint((byte) 7);
                    }
                }
            }
        }
    }

    /**
     * Walks the data tree children instead of the layer vectors, repainting text and legend
     * windows.
     */
    public void updateAllWindows() {
        for (int i = 0; i < this.getTreeNodeCount(); i++) {
            DataTreeInterface dti = this.getTreeNodeAt(i);
            if (dti instanceof FloatTextWindow || dti instanceof LegendWindow) {
                ((FloatWindow) dti).contentPaint((byte) 7);
            }
        }
    }

    public boolean valueRenderingQuality() {
        return this.valueRenderQuality;
    }

    /**
     * Each resize event restarts the 50 ms one-shot timer, so baseResized runs once, after the
     * events have stopped.
     */
    public void windowChangeSizeEvent() {
        windowSizeChangeTimer.restart();
    }

    /**
     * Uses equals on each entry in both layers; addWindow relies on this to refuse duplicates.
     */
    public boolean windowExists(PlotWindowInterface fw) {
        for (int k = MAXLAYERS - 1; k >= 0; k--) {
            Vector vect = layerVector.get(k);
            for (int j = 0; j < vect.size(); j++) {
                if (((PlotWindowInterface) vect.elementAt(j)).equals(fw)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the listener, layers, main window, selection list and toolbar, and sets them to
     * null. After this, methods that use them without a null check cannot be called.
     */
    protected void cleanUpChild() {
        if (compListener != null) {
            removeComponentListener(compListener);
            compListener = null;
        }
        super.cleanUpChild();
        if (layerVector != null) {
            for (int i = 0; i < MAXLAYERS; i++) {
                layerVector.get(i).removeAllElements();
            }
        }
        layerVector = null;
        if (floatPlotWindow != null) {
            floatPlotWindow.cleanUp();
            floatPlotWindow = null;
        }
        selectedWindows.clear();
        selectedWindows = null;
        if (layoutToolbar != null) {
            layoutToolbar.cleanUp();
            layoutToolbar = null;
        }

    }

    protected boolean handleDirectPrintout() {
        return floatPlotWindow.handleDirectPrintout();
    }

    /**
     * Writes the base size, then for each layer the window count as a byte and each window's ID
     * under fw<layer>-<index>, then the main window node. The file constructor reads these names
     * back. Casting the count to byte wraps for more than 127 windows; for example, 200 is written
     * as -56.
     */
    protected void SaveProperty(RandomOutputStream file_out)
            throws IOException {

        file_out.writePropertyInt("bwidth", getWidth());
        file_out.writePropertyInt("bheight", getHeight());

        for (int i = 0; i < MAXLAYERS; i++) {
            Vector vect = layerVector.get(i);
            file_out.writePropertyByte("fw" + i, (byte) vect.size());
            for (int k = vect.size() - 1; k >= 0; k--) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                file_out.writePropertyInt("fw" + i + "-" + k, fw.getID());
            }
        }

        file_out.writePropertyNode("fwplot", floatPlotWindow);
    }

    /**
     * The layout name is lowercased and must exactly match an entry of ZoneRelativeLayout.LAYOUT;
     * its index becomes the layout code used by autoLayout. The area always goes on layer 0, and
     * an unknown name throws before the window is added.
     */
    private FloatWindow addArea(FloatWindow area, String layout) {
        int foundLayoutIndex = -1;
        String lowerLayout = layout.toLowerCase();
        for (int i=0;i<ZoneRelativeLayout.LAYOUT.length;i++) {
           if (ZoneRelativeLayout.LAYOUT[i].equals(lowerLayout)) {
               foundLayoutIndex = i;
               break;
           }
        } 
        
        if (foundLayoutIndex == -1) {
            throw new RuntimeException("Illegal layout parameter: "+lowerLayout);
        }
        
        addWindow(area, 0, foundLayoutIndex);
        return area;
    }

    /**
     * Used only while loading. It appends instead of inserting at the front, which keeps the saved
     * order, and adds no tree node or created flag; setCreated does that later.
     */
    private void addLoadWindow(PlotWindowInterface fwa, int layer) {
        Vector vect = layerVector.get(layer);
        vect.addElement(fwa);
        fwa.setParentBaseWindow(this);
        floatPanel.add((JComponent) fwa, BorderLayout.CENTER);
        fwa.contentPaint((byte) 7);
    }

    /**
     * Rescales the windows after the panel size has changed.
     *
     * @return true if the size differed from the last known size
     */
    public synchronized boolean baseResized() {

        double width_factor = 1.0;
        double height_factor = 1.0;
        Dimension size = floatPanel.getSize();
        if (size.getWidth() <= 0 || size.getHeight() <= 0
                || (Double.compare(size.getHeight(), lastDimension.getHeight()) == 0
                && Double.compare(size.getWidth(), lastDimension.getWidth()) == 0)) {
            return false;
        }

        width_factor = getSize().getWidth() / lastDimension.getWidth();
        if (Double.isInfinite(width_factor)) {
            width_factor = -1;
        }

        height_factor = getSize().getHeight() / lastDimension.getHeight();
        if (Double.isInfinite(height_factor)) {
            height_factor = -1;
        }

        if (!(width_factor > 0 && height_factor > 0)) {
            autoLayout();
        } else {
            for (int i = MAXLAYERS - 1; i >= 0; i--) {
                if (layerVector != null) {
                    Vector vector = layerVector.get(i);
                    for (int k = vector.size() - 1; k >= 0; k--) {
                        PlotWindowInterface fw = (PlotWindowInterface) vector.elementAt(k);
                        fw.componentResized(width_factor, height_factor, true, true);
                    }
                }
            }
            // lastDimension is updated only after scaling succeeds, so the next resize is measured
            // from this size.
            lastDimension.setSize(size);
            if (window_gui != null) {
                window_gui.repaint();
            }
        }

        return true;
    }

    /**
     * Makes sure the plot is created and marked content-ready without triggering a paint, then
     * renders off-screen. The size defaults to 500x500 unless both dimensions are given, and the
     * selection is left out unless includeselection is true.
     */
    private BufferedImage createImageLocal(ProgressManager dai, Double width, Double height, Properties properties) {
        
        if (!isCreated()) {
            this.setCreated(dai, this.getPlot_GUI(), false);
        }
        
        if (!isContentReady()) {
            this.setContentReady(true, false);
        }

        int imageWidth = 500;
        int imageHeight = 500;
        if (width != null && height != null) {
            imageWidth = width.intValue();
            imageHeight = height.intValue();
        }

        boolean allSelection = false;
        if (properties != null && ScriptHelper.hasKey(properties, "includeselection")) {
            allSelection = ScriptHelper.getPropertyBool(properties, "includeselection");
        }

        return makeBufferedImageScreenShot(imageWidth, imageHeight, allSelection);
    }

    private void deleteSelectedFields() {
        // Keyboard command can be cvalled several times
        if (layoutEnable) {
            //Concurrnet problem - does not work to remove while iterating
            for (int i = selectedWindows.size() - 1; i >= 0; i--) {
                PlotWindowInterface fwi = selectedWindows.get(i);
                if (fwi.isProtected()) {
                    continue;
                }
                // removeWindow also takes the window out of selectedWindows, so walking from the
                // end keeps the remaining indexes valid. Protected windows are skipped and stay
                // selected.
                removeWindow(fwi);
            }

            floatPlotWindow.deleteSelectedFields();
        }
    }

    /**
     * Hit-tests from the top layer down and from index 0 (frontmost) onward, so the visually
     * topmost window under pos wins. Returns null when no window contains pos.
     */
    private PlotWindowInterface findWindow(Point pos) {
        for (int i = MAXLAYERS - 1; i >= 0; i--) {
            Vector vect = layerVector.get(i);
            for (int k = 0; k < vect.size(); k++) {
                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(k);
                if (fw.isInside(pos)) {
                    return fw;
                }
            }
        }
        return null;
    }

    /**
     * Must run before any other method because it creates the empty layer vectors. Mouse listeners
     * go on floatPanel, not on this component. doLayout is needed before lastDimension is read, so
     * that it holds the panel's laid-out size; getSize returns a copy, so baseResized can update
     * it in place.
     */
    private void init(int width, int height) {
        for (int i = 0; i < MAXLAYERS; i++) {
            layerVector.add(new Vector());
        }
        setLayout(new BorderLayout());
        add(floatPanel, BorderLayout.CENTER);
        // lyssna efter musens position
        floatPanel.addMouseListener(this);
        floatPanel.addMouseMotionListener(this);
        floatPanel.setBackground(Color.white);

        setBackground(Color.white);

        // Set initial size
        setSize(width, height);
        doLayout();
        setPreferredSize(new Dimension(width, height));
        lastDimension = floatPanel.getSize();

        // Add event listeners
        compListener = new ComponentAdapter() {
            // Resizes before creation are ignored; setCreated calls baseResized itself.
            public void componentResized(ComponentEvent e) {
                if (isCreated()) {
                    windowChangeSizeEvent();
                }
            }
        };

        floatPanel.addComponentListener(compListener);

        // Coalesces resize events into a single baseResized call
        windowSizeChangeTimer = new Timer(50, (ActionEvent e) -> {
            baseResized();
        });
        // One-shot timer: it fires once after the last restart instead of every 50 ms.
        windowSizeChangeTimer.setRepeats(false);
    }

    private void initGraphics(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.getAntiAliasHint());
        g.setRenderingHint(RenderingHints.KEY_RENDERING, this.getRenderingQualityHint());
    }

    /**
     * Index 0 is the front of a layer. Bringing a window to the front shifts the entries before it
     * up one place: C in [A,B,C] gives [C,A,B]. Sending it to the back shifts later entries down:
     * A in [A,B,C] gives [B,C,A].
     */
    private void setOrder(PlotWindowInterface fw, boolean front) {
        for (int i = MAXLAYERS - 1; i >= 0; i--) {
            Vector vect = layerVector.get(i);
            int orderNr = vect.indexOf(fw);
            if (orderNr < 0) {
                continue;
            }
            // Note order is reversed 0 is highest!
            if (front) {
                for (int k = orderNr - 1; k >= 0; k--) {
                    vect.setElementAt((PlotWindowInterface) vect.elementAt(k), k + 1);
                }
                vect.setElementAt(fw, 0);
            } else {
                for (int k = orderNr + 1; k < vect.size(); k++) {
                    vect.setElementAt((PlotWindowInterface) vect.elementAt(k), k - 1);
                }
                vect.setElementAt(fw, vect.size() - 1);
            }
            repaint();
        }
    }

    /**
     * True only when the plot's matrix belongs to a case whose calibration type is 1.
     */
    public boolean isAbsorbanceData() {
        DataTreeInterface plotMatrix = this.getPlotInit().getDataTreeInterface();
        if (plotMatrix instanceof AbstractDataMatrix) {
            Case parentCase = ((AbstractDataMatrix) plotMatrix).getCase();
            if (parentCase != null) {
                if (parentCase.getCalibrationType() == 1) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Finds the model directly from a model matrix, or through a parent model or a parent
     * prediction. Any other arrangement gives null.
     */
    public AbstractModel getModel() {
        PlotInit thePlotInit = this.getPlotInit();
        if (thePlotInit != null) {
            DataTreeInterface theDataTreeInterface = thePlotInit.getDataTreeInterface();
            if (theDataTreeInterface instanceof ModelMatrix) {
                ModelMatrix theModelMatrix = (ModelMatrix) theDataTreeInterface;
                return theModelMatrix.getModel();
            } else if (theDataTreeInterface != null) {
                if (theDataTreeInterface.getTreeParent() instanceof AbstractModel) {
                    AbstractModel theModel = (AbstractModel) theDataTreeInterface.getTreeParent();
                    return theModel;
                } else if (theDataTreeInterface.getTreeParent() instanceof AbstractPrediction) {
                    AbstractPrediction thePrediction = (AbstractPrediction) theDataTreeInterface.getTreeParent();
                    return thePrediction.getModel();
                }
            }
        }

        return null;
    }

    /**
     * Axis plots supply their own dataset; otherwise the dataset of the plot's model is used, or
     * null when there is no model.
     */
    public DataSet getDataSet() {
        if (this.getMainWindow() instanceof AbstractAxisPlot) {
            return ((AbstractAxisPlot) this.getMainWindow()).getDataSet();
        } else {
            AbstractModel model = getModel();
            if (model != null) {
                return model.getDataSet();
            }
        }

        return null;
    }

    /**
     * Inner container for all sub-windows. It paints them itself in layer order instead of relying
     * on the normal child painting order.
     */
    public class FloatPanel extends JPanel {

        /**
         * Set to false after an OpenGL error; nothing in this class sets it back, so the panel
         * then shows only the placeholder text.
         */
        private boolean doPaint = true;

        public FloatPanel() {
            super(new BorderLayout());
        }

        /**
         * When painting is disabled or the content is not ready, it fills the background and
         * centres the content information text at 16 pt. Otherwise it paints the children, clears
         * the background, and paints each window in the same order as makeScreenShot.
         */
        public void paint(Graphics g) {
            if (!doPaint || !isContentReady()) {
                Graphics2D g2D = (Graphics2D) g;
                g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2D.setColor(AbstractPlotLayout.this.getBackground());
                g2D.fillRect(0, 0, getWidth(), getHeight());
                g2D.setColor(AbstractPlotLayout.this.getForeground());

                Font font = g2D.getFont();
                g2D.setFont(new Font(font.getName(), font.getStyle(), 16));
                FontMetrics fm = g2D.getFontMetrics();

                String contentInformation = getContentInformation();
                if (contentInformation != null) {
                    int infoWidth = fm.stringWidth(contentInformation);
                    // Centred horizontally by half the text width; the vertical middle is used as
                    // the baseline. In a 400x300 panel, text 80 wide starts at x 160, y 150.
                    g2D.drawString(contentInformation, (getWidth() / 2) - (infoWidth / 2), (getHeight() / 2));
                }
            } else {
                try {
                    super.paint(g);

                    // Clear the background unless the main window is a 3D plot
                    if (!(floatPlotWindow instanceof FloatWindowPlot3D)) {
                        g.setColor(AbstractPlotLayout.this.getBackground());
                        g.fillRect(0, 0, getWidth(), getHeight());
                    }

                    if (layerVector != null) {
                        initGraphics((Graphics2D) g);
                        for (int layer = 0; layer < MAXLAYERS; layer++) {
                            Vector vect = layerVector.get(layer);
                            for (int i = vect.size() - 1; i >= 0; i--) {
                                PlotWindowInterface fw = (PlotWindowInterface) vect.elementAt(i);

                                // Description boxes whose layer has been cleaned are removed while
                                // painting. Iterating backwards keeps the lower indexes valid
                                // after the removal.
                                if (fw instanceof DescriptionTextBox && ((DescriptionTextBox) fw).getLayer() != null) {
                                    if (((DescriptionTextBox) fw).getLayer().isCleaned()) {
                                        removeWindow(fw);
                                        continue;
                                    }
                                }
                                fw.paint((Graphics2D) g);
                            }
                        }
                    }
                } catch (GLException exception) {
                    ErrorHandler.logAndReportException(exception);
                    doPaint = false;

                    final BaseInternalFrame baseFrame = getAssociatedFrame();
                    if (baseFrame != null) {
                        SwingUtilities.invokeLater(() -> {
                            if (FloatWindowPlot3D.isHardwareAccelerated()) {
                                FloatWindowPlot3D.setHardwareAcceleration(false);
                                Plot_GUI parentGUI = getPlot_GUI();
                                AbstractPlotLayout newView = null;
                                if (AbstractPlotLayout.this instanceof Scatter3D) {
                                    newView = new Scatter3D(parentGUI, getPlotInit());
                                } else if (AbstractPlotLayout.this instanceof Contour3D) {
                                    newView = new Contour3D(parentGUI, getPlotInit());
                                }
                                
                                if (newView != null) {
                                    parentGUI.addWindow(newView, false);
                                    newView.setCreated(parentGUI, false);
                                }
                                
                            }
                            
                            baseFrame.doDefaultCloseAction();
                            JOptionPane.showMessageDialog(IniManager.getMainFrame(),
                                    "A 3D graphics (OpenGL) error has been detected,\nand hardware acceleration has been disabled.\nThis is probably due to faulty graphics drivers.\nTry updating your graphics drivers.", "3D graphics (OpenGL) error", JOptionPane.ERROR_MESSAGE);
                        });
                    }
                    setVisible(false);
                }
            }
        }
    }

}
