package se.telsatia.breeze.common.util;

/**
 * A changeable string that lambdas and callbacks can set.
 */
public class StringHolder {
    /**
     * volatile makes a value set on one thread visible to readers on others.
     */
    private volatile String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
