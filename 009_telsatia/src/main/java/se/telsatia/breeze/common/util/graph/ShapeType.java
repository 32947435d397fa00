/*
 * Holds string keys that name shape kinds in the graph code; interface fields are implicitly
 * public static final, so callers read them as constants.
 */
package se.telsatia.breeze.common.util.graph;

public interface ShapeType
{
    String SHAPE_CLASS = "class";
    String SHAPE_MODEL = "model";
    String SHAPE_CATCLASS = "catclass";
    String SHAPE_DECISION = "decision";
    String SHAPE_EVALUATE = "evaluate";
    String SHAPE_SEGMENTATE = "segmentate";
    String SHAPE_SEGMENTATE_BG = "segmentate_bg";
    String SHAPE_SEGMENTATE_PORT = "segmentate_port";
    String SHAPE_DESCRIPTOR = "descriptor";
    String SHAPE_DESCRIPTOR_SPATIAL = "descriptor_spatial";
    String SHAPE_DESCRIPTOR_ADDITIONAL = "descriptor_additional";
    String SHAPE_ACTION = "action";
    String SHAPE_TRANSFORMATION = "transformation";
    /**
     * The function-tree shape uses the key "swimlane", not its constant's name.
     */
    String SHAPE_FUNCTIONTREE = "swimlane";
    String SHAPE_ROOT = "root";
    String SHAPE_ADD = "add";
}
