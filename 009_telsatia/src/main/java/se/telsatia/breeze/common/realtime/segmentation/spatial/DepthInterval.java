/*
 * Represents a depth range, either given directly or read from a sample's "start" and "end"
 * attributes. It tests another interval against this one by that interval's midpoint. setSampleRow
 * writes this range's bounds back onto every sample in the row.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.HashMap;

import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleRow;

public class DepthInterval {

  /**
   * The Sample constructor adds its sample to this row, while the numeric constructor leaves the
   * row empty.
   */
  private SampleRow sampleRow = new SampleRow();
  public final double start;
  public final double end;
  public final double length;

  public DepthInterval(Sample sample) {
    sampleRow.add(sample);
    HashMap<String, String> attributes = getNonEmptyAttributes(sample);
    // The bounds come from the nearest ancestor that has attributes, not always from the sample
    // itself.
    start = RtDataFormat.toNumber(attributes.get("start"));
    end = RtDataFormat.toNumber(attributes.get("end"));
    length = end - start;
  }

  // Walks up the sample parents until one has attributes; falls back to the given sample's own
  private HashMap<String, String> getNonEmptyAttributes(Sample sample) {
    Sample original = sample;
    do {
      HashMap<String, String> attr = sample.getAttributes();
      if (attr != null && !attr.isEmpty()) {
        return attr;
      }
      // The walk stops at the first parent that is not a Sample, including a null parent.
      if (sample.getParent() instanceof Sample) {
        sample = (Sample) sample.getParent();
      } else {
        break;
      }
    } while (true);
    // The original's attributes may be empty here; a null map is replaced by an empty one.
    HashMap<String, String> attr = original.getAttributes();
    return attr != null ? attr : new HashMap<>();
  }

  public DepthInterval(double start, double end) {
    this.start = start;
    this.end = end;
    this.length = end - start;
  }

  public SampleRow getSampleRow() {
    return sampleRow;
  }

  public void setSampleRow(SampleRow sampleRow) {
    this.sampleRow = sampleRow;
    for (Sample sample : sampleRow) {
      if (sample != null) {
        // Each sample gets its own new map from getAttributes, so no two samples share one map.
        sample.setAttributes(getAttributes());
      }
    }
  }

  public boolean contains(DepthInterval interval) {
    double depth = interval.middle();
    // The range is half-open. With 10–20, an interval of 14–16 (middle 15) is inside, but 19–21
    // (middle 20) is not.
    return depth >= start && depth < end;
  }

  public boolean precedes(DepthInterval interval) {
    // For a range of 10–20, the interval 19–21 has middle 20 ≥ 20, so this range precedes it.
    return interval.middle() >= end;
  }

  public double middle() {
    return start + length / 2;
  }

  public HashMap<String, String> getAttributes() {
    HashMap<String, String> attributes = new HashMap<>();
    // The keys match the ones the Sample constructor reads.
    attributes.put("start", RtDataFormat.toStringAll(start));
    attributes.put("end", RtDataFormat.toStringAll(end));
    return attributes;
  }

  @Override
  public String toString() {
    return DepthRegistrationPanel.format(start) + "-" + DepthRegistrationPanel.format(end);
  }
}
