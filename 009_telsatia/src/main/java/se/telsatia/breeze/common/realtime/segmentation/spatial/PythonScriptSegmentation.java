/*
 * Declares a segmentation node that points at a Python script, with an optional custom
 * interpreter, and offers one "value" output. Lombok's class-level `@Getter` creates public
 * getters for both file parameters, which is how other code reads the chosen paths.
 * `getNodeString` labels the node with the script's file name once a script has been chosen.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.io.File;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

@Getter(AccessLevel.PUBLIC)
public class PythonScriptSegmentation extends AbstractHolderSegmentation {

	private final FileParameter selectedFile;
	private final FileParameter interpreter;

	public PythonScriptSegmentation(AbstractSegmentationInfo info) {
		super(info);

		addParameter(selectedFile = new FileParameter("file", "Python file", "", "Select python script") {
			@Override
			public void customizeDialog(jopensaveDialog dialog) {
				dialog.setDialogTitle("Select python script file");
				dialog.setAcceptAllFileFilterUsed(true);
				ExtensionFilter filter = new ExtensionFilter("py", "Python script (*.py)");
				dialog.addChoosableFileFilter(filter);
				dialog.setFileFilter(filter);
			}
		}, 1);
		// Both the default value and the hint describe an empty path as meaning the system default
		// interpreter.
		addParameter(interpreter = new FileParameter("interpreter", "Python interpreter (optional)", "", "Select python interpreter (empty for system default)") {
			@Override
			public void customizeDialog(jopensaveDialog dialog) {
				dialog.setDialogTitle("Select custom python interpreter");
				// The ".exe" filter is added only on Windows. On other systems the dialog keeps
				// its default filters, because interpreters there usually have no extension.
				if (SystemUtils.IS_OS_WINDOWS) {
					dialog.setAcceptAllFileFilterUsed(true);
					ExtensionFilter filter = new ExtensionFilter("exe", "Executable (*.exe)");
					dialog.addChoosableFileFilter(filter);
					dialog.setFileFilter(filter);
				}
			}
		}, 1);

		addOutput("value");
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		File file= selectedFile.getFile(getWorkflow());
		// When no script has been chosen, the node falls back to the label the superclass gives
		// it.
		if (file != null) {
            return FileHelper.getFileName(file);
        }
		return super.getNodeString(node, index, type);
	}

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public PythonScriptSegmentation createFunction() {
			return new PythonScriptSegmentation(this);
		}

		@Override
		public String toString() {
			return "PythonSegmentation";
		}

		@Override
		public String getName() {
			return "Python";
		}

		@Override
		public String getDescription() {
			return "Python segmentation script runner";
		}

		@Override
		public String getShortDescription() {
			return "Python script";
		}

		@Override
		public String getImageIcon() {
			return "python";
		}

		@Override
		public String getHelp() {
			return "python-script-segmentation";
		}
	}
}
