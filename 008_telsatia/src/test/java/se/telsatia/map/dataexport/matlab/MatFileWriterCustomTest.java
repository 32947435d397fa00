/*
 * Writes a 2x3 and a 3x2 double matrix into one MAT file with the custom writer, then reads both
 * back with JMatIO's reader.
 */
package se.telsatia.map.dataexport.matlab;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;

import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class MatFileWriterCustomTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/** A wide and a tall table written to one file are both read back with their values. */
	@Test
	public void wideAndTallTablesReadBack() throws Exception {
		File file = tempFolder.newFile("t.mat");
		MatFileWriterCustom mfw = new MatFileWriterCustom(file);
		// Each dimension array follows its matrix's shape: {2, 3, 1} for two rows of three, and
		// {3, 2, 1} below for three rows of two.
		mfw.write(new MLDoubleCustom("wide", 6, new int[]{2, 3, 1}), new MVmatrix(new double[][]{{1, 2, 3}, {4, 5, 6}}), false, true);
		mfw.write(new MLDoubleCustom("tall", 6, new int[]{3, 2, 1}), new MVmatrix(new double[][]{{1, 2}, {3, 4}, {5, 6}}), false, true);
		mfw.close();

		MatFileReader reader = new MatFileReader(file);
		// Both expected 6.0 values are the last element, counting from 0: row 1, column 2 of wide,
		// and row 2, column 1 of tall.
		assertEquals(6.0, ((MLDouble) reader.getMLArray("wide")).get(1, 2), 0);
		assertEquals(6.0, ((MLDouble) reader.getMLArray("tall")).get(2, 1), 0);
	}
}
