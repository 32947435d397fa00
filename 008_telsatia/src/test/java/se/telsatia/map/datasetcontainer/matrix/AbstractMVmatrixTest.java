package se.telsatia.map.datasetcontainer.matrix;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class AbstractMVmatrixTest {

	/** A matrix read from its save file in disk mode, one row of 1024 doubles holding 0..1023. */
	private static class DiskMatrix extends MVmatrix {
		private final File file;

		DiskMatrix(File file) {
			super("disk");
			this.file = file;
			N = 1;
			K = 1024;
		}

		@Override
		public File getSaveFile() {
			return file;
		}

		@Override
		public long getBlockBegin() {
			return 0;
		}

		@Override
		public boolean isLoaded() {
			return false;
		}
	}

	/** A value in the block after the cached one is read from the file, not from the old cache. */
	@Test
	public void diskModeReadsValuesPastTheFirstBlock() throws Exception {
		File file = File.createTempFile("matrix", ".dat");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// header, column and row refs, missing count and the trailing int come first
			out.write(new byte[13 + (1 + 1024 + 2) * 4]);
			// The doubles start at 13 + 1027 * 4 = 4121 bytes, 8 bytes each, high byte first as
			// DataOutputStream writes them.
			for (int k = 0; k < 1024; k++) {
				out.writeDouble(k);
			}
		}
		DiskMatrix matrix = new DiskMatrix(file);
		matrix.enterDiskMode();

		// The reads go 0, then 600 from a later block, then back to 3 in the first block. The last
		// read must not come from the block cached for 600.
		assertEquals(0.0, matrix.getValue(0, 0), 0);
		assertEquals(600.0, matrix.getValue(0, 600), 0);
		assertEquals(3.0, matrix.getValue(0, 3), 0);
		matrix.exitDiskMode();
	}
}
