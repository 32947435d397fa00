package se.telsatia.map.plot.axisplot.settings;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ComboBoxColorTest {

	/** A plot coloured by an observation category named in a script option, as the model pages do. */
	@Test
	public void colorByCategoryFindsTheCategoryByName() {
		new Main_GUI(false);
		ExtClassLoader.findExtendedLibrariesByClassDir();
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(new MVmatrix(4, 2), project, pm, 1);
		Category category = (Category) (Object) dataSet.createModification(pm, "obs", "category");
		category.setName("Class");
		InnerColumnClass icc = category.getInnerColumnClass();
		for (int i = 0; i < 4; i++)
			icc.setValueShort(i, icc.getObject().addString(i < 2 ? "A" : "B"));
		category.updateClasses();

		AbstractPlotLayout plot = (AbstractPlotLayout) EvinceScriptCommands.createPlot(project, pm, "Scatter2D", dataSet.getMatrix(0), null, new Properties());
		plot.setCreated(project.getPlot_GUI(), false);
		plot.setColor("category", "Class");

		assertEquals(icc.toString(), plot.getLayer(1d).getSettingBoxSelectedItem((byte) 3).toString());
	}
}
