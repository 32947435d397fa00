/*
 * Checks that a model matrix saved with fewer confidence intervals than rows loads back with its
 * interval values and leaves the stream at the next value. The block ends with a marker int.
 * Reading 42 after LoadChild shows that the load consumed exactly what SaveChild wrote.
 */
package se.telsatia.map.datasetcontainer.matrix;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import no.uib.cipr.matrix.DenseVector;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;

public class ModelMatrixTest {

	/** Intervals for fewer rows than the model has leave the saved data readable. */
	@Test
	public void dataAfterPartialIntervalsReadsBack() throws Exception {
		ModelMatrix model = new ModelMatrix((AbstractDataInfo) null, (int[]) null);
		model.addRow(new DenseVector(new double[] { 1, 2 }));
		model.addRow(new DenseVector(new double[] { 3, 4 }));
		model.addConfidenceInterval(new DenseVector(new double[] { 0.1, 0.2 }));

		File file = File.createTempFile("model", ".dat");
		file.deleteOnExit();
		RandomOutputStream out = new RandomOutputStream(file, false, null);
		out.beginDataBlock();
		model.SaveChild(out);
		out.WriteBlockInt(42);
		out.endDataBlock();
		out.close();

		ModelMatrix loaded = new ModelMatrix((AbstractDataInfo) null, (int[]) null);
		// The interval count and the 2x2 shape are set by hand before LoadChild, to match the
		// saved model.
		loaded.addConfidenceInterval(new DenseVector(2));
		loaded.N = 2;
		loaded.K = 2;
		RandomInputStream in = new RandomInputStream(file, null);
		in.beginDataBlock(0L, "test");
		loaded.LoadChild(in);
		// Reading 42 here means the load read neither too little nor too much of the block.
		int next = in.ReadBlockInt();
		in.endDataBlock();
		in.close();

		assertEquals(0.2, loaded.getCIvector().get(0).get(1), 1e-9);
		assertEquals(42, next);
	}
}
