/*
 * Declares a contract that hands out frames of type F through getFrame and takes them back through
 * returnFrame.
 */
package se.telsatia.breeze.common.realtime.frame;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public interface FrameReleasePool<F extends Frame> {

    F getFrame();

    void returnFrame(F frame);

    /**
     * Rows are given as a band count and columns as a pixel width, in that order.
     */
    boolean equalDimension(BandCount frameRows, PixelWidth frameColumns);

    void setSize(int size);

    void clear();

    void updateBandCount(BandCount bandCount);
}
