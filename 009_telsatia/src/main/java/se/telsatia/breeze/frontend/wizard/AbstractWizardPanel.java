/*
 * Provides the base for wizards that keep a main panel, a page type and optional entry data, and
 * that label entries with that data's name. The nested WizardProgressAction links a background
 * action's outcome to its wizard: completion runs onFinish, closes the wizard and may show a
 * success toast, while abort or failure cancels it. The import and export variants change only the
 * toast text and always show the Previous button.
 */
package se.telsatia.breeze.frontend.wizard;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;

public abstract class AbstractWizardPanel extends WizardPanel implements PPEntryMainInterface {
	protected List<ViewClass> viewClassList = new ArrayList<>();
	protected final BreezeMainPanel mainPanel;
	protected Object entryData;
	private final BreezeType pageType;

	public AbstractWizardPanel(BreezeMainPanel mainPanel, BreezeType pageType, String title, Object entryData,
			boolean showPreviousButton) {
		super(mainPanel.getFrame(), title, showPreviousButton);
		this.mainPanel = mainPanel;
		this.entryData = entryData;
		this.pageType = pageType;
	}

	@Override
	public BreezeType getPageType() {
		return pageType;
	}

	public BreezeMainPanel getMainPanel() {
		return mainPanel;
	}

	@Override
	protected String getEntryName(Object entry) {
		if (entryData != null) {
			// Joins the inherited name and the data name, e.g. "N/A" plus group "B" under "A"
			// gives "N/A - A / B".
			return super.getEntryName(entry) + " - " + AbstractWizardPanel.getEntryDataName(entryData);
		}
		return super.getEntryName(entry);
	}

	public static String getEntryDataName(Object entry) {
		// Groups are shown with their parent as "parent / group"; any other entry uses its
		// toString, so entry must not be null.
		if (entry instanceof Group group) {
			return group.getParent() + " / " + group;
		}
		return entry.toString();
	}

	protected String toasterMessageWhenFinished() {
		return "Done";
	}

	protected boolean shouldShowToasterWhenFinished() {
		return true;
	}

	/**
	 * Empty hook; subclasses override it to react to the back button.
	 */
	public void backButtonClicked() {

	}

	public abstract static class WizardProgressAction extends ProgressAction {
		private final AbstractWizardPanel wizard;

		public WizardProgressAction(AbstractWizardPanel wizard) {
			this.wizard = wizard;
		}

		@Override
		public final void actionComplete() {
			// onFinish runs before closeWizard, so subclass work happens before the steps are
			// cleaned up and the page is removed.
			onFinish();
			wizard.closeWizard();
			// The toast goes to the wizard's frame, and subclasses can turn it off or change its
			// text.
			if (wizard.shouldShowToasterWhenFinished()) {
				ToastHandler.getInstance().showToast(wizard.getFrame(),
						wizard.toasterMessageWhenFinished(), Toast.IconType.Success, Toast.DURATION);
			}
		}

		public void onFinish() {
			// Subclass should override
		}


		@Override
		public final void actionAborted() {
			wizard.cancelWizard();
		}

		@Override
		public final boolean actionFailed(Exception e) {
			// The wizard is cancelled first, and the inherited result is then returned unchanged.
			wizard.cancelWizard();
			return super.actionFailed(e);
		}

	}

	public abstract static class AbstractImportWizard extends AbstractWizardPanel {

		public AbstractImportWizard(EntryMainPanel panel, BreezeType type, String title, Object entryData) {
			super(panel, type, title, entryData, true);
		}

		@Override
		protected String toasterMessageWhenFinished() {
			return "Import done";
		}

	}

	public abstract static class AbstractExportWizard extends AbstractWizardPanel {

		public AbstractExportWizard(EntryMainPanel panel, BreezeType type, String title,
				Object entryData) {
			super(panel, type, title, entryData, true);
		}

		@Override
		protected String toasterMessageWhenFinished() {
			return "Export done";
		}

	}

}
