package se.telsatia.map.datasetcontainer.matrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AbstractDataMatrixTest {

	/** Script indexes given as strings take the same column, row order as numbers do. */
	@Test
	public void stringIndexesReadTheSameCellAsNumbers() {
		MVmatrix m = new MVmatrix(2, 3);
		m.setValue(0, 2, 5.0);
		assertEquals(5.0, m.getValue(3.0, 1.0), 0.0);
		assertEquals(5.0, m.getValue("3", "1"), 0.0);
	}
}
