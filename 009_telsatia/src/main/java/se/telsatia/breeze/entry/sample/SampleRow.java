/*
 * An ArrayList of samples that adds only constructors, one of which copies a given list.
 */
package se.telsatia.breeze.entry.sample;

import java.util.ArrayList;
import java.util.List;

public class SampleRow extends ArrayList<Sample> {
    public SampleRow() {
    }

    public SampleRow(List<Sample> c) {
        super(c);
    }
}
