/*
 * A script node that names a variable and may carry the Java class of its value. It is built
 * through the ScriptNode constructor with 2002 and 0, and equality is decided only by the name,
 * ignoring case.
 */
package se.telsatia.map.main.script;

public class VariableNode extends ScriptNode {
	private final String variableName;
	private Class variableClass;

	public VariableNode(String variableName) {
		super(2002, 0);
		this.variableName = variableName;
	}

	public VariableNode(String variableName, Class variableClass) {
		this(variableName);
		this.variableClass = variableClass;
	}
	/**
	 * Returns this same instance rather than a new object, so a "clone" shares the mutable
	 * variableClass with the original.
	 */
	public Object clone() {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// A node with a null name never equals anything. Because VariableArrayNode extends this
		// class, a same-named array node also passes this check.
		if (obj instanceof VariableNode) {
			return (((VariableNode) obj).variableName != null
					&& ((VariableNode) obj).variableName.equalsIgnoreCase(variableName));
		}
		return false;
	}
	public int getType() {
		return 2002;
	}
	public Class getVariableClass() {
		return variableClass;
	}
	public String getVariableName() {
		return variableName;
	}
	public void setVariableClass(Class variableClass) {
		this.variableClass = variableClass;
	}
	public String toString() {
		return variableName;
	}

}
