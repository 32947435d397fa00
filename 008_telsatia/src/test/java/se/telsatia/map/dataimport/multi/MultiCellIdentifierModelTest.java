/*
 * Saves a 12 by 12 grid of MultiCellIdentifierModel blocks and then an outer model over them into
 * an in-memory stream, loads the outer model back and checks that blocks return in their own grid
 * slots. All saves share one save index, and the outer model's call is the only one passed true.
 * Each block's row count encodes its position and is the marker read back.
 */
package se.telsatia.map.dataimport.multi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MultiCellIdentifierModelTest {

	/** In a 12 x 12 grid, the blocks at 1,10 and 11,0 (and 1,11 and 11,1) each come back in their own slot. */
	@Test
	public void largeGridRestoresEachBlockInItsSlot() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RandomOutputStream out = new RandomOutputStream(new DataOutputStream(bytes), null);
		DataTreeManager manager = new DataTreeManager(true);
		int saveIndex = DataTreeManager.incSaveIndex();
		// A third dimension of 1 gives each grid cell a single block.
		CellIdentifierModel[][][] grid = new CellIdentifierModel[12][12][1];
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 12; j++) {
				// the row count tells the blocks apart: 100 * row block + column block + 1
				MultiCellIdentifierModel block = new MultiCellIdentifierModel(i * 100 + j + 1, 1, 0,
						new CellIdentifierModel[0][][], new int[0], new int[0], new int[0], null, null, false, false);
				// Every block is attached to the same manager before it is saved.
				block.setDataTreeManager(manager, false);
				DataTreeManager.SaveToStream(block, out, saveIndex, false);
				grid[i][j][0] = block;
			}
		// The arrays of length 12, 12 and 1 match the sizes of the grid's dimensions.
		MultiCellIdentifierModel model = new MultiCellIdentifierModel(1, 1, 1, grid, new int[12], new int[12],
				new int[1], null, null, false, false);
		DataTreeManager.SaveToStream(model, out, saveIndex, true);

		RandomInputStream in = new RandomInputStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
		// Loading uses a new manager, so the loaded objects are not tied to the one used for
		// saving.
		in.setDataTreeManager(new DataTreeManager(true));
		CellIdentifierModel[][][] loaded = ((MultiCellIdentifierModel) DataTreeManager.LoadFromStream(in)).getModelArray();

		// 111 is 100 * 1 + 10 + 1 and 1101 is 100 * 11 + 0 + 1; the index pairs 1,10 and 11,0 both
		// write as the digits 1 1 0, and 1,11 and 11,1 both as 1 1 1, so these checks tell such
		// slots apart.
		assertEquals(111, loaded[1][10][0].getRowCount());
		assertEquals(1101, loaded[11][0][0].getRowCount());
		assertEquals(112, loaded[1][11][0].getRowCount());
		assertEquals(1102, loaded[11][1][0].getRowCount());
		// 2,2 gives 203, a check on a slot away from those pairs.
		assertEquals(203, loaded[2][2][0].getRowCount());
	}
}
