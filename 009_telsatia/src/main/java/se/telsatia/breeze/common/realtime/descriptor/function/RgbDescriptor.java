/*
 * Maps three chosen properties onto the red, green and blue channels of a pseudo-colour thumbnail,
 * with a smoothing setting taken from the quantification smooth parameter. The nested Info
 * supplies the card's icon, labels, group and help key, and builds the descriptor. The constructor
 * registers the four parameters and a single "value" output. Callers read the three channel
 * analyses through getPropertyAnalyses and the smoothing through getSmooth, while the thumbnail
 * queries report an RGB thumbnail and no result value.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PropertyFactorParameter;
import se.telsatia.breeze.common.util.UniqueUID;

public class RgbDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor {

    /**
     * Each channel field is assigned inside the addParameter call in the constructor, so the field
     * and the registered parameter are the same object. The red, green, blue order here fixes the
     * order of the array from getPropertyAnalyses.
     */
    private PropertyFactorParameter redParameter;
    private PropertyFactorParameter greenParameter;
    private PropertyFactorParameter blueParameter;
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    /**
     * Both ids are drawn once per instance and stay fixed for the descriptor's lifetime;
     * getFactorUid hands back factorUid whatever index is asked for.
     */
    private final String analyseUid = UniqueUID.getUniqueId();
    private final String factorUid = UniqueUID.getUniqueId();


    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "combine_rgb";
        }

        @Override
        public RgbDescriptor createFunction() {
            return new RgbDescriptor(this);
        }

        @Override
        public String toString() {
            return "Rgb";
        }

        @Override
        public String getDescription() {
            return "Combine properties into pseudo rgb image";
        }

        @Override
        public String getShortDescription() {
            return "Combined RGB image";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Spatial;
        }

        @Override
        public String getHelp() {
            return "combine-rgb-image";
        }
    }

    public RgbDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(redParameter = new PropertyFactorParameter("idRed","Red"));
        addParameter(greenParameter = new PropertyFactorParameter("idGreen","Green"));
        addParameter(blueParameter = new PropertyFactorParameter("idBlue","Blue"));
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        addOutput("value");
    }


    /**
     * Each channel is resolved against the node this descriptor sits on at call time, so the array
     * is rebuilt on every call; element 0 is red, 1 green and 2 blue.
     */
    public PropertyFactorParameter.NodePropertyAnalyse[] getPropertyAnalyses() {
        return new PropertyFactorParameter.NodePropertyAnalyse[] {
                redParameter.getNodePropertyAnalyse(getNode()),
                greenParameter.getNodePropertyAnalyse(getNode()),
                blueParameter.getNodePropertyAnalyse(getNode())
        };
    }

    @Override
    public String getAnalyseUid() {
        return analyseUid;
    }

    @Override
    public String getFactorUid(int index) {
        return factorUid;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        return ThumbnailDescriptor.ThumbType.ThumbRgb;
    }

    @Override
    public boolean hasResult(int index) {
        // A thumbnail is offered for every index, but never a result value.
        return false;
    }

    @Override
    public String getStringValue(float value, int index, int digits) {
        return super.getStringValue(value, index, digits);
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        return "Pseudo RGB";
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

}
