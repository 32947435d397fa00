package se.telsatia.breeze.common.hardware;

import javax.swing.ImageIcon;

import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

/**
 * A hardware device that Breeze can connect to, query and disconnect from.
 */
public interface Hardware {
    /**
     * Default display name for the hardware is its toString() value.
     */
    public default String getDisplayName() {
        // If toString is not overridden, this shows the default Object text, so implementations
        // usually override one of the two.
        return this.toString();
    }

    //////////////////////////////////////
    // Connect / disconnect to hardware //
    //////////////////////////////////////

    /**
     * This method contains all code that is needed to connect to the hardware.
     * -- When this method exits, it is assumed that the hardware is successfully connected!
     * @param progress This parameter is optional. If the connection can take a long time to establish, then the
     *                 setProgress(int) method may be used to update the progress information shown.
     * @param breezeInterface This parameter allows a connection to communicate with the higher level breeze application.
     */
    public void connect(BreezeProgress progress, BreezeInterface breezeInterface);

    /**
     * Here it is possible to run code in order to determine if the hardware is connected or not.
     * This will normally be a simple ping or basic communication request with the hardware device.
     * This code should be fast to execute!
     * @return True if communication with the hardware is established.
     */
    public boolean isConnected();

    /**
     * Ideally, this will shutdown communication with hardware and any supporting processes.
     * When this method exits, it is assumed that the hardware and tethered services are disconnected.
     * If the client wants to notify the user about it, then a progress viewer is available as parameter.
     */
    public void disconnect(BreezeProgressManager breezeProgressManager);

    /**
     * Icon for the hardware, or null if not used.
     * @return The hardware icon or null if not used!
     */
    public ImageIcon getIcon();

    /////////////////
    // Inner class //
    /////////////////

    public static class SettingsPanelCallbackAdapter implements SettingsPanelCallback {
        @Override
        public void reloadInformation() {}

        @Override
        public void clearReferenceCache() {}

        @Override
        public void setEnabled(boolean flag) {}

        @Override
        public void reloadSubsequentTabs() {}
    }

    public static interface SettingsPanelCallback {
        /**
         * In this method, each implementation should update whatever is displayed in the connected UI interface.
         * If information is added or removed, then the dropdown menu item may have to be redefined
         * in addition to recalculating/redefining anything else that may be based on the new information.
         */
        public void reloadInformation();

        /**
         * This notifies the clients that the selection of camera integration time or
         * camera surface size has changed, thus any buffered information previously
         * set for references should now be invalidated.
         */
        public void clearReferenceCache();

        /**
         * This method will be called to notify a client to enable or disable GUI
         * controls according to implementation specific desires.
         * @param flag True if the client should enable its GUI entities
         */
        public void setEnabled(boolean flag);

        /**
         * This method will be called to notify a client to update subsequent tabs.
         */
        public void reloadSubsequentTabs();
    }
}
