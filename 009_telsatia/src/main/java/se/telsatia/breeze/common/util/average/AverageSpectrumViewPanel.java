/*
 * Shows a measurement's preview image beside an average-spectrum viewer in a resizable split pane.
 * Area selections made in the preview are forwarded to the viewer, and the preview's popup menu
 * delegates its area actions to the viewer. showEntry sets the current measurement, refreshes the
 * preview and updates the viewer's live spectrum. setRgbBands lets the user pick new RGB bands,
 * saves them to the raw header and regenerates the thumbnail before showing the entry again.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;

public class AverageSpectrumViewPanel extends AbstractViewPanel {

    private final AverageSpectralViewer viewer;
    private final BreezeSplitPane splitPane;
    private final BasicPreviewPanel panel;
    /**
     * Stays null until showEntry receives a Measurement; both the anonymous preview panel and
     * setRgbBands read it at call time.
     */
    private Measurement measurement;
    private final EntryMainPanel mainPanel;

    /**
     * Read each time the popup opens, so a change takes effect on the next popup.
     */
    public boolean editingEnabled = true;

    /**
     * The workflow is derived from the measurement, and showEntry must run after this(...),
     * because the preview and viewer are created there.
     */
    public AverageSpectrumViewPanel(EntryMainPanel mainPanel, Measurement measurement, String columnName) {
        this(mainPanel, Workflow.getWorkflow(measurement), columnName, true);
        showEntry(measurement, null);
    }

    /**
     * Non-popup variant with an empty column name; nothing is shown until showEntry is called.
     */
    public AverageSpectrumViewPanel(EntryMainPanel mainPanel, Workflow workflow) {
        this(mainPanel, workflow, "", false);
    }

    public AverageSpectrumViewPanel(EntryMainPanel mainPanel, Workflow workflow, String columnName, boolean isPopup) {
        this.mainPanel = mainPanel;
        panel = new BasicPreviewPanel(workflow) {

            @Override
            public List<Sample> getSampleToPaint(boolean lastLevelOnly) {
                // With lastLevelOnly, this returns a new list of the measurement's areas plus the
                // current level's samples. Otherwise it returns the measurement's own sampleAreas
                // list directly, not a copy.
                if (lastLevelOnly) {
                    List<Sample> prevLevel = new ArrayList<>(getSampleAreas());
                    prevLevel.addAll(getSampleForCurrentLevel());
                    return prevLevel;
                } else {
                    return getSampleAreas();
                }
            }

            private List<Sample> getSampleAreas() {
                if (measurement != null)
                    return measurement.sampleAreas;
                else {
                    // Without a measurement, a fresh empty list is returned, so callers never get
                    // null.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void selectSamples(List<Sample> selectedAreas) {
                // The viewer is assigned only after this anonymous panel is built, so this
                // callback relies on selections happening after the constructor has finished.
                AverageSpectrumViewPanel.this.viewer.selectSamples(selectedAreas);
            }

            @Override
            public void showPopup(MouseEvent e) {
                showPopupInternal(e, mainPanel.getFrame(), menu -> {
                    menu.addButtonCloseClick("Add measurement samples as areas", AverageSpectrumViewPanel.this.viewer::addMeasurementSamples);
                    menu.addSeparator();
                    menu.addButtonCloseClick("Clear selection", () -> setSelectedSamples(new ArrayList<>()));
                    menu.addButtonCloseClick("Delete selected areas", () -> AverageSpectrumViewPanel.this.viewer.clear(getSelectedSamples()));
                    menu.addButtonCloseClick("Delete all areas", AverageSpectrumViewPanel.this.viewer::clear);
                    // Copying samples into the table is offered only when the panel is not a
                    // popup.
                    if (!isPopup) {
                        menu.addSeparator();
                        menu.addButtonCloseClick("Add samples to Table", () -> AverageSpectrumViewPanel.this.viewer.addAllSamples(mainPanel));
                    }
                    if (AverageSpectrumViewPanel.this.editingEnabled)
                        menu.addButtonCloseClick("Set RGB bands", () -> AverageSpectrumViewPanel.this.setRgbBands());
                    menu.addSeparator();
                    menu.addButtonCloseClick("Reset zoom", AverageSpectrumViewPanel.this.panel::zoomAll);
                    menu.addButtonCloseClick("Help", AverageSpectrumViewPanel.this.viewer::help);
                });
            }
        };
        // Only the viewer from the AverageSpectrumMainPanel is kept, and the same viewer supplies
        // both settings panels set below.
        viewer = new AverageSpectrumMainPanel(mainPanel, workflow, columnName, isPopup).getViewer();
        panel.getRenderer().setSelectionMode(BasicPreviewPanel.SelectionMode.Add);
        panel.setSpectralViewer(viewer);
        splitPane = new BreezeSplitPane();
        splitPane.setLeftComponent(panel);
        splitPane.setRightComponent(viewer);
        // Gives the preview side 60% of any extra space when the split pane resizes.
        splitPane.setResizeWeight(0.6);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
        setLeftSettingsPanel(viewer.leftSettingsPanel);
        setRightSettingsPanel(viewer.legendPanel);
    }

    @Override
    public void addComponent(BreezeMainPanel mainpanel) {
        super.addComponent(mainpanel);
        // Buttons are added only after the base class has registered the component with the main
        // panel.
        viewer.leftSettingsPanel.addRightButtons(mainpanel, viewer.getSpectrumPreviewPanel());
    }

    public AverageSpectralViewer getViewer() {
        return viewer;
    }

    @Override
    public boolean showLeftSettingsPanel() {
        // A static flag from the settings panel, so the decision is shared by every instance for
        // the session.
        return AverageSpectrumSettingsPanel.shownedDuringSession;
    }

    public void changeView(boolean hideCubePanel) {
        // Only the split orientation changes: true puts the two components side by side, false
        // stacks them.
        splitPane.setOrientation(hideCubePanel ? BreezeSplitPane.HORIZONTAL_SPLIT : BreezeSplitPane.VERTICAL_SPLIT);
    }

    @Override
    public String getType() {
        return "AverageSpectrum";
    }

    public void setRgbBands() {
        // Requires showEntry to have set a measurement first; with no measurement this
        // dereferences null.
        RawHeader hdr = measurement.rawFileThrowIfNotExists().header();
        BreezeFrame frame = mainPanel.getFrame();
        BreezeOptionDialog.showDialog(frame, mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                "Set RGB bands", "", new RgbBandPanel(frame, hdr.rgbBands(), hdr.bandNames(), null), null, event -> {
                    // The chosen bands are read only when the dialog is confirmed.
                    RgbBands rgbBands = ((RgbBandPanel) event.getBreezeCustomPanel()).getRgbBands();
                    BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                        @Override
                        public void runAction() {
                            // The cached image is removed before the header is saved and the
                            // thumbnail regenerated, and the final showEntry makes the preview
                            // pick up the new image.
                            ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(AverageSpectrumViewPanel.this.measurement);
                            RawHeader header = AverageSpectrumViewPanel.this.measurement.rawFile().header();
                            header.setRgbBands(rgbBands);
                            header.save();
                            AverageSpectrumViewPanel.this.measurement.updateThumbnail(getProgressManager());
                            //UpdateImage:
                            AverageSpectrumViewPanel.this.showEntry(AverageSpectrumViewPanel.this.measurement, null);
                        }
                    }, "Updating image");
                });
    }

    @Override
    public void showEntry(Object id, Object extra) {
        // Ids that are not a Measurement are ignored, keeping the previously shown measurement.
        if (id instanceof Measurement) {
            measurement = (Measurement) id;
            panel.showEntry(measurement, null, true);
            panel.setData(measurement, new ArrayList<>());
            // When live spectrum is enabled, the root sample's average profile is shown at
            // position 0,0; otherwise the live spectrum is cleared.
            if (viewer.showLiveSpectrum())
                viewer.liveSpectrum(null, 0, 0,measurement.getRootSample().getSamplePath().getAverageProfile());
            else
                viewer.resetLiveSpectrum();
        }
    }
}
