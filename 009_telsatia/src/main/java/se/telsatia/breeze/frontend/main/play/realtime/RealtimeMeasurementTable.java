/*
 * A measurement table for realtime playback, built with all three base-class flags off, that
 * disables its progress bar the first time an entry is shown.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.MeasurementTableInteraction;

public class RealtimeMeasurementTable extends MeasurementTableInteraction {

    private boolean shouldDisabledProgressBar = true;

    public RealtimeMeasurementTable(EntryMainPanel parent, Workflow workflow) {
        super(parent, workflow, false, false, false);
    }

    @Override
    public void showEntry(Object entry, Object view) {
        super.showEntry(entry, view);
        // The flag makes disableProgressBar run only on the first showEntry call, not on every
        // later one.
        if (shouldDisabledProgressBar) {
            disableProgressBar();
            shouldDisabledProgressBar = false;
        }
    }

}
