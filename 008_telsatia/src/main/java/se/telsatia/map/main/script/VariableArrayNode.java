/*
 * Extends a variable node with an array of values and a current-index cursor. getValue() returns
 * the element at the cursor set by setIndex, and getValue(int) reads any position directly.
 * Equality needs the same name (ignoring case), the same size and equal elements.
 */
package se.telsatia.map.main.script;

public class VariableArrayNode extends VariableNode {
	private final Object[] values;
	private int cIndex = 0;

	public VariableArrayNode(String nodeText, Object[] values) {
		super(nodeText);
		this.values = values;
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (obj instanceof VariableArrayNode) {
			VariableArrayNode n = (VariableArrayNode) obj;
			// The element loop only compares positions where this node's value is non-null. A null
			// here matches anything at the same index in the other node.
			if (getVariableName() != null && getVariableName().equalsIgnoreCase(n.getVariableName())
					&& getSize() == n.getSize()) {
				eq = true;
				for (int i = 0; i < getSize(); i++) {
					if (getValue(i) != null && !getValue(i).equals(n.getValue(i))) {
						eq = false;
						break;
					}
				}
			}
		}
		return eq;
	}

	/**
	 * A null array counts as size 0, so two same-named nodes that each have null or empty arrays
	 * are equal.
	 */
	public int getSize() {
		if (values != null) {
			return values.length;
		} else {
			return 0;
		}
	}

	public int getType() {
		return 2003;
	}

	public Object getValue() {
		return values[cIndex];
	}

	public Object getValue(int index) {
		return values[index];
	}

	/**
	 * The index is not checked. An out-of-range cursor makes the next getValue() throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setIndex(int index) {
		this.cIndex = index;
	}
}
