package se.telsatia.breeze.common.entry.sample;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;

/**
 * Node of the sample tree; groups and samples share this type, and a null sample path marks a
 * group.
 */
public abstract class BasicSample implements ObjectWithChildrenAndParent<BasicSample, BasicSample>,
        DescriptorInterface, ISegmentationLevelHashId {
    private BasicSample parent;
    private final List<BasicSample> childList = new ArrayList<>();
    private int childIndex;
    private final DescriptorHolder descriptorHolder = new DescriptorHolder(this);
    private final SampleValues sampleValues = new SampleValues();
    private RtSpatialObject cachedSpatialObject;
    private TrackInformation trackInformation;
    /**
     * Insertion sequence number given by the parent, not the position in its child list.
     */
    private long index;
    private long uniqueId;

    public String getName() {return null; }

    public Float getVariableValue(Factor factor) {
        return sampleValues.getValue(factor);
    }

    public SampleValues getSampleValues() {
        return sampleValues;
    }

    @Override
    public DescriptorHolder getDescriptorHolder() {
        return descriptorHolder;
    }

    @Override
    public final float getDescriptorValue(DescriptorTreeNode node) {
        return descriptorHolder.getDescriptorValue(node);
    }

    @Override
    public final FunctionResult getFunctionResult(String key) {
        return descriptorHolder.getFunctionResult(key);
    }

    @Override
    public final void putFunctionResult(String uid, FunctionResult functionResult) {
        descriptorHolder.putFunctionResult(uid, functionResult);
    }

    public void setCachedSpatialObject(RtSpatialObject cachedSpatialObject) {
        this.cachedSpatialObject = cachedSpatialObject;
    }

    /**
     * If this sample is an actual sample and not a group this method returns a path in the image where the sample
     * is located. A sample should allways have a path even if it has not been previously drawn and stored in the
     * image. If this returns null it is a group.
     * @return The sample path or null if this is a group.
     */
    public SamplePath getSamplePath() {
        return null;
    }

    public abstract List<SamplePath.SelectionPath> getSelectionPaths();

    public abstract void setSelectionPath(int [][] selectionPath);

    public abstract List<RtPixel2D> getObjectPixels();

    public abstract float [][] getAverageProfiles();

    public abstract void setAverageProfiles(float[][] avreageProfiles);

    public abstract Shape getOrCreateGeneralPath();

    public void clearObjectCache() {
        cachedSpatialObject = null;
    }

    public void setTrackInformation(TrackInformation currentTrackInformation) {
        this.trackInformation = currentTrackInformation;
    }

    /**
     * If this is a platform sample it should have track data
     * @return The track information or null if not defined
     */
    public TrackInformation getTrackInformation() {
        return trackInformation;
    }

    public RtSpatialObject getCachedSpatialObject() {
        return cachedSpatialObject;
    }

    public void setParent(BasicSample parent) {
        this.parent = parent;
    }

    @Override
    public BasicSample getParent() {
        return parent;
    }

    /**
     * Sets the parent link before adding, so the child is never listed under this node without
     * pointing back to it.
     */
    @Override
    public final BasicSample addChild(BasicSample baseSample) {
        baseSample.setParent(this);
        childList.add(baseSample);
        // The counter only grows, so indexes stay unique among this node's children even after
        // removals; removing a child does not reset it.
        baseSample.index = childIndex++;
        return baseSample;
    }

    /**
     * Inserting at a position still takes the next counter value, so getIndex() can differ from
     * list order.
     */
    public final BasicSample addChild(int position, BasicSample baseSample) {
        baseSample.setParent(this);
        childList.add(position, baseSample);
        baseSample.index = childIndex++;
        return baseSample;
    }

    public BasicSample getChild(int position) {
        return childList.get(position);
    }

    @Override
    public int getChildIndex(BasicSample baseSample) {
        return childList.indexOf(baseSample);
    }

    @Override
    public int getChildCount() {
        return childList.size();
    }

    @Override
    public List<BasicSample> getChildList() {
        return childList;
    }

    /**
     * The removed node keeps its parent reference; only the list entry goes away.
     */
    @Override
    public void removeChild(BasicSample node) {
        childList.remove(node);
    }

    public boolean hasSample(BasicSample sample) {
        return childList.contains(sample);
    }

    /**
     * Band count is taken from the first average profile; an empty profile array throws here.
     */
    public RtFrame createRtFrameFromProfile() {
        return createRtFrameFromProfile(BandNames.fromIndex(getAverageProfiles()[0].length));
    }

    public RtFrame createRtFrameFromProfile(BandNames bandNames) {
        float[][] averageProfiles = getAverageProfiles();
        RtFrame frame = new RtFrame(new BandCount(averageProfiles[0].length), new PixelWidth(1), bandNames, 1);
        // Only the first profile row is copied into the one-pixel-wide frame; other rows are
        // ignored.
        for (int i = 0; i < averageProfiles[0].length; i++) {
            frame.setFrameValue(i, 0, averageProfiles[0][i]);
        }
        return frame;
    }

    public boolean isRoot() {return false;}

    /**
     * Depth-first, parent before children.
     */
    public void forEverySample(SampleCallback sampleCallback) {
        sampleCallback.withSample(this);
        getChildList().forEach(sub -> sub.forEverySample(sampleCallback));
    }

    /**
     * This returns the segmentation id that created this sample.
     * If the id is the same for two samples they were calculated by the same port nodes using the same parameters and
     * may be be compared.
     *
     * @return The segmentation id hash string.
     */
    @Override
    public String getSegmentationHashId() {
        return "";
    }

    public Measurement measurement() {return null;}

    public BasicSample getRoot() {
        // Walks parent links until a node reports isRoot(); a chain that ends in null without a
        // root throws NullPointerException.
        BasicSample sample = this;
        while (!sample.isRoot()) {
            sample = sample.getParent();
        }
        return sample;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getIndex() {
        return index;
    }

    /**
     * Counts the steps up to the root, so a root is level 0 and its direct children level 1; a
     * detached chain stops at null instead of throwing.
     */
    @Override
    public int getSegmentationLevel() {
        int i = 0;
        BasicSample baseSample = this;
        while (baseSample != null && !baseSample.isRoot()) {
            i++;
            baseSample = baseSample.getParent();
        }
        return i;
    }

    /**
     * This method returns the index of this sample among samples with the same segmentation id,
     * counting the children of the parent's preceding siblings and this sample's preceding siblings.
     */
    public int getIndex(String segmentationHashId) {
        int iFrom = 0;
        BasicSample parent = getParent();
        if (parent != null) {
            BasicSample grandParent = parent.getParent();
            if (grandParent != null) {
                // For example, with two earlier siblings of the parent holding 3 and 2 matching
                // children, and 1 matching earlier sibling of this sample, the result is 6.
                for (BasicSample cp : grandParent.getChildList()) {
                    if (cp == parent) {
                        break;
                    }
                    for (BasicSample c : cp.getChildList()) {
                        String childSegmentationHashId = c.getSegmentationHashId();
                        if (segmentationHashId.equals(childSegmentationHashId)) {
                            iFrom++;
                        }
                    }
                }
            }
            for (BasicSample cs : parent.getChildList()) {
                // Compared by identity, so an equal but distinct sample does not stop the scan.
                if (cs == this) {
                    break;
                }
                String findId = cs.getSegmentationHashId();
                if (segmentationHashId.equals(findId)) {
                    iFrom++;
                }
            }
        }
        return iFrom;
    }

    public interface SampleCallback {
        void withSample(BasicSample sample);
    }
}
