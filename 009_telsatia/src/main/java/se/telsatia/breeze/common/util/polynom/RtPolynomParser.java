/*
 * Recursive-descent parser that turns an expression into an RtPolyNode tree using RtLexikator, and
 * evaluates the tree as a float. expression handles the lowest precedence level (+, -, | and &),
 * term the next level (*, /, %, ^ and every comparison, all equal), and factor the operands. Each
 * level reads the single lookahead token in curId and consumes it through match. Variable leaves
 * are shared through idList, so a caller can set their values with setNum and then call evaluate
 * repeatedly on the same root.
 */
package se.telsatia.breeze.common.util.polynom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RtPolynomParser implements RtPolynomInterface {

	private RtPolyNode root = null;
	/**
	 * Lookahead token code; -1 until parse primes it.
	 */
	private int curId = -1;
	private final RtLexikator lexikator;
	/**
	 * Holds the caller's variable nodes plus any created for new names, so one name always maps to
	 * one node.
	 */
	private final List<RtPolyNode> idList = new ArrayList<RtPolyNode>();

	public RtPolynomParser() {
		lexikator = createLexikator();
	}

	
	public RtPolynomParser(String expression, RtPolyNode[] nodeList) {
		this();
		parse(expression, nodeList);
	}

	/**
	 * Any positive result counts as true, so -1 is false.
	 */
	public boolean evaluateRelation() {
		return this.evaluate() > 0;
	}

	public float evaluate() {
		return recExecute(root);
	}

	public RtPolyNode executeFunction(RtPolyNode node) throws RtPolynomException {
		return null;
	}

	public synchronized RtPolyNode parse(String expr, RtPolyNode[] ids) throws RtPolynomException {

		idList.clear();

		if (expr == null || expr.length() == 0)
			throw new RtPolynomException("Expression is empty");

		// Two-character operators are mapped to single-character tokens
		expr = expr.replace(">=", "]").replace("<=", "[").replace("<>", "!").replace("!=", "!");

		if (ids != null)
			idList.addAll(Arrays.asList(ids));

		// Clears included so that afterwards it marks only variables used in this expression.
		if (ids != null) {
			for (RtPolyNode node : ids) {
				node.setIncluded(false);
			}
		}

		lexikator.setPolynom(expr);
		// Primes the lookahead before the first grammar call.
		curId = lexikator.getTokenID();

		// Parses expressions until end of input, and root keeps the last one. A leftover token
		// that no rule accepts, such as an extra ')', reaches factor and throws.
		while (curId != 0)
			root = expression();

		return root;
	}

	public String getPolynom() {
		return lexikator.getPolynom();
	}

	protected RtLexikator createLexikator() {
		return new RtLexikator();
	}

	/**
	 * Left-associative, so a-b+c is (a-b)+c. The fall-through puts | and & at the same level as +
	 * and -.
	 */
	protected RtPolyNode expression() throws RtPolynomException {
		RtPolyNode tm;
		RtPolyNode tm2;
		tm = term();

		while (true) {
			switch (curId) {
			case '|':
			case '&':

			case '+':
			case '-':
				int op = match(curId);
				tm2 = term();
				tm = new RtPolyNode(tm, op, tm2);
				break;
			default:
				return tm;
			}
		}

	}

	/**
	 * Unary minus and parentheses wrap their operand as the right child of a type 8 or type 7
	 * node, and the function codes do the same with their argument.
	 */
	protected RtPolyNode factor() throws RtPolynomException {
		RtPolyNode tm = null;

		switch (curId) {
		case '-':
			match(curId);
			tm = new RtPolyNode(null, 8, factor());
			break;
		case '(':
			match(curId);
			tm = new RtPolyNode(null, 7, expression());
			match(')');
			break;

		case 4:
		case 5:
		case 10:
		case 12:
		case 13:
		case 15:
		case 14:
			int tmpInt = curId;
			match(curId);
			match('(');
			tm = new RtPolyNode(null, tmpInt, expression());
			match(')');
			break;
		case 3:
			tm = new RtPolyNode(3, lexikator.getDouble());
			match(curId);
			break;
		case 16:
			match(curId);
			match('(');
			// The node name comes from the token after the parenthesis, so avg(x) uses AVG#X; the
			// argument parsed next is not attached to this node.
			tm = getIdNode("AVG#" + lexikator.getVariable());

			expression();
			tm.setIncluded(true);
			match(')');
			break;

		case 6:
			tm = getIdNode(lexikator.getVariable());
			tm.setIncluded(true);
			match(curId);
			break;

		case 11:
			tm = new RtPolyNode(3, Float.POSITIVE_INFINITY);
			match(curId);
			break;

		default:
			throw new RtPolynomException("Syntax error");
		}
		return tm;
	}

	/**
	 * Linear search by exact name, and names arrive upper-cased from the lexer. An unknown name
	 * gets a new node that is remembered for later lookups.
	 */
	protected RtPolyNode getIdNode(String str) throws RtPolynomException {
		Iterator<RtPolyNode> it = idList.iterator();

		while (it.hasNext()) {
			RtPolyNode node = it.next();
			if (node.getVariable().equals(str)) {
				return node;
			}
		}
		
		RtPolyNode newNode = new RtPolyNode(str);
		idList.add(newNode);
		return newNode;
	}

	public List<RtPolyNode> getIdList() {
		return idList;
	}

	/**
	 * Returns the matched code so that callers can use it as the node type.
	 */
	protected int match(int tok2) throws RtPolynomException {
		if (curId == tok2) {
			curId = lexikator.getTokenID();
			return tok2;
		} else
			throw new RtPolynomException("Missing match \"" + getIdName(tok2) + "\"");
	}

	/**
	 * 1 = True, 0 = False.
	 */
	protected final float recExecute(RtPolyNode ptr) {
		// Floats are widened to double for comparisons. Double.compare makes NaN equal NaN and 0.0
		// differ from -0.0. Types with no case, and ',', yield 0.
		switch (ptr.getType()) {

		case 6:
		case 2002:
			return (float) ptr.getNum();

		case 3:
			return (float) ptr.getNum();

		case 7:
			return recExecute(ptr.getRight());

		case 8:
			return -recExecute(ptr.getRight());

		case 5:
			return (float) Math.cos(recExecute(ptr.getRight()));

		case 4:
			return (float) Math.sin(recExecute(ptr.getRight()));

		// Log and square root give 0 for inputs that are zero or less.
		case 10:

			double value = recExecute(ptr.getRight());
			if (value > 0.0f)
				return (float) Math.log10(value);
			else
				return 0.0f;

		case 12:
			value = recExecute(ptr.getRight());
			if (value > 0.0f)
				return (float) Math.sqrt(value);
			else
				return 0.0f;

		case 13:
			return (float) Math.exp(recExecute(ptr.getRight()));

		case 14:
			// Truncates toward zero, so -2.7 gives -2.
			return (int) recExecute(ptr.getRight());

		case 15:
			// Math.round rounds half up, so -2.5 gives -2.
			return Math.round(recExecute(ptr.getRight()));

		case ',':
			break;

		case 2001:
			// This class's executeFunction returns null, so method nodes evaluate to 0 unless it
			// returns a Double.
			try {
				RtPolyNode returnPtr = executeFunction(ptr);

				if (returnPtr != null) {
					if (returnPtr.getValue() instanceof Double) {
						return ((Double) returnPtr.getValue()).floatValue();
					}
				}

			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			break;

		case '=':
			return (Double.compare(recExecute(ptr.getLeft()), recExecute(ptr.getRight())) == 0) ? 1 : 0;

		case '>':
			return (recExecute(ptr.getLeft()) > recExecute(ptr.getRight())) ? 1 : 0;

		case '&':
			// Only values above zero count as true, and the right side is skipped once the left is
			// false.
			if (!(recExecute(ptr.getLeft()) > 0) || !(recExecute(ptr.getRight()) > 0)) {
				return 0;
			} else {
				return 1;
			}

		case '[':
			return (recExecute(ptr.getLeft()) <= recExecute(ptr.getRight())) ? 1 : 0;

		case ']':
			return (recExecute(ptr.getLeft()) >= recExecute(ptr.getRight())) ? 1 : 0;

		case '|':
			if (!(recExecute(ptr.getLeft()) > 0) && !(recExecute(ptr.getRight()) > 0)) {
				return 0;
			} else {
				return 1;
			}

		case '!':
			return (Double.compare(recExecute(ptr.getLeft()), recExecute(ptr.getRight())) == 0) ? 0 : 1;

		case (int) '<':
			return (recExecute(ptr.getLeft()) < recExecute(ptr.getRight())) ? 1 : 0;

		case '*':
			return recExecute(ptr.getLeft()) * recExecute(ptr.getRight());

		case '+':
			return recExecute(ptr.getLeft()) + recExecute(ptr.getRight());

		case '-':
			return recExecute(ptr.getLeft()) - recExecute(ptr.getRight());

		case '/':
			return recExecute(ptr.getLeft()) / recExecute(ptr.getRight());

		case '%':
			// Both sides are truncated first, so 7.9 % 3.2 is 7 % 3 = 1, and a divisor below 1 in
			// magnitude throws ArithmeticException.
			return (int) recExecute(ptr.getLeft()) % (int) recExecute(ptr.getRight());

		case '^':
			return (float) Math.pow(recExecute(ptr.getLeft()), recExecute(ptr.getRight()));

		}
		return 0;
	}

	/**
	 * Comparisons share this level with *, so a*b>c is (a*b)>c but a+b>c is a+(b>c). All operators
	 * here are left-associative, so 2^3^2 gives 64.
	 */
	protected RtPolyNode term() throws RtPolynomException {
		RtPolyNode tm;
		RtPolyNode tm2;

		tm = factor();
		while (true) {
			switch (curId) {

			case '%':
			case '*':
			case '/':
			case '=':
			case '!':
			case '>':
			case ']':
			case '<':
			case '[':
			case '^':
				int op = match(curId);
				tm2 = factor();
				tm = new RtPolyNode(tm, op, tm2);
				break;

			default:
				return tm;
			}
		}
	}

	/**
	 * Display name for error messages; any other code is shown as its character, so ')' gives ")".
	 */
	private String getIdName(int id) {
		String retStr = null;
		
		switch (id) {
		case 2001:
			retStr = "Method";
			break;
		case 2002:
			retStr = "Variable";
			break;
		case 2003:
			retStr = "Variable Array";
			break;
		case 2004:
			retStr = "Tag";
			break;
		case 3001:
			retStr = "If";			
			break;
		case 3002:
			retStr = "While";
			break;
		case 3003:
			retStr = "Foreach";
			break;
		case 3004:
			retStr = "End";
			break;
		case 4001:
			retStr = "Expression";
			break;
		default:
			retStr = String.valueOf((char)id);
		}	
		return retStr;
	}

	public RtPolyNode getRoot() {
		return root;
	}

}
