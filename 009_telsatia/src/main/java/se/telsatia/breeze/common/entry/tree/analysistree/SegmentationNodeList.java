/*
 * Holds the segmentation nodes found at one 1-based level and offers lookup by uid, filtering, the
 * manual segmentations, their descriptor nodes and a joined display string. SegmentationSamples
 * groups, by measurement, the samples whose segmentation hash id equals a node's uid.
 * SegmentationOverlap rasterizes those samples into masks for each measurement and counts the
 * pixels of the first mask that the second mask also covers.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailImage;

public class SegmentationNodeList extends ArrayList<SegmentationNode>{

	private final int segmentationLevel;
	
	public SegmentationNodeList(int level) {
		segmentationLevel = level;
	}
	
	public int getSegmentationLevel() {
		return segmentationLevel;
	}
	
	@Override
	public SegmentationNode getFirst() {
		if(isEmpty())
			return null;
		return get(0);
	}
	
	/**
	 * Returns the first node whose uid matches, or null if none does.
	 */
	public SegmentationNode getSegmentation(String uid) {
		for(SegmentationNode segNode : this) {
			if(segNode.getUid().equals(uid)) {
				return segNode;
			}
		}
		return null;
	}
	
	public SegmentationNodeList filter(String uid) {
		// A null uid returns this same list rather than a copy, so changes to the result change
		// this list.
		if(uid != null) {
			SegmentationNodeList ret = new SegmentationNodeList(segmentationLevel);
			for(SegmentationNode segNode : this) {
				if(segNode.getUid().equals(uid)) {
					ret.add(segNode);
				}
			}
			return ret;
		}
		return this;
	}

	public List<SegmentationNode> getManualSegmentations() {
        List<SegmentationNode> manualNodes = new ArrayList<>();
        for(SegmentationNode node : this) {
            if(node.getFunction() instanceof ManualSegmentation) {
                manualNodes.add(node);
            }
        }
        return manualNodes;
    }

	public List<DescriptorTreeNode> getNodes(Workflow workflow, boolean onlyEnabledNodes) {
		List<DescriptorTreeNode> l = new ArrayList<> ();
		for(SegmentationNode segNode : this) {
			l.addAll(segNode.getDescriptorNodes(onlyEnabledNodes));
		}
		return l;
	}

	@Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(SegmentationNode node : this) {
            String str = node.getAliasOrNodeString();
            if(sb.length() > 0) {
                if(sb.toString().equals(str)) {
                    continue;
                }
                sb.append("/");
            }
            sb.append(str);
        }
        return sb.toString();
    }

	static public class SegmentationSamples {

		private final SegmentationNode node;
		private int number = 0;
		private final HashMap<Measurement, List<Sample>> hashMap = new HashMap<>();
		private final List<SegmentationOverlap> overlaps = new ArrayList<>();

		/**
		 * Only samples whose segmentation hash id equals the node's uid are kept, and number
		 * counts them.
		 */
		public SegmentationSamples(SegmentationNode node, List<Sample> samples) {
			this.node = node;
			for(Sample sample : samples) {
				if(node.getUid().equals(sample.getSegmentationHashId())) {
					Measurement meas = sample.measurement();
					List<Sample> measSamples = hashMap.get(meas);
					if(measSamples == null) {
						hashMap.put(meas, measSamples = new ArrayList<>());
					}
					measSamples.add(sample);
					++number;
				}
			}
		}

		public SegmentationNode getNode() {
			return node;
		}

		public int getNumber() {
			return number;
		}

		public void addOverlap(SegmentationSamples intersecting) {
			// The overlap is computed in full at this point, from the samples grouped at
			// construction.
			overlaps.add(new SegmentationOverlap(this, intersecting));
		}

		public List<SegmentationOverlap> getOverlaps() {
			return overlaps;
		}

	}

	static public class SegmentationOverlap {

		private int count = 0;
		private int overlapCount = 0;

		public SegmentationOverlap(SegmentationSamples seg1, SegmentationSamples seg2) {
			// Only measurements of seg1 are visited, so samples of seg2 on other measurements do
			// not count. count is the number of nonzero pixels in seg1's band-0 mask; overlapCount
			// is how many of those are also nonzero in seg2's mask.
			for(Map.Entry<Measurement, List<Sample>> entry : seg1.hashMap.entrySet()) {
				Measurement meas = entry.getKey();
				List<Sample> samples1 = entry.getValue();
				List<Sample> samples2 = seg2.hashMap.get(meas);
				Rectangle bounds = meas.getBounds();
				BufferedImage image1 = ThumbnailImage.createImageMask(meas, samples1, bounds, Collections.singletonList(seg1.getNode()));
				SampleModel sm1 = image1.getSampleModel();
				DataBuffer db1 = image1.getRaster().getDataBuffer();
				if(samples2 != null) {
					BufferedImage image2 = ThumbnailImage.createImageMask(meas, samples2, bounds, Collections.singletonList(seg2.getNode()));
					SampleModel sm2 = image2.getSampleModel();
					DataBuffer db2 = image2.getRaster().getDataBuffer();
					for(int i = 0; i < bounds.height; ++i) {
						for(int j = 0; j < bounds.width; ++j) {
							if(sm1.getSample(j, i, 0, db1) != 0) {
								++count;
								if(sm2.getSample(j, i, 0, db2) != 0) {
									++overlapCount;
								}
							}
						}
					}
				}
				else {
					// With no seg2 samples for this measurement, only seg1's pixels are counted,
					// which lowers the overlap ratio.
					for(int i = 0; i < bounds.height; ++i) {
						for(int j = 0; j < bounds.width; ++j) {
							if(sm1.getSample(j, i, 0, db1) != 0) {
								++count;
							}
						}
					}
				}
			}
		}

		public double percent() {
			// Returns a fraction from 0 to 1, not a percentage: 50 overlapping out of 200 gives
			// 0.25. A count of 0 returns 0 instead of dividing by zero.
			if(count > 0)
				return overlapCount/(double)count;
			return 0;
		}

	}

}
