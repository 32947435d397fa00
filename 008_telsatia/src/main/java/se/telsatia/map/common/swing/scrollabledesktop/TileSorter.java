package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Rectangle;
import java.util.Comparator;

/**
 * A Comparator used by sortTileFrames method.
 */
public class TileSorter implements Comparator<BaseInternalFrame> {

    /**
     * Defaults to 0, which equals FramePositioning.TILEHORIZONTAL.
     */
    private byte autoMode;

    public TileSorter() {
    }

    /**
     * This constructor assigns the basic operation.
     *
     * @param autoMode The autoMode mode.
     */
    public TileSorter(byte autoMode) {
        setAutoMode(autoMode);
    }


    /**
     * Compare.
     *
     * @param obj1 the obj1
     * @param obj2 the obj2
     * @return the int
     */
    public int compare(BaseInternalFrame obj1, BaseInternalFrame obj2) {

        Rectangle r1 = obj1.getBounds();
        Rectangle r2 = obj2.getBounds();
        // Centres use integer division before widening to float, so an odd width drops half a
        // pixel.
        float x1 = (r1.x + (r1.width / 2));
        float y1 = (r1.y + (r1.height / 2));
        float x2 = (r2.x + (r2.width / 2));
        float y2 = (r2.y + (r2.height / 2));

        // Horizontal mode orders frames by column, left to right. Frames overlapping obj1
        // horizontally are ordered by centre y.
        if (autoMode == FramePositioning.TILEHORIZONTAL) {

            if (x2 < r1.x) {
                return 1;
            }

            if (x2 > r1.x + r1.width) {
                return -1;
            }

            return Float.compare(y1, y2);

        }
        // Vertical mode orders frames by row, top to bottom. Frames overlapping obj1 vertically
        // are ordered by centre x.
        if (y2 < r1.y) {
            return 1;
        }

        if (y2 > r1.y + r1.height) {
            return -1;
        }

        return Float.compare(x1, x2);

    }

    /**
     * Sets the automode.
     *
     * @param autoMode the new automode
     */
    public void setAutoMode(byte autoMode) {
        this.autoMode = autoMode;
    }


}
