package se.telsatia.breeze.common.util.image;

/**
 * A point between pixels, such as the center of an object.
 */
public class RtPixelFloat {
    public float x;
    public float y;

    public RtPixelFloat(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A new object, so moving the copy leaves this point where it is.
     */
    public RtPixelFloat copy() {
        return new RtPixelFloat(x, y);
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
