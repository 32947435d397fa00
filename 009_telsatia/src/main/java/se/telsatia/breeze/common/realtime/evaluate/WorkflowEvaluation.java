/*
 * Builds a tree of samples by running the segmentations found in a function tree over a set of
 * frames. The main constructor creates a root sample, then walks the tree. Each segmentation port
 * splits its area into spatial objects and adds one child sample per object. Segmentation then
 * continues below each child inside that object. Descriptors, track information and optional
 * actions are attached along the way. The resulting root sample and a found-samples flag are kept
 * for callers.
 */
package se.telsatia.breeze.common.realtime.evaluate;

import java.awt.Rectangle;
import java.util.HashMap;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.TrackInformation;
import se.telsatia.breeze.common.entry.tree.analysistree.ActionNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.RtVisualisationInfo;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialObjectFactorList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialObjectList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialRectangleObject;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtPixelFloat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.entry.sample.SamplePath;

public class WorkflowEvaluation {
    /**
     * When set, the next call to the main constructor clears the flag and throws a
     * NullPointerException before any segmentation runs.
     */
    public static boolean INTEGRATION_TEST_THROW_NPE_ON_NEXT = false;
    /**
     * Shared by all instances; each root sample built by the main constructor takes the next
     * value, starting at 1.
     */
    private static long uniqueId = 1;
    private final boolean foundSamples;
    private final BasicSample rootSample;
    private final RtFramesAndRefs framesAndRefs;
    private final SampleCreator sampleCreator;
    private RtSettings rtSettings;

    /**
     * Wraps results that are already computed; rtSettings stays unset, and no segmentation runs
     * here.
     */
    public WorkflowEvaluation(boolean foundSamples, BasicSample rootSample, RtFramesAndRefs framesAndRefs, SampleCreator sampleCreator) {
        this.foundSamples = foundSamples;
        this.rootSample = rootSample;
        this.framesAndRefs = framesAndRefs;
        this.sampleCreator = sampleCreator;
    }

    public WorkflowEvaluation(BreezeProgress breezeProgress, RtSettings rtSettings, FunctionTreeNode root, RtFramesAndRefs framesAndRefs, RtVisualisationInfo visualisationInfo, Resolution resolution,
                              SampleCreator sampleCreator, RtSpatialObject baseArea) {
        this.rtSettings = rtSettings;
        this.sampleCreator = sampleCreator;
        this.framesAndRefs = framesAndRefs;

        if (INTEGRATION_TEST_THROW_NPE_ON_NEXT) { // helper code for testing
            INTEGRATION_TEST_THROW_NPE_ON_NEXT = false;
            throw new NullPointerException();
        }

        int frames = framesAndRefs.frames().frameCount().value;
        int pixels = framesAndRefs.frames().getWidth().value;
        // With no base area, the whole input is used: a rectangle built from 0, 0, the frame width
        // and the frame count.
        if (baseArea == null) {
            baseArea = new SpatialRectangleObject(0,0,  pixels, frames);
        }

        boolean hasSample ;
        BasicSample sample;
        // Create the root sample and segment the tree below it
        {
            sample = sampleCreator.createRootSample();
            sample.setUniqueId(uniqueId++);
            hasSample = performSegmentationChilds(breezeProgress, root, sample, visualisationInfo, framesAndRefs, baseArea, resolution);
            // Runs after segmentation, so the root's descriptor pass also shifts the selection
            // paths of the first-level child samples by the bounding box offset.
            if (rtSettings.calcDescriptorsOnRoot()) {
                calculateDescriptors(breezeProgress, sample, root, visualisationInfo, framesAndRefs, baseArea, resolution, true);
            }

            sample.clearObjectCache();
        }
        // For example, if the tree contains a segmentation node but every port found zero objects,
        // foundSamples is false. A tree with no segmentation node at all counts as found, even
        // with no children.
        boolean hasSegmentationNode = getNextSegmentationNode(root) != null;
        this.foundSamples = !hasSegmentationNode || hasSample;
        this.rootSample = sample;
    }

    public boolean foundSamples() {
        return foundSamples;
    }

    public BasicSample rootSample() {
        return rootSample;
    }

    public RtFramesAndRefs framesAndRefs() {
        return framesAndRefs;
    }

    /**
     * Depth-first search in pre-order: it returns the first SegmentationNode reached, checking the
     * node itself before its children, or null if there is none.
     */
    public static SegmentationNode getNextSegmentationNode(FunctionTreeNode root) {
        if (root instanceof SegmentationNode) {
            return (SegmentationNode) root;
        }
        for (FunctionTreeNode child : root.getChildList()) {
            SegmentationNode node = getNextSegmentationNode(child);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Walks direct children only. A SegmentationNode is entered with the same parent, so it adds
     * no sample level of its own. A SegmentationPort runs its segmentation. Any other node type is
     * ignored here. The result is true if at least one port below produced an object.
     */
    private boolean performSegmentationChilds(BreezeProgress breezeProgress, FunctionTreeNode functionTreeNode, BasicSample parent,
                                              RtVisualisationInfo realtimeVisualisationInfo, RtFramesAndRefs framesAndRefs,
                                              RtSpatialObject baseArea, Resolution resolution) {
        boolean segmented = false;
        for (FunctionTreeNode child : functionTreeNode.getChildList()) {
            if (child instanceof SegmentationNode) {
                if (performSegmentationChilds(breezeProgress, child, parent, realtimeVisualisationInfo, framesAndRefs, baseArea, resolution)) {
                    segmented = true;
                }
            } else if (child instanceof SegmentationPort) {
                if (performSegmentation(breezeProgress, (SegmentationPort) child, parent, realtimeVisualisationInfo, framesAndRefs, baseArea, resolution)) {
                    segmented = true;
                }
            }
        }
        return segmented;
    }

    /**
     * Returns false when the port is skipped or the segmentation finds no objects. Otherwise it
     * returns true after creating one child sample per object.
     */
    private boolean performSegmentation(BreezeProgress breezeProgress, SegmentationPort segmentationPort, BasicSample parent,
                                        RtVisualisationInfo realtimeVisualisationInfo,
                                        RtFramesAndRefs framesAndRefs, RtSpatialObject baseArea, Resolution resolution) {
        SegmentationNode segmentationNode = segmentationPort.getSegmentationNode();
        AbstractSegmentation rtSegmentation = segmentationNode.getFunction();
        String alias = segmentationPort.getAlias();
        // Special case: a ModelSegmentation port with alias "-" is skipped.
        if (rtSegmentation.getName().equals("ModelSegmentation") && alias != null && alias.equals("-")) {
            return false;
        }
        String segmentationID = segmentationNode.getUid();
        // The segmentation is limited to baseArea, which below the root is the enclosing object,
        // so nested segmentations only search inside their parent object.
        SpatialObjectList spatialObjectList = rtSegmentation.perform(breezeProgress, framesAndRefs, baseArea, segmentationID);
        if (spatialObjectList.size() == 0) {
            return false;
        }
        // For each object, the order is: create and attach a child, segment deeper within that
        // object, calculate descriptors, run actions if enabled, then let a factor list initialise
        // the child.
        for (RtSpatialObject spatialObject : spatialObjectList.getObjects()) {
            BasicSample segmentationChild = sampleCreator.createChild(parent, segmentationID);
            parent.addChild(segmentationChild);
            // This must come before calculateDescriptors, because that method shifts the paths of
            // the child's own children, which exist only after this recursion.
            performSegmentationChilds(breezeProgress, segmentationPort, segmentationChild, realtimeVisualisationInfo, framesAndRefs, spatialObject, resolution);
            calculateDescriptors(breezeProgress, segmentationChild, segmentationPort, realtimeVisualisationInfo, framesAndRefs, spatialObject, resolution, segmentationPort.isCalculateAverages());
            if (rtSettings.isCallActions()) {
                callActions(breezeProgress, segmentationChild, segmentationPort, spatialObject);
            }
            if (spatialObjectList instanceof SpatialObjectFactorList) {
                SpatialObjectFactorList factorList = (SpatialObjectFactorList) spatialObjectList;
                factorList.initObject(segmentationChild, spatialObject);
            }
        }
        return true;
    }

    /**
     * Records the object's path and the object on the sample, and sets the object's resolution. It
     * fills in average profiles only when asked, then lets the node fill the sample's descriptors.
     */
    private void calculateDescriptors(BreezeProgress breezeProgress, BasicSample segmentationChild, FunctionTreeNode segmentationNode, RtVisualisationInfo realtimeVisualisationInfo, RtFramesAndRefs framesAndRefs, RtSpatialObject spatialObject, Resolution resolution, boolean calculateAverages) {
        segmentationChild.setSelectionPath(spatialObject.getPath());
        segmentationChild.setCachedSpatialObject(spatialObject);
        spatialObject.setResolution(resolution.value);

        if (calculateAverages) {
            segmentationChild.setAverageProfiles(framesAndRefs.frames().getOrCalcualteAverages(spatialObject));
        }
        HashMap<AbstractBreezeFunction, float[]> resultHashMap = new HashMap<AbstractBreezeFunction, float[]>();
        segmentationNode.calculateDescriptors(breezeProgress, resultHashMap, segmentationChild, framesAndRefs, spatialObject);
        // When the frames carry a bounding box, the first coordinate of every point in each direct
        // child's selection paths is reduced by box.x. For example, with box.x = 40, a point at
        // 100 becomes 60. The sample's own paths are not changed here.
        Rectangle boundingBox = framesAndRefs.frames().getBoundingBox();
        if (boundingBox != null) {
            for (BasicSample child : segmentationChild.getChildList()) {
                for (SamplePath.SelectionPath path : child.getSelectionPaths()) {
                    int[][] arr = path.getOrCreateArray();
                    for (int[] p : arr) {
                        p[0] -= boundingBox.x;
                    }
                }
            }
        }
        // Track information combines the visualisation start and end lines with the object's
        // centre point, truncated to ints, and the bounding box x, or 0 without a box.
        if (realtimeVisualisationInfo != null) {
            RtPixelFloat cp = spatialObject.getCenterPoint();

            // TODO the image might have been cropped ... "calculateDescriptors" is not really the right place to do this...
            // maybe the realtimeVisualisationInfo should be transformed to the evaluation order instead..?!
            segmentationChild.setTrackInformation(new TrackInformation(realtimeVisualisationInfo.getStartLine(), realtimeVisualisationInfo.getEndLine(), (int) cp.x, (int) cp.y, boundingBox != null ? boundingBox.x : 0));
        }
    }

    /**
     * Only ActionNode children directly under the port are called, in child-list order, each with
     * the current child sample and object.
     */
    private void callActions(BreezeProgress breezeProgress, BasicSample segmentationChild, SegmentationPort segmentationPort, RtSpatialObject spatialObject) {
        for (FunctionTreeNode node : segmentationPort.getChildList()) {
            if (node instanceof ActionNode) {
                ActionNode action = (ActionNode) node;
                action.callAction(breezeProgress, node, segmentationChild, framesAndRefs, spatialObject);
            }
        }
    }

    /**
     * Supplies the samples: one root per evaluation, and one child per segmented object, tagged
     * with the segmentation node's uid.
     */
    public interface SampleCreator {
        BasicSample createRootSample();
        BasicSample createChild(BasicSample parent, String segmentationID);
    }
}
