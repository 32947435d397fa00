/*
 * File parameter for choosing a Python interpreter. On Windows the dialog keeps the all-files
 * filter but preselects an *.exe filter; on other systems only the dialog title is changed.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class PythonInterpreterParameter extends FileParameter {


	public PythonInterpreterParameter() {
		super("interpreter", "Python interpreter (optional)", "", "Select python interpreter (empty for system default)");
	}
	
	@Override
	public void customizeDialog(jopensaveDialog dialog) {
		dialog.setDialogTitle("Select custom python interpreter");
		if (SystemUtils.IS_OS_WINDOWS) {
			dialog.setAcceptAllFileFilterUsed(true);
			FileParameter.ExtensionFilter filter = new ExtensionFilter("exe", "Executable (*.exe)");
			dialog.addChoosableFileFilter(filter);
			dialog.setFileFilter(filter);
		}
	}
}
