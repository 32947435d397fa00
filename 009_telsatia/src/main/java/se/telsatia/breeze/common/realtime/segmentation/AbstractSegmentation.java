/*
 * Base for segmentation functions in the function tree: it adds a link parameter, fixes the class
 * list to a single "Object" class and reports no result type for any output. Subclasses override
 * perform to return the objects found in an area, and may override the flag methods, which default
 * to non-comparison, averaging on, not inverse and no target. The node label comes from the info
 * object's display name.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import java.util.Set;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialObjectList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.image.RtObjectValues;

public abstract class AbstractSegmentation extends AbstractBreezeFunction {
    /**
     * Starts with every object mode; subclasses may replace or narrow the set since it is
     * protected.
     */
    protected Set<RtObjectValues.ObjectMode> objectModes = RtObjectValues.ObjectMode.all();
    private final IDParameter.LinkedIDParameter linkedParameter;

    public AbstractSegmentation(AbstractSegmentationInfo info) {
        super(info);
        addParameter(linkedParameter = new IDParameter.LinkedIDParameter("link", "Link", "Link to segmentation output"), -1);
    }

    public final Object[] getClasses() {
        return new String[] {"Object"};
    }

    @Override
    public final ResultType getResultType(int outputIndex) {
        return ResultType.None;
    }

    /**
     * Finds the objects inside baseArea. Subclasses that are evaluated must override this; the
     * base always throws.
     */
    public SpatialObjectList perform(BreezeProgress progress, RtFramesAndRefs framesAndRefs, RtSpatialObject baseArea, String segmentationID) {
        throw new RuntimeException("Not implemented");
    }

    public boolean isComparison() {
        return false;
    }

    public boolean isCalculateAverages() {
        return true;
    }

    public String getLinkedId() {
        return linkedParameter.getValueStr();
    }

    /**
     * Clearing stores an empty string, which getLinkedId then returns.
     */
    public void clearLink() {
        linkedParameter.setValueStr("");
    }

    @Override
    public BasicAnalyse getAnalyse() {
        return null;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Uses only the info's display name, so every node of one segmentation type shows the same
        // label whatever node, index or text type is passed.
        return ((AbstractSegmentationInfo)getInfo()).getName();
    }

    public boolean isInverse() {
        return false;
    }

    public String appliesTo() {
        return null;
    }

    @Override
    public String getShapeType() {
        return "model";
    }
}
