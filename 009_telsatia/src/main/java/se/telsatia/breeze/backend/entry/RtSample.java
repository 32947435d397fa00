/*
 * Runtime sample that keeps selection paths in a growing list and stores average profiles as
 * given, and supplies no object pixels or general path.
 */
package se.telsatia.breeze.backend.entry;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.entry.sample.SamplePath;

public class RtSample extends BasicSample {
    private final List<SamplePath.SelectionPath> paths = new ArrayList<>();
    private float[][] averageProfiles;

    @Override
    public List<SamplePath.SelectionPath> getSelectionPaths() {
        return paths;
    }

    @Override
    public void setSelectionPath(final int[][] pixels) {
        // Each call appends another path with a null first argument instead of replacing one, so
        // the list grows with every selection.
        paths.add(new SamplePath.SelectionPath(null, pixels));
    }

    @Override
    public List<RtPixel2D> getObjectPixels() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public void setAverageProfiles(final float[][] averageProfiles) {
        this.averageProfiles = averageProfiles;
    }

    @Override
    public float[][] getAverageProfiles() {
        return averageProfiles;
    }

    @Override
    public GeneralPath getOrCreateGeneralPath() {
        return null;
    }
}
