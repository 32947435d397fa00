package se.telsatia.breeze.frontend.common.swing.table;

/**
 * Something that belongs to one segmentation: the level in the analysis tree and the id of the
 * segmentation node at that level.
 */
public interface ISegmentationLevelHashId {
    /**
     * The id of the segmentation node at the level given by getSegmentationLevel.
     */
    String getSegmentationHashId();

    /**
     * The depth of that node in the analysis tree.
     */
    int getSegmentationLevel();
}
