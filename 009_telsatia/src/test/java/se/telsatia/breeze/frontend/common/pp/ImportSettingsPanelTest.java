package se.telsatia.breeze.frontend.common.pp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import se.telsatia.breeze.frontend.common.pp.wizard.PPImportModel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;

/**
 * The settings step of the model import shows one ONNX model type choice while an ONNX file is
 * selected, however often the step is entered, and none once another file is chosen.
 */
public class ImportSettingsPanelTest {

	@Test
	public void enteringAgainShowsOneModelTypeChoiceAndNoneForAnotherFile() throws Exception {
		FileChooserPanel fileSelection = new FileChooserPanel();
		ImportSettingsPanel settings = new ImportSettingsPanel(fileSelection, new PPImportModel.OnnxImportData());
		fileSelection.setSelectedFile(File.createTempFile("model", ".onnx"));
		settings.showEntry(null, null);
		settings.showEntry(null, null);
		assertEquals(1, modelTypeChoices(settings));

		fileSelection.setSelectedFile(File.createTempFile("model", ".zip"));
		settings.showEntry(null, null);
		assertEquals(0, modelTypeChoices(settings));
	}

	private static long modelTypeChoices(ImportSettingsPanel settings) {
		return Arrays.stream(settings.getComponents()).filter(c -> c instanceof BreezeComboBoxInputField).count();
	}
}
