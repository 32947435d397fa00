/*
 * Parses and evaluates arithmetic and logical expressions by recursive descent. parse rewrites the
 * two-character comparison operators, feeds the text to a Lexikator, and builds a PolyNode tree
 * through three levels. expression handles + - AND OR, term handles * / ^ % and comparisons, and
 * factor handles leaves, parentheses, unary minus and functions. curId always holds the one-token
 * lookahead. Variable nodes are taken from idList, so the caller's own PolyNode objects sit in the
 * tree and their current num values are read each time recExecute runs.
 */
package se.telsatia.map.common.polynom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.script.MethodCallException;
import se.telsatia.map.main.script.ScriptInformationException;

public class PolynomParser extends CleanUpClass implements PolynomInterface {

    public static void main(String[] args) {
        PolynomParser parser = new PolynomParser();
        try {
            PolyNode[] valueVector = {new PolyNode("A1")};
            valueVector[0].setNum(-1.347);
            // Prints 6.811715, that is (-1.347)*(-1.345)+5; unary minus binds to each number, and
            // A1 is not used here.
            parser.parse("-1.347*-1.345+5", valueVector);
            System.out.println(parser.evaluateString());
            System.out.println(parser.evaluateDouble());
            
            // With A1 = -1.347, the test A1 = 5 gives 0, so the AND gives 0 and evaluateRelation
            // prints false.
            parser.parse("A1 = 5 AND (A1 > 4 OR A1 > 6)", valueVector);
            System.out.println(parser.evaluateString());
            System.out.println(parser.evaluateRelation());
            // The lexer upper-cases the text, so "aNd" is read as AND; both sides of the OR are 0
            // here, giving false.
            parser.parse("(A1 = 5) OR (A1 = 10 aNd (A1 >= 4 OR A1 <= 6))", valueVector);
            System.out.println(parser.evaluateString());
            System.out.println(parser.evaluateRelation());
        } catch (PolynomException e) {
            ErrorHandler.logAndReportException(e);
        }
    }
    protected PolyNode root;
    /**
     * Holds the token id from Lexikator.getTokenID, or a character code for single-character
     * operators; it is -1 before the first parse.
     */
    protected int curId = -1;
    protected Lexikator lexikator;
    /**
     * Reused across parses and exposed by getIdList; after parse it lists the caller's nodes plus
     * any new variables met in the text.
     */
    private final List<PolyNode> idList = new ArrayList<PolyNode>();

    public PolynomParser() {
        root = null;
        lexikator = createLexikator();
    }

    public PolynomParser(String expression) {
        this(expression, null);
    }

    public PolynomParser(String expression, PolyNode[] valueVector) {
        this();
        try {
            parse(expression, valueVector);
        } catch (PolynomException e) {
            // Callers of this constructor see a RuntimeException whose cause is the
            // PolynomException, not the PolynomException itself.
            throw new RuntimeException(e);
        }
    }

    public double evaluateDouble() {
        if (root != null) {
            // Variable leaves are the caller's nodes, so changing their values with setNum and
            // calling this again re-evaluates without parsing again.
            return recExecute(root);
        } else {
            return 0;
        }
    }

    public boolean evaluateRelation() {
        if (root != null) {
            // True only for a strictly positive result; 0, -1 and NaN all give false.
            return recExecute(root) > 0;
        } else {
            return false;
        }
    }

    /**
     * @return The current expression parsed as a string.
     */
    public String evaluateString() {
        StringBuffer tmp = new StringBuffer();
        if (root != null) {
            evaluateString(root, tmp);
        }
        return tmp.toString();
    }

    /**
     * Walks the tree in order: left, then the operator, then right. A PARANTES node has no left,
     * so its "(" from values[7] comes first and ")" is added after its right subtree.
     */
    private void evaluateString(PolyNode root, StringBuffer tmp) {
        if (root == null) {
            return;
        }
        evaluateString(root.getLeft(), tmp);
        int type = root.getType();
        if (type == NUM) {
            tmp.append(NiceDataFormat.toString(root.getNum()));
        } else if (type == ID) {
            tmp.append(root.getVariable() + "("
                    + NiceDataFormat.toString(root.getNum()) + ")");
        } else if (type == 38) {
            tmp.append(" and ");
        } else if (type == 124) {
            tmp.append(" or ");
        } else if (type == 93) {
            tmp.append(">=");
        } else if (type == 91) {
            tmp.append("<=");
        } else if (type < values.length) {
            tmp.append(values[type]);
        } else {
            // Other operators print as their character; for example, 42 prints '*'.
            tmp.append((char) type);
        }
        evaluateString(root.getRight(), tmp);
        if (type == PARANTES) {
            tmp.append(")");
        }
    }

    /**
     * Should be overridden in subclasses to execute a function.
     * @param node The node to be executed
     * @return The returned value of node
     */
    public PolyNode executeFunction(PolyNode node)
            throws MethodCallException, PolynomException, ScriptInformationException {
        // recExecute calls this for type-2001 nodes and uses the result only when its getValue()
        // is a Double; this default null makes those nodes evaluate to 0.
        return null;
    }

    public PolyNode parse(String polynom, PolyNode[] polyNodes)
            throws PolynomException {
        idList.clear();
        if (polynom == null || polynom.length() == 0) {
            throw new PolynomException("Expression is empty");
        }


        // Replaces two-character operators with single characters so the
        // lexer only has to handle one-character operators
        polynom = polynom.replace(">=", "]");
        // These replacements run on the raw text, so they also change quoted strings and comments.
        // Both "<>" and "!=" become '!', which recExecute reads as not-equal.
        polynom = polynom.replace("<=", "[");
        polynom = polynom.replace("<>", "!");
        polynom = polynom.replace("!=", "!");

        if (polyNodes != null) {
            // Caller nodes are matched by exact name against upper-cased lexer text, so a node
            // named "a1" never matches a1 or A1 in the expression.
            idList.addAll(Arrays.asList(polyNodes));
        }
        if (polyNodes != null) {
            for (PolyNode nd : polyNodes) {
                // Resetting the flag first means that after parse, included marks exactly the
                // caller variables this expression uses.
                nd.setIncluded(false);
            }
        }
        lexikator.setPolynom(polynom);
        // Loads the first token so the descent methods can look ahead through curId.
        curId = lexikator.getTokenID();

        // Each pass replaces root, so with leftover tokens, as in "1 2", only the last expression
        // is kept. When the text holds no tokens at all, the loop never runs and root keeps its
        // previous value.
        while (curId != DONE) {
            root = expression();
        }
        return root;
    }

    public String getPolynom() {
        return lexikator.getPolynom();
    }

    protected boolean check(int id) {
        return curId == id;
    }

    /**
     * Cleans up the parser.
     */
    @Override
    protected void cleanUpChild() {
        root = null;
    }

    protected Lexikator createLexikator() {
        return new Lexikator();
    }

    /**
     * Unlike match, this consumes the current token even when it does not match, and reports the
     * result instead of throwing.
     */
    protected boolean expect(int id) throws PolynomException {
        boolean success = (curId == id);
        curId = lexikator.getTokenID();
        return success;
    }

    /**
     * Left-associative: "1-2-3" gives (1-2)-3 = -4. AND and OR share this level with + and -,
     * below comparisons, so "1 + 2 > 2" parses as 1 + (2 > 2) = 1.
     */
    protected PolyNode expression() throws PolynomException {
        PolyNode value = term();
        while (true) {
            switch (curId) {
                case '+':
                case '-':
                case 38: // And operator
                case 124: // Or operator
                    int id = match(curId);
                    value = new PolyNode(value, id, term());
                    break;
                default:
                    return value;
            }
        }
    }

    protected PolyNode factor() throws PolynomException {
        PolyNode value;
        int tempId = curId;
        switch (tempId) {
            case NUM:
                // The number must be read before match advances the lexer and overwrites the
                // current token.
                value = new PolyNode(tempId, lexikator.getDouble());
                match(tempId);
                break;
            case ID:
                String newId = lexikator.getVariable();
                value = getIdNode(newId);
                // Mark the variable as used in the expression
                value.setIncluded(true);
                match(tempId);
                break;
            case '(':
                match('(');
                // The inner expression is kept as the right child so evaluateString can put the
                // parentheses back.
                value = new PolyNode(null, PARANTES, expression());
                match(')');
                break;
            case '-':
                match('-');
                // Recursing into factor binds the minus only to the next factor, so "--2" gives 2
                // and "-2^2" gives (-2)^2 = 4.
                value = new PolyNode(null, UMINUS, factor());
                break;
            case SIN:
            case COS:
            case LOG:
            case SQRT:
            case EXP:
                // Functions require parentheses; "SIN 1" fails in match('(') with Missing match
                // "(".
                match(tempId);
                match('(');
                value = new PolyNode(null, tempId, expression());
                match(')');
                break;
            case INF:
                value = new PolyNode(NUM, Double.POSITIVE_INFINITY);
                match(tempId);
                break;

            default:
                // Any other token ends up here, including DONE after a trailing operator, as in
                // "1+".
                throw new PolynomException("Syntax error");
        }
        return value;
    }

    protected PolyNode getIdNode(String newId) throws PolynomException {

        // Linear search with exact, case-sensitive names; the first node with that name wins.
        for (PolyNode node : idList) {
            if (node.getVariable().equals(newId)) {
                return node;
            }
        }

        // A new name gets a fresh node with num 0. It is appended to idList so later uses of the
        // same name share this node.
        PolyNode value = new PolyNode(newId);
        idList.add(value);
        return value;
    }

    public List<PolyNode> getIdList() {
        return idList;
    }

    protected int match(int id) throws PolynomException {
        if (curId == id) {
            curId = lexikator.getTokenID();
            return id;
        } else {
            // The message names the expected token; for example, an unclosed "(1+2" gives Missing
            // match ")".
            throw new PolynomException("Missing match \""
                    + getIdName(id) + "\"");
        }
    }

    /**
     * Evaluates the tree recursively. Division by zero follows double rules and gives Infinity or
     * NaN.
     */
    protected final double recExecute(PolyNode root) {
        switch (root.getType()) {
            case NUM: // num
                return root.getNum();
            case ID: // Scriptvariabel
                return root.getNum();
            case '*':
                return recExecute(root.getLeft()) * recExecute(root.getRight());
            case 47: // '/'
                return recExecute(root.getLeft()) / recExecute(root.getRight());
            case 94: // '^'
                return Math.pow(recExecute(root.getLeft()), recExecute(root.getRight()));
            case '+':
                return recExecute(root.getLeft()) + recExecute(root.getRight());
            case '-':
                return recExecute(root.getLeft()) - recExecute(root.getRight());
            case 37: // '%' Modulus operator
                // Both sides are truncated to int, so 7.9 % 2.5 becomes 7 % 2 = 1; a right side
                // that truncates to 0 throws ArithmeticException.
                return ((int) recExecute(root.getLeft())) % ((int) recExecute(root.getRight()));
            case UMINUS:
                return -recExecute(root.getRight());
            case PARANTES:
                return recExecute(root.getRight());
            case SIN:
                return Math.sin(recExecute(root.getRight()));
            case COS:
                return Math.cos(recExecute(root.getRight()));
            case LOG:
                double tmpLog = recExecute(root.getRight());
                // Base-10 logarithm, so log(100) gives 2; zero and negative arguments give 0
                // instead of -Infinity or NaN.
                if (tmpLog > 0) {
                    return Math.log10(tmpLog);
                } else {
                    return 0;
                }
            case SQRT:
                double tmpSqrt = recExecute(root.getRight());
                // Zero and negative arguments both return 0.
                if (tmpSqrt > 0) {
                    return Math.sqrt(tmpSqrt);
                } else {
                    return 0;
                }
            case EXP:
                double tmpExp = recExecute(root.getRight());
                return Math.exp(tmpExp);
            case '=': // Equality
                // Double.compare treats NaN as equal to NaN and -0.0 as different from 0.0, unlike
                // ==; so 0.0 = -0.0 gives 0.
                return Double.compare(
                        recExecute(root.getLeft()),
                        recExecute(root.getRight())) == 0 ? 1 : 0;
            case '!': // Not equal
                return Double.compare(
                        recExecute(root.getLeft()),
                        recExecute(root.getRight())) == 0 ? 0 : 1;
            case '>': // Greater than
                // Uses the primitive operators, so any comparison involving NaN gives 0.
                return (recExecute(root.getLeft()) > recExecute(root.getRight())) ? 1 : 0;
            case ']': // Greater than or Equals
                return recExecute(root.getLeft()) >= recExecute(root.getRight()) ? 1 : 0;
            case '<': // Lesser than
                return (recExecute(root.getLeft()) < recExecute(root.getRight())) ? 1 : 0;
            case '[': // Lesser than Equals
                return recExecute(root.getLeft()) <= recExecute(root.getRight()) ? 1 : 0;
            case 124: // Or operator
                // Short-circuits: if the left side is positive, the right side, including any
                // method call in it, is not evaluated.
                return !(recExecute(root.getLeft()) > 0)
                        && !(recExecute(root.getRight()) > 0) ? 0 : 1;
            case 38: // And operator
                // If the left side is 0 or less, the right side is not evaluated.
                return recExecute(root.getLeft()) > 0
                        && recExecute(root.getRight()) > 0 ? 1 : 0;
            case 2002: // Script variable
                return root.getNum();
            case 2001: // Method
                try {
                    // Any exception from the call is logged and the node evaluates to 0.
                    PolyNode node = executeFunction(root);
                    if (node != null && node.getValue() instanceof Double) {
                        return (Double) node.getValue();
                    }
                } catch (Exception e) {
                    ErrorHandler.logAndReportException(e);
                }
                return 0;
            default:
                break;
        }
        // Any type not handled above, such as a ',' node, evaluates to 0.
        return 0;
    }

    /**
     * All these operators share one left-associative level. So "2+3*4" gives 14, but "2*3^2" gives
     * (2*3)^2 = 36 and "2^3^2" gives (2^3)^2 = 64.
     */
    protected PolyNode term() throws PolynomException {
        PolyNode value = factor();
        while (true) {
            switch (curId) {
                case 42:
                case 47:
                case 94: // '^'
                case 37: // '%' Modulus operator
                case '=':
                case '!':
                case '>':
                case ']':
                case '<':
                case '[':
                    int id = match(curId);
                    value = new PolyNode(value, id, factor());
                    break;
                default:
                    return value;
            }
        }
    }

    private String getIdName(int id) {
        String name;
        switch (id) {
            case 2001:
                name = "Method";
                break;
            case 2002:
                name = "Variable";
                break;
            case 2003:
                name = "Variable Array";
                break;
            case 2004:
                name = "Tag";
                break;
            case 3001:
                name = "If";
                break;
            case 3002:
                name = "While";
                break;
            case 3003:
                name = "Foreach";
                break;
            case 3004:
                name = "End";
                break;
            case 4001:
                name = "Expression";
                break;
            default:
                // Other ids print as their character; for example, 41 gives ")".
                name = String.valueOf((char) id);
        }
        return name;
    }

    public PolyNode getRoot() {
        return root;
    }
}
