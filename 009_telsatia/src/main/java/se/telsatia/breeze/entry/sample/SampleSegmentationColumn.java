/*
 * An ArrayList of samples for one segmentation node. getSamplesToPredict iterates it, and its
 * indexOf position is the sample's segment index.
 */
package se.telsatia.breeze.entry.sample;

import java.util.ArrayList;
import java.util.List;

public class SampleSegmentationColumn extends ArrayList<Sample> {
    public SampleSegmentationColumn() {
    }

    public SampleSegmentationColumn(List<Sample> samples) {
        super(samples);
    }
}
