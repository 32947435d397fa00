/*
 * Draws a 2D plot in a Swing panel and handles zooming, panning and selection on it. Plot content
 * is rendered into two off-screen ARGB buffers: a base layer with the fill, axes and frame, and a
 * transparent selection layer. paint blits those buffers and then lets subclasses draw a live
 * overlay clipped to the plot rectangle. Wheel zoom, middle-drag or Pan-mode drag, and left-drag
 * rubberbands each update the shared xZ/yZ zoom axes, mirror them into minmax/abs, and call
 * contentPaint to rebuild the buffers. setMinMax sets the padded full range and the scale. A
 * cached overview thumbnail (origImage) is rebuilt after resizes or range changes.
 */
package se.telsatia.map.plot.spectral;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband.RubberAction;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband.RubberType;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandHorizontal;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandVertical;
import se.telsatia.map.plot.spectral.ZoomAxis.ZoomHandler;
import se.telsatia.map.plot.spectral.ZoomAxis.ZoomOverviewPanel;

public abstract class AbstractPlotPanel extends JPanel implements MouseListener, MouseMotionListener,
        MouseWheelListener, ZoomAxis.IZoomPanel {

    /**
     * One pixel wide, with butt caps and miter joins (constant 0 for both in BasicStroke), and a
     * miter limit of 10.
     */
    protected static final BasicStroke singleline = new BasicStroke(1.0f, 0, 0, 10.0f);

    /**
     * The inherited rectangle is the inner plot region in pixels. fullWidth/fullHeight give the
     * whole drawing surface, margins included, and buffers and screenshots are sized from them.
     */
    public static class PlotArea extends Rectangle {
        public final int fullWidth;
        public final int fullHeight;

        public PlotArea(int x, int y, int w, int h, int fullWidth, int fullHeight) {
            super(x, y, w, h);
            this.fullWidth = fullWidth;
            this.fullHeight = fullHeight;
        }

        public boolean hasFullArea() {
            return fullWidth > 0 && fullHeight > 0;
        }

        public int fullArea() {
            return fullWidth * fullHeight;
        }

        public boolean hasArea() {
            return width > 0 && height > 0;
        }
    }

    /**
     * Shows the panel at 500x500 preferred size in a packed frame centred on screen, since
     * setLocationRelativeTo(null) centres it.
     */
    protected static void createFrame(AbstractPlotPanel pp) {
        pp.setPreferredSize(new Dimension(500, 500));
        JFrame f = new JFrame();
        f.getContentPane().add(pp, BorderLayout.CENTER);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

    /**
     * Margins around the plot area: left, top, right and bottom. For a 500x500 panel the plot area
     * is at (40,10) with size 450x450. setTitle raises the top margin to 30 and setPreview zeroes
     * all four.
     */
    protected int sx = 40, sy = 10, ex = 10, ey = 40;
    protected boolean ispreview;
    protected boolean aspectratio = false;
    public enum ContentType {
        Base,
        Selection
    }

    /**
     * Spans of the current x and y ranges, refreshed by syncMinMaxFromZoomAxis and used by
     * Real2ScreenLength.
     */
    protected final double[] abs = new double[2];
    /**
     * Mirror of xZ.min, xZ.max, yZ.min, yZ.max. It stays -1 until the first sync.
     */
    protected final double minmax[] = new double[]{-1.0, -1.0, -1.0, -1.0};
    /**
     * Padded full data range from setMinMax. While it holds the initial -1 values the spans are
     * zero, so getScale falls back to 1.0.
     */
    protected final double[] axisMinMax = new double[]{-1.0, -1.0, -1.0, -1.0};

    protected boolean mouseInside;
    private RubberAction rubberAction = RubberAction.Zoom;
    private AbstractRubberband rubberband;
    private Point panBegin;
    private boolean middleClickPanning = false;
    private boolean hasSelection = false;
    /**
     * Holds a cursor only while it is not being shown. mouseMoved applies it on entering the plot
     * area and nulls the field. Leaving the area stashes the current cursor here and shows the
     * default.
     */
    private Cursor cursor;
    private String xdesc = null;
    private String ydesc = null;
    private String[] values = null;
    /**
     * Indexed by ContentType ordinal: 0 is the opaque base layer, 1 is the transparent selection
     * layer.
     */
    private final BufferedImage contentImages[] = new BufferedImage[2];
    private Color plotColor;
    private Color gridColor;
    private Color zeroColor;
    private boolean zeroLine = true;

    /**
     * Declared before xZ and yZ so the handler exists when their initializers read its axes.
     */
    protected final ZoomHandler zoomHandler = new ZoomHandler(this);
    protected final ZoomAxis xZ = zoomHandler.getXZoom();
    protected final ZoomAxis yZ = zoomHandler.getYZoom();

    /**
     * Zero-sized placeholder, so hasArea and hasFullArea are false until the first contentPaint
     * with a laid-out size.
     */
    protected PlotArea localPlotArea = new PlotArea(0, 0, 0, 0, 0, 0);
    private BufferedImage origImage;
    private String title;
    private Component toolbarButton;

    public AbstractPlotPanel() {
        // A null layout means the overview panel and toolbar button are placed only by
        // updateOverviewPosition.
        super(null);
        this.add(zoomHandler.getZoomOverviewPanel());
        // Screen y grows downward, so the y axis is inverted while x is not.
        yZ.setInverted(true);
        this.setBackground(Color.white);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The thumbnail is sized to the plot area, so it is dropped here. contentPaint
                // rebuilds it when data is present.
                origImage = null;
                updateOverviewPosition();
                contentPaint();
            }
        });
    }

    /**
     * Puts the overview panel 5 px inside the top-left plot corner, and the toolbar button at
     * 25x25 five pixels from the top-right edge. At width 500 the button x is 470. This setBounds
     * replaces the size chosen in addToolbarButton.
     */
    private void updateOverviewPosition() {
        ZoomOverviewPanel zop = zoomHandler.getZoomOverviewPanel();
        if (zop != null) {
            zop.setLocation(sx + 5, sy + 5);
        }
        if (toolbarButton != null) {
            int x = getWidth() - 25 - 5;
            toolbarButton.setBounds(x, 5, 25, 25);
        }
    }

    public void addToolbarButton(Component comp) {
        toolbarButton = comp;
        if (comp.getPreferredSize().width > 0) {
            comp.setSize(comp.getPreferredSize());
        }
        else {
            comp.setSize(80, 25);
        }
        this.add(comp);
        updateOverviewPosition();
        repaint();
    }

    /**
     * Fits the full padded range into the panel in pixels per data unit, taking the smaller axis
     * ratio. For a 500x400 panel with x 0..99 and y 0..49, the ratios are 500/100=5 and 400/50=8,
     * giving 5. It returns 1.0 when either span or panel size is not positive.
     */
    private double calculateScaleOnPanel(JPanel p) {
        double pwidth = p.getWidth();
        double pheight = p.getHeight();

        double width = axisMinMax[1] - axisMinMax[0];
        double height = axisMinMax[3] - axisMinMax[2];
        if (width > 0 && height > 0 && pwidth > 0 && pheight > 0) {

            double widthScale = pwidth / (width + 1);
            double heightScale = pheight / (height + 1);

            return Math.min(widthScale, heightScale);
        }
        else {
            return 1.0;
        }
    }

    @Override
    public double getScale() {
        return calculateScaleOnPanel(this);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2D = (Graphics2D) g;
        if (contentImages[0] != null) {
            g2D.drawImage(contentImages[0], 0, 0, null);
        }

        if (hasSelection && contentImages[1] != null) {
            g2D.drawImage(contentImages[1], 0, 0, null);
        }

        if (localPlotArea.hasArea()) {
            // A copy carries the clip, so paintChildren still gets the unclipped graphics. It is
            // disposed even if the overlay throws.
            Graphics2D gg = (Graphics2D) g2D.create();
            try {
                gg.clipRect(localPlotArea.x, localPlotArea.y, localPlotArea.width, localPlotArea.height);
                paintLocal(gg, localPlotArea);
            } finally {
                gg.dispose();
            }
        }
        paintChildren(g2D);
    }

    /**
     * Hook for transient drawing over the buffers. It receives graphics clipped to the plot area,
     * and makeBufferedImageScreenShot also calls it when withls is true.
     */
    protected void paintLocal(Graphics2D gg, PlotArea plotArea) {
    }

    /**
     * A middle press starts panning in any rubber action mode. A left press records the start for
     * Pan mode. A right press opens a fresh popup menu.
     */
    public void mousePressed(MouseEvent e) {
        if ((SwingUtilities.isMiddleMouseButton(e))) {
            middleClickPanning = true;
            panBegin = e.getPoint();
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            panBegin = e.getPoint();
        } else if (SwingUtilities.isRightMouseButton(e)) {
            createPopupMenu(e);
        }
    }

    /**
     * Pans by data units per pixel. With xZ.abs() 100 over a 400 px width each pixel is 0.25
     * units. panBegin moves to the current point on every event, so each drag step pans only by
     * its own pixel delta.
     */
    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        if ((rubberAction == RubberAction.Pan || middleClickPanning) && panBegin != null && localPlotArea.hasArea()) {
            double xscale = xZ.abs() / localPlotArea.width;
            double yscale = yZ.abs() / localPlotArea.height;
            xZ.panScale(panBegin.x, p.x, xscale);
            yZ.panScale(panBegin.y, p.y, yscale);
            syncMinMaxFromZoomAxis();
            contentPaint();
        }
        panBegin = p;
    }

    /**
     * Recomputes the plot area from the current size and margins, then redraws both layers. The
     * thumbnail is built only when none is cached and data exists. Nothing happens before the
     * panel has a positive size.
     */
    public void contentPaint() {
        syncMinMaxFromZoomAxis();
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            localPlotArea = new PlotArea(sx, sy, w - sx - ex, h - sy - ey, w, h);
            contentPaint(ContentType.Base, localPlotArea);
            contentPaint(ContentType.Selection, localPlotArea);
            if (origImage == null && contentImages[0] != null && hasData()) {
                origImage = makeOverviewImage(getOverviewRatio());
            }
            zoomHandler.getZoomOverviewPanel().calculateScale();
            this.repaint();
        }
    }

    /**
     * Fraction of full size at which the thumbnail is rendered before being stretched back up.
     */
    protected double getOverviewRatio(){
        return 0.4;
    }

    /**
     * Renders a reduced screenshot, crops its plot region and stretches it back to plot-area size
     * with nearest-neighbour sampling. For 500x500 at 0.4: a 200x200 render, crop at (16,4) of
     * size 180x180, stretched to 450x450. It returns null when the area is empty or the rounded
     * crop would pass the image edge.
     */
    public BufferedImage makeOverviewImage(double scale) {
        if (localPlotArea.hasFullArea() && localPlotArea.width > 0 && localPlotArea.height > 0) {
            BufferedImage image = makeBufferedImageScreenShot((int) Math.max(1, localPlotArea.fullWidth * scale),
                    (int) Math.max(1, localPlotArea.fullHeight * scale), false, false);
            int msx = (int) (sx * scale);
            int msy = (int) (sy * scale);
            int mw = (int) (localPlotArea.width * scale);
            int mh = (int) (localPlotArea.height * scale);
            if (mw > 0 && mh > 0 && msx + mw <= image.getWidth() && msy + mh <= image.getHeight()) {
                BufferedImage smallImage = image.getSubimage(msx, msy, mw, mh);
                BufferedImage scaledInstance = new BufferedImage(localPlotArea.width, localPlotArea.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaledInstance.createGraphics();
                try {
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    g2d.drawImage(smallImage, 0, 0, localPlotArea.width, localPlotArea.height, null);
                } finally {
                    g2d.dispose();
                }
                return scaledInstance;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Redraws one layer into its buffer. The buffer is reallocated only when the full size
     * changes.
     */
    public void contentPaint(ContentType type, PlotArea area) {
        if (area.hasFullArea()) {
            int newWidth = area.fullWidth;
            int newHeight = area.fullHeight;
            int ordinal = type.ordinal();

            BufferedImage bufferedImage = contentImages[ordinal];
            if (bufferedImage == null || 
                    bufferedImage.getWidth() != newWidth || 
                    bufferedImage.getHeight() != newHeight) {
                contentImages[ordinal] =
                        bufferedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            }
            Graphics2D gr = (Graphics2D) bufferedImage.getGraphics();
            // The base layer is filled opaque with the background. The selection layer is first
            // cleared to fully transparent pixels with Clear, then SrcOver is restored for later
            // drawing.
            if (type.equals(ContentType.Base)) {
                gr.setColor(this.getBackground());
                gr.fillRect(0, 0, newWidth, newHeight);
            } else {
                gr.setComposite(AlphaComposite.Clear);
                gr.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
                gr.setComposite(AlphaComposite.SrcOver);
                // Without a selection the layer is left cleared, which erases any earlier
                // selection drawing.
                if (type.equals(ContentType.Selection) && !hasSelection) {
                    gr.dispose();
                    return;
                }
            }
            // Axes and frame go only on the base layer. The clip is set after them so subclass
            // drawing cannot spill into the margins.
            if (area.hasArea()) {
                gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                try {
                    WritableRaster raster = bufferedImage.getRaster();
                    if(type.equals(ContentType.Base)){
                        paintAxis(gr, area);
                        gr.setColor(this.getForeground());
                        // Width and height minus one keep the frame's right and bottom edges
                        // inside the area.
                        gr.drawRect(area.x, area.y, area.width - 1, area.height - 1);
                    }
                    gr.setClip(area.x, area.y, area.width, area.height);
                    paint(raster, gr, area, type);
                }
                catch (Exception e) {
                    ErrorHandler.logAndReportException("Paint error: ", e);
                }
            }
            gr.dispose();
        }
    }

    /**
     * Renders the plot at any size, independent of the on-screen buffers. Margins are scaled from
     * the full component size: with fw 500 and width 1000, xscale is 2, nsx is 80 and the plot
     * width is 1000-80-20=900. This frame spans width by height, one pixel more than the on-screen
     * frame.
     */
    public BufferedImage makeBufferedImageScreenShot(int width, int height, boolean withSelection, boolean withls) {
        // Before the first contentPaint, the component size is used as the reference.
        int fw = localPlotArea.hasFullArea() ? localPlotArea.fullWidth : getWidth();
        int fh = localPlotArea.hasFullArea() ? localPlotArea.fullHeight : getHeight();
        double xscale = (double) width / fw;
        double yscale = (double) height / fh;
        int nsx = (int) (sx * xscale);
        int nsy = (int) (sy * yscale);
        PlotArea plotArea = new PlotArea(nsx,
                nsy,
                (int) (width - nsx - ex * xscale),
                (int) (height - nsy - ey * yscale),
                width,
                height);
        
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = (Graphics2D) img.getGraphics();
        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gr.setColor(getPlotColor());
        gr.fillRect(0, 0, width, height);
        paintAxis(gr, plotArea);
        paint(img.getRaster(), gr, plotArea, ContentType.Base);
        if (withSelection) {
            paint(img.getRaster(), gr, plotArea, ContentType.Selection);
        }
        if (withls) {
            paintLocal(gr, plotArea);
        }
        gr.setColor(this.getForeground());
        gr.drawRect(plotArea.x, plotArea.y, plotArea.width, plotArea.height);
        gr.dispose();
        return img;
    }

    /**
     * These conversions use localPlotArea from the last contentPaint, so they follow that layout
     * rather than a pending resize.
     */
    public void Screen2Real(double[] t, double x, double y) {
        zoomHandler.Screen2Real(t, x, y, localPlotArea);
    }

    public void Real2Screen(double[] t, double x, double y) {
        zoomHandler.Real2Screen(t, x, y, localPlotArea);
    }

    public void Real2ScreenX(double[] t, double x) {
        t[0] = xZ.toScreen(x, localPlotArea.x, localPlotArea.width);
    }

    public void Real2ScreenY(double[] t, double y) {
        t[1] = yZ.toScreen(y, localPlotArea.y, localPlotArea.height);
    }

    /**
     * Converts lengths rather than positions, so no offset is added. A 400 px width over abs[0] of
     * 100 gives 4 px per unit. A zero span gives infinite or NaN results.
     */
    public void Real2ScreenLength(double[] t, double x, double y) {
        t[0] = x * (localPlotArea.width / abs[0]);
        t[1] = y * (localPlotArea.height / abs[1]);
    }

    /**
     * Subclasses draw the data layer named by type into the raster or gr. contentPaint has already
     * clipped gr to the plot area, while screenshots leave it unclipped.
     */
    protected abstract void paint(WritableRaster r, Graphics2D gr, PlotArea plotArea, ContentType type);

    /**
     * Draws nothing at all, not even the plot fill, when hasData is false.
     */
    private void paintAxis(Graphics2D gr, PlotArea plotArea) {
        if(!hasData()){
            return;
        }
        gr.setColor(plotColor);
        gr.fillRect(plotArea.x, plotArea.y, plotArea.width, plotArea.height);

        FontMetrics fontMetrics = gr.getFontMetrics();
        Color fgColor = getForeground();
        // The title is centred across the full width and vertically within the top margin. With sy
        // 30 and ascent 14, the baseline is 15+7=22.
        if (plotArea.y > 0 && title != null && !title.isEmpty()) {
            gr.setColor(fgColor);
            int mx = plotArea.fullWidth / 2 - fontMetrics.stringWidth(title) / 2;
            int my = plotArea.y / 2 + fontMetrics.getAscent() / 2;
            Font oldFont = gr.getFont();
            gr.setFont(new Font("Tahoma", Font.BOLD, 14));
            gr.drawString(title, mx, my);
            gr.setFont(oldFont);
        }
        // Preview panels skip the axes, grid and zero lines and keep only the fill and title.
        if (!ispreview) {
            PlotAxisPainter.drawAxis(gr,
                    new AxisRange(xZ.min, xZ.max),
                    (i) -> xZ.toScreen(i, plotArea.x, plotArea.width),
                    plotArea,
                    true,
                    getXaxisDesc(),
                    fgColor,
                    gridColor,
                    true,
                    values);
            PlotAxisPainter.drawAxis(gr,
                    new AxisRange(yZ.min, yZ.max),
                    (i) -> yZ.toScreen(i, plotArea.y, plotArea.height),
                    plotArea,
                    false,
                    getYaxisDesc(),
                    fgColor,
                    gridColor,
                    true,
                    null);
            // Each zero line is drawn only when 0 lies inside that axis's current visible range.
            if (zeroLine) {
                gr.setColor(zeroColor);
                if (xZ.min <= 0 && xZ.max >= 0) {
                    int pos = xZ.toScreen(0, plotArea.x, plotArea.width);
                    gr.drawLine(pos, plotArea.y, pos, plotArea.y + plotArea.height);
                }
                if (yZ.min <= 0 && yZ.max >= 0) {
                    int pos = yZ.toScreen(0, plotArea.y, plotArea.height);
                    gr.drawLine(plotArea.x, pos, plotArea.x + plotArea.width, pos);
                }
            }
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!localPlotArea.contains(e.getPoint())) {
            return;
        }
        int amount = e.getScrollAmount() * e.getWheelRotation();
        double x = xZ.toData(e.getX(), localPlotArea.x, localPlotArea.width);
        double y = yZ.toData(e.getY(), localPlotArea.y, localPlotArea.height);
        zoomHandler.zoom(x, y, amount);
        syncMinMaxFromZoomAxis();
        contentPaint();
    }

    /**
     * Called after every zoom-axis change so minmax and abs match what the axes show.
     */
    private void syncMinMaxFromZoomAxis() {
        minmax[0] = xZ.min;
        minmax[1] = xZ.max;
        minmax[2] = yZ.min;
        minmax[3] = yZ.max;
        abs[0] = minmax[1] - minmax[0];
        abs[1] = minmax[3] - minmax[2];
    }

    /**
     * Screen y grows downward, so start takes the box's bottom-left corner and end its top-right.
     */
    public void rubberbandEnded(AbstractRubberband rubberband, MouseEvent e) {
        Rectangle bb = rubberband.getBoundingBox();
        double start[] = new double[2];
        zoomHandler.Screen2Real(start, bb.x, bb.y + bb.height, localPlotArea);
        double end[] = new double[2];
        zoomHandler.Screen2Real(end, bb.x + bb.width, bb.y, localPlotArea);

        if (rubberAction.equals(RubberAction.Zoom)) {
            // A zero-width or zero-height box, such as a click with no drag, leaves the zoom
            // unchanged.
            if (bb.width == 0 || bb.height == 0) {
                return;
            }
            xZ.set(start[0], end[0]);
            yZ.set(start[1], end[1]);
            zoomHandler.repaintAndSync();
        } else {
            // The rubberband shape is mapped point by point into data coordinates. Shift is passed
            // on to selectArea, and the result decides whether the selection layer is shown. Only
            // the selection layer is redrawn.
            hasSelection = selectArea(SpectralPlotHelper.convertShapeToGlobal(rubberband.getShape(), p -> {
                double point[] = new double[2];
                zoomHandler.Screen2Real(point, p.getX(), p.getY(), localPlotArea);
                return new Point2D.Double(point[0], point[1]);
            }), e.isShiftDown());
            contentPaint(ContentType.Selection, localPlotArea);
            this.repaint();
        }
    }

    /**
     * The default reports no selection, so the selection layer stays hidden.
     */
    protected boolean selectArea(Shape shape, boolean shiftdown) {
        return false;
    }

    /**
     * Removes all margins so the plot fills the panel. It takes effect at the next contentPaint.
     */
    public void setPreview() {
        ispreview = true;
        ey = 0;
        sy = 0;
        ex = 0;
        sx = 0;
    }

    /**
     * The old rubberband is deactivated before the new one is activated. Null, used by Pan, leaves
     * none active.
     */
    public void setRubberband(AbstractRubberband rb) {
        if(this.rubberband != null){
            this.rubberband.setActive(false);
        }
        if(rb != null){
            rb.setActive(true);
        }
        this.rubberband = rb;
    }

    public boolean hasValues() {
        return this.values != null;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Returns the label at index i, or the formatted number itself when no label exists. With
     * three labels, i=5 gives NiceDataFormat.toString(5).
     */
    public String getValue(int i) {
        if (values != null && i >= 0 && i < values.length) {
            return values[i];
        } else {
            return NiceDataFormat.toString(i);
        }
    }

    public int getNumberOfValues() {
        return this.values != null ? this.values.length : 0;
    }

    public void setXdesc(String xdesc) {
        this.xdesc = xdesc;
    }

    public void setYdesc(String ydesc) {
        this.ydesc = ydesc;
    }

    public void setRubberAction(RubberAction action, RubberType type, Cursor c) {
        // Set before createRubberband, so its default branch builds the rubberband for the new
        // action. The cursor is applied on the next mouseMoved inside the plot area.
        this.rubberAction = action;
        cursor = c;
        switch (action) {
            case Zoom:
            case Selection:
                setRubberband(createRubberband(type));
                break;
            case Pan:
                setRubberband(null);
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + action);
        }
    }

    /**
     * A Vertical rubberband always spans the plot area from top to bottom and is built for Zoom
     * whatever rubberAction is. Other types come from the factory using the current action.
     */
    private AbstractRubberband createRubberband(RubberType type) {
        AbstractRubberband r;
        switch (type) {
            case Vertical:
                r = new RubberbandVertical(this, new RubberbandHorizontal.RubberbandMinMax() {
                    @Override
                    public int getMin(Point currentPoint) {
                        return sy;
                    }

                    @Override
                    public int getMax(Point currentPoint) {
                        return sy + localPlotArea.height;
                    }
                }, RubberAction.Zoom);
                break;
            default:
                r = AbstractRubberband.createRubberband(type, rubberAction, 1, this);
                break;
        }
        return r;
    }

    public boolean hasZoom() {
        return zoomHandler.hasZoom();
    }

    public void zoomAll() {
        zoomHandler.reset();
    }

    /**
     * Subclasses may override to add more entries.
     */
    protected void addToPopup(JPopupMenu pop) {
        pop.add(new AbstractAction("Copy to clipboard") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractPlotPanel.this.copyToClipboard();
            }
        });
        pop.add(new AbstractAction("Reset zoom") {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomAll();
            }
        });
    }

    /**
     * Reserves a 30 px top margin even for a null title. It takes effect at the next contentPaint.
     */
    public void setTitle(String title) {
        this.title = title;
        this.sy = 30;
    }

    public String getTitle() {
        return title;
    }

    protected String getXaxisDesc() {
        return xdesc;
    }

    protected String getYaxisDesc() {
        return ydesc;
    }

    private boolean isInside(Point p) {
        return localPlotArea.contains(p.x, p.y);
    }

    public void setPlotColor(Color plotColor) {
        this.plotColor = plotColor;
    }

    /**
     * Falls back to the panel background when no plot color is set.
     */
    public Color getPlotColor() {
        return plotColor != null ? plotColor : getBackground();
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }

    public Color getGridColor() {
        return gridColor != null ? gridColor : getForeground();
    }

    public void setZeroColor(Color color) {
        this.zeroColor = color;
    }

    public void setZeroLine(boolean b) {
        this.zeroLine = b;
    }

    /**
     * Falls back to the grid color, which itself falls back to the foreground.
     */
    public Color getZeroColor() {
        return zeroColor != null ? zeroColor : getGridColor();
    }

    protected void setMinMax() {
    }

    /**
     * Pads each side by percentage of its span: x 0..10 with 0.1 becomes -1..11. A percentage of
     * exactly 1.0 applies no padding.
     */
    protected void setMinMax(double minx, double maxx, double miny, double maxy, double percentage) {
        double x = maxx - minx;
        double y = maxy - miny;

        if (percentage != 1.0) {
            minx -= x * percentage;
            maxx += x * percentage;
            miny -= y * percentage;
            maxy += y * percentage;
        }
        // axisMinMax keeps the unzoomed padded range that getScale relies on, so it is updated
        // before the scale of the new range is read.
        System.arraycopy(new double[]{minx, maxx, miny, maxy}, 0, axisMinMax, 0, 4);
        // Depends on the panel size, so before layout it yields 1.0.
        double scale = getScale();
        xZ.reset(minx, maxx);
        xZ.setScale(scale);
        yZ.reset(miny, maxy);
        yZ.setScale(scale);
        xZ.set(minx, maxx);
        yZ.set(miny, maxy);
        zoomHandler.repaintAndSync();
        // Cleared so the next contentPaint builds a thumbnail of the new range.
        origImage = null;
        syncMinMaxFromZoomAxis();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        mouseInside = true;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (cursor == null) {
            cursor = getCursor();
            setCursor(Cursor.getDefaultCursor());
        }
        mouseInside = false;
    }

    /**
     * Inside the plot area the stashed cursor is shown. Outside it the cursor is stashed and the
     * default is shown, so each transition swaps only once.
     */
    public void mouseMoved(MouseEvent e) {
        if (isInside(e.getPoint())) {
            if (cursor != null) {
                setCursor(cursor);
                cursor = null;
            }
        } else if (cursor == null) {
            cursor = getCursor();
            setCursor(Cursor.getDefaultCursor());
        }
    }

    protected void createPopupMenu(MouseEvent e) {
        JPopupMenu p = new JPopupMenu();
        addToPopup(p);
        p.show(this, e.getX(), e.getY());
    }

    public void copyToClipboard() {
        Rectangle bounds = getBounds();
        // Captures the panel at its current bounds size.
        PlotPopupMenu.copyToClipboard(new SpectralPlotHelper.SpectralPlotSaveCallback(this), bounds.width, bounds.height, true);
    }

    public JPanel getLegend() {
        return null;
    }

    /**
     * Default says data exists. Returning false suppresses axes, fill and the thumbnail.
     */
    protected boolean hasData() {
        return true;
    }

    public boolean isPreview() {
        return this.ispreview;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Ends middle-button panning and restores the stashed cursor, or the default.
        if (SwingUtilities.isMiddleMouseButton(e)) {
            middleClickPanning = false;
            setCursor((cursor != null) ? cursor : Cursor.getDefaultCursor());
        }
        // Finishes the rubberband only when no other listener has consumed the release, then
        // consumes it so it is handled once.
        if (SwingUtilities.isLeftMouseButton(e) && rubberband != null && !e.isConsumed()) {
            rubberbandEnded(rubberband, e);
            rubberband.clear();
            e.consume();
        }
        // Cleared so a later drag without a new press does not pan from a stale point.
        panBegin = null;
    }

    @Override
    public Image getImage() {
        return getOrigImage();
    }

    @Override
    public Image getOrigImage() {
        return origImage;
    }

    @Override
    public ZoomHandler getZoomHandler() {
        return zoomHandler;
    }
}
