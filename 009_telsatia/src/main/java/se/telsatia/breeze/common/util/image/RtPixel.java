package se.telsatia.breeze.common.util.image;

/**
 * Position of one image pixel: x is the column, y the line.
 */
public class RtPixel {
    public int x;
    public int y;

    public RtPixel() {
    }

    public RtPixel(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // Written as "x,y", for example "3,7".
        return x + "," + y;
    }
}
