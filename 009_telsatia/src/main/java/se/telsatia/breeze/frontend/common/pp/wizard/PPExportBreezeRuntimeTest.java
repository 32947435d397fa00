/*
 * Exports a stub workflow with PPExportBreezeRuntime.export to a temporary breeze.xml and reads it
 * back through RtWorkflow to check the name, description, source version and prediction-mode
 * setup. Before each test a mock BreezeProperties instance that reports "localhost" as runtime
 * host is installed, and it is cleared after each test.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.entry.application.RuntimePredictionMode;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class PPExportBreezeRuntimeTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Before
	public void setMockInstance() {
		// The anonymous mock overrides only the runtime host, so every other property comes from
		// MockBreezeProperties.
		BreezeProperties.getInstance().setTestingInstance(new BreezeProperties.MockBreezeProperties() {
			@Override
			public String getBreezeRuntimeHost() {
				return "localhost";
			}
		});
	}

	@After
	public void resetMockInstance() {
		// Clearing the shared singleton keeps the mock from carrying over into later tests that
		// read BreezeProperties.
		BreezeProperties.clearInstance();
	}

	@Test
	public void testExportRuntime() {
		WorkflowWithoutIO workflow = new WorkflowWithoutIO();
		File exportFile = new File(tempFolder.getRoot(), "breeze.xml");
		// Both tests pass identical export arguments, so the only difference between them is the
		// workflow's prediction node.
		PPExportBreezeRuntime.export(BreezeProgressImpl.createEmpty(), workflow, "test", "description", exportFile, -1,
				PPExportBreezeRuntime.ObjectProcessing.Sequential, false);

		// verify we can read the output file
		RtWorkflow process = new RtWorkflow(exportFile);
		assertThat(process.getName(), is("test"));
		assertThat(process.getDescription(), is("description"));
		RtPredictionMode predictionMode = process.getPredictionMode();
		assertThat(predictionMode.getMode(), is(RtPredictionMode.PredictionMode.Normal));
		// An untouched workflow is expected to export Normal mode with a single chunk.
		assertThat(((RtPredictionMode.NormalModeSetup) predictionMode.getPredictionSetup()).getChunks(), is(1));
	}

	@Test
	public void testExportRuntimeCustomMode() {
		WorkflowWithoutIO workflow = new WorkflowWithoutIO();
		// Replaces the workflow's prediction node before export; the buffer size 20 and line
		// binning 2 given here are the values asserted after reading back.
		RuntimePredictionMode.updatePredictionNode(workflow, RtPredictionMode.PredictionMode.ObjectToPixelsPipeline,
				new RtPredictionMode.PixelToObjectModeSetup(20, 2));

		File exportFile = new File(tempFolder.getRoot(), "breeze.xml");
		PPExportBreezeRuntime.export(BreezeProgressImpl.createEmpty(), workflow, "test", "description", exportFile, -1,
				PPExportBreezeRuntime.ObjectProcessing.Sequential, false);

		// verify we can read the output file
		RtWorkflow process = new RtWorkflow(exportFile);
		assertThat(process.getName(), is("test"));
		assertThat(process.getDescription(), is("description"));
		// The written source version must equal the running application's version formatted with
		// format(false).
		assertThat(process.getSourceVersion(), is(InitClass.getBreezeVersion().format(false)));

		RtPredictionMode predictionMode = process.getPredictionMode();
		assertThat(predictionMode.getMode(), is(RtPredictionMode.PredictionMode.ObjectToPixelsPipeline));
		RtPredictionMode.PixelToObjectModeSetup predictionSetup = (RtPredictionMode.PixelToObjectModeSetup) predictionMode
				.getPredictionSetup();
		assertThat(predictionSetup.getBufferSize(), is(20));
		// The chunk count is not among the constructor arguments above, yet it is expected to read
		// back as 5.
		assertThat(predictionSetup.getChunks(), is(5));
		assertThat(predictionSetup.getLineBinning(), is(2));
	}

}
