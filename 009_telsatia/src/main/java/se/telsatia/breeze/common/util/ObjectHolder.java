package se.telsatia.breeze.common.util;

import se.telsatia.breeze.util.Holder;

/**
 * A changeable reference that lambdas and callbacks can set.
 */
public class ObjectHolder<T> extends Holder<T> {

    public ObjectHolder() {
    }

    public ObjectHolder(T value) {
        super(value);
    }

    public void set(T value) {
        // The same as setValue, under the name BoolHolder uses.
        setValue(value);
    }
}
