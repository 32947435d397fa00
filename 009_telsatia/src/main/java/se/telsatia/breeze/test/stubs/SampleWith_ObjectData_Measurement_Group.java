/*
 * Root sample for tests that is wired into a new measurement and group as it is built, with a
 * rectangle as its cached spatial object.
 */
package se.telsatia.breeze.test.stubs;

import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialRectangleObject;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SampleWith_ObjectData_Measurement_Group extends RootSample {

  public SampleWith_ObjectData_Measurement_Group(int x, int y, int width, int height) {
    setCachedSpatialObject(new SpatialRectangleObject(x, y, width, height));
    Group group = new Group("uid", new Workflow("workflowuid", null));
    MeasurementWithoutIO measurement = new MeasurementWithoutIO(group);
    // Links this sample in as the root sample of the new measurement, whose group uses a plain
    // Group and a Workflow built with a null second argument.
    measurement.replaceRootSample(this);
  }

}
