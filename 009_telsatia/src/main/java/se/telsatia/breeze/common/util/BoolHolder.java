package se.telsatia.breeze.common.util;

/**
 * A changeable boolean that lambdas and callbacks can set.
 */
public class BoolHolder {
    /**
     * volatile makes a value set on one thread visible on others without locking.
     */
    private volatile boolean value;

    public BoolHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    public void setTrue() {
        value = true;
    }

    public void setFalse() {
        value = false;
    }
}
