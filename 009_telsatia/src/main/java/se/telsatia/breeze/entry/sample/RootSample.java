/*
 * The top sample of a measurement's tree, with index string "1" and isRoot true. It holds its
 * measurement only after setParentMeasurement; until then measurement() returns null. Lookups walk
 * the child lists, either collecting every sample at one depth, optionally filtered by
 * segmentation hash id, or every descendant whose hash id equals a uid. writeXml nests the
 * inherited output under a "samples" element.
 */
package se.telsatia.breeze.entry.sample;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialRectangleObject;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.hardware.camera.spectra.Spectra;

public class RootSample extends Sample {
    private Measurement measurement;

    public RootSample(Workflow workflow, Node node) {
        super(workflow, node, null);
    }

    public RootSample() {
    }

    public RootSample(Spectra.FloatSpectra spectra) {
        super(spectra);
    }

    public RootSample(RawFile rf) {
        // The selection path is a rectangle built from 0, 0, the raw file's pixel width and its
        // frame count.
        var path = new SpatialRectangleObject(0, 0, rf.header().pixelWidth().value, rf.header().frameCount().value);
        setSelectionPath(path.getPath());
    }

    public SampleSegmentationColumn getSamples(SegmentationIdentifier name) {
        // Level 0 means the root itself, level 1 its direct children and level 2 its
        // grandchildren.
        if (name.Level == 0) {
            return new SampleSegmentationColumn(List.of(this));
        } else {
            var list = new SampleSegmentationColumn();
            addSamplesAtDepth(list, getChildList(), 1, name);
            return list;
        }
    }

    private void addSamplesAtDepth(ArrayList<Sample> list, List<BasicSample> children, int depth,
            SegmentationIdentifier hashId) {
        // At the target depth the search stops descending. A null HashId takes every child at that
        // level; for example, Level 2 with a null HashId returns all grandchildren.
        if (depth == hashId.Level) {
            for (var c : children) {
                if (hashId.HashId != null) {
                    if (!hashId.HashId.equals(c.getSegmentationHashId())) {
                        continue;
                    }
                }
                // Every child at the matched depth must be a Sample, or this cast throws
                // ClassCastException.
                list.add((Sample) c);
            }
        } else {
            for (var c : children) {
                // Branches that end before reaching the target level add nothing.
                addSamplesAtDepth(list, c.getChildList(), depth + 1, hashId);
            }
        }
    }

    public SampleSegmentationColumn getSamples(String uid) {
        var list = new SampleSegmentationColumn();
        addSamplesWithUid(list, getChildList(), uid);
        return list;
    }

    /**
     * Searches depth-first at every depth and keeps descending after a match, so nested matches
     * are also added in pre-order; the root itself is never checked.
     */
    private void addSamplesWithUid(ArrayList<Sample> list, List<BasicSample> children, String uid) {
        for (var c : children) {
            // A null uid makes this throw, while a child with a null hash id simply does not
            // match.
            if (uid.equals(c.getSegmentationHashId())) {
                list.add((Sample) c);
            }
            addSamplesWithUid(list, c.getChildList(), uid);
        }
    }

    @Override
    public void writeXml(Element root, Workflow workflow) {
        var samples = XmlParserHelper.addElement(root, "samples");
        super.writeXml(samples, workflow);
    }

    @Override
    public String getIndexString() {
        return "1";
    }

    @Override
    public Measurement measurement() {
        return measurement;
    }

    public void setParentMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public boolean isRoot() {
        return true;
    }
}
