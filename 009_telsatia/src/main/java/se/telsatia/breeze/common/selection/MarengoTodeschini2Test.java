/*
 * Runs sample selection on a 17-by-3 matrix filled with seeded random values in [-1, 1), asking
 * for 10 samples with no iterations.
 */
package se.telsatia.breeze.common.selection;

import java.util.ArrayList;
import java.util.Random;

import no.uib.cipr.matrix.DenseMatrix;

import org.junit.Test;

public class MarengoTodeschini2Test {
	
	@Test 
	public void testCalculations() {

		DenseMatrix score = new DenseMatrix(17, 3);
		
		Random r = new Random(0);
		for(int i = 0; i < score.numRows(); i++) {
			for(int j = 0; j < score.numColumns(); j++) {
				score.set(i, j, (float) r.nextDouble() * 2 - 1);
			}
		}

		MarengoTodeschini2 mt = new MarengoTodeschini2(score);	
		// With zero iterations, no distances are calculated, and the design grid built for 10
		// samples is returned, because 17 rows exceed that limit.
		ArrayList<MtSample> selectedSamples = mt.selectSamples(10, 0).samples;
		
		for(int i = 0; i < selectedSamples.size(); i++) {
		}
	}
	
}
