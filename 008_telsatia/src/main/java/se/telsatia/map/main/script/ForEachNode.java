/*
 * Holds a script foreach construct: besides the ScriptNode body it keeps the loop variable node
 * and the iterated expression, both fixed at construction.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.common.polynom.PolyNode;

public class ForEachNode extends ScriptNode {

	private final PolyNode expr;
	private final VariableNode varNode;

	public ForEachNode(PolyNode parent, int expLine, String script, PolyNode code,
			VariableNode varNode, PolyNode expr) {
		super(parent, expLine, script, code);
		this.varNode = varNode;
		this.expr = expr;
	}

	public PolyNode getExpr() {
		return expr;
	}

	public VariableNode getVarNode() {
		return varNode;
	}
}
