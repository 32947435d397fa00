/*
 * Abstract group base whose getChildsWithData reports zero unless a subclass overrides it.
 */
package se.telsatia.breeze.common.entry.group;

public abstract class BasicGroup {
    public int getChildsWithData() {
        return 0;
    }
}
