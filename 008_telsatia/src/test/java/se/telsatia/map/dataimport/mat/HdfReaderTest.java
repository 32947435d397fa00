package se.telsatia.map.dataimport.mat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.IHDF5Writer;
import se.telsatia.map.common.RandomInputStream;

public class HdfReaderTest {

	/**
	 * The data sets of all groups become variables named by their path; values are read in
	 * blocks of 100 x 100, so cells past the first block need a new block read.
	 */
	@Test
	public void readsDataSetsOfNestedGroupsBlockByBlock() throws Exception {
		File f = File.createTempFile("hdfreader", ".h5");
		// createTempFile leaves an empty file. It is deleted so the HDF5 writer starts from no
		// file.
		f.delete();
		double[][] m = new double[3][250];
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 250; r++)
				m[c][r] = c * 1000 + r;
		IHDF5Writer w = HDF5Factory.open(f);
		w.float64().writeMatrix("/spectra/x", m);
		w.float64().writeArray("/y", new double[] { 1.5, 2.5 });
		w.close();

		// Written as 3 x 250, x is read as 250 rows and 3 columns, so getDouble(r, c) gives
		// m[c][r].
		HdfReader reader = new HdfReader(new RandomInputStream(f, null));
		ArrayList<AbstractVariable> vars = new ArrayList<AbstractVariable>();
		reader.getVariables(vars);
		// The order of the variables is not fixed, so x is picked by its name.
		AbstractVariable x = vars.get(0).name.equals("spectra.x") ? vars.get(0) : vars.get(1);
		AbstractVariable y = vars.get(0) == x ? vars.get(1) : vars.get(0);
		assertEquals("y", y.name);
		assertEquals(2, y.rowCount);
		assertEquals(2.5, y.getDouble(1, 0, 0), 0);
		assertEquals(250, x.rowCount);
		assertEquals(3, x.columnCount);
		assertEquals(7.0, x.getDouble(7, 0, 0), 0);
		// Row 230 lies in the third block of 100 and row 120 in the second. Reading 230 before 120
		// forces a read of an earlier block.
		assertEquals(2230.0, x.getDouble(230, 2, 0), 0);
		assertEquals(1120.0, x.getDouble(120, 1, 0), 0);
		reader.close();
		f.delete();
	}
}
