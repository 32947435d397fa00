/*
 * Script node for a conditional that hands the branch body to ScriptNode and keeps the condition
 * and optional else branch in its own fields.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.common.polynom.PolyNode;

public class ConditionNode extends ScriptNode {

  private PolyNode node;

  private PolyNode elseNode;

  public ConditionNode( PolyNode condition, PolyNode node, PolyNode elseNode, int line, String text, PolyNode next ) {
    super( node, line, text, next );
    this.node = condition;
    this.elseNode = elseNode;
  }

  public Object clone() {

    ConditionNode cloneNode = (ConditionNode)super.clone();
    // The condition, and the else branch when present, are cloned so the copy does not share these
    // nodes with the original.
    cloneNode.node = (PolyNode)node.clone();

    if ( elseNode != null ) {
      cloneNode.elseNode = (PolyNode)elseNode.clone();
    }

    return cloneNode;
  }

  public PolyNode getElseNode() {
    return elseNode;
  }

  /**
   * Returns the condition, not the body passed to ScriptNode.
   */
  public PolyNode getNode() {
    return node;
  }
}
