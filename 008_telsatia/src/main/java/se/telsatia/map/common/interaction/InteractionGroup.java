package se.telsatia.map.common.interaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * Groups interactions between the same QuadTrees so that they are applied
 * together, i.e. they are in the same group.
 */
public class InteractionGroup extends DataTreeClass {

    /**
     * Group ID for the base group.
     */
    public static final int BASEGROUP = 0;

    private InteractionArray observationInteractionArray = null;
    private InteractionArray variableInteractionArray = null;
    private InteractionArray componentInteractionArray = null;
    private InteractionArray statisticInteractionArray = null;
    private InteractionArray referenceInteractionArray = null;

    private final int groupID;

    public InteractionGroup(int groupID) {
        super("Interaction Group");
        this.groupID = groupID;
    }

    public int getGroupID() {
        return groupID;
    }

    /**
     * Assigns all InteractionArray of this group the same root.
     *
     * @param dti The new root.
     */
    public void setInteractionRoot(DataTreeInterface dti) {
        // Clears each existing array's selection as well as giving it the new root; missing arrays
        // stay missing.
        for (InteractionArray array : getArrays()) {
            if (array != null) {
                array.reset(dti);
            }

        }
    }

    /**
     * Arrays are checked in the fixed order observation, variable, component, statistic,
     * reference; null when none has a root.
     */
    public DataTreeInterface getFirstInteractionRoot() {
        for (InteractionArray array : getArrays()) {
            if (array != null && array.getRoot() != null) {
                return array.getRoot();
            }

        }
        return null;
    }

    /**
     * Drops all arrays, so the next getInteractionArray call with a size builds fresh ones.
     */
    public void clearInteractionArrays() {
        observationInteractionArray = null;
        variableInteractionArray = null;
        componentInteractionArray = null;
        statisticInteractionArray = null;
        referenceInteractionArray = null;
    }

    /**
     * If no InteractionArray with the specified tag and size exists, a new
     * InteractionArray is created, otherwise the existing one is reset.
     *
     * @param dti       The root for the InteractionArray
     * @param matrixTag The tag that corresponds to the observation (1), variable (2),
     *                  statistic (4), component (8) or reference (64) QuadTree
     * @param size      If no InteractionArray with the same tag and size was found
     *                  this is the size of the new InteractionArray
     * @return An InteractionArray with the correct tag and root, or null for an
     *         unknown tag.
     *
     */
    public InteractionArray getInteractionArray(DataTreeInterface dti, int matrixTag, int size) {

        // Each tag owns one slot: a size change replaces the array, which discards its selection,
        // and the same size resets it in place so callers holding it see the cleared state.
        if (matrixTag == 1) {
            if (observationInteractionArray == null || observationInteractionArray.size() != size) {
                observationInteractionArray = new InteractionArray(dti, matrixTag, size);
            } else {
                observationInteractionArray.reset(dti);
            }
            return observationInteractionArray;
        } else if (matrixTag == 2) {
            if (variableInteractionArray == null || variableInteractionArray.size() != size) {
                variableInteractionArray = new InteractionArray(dti, matrixTag, size);
            } else {
                variableInteractionArray.reset(dti);
            }
            return variableInteractionArray;
        } else if (matrixTag == 8) {
            if (componentInteractionArray == null || componentInteractionArray.size() != size) {
                componentInteractionArray = new InteractionArray(dti, matrixTag, size);
            } else {
                componentInteractionArray.reset(dti);
            }
            return componentInteractionArray;
        } else if (matrixTag == 4) {
            if (statisticInteractionArray == null || statisticInteractionArray.size() != size) {
                statisticInteractionArray = new InteractionArray(dti, matrixTag, size);
            } else {
                statisticInteractionArray.reset(dti);
            }
            return statisticInteractionArray;
        } else if (matrixTag == 64) {
            if (referenceInteractionArray == null || referenceInteractionArray.size() != size) {
                referenceInteractionArray = new InteractionArray(dti, matrixTag, size);
            } else {
                referenceInteractionArray.reset(dti);
            }
            return referenceInteractionArray;
        }
        return null;
    }

    /**
     * Lookup only: never creates or resets, and returns null for an unknown tag or an empty slot.
     */
    public InteractionArray getInteractionArray(int matrixTag) {
        if (matrixTag == 1) {
            return observationInteractionArray;
        }
        if (matrixTag == 2) {
            return variableInteractionArray;
        }
        if (matrixTag == 8) {
            return componentInteractionArray;
        }
        if (matrixTag == 4) {
            return statisticInteractionArray;
        }
        if (matrixTag == 64) {
            return referenceInteractionArray;
        }
        return null;
    }

    @Override
    public byte getNodeType() {
        return 0;
    }

    @Override
    public byte getTreeType() {
        return 0;
    }

    @Override
    protected void SavePropertyLocal(RandomOutputStream writer) throws IOException {
        // No properties to save
    }

    /**
     * Arrays.asList accepts the null slots, so callers must skip nulls; the list is a snapshot of
     * the fields at the time of the call.
     */
    private List<InteractionArray> getArrays() {
        return Arrays.asList(
                observationInteractionArray,
                variableInteractionArray,
                componentInteractionArray,
                statisticInteractionArray,
                referenceInteractionArray);
    }
}
