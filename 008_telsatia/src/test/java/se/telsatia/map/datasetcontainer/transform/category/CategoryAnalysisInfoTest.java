/*
 * Runs CategoryAnalysisInfo on a selection of rows 1 and 3 of a five-row data set and reads the
 * class name of each row from the resulting Category. Selected rows must get class2 and all others
 * class1; row 2, between the two selected rows, shows whether only the selected rows are marked
 * rather than the span between them.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class CategoryAnalysisInfoTest {

	/** Rows 1 and 3 of five are selected: only they take the second class, row 2 between them keeps the first. */
	@Test
	public void selectionWithAGapMarksOnlyTheSelectedRows() throws Exception {
		new Main_GUI(false);
		ExtClassLoader.findExtendedLibrariesByClassDir();
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(new MVmatrix(5, 2), project, pm, 1);
		InteractionArray selection = new InteractionArray(dataSet.getCase(), 1, 5);
		// set marks single indexes, so rows 1 and 3 are selected and row 2 is not.
		selection.set(1);
		selection.set(3);

		// The selection is the only input, and no properties are passed.
		Category category = (Category) new CategoryAnalysisInfo().performAnalysis(pm, new Object[] { selection }, null);
		InnerColumnClass classes = category.getInnerColumn();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 5; i++)
			names.append(classes.getObject().getClassSettings(classes.getValueShort(i)).getName()).append(' ');
		assertEquals("class1 class2 class1 class2 class1 ", names.toString());
	}
}
