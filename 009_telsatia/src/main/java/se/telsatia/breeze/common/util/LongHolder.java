package se.telsatia.breeze.common.util;

/**
 * A changeable long that lambdas and callbacks can set.
 */
public class LongHolder {
    /**
     * volatile, so a long is read and written whole and seen across threads.
     */
    private volatile long value;

    public LongHolder(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
