/*
 * Holds one int order value, fixed at construction, with a zero-valued default.
 */
package se.telsatia.breeze.common.util.type;

public class HdrByteOrder {

    private final int order;

    public HdrByteOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Each call returns a new instance, not a shared one.
     */
    public static HdrByteOrder Default() {
        return new HdrByteOrder(0);
    }
}
