/*
 * Descriptor that measures how much area a sample's child samples of one class cover. perform
 * reads the factor id, the class and a normalize flag from parameters 0 to 2. It sums the areas of
 * children whose value for that factor equals the class index. It returns either that sum as a
 * fraction of the parent's area or the sum scaled by resolution squared, and getUnit reports mm²
 * in the scaled case.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.List;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class AreaByClassDescriptor extends CountEntryByClassDescriptor implements ClassParameterDescriptorInterface {
  public static class Info extends AbstractDescriptorInfo {
    @Override
    public String getImageIcon() {
      return "area";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new AreaByClassDescriptor(this);
    }

    @Override
    public String toString() {
      return "AreaByClass";
    }

    @Override
    public String getDescription() {
      return "Area of subsamples by a given class";
    }

    @Override
    public String getShortDescription() {
      return "Area of subsamples";
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Spatial;
    }

    @Override
    public String getHelp() {
      return "area-of-subsamples-by-a-given-class";
    }
  }

  public AreaByClassDescriptor(AbstractBreezeFunctionInfo functionInfo) {
    super(functionInfo);
  }

  @Override
  public float[] perform(
          BreezeProgress breezeProgress
          , FunctionTreeNode childNode
          , DescriptorInterface descriptor
          , RtFramesAndRefs rtFramesAndRefs
          , RtSpatialObject spatialObject) {
    // The casts assume the descriptor is a BasicSample and that parameters 0, 1 and 2 are an
    // IDParameter, a ClassParameter and a BooleanParameter; any other setup throws
    // ClassCastException.
    BasicSample basicSample = (BasicSample) descriptor;
    String factorId = ((IDParameter)getParameterByIndex(0)).getId();
    ClassParameter classParameter = (ClassParameter)getParameterByIndex(1);
    BooleanParameter normalizeParameter = (BooleanParameter)getParameterByIndex(2);
    CatClass catClass = classParameter.getCatClass(childNode);
    List<BasicSample> childList = basicSample.getChildList();
    // No children, or no resolved class, gives a single 0 rather than an empty array.
    if (childList.isEmpty() || catClass == null) {
      return new float[] {0};
    }
    int classIdx = catClass.getValueIdx();
    float area = 0;
    for (BasicSample sample : childList) {
      // Compares each child's factor value with the class's value index; children of other classes
      // add nothing.
      if (getValue(sample, factorId) == classIdx) {
        area += (float)sample.getCachedSpatialObject().getArea();
      }
    }
    float descriptorValue;
    RtSpatialObject sourceSpatialObject = basicSample.getCachedSpatialObject();
    if (normalizeParameter.getValueBool()) {
      // Example: child areas 30 and 20 in a parent of area 200 give 50 / 200 = 0.25.
      descriptorValue = area / sourceSpatialObject.getArea();
    } else {
      float resolution = sourceSpatialObject.getResolution();
      // Example: a summed area of 50 with resolution 0.5 gives 50 × 0.5 × 0.5 = 12.5.
      descriptorValue = area * resolution * resolution;
    }
    return new float[] { descriptorValue };
  }

  @Override
  public String getUnit(FunctionTreeNode childNode, int index) {
    // Must agree with perform: the same parameter 2 that picks normalization also picks the unit,
    // with the inherited unit used for fractions.
    BooleanParameter normalizeParameter = (BooleanParameter)getParameterByIndex(2);
    if (!normalizeParameter.getValueBool()) {
      return " mm\u00b2";
    }
    return super.getUnit(childNode, index);
  }

  @Override
  protected String getNamePrefix() {
    return "Area";
  }
}
