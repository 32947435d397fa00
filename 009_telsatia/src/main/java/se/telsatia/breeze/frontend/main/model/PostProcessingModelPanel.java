/*
 * Declares the post-processing actions offered for models. The base PostProcessingPanel supplies
 * the import and export lists to addPPToList. This override fills them with one import wizard and
 * four export wizards, each wrapped in a PPViewClass built from that wizard's Info.
 */
package se.telsatia.breeze.frontend.main.model;

import java.util.List;

import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportModel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportModelDataParameters;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportModelParameters;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportModelToEvince;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportEvinceModel;

public class PostProcessingModelPanel extends PostProcessingPanel {

	public PostProcessingModelPanel(EntryMainPanel panel) {
		super(panel, null);
	}

	/**
	 * The context argument is not read. Entries are appended in a fixed order, so the export list
	 * holds model, parameters, data parameters, then the Evince export.
	 */
	@Override
	protected void addPPToList(List<PPViewClass> importList, List<PPViewClass> exportList, Object context) {
		importList.add(new PPViewClass(new PPImportEvinceModel.Info()));
		exportList.add(new PPViewClass(new PPExportModel.Info()));
		exportList.add(new PPViewClass(new PPExportModelParameters.Info()));
		exportList.add(new PPViewClass(new PPExportModelDataParameters.Info()));
		exportList.add(new PPViewClass(new PPExportModelToEvince.Info()));
	}
}
