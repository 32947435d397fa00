/*
 * Builds the Explore view for a workflow: the constructor hands this container, as both view
 * container and data provider, to ExploreSummaryPlots, which fills it with plot panels. showEntry
 * then refreshes those plots' descriptor tabs, and the plots pull their data through getInData.
 */
package se.telsatia.breeze.frontend.main.play.group.panel;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.MeasurementDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.map.main.Project_GUI;

public class ExplorePlayPanel extends ViewContainer implements PPEntryMainInterface {
    private final Workflow workflow;
    private final InteractionPreviewPanel previewPanel;
    private final ExploreSummaryPlots exploreSummaryPlots;


    public ExplorePlayPanel(EntryMainPanel mainpanel, Workflow workflow) {
        super(mainpanel, false);
        this.workflow = workflow;
        // Passes this object twice, once as the container the plots are added to and once as the
        // provider they request data from. The trailing true adds the open-measurement button to
        // the prediction plot.
        exploreSummaryPlots = new ExploreSummaryPlots(mainpanel.getFrame(), this, this, workflow, true);
        setLeftSettingsPanel(previewPanel = new InteractionPreviewPanel(workflow));
    }

    @Override
    public boolean showLeftSettingsPanel() {
        // The preview panel is still set as the left settings panel, but this override reports
        // that the left settings panel is not shown.
        return false;
    }

    @Override
    public void showEntry(Object main, Object what) {
        super.showEntry(main, what);
        previewPanel.enableInteraction(mainpanel);

        // For a Group, the plots use the group's parent. Any other entry type leaves the plot tabs
        // unchanged.
        if (main instanceof Workflow) {
            exploreSummaryPlots.setData((Workflow) main);
        } else if (main instanceof Group) {
            exploreSummaryPlots.setData(((Group) main).getParent());
        }
    }


    @Override
    public Object getInData(BreezeProgressManager progress, UpdateVisualizationJob job, String identifier) {
        // Data is always read for the workflow given at construction, not for the entry passed to
        // showEntry.
        return MeasurementDataHelper.getInmatrix(getOrCreateEvinceProject(), progress, job, workflow, identifier);
    }


    @Override
    public Project_GUI getOrCreateEvinceProject() {
        // Returns null when there is no main panel, so callers must handle a missing project.
        if (mainpanel != null) {
            return mainpanel.getOrCreateEvinceProject();
        }
        return null;
    }
}
