/*
 * Runs MarengoTodeschini2 sample selection on a score matrix with one row of eight values and
 * checks that asking for three samples yields a grid of three.
 */
package se.telsatia.mda.selection;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import no.uib.cipr.matrix.DenseVector;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

public class MarengoTodeschini2Test {

    /** Scores with one value per sample still give a selection of the asked size. */
    @Test
    public void selectsFromOneValuePerSample() {
        ModelMatrix scores = new ModelMatrix((AbstractDataInfo) null, (int[]) null);
        scores.addRow(new DenseVector(new double[] { 0, 1, 2, 3, 4, 5, 6, 7 }));
        // Seeding the shared static Random makes the run repeat.
        MarengoTodeschiniAlgorithm.staticRandom = new Random(0);
        Grid selection = new MarengoTodeschini2(scores).selectSamples(3, 2);
        assertEquals(3, selection.getNrOfSamples());
    }
}
