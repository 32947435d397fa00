/*
 * Draws the live camera stream for a workflow, one column per pixel into a three-byte-per-column
 * RGB frame. The constructor takes the workflow's first segmentation if its function is an
 * AbstractHolderSegmentation, uses the module holder's first realtime variable as the grey
 * intensity source, and builds the color index from the workflow's color scale.
 * setRealtimeVariable must be called before the first frame is rastered, because the renderer
 * reads variable on every frame. Tracked samples and their track color are handed to the
 * SampleTrackRenderer post processor.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import se.telsatia.breeze.backend.realtime.VisualizationAddOn;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage.RgbFrame;
import se.telsatia.map.main.ColorScalesHelper;

/**
 * The panel which shows the real time camera stream.
 */
public class RealtimeVisualizationPanel extends CameraStreamPanel implements VisualizationAddOn {
    /**
     * Source of grey intensity, read at the second RGB band, for background pixels and for
     * blending.
     */
    final private RtBasicVariable rootVariable;
    /**
     * Color lookup passed to variable.getValue to turn variable values into three channel values.
     */
    final private int[][] colorIndex;

    private boolean blending = true;

    private RtBasicVariable variable;
    /**
     * Stays null when the workflow has no matching segmentation, which makes model variables draw
     * without background.
     */
    private AbstractHolderSegmentation segmentation;

    public RealtimeVisualizationPanel(Workflow workflow, RtModuleHolder reflectanceOrRawModuleHolder) {
        super();

        SegmentationNode backgroundNode = SegmentationNode.getNextSegmentationNode(workflow.getRoot());
        if (backgroundNode != null && backgroundNode.getFunction() instanceof AbstractHolderSegmentation) {
            segmentation = (AbstractHolderSegmentation) backgroundNode.getFunction();
        }

        // Throws if the module holder has no realtime variables.
        rootVariable = reflectanceOrRawModuleHolder.getRealtimeVariables().get(0);
        colorIndex = ColorScalesHelper.getInstance().getColorScale(workflow.getColorScale()).createColorIndex();
        // Works on the post processor that createPostProcessor returned during super(), so it is
        // already a SampleTrackRenderer.
        getPostProcessor().setTrackColor(workflow.getVisualisationNode().getTrackColor());
    }

    @Override
    protected RgbFrameRasterer createFrameRasterer() {
        return new RealtimeCameraStreamRenderer();
    }

    @Override
    protected ImagePostProcessor createPostProcessor() {
        return new SampleTrackRenderer();
    }

    @Override
    public SampleTrackRenderer getPostProcessor() {
        // The cast holds because createPostProcessor only returns a SampleTrackRenderer.
        return (SampleTrackRenderer) super.getPostProcessor();
    }

    public void setRealtimeVariable(RtBasicVariable realtimeVariable) {
        variable = realtimeVariable;
    }

    public void trackSample(Sample sample) {
        getPostProcessor().add(new SampleTrackRenderer.SampleTrack(sample));
    }

    public void setBlending(boolean blending) {
        this.blending = blending;
    }

    private class RealtimeCameraStreamRenderer implements RgbFrameRasterer {
        @Override
        public void rasterIntoRgbFrame(RgbFrame targetFrame, FrameStack frameStack){
            // Picks one of three paths per frame: model with segmentation, model alone, or a
            // non-model variable shown as plain RGB.
            if (variable.isModel()) {
                if (segmentation != null) {
                    drawVariableWithBackground(targetFrame, frameStack);
                } else {
                    drawVariable(targetFrame, frameStack);
                }
            } else {
                drawBackground(targetFrame, frameStack);
            }
        }

        private void drawVariableWithBackground(RgbFrame targetFrame, FrameStack frameStack) {
            RgbBands rgbBands = camera().getRgbBands();

            // Row 0 of this frame, which belongs to the variable's frame index, decides per column
            // whether a pixel is background (value 0) or gets the variable's color.
            RawFrame rtFrame = frameStack.getFrame(variable.getFrameIndex());

            if (blending) {   //blending of intensity and variable
                for (int p = 0; p < targetFrame.columns; p++) {
                    // Read before the branch because blended colored pixels also take it as the
                    // last getValue argument, where the non-blending branch passes a fixed 255.
                    int intensity = rootVariable.getValue(frameStack, p, rgbBands.get(1), 1);

                    if (rtFrame.getFrameValue(0, p)==0){
                        setTargetFrame(targetFrame,p,intensity);
                    }else{
                        setTargetFrame(targetFrame,p,variable.getValue(frameStack,p,colorIndex,intensity));
                    }
                }
            }else{
                for (int p = 0; p < targetFrame.columns; p++) {
                    if (rtFrame.getFrameValue(0, p)==0){
                        setTargetFrame(targetFrame,p,rootVariable.getValue(frameStack,p,rgbBands.get(1),1));
                    }else{
                        setTargetFrame(targetFrame,p,variable.getValue(frameStack,p,colorIndex,255));
                    }
                }
            }
        }

        private void drawVariable(RgbFrame targetFrame, FrameStack frameStack) {
            RgbBands rgbBands = camera().getRgbBands();
            if (blending) {   //blending of intensity and variable
                for (int p = 0; p < targetFrame.columns; p++) {
                    int intensity = rootVariable.getValue(frameStack, p, rgbBands.get(1), 1);
                    setTargetFrame(targetFrame,p,variable.getValue(frameStack,p,colorIndex,intensity));
                }
            }else{
                for (int p = 0; p < targetFrame.columns; p++) {
                    setTargetFrame(targetFrame,p,variable.getValue(frameStack,p,colorIndex,255));
                }
            }
        }

        private void drawBackground(RgbFrame targetFrame, FrameStack frameStack) {
            RgbBands rgbBands = camera().getRgbBands();

            for (int p = 0; p < targetFrame.columns; p++) {
                for (int i = 0; i < 3; i++) {
                    // Channel i reads band i and writes byte p*3+i. For column 2, channels go to
                    // bytes 6, 7 and 8.
                    targetFrame.origframe[p * 3 + i] = (byte) (variable.getValue(frameStack, p, rgbBands.get(i),i));
                }
            }
        }

        private void setTargetFrame(RgbFrame targetFrame, int p, int[] value){
            for (int i = 0; i < 3; i++) {
                // The byte cast keeps the low 8 bits, so 255 is stored as -1 and reads back as 255
                // unsigned.
                targetFrame.origframe[p * 3 + i] = (byte) value[i];
            }
        }

        private void setTargetFrame(RgbFrame targetFrame, int p, int value){
            for (int i = 0; i < 3; i++) {
                // Writes one value to all three channels, which gives a grey pixel.
                targetFrame.origframe[p * 3 + i] = (byte) value;
            }
        }
    }
}
