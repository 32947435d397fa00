/*
 * Checks two ways a MatrixContainer goes to storage. The first builds a container named Ypred over
 * a data set's observation info and first matrix, clears it from memory, loads it again and
 * expects its data info at index 0 to remain. The second saves an empty container into a data
 * block of a temporary file followed by the int 42, loads it and reads the next int, which is 42
 * only if LoadChild reads exactly what SaveChild wrote.
 */
package se.telsatia.map.datasetcontainer.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class MatrixContainerTest {

	/** An empty container over the observations (a prediction's Ypred) keeps them after a swap to disk. */
	@Test
	public void dataInfoStaysAfterClearAndLoad() throws Exception {
		new Main_GUI(false);
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(new MVmatrix(4, 2), project, pm, 1);
		MatrixContainer ypred = new MatrixContainer("Ypred", dataSet.getCase(), dataSet.getObsDataInfo(), dataSet.getMatrix(0), dataSet.getVarDataInfo(), null, false);
		// Adding the container to the data set's tree gives the tree manager a node to clear and
		// reload.
		dataSet.addTreeNode(ypred);

		dataSet.getDataTreeManager().ClearDataFromMemory(ypred, pm);
		DataTreeManager.LoadIntoMemory(null, pm, ypred, true);

		// Index 0 is expected to be the observation info passed to the constructor.
		assertNotNull(ypred.getDataInfo(0));
	}

	/** Loading a container reads all that saving it wrote, so what follows is read in place. */
	@Test
	public void dataAfterTheContainerReadsBack() throws Exception {
		File file = File.createTempFile("container", ".dat");
		file.deleteOnExit();
		RandomOutputStream out = new RandomOutputStream(file, false, null);
		// The block opened here closes only after the marker, so the container and the marker
		// share one block.
		out.beginDataBlock();
		new MatrixContainer("c").SaveChild(out);
		out.WriteBlockInt(42);
		out.endDataBlock();
		out.close();

		RandomInputStream in = new RandomInputStream(file, null);
		// The block is read from position 0 of the file.
		in.beginDataBlock(0L, "test");
		new MatrixContainer("c").LoadChild(in);
		// 42 comes back only if the container's load stopped exactly where its save ended.
		int next = in.ReadBlockInt();
		in.endDataBlock();
		in.close();

		assertEquals(42, next);
	}
}
