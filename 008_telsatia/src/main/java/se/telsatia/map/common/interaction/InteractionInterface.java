package se.telsatia.map.common.interaction;

/**
 * The methods necessary to receive interaction from another plot.
 * Each plot that communicates with another plot implements this
 * interface or its extension {@link InteractionGroupInterface}.
 */
public interface InteractionInterface {

    /**
     * Interaction modes: none, selection only, or showing only the selected data.
     */
    public static final byte I_NONE = 0;
    public static final byte I_SELECTION = 1;
    public static final byte I_VISIBLE = 2;

    /**
     * Performs this plot's interaction with another plot.
     *
     * @param imi The InteractionInterface this plot interacts with.
     * @return True if a change occurred, otherwise false.
     */
    public abstract boolean doInteraction(InteractionInterface imi);

    /**
     * May perform one of this plot's types of interaction in the specified
     * pixelcoordinates.
     *
     * @param imi     The InteractionInterface to interact with.
     * @param xpixel1 Left edge
     * @param ypixel1 Top edge
     * @param xpixel2 Right edge
     * @param ypixel2 Bottom edge
     */
    public void doQuickInteraction(InteractionInterface imi, int xpixel1, int ypixel1, int xpixel2, int ypixel2);

    /**
     * Called before a series of calls to
     * doInteraction(...)/doQuickInteraction(...). The latters may be called from
     * several threads at the same time.
     */
    public void prepareInteraction();

    /**
     * Called after a series of calls to
     * doInteraction(...)/doQuickInteraction(...)
     */
    public void finishInteraction();

    /**
     * Takes one of I_NONE, I_SELECTION or I_VISIBLE.
     */
    public void setInteractionFlag(byte flag);
}
