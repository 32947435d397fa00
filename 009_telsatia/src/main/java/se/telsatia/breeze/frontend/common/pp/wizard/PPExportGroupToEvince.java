/*
 * Wizard that exports the selected group to Evince. Its Info class supplies the description, name
 * and factory used to build it, the constructor adds one text-only settings page, and finish hands
 * the entry to EvinceHelper.startEvince inside a progress dialog.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.AbstractWizard;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;

public class PPExportGroupToEvince extends AbstractWizard.AbstractExportWizard {

  public static class Info extends PPInfo {

    @Override
    public String getDescription() {
      return "Export Group to Evince using multi-import";
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public AbstractWizard createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object options) {
      return new PPExportGroupToEvince(pManager, mainPanel, title, options);
    }

  }

  private static final String name = "Export to Evince";

  public PPExportGroupToEvince(BreezeProgress pManager, EntryMainPanel pPage, String title, Object options) {
    // pPage must not be null, since its page type is read before the superclass is built.
    super(pManager, pPage, pPage.getPageType(), title, options);

    PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel("Setting for exporting Group to Evince. Press Finish to complete export");
    viewClassList.add(new ViewClass("Settings", "Setting for export properties", settingsViewPanel));
    setLists(viewClassList);
  }

  /**
   * No input data is produced for visualization jobs; this wizard always returns null here.
   */
  @Override
  public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixID) {
    return null;
  }

  @Override
  protected void finish() {
    BreezeProgressDialog.startProgress(getFrame(), new WizardProgressAction(this) {
      @Override
      public void runAction() throws Exception {
        // entryData is cast to Group, so the wizard must be opened on a group entry; any other
        // entry type throws ClassCastException inside the progress action.
        EvinceHelper.startEvince((Group)entryData);
      }
    }, "Open Evince");
  }

}
