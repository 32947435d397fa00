package se.telsatia.map.common.interaction;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * The InteractionArray is used in the QuadTrees to store "selections" from a
 * certain position in the tree.
 *
 * This selection can be interpreted differently depending on the
 * InteractionGroup it is placed in and is also the property that separates
 * plots i.e. its data context.
 */
public class InteractionArray extends BooleanArray implements BasicTreeInterface {

    private DataTreeInterface root;
    private final int matrixTag;

    /**
     *
     * @param root     The DataTreeInterface that this InteractionArray is associated
     *                 with. Only plots from this subtree can use this
     *                 InteractionArray.
     * @param matrixTag  The tag of the tree this selection belongs to.
     * @param array    The boolean array representing selection.
     */
    public InteractionArray(DataTreeInterface root, int matrixTag, boolean[] array) {
        super(array);
        this.root = root;
        this.matrixTag = matrixTag;
    }

    /**
     * Creates an empty InteractionArray.
     *
     * @param root         The DataTreeInterface that this InteractionArray is associated
     *                     with. Only plots from this subtree can use this
     *                     InteractionArray.
     * @param matrixTag  The tag of the tree this selection belongs to.
     * @param size         The size of the boolean array that will represent the
     *                     selection.
     */
    public InteractionArray(DataTreeInterface root, int matrixTag, int size) {
        super(size);
        this.root = root;
        this.matrixTag = matrixTag;
    }

    /**
     * Sets which subtree's plots can use this InteractionArray.
     *
     * @param root The new root for this InteractionArray.
     * @return True if root was different than the old root, otherwise false.
     */
    public final boolean setInteractionRoot(DataTreeInterface root) {
        // Identity comparison, not equals: the root only counts as changed when a different tree
        // object is passed.
        if (this.root != root) {
            this.root = root;
            return true;
        }
        return false;
    }

    /**
     * Sets the root DataTreeInterface and resets the selection.
     *
     * @param root The new root for this InteractionArray.
     */
    public final void reset(DataTreeInterface root) {
        // Unlike setInteractionRoot, the selection is cleared even when the root is the same
        // object.
        this.root = root;
        reset();
    }

    @Override
    public InteractionArray cloneArray() {
        // The copy keeps the same root and tag and gets its own copy of the selection, so later
        // changes to the clone leave this array untouched.
        return new InteractionArray(root, matrixTag, array.clone());
    }

    /**
     * Returns the indices of the selected positions in ascending order, e.g. {false, true, false,
     * true} gives {1, 3}.
     */
    public int[] createReferenceArray() {
        // Sized from getSetCount(), so every set position must be counted there or the writes
        // below overrun or leave zeros at the end.
        int[] ids = new int[getSetCount()];
        int ii = 0;

        for (int i = 0; i < this.array.length; i++) {
            if (array[i]) {
                ids[ii++] = i;
            }
        }
        return ids;
    }

    /**
     * The tag of the tree (observation, variable, component, statistic or
     * reference) this InteractionArray is associated with.
     *
     * @return The matrix tag.
     */
    public int getMatrixTag() {
        return this.matrixTag;
    }

    public DataTreeInterface getRoot() {
        return root;
    }

    /**
     * Checks if the specified DataTreeInterface is a child to the root DataTreeInterface or
     * is the root itself.
     *
     * @param dti The DataTreeInterface that is checked if it can use this InteractionArray.
     * @return True if dti is in the root's subtree or no root is set.
     */
    public boolean hasRootParent(DataTreeInterface dti) {
        // With no root set, every tree may use this selection.
        if (root != null) {
            // Walks up from dti through getTreeParent() until it meets the root or runs past the
            // top; dti itself must not be null here.
            do {
                if (dti == root) {
                    return true;
                } else {
                    dti = dti.getTreeParent();
                }
            } while (dti != null);
            return false;
        }
        return true;
    }
}
