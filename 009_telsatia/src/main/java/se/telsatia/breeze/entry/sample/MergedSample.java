/*
 * A sample that stands for several samples: the constructor appends each sample's selection paths
 * to its own, in list order. The list reference is kept as given for getSamples. Both the index
 * string and the name are fixed to "merged".
 */
package se.telsatia.breeze.entry.sample;

import java.util.List;

public class MergedSample extends Sample {

    private final List<Sample> samples;

    public MergedSample(List<Sample> samples) {
        this.samples = samples;
        for (var s : samples) {
            var ll = s.getSamplePath().getSelectionPaths();
            getSelectionPaths().addAll(ll);
        }
    }

    public List<Sample> getSamples() {
        return samples;
    }

    @Override
    public String getIndexString() {
        return "merged";
    }

    @Override
    public String getName() {
        return "merged";
    }
}
