/*
 * Base for advanced plot settings frames. It keeps a PlotInit for subclasses, drops it on cleanup,
 * and only sizes itself with pack when UpdateHelper reports that the Evince product is running.
 */
package se.telsatia.map.plot.axisplot.settings;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.plot.PlotInit;

abstract public class AbstractAdvanceSettings extends AbstractAdvancedFrame {
    
    protected PlotInit plotInit;
    
    public AbstractAdvanceSettings(String title, AbstractSettingsBox box, PlotInit init) {
        super(title, box);
        plotInit = init;
    }
    
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // Cleared after the parent's cleanup, so it is null from then on.
        plotInit = null;
    }
    
    @Override
    public void pack() {
        // Only packs when running the Evince product.
        if (UpdateHelper.Product.isRunningProductEvince()) {
            super.pack();
        }
    }

}
