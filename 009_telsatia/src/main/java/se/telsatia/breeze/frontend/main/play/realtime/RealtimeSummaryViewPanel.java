/*
 * A realtime view container that shows group summary plots and supplies their input data from the
 * workflow's in-memory measurement source. The constructor builds the summary plots around the
 * parent's frame. Each showEntry hands the group's parent to the plots. The first showEntry also
 * disables the progress bar.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.MeasurementDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.main.play.group.panel.ExploreSummaryPlots;

public class RealtimeSummaryViewPanel extends ViewContainer implements PPEntryMainInterface {

    private boolean shouldDisabledProgressBar = true;
    private final ExploreSummaryPlots exploreSummaryPlots;
    private final BandNames bandNames;

    private final Workflow workflow;
    private final Group group;

    public RealtimeSummaryViewPanel(EntryMainPanel parent, Workflow workflow, Group group, BandNames bandNames) {
        super(parent, false);
        this.workflow = workflow;
        this.group = group;
        this.bandNames = bandNames;
        // The plots receive this panel as well as the parent, so they can call back into it, for
        // example through getInData.
        exploreSummaryPlots = new ExploreSummaryPlots(parent.getFrame(), this, parent, workflow, false);
    }

    @Override
    public void showEntry(Object entry, Object view) {
        super.showEntry(entry, view);
        // The flag makes the progress bar get disabled once, on the first call only.
        if (shouldDisabledProgressBar) {
            disableProgressBar();
            shouldDisabledProgressBar = false;
        }
        // The data comes from the group's parent, not the group itself, and is set again on every
        // showEntry.
        exploreSummaryPlots.setData(group.getParent());
    }

    @Override
    public Object getInData(BreezeProgressManager pm, UpdateVisualizationJob updateVisualizationJob, String reason) {
        // The band names and workflow given to the constructor select which in-memory measurements
        // become the input matrix.
        return MeasurementDataHelper.getInmatrixByInMemoryMeasurementDataSource(getOrCreateEvinceProject(), pm,
                updateVisualizationJob, workflow, reason, bandNames);
    }
}
