package se.telsatia.map.common.swing.scrollabledesktop;

/**
 * For components linked to one internal frame, so that frame can be read or replaced.
 */
public interface FrameAccessorInterface {

    /**
     * Gets the associated frame.
     *
     * @return the associated frame
     */
    BaseInternalFrame getAssociatedFrame();

    /**
     * Sets the associated frame.
     *
     * @param frame the new associated frame
     */
    void setAssociatedFrame(BaseInternalFrame frame);


}
