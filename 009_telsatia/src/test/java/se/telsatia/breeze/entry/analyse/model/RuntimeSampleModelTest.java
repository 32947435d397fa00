/*
 * Saves a runtime sample model with a script and a training result file. It then builds a second
 * model from that saved setup, gives it neither file, and saves it again. Finally it reads the
 * script path and the first result's display name back from the second setup.
 */
package se.telsatia.breeze.entry.analyse.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.SpectralViewerPcaTest;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

/**
 * A machine learning sample model opened again from its saved setup, and saved without a new
 * training, keeps the chosen script and the training results.
 */
public class RuntimeSampleModelTest extends EvinceTestSetUp {
	/**
	 * Adds the first measurement's parent group to the analysis, loads the measurements into a new
	 * model and writes its setup under a fresh XML root. With trainingJson null, nothing about
	 * script or training is set here, so the test depends on the setup the analysis hands over.
	 */
	private static Element save(Analyse analyse, List<Measurement> measurements, File trainingJson, File script) {
		analyse.getRecordGroupHolder().addGroup(measurements.get(0).getParent());
		RuntimeSampleModel model = new RuntimeSampleModel(analyse);
		model.loadDatasetWithMeasurements(BreezeProgressManager.createEmpty(), measurements);
		// The script is set only together with a training file, matching a completed training.
		if (trainingJson != null) {
			model.setScriptFile(script);
			model.setTrainingJsonFile(trainingJson);
		}
		Element setup = XmlParserHelper.addRoot("setup", XmlParserHelper.createXMLdoc());
		model.saveXml(setup);
		return setup;
	}

	/**
	 * Wraps a setup element in an analysis that reports it as its setup node, so a model built on
	 * it sees that earlier save.
	 */
	private static Analyse withSetup(Element setup) {
		return new AnalyseWithoutIO() {
			@Override
			public Node getSetupXmlNode() {
				return setup;
			}
		};
	}

	@Test
	public void theChosenScriptAndTheResultsAreSavedAgainWithoutANewTraining() throws Exception {
		Measurement measurement = SpectralViewerPcaTest.reflectanceMeasurement();
		SpectralViewerPcaTest.writeCube(measurement.getFolder(), "measurement", 200, 1);
		SpectralViewerPcaTest.writeCube(measurement.getFolder(), "darkref_measurement", 5, 0);
		SpectralViewerPcaTest.writeCube(measurement.getFolder(), "whiteref_measurement", 1500, 0);
		File json = File.createTempFile("training", ".json");
		// This is a minimal training result: one entry whose display name is checked at the end.
		Files.writeString(json.toPath(), "{\"Results\": [{\"DisplayName\": \"Segmenter\", \"RuntimeInSeconds\": 12}]}");
		// The script path only needs to be named; the file is never written.
		File script = new File(json.getParentFile(), "segment.py");

		// The first save uses a new analysis with no setup and has both the script and the
		// training file set.
		Element trained = save(new AnalyseWithoutIO(), List.of(measurement), json, script);
		Element savedAgain = save(withSetup(trained), List.of(measurement), null, null);

		assertEquals(script.getAbsolutePath(), new AbstractRuntimeModel.RuntimeSettings(savedAgain).scriptFile);
		assertEquals("Segmenter", new AbstractRuntimeModel.RuntimeResultList(savedAgain).results.get(0).displayName);
	}
}
