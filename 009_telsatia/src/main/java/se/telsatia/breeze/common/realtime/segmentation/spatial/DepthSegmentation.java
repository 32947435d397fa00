/*
 * Defines a depth-registration segmentation function. Its nested Info class supplies catalogue
 * data (icon key, names, description, help key, Geo license feature and Geo group) and builds the
 * function through createFunction. The constructor registers a label, three boolean inclusion
 * flags that default to true, a separator and a three-way merge option, then one output whose
 * display name is fixed.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.LabelParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SeparatorParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.map.register.RegInfo;

public class DepthSegmentation extends AbstractSegmentation{

  /**
   * Metadata and factory for this segmentation; createFunction hands this same Info instance to
   * the new DepthSegmentation constructor.
   */
  public static class Info extends AbstractSegmentationInfo {

    @Override
    public String getImageIcon() {
      return "depth";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new DepthSegmentation(this);
    }

    @Override
    public String toString() {
      return "DepthSegmentation";
    }

    @Override
    public String getName() {
      return "Depth registration";
    }

    @Override
    public String getShortDescription() {
      return "Depth registration";
    }

    @Override
    public String getDescription() {
      return "Core logging depth segmentation";
    }

    @Override
    public RegInfo.LicenseFeature getLicenseFeature() {
      return RegInfo.LicenseFeature.Geo;
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Geo;
    }

    @Override
    public String getHelp() {
      return "depth-registration-segmentation";
    }
  }

  /**
   * Parameters are added in a fixed order: the label heads the three flags, and the separator sits
   * between them and the merge option.
   */
  public DepthSegmentation(AbstractSegmentationInfo info) {
    super(info);
    addParameter(new LabelParameter("Include registered"));
    addParameter(new BooleanParameter("Core", true));
    addParameter(new BooleanParameter("Ruble", true));
    addParameter(new BooleanParameter("Loss", true));

    addParameter(new SeparatorParameter(""));
    addParameter(new MergeParameter());
    addOutput("value");
  }

  /**
   * Option parameter with key 'merge', label 'Merge' and default 'none'; its choices are none,
   * line, and all lines in box.
   */
  private class MergeParameter extends OptionParameter {

    public MergeParameter() {
      super("merge", "Merge", "none", "");
      add(new Option("none", "None"));
      add(new Option("line", "Line"));
      add(new Option("box", "All lines in box"));
    }
  }

  /**
   * The index is ignored, so every output, including the single 'value' output added in the
   * constructor, is shown as 'Depth reg.'.
   */
  @Override
  public String getOutputName(int index) {
    return "Depth reg.";
  }

}
