/*
 * Builds a 4x4x4 Grid3 by hand from four 3-D samples: one Distribution of four bins per dimension,
 * one Bin per cell, and each sample added to the cell its bin indices pick. The private
 * calcAllDistances then runs by reflection, and getDmin for the first sample must find the sample
 * 1.01 away.
 */
package se.telsatia.mda.selection;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

public class Grid3Test {

    /** A sample two bins away is nearer than the other sample in the own bin. */
    @Test
    public void nearestSampleInAnOuterShellIsFound() throws Exception {
        MtSample sample = new MtSample(0, new float[] { 0.99f, 0.99f, 0.99f });
        ArrayList<MtSample> samples = new ArrayList<>(Arrays.asList(sample, new MtSample(1, new float[] { 0, 0, 0 }),
                new MtSample(2, new float[] { 2, 0.99f, 0.99f }), new MtSample(3, new float[] { 4, 4, 4 })));
        Distribution[] dists = new Distribution[3];
        Bin[][][] bins = new Bin[4][4][4];
        for (int d = 0; d < 3; d++) {
            // The samples are sorted along dimension d before that dimension's Distribution is
            // built from them.
            samples.sort(new MarengoTodeschini2.SampleComparator(d));
            dists[d] = new Distribution(samples, d, 4);
        }
        // The index i covers all 64 cells: i / 16 is the first index, i / 4 % 4 the second and i %
        // 4 the third, so i = 27 gives cell (1, 2, 3).
        for (int i = 0; i < 64; i++) {
            bins[i / 16][i / 4 % 4][i % 4] = new Bin(dists, new int[] { i / 16, i / 4 % 4, i % 4 });
        }
        for (MtSample s : samples) {
            bins[dists[0].getBinIdx(s.getValue(0))][dists[1].getBinIdx(s.getValue(1))][dists[2].getBinIdx(s.getValue(2))].addSample(s);
        }
        Grid3 grid = new Grid3(bins);
        MarengoTodeschini2 mt = new MarengoTodeschini2(new ModelMatrix((AbstractDataInfo) null, (int[]) null));
        Method calcAllDistances = MarengoTodeschini2.class.getDeclaredMethod("calcAllDistances", Grid.class);
        calcAllDistances.setAccessible(true);
        calcAllDistances.invoke(mt, grid);
        // The nearest other sample is (2, 0.99, 0.99), 1.01 away; the origin sample lies sqrt(3 *
        // 0.99 * 0.99), about 1.715, away.
        assertEquals(1.01, grid.getDmin(sample, true, sample, mt), 1e-4);
    }
}
