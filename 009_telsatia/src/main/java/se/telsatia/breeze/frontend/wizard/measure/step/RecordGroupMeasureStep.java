/*
 * Shows the recording step of group measurement, with a stop button carrying a frame progress bar
 * plus "Delete and restart" and "Record more" buttons. enterStep starts recording on a new thread;
 * the taker's callbacks enable stop and set the progress maximum, advance progress per frame, and
 * at the end enable Finish and reveal the two extra buttons. Both extra buttons stop the taker and
 * then call reset, returning the buttons and wizard navigation to their pre-recording state.
 * Leaving the step stops measurement taking.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeProgressBar;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.Wizard;

/**
 * Wizard step shown during measurement recording
 *
 */
public class RecordGroupMeasureStep implements WizardStep {
    private final Wizard.WizardControlCallback nextButtonCallback;
    private final MeasurementTaker measurementTaker;
    private final ViewClass viewClass;
    private final AbstractViewPanel realtimePanel;
    private final BreezeFrame frame;
    private final StopButton stopButton;
    private final BreezeButton rescanButton;
    private final BreezeButton nextscanButton;
    private final MeasureSettings measureSettings;

    public RecordGroupMeasureStep(EntryMainPanel mainPanel, PlaceSampleStep placeSampleStep, Group group, Wizard.WizardControlCallback nextButtonCallback, MeasurementTaker measurementTaker, BreezeType pageType, MeasureSettings measureSettings) {
        this.frame = mainPanel.getFrame();
        this.nextButtonCallback = nextButtonCallback;
        this.measurementTaker = measurementTaker;
        this.measureSettings = measureSettings;

        // Only the first runtime panel of the taker is displayed.
        realtimePanel = measurementTaker.getRuntimePanels().getFirst();
        viewClass = new ViewClass("Measure", "Start measuring", realtimePanel);
        stopButton = new StopButton(pageType);

        // Asks for confirmation, then stops the taker and deletes every returned measurement. Each
        // one is removed from storage, the visible entry list and the group before the step is
        // reset.
        rescanButton = EntryMainHelper.createButton("Delete and restart", "undo", () -> {
            BreezeOptionDialog.showDialog(
                    frame, pageType.getColor(),
                    AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                    "Confirm delete",
                    "Are you sure that you want to delete current recording and restart?",
                    null,
                    option -> {
                        measurementTaker.stopMeasurementTaking(true, measurements -> {
                            for (Measurement measurement : measurements) {
                                measurement.delete(false);
                                mainPanel.getEntryList().removeItem(measurement);
                                group.removeChild(measurement);
                            }
                            reset();
                        });
                    });
        });
        // Hidden until a recording finishes; the second measurement callback shows it.
        rescanButton.setVisible(false);

        // Stops the taker, resets the step and gives the place-sample step a new measurement name,
        // so another recording can follow in the same group.
        nextscanButton = EntryMainHelper.createButton("recordMore", "Record more", "add2", () -> {
            measurementTaker.stopMeasurementTaking(true, measurements -> {
                reset();
                placeSampleStep.setMeasurementName();
            });
        });
        nextscanButton.setVisible(false);
    }

    /**
     * Refreshes the reference info first, then hides and disables the step's own controls. It also
     * resets the taker and sets the next button back to "Next". It does not start a new recording
     * itself.
     */
    private void reset(){
        measureSettings.referenceSettings().updateReferenceInfo();

        stopButton.reset();
        rescanButton.setVisible(false);
        nextscanButton.setVisible(false);
        measurementTaker.reset();

        nextButtonCallback.restart();
        nextButtonCallback.setNextText("Next");
    }

    public StopButton getStopButton() {
        return stopButton;
    }

    public BreezeButton getRescanButton() {
        return rescanButton;
    }

    public BreezeButton getNextscanButton() {
        return nextscanButton;
    }

    /**
     * Frames grabbed so far in the running measurement.
     */
    public FrameCount getMeasurementGrabStateFrameCount() {
        // A new FrameCount object is built from the taker's count on every call.
        return new FrameCount(measurementTaker.getCurrentFrameCount());
    }

    @Override
    public void enterStep() {
        // The stop button is shown at zero progress but stays disabled until the taker's first
        // callback enables it.
        stopButton.setProgress(0);
        stopButton.setVisible(true);
        nextButtonCallback.setEnabled(false);
        nextButtonCallback.setNextText("Finish");
        // Running the start on a separate thread lets enterStep return at once instead of blocking
        // its caller.
        new BreezeThread("RecordGroupMeasureStep.enterStep", () ->
                measurementTaker.startMeasurementTaking(frame,
                        () -> {
                            // The maximum is set when measuring starts, so it reflects the length
                            // settings in effect for this run.
                            stopButton.resetMaximumProgress();
                            stopButton.setEnabled(true);
                        },
                        () -> {
                            // Recording finished: Finish becomes usable and stop is replaced by
                            // the restart and record-more buttons.
                            nextButtonCallback.setEnabled(true);
                            stopButton.setEnabled(false);
                            rescanButton.setVisible(true);
                            nextscanButton.setVisible(true);
                        },
                        () -> {
                        },
                        frameCount -> {
                            // Each frame update moves the bar; with a maximum of N frames, a count
                            // of N fills it.
                            stopButton.setProgress(frameCount);
                        }, false)
        ).start();
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean forward) {
        // Stops with false and ignores the returned measurements.
        measurementTaker.stopMeasurementTaking(false, measurements -> {
        });

        return LeaveResult.Ok;
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * An inner, non-static class, so it reads the enclosing step's measureSettings and
     * measurementTaker.
     */
    public class StopButton extends JPanel {
        private final BreezeButton.BreezeRectangleButton button;
        private final BreezeProgressBar progressBar;

        public StopButton(BreezeType pageType) {
            super(new BorderLayout());
            // The same handler is attached to the button and the progress bar, so clicking either
            // one stops recording.
            final MouseAdapter mouseClickedEvent = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Changes the label and disables the button at once, so a second click cannot
                    // reach the handler's stop call through the button.
                    StopButton.this.button.setText("Stopped");
                    StopButton.this.button.setEnabled(false);
                    measurementTaker.stopMeasurementTaking(true, measurements -> {
                    });
                }
            };

            button = new BreezeButton.BreezeRectangleButton();
            button.setText("Stop");
            button.setName("stop");
            button.setBackground(pageType.getColor());
            button.addMouseListener(mouseClickedEvent);
            add(button, BorderLayout.CENTER);

            progressBar = new BreezeProgressBar();
            progressBar.setString("");
            // Only the height of 10 matters; BorderLayout stretches the south component to the
            // panel's width.
            progressBar.setPreferredSize(new Dimension(0, 10));
            progressBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            progressBar.addMouseListener(mouseClickedEvent);
            add(progressBar, BorderLayout.SOUTH);

            setBackground(pageType.getColor());
            setMinimumSize(new Dimension(200, 60));
            setPreferredSize(new Dimension(200, 60));
            // Starts hidden and disabled; enterStep makes it visible and the taker's first
            // callback enables it.
            reset();
        }

        public void reset() {
            setProgress(0);
            setEnabled(false);
            setVisible(false);
        }

        public void resetMaximumProgress() {
            // Passes null to totalMeasurementLengthFrameCount and uses the resulting frame count
            // as the bar's maximum.
            progressBar.setMaximum(measureSettings.lengthSettings().totalMeasurementLengthFrameCount(null).value);
        }

        /**
         * Overridden so enabling or disabling the panel also switches its button and progress bar,
         * which the callbacks rely on.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            button.setEnabled(enabled);
            progressBar.setEnabled(enabled);
        }

        public BreezeButton getButton() {
            return button;
        }

        public void setProgress(int value) {
            progressBar.setValue(value);
        }
    }
}
