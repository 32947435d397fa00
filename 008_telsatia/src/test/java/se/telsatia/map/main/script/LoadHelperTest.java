package se.telsatia.map.main.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class LoadHelperTest {

	/** A multi import given a source that is not a file stops with an error that names the source. */
	@Test
	public void loadMultiReportsASourceThatIsNotAFile() {
		new Main_GUI(false);
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		try {
			LoadHelper.loadMulti(project, ProgressManager.createEmpty(), new Object[] { "data.csv" }, null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not a file: data.csv", e.getMessage());
		}
	}
}
