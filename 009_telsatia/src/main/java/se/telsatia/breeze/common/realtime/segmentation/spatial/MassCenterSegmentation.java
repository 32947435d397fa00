/*
 * Declares a spatial segmentation function and its nested Info, which carries the catalog metadata
 * (icon key, names, description, help key, Spatial group) and serves as the factory for the
 * function. The constructor receives that Info, passes it to the base class, and then registers
 * two numeric parameters and one output.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;

public class MassCenterSegmentation extends AbstractSegmentation
{
    public static class Info extends AbstractSegmentationInfo
    {
        @Override public String getImageIcon()
        {
            return "masscenter";
        }

        /**
         * Each call builds a new function instance and hands it this Info, linking the function
         * back to its metadata.
         */
        @Override public AbstractBreezeFunction createFunction()
        {
            return new MassCenterSegmentation(this);
        }

        /**
         * Returns the class-style identifier, which differs from the display name given by
         * getName.
         */
        @Override public String toString()
        {
            return "MassCenterSegmentation";
        }

        @Override public String getName()
        {
            return "Mass center";
        }

        @Override public String getShortDescription()
        {
            return "Mass center";
        }

        @Override public String getDescription()
        {
            return "Segment rectangle from object mass center";
        }

        @Override public String getHelp()
        {
            return "mass-center-segmentation";
        }

        @Override public AbstractCardInfo.GroupType getGroup()
        {
            return AbstractCardInfo.GroupType.Spatial;
        }

    }

    public MassCenterSegmentation(AbstractSegmentationInfo info)
    {
        super(info);
        // Registration happens after super(info) so the base class is set up first; width and
        // height each default to 5.0.
        addParameter(new NumberParameter("width", "Width", 5.0, ""));
        addParameter(new NumberParameter("height", "Height", 5.0, ""));
        addOutput("value");
    }
}
