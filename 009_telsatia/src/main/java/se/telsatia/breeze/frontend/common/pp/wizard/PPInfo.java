package se.telsatia.breeze.frontend.common.pp.wizard;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.util.WizardInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;

/**
 * Base for wizard entries; subclasses build the wizard panel for a given entry.
 */
public abstract class PPInfo extends WizardInfo {

    /**
     * Builds the wizard under the progress manager of the dialog that opens it. Wizards that need
     * no progress manager implement the three-argument form instead.
     */
    public BreezeMainPanel createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
        return createWizard(mainPanel, title, entryData);
    }

    public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String title, Object entryData) {
        throw new UnsupportedOperationException(getClass().getName() + " builds its wizard with a progress manager");
    }

    /**
     * Marker types separate import from export entries.
     */
    public static abstract class PPImportInfo extends PPInfo{}
    public static abstract class PPExportInfo extends PPInfo{}
}
