package se.telsatia.map.common.interaction;

/**
 * An extension of the InteractionInterface with the ability to group
 * interactions.
 */
public interface InteractionGroupInterface extends InteractionInterface {

    /**
     * Performs this plot's interaction in a selection.
     *
     * @param selection A InteractionArray with a selection in a QuadTree
     */
    public abstract void doInteractionGroup(InteractionArray selection);

    /**
     * The group whose shared selection this plot takes part in.
     */
    public abstract int getGroupID();

}
