package se.telsatia.map.datasetcontainer.transform.reduce;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class ReduceToAverageTest {

	/** A missing value in the row that fills a group of fixed size still closes that group. */
	@Test
	public void fixedGroupsKeepTheirRowsWhenOneIsMissing() throws Exception {
		MVmatrix data = new MVmatrix(4, 1);
		data.setValue(0, 0, 1);
		// Row 1 is missing. The groups are rows 0-1 and 2-3, so the first averages only 1 and the
		// second gives (3 + 5) / 2 = 4.
		data.setValue(1, 0, 0, true);
		data.setValue(2, 0, 3);
		data.setValue(3, 0, 5);
		ReduceToAverage reduce = averageInGroupsOfTwo(data, true);

		assertEquals(1.0, reduce.getValue(0, 0), 1e-9);
		assertEquals(4.0, reduce.getValue(1, 0), 1e-9);
	}

	/** Over variables, each row averages groups of columns, also when the matrix is not square. */
	@Test
	public void variableGroupsCoverEveryColumn() throws Exception {
		// For this 2 x 4 matrix, groups of two columns give (1 + 2) / 2 = 1.5 and (3 + 4) / 2 =
		// 3.5 in row 0, and (7 + 8) / 2 = 7.5 in row 1.
		ReduceToAverage reduce = averageInGroupsOfTwo(new MVmatrix(new double[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } }), false);

		assertEquals(1.5, reduce.getValue(0, 0), 1e-9);
		assertEquals(3.5, reduce.getValue(0, 1), 1e-9);
		assertEquals(7.5, reduce.getValue(1, 1), 1e-9);
	}

	/** Imports the matrix into a new project and averages its observations (or variables) in groups of 2. */
	private static ReduceToAverage averageInGroupsOfTwo(MVmatrix data, boolean obs) throws Exception {
		new Main_GUI(false);
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(data, project, pm, 1);
		AbstractDataInfo info = obs ? dataSet.getObsDataInfo() : dataSet.getVarDataInfo();
		Properties args = new Properties();
		args.setProperty("grouptype", "group");
		args.setProperty("groupsize", "2");
		ReduceToAverage reduce = new ReduceToAverage(info, obs);
		reduce.setExtraArgument(args);
		reduce.getInnerColumn(info.getTransformationNode());
		reduce.includeFromScript(new Double[] { 1.0, Double.POSITIVE_INFINITY });
		reduce.applyTransformationLocal(data, null, pm);
		return reduce;
	}
}
