/*
 * Imports a five-row, one-column matrix into a new project, adds a category column, gives class A
 * to rows 1 and 3, and builds a DataSetHierarchy from that column. The parent matrix it returns
 * must hold only those two rows, in order, with their values 10 and 30.
 */
package se.telsatia.map.datasetcontainer.dataset.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class DataSetHierarchyTest {

	/** Of five rows only rows 1 and 3 hold a class of the category, so the hierarchy has those two. */
	@Test
	public void referencesTheRowsThatHoldAClass() throws Exception {
		// The hidden main window and the scan of extension libraries come before any project is
		// created.
		new Main_GUI(false);
		ExtClassLoader.findExtendedLibrariesByClassDir();
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		MVmatrix data = new MVmatrix(new double[][] { { 0 }, { 10 }, { 20 }, { 30 }, { 40 } });
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(data, project, pm, 1);
		// The modification named category is cast to Category, whose inner column holds one class
		// code per row.
		Category category = (Category) dataSet.createModification(pm, "obs", "category");
		InnerColumnClass classes = category.getInnerColumn();
		// addStringNoEvent returns the short code of class A; rows 0, 2 and 4 keep whatever code
		// the column began with.
		short a = classes.getObject().addStringNoEvent("A");
		classes.setValueShort(1, a);
		classes.setValueShort(3, a);

		// The hierarchy is chosen by the toString name of the class column.
		AbstractDataMatrix rows = new DataSetHierarchy(dataSet.getCase(), dataSet, classes.toString()).getParentMatrix();

		assertEquals(2, rows.getN());
		// Result row 0 is source row 1 (value 10) and result row 1 is source row 3 (value 30).
		assertEquals(10, rows.getValue(0, 0), 0);
		assertEquals(30, rows.getValue(1, 0), 0);
	}
}
