/*
 * Unit tests for depth-interval segmentation cover four behaviours: parsing the interval rule
 * text, the default rule, merging samples into fixed-size depth intervals, and merging
 * dominant-mineral descriptors. The two createSample helpers build RootSample objects by hand.
 * They store one FunctionResult per descriptor node uid, so each test can compare merged output
 * against known numbers. The first helper relies on the node's default port holding its four
 * descriptor children in the order the test adds them.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.DepthDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DominantMineralDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class DepthIntervalSegmentationTest {

  @Test
  public void getIntervals() {
    DepthIntervalSegmentation segmentation = new DepthIntervalSegmentation(new DepthIntervalSegmentation.Info());
    DepthIntervalSegmentation.DepthIntervalParameter interval = segmentation.getDepthInterval();
    // Each ';'-separated rule is 'start:size', so this text yields three rules: size 100 from
    // depth 0, size 150 from 1000 and size 100 from 2000.
    interval.setText("0:100;1000:150;2000:100");
    List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> intervals = interval.getIntervalRules();
    assertThat(intervals.size(), is(3));
    assertThat(intervals.get(0).startingFrom(), is(0.0));
    assertThat(intervals.get(0).magnitudePerInterval(), is(100.0));
    assertThat(intervals.get(1).startingFrom(), is(1000.0));
    assertThat(intervals.get(1).magnitudePerInterval(), is(150.0));
    assertThat(intervals.get(2).startingFrom(), is(2000.0));
    assertThat(intervals.get(2).magnitudePerInterval(), is(100.0));

  }

  @Test
  public void defaultIntervalIsOneSizeFromZero() {
    DepthIntervalSegmentation segmentation = new DepthIntervalSegmentation(new DepthIntervalSegmentation.Info());
    // The default text is a lone size, "10".
    List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> intervals = segmentation.getDepthInterval().getIntervalRules();
    // The expected result shows that a lone size becomes one rule that starts at depth 0.
    assertThat(intervals.size(), is(1));
    assertThat(intervals.get(0).startingFrom(), is(0.0));
    assertThat(intervals.get(0).magnitudePerInterval(), is(10.0));
  }

  @Test
  public void getMergedSamples() {
    DepthIntervalSegmentation segmentation = new DepthIntervalSegmentation(new DepthIntervalSegmentation.Info());
    DepthIntervalSegmentation.DepthIntervalParameter interval = segmentation.getDepthInterval();
    // This sets size 1 from depth 1 and size 2 from depth 8. With the end depth of 16 set below,
    // that gives 7 one-unit intervals (1 to 8) plus 4 two-unit intervals (8 to 16), the 11 checked
    // later.
    interval.setText("1:1;8:2");

    SegmentationNode node = (SegmentationNode) segmentation.createNode();
    WorkflowWithoutIO workflow = new WorkflowWithoutIO();
    workflow.getAnalyseTree().getRoot()
        .addChild(node);
    // Ports are rebuilt after the node joins the workflow's analysis tree and before
    // getDefaultPort is used to attach descriptors.
    node.recreateSegmentationPorts(workflow);


    // The three depth descriptors get indices 0, 1 and 2. assertValues reads them as start, end
    // and length, and createSample fills them in the same order.
    DepthDescriptor f1 = new DepthDescriptor(new DepthDescriptor.Info());
    DescriptorTreeNode fn1 = (DescriptorTreeNode) f1.createNode();
    fn1.setIndex(0);
    node.getDefaultPort().addChild(fn1);
    DepthDescriptor f2 = new DepthDescriptor(new DepthDescriptor.Info());
    DescriptorTreeNode fn2 = (DescriptorTreeNode) f2.createNode();
    fn2.setIndex(1);
    node.getDefaultPort().addChild(fn2);
    DepthDescriptor f3 = new DepthDescriptor(new DepthDescriptor.Info());
    DescriptorTreeNode fn3 = (DescriptorTreeNode) f3.createNode();
    fn3.setIndex(2);
    node.getDefaultPort().addChild(fn3);
    // The spatial descriptor is the fourth child, and its value is treated as area. The test
    // expects the merge to carry it into the interval that holds a source sample and to leave it 0
    // elsewhere.
    SpatialDescriptor f4 = new SpatialDescriptor(new SpatialDescriptor.Info());
    DescriptorTreeNode fn4 = (DescriptorTreeNode) f4.createNode();
    node.getDefaultPort().addChild(fn4);

    GroupWithoutIO group = new GroupWithoutIO(workflow);
    MeasurementWithoutIO measurement = new MeasurementWithoutIO(group);
    // The last expected interval, 14 to 16, ends at this depth.
    measurement.getProperties().setPropertyLocal("logging/endDepth", "16");
    measurement.setParent(group);

    // Intervals of length 1 from depth 1 and of length 2 from depth 8, up to the end depth 16.
    ArrayList<Sample> samples = new ArrayList<>();
    // The sample from 2 to 2.5 with area 0.5 lies inside interval 2 to 3. That interval is
    // expected to carry area 0.5 while keeping its own start, end and length of 2, 3 and 1.
    samples.add(createSample(node, measurement, 2, 2.5F, 0.5F));
    samples.add(createSample(node, measurement, 5, 6, 1));
    samples.add(createSample(node, measurement, 8, 10, 1));
    samples.add(createSample(node, measurement, 12, 14, 1));

    // The sample carries only its parent measurement and the node uid as segmentation hash id.
    // Even so, the lookup must return a segmentation equal to the one configured above.
    assertThat(DepthIntervalSegmentation.getSegmentation(samples.getFirst()), is(segmentation));
    ArrayList<Sample> samples1 = DepthIntervalSegmentation.mergeSamplesByIntervals(new SampleSegmentationColumn(samples));
    assertThat(samples1.size(), is(11));
    int i = 0;
    // Merged samples are checked in depth order. Intervals with no source sample get area 0, and
    // the length column is the interval's end minus start, not the source sample's.
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 1, 2, 1, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 2, 3, 1, 0.5f);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 3, 4, 1, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 4, 5, 1, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 5, 6, 1, 1);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 6, 7, 1, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 7, 8, 1, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 8, 10, 2, 1);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 10, 12, 2, 0);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 12, 14, 2, 1);
    assertValues(samples1.get(i++), fn1, fn2, fn3, fn4, 14, 16, 2, 0);
  }

  /**
   * Compares the four descriptor values of one merged sample using exact float equality, so every
   * expected number here is exactly representable.
   */
  private void assertValues(Sample sample, DescriptorTreeNode fn1, DescriptorTreeNode fn2, DescriptorTreeNode fn3, DescriptorTreeNode fn4, float start, float end, float length, float area) {
    assertThat(sample.getDescriptorValue(fn1), is(start));
    assertThat(sample.getDescriptorValue(fn2), is(end));
    assertThat(sample.getDescriptorValue(fn3), is(length));
    assertThat(sample.getDescriptorValue(fn4), is(area));
  }


  /**
   * Builds a root sample under the given measurement. Its four default-port descriptors, matched
   * to children by position 0 to 3, hold start, end, end minus start and area. It also writes
   * start and end as formatted text attributes and sets a fixed average profile.
   */
  private static Sample createSample(
      SegmentationNode node, MeasurementWithoutIO measurement, float start, float end, float area) {
    RootSample sample = new RootSample();
    sample.setParentMeasurement(measurement);

    sample.setSegmentationHashId(node.getUid());
    sample.getSamplePath().setAverageProfile(new float[]{0, 1, 2, 3, 4, 5});
    SegmentationPort port = node.getDefaultPort();
    DescriptorTreeNode d1 = (DescriptorTreeNode) port.getChild(0);
    sample.getDescriptorHolder()
        .putFunctionResult(d1.getUid(), new FunctionResult(d1, start));
    DescriptorTreeNode d2 = (DescriptorTreeNode) port.getChild(1);
    sample.getDescriptorHolder()
        .putFunctionResult(d2.getUid(), new FunctionResult(d2, end));
    DescriptorTreeNode d3 = (DescriptorTreeNode) port.getChild(2);
    sample.getDescriptorHolder()
        .putFunctionResult(d3.getUid(), new FunctionResult(d3, end - start));
    DescriptorTreeNode d4 = (DescriptorTreeNode) port.getChild(3);
    sample.getDescriptorHolder()
        .putFunctionResult(d4.getUid(), new FunctionResult(d4, area));
    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("start", RtDataFormat.toString(start));
    attributes.put("end", RtDataFormat.toString(end));
    sample.setAttributes(attributes);
    return sample;
  }

  /**
   * The dominant minerals are listed as one descriptor for each component mixture+sample.
   */
  @Test
  public void mergeDominantMineralSamples() {
    // s1 has USGS value 2 and length 10, while s2 has USGS value 4 and length 100.
    var s1 = createSample(2F,
        new float[][]{
            {1, 0.5f}, {2, 0.25f}, {3, 0.25f}
        }, 10f);
    var s2 = createSample(4F,
        new float[][]{
            {3, 0.5f}, {4, 0.4f}, {2, 0.1f}
        }, 100f);
    // s1 is passed as the first argument and both samples as the list; the assertions read the
    // first sample of the result.
    Sample sample = DepthIntervalSegmentation.mergeList(s1, new ArrayList<>(Arrays.asList(s1, s2)), new ArrayList<>()).getFirst();
    // Every expected value equals s2's own, the sample with length 100 against s1's 10.
    assertThat(sample.getFunctionResult("id0").value, is(4.0F));
    // The mineral with most area.
    assertThat(sample.getFunctionResult("id1").value, is(3.0F));
    // Uids run on across rows, so id1 and id2 hold the first pair, id3 and id4 the second, and id5
    // and id6 the third.
    assertThat(sample.getFunctionResult("id2").value, is(0.5F));
    assertThat(sample.getFunctionResult("id3").value, is(4.0F));
    assertThat(sample.getFunctionResult("id4").value, is(0.4F));
    assertThat(sample.getFunctionResult("id5").value, is(2.0F));
    assertThat(sample.getFunctionResult("id6").value, is(0.1F));
  }

  /**
   * Builds a depth interval from a sample with a UsgsDescriptor under uid id0 and one
   * DominantMineralDescriptor per value. The mineral descriptors are numbered id1 upward in row
   * order and indexed by their position within the row.
   */
  private static DepthInterval createSample(float usgs, float[][] values,
      float length) {
    RootSample sample = new RootSample();
    DescriptorTreeNode fn0 = (DescriptorTreeNode) new UsgsDescriptor(new UsgsDescriptor.Info()).createNode();
    fn0.setUid("id0");
    sample.getDescriptorHolder()
        .putFunctionResult(fn0.getUid(), new FunctionResult(fn0, usgs));

    int uid = 1;
    for (int i = 0; i < values.length; i++) {
      for (int ii = 0; ii < values[i].length; ii++, uid++) {
        DescriptorTreeNode fn = (DescriptorTreeNode) new DominantMineralDescriptor(
            new DominantMineralDescriptor.Info()).createNode();
        fn.setUid("id"+uid);
        fn.setIndex(ii);
        sample.getDescriptorHolder()
            .putFunctionResult(fn.getUid(), new FunctionResult(fn, values[i][ii]));
      }
    }

    // Attributes come from a DepthInterval spanning 0 to length, so the length given here is what
    // the merge sees for this sample.
    sample.setAttributes(new DepthInterval(0.0, length).getAttributes());
    sample.getSamplePath().setAverageProfile(new float[]{1f, 2f, 3f, 4f, 5f});
    return new DepthInterval(sample);
  }
}
