/*
 * Provides the shared base for PLS prediction steps. It adds output "value" as output 0 and sends
 * optimisation and included-index queries to an optional module holder. While the holder is null,
 * optimize does nothing and getIncIdxArray returns null. Pixel prediction and the thumbnail
 * default to on, and subclasses can replace that with a parameter.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import se.telsatia.breeze.common.realtime.HolderCallbackInterface;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;

public abstract class PlsPredDescriptor extends AbstractModelDescriptor
        implements HolderCallbackInterface {

    private RtModuleHolder modelHolder;
    private final boolean calculatePixel = true;

    public PlsPredDescriptor(AbstractDescriptorInfo info) {
        super(info);

        addOutput("value");
    }

    @Override
    public boolean isCalculatePixel() {
        return calculatePixel;
    }

    /**
     * A thumbnail is shown for every output exactly when pixel prediction is on. Subclass
     * overrides of isCalculatePixel therefore control this method too.
     */
    @Override
    public boolean hasThumbnail(int output) {
        return isCalculatePixel();
    }

    @Override
    public void optimize(int[] optimizeIndices) {
        if (modelHolder != null) {
            modelHolder.optimize(optimizeIndices);
        }
    }


    @Override
    public int[] getIncIdxArray() {
        return modelHolder != null ? modelHolder.getIncIdxArray() : null;
    }

    /**
     * An empty marker interface; implementing it tags a descriptor as retrainable from the table.
     */
    public interface TableRetrainDescriptor {
    }
}
