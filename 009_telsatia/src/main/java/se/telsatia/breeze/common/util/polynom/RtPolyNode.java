/*
 * Node of the expression tree that the parser builds. type holds a token code or an operator
 * character. Binary operators keep both operands in left and right, while functions, parentheses
 * and negation keep their operand in right only. Leaves are either constants holding num or named
 * variables of type 6, whose num a caller sets before evaluation. getParam flattens a comma-joined
 * subtree into a value list.
 */
package se.telsatia.breeze.common.util.polynom;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;

public class RtPolyNode implements Cloneable {

	protected int id;
	protected int type;

	protected RtPolyNode left;
	protected RtPolyNode right;

	/**
	 * When set, createParam adds this array instead of the numeric value.
	 */
	protected Object[] objectArray = null;

	private float num;
	/**
	 * Set by the parser when the variable occurs in the expression last parsed.
	 */
	private boolean included = false;
	private boolean isnumerical;
	private String variable;

	public RtPolyNode(int type, float num) {
		this.type = type;
		this.num = num;
	}

	public RtPolyNode(String variable, float num) {
		this(variable);
		this.num = num;
	}
	
	/**
	 * A named variable leaf, so type 6, with num left at 0 until set.
	 */
	public RtPolyNode(String id) {
		this.type = 6;
		this.variable = id;
	}
		
	/**
	 * Left is null for unary nodes such as functions and negation.
	 */
	public RtPolyNode(RtPolyNode left, int type, RtPolyNode node2) {
		this.left = left;
		this.type = type;
		this.right = node2;
	}

	/**
	 * Children are copied recursively, while the variable name and objectArray are shared with the
	 * copy.
	 */
	@Override
	public Object clone() {
		try {
			RtPolyNode copy = (RtPolyNode) super.clone();
			if (left != null) {
				copy.setLeft((RtPolyNode) left.clone());
			}
			if (right != null) {
				copy.setRight((RtPolyNode) right.clone());
			}
			return copy;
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

	public Object[] getParam() {
		ArrayList<Object> list = new ArrayList<Object>();
		createParam(list);
		return list.toArray();
	}

	public RtPolyNode getRight() {
		return right;
	}

	public int getType() {
		return type;
	}

	/**
	 * Always a Double here, so getValueStr takes its first branch unless getValue returns
	 * something else.
	 */
	public Object getValue() {
		return (double) num;
	}
	
	public String getValueStr() {
		Object value = getValue();
		
		if (value instanceof Double) {
			return RtDataFormat.toString(((Double) value).doubleValue());
		}
		else if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			StringBuilder retv = new StringBuilder();
			for (int i = 0; i < array.length; i++) {
				if (i>0) {
					retv.append(",");
				}
				retv.append(array[i]);
			}
			return retv.toString();
		}
		else if (value instanceof Double[]) {
			Double[] array = (Double[]) value;
			StringBuilder retv = new StringBuilder();
			for (int i = 0; i < array.length; i++) {
				if (i>0) {
					retv.append(",");
				}
				retv.append(array[i]);
			}
			return retv.toString();
		}
		else if (value instanceof double[]) {
			double[] array = (double[]) value;
			StringBuilder retv = new StringBuilder();
			for (int i = 0; i < array.length; i++) {
				if (i>0) {
					retv.append(",");
				}
				retv.append(array[i]);
			}
			return retv.toString();
		}
		
		return String.valueOf(value);
	}
	
	public boolean isIncluded() {
		return included;
	}

	public boolean isNumerical() {
		return isnumerical;
	}

	public void setId(int is) {
		this.id = is;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public void setLeft(RtPolyNode left) {
		this.left = left;
	}

	/**
	 * Setting a value also marks the node as numerical, whereas the constructors leave that flag
	 * false.
	 */
	public void setNum(float num) {
		this.num = num;
		this.isnumerical = true;
	}

	public void setNumerical(boolean isnumerical) {
		this.isnumerical = isnumerical;
	}

	public void setRight(RtPolyNode right) {
		this.right = right;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Walks a tree of ',' nodes left before right, so (a,b),c yields [a, b, c]; '#' nodes add the
	 * marker string "#".
	 */
	protected void createParam(List<Object> list) {
		if (type == ',') {
			if (this.left != null) {
				this.left.createParam(list);
			}
			if (this.right != null) {
				this.right.createParam(list);
			}
		} else if (type == '#') {
			list.add("#");
		} else if (this.objectArray != null) {
			list.add(objectArray);
		} else {
			list.add(this.getValue());
		}
	}

	@Override
	public String toString() {
		if (type == 6) {
			return "PolyNode: " + variable + "=" + num;
		} else {
			return super.toString();
		}
	}
	
	public boolean hasBothChildren() {
		return left!=null && right!=null; 
	}
	
	public boolean hasChildren() {
		return left!=null || right!=null; 
	}

}
