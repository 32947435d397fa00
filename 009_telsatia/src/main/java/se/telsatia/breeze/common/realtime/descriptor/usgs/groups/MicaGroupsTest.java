/*
 * Checks that MicaCatClass resolves member names to group names under the default, TSG and custom
 * schemes. Each test writes a one-row custom groupings file to the workspace temp path. MicaGroups
 * reads that file only when its single instance is first built.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs.groups;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups.MicaCatClass;

public class MicaGroupsTest {

	private final File groupingsFile = new File(WorkspaceManager.getInstance().getWorkspace().getTempPath(), "telsatia_test_groupings.csv");

	@Before
	public void setUp() throws Exception {
		// Fails rather than overwrite a groupings file that is already there.
		assertThat(groupingsFile.exists(), is(false));

		// The header row is skipped, leaving one member mapped to class ASDF in white.
		Files.writeString(groupingsFile.toPath(), "N;G;R;G;B\nvegetation_npv_and_green;ASDF;255;255;255");
	}

	@After
	public void tearDown() throws Exception {
		Files.deleteIfExists(groupingsFile.toPath());
	}

	@Test
	public void micaCatClassTest() {
		CategoryFactor categoryFactor = new CategoryFactor("Test");

		CatClass cc = new MicaCatClass("calcite_abundant", categoryFactor, 0, 0);
		assertThat(cc.getName(), is("Carbonate"));

		// Scheme 1 takes the TSG group when one exists and otherwise the default one.
		cc = new MicaCatClass("calcite.5+muscoviteMedAl.5", categoryFactor, 1, 0);
		assertThat(cc.getName(), is("Carbonate+Mica"));

		cc = new MicaCatClass("calcite.22+dolomite.18+montmorilloniteNa.6", categoryFactor, 1, 0);
		assertThat(cc.getName(), is("Carbonate+Mica"));

		cc = new MicaCatClass("vegetation_npv_and_green", categoryFactor, 3, 0);
		assertThat(cc.getName(), is("ASDF"));
	}
}
