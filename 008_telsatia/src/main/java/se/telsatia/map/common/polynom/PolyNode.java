/*
 * Represents one node of an expression tree, in one of three forms: a number leaf (type NUM, value
 * in num), a variable leaf (type ID, name in variable and current value in num), or an operator
 * with children. Unary operators leave left null and use right. PolynomParser builds trees of
 * these nodes and evaluates them by reading type and num. getParam flattens a comma-separated
 * subtree into an argument array, clone copies a whole subtree, and hasError searches a whole
 * subtree for an ERROR node.
 */
package se.telsatia.map.common.polynom;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.script.MethodCallException;

public class PolyNode implements Cloneable {

    /**
     * id is only stored and returned here; type holds either a PolynomInterface tag or an operator
     * character code, such as 43 for '+'.
     */
    protected int id;
    protected int type;
    protected PolyNode left, right;
    /**
     * When non-null, createParam passes this array as one parameter in place of getValue();
     * interval fills it.
     */
    protected Object[] objectArray;
    private double num;
    private boolean included = false;
    /**
     * Becomes true only through setNum or setNumerical; no constructor sets it, even when one
     * stores a number.
     */
    private boolean isnumerical;
    private String variable;

    public PolyNode(int type, double num) {
        this.type = type;
        this.num = num;
    }

    /**
     * Delegates to the variable constructor, so variable holds the character as a one-letter
     * string, and then overwrites the ID type.
     */
    public PolyNode(int type, char c) {
        this(String.valueOf(c));
        this.type = type;
    }

    public PolyNode(String str, double num) {
        this(str);
        this.num = num;
    }

    public PolyNode(String str) {
        type = PolynomInterface.ID; // Variable
        variable = str;
    }

    public PolyNode(PolyNode L, int op, PolyNode R) {
        left = L;
        type = op;
        right = R;
    }

    @Override
    public Object clone() {
        // Object.clone copies fields shallowly, so objectArray and variable are shared with the
        // copy; only left and right are replaced by recursive clones.
        try {
            PolyNode pn = (PolyNode) super.clone();
            if (left != null) {
                pn.setLeft((PolyNode) left.clone());
            }
            if (right != null) {
                pn.setRight((PolyNode) right.clone());
            }
            return pn;
        } catch (CloneNotSupportedException e) {
            ErrorHandler.logAndReportException(e);
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getVariable() {
        return variable;
    }

    public PolyNode getLeft() {
        return left;
    }

    public double getNum() {
        return num;
    }

    /**
     * Collects the leaves in left-then-right order, so a ',' node over leaves 1 and 2 yields [1.0,
     * 2.0].
     */
    public Object[] getParam() throws MethodCallException {
        List<Object> paramList = new ArrayList<Object>();
        createParam(paramList);
        return paramList.toArray();
    }

    public PolyNode getRight() {
        return right;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns num boxed as a Double; getValueStr also handles array values, which only an override
     * of this method can return.
     */
    public Object getValue() {
        return num;
    }

    /**
     * Array elements are joined with commas and no spaces; for example, Double[]{1.0, 2.0} gives
     * "1.0,2.0".
     */
    public String getValueStr() {
        Object value = getValue();
        if (value instanceof Double) {
            return NiceDataFormat.toString(((Double) value).doubleValue());
        } else if (value instanceof Object[]) {
            StringBuilder builder = new StringBuilder();
            Object[] args = (Object[]) value;
            for (int ii = 0; ii < args.length; ii++) {
                if (ii > 0) {
                    builder.append(",");
                }
                builder.append(args[ii]);
            }
            return builder.toString();
        } else if (value instanceof Double[]) {
            StringBuilder builder = new StringBuilder();
            Double[] args = (Double[]) value;
            for (int ii = 0; ii < args.length; ii++) {
                if (ii > 0) {
                    builder.append(",");
                }
                builder.append(args[ii]);
            }
            return builder.toString();
        } else if (value instanceof double[]) {
            StringBuilder builder = new StringBuilder();
            double[] args = (double[]) value;
            for (int ii = 0; ii < args.length; ii++) {
                if (ii > 0) {
                    builder.append(",");
                }
                builder.append(args[ii]);
            }
            return builder.toString();
        } else {
            return String.valueOf(value);
        }
    }

    public boolean hasError() {
        // The check covers the whole subtree.
        if (type == PolynomInterface.ERROR) {
            return true;
        } else if (left != null && left.hasError()) {
            return true;
        } else if (right != null && right.hasError()) {
            return true;
        }
        return false;
    }
    
    /**
     * Fills this node with the whole numbers from start to end, inclusive.
     * @param start The first value of the interval
     * @param end The last value of the interval
     * @return This node
     */
    public PolyNode interval(PolyNode start, PolyNode end) throws MethodCallException {
        try {
            // The int casts truncate toward zero: start 1.9 and end 4.2 give iStart 1, iEnd 4, so
            // 1 + 4 - 1 = 4 elements, 1.0 to 4.0.
            int iStart = (int) start.getNum();
            int iEnd = (int) end.getNum();
            // If end equals start minus one the array is empty; if end is smaller still, the size
            // is negative, the exception is reported, and objectArray keeps its old value.
            int nbrOfElements = 1 + iEnd - iStart;
            Double[] intervalArray = new Double[nbrOfElements];
            for(int ii = 0; ii < intervalArray.length; ii++) {
                intervalArray[ii] = (double)iStart+ii;
            }
            this.objectArray = intervalArray;
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
        return this;
    }

    public boolean isIncluded() {
        return included;
    }

    public boolean isNumerical() {
        return isnumerical;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public void setLeft(PolyNode left) {
        this.left = left;
    }

    /**
     * Unlike the constructors, this also marks the node as numerical.
     */
    public void setNum(double num) {
        this.num = num;
        isnumerical = true;
    }

    public void setNumerical(boolean val) {
        this.isnumerical = val;
    }

    public void setRight(PolyNode right) {
        this.right = right;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A ',' node (44) adds nothing itself and recurses left before right, so the leaves come out
     * in source order; a '#' node (35) adds the literal string "#".
     */
    protected void createParam(List<Object> paramList) throws MethodCallException {
        if (type == 44) { // ',' separated parameter list
            if (left != null) {
                left.createParam(paramList);
            }
            if (right != null) {
                right.createParam(paramList);
            }
        } else if(type == 35) { // '#'
            paramList.add("#");
        } else if (objectArray != null) {
            paramList.add(objectArray);
        } else {
            paramList.add(getValue());
        }
    }

    @Override
    public String toString() {
        if (type == PolynomInterface.ID) {
            return "PolyNode: " + variable + "=" + num;
        }
        return super.toString();
    }
}
