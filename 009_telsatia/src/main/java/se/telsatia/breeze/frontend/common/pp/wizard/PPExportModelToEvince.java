/*
 * Single-page wizard that, on Finish, passes the analysis it was opened on to
 * EvinceHelper.startEvince inside a progress dialog. The page only shows a description: there is
 * no file chooser and no option. The progress action defines no onFinish step.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;

/**
 * Wizard to open model in Evince
 */
public class PPExportModelToEvince extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Descriptor that names this action and creates a new PPExportModelToEvince for each
	 * createWizard call.
	 */
	public static class Info extends PPInfo.PPExportInfo {

		@Override
		public String getDescription() {
			return "Open model in Evince"; //$NON-NLS-1$ 
		}

		@Override
		public String getName() {
			return "Open in Evince"; //$NON-NLS-1$ 
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel source,
				final String pageType, final Object entry) {
			return new PPExportModelToEvince(source, pageType, entry);
		}

	}

	public PPExportModelToEvince(EntryMainPanel source, final String pageType,
			final Object data) {
		super(source, source.getPageType(), pageType, data);
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(
				"Press Finish to open model in Evince"); //$NON-NLS-1$
		viewClassList.add(new ViewClass("Open", "Open model in Evince", //$NON-NLS-1$ //$NON-NLS-2$
				descriptionPanel));
		// Registers the single description page.
		setLists(viewClassList);
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager,
			UpdateVisualizationJob updateVisualizationJob, String inDataType) {
		// No input data is needed, since the action works on entryData alone.
		return null;
	}

	@Override
	protected void finishWizard() {
		BreezeProgressDialog.startProgress(getFrame(),
				new WizardProgressAction(this) {

					@Override
					public void runAction() throws Exception {
						// entryData must be an Analyse. Any other type throws ClassCastException
						// inside the progress action.
						EvinceHelper.startEvince((Analyse) entryData);
					}
				}, "Open Evince"); //$NON-NLS-1$
	}

}
