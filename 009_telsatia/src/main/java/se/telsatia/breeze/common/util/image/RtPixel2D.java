package se.telsatia.breeze.common.util.image;

/**
 * A pixel of a sample's area in the image.
 */
public class RtPixel2D extends RtPixel {

    /**
     * Adds nothing to RtPixel; only the type differs.
     */
    public RtPixel2D(int x, int y) {
        super(x, y);
    }
}
