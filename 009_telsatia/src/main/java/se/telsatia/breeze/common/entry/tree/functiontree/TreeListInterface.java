/*
 * Lets a holder of function tree nodes return the node matching a uid.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

public interface TreeListInterface {

    FunctionTreeNodeWithId getTreeNodeById(String uid);
}
