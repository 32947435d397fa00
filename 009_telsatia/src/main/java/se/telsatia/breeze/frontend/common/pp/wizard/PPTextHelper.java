/*
 * Supplies fixed English prompt texts for the export wizard's folder and file name selection
 * steps.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

public class PPTextHelper {

	public static String getChooseFolderDefaultText() {
		return "Choose folder for export";
	}

	public static String getChooseWriteFilenameFolderDefaultText() {
		return "Select a folder to export to, provide a file name name, and press Next";
	}

}
