/*
 * Declares a spatial segmentation function with two numeric parameters, width and height, and one
 * output named value. The constructor registers these, so every instance that Info.createFunction
 * builds starts with the same defaults. The nested Info supplies the name, description, help key,
 * icon and Spatial group used to list and create the function.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;

public class MassCenterSegmentation extends AbstractSegmentation {

  public static class Info extends AbstractSegmentationInfo {

    @Override
    public String getImageIcon() {
      return "masscenter";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      // Passes this Info to the constructor, which forwards it to the superclass, so the new
      // function keeps a link to the metadata that created it.
      return new MassCenterSegmentation(this);
    }

    @Override
    public String toString() {
      return "MassCenterSegmentation";
    }

    @Override
    public String getName() {
      return "Mass center";
    }

    @Override
    public String getShortDescription() {
      return "Mass center";
    }

    @Override
    public String getDescription() {
      return "Segment rectangle from object mass center";
    }

    @Override
    public String getHelp() {
      return "mass-center";
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Spatial;
    }
  }

  public MassCenterSegmentation(AbstractSegmentationInfo info) {
    super(info);
    // Both dimensions default to 5 and are given no bounds here, unlike the slider parameters in
    // the ONNX segmentation, which take a MinMax range.
    addParameter(new NumberParameter("width", "Width", 5d, ""));
    addParameter(new NumberParameter("height", "Height", 5d, ""));
    addOutput("value");
  }
}
