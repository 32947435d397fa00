/*
 * Preview that hands sample selection, its frame, the popup's context and the selected entries
 * over to a MeasurementViewPanel. setSettingsViewPanel must run before selectSamples, showPopup or
 * getSelectedEntries, because each of them uses that panel directly.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.event.MouseEvent;
import java.util.List;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;

public class PreviewPanel extends BasicPreviewPanel {

    private MeasurementViewPanel settingsViewPanel;

    public PreviewPanel(Workflow workflow) {
        super(workflow);
    }

    @Override
    protected void selectSamples(List<Sample> samples) {
        settingsViewPanel.selectSamples(samples);
    }

    public void setSettingsViewPanel(MeasurementViewPanel settingsViewPanel) {
        this.settingsViewPanel = settingsViewPanel;
        // Also points the legend callback at the view panel's sample table.
        getLegendCallback().setTable(settingsViewPanel.getSampleTablePanel().getTable());
    }

    @Override
    public void showPopup(MouseEvent mouseEvent) {
        BreezeFrame f = settingsViewPanel.getFrame();
        EntryMainPanel mainPanel = (EntryMainPanel) settingsViewPanel.getMainPanel();
        List<Object> nodes = mainPanel.getSelectedEntries();
        // MeasurementPopup fills the menu, and its clear-selection callback comes back to this
        // panel's clearSelection.
        showPopupInternal(mouseEvent, settingsViewPanel.getFrame(),
                mnu -> MeasurementPopup.addMeasurementsPopup(f, mainPanel, this, nodes, mnu, mouseEvent.getPoint(),
                        s -> clearSelection(s)));
    }

    @Override
    protected List<Object> getSelectedEntries() {
        // Casts the view panel's main panel to EntryMainPanel.
        return ((EntryMainPanel) settingsViewPanel.getMainPanel()).getSelectedEntries();
    }

}
