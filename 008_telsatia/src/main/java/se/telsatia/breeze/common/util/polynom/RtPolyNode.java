/*
 * Node of a parsed expression tree: a numeric leaf, a named variable leaf of type ID, or an
 * operator node whose type is the operator's id and whose operands hang on left and right.
 * One-operand kinds such as unary minus and the functions keep the operand on right with left
 * null. The parser hands out one node per variable name, so setNum on that node changes the value
 * seen everywhere the name occurs.
 */
package se.telsatia.breeze.common.util.polynom;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;

public class RtPolyNode implements Cloneable {
    /**
     * NaN until set, so a variable evaluated without a value yields NaN.
     */
    private float num = Float.NaN;
    protected int type, id;
    protected RtPolyNode left, right;
    protected Object[] objectArray;
    private String variable;
    private boolean included = false;
    private boolean isnumerical;

    public RtPolyNode(int kind, float num) {
	this.type = kind;
	this.num = num;
    }

    public RtPolyNode(String variable, float num) {
	this(variable);
	this.num = num;
    }

    public RtPolyNode(String variable) {
	this.type = RtPolynomInterface.ID;
	this.variable = variable;
    }

    public RtPolyNode(RtPolyNode left, int kind, RtPolyNode right) {
	this.left = left;
	this.type = kind;
	this.right = right;
    }

    /**
     * Deep copy: children are cloned recursively, so variable leaves in the copy are separate from
     * the parser's shared nodes; the variable name and objectArray references are shared.
     */
    @Override
    public Object clone() {
	try {
	    RtPolyNode node = (RtPolyNode) super.clone();
	    if (left != null) {
		node.setLeft((RtPolyNode) left.clone());
	    }
	    if (right != null) {
		node.setRight((RtPolyNode) right.clone());
	    }
	    return node;
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    public int getId() {
	return id;
    }

    public String getVariable() {
	return variable;
    }

    public RtPolyNode getLeft() {
	return left;
    }

    public double getNum() {
	return num;
    }

    /**
     * Flattens a comma-separated tree into an argument array through createParam.
     */
    public Object[] getParam() {
	ArrayList<Object> plist = new ArrayList<Object>();
	createParam(plist);
	return plist.toArray();
    }

    public RtPolyNode getRight() {
	return right;
    }

    public int getType() {
	return type;
    }

    public Object getValue() {
	return (double) num;
    }

    /**
     * Formats getValue's result: a Double through RtDataFormat, arrays as comma-joined elements,
     * anything else by string conversion.
     */
    public String getValueStr() {
	Object value = getValue();

	if (value instanceof Double) {
	    return RtDataFormat.toString(((Double) value).doubleValue());
	} else if (value instanceof Object[]) {
	    StringBuilder sb = new StringBuilder();
	    Object[] v = (Object[]) value;
	    for (int i = 0; i < v.length; i++) {
		if (i > 0) {
		    sb.append(",");
		}
		sb.append(v[i]);

	    }
	    return sb.toString();
	} else if (value instanceof Double[]) {
	    StringBuilder sb = new StringBuilder();
	    Double[] v = (Double[]) value;
	    for (int i = 0; i < v.length; i++) {
		if (i > 0) {
		    sb.append(",");
		}
		sb.append(v[i]);

	    }
	    return sb.toString();
	} else if (value instanceof double[]) {
	    StringBuilder sb = new StringBuilder();
	    double[] v = (double[]) value;
	    for (int i = 0; i < v.length; i++) {
		if (i > 0) {
		    sb.append(",");
		}
		sb.append(v[i]);

	    }
	    return sb.toString();
	}
	return value + "";

    }

    public boolean isIncluded() {
	return included;
    }

    public boolean isNumerical() {
	return this.isnumerical;
    }

    public void setId(int newId) {
	id = newId;
    }

    public void setIncluded(boolean b) {
	included = b;
    }

    public void setLeft(RtPolyNode l) {
	left = l;
    }

    /**
     * Also marks the node numerical; the constructors that take a number do not.
     */
    public void setNum(float num) {
	this.num = num;
	isnumerical = true;
    }

    public void setNumerical(boolean b) {
	isnumerical = b;
    }

    public void setRight(RtPolyNode r) {
	right = r;
    }

    public void setType(int kind) {
	type = kind;
    }

    /**
     * Walks comma nodes left then right, so (a,b),c adds a, b, c in order; '#' nodes add the
     * string "#", and other nodes add objectArray when set, else their value.
     */
    protected void createParam(List<Object> param) {
	if (type == ',') {
	    if (left != null) {
		left.createParam(param);
	    }
	    if (right != null) {
		right.createParam(param);
	    }
	} else if (type == '#') {
	    param.add("#");
	} else {
	    if (objectArray != null) {
		param.add(objectArray);
	    } else {
		param.add(getValue());
	    }
	}
    }

    @Override
    public String toString() {
	if (type == RtPolynomInterface.ID) {
	    return "PolyNode: " + variable + "=" + num;
	} else {
	    return super.toString();
	}
    }

    public boolean hasBothChildren() {
	return left != null && right != null;
    }

    public boolean hasChildren() {
	return left != null || right != null;
    }

}
