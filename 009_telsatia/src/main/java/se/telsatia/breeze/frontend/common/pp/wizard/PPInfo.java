package se.telsatia.breeze.frontend.common.pp.wizard;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.util.WizardInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;

/**
 * Base for wizard entries; subclasses build the wizard panel for a given entry.
 */
public abstract class PPInfo extends WizardInfo {

    public abstract BreezeMainPanel createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData);

    /**
     * Marker types separate import from export entries.
     */
    public static abstract class PPImportInfo extends PPInfo{}
    public static abstract class PPExportInfo extends PPInfo{}
}
