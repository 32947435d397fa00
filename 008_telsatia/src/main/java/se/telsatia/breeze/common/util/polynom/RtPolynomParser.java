/*
 * Turns an expression string into an RtPolyNode tree by recursive descent over RtLexikator tokens,
 * then evaluates the tree to a float. Precedence runs from '|' through '&', relations, '+' and
 * '-', '*' '/' '%', unary minus and '^' down to factor, each level calling the next. Variable
 * names resolve through idList to one shared node each; callers set values on those nodes, then
 * call evaluate or evaluateRelation. parse is synchronized, but curId, root and idList persist
 * between calls and are read by the getters.
 */
package se.telsatia.breeze.common.util.polynom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RtPolynomParser implements RtPolynomInterface {
	private final RtLexikator lexikator;
	private RtPolyNode root = null;
	/**
	 * Lookahead token id from the lexer; -1 until parse reads the first token.
	 */
	private int curId = -1;
	/**
	 * Variables by name: the caller's nodes plus ones created while parsing, reused so each name
	 * maps to one node.
	 */
	private final List<RtPolyNode> idList = new ArrayList<RtPolyNode>();
	
	public RtPolynomParser() {
		lexikator = createLexikator();
	}

	public RtPolynomParser(String polynom, RtPolyNode[] variables) {
		this();
		parse(polynom, variables);
	}
	
	public boolean evaluateRelation() {
		return evaluate() > 0;
	}

	public float evaluate() {
		return recExecute(root);
	}


	public RtPolyNode executeFunction(RtPolyNode func) throws RtPolynomException {
		return null;
	}

	public synchronized RtPolyNode parse(String polynom, RtPolyNode[] variables) throws RtPolynomException {
		idList.clear();
		if (polynom == null || polynom.length() == 0) {
			throw new RtPolynomException("Expression is empty");
		}
		// Two-character relations become single characters the lexer returns as-is, so "a<=b"
		// becomes "a[b"; both "<>" and "!=" mean not equal.
		polynom = polynom.replace(">=", "]");
		polynom = polynom.replace("<=", "[");
		polynom = polynom.replace("<>", "!");
		polynom = polynom.replace("!=", "!");
		if (variables != null) {
			idList.addAll(Arrays.asList(variables));
		}
		if (variables != null) {
			for (RtPolyNode node : variables) {
				// Cleared so that after parsing only the variables the expression uses are flagged
				// included.
				node.setIncluded(false);
			}
		}
		lexikator.setPolynom(polynom);
		curId = lexikator.getTokenID();
		// Each pass parses one expression and root keeps the last one.
		while (curId != DONE) {
			root = expression();
		}
		return root;
	}

	public String getPolynom() {
		return lexikator.getPolynom();
	}

	protected RtLexikator createLexikator() {
		return new RtLexikator();
	}

	protected RtPolyNode expression() throws RtPolynomException { // expression ->
									// logicalAnd
									// ("|" logicalAnd)*
		RtPolyNode left = logicalAnd();
		// Left-associative like each binary level below: "a|b|c" builds ((a|b)|c).
		while (curId == '|') {
			int kind = match('|');
			RtPolyNode right = logicalAnd();
			left = new RtPolyNode(left, kind, right);
		}
		return left;
	}

	protected RtPolyNode logicalAnd() throws RtPolynomException { // logicalAnd ->
								      // relation
								      // ("&" relation)*
		RtPolyNode left = relation();
		while (curId == '&') {
			int kind = match('&');
			RtPolyNode right = relation();
			left = new RtPolyNode(left, kind, right);
		}
		return left;
	}

	protected RtPolyNode relation() throws RtPolynomException { // rel ->
								      // additive
								      // (("!"|"<"|"="|">"|"["|"]")
								      // additive)*
		RtPolyNode left = additive();
		while (true) {
			switch (curId) {
			case '!':
			case '<':
			case '=':
			case '>':
			case '[':
			case ']':
				// match returns the token, so the consumed relation becomes the node's kind.
				int kind = match(curId);
				RtPolyNode right = additive();
				left = new RtPolyNode(left, kind, right);
				break;
			default:
				return left;
			}
		}
	}

	protected RtPolyNode additive() throws RtPolynomException { // additive ->
								    // term
								    // (("+"|"-") term)*
		RtPolyNode left = term();
		while (true) {
			switch (curId) {
			case '+':
			case '-':
				int kind = match(curId);
				RtPolyNode right = term();
				left = new RtPolyNode(left, kind, right);
				break;
			default:
				return left; // epsilon production
			}
		}
	}

	protected RtPolyNode term() throws RtPolynomException { // term ->
								// unary
								// (("*"|"/"|"%")
								// unary)*
		RtPolyNode left = unary();
		while (true) {
			switch (curId) {
			case '*':
			case '/':
			case '%':
				int kind = match(curId);
				RtPolyNode right = unary();
				left = new RtPolyNode(left, kind, right);
				break;
			default:
				return left; // epsilon production
			}
		}
	}

	protected RtPolyNode unary() throws RtPolynomException {
		// Unary minus sits above power, so "-2^2" parses as -(2^2) and evaluates to -4.
		if (curId == '-') {
			match('-');
			return new RtPolyNode(null, UMINUS, unary());
		} else {
			return power();
		}
	}

	protected RtPolyNode power() throws RtPolynomException {
		RtPolyNode left = factor();
		// Also left-associative: "2^3^2" is (2^3)^2 = 64.
		while (curId == '^') {
			int kind = match('^');
			RtPolyNode right = factor();
			left = new RtPolyNode(left, kind, right);
		}
		return left;
	}

	protected RtPolyNode factor() throws RtPolynomException { // factor ->
								  // NUM |
								  // ID |
								  // '(' expr
								  // ')'
		RtPolyNode item = null;
		int kind;
		float value;
		switch (curId) {
		case SIN:
		case COS:
		case LOG:
		case EXP:
		case SQRT:
		case INTEGER:
		case ROUND:
			// Functions require parentheses and keep the argument on right.
			kind = match(curId);
			match('(');
			item = new RtPolyNode(null, kind, expression());
			match(')');
			break;
		case AVG:
			match(curId);
			match('(');
			// The name joins AVG# with the text of the first token inside the parentheses, so
			// AVG(x) gives variable AVG#X; the argument is parsed but its tree is dropped, and the
			// value comes from whatever is set on that node.
			item = getIdNode("AVG#" + lexikator.getVariable());
			expression();
			item.setIncluded(true);
			match(')');
			break;
		case NUM:
			// Read before match, because match advances the lexer and overwrites the token text.
			value = lexikator.getDouble();
			item = new RtPolyNode(NUM, value);
			match(NUM);
			break;
		case INF:
			item = new RtPolyNode(NUM, Float.POSITIVE_INFINITY);
			match(INF);
			break;
		case ID:
			// Names arrive upper-cased from the lexer, so caller nodes need upper-case names to be
			// matched.
			String vname = lexikator.getVariable();
			item = getIdNode(vname);
			item.setIncluded(true);
			match(ID);
			break;
		case '(': // parantes
			match('(');
			item = new RtPolyNode(null, PARANTES, expression());
			match(')');
			break;
		case DONE:
		default:
			throw new RtPolynomException("Syntax error");
		}
		return item;
	}

	/**
	 * Linear search by exact name; a miss creates and records a new node so later occurrences
	 * share it.
	 */
	protected RtPolyNode getIdNode(String name) throws RtPolynomException {
		for (RtPolyNode node : idList) {
			if (node.getVariable().equals(name)) {
				return node;
			}
		}
		RtPolyNode node = new RtPolyNode(name);
		idList.add(node);
		return node;
	}

	public List<RtPolyNode> getIdList() {
		return this.idList;
	}

	/**
	 * Consumes the expected token and returns it; any other token throws with the expected token's
	 * display name.
	 */
	protected int match(int token) throws RtPolynomException {
		if (curId == token) {
			curId = lexikator.getTokenID();
		} else
			throw new RtPolynomException("Missing match \"" + getIdName(token) + "\"");
		return token;
	}

	/**
	 * Computes in float; comparisons and logic return 1 or 0, with any value above 0 counting as
	 * true for '&' and '|'. Kinds not listed, and METHOD when executeFunction gives no Double,
	 * return 0.
	 */
	protected final float recExecute(RtPolyNode node) {
		switch (node.getType()) {
		case PARANTES:
			return recExecute(node.getRight());
		case NUM:
		case ID:
		case VARIABLE:
			return (float) node.getNum();
		case '+':
			return recExecute(node.getLeft()) + recExecute(node.getRight());
		case '-':
			return recExecute(node.getLeft()) - recExecute(node.getRight());
		case UMINUS:
			return -recExecute(node.getRight());
		case '<':
			return recExecute(node.getLeft()) < recExecute(node.getRight()) ? 1 : 0;
		case '[':
			return recExecute(node.getLeft()) <= recExecute(node.getRight()) ? 1 : 0;
		case '=':
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
			return Double.compare(recExecute(node.getLeft()), recExecute(node.getRight())) == 0 ? 1 : 0;
		case '!':
			return Double.compare(recExecute(node.getLeft()), recExecute(node.getRight())) == 0 ? 0 : 1;
		case '>':
			return recExecute(node.getLeft()) > recExecute(node.getRight()) ? 1 : 0;
		case ']':
			return recExecute(node.getLeft()) >= recExecute(node.getRight()) ? 1 : 0;
		case '&':
			return recExecute(node.getLeft()) > 0 && recExecute(node.getRight()) > 0 ? 1 : 0;
		case '|':
			return recExecute(node.getLeft()) > 0 || recExecute(node.getRight()) > 0 ? 1 : 0;
		case '*':
			return recExecute(node.getLeft()) * recExecute(node.getRight());
		case '/':
			return recExecute(node.getLeft()) / recExecute(node.getRight());
		case '%':
			// Both operands are truncated to int first: 7.9 % 3.2 is 7 % 3 = 1.
			return (int)recExecute(node.getLeft()) % (int)recExecute(node.getRight());
		case '^':
			return (float) Math.pow(recExecute(node.getLeft()), recExecute(node.getRight()));
		case SIN:
			return (float) Math.sin(recExecute(node.getRight()));
		case COS:
			return (float) Math.cos(recExecute(node.getRight()));
		case INTEGER:
			return (int) recExecute(node.getRight());
		case ROUND:
			return Math.round(recExecute(node.getRight()));
		case LOG: {
			float r = recExecute(node.getRight());
			// Base-10 logarithm; zero, negative or NaN input gives NaN.
			if (Float.isNaN(r) || r <= 0) {
				return Float.NaN;
			} else {
				return (float) Math.log10(r);
			}
		}
		case SQRT: {
			float r = recExecute(node.getRight());
			if (Float.isNaN(r) || r < 0) {
				return Float.NaN;
			} else {
				return (float) Math.sqrt(r);
			}
		}
		case EXP:
			return (float) Math.exp(recExecute(node.getRight()));
		case METHOD: {
			try {
				RtPolyNode result = executeFunction(node);
				if (result != null && result.getValue() instanceof Double) {
					Double ret = (Double) result.getValue();
					return ret.floatValue();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			break;
		}
		}
		return 0;
	}

	/**
	 * Display name for match errors; unlisted ids print as their character.
	 */
	private String getIdName(int token) {
		String name;
		switch (token) {
		case METHOD:
			name = "Method";
			break;
		case VARIABLE:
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
			name = String.valueOf((char) token);
			break;
		}
		return name;
	}

	public RtPolyNode getRoot() {
		return this.root;
	}

}
