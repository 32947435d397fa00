/*
 * A camera stream panel that turns each incoming frame stack into one RGB row, taking the values
 * from a chosen realtime variable, while a SampleTrackRenderer post-processor draws the track
 * overlays. Call init first: it stores the root variable and builds the color index from the
 * workflow's stream format before the base init runs. setRealtimeVariable gives the same variable
 * to both the inner rasterer and the post-processor, so the two stay in step. The inner renderer
 * reads the outer fields directly. It shares variable, rootVariable, colorIndex and
 * backGroundIndex with the panel.
 */
package se.telsatia.breeze.frontend.client.select.active;

import se.telsatia.breeze.backend.realtime.VisualizationAddOn;
import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.frontend.main.play.realtime.SampleTrackRenderer;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.recorder.BreezeRecorder;

public class RuntimeWorkflowRealtimeVisualizationPanel extends CameraStreamPanel implements VisualizationAddOn {

    private int[][] colorIndex;
    private RtBasicVariable variable;
    private RtBasicVariable rootVariable;
    private int backGroundIndex;

    public RuntimeWorkflowRealtimeVisualizationPanel(BreezeRecorder.RecordMode mode) {
        // The record mode is applied to the SampleTrackRenderer that getPostProcessor returns.
        getPostProcessor().setRecordMode(mode);
    }

    public void init(Camera c, RuntimeWorkflow application, RtBasicVariable rootVariable, FrameCount count, PixelWidth width) {
        this.rootVariable = rootVariable;
        // The color index is built once per init and then handed to every variable.getValue call,
        // so later color scale changes need a new init.
        colorIndex = application.getStreamFormat().getColorScale().create().createColorIndex();
        init(c, count, width);
    }

    public void setRealtimeVariable(RtBasicVariable variable) {
        this.variable = variable;
        getPostProcessor().setVariable(variable);
    }

    public RtBasicVariable getVariable() {
        return variable;
    }

    public void setBlending(boolean enabled) {
        getPostProcessor().setBlending(enabled);
    }

    public void setShowTrackBox(boolean selected) {
        getPostProcessor().setShowTrackBox(selected);
    }

    public void setShowTrackBorder(boolean selected) {
        getPostProcessor().setShowTrackBorder(selected);
    }

    @Override
    protected RgbFrameRasterer createFrameRasterer() {
        return new RealtimeCameraStreamRenderer();
    }

    @Override
    protected ImagePostProcessor createPostProcessor() {
        return new SampleTrackRenderer();
    }

    /**
     * The cast depends on createPostProcessor below always returning a SampleTrackRenderer.
     */
    @Override
    public SampleTrackRenderer getPostProcessor() {
        return (SampleTrackRenderer) super.getPostProcessor();
    }

    private class RealtimeCameraStreamRenderer implements RgbFrameRasterer {

        @Override
        public void rasterIntoRgbFrame(PushbroomStreamImage.RgbFrame frame, FrameStack stack) {
            // Until setRealtimeVariable supplies a non-null variable, frames are left
            // unrasterized.
            if (variable == null)
                return;
            // The source frame is picked from the stack by the variable's own frame index, not by
            // stack position zero.
            RawFrame src = stack.getFrame(variable.getFrameIndex());
            // RGB source frames are copied as they are, with no color mapping. The variable only
            // chooses which frame is copied.
            if (src.rgbFrame)
                frame.copyFrame((ByteFrame) src);
            else if (!variable.isObjectOnly()) {
                // This compares identity, not equality, so only the exact root instance takes the
                // root path.
                if (variable == rootVariable) {
                    // root segmentation
                    for (int c = 0; c < frame.columns; c++)
                        setTargetFrame(frame, c, variable.getValue(stack, c, colorIndex, 255));
                } else {
                    // sub segmentation
                    for (int c = 0; c < frame.columns; c++) {
                        // Only row 0 of the source is tested. A column whose value equals
                        // backGroundIndex is painted black, and every other column gets the
                        // variable's colour.
                        if (src.getFrameValue(0, c) == backGroundIndex)
                            setTargetFrame(frame, c, 0);
                        else if (variable != null)
                            setTargetFrame(frame, c, variable.getValue(stack, c, colorIndex, 255));
                    }
                }
            }
        }

        /**
         * Writes one gray value to all three bytes of column c. Column c starts at offset 3c, so c
         * = 4 writes bytes 12, 13 and 14. The byte cast keeps the low 8 bits, so 255 becomes 0xFF.
         */
        private void setTargetFrame(PushbroomStreamImage.RgbFrame frame, int c, int val) {
            int ar = c * 3;
            frame.origframe[ar] = (byte) val;
            frame.origframe[ar + 1] = (byte) val;
            frame.origframe[ar + 2] = (byte) val;
        }

        /**
         * Same layout as the gray overload, but it takes the first three entries of rgb as red,
         * green and blue. Each is narrowed to a byte.
         */
        private void setTargetFrame(PushbroomStreamImage.RgbFrame frame, int c, int[] rgb) {
            int ar = c * 3;
            frame.origframe[ar] = (byte) rgb[0];
            frame.origframe[ar + 1] = (byte) rgb[1];
            frame.origframe[ar + 2] = (byte) rgb[2];
        }
    }
}
