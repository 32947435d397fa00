package se.telsatia.map.dataimport.image.sac;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * Import of a SAC archive (a zipped Specim capture folder). The SAC type chooses the image read:
 * 0 the capture, 1 the white reference, 2 the dark reference.
 */
public class SacImageImportInfo extends AbstractImportInfo {
	/**
	 * Capture by default. setSacType must be called before the panel is created, since the panel
	 * takes the type then.
	 */
	private byte sacType = SacDataSource.CAPTURE;

	@Override
	public String getDescription() {
		return "Specim SAC Files (*.sac)";
	}

	@Override
	public String[] getExt() {
		return new String[] { "sac" };
	}

	public void setSacType(byte sacType) {
		this.sacType = sacType;
	}

	@Override
	public boolean isMultiLayer() {
		return true;
	}

	@Override
	public boolean supportCalibration() {
		return true;
	}

	@Override
	public boolean supportDataSource() {
		return true;
	}

	@Override
	public String toString() {
		return "Sac";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressMgr, ImportInterface importInterface) throws Exception {
		return new SacImportPanel(importInterface, sacType);
	}

	@Override
	protected boolean isImage() {
		return true;
	}
}
