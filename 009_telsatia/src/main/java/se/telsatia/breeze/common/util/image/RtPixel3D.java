package se.telsatia.breeze.common.util.image;

/**
 * A pixel of an identified object with its height (z) in the identification grid.
 */
public class RtPixel3D extends RtPixel {
    public int z;

    /**
     * z stays 0 unless it is given.
     */
    public RtPixel3D() {
    }

    public RtPixel3D(int x, int y) {
        super(x, y);
    }

    public RtPixel3D(int x, int y, int z) {
        super(x, y);
        this.z = z;
    }

    /**
     * A copy, so changing it leaves the given pixel as it was.
     */
    public RtPixel3D(RtPixel3D pixel) {
        this(pixel.x, pixel.y, pixel.z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
