/*
 * Positions the internal frames of a BaseDesktopPane by an automatic mode: cascading them in
 * 30-pixel diagonal steps, tiling them into a grid, or maximizing them. setAutoMode stores the
 * mode, hands it to the shared TileSorter and can re-lay out every frame at once. Tiling first
 * un-maximizes all frames, then sorts the non-iconified layer-0 frames with the TileSorter so they
 * keep their relative screen order. cleanUpChild drops the desktop reference, so no layout call
 * may follow it.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JInternalFrame;

import se.telsatia.map.common.cleanup.CleanUpClass;

public class FramePositioning extends CleanUpClass implements DesktopConstants {

    /** No automatic positioning of internal frames. */
    public static final byte NONE = -1;

    /** Align internal frames to a horizontal grid. This is the default. */
    public static final byte TILEHORIZONTAL = 0;

    /** Align internal frames to a diagonal line. */
    public static final byte CASCADE = 1;

    /** Expand all internal frames to fill the screen space. */
    public static final byte MAXIMUM = 2;

    /** Align internal frames to a vertical grid. */
    public static final byte TILEVERTICAL = 3;

    /**  The desktops pane. */
    private BaseDesktopPane baseDesktopPane;

    /**  The automatic mode. */
    private byte autoMode;

    /** The tile sorter. */
    private final TileSorter tileSorter = new TileSorter();


    /**
     * Instantiates a new frame positioning.
     *
     * @param baseDesktopPane the desktops pane
     */
    public FramePositioning(BaseDesktopPane baseDesktopPane) {
        this.baseDesktopPane = baseDesktopPane;
    }


    /**
     * Cascade internal frame.
     *
     * @param frame the frame
     * @return the point
     */
    public Point cascadeInternalFrame(JInternalFrame frame) {
        // The current frame count is used as the place, so a new frame lands one step past the
        // existing cascade.
        return cascadeInternalFrame(frame, baseDesktopPane.getNumberOfFrames());
    }


    /**
     * Cascade internal frames.
     */
    public void cascadeInternalFrames() {

        int place = 0;
        JInternalFrame frames[] = baseDesktopPane.getAllFrames();
        Dimension dim;
        BaseInternalFrame frame;

        // Frames are walked from last to first and icons are skipped; place only advances for
        // frames that are actually positioned.
        for (int i = frames.length - 1; i >= 0; --i) {

            frame = (BaseInternalFrame) frames[i];
            if (!frame.isIcon()) {
                dim = frame.getInitialDimensions();
                // The initial size is restored before positioning because cascadeInternalFrame
                // derives the available steps from the frame's current width and height.
                frame.setSize(dim);
                frame.setLocation(cascadeInternalFrame(frame, place++));
            }

        }

    }

    /**
     * Gets the autoMode.
     *
     * @return the autoMode
     */
    public byte getAutoMode() {
        return autoMode;
    }

    /**
     * Checks is one frame maximized.
     *
     * @return true, if is one frame maximized
     */
    public boolean isOneFrameMaximized() {
        // Returns false on an empty desktop.
        JInternalFrame frames[] = baseDesktopPane.getAllFrames();
        for (int i = frames.length - 1; i >= 0; --i) {
            if (frames[i].isMaximum()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Maximum internal frame.
     *
     * @param frame            the frame
     * @param expand the expand
     */
    public void maximumInternalFrame(JInternalFrame frame, boolean expand) {
        if (frame != null) {
            // setMaximum is only called when the state differs; a veto is ignored and the frame
            // keeps its state.
            if (frame.isMaximum() != expand) {
                try {
                    frame.setMaximum(expand);
                } catch (PropertyVetoException pve) {
                }
            }
        }
    }


    /**
     * Maximum internal frames.
     *
     * @param expand the expand
     */
    public void maximumInternalFrames(boolean expand) {

        // The selection is remembered because maximizing frames can change it, and it is restored
        // after the loop.
        BaseInternalFrame internalFrame = (BaseInternalFrame) baseDesktopPane.getSelectedFrame();

        JInternalFrame frames[] = baseDesktopPane.getAllFrames();
        int length = frames.length;
        BaseInternalFrame frame;
        for (int i = 0; i < length; i++) {
            frame = (BaseInternalFrame) frames[i];
            if (frame != null) {
                if (!frame.isIcon() && frame.getFrameGUI() != null) {
                    maximumInternalFrame(frame, expand);
                }
            }
        }

        if (internalFrame != baseDesktopPane.getSelectedFrame()) {
            baseDesktopPane.setSelectedFrame(internalFrame);
        }
    }


    /**
     * Sets the autoMode.
     *
     * @param newAutoMode      the new autoMode mode
     * @param updateFrames the update frames
     */
    public void setAutoMode(byte newAutoMode, boolean updateFrames) {

        autoMode = newAutoMode;
        // The sorter gets the same mode so that tileInternalFrames sorts in the orientation it
        // lays out; NONE or an unknown mode lays out nothing.
        tileSorter.setAutoMode(autoMode);

        if (updateFrames) {

            switch (autoMode) {
                case TILEHORIZONTAL:
                case TILEVERTICAL:
                    tileInternalFrames();
                    break;
                case CASCADE:
                    cascadeInternalFrames();
                    break;
                case MAXIMUM:
                    maximumInternalFrames(true);
                    break;
            }

        }

    }


    /**
     * Tile internal frames.
     */
    public void tileInternalFrames() {

        // The pane is hidden while bounds change and is shown again even when no layout happens.
        baseDesktopPane.setVisible(false);

        Rectangle displayRectangle = baseDesktopPane.getVisibleRect();

        int x = 0;
        int y = 0;
        int place = 0;
        Vector frames = sortTileFrames();

        // An empty frame list or a zero-sized visible area skips the layout, which also avoids
        // division by zero below.
        if (!frames.isEmpty() && displayRectangle.width > 0 && displayRectangle.height > 0) {

            if (autoMode == TILEHORIZONTAL) {

                // Builds floor(sqrt(n)) vertical strips; each holds n/rows stacked frames and the
                // last n%rows strips get one extra. For n=5, rows=2, each strip is half the width,
                // strip 0 holds 2 frames and strip 1 holds 3. Integer division can leave a few
                // pixels uncovered at the right and bottom edges.
                int rows = (int) Math.sqrt(frames.size());
                int width = displayRectangle.width / rows;

                for (int i = 0; i < rows; ++i) {

                    int columns = frames.size() / rows;
                    if ((rows - i) <= frames.size() % rows) {
                        ++columns;
                    }
                    int height = displayRectangle.height / columns;

                    for (int j = 0; j < columns; ++j) {

                        BaseInternalFrame frame = (BaseInternalFrame) frames.elementAt(place++);
                        frame.setBounds(i * width, j * height, width, height);

                    }

                }

            } else {

                // Mirrors the horizontal case with floor(sqrt(n)) horizontal bands laid out from
                // top to bottom, each filled from left to right; for n=5 the bands hold 2 and then
                // 3 frames.
                int columns = (int) Math.sqrt(frames.size());
                int height = displayRectangle.height / columns;

                for (int i = 0; i < columns; ++i) {

                    int rows = frames.size() / columns;
                    if ((columns - i) <= frames.size() % columns) {
                        ++rows;
                    }
                    int width = displayRectangle.width / rows;

                    for (int j = 0; j < rows; ++j) {

                        BaseInternalFrame frame = (BaseInternalFrame) frames.elementAt(place++);
                        frame.setBounds(x, y, width, height);
                        x += width;

                    }

                    x = 0;
                    y += height;

                }

            }

        }

        baseDesktopPane.setVisible(true);

    }

    /* (non-Javadoc)
     * @see se.telsatia.map.common.cleanup.CleanUpClass#cleanUpChild()
     */
    protected void cleanUpChild() {
        this.baseDesktopPane = null;
    }

    /**
     * Cascade internal frame.
     *
     * @param frame  the frame
     * @param place the place
     * @return the point
     */
    private Point cascadeInternalFrame(JInternalFrame frame, int place) {

        try {
            // The frame is un-maximized first so that its width and height reflect its normal size
            // in the room computation.
            frame.setMaximum(false);
        } catch (PropertyVetoException pve) {
        }

        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final Rectangle displayRectangle = baseDesktopPane.getVisibleRect();
        // Counts how many 30-pixel steps fit beside the frame, at least 1. For a visible width of
        // 800 and a frame width of 500 this gives 10 columns; for a visible height of 600 and a
        // frame height of 400 it gives 6 rows.
        final int columns = (displayRectangle.width - width) / 30;
        final int desktopColumns = (columns < 1) ? 1 : columns;
        final int rows = (displayRectangle.height - height) / 30;
        final int desktopRows = (rows < 1) ? 1 : rows;
        // With 10 columns, places 0 to 9 give x offsets of 30 to 300, and place 10 gives
        // 30*(11-9)=60, so each new run starts one step further right. With 6 rows, y wraps back
        // to 30 at place 6. Both offsets start from the visible rectangle's origin, so a scrolled
        // desktop is handled.
        final int desktopX = displayRectangle.x +
                (30 * (place + 1 - (desktopColumns - 1) * (place / desktopColumns)));
        final int desktopY = displayRectangle.y +
                (30 * (place + 1 - desktopRows * (place / desktopRows)));

        return new Point(desktopX, desktopY);

    }


    /**
     * Sort tile frames.
     *
     * @return the vector
     */
    private Vector sortTileFrames() {

        Vector frames = new Vector();
        JInternalFrame internalArray[] = baseDesktopPane.getAllFrames();
        int length = internalArray.length;
        BaseInternalFrame frame;

        for (int i = 0; i < length; ++i) {

            frame = (BaseInternalFrame) internalArray[i];
            // Every frame is un-maximized, including icons and frames on other layers, but only
            // non-iconified frames on layer 0 are tiled.
            maximumInternalFrame(frame, false);

            if (!frame.isIcon() && frame.getLayer() == 0) {
                frames.add(frame);
            }

        }

        // The sort uses the current bounds, so the tiling order follows where the frames are now.
        Collections.sort(frames, tileSorter);

        return frames;

    }


}
