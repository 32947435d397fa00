/*
 * A workflow status view. When it is shown, it copies the callback's current status into the
 * workflow, shows the entry, and starts a 500 ms timer that marks the main panel dirty. Leaving
 * stops that timer.
 */
package se.telsatia.breeze.frontend.client.select.active;

import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.SwingTimer;

public class RuntimeWorkflowStatusPanel extends MetaPanel {

    private final SwingTimer refreshTimer = new SwingTimer(500, a -> getMainPanel().setDirty(true), false);
    private final ActiveRuntimeWorkflowPanel.OnStatusCallback callback;

    public RuntimeWorkflowStatusPanel(EntryMainPanel mainpanel, ActiveRuntimeWorkflowPanel.OnStatusCallback callback) {
        super(mainpanel);
        this.callback = callback;
    }

    @Override
    public void showEntry(Object entry, Object parentData) {
        RuntimeWorkflow application = (RuntimeWorkflow) entry;
        if (application != null) {
            // The status is pushed before super.showEntry, so the entry is displayed with the
            // fresh status. A null entry skips the push but is still shown.
            application.updateStatus(callback.getStatus());
        }
        super.showEntry(entry, parentData);
        refreshTimer.start();
    }

    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback callback) {
        // Stopping here keeps the timer from dirtying the main panel after the view is left.
        // Leaving is always allowed.
        refreshTimer.stop();
        return WizardStep.LeaveResult.Ok;
    }
}
