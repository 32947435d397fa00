/*
 * Mutable holder of a percentage, an index and an excluded flag, all set by the constructor.
 */
package se.telsatia.map.dataimport;

public class MvInfo {
    public double percentage;
    public int index;
    public boolean excluded;

    public MvInfo(double percentage, int index, boolean excluded) {
        this.percentage = percentage;
        this.index = index;
        this.excluded = excluded;
    }
}
