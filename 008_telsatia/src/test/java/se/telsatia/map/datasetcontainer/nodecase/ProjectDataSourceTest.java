/*
 * Saves two projects as data trees in subfolders of one temporary folder: a with a five-row data
 * set and a clone of it, b with one three-row data set. The folder is then opened as a
 * ProjectDataSource, and both of a's data sets are chosen. Column 0 of each row names the project
 * the row came from; all five rows must come from a, and the row after them reads N/A. The save
 * helper writes only an index table, the data tree section and an empty section 8.
 */
package se.telsatia.map.datasetcontainer.nodecase;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class ProjectDataSourceTest {

	/** Project a (5 rows) has a second data set, project b (3 rows) not: choosing it shows a's rows only. */
	@Test
	public void projectWithoutTheChosenDataSetShowsNoRows() throws Exception {
		new Main_GUI(false);
		ExtClassLoader.findExtendedLibrariesByClassDir();
		ProgressManager pm = ProgressManager.createEmpty();
		File folder = Files.createTempDirectory("projects").toFile();
		Project_GUI a = Project_GUI.createNewProject(false, "a");
		DataSet first = a.getOrCreatePrimaryCase().importCaseFromMatrix(new MVmatrix(5, 2), a, pm, 1);
		// The clone gives a a second data set, which b does not have.
		DataSet second = first.cloneDataSet(true);
		save(a, new File(folder, "a"));
		Project_GUI b = Project_GUI.createNewProject(false, "b");
		b.getOrCreatePrimaryCase().importCaseFromMatrix(new MVmatrix(3, 2), b, pm, 1);
		save(b, new File(folder, "b"));

		// The project structure under the folder is read first; data sets are then chosen by their
		// toString names.
		ProjectDataSource source = new ProjectDataSource(folder);
		source.setupProjectStructure(pm);
		source.initiateDataSet(pm, first.toString());
		source.initiateDataSet(pm, second.toString());

		// row 0 is the header
		for (int row = 1; row <= 5; row++)
			assertEquals("a", source.getValueAt_Transpose(row, 0));
		// Row 6 is past a's five rows; b has no second data set and adds no rows, so the cell
		// reads N/A.
		assertEquals("N/A", source.getValueAt_Transpose(1 + 5, 0));
		source.closeConnections();
	}

	/** Writes only the data tree of the project, to folder/folder-name.map. */
	private static void save(Project_GUI project, File folder) throws Exception {
		folder.mkdir();
		RandomOutputStream out = new RandomOutputStream(new File(folder, folder.getName() + ".map"), false, null);
		out.writeHeader(8);
		// The index table is written here before any positions are set and written again at the
		// end, after the start and end of each section are known.
		out.writeIndexTable();
		// Section 1 spans the saved data tree, from the file position before SaveRoot to the one
		// after it.
		out.setStartIndex((byte) 1, out.getFilePointer());
		project.getDataTreeManager().SaveRoot(project.getRootNode(), out, DataTreeManager.incSaveIndex());
		out.setEndIndex((byte) 1, out.getFilePointer());
		// Section 8 starts and ends at the same position, so it is empty.
		out.setStartIndex((byte) 8, out.getFilePointer());
		out.setEndIndex((byte) 8, out.getFilePointer());
		out.writeIndexTable();
		out.close();
	}
}
