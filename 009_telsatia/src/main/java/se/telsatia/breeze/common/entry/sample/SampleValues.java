/*
 * Stores one optional float per factor for a sample.
 */
package se.telsatia.breeze.common.entry.sample;

import java.util.HashMap;

import se.telsatia.breeze.common.entry.factor.Factor;

public class SampleValues {
    private final HashMap<Factor, Float> values = new HashMap<>();

    public final Float getValue(Factor var) {
        return values.get(var);
    }

    public final void removeValue(Factor factor) {
        values.remove(factor);
    }

    public final void setValue(Factor var, float value) {
        values.put(var, value);
    }

    /**
     * Tells an absent factor apart from a stored value; getValue returns null for the same case.
     */
    public final boolean isMissing(Factor var) {
        return !values.containsKey(var);
    }

    public void clear() {
        values.clear();
    }
}
