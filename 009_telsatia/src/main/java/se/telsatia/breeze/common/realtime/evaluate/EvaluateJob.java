/*
 * Runs one evaluation of a workflow's analysis tree over a fixed set of frames and reports the
 * outcome through a callback. The constructor stores the settings, frames, optional base area,
 * visualisation info, sample factory and callback for the job's lifetime. doJob takes the root of
 * the workflow's analysis tree, builds a WorkflowEvaluation from it and passes that to the
 * callback on the calling thread.
 */
package se.telsatia.breeze.common.realtime.evaluate;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.RtVisualisationInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.type.Resolution;

public class EvaluateJob {

    public interface OnMeasurementAnalysedCb {
        void measurementAnalysed(WorkflowEvaluation workflowEvaluation);
    }
    private final RtSettings rtSettings;
    private final RtFramesAndRefs framesAndRefs;
    private final RtSpatialObject baseArea;
    private final RtVisualisationInfo visualisationInfo;

    private final WorkflowEvaluation.SampleCreator sampleCreator;

    private final OnMeasurementAnalysedCb onMeasurementAnalysedCb;

    public EvaluateJob(RtSettings rtSettings, RtFramesAndRefs framesAndRefs, RtSpatialObject baseArea,
                       RtVisualisationInfo visualisationInfo, OnMeasurementAnalysedCb onMeasurementAnalysedCb, WorkflowEvaluation.SampleCreator sampleCreator) {
        this.rtSettings = rtSettings;
        this.framesAndRefs = framesAndRefs;
        this.baseArea = baseArea;
        this.visualisationInfo = visualisationInfo;
        this.onMeasurementAnalysedCb = onMeasurementAnalysedCb;
        this.sampleCreator = sampleCreator;
    }

    /**
     * If there are no frames, it prints an error and returns without calling the callback, so
     * listeners get nothing for empty input.
     */
    public void doJob(BreezeProgress breezeProgress, BasicWorkflow workflow, Resolution resolution) {
        if (framesAndRefs.frames().isEmpty()) {
            System.err.println("Frames and refs are empty");
            return;
        }

        FunctionTreeNode root = workflow.getAnalyseTree().getRoot();
        callCompleteCallback(new WorkflowEvaluation(breezeProgress, rtSettings, root, framesAndRefs, visualisationInfo, resolution, sampleCreator, baseArea));
    }

    /**
     * Public, so a caller can deliver an evaluation built elsewhere to the same listener without
     * running the tree.
     */
    public void callCompleteCallback(WorkflowEvaluation workflowEvaluation) {
        onMeasurementAnalysedCb.measurementAnalysed(workflowEvaluation);
    }
}
