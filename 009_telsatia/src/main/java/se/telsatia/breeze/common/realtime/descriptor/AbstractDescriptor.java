/*
 * Base for descriptor functions, whose perform returns a float array for a spatial object given
 * progress, a child node, a descriptor, and frames with references. perform throws unless a
 * subclass overrides it. Child descriptors are not treated as input unless a subclass says so. The
 * shape type is fixed to the inherited value.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public abstract class AbstractDescriptor extends AbstractBreezeFunction {
  public AbstractDescriptor(AbstractBreezeFunctionInfo functionInfo) {
    super(functionInfo);
  }

  public float[] perform(
          BreezeProgress breezeProgress
          , FunctionTreeNode childNode
          , DescriptorInterface descriptor
          , RtFramesAndRefs rtFramesAndRefs
          , RtSpatialObject spatialObject) {
    throw new RuntimeException("Not implemented");
  }

  public boolean childDescriptorsAreInput() {
    return false;
  }

  @Override
  public final String getShapeType() {
    return super.getShapeType();
  }
}
