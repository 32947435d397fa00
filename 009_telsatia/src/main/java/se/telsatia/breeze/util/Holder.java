package se.telsatia.breeze.util;

/**
 * A changeable reference that lambdas, callbacks and other threads can set.
 */
public class Holder<T> {
    /**
     * The field is volatile, so a value set on one thread is seen by a later getValue on another.
     * A check followed by a set is still not atomic.
     */
    private volatile T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
