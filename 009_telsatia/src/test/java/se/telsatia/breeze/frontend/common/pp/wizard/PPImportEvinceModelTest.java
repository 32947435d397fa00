/*
 * Builds a PLS model the way Evince does, from a tab-separated file of six samples with four
 * variables and one response. It saves the model as a complete model file and imports that file
 * into the default group of a new Spectra workflow. The test checks that exactly one model is
 * imported, and that the model read back from the project gives the same fitted y as the original
 * for every sample at the last component.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import se.telsatia.breeze.AbstractBreeze;
import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;

/**
 * Models › Add › Import › From Evince of a PLS model as Evince makes it (disabled until its
 * Connection › Enable) and saves it with Complete as a model file: the project gets the model,
 * whose fitted y are Evince's.
 */
public class PPImportEvinceModelTest extends AbstractStartTest {

	@Test
	public void anEvinceModelFileBringsItsPlsModelIntoTheProject() throws Exception {
		initForBreezeBehindLicenceCheck(Product.Breeze);
		File folder = Files.createTempDirectory("evince").toFile();
		// Points the workspace into the temporary folder, so the project files written by the
		// import stay there.
		AbstractBreeze.readGeneralCommandLineArgs(new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + new File(folder, "workspace")}));
		StringBuilder text = new StringBuilder("Name\tw1\tw2\tw3\tw4\ty\n");
		for (int i = 0; i < 6; i++) {
			// Row i gets four variable values from simple formulas of i and the response 0.6 * i,
			// so the six samples differ.
			text.append("s" + i + "\t" + (0.3 + 0.02 * i) + "\t" + (0.5 - 0.01 * i * i) + "\t" + (0.2 + 0.03 * (i % 2)) + "\t" + (0.4 + 0.005 * i) + "\t" + 0.6 * i + "\n");
		}
		File spectra = new File(folder, "spectra.txt");
		Files.writeString(spectra.toPath(), text);
		Properties yData = new Properties();
		// yindices 6 names the sixth column, y, as the response of the loaded data set, which the
		// PLS model then predicts.
		yData.put("yindices", "6");
		DataSet dataSet = (DataSet) EvinceScriptCommands.load(BreezeProgressManager.createEmpty(), spectra.getPath(), yData);
		AbstractModel pls = dataSet.createModel(BreezeProgressManager.createEmpty(), "PLS");
		File modelFile = new File(folder, "pls.mdl");
		pls.saveModel(BreezeProgressManager.createEmpty(), null, modelFile, AbstractModel.SaveType.COMPLETE);

		PPImportEvinceModel.ImportFromEvince importer = new PPImportEvinceModel.ImportFromEvince(Workflow.createWorkflow("Spectra").createDefaultGroup());
		importer.apply(BreezeProgressManager.createEmpty(), modelFile, PPImportEvinceModel.ImportFromEvince.ImportDataType.Grid);

		assertEquals(1, importer.getModels().size());
		// the model as the project reads it back from its model folder
		AbstractModel imported = importer.getModels().get(0).getAnalyse().getModels(BreezeProgressManager.createEmpty()).get(0);
		// getComponentsInt() - 1 selects the Ycalc node of the last component, counting from zero,
		// and both models are read at that same index.
		AbstractDataMatrix fitted = (AbstractDataMatrix) imported.getNodeByName("Ycalc").getTreeNodeAt(pls.getComponentsInt() - 1);
		AbstractDataMatrix evince = (AbstractDataMatrix) pls.getNodeByName("Ycalc").getTreeNodeAt(pls.getComponentsInt() - 1);
		for (int i = 0; i < 6; i++) {
			// The fitted y of sample i must match Evince's value to within 1e-9.
			assertEquals(evince.getValue(i, 0), fitted.getValue(i, 0), 1e-9);
		}
	}
}
