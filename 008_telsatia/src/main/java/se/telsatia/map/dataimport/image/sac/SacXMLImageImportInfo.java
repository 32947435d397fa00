package se.telsatia.map.dataimport.image.sac;

import java.io.File;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HdrImportPanel;
import se.telsatia.map.main.script.ImportClass;

/**
 * Import of an unpacked Specim capture folder, chosen by the folder or by its manifest.xml; the
 * capture "capture/NAME.raw" is read as an ENVI image.
 */
public class SacXMLImageImportInfo extends HdrImageImportInfo {
	private static final String MANIFEST = "manifest.xml";

	/**
	 * True for a folder that holds a manifest.xml and a "capture" folder.
	 */
	public static boolean isSpecimFolder(File folder) {
		return folder != null && folder.isDirectory() && new File(folder, MANIFEST).isFile()
				&& new File(folder, "capture").isDirectory();
	}

	/**
	 * The capture raw file of a Specim folder, or of the folder of its manifest.xml.
	 */
	public static File getCaptureFile(File file) {
		File folder = file.isDirectory() ? file : file.getParentFile();
		// The capture raw file is named after the folder: folder "run1" gives
		// "run1/capture/run1.raw".
		return new File(new File(folder, "capture"), folder.getName() + ".raw");
	}

	@Override
	public boolean accepts(File f) {
		if (f.isDirectory()) {
			return isSpecimFolder(f);
		}
		// The manifest name ignores case, and its parent must itself be a Specim folder.
		return f.getName().equalsIgnoreCase(MANIFEST) && isSpecimFolder(f.getParentFile());
	}

	@Override
	public String getDescription() {
		return "Specim Capture Folders (manifest.xml)";
	}

	@Override
	public String[] getExt() {
		return new String[] { "xml" };
	}

	@Override
	public boolean requireHeaderFile() {
		return false;
	}

	@Override
	public String toString() {
		return "Sac XML";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressMgr, ImportInterface importInterface) throws Exception {
		File[] files = importInterface.getFiles();
		File[] captureFiles = new File[files.length];
		for (int i = 0; i < files.length; i++) {
			captureFiles[i] = getCaptureFile(files[i]);
		}
		// Each chosen folder or manifest is replaced by its capture raw file and read by the ENVI
		// panel, which finds the header beside it.
		return new HdrImportPanel(new ImportClass(captureFiles, importInterface.getMergeType(), importInterface.includeFileNames(), false));
	}
}
