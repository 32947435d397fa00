/*
 * JUnit tests that a new file parameter is editable and visible, and that getFile resolves plain
 * paths and $workspace, $record, $play and $workflow prefixes. The path tests run only on Windows
 * and pass with no assertions on other platforms.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.update.UpdateHelper;

public class FileParameterTest {

	@Test
	public void testParameterEditable() {
		final FileParameter p = new FileParameter("test", "Test", "", "");
		Assert.assertTrue(p.isEditable());
	}

	@Test
	public void testParameterVisible() {
		final FileParameter p = new FileParameter("test", "Test", "", "");
		Assert.assertTrue(p.isVisible(null));
	}

	@Test
	public void testParamererValue() {
		final FileParameter p = new FileParameter("test", "Test", "", "");
		if (UpdateHelper.getPlatform().equals(UpdateHelper.Platform.Windows)) {
			p.setValueStr("C:\\test\\test.txt");
			Assert.assertEquals("C:\\test\\test.txt", p.getFile(new WorkflowWithoutIO()).getAbsolutePath());
		}
	}

	@Test
	public void testParamererValueWithConstants() {
		if (UpdateHelper.getPlatform().equals(UpdateHelper.Platform.Windows)) {
			final FileParameter p = new FileParameter("test", "Test", "", "");
			final File workspaceFolder = new File("C:\\workspace");
			// Changes the workspace path on the shared WorkspaceManager singleton, which affects
			// later code in the same run.
			WorkspaceManager.getInstance().overrideWorkspacePath(workspaceFolder);
			// The workflow folder is workspace/Record/workflow, so $workflow resolves there.
			final WorkflowWithoutIO w = new WorkflowWithoutIO() {
				@Override
				public File getFolder() {
					return new File(workspaceFolder, "Record/workflow");
				}
			};
			p.setValueStr("$workspace\\test.txt");
			Assert.assertEquals("C:\\workspace\\test.txt", p.getFile(w).getAbsolutePath());
			p.setValueStr("$record\\test.txt");
			// $record resolves to the workspace's Record folder, and $play to its Play folder.
			Assert.assertEquals("C:\\workspace\\Record\\test.txt", p.getFile(w).getAbsolutePath());
			p.setValueStr("$play\\test.txt");
			Assert.assertEquals("C:\\workspace\\Play\\test.txt", p.getFile(w).getAbsolutePath());
			p.setValueStr("$workflow\\test.txt");
			Assert.assertEquals("C:\\workspace\\Record\\workflow\\test.txt", p.getFile(w).getAbsolutePath());
		}
	}
}
