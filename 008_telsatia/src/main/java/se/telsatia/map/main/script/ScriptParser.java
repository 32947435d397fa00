/*
 * Parses script text into a tree of PolyNode objects by recursive descent, then runs that tree.
 * block() reads one statement or control structure and parses the rest of the script as its right
 * child, so a script becomes a right-leaning chain of statements; expression(), string(), term()
 * and factor() build expression subtrees in rising order of precedence. executeFunction() walks
 * the tree by node type and hands remaining arithmetic to the inherited recExecute. Parsing and
 * execution share one variable list, so a name seen while parsing resolves to the same
 * VariableNode that receives values at run time. When a MethodDescription is set, parsing also
 * checks method names, parameters and variable classes.
 */
package se.telsatia.map.main.script;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.Lexikator;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomException;
import se.telsatia.map.common.polynom.PolynomParser;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.script.gui.MethodDescription;
import se.telsatia.map.main.script.gui.ScriptEditorPanel;

public class ScriptParser extends PolynomParser implements ScriptInterface {
	/**
	 * Holds every variable met while parsing, plus those added from properties or another parser;
	 * addVariable keeps one stored instance per equal node.
	 */
	private final ArrayList<VariableNode> variableList = new ArrayList<VariableNode>();
	/**
	 * Set only while evaluateScript runs, or through setProgressManager; foreach loops call it
	 * directly, so it must be non-null when a script contains one.
	 */
	private ProgressManager pManager = null;
	/**
	 * When true, a parse error leaves block() at once; when false it becomes an ErrorNode and
	 * parsing goes on.
	 */
	private boolean throwException = false;
	/**
	 * Null turns off every parse-time check in checkMethod, checkParameter and
	 * checkVariableAssignment.
	 */
	private MethodDescription methodDescription;
	private final boolean createperformance = false;
	private final ScriptPerformance scriptPerformance = new ScriptPerformance();
	private final boolean showprint = false;

	/**
	 * Uses a new parser, so no variables carry over from earlier calls.
	 */
	public static void evaluateScriptStatic(ProgressManager pManager, String scriptString)
			throws PolynomException, MethodCallException, ScriptInformationException {
		ScriptParser symbolTable = new ScriptParser();
		symbolTable.evaluateScript(pManager, scriptString);
	}

	/**
	 * Runs a small while-loop script inside a progress manager, then ends the JVM.
	 */
	public static void main(String[] args) {
		try {
			Evince.initNoShow();
			
			final StringBuilder sb = new StringBuilder();
			sb.append("index = 1;");
			sb.append("while (index < 5)");
			sb.append("index = index + 1;");
			sb.append("end");	
			new ProgressManagerImpl() {
				@Override
				public Object doWork() {
					try {
						evaluateScriptStatic(this, sb.toString());
					} catch (Exception ex) {
						ErrorHandler.logAndReportException(ex);
					}
					return null;
				}
			}.invokeNow();
						
			System.exit(0);
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
		
	}

	public ScriptParser() {
	}

	public ScriptParser(boolean flag) {
		this();
	}
		
	/**
	 * addAll bypasses addVariable, so if an equal node is already here, the earlier entry stays
	 * first and wins later indexOf lookups.
	 */
	public void addGlobalVariables(ScriptParser scriptParser) {	
		ArrayList<VariableNode> variableList = scriptParser.getVariableList();		
		this.variableList.addAll(variableList);	
	}
	
	/**
	 * Callers must use the returned node: when an equal node is already stored, that instance is
	 * returned and the argument is dropped.
	 */
	public VariableNode addVariable(VariableNode variableNode) {
		int index = variableList.indexOf(variableNode);
		if (index < 0) {
			variableList.add(variableNode);
			return variableNode;
		}
		return variableList.get(index);
	}

	/**
	 * Turns each property with a non-empty value into a typed variable. Names ending in "file" or
	 * "path" become FileDataClass with an optional "?n" number, so "a.dat?3" gives
	 * FileDataClass("a.dat", 3). "true" and "false", in any case, become 1.0 and 0.0. Other
	 * numeric text becomes a Double, and anything else stays a String.
	 */
	public void addVariablesFromProperties(Properties properties) {	
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {			
			String name = entry.getKey().toString();			
			Object object = entry.getValue();			
			String value = object.toString();			
			if (value.length() == 0) {				
				continue;
			}
			VariableNode variableNode = new VariableNode(name);			
			variableNode = addVariable(variableNode);			
			if (name.endsWith("file") || name.endsWith("path")) {			
				int index = value.indexOf("?");				
				int number = -1;				
				// A "?" at position 0 is kept as part of the path and the number stays -1; a bad
				// number is reported, the suffix is still cut off, and the number stays -1.
				if (index > 0) {					
					String numberString = value.substring(index + 1);					
					value = value.substring(0, index);					
					try {						
						number = Integer.parseInt(numberString);						
					} catch (NumberFormatException ex) {						
						ErrorHandler.logAndReportException(ex);					
					}				
				}				
				FileDataClass fileDataClass = new FileDataClass(value, number);				
				variableNode.setResultObject(fileDataClass);		
				variableNode.setDataTreeInterface(fileDataClass);		
				variableNode.setVariableClass(FileDataClass.class);			
			} else {				
				try {					
					if (value.equalsIgnoreCase("true")) {						
						value = "1";					
					} else if (value.equalsIgnoreCase("false")) {						
						value = "0";					
					}					
					Double d = Double.valueOf(value);					
					variableNode.setResultObject(d);					
					variableNode.setVariableClass(Double.class);					
				} catch (NumberFormatException ex) {					
					// Stores the original property value object, not the text that failed to
					// parse.
					variableNode.setResultObject(object);					
					variableNode.setVariableClass(String.class);					
				}			
			}		
		}	
	}

	@Override
	public Lexikator createLexikator() {
		return new ScriptLexikator();
	}

	/**
	 * Parses with throwException set, so any syntax error stops the run before anything executes;
	 * the manager gets this parser as its argument before parsing starts.
	 */
	public ScriptPerformance evaluateScript(ProgressManager pManager, String scriptString)
			throws PolynomException, MethodCallException, ScriptInformationException {
		this.pManager = pManager;
		if (pManager != null) {
			pManager.setArguments(new Object[] { this });
		}
		parseScript(scriptString, true);
		executeFunction(root);
		this.pManager = null;
		return scriptPerformance;
	}

	@Override
	public final PolyNode executeFunction(PolyNode root) throws MethodCallException, PolynomException, ScriptInformationException {
		
		if (root == null) {
			return null;
		}

		switch (root.getType()) {
			case 91: {
				// Evaluates the bracketed parameter list first, then lets the node build the array
				// from it.
				return ((ScriptNode) root).array(executeFunction(root.getRight()));
			}
			case 123: {
				return ((ScriptNode) root).objIntervall(executeFunction(root.getRight()));
			}
			case 61: {
				// Evaluates the right side before assigning it to the left node.
				return ((ScriptNode) root.getLeft()).assign(executeFunction(root.getRight()));
			}
			case 46: {
				((ScriptNode) root.getLeft()).transfer(root.getRight());
				return executeFunction(root.getRight());
			}
			case 58: {
				// Builds the interval from the children without evaluating them.
				return root.interval(root.getLeft(), root.getRight());
			}
			case 2001: {
				// Arguments are evaluated before the call, and the progress manager is passed
				// through to the method.
				return ((ScriptNode) root).method(pManager, executeFunction(root.getRight()));
			}
			case 1002:
			case 2002:
			case 2003:
			case 2004: {
				// Leaf types created by factor() evaluate to themselves.
				return root;
			}
			case 64: {
				PolyNode target = executeFunction(root.getLeft());
				PolyNode object = executeFunction(root.getRight());
				// The result goes through executeLeaf, so an operator result comes back with its
				// children cleared.
				return executeLeaf(((ScriptNode) target).add(pManager, object));
			}
			case 43: {
				// Both sides must evaluate to numbers, and the result is a new numeric (type 3)
				// node, so 2 + 3 gives a node holding 5.0.
				return new ScriptNode(3, executeFunction(root.getLeft()).getNum() + executeFunction(root.getRight()).getNum());
			}
			case 45: {
				return new ScriptNode(3, executeFunction(root.getLeft()).getNum() - executeFunction(root.getRight()).getNum());
			}
			case 44: {
				// Execute leaves
				root.setLeft(executeLeaf(root.getLeft()));
				root.setRight(executeLeaf(root.getRight()));
				return root;
			}
			case 3006: {
				// Any exception in the try part stores its message in a variable named
				// "exception", and the statements after the block still run.
				try {
					executeFunction(root.getLeft());
				} catch (Exception ex) {
					VariableNode variableNode = new VariableNode("exception");
					variableNode = addVariable(variableNode);
					variableNode.setToken(ex.getMessage());
				}
				return executeFunction(root.getRight());
			}
			case 3001: {
				// Any nonzero condition counts as true; the else branch is optional.
				if (executeFunction(((ConditionNode) root).getNode()).getNum() != 0) {
					executeFunction(root.getLeft());
				} else if (((ConditionNode) root).getElseNode() != null) {
					executeFunction(((ConditionNode) root).getElseNode());
				}
				return executeFunction(root.getRight());
			}
			case 3003: {
				// The loop continues only while the condition equals exactly 1. The body is cloned
				// on each pass so that in-place changes, such as those in the parameter-list case,
				// never touch the stored body.
				while (executeFunction(((ConditionNode) root).getNode()).getNum() == 1) {
					executeFunction((PolyNode) root.getLeft().clone());
				}
				return executeFunction(root.getRight());
			}
			case 3004:
			case 3008:
			case 3009: {
				
				PolyNode foreachPoly = root;

				ForEachNode forEachNode = (ForEachNode) foreachPoly;
				PolyNode listPoly = forEachNode.getExpr();
				// The list expression must evaluate to a node whose value is an Object array.
				listPoly = executeFunction(listPoly);
				Object[] objectList = (Object[]) listPoly.getValue();

				if (objectList == null) {
					throw new PolynomException("Foreach list is not created");
				}

				final VariableNode varNode = forEachNode.getVarNode();
				// The group maximum is set to the element count, and runForEach adds one step per
				// element.
				final int groupIndex = pManager.setGroupMaximumAndReset(objectList.length);
				final ForEachNode fnode = forEachNode;

				final Object[] array = objectList;
				// Type 3004 iterates sequentially. Type 3008 hands the elements to a Threader; the
				// bodies share the loop variable and all script variables, so they run one at a time.
				// Type 3009 runs no iterations at all, but still resets and hides the group
				// progress.
				if (foreachPoly.getType() == 3004) {
					// An exception here ends the loop and reaches the caller, while in the
					// threaded branch each failing element is only reported and the rest still
					// run.
					for (int index = 0; index < objectList.length; index++) {
						runForEach(fnode, index, objectList, varNode, groupIndex);
					}
					
				} else if (foreachPoly.getType() == 3008) {
					new Threader() {
						@Override
						protected void doOp(boolean debug, int start, int end) {
							for (int i = start; i < end; i++) {
								try {
									synchronized (varNode) {
										runForEach(fnode, i, array, varNode, groupIndex);
									}
								} catch (Exception ex) {
									ErrorHandler.logAndReportException(ex);
								}
							}
						}
					}.execute(objectList.length);
				}
				
				// Hides the group progress bar after the loop and before the rest of the script
				// runs.
				pManager.showGroupProgressBar(false);
				return executeFunction(root.getRight());
			}
			case 4001: {
				try {
					System.currentTimeMillis();
					executeFunction(root.getLeft());
				} catch (PolynomException ex) {
					// Script and information exceptions pass through unchanged; any other failure
					// is reported and wrapped with the formatted failing statement, so the error
					// names the command.
					throw ex;
				} catch (ScriptInformationException ex) {
					throw ex;
				} catch (Exception ex) {
					ErrorHandler.logAndReportException(ex);					
					String command = ScriptEditorPanel.formatPolyNode(root.getLeft());
					throw new PolynomException(ex.getMessage(), command, ex);
				}
				executeFunction(root.getRight());
				return null;
			}
		}
		
		// Any other type goes to the inherited evaluator, and its double is wrapped in a numeric
		// node.
		return new PolyNode(3, super.recExecute(root));
	}

	public ScriptPerformance getPerformance() {
		return scriptPerformance;
	}
	
	@Override
	public PolyNode getRoot() {
		return root;
	}
	
	public VariableNode getVariable(String variableName) {
		VariableNode variableNode = new VariableNode(variableName);
		int index = variableList.indexOf(variableNode);
		if (index >= 0) {
			return variableList.get(index);
		}
		return null;
	}

	/**
	 * Without throwing, errors become ErrorNodes in the returned tree.
	 */
	public PolyNode parseScript(String scriptString) throws PolynomException {
		return parseScript(scriptString, false);
	}
	
	public PolyNode parseScript(String scriptString, boolean throwException) throws PolynomException {
		this.throwException = throwException;
		root = null;
		// Resets the tree, loads the text and reads the first token before block() starts, because
		// block() dispatches on curId.
		lexikator.setPolynom(scriptString);
		curId = lexikator.getTokenID();
		root = block();
		return root;
	}

	public void setMethodDescription(MethodDescription methodDescription) {
		this.methodDescription = methodDescription;
	}

	public void setProgressManager(ProgressManager pManager) {
		this.pManager = pManager;
	}

	@Override
	protected PolyNode expression() throws PolynomException {
		PolyNode node = string();
		while (true) {
			switch (curId) {
				case 61: {
					int value = match(curId);
					node = new PolyNode(node, value, string());
					checkVariableAssignment(node);
					break;
				}
				default:
					return node;
			}
		}
	}

	@Override
	protected PolyNode factor() throws PolynomException {
		// Type and token are captured before match() moves on to the next token.
		int type = curId;
		String token = lexikator.getToken();
		PolyNode r;

		switch (curId) {
			case 40:
				match(curId);
				r = new PolyNode(null, 7, expression());
				match(41);
				return r;
			case 11:
				r = new PolyNode(3, Double.POSITIVE_INFINITY);
				match(curId);
				return r;
			case 34:
			case 41:
			case 59:
				// These tokens are not consumed, which leaves them for the caller to match.
				return null;
			case 35:
				r = new ScriptNode(null, type, token, null);
				match(curId);
				return r;
			case 3:
				r = new PolyNode(type, lexikator.getDouble());
				match(curId);
				return r;
			case 2004:
				match(curId);
				return new ScriptNode(null, type, token, null);
			case 45:
				match(curId);
				// Unary minus wraps the following factor in a type 8 node.
				return new PolyNode(null, 8, factor());

			case 2002:
				match(curId);
				// Going through addVariable makes every use of a name share one node.
				return addVariable(new VariableNode(token));
			case 2003:
				match(curId);
				return addVariable(new VariableArrayNode(token, null));

			case 2001:
				match(curId);
				match(40);
				PolyNode fnode = new ScriptNode(null, type, token, parameters());
				if (!fnode.hasError()) {
					// The closing parenthesis is matched only when the call node has no error.
					match(41);
				}
				return fnode;

			case 1002:
				match(curId);
				// Converts line and tab markers in string literals into real characters.
				token = checkForImplicitCharactors(token);
				return new ScriptNode(null, type, token, null);
			case 64: {
				match(64);
				ScriptNode node = new ScriptNode(null, type, token, null);
				return node;
			}
			case 123: {
				match(type);
				ScriptNode node = new ScriptNode(null, type, token, parameters());
				match(125);
				return node;
			}
			case 91: {
				match(type);
				ScriptNode node;
				// Empty brackets get a preset empty Double array instead of a parsed parameter
				// list.
				if (check(93)) {
					ScriptNode node2 = new ScriptNode(3, "Empty");
					node2.setResultObject(new Double[0]);
					node = new ScriptNode(null, type, token, node2);
				} else {
					node = new ScriptNode(null, type, token, parameters());
				}
				match(93);
				return node;
			}
			case 1001:
				match(1001);
				return new ScriptNode(null, type, token, null);

			default:
				throw new PolynomException("Cannot recognize element: \"" + token + "\"");
		}
	}
	
	/**
	 * Parses a string taking into account a hierarchy of operations. 
	 */
	protected PolyNode string() throws PolynomException {
		// Combines its five operators from left to right above the term level, so "a - b - c"
		// becomes ((a - b) - c).
		PolyNode node = term();
		while (true) {
			switch (curId) {
			case 38:
			case 43:
			case 45:
			case 64:
			case 124:
				int value = match(curId);
				node = new PolyNode(node, value, term());
				break;
			default:
				return node;
			}
		}
	}

	@Override
	protected PolyNode term() throws PolynomException {
		// Binds tighter than string(), and this level includes member access and intervals. Each
		// new binary node goes to checkMethod so that a call after member access is checked as
		// soon as it is parsed.
		PolyNode node = factor();
		while (true) {
			switch (curId) {
			case 37:
			case 42:
			case 46:
			case 47:
			case 58:
			case 60:
			case 62:
			case 94:
				int value = match(curId);
				node = new PolyNode(node, value, factor());
				checkMethod(node);
				break;
			default:
				return node;
			}
		}
	}
		
	/**
	 * Block terminators are returned without being consumed so the enclosing construct can match
	 * them; end of input (0) returns null and ends the chain.
	 */
	private PolyNode block() throws PolynomException {
		try {			
			int type = curId;			
			String token = lexikator.getToken();				
			switch (curId) {
				case 3004:
				case 3008:
				case 3009: {
					match(curId);
					match(40);
					String variable = lexikator.getToken();
					match(2002);
					VariableNode varNode = new VariableNode(variable);
					varNode = addVariable(varNode);
					match(58);
					PolyNode expr = expression();
					match(41);
					// The loop variable takes its class from the list expression's return type, so
					// method checks inside the body can resolve it; this is null when no
					// MethodDescription is set.
					varNode.setVariableClass(checkMethod(expr));
					PolyNode foreachLeaf = block();
					match(3005);
					// The body becomes the left child, and the statements after the loop become
					// the right child.
					return new ForEachNode(foreachLeaf, type, token, block(), varNode, expr);
				}
				case 3006: {
					match(curId);
					PolyNode trypart = block();
					match(3007);
					return new ScriptNode(trypart, type, token, block());
				}
				case 3003:
				case 3001: {
					match(curId);
					match(40);
					PolyNode expr = expression();
					match(41);
					PolyNode ifpart = block();
					PolyNode elsepart = null;
					// Only the if form accepts an else part.
					if (type == 3001 && check(3002)) {
						match(3002);
						elsepart = block();
					}
					match(3005);
					return new ConditionNode(expr, ifpart, elsepart, type, token, block());
				}
				case 5001: {
					match(type);
					match(40);
					token = lexikator.getToken();
					// A comma-separated token makes the user choose one entry; the choice is
					// stored in the variable "application" and turned into a file name.
					if (token.contains(",")) {
						// returns "use brz file" which filename is returned by command
						try {
							token = EvinceScriptCommands.showInputDialog(pManager, "option", "Select application", token).toString();
							VariableNode variableNode = new VariableNode("application");
							variableNode = addVariable(variableNode);
							variableNode.setToken(token);
							token = "BreezeOutput" + token + ".xml";
						} catch (Exception ex) {
							ErrorHandler.logAndReportException(ex);
						}
					}
					match(1002);
					try {
						String scriptString = ScriptManager.getScriptFileByName(token).getScript();
						// The named script's text is pushed into the lexer, so its tokens are
						// parsed in place of the include; a lookup failure becomes a
						// PolynomException handled below.
						lexikator.insertString(scriptString);
					} catch (Exception ex) {
						throw new PolynomException(ex.getMessage());
					}
					match(41);
					match(59);
					return new PolyNode(expression(), 4001, block());
				}
				case 3005:
				case 3007:
				case 3002: {
					return new ScriptNode(null, curId, token, null);
				}
				case 1001:
				case 2004: {
					return new PolyNode(expression(), 4001, block());
				}
				case 0: {
					return null;
				}
				case 6001: {
					match(curId);
					match(40);
					// Only this one argument loads variables from a properties file chosen by the
					// user; any other argument is consumed and ignored.
					if (lexikator.getToken().equalsIgnoreCase("breeze")) {
						File file = ScriptHelper.chooseFromList(ScriptHelper.getBreezeProperties());
						if (file != null) {
							addVariablesFromProperties(ScriptHelper.loadProperties(file));
						}
					}
					match(1002);
					match(41);
					match(59);
					PolyNode node = new PolyNode(null, 4001, block());
					return node;
				}
				default: {
					// An expression statement must end with token 59 before the rest of the script
					// is parsed.
					PolyNode node = expression();
					checkMethod(node);
					match(59);
					node = new PolyNode(node, 4001, block());
					return node;
				}
			}
		} catch (PolynomException ex) {
			String errorToken = lexikator.getErrorToken();
			// The exception's own error token is preferred over the lexer's current one.
			if (ex.hasErrorToken()) {
				errorToken = ex.getErrorToken();
			}
			if (throwException) {
				ex.setErrorToken(errorToken);
				throw ex;
			}
						
			// Get next TokenID
			curId = lexikator.getTokenID(); // create error branch
			// One token is skipped and the rest of the script is still parsed under the ErrorNode,
			// so one bad statement does not hide later ones.
			ErrorNode er = new ErrorNode(ex, 2, errorToken, block());
			return er;
		}
	}

	/**
	 * Only these exact spellings are replaced, so "a<br>b" becomes "a", a newline and "b", while
	 * "<Br>" stays as written.
	 */
	private String checkForImplicitCharactors(String command) {
		command = replace(command, "<BR>", "\n");
		command = replace(command, "<br>", "\n");
		command = replace(command, "%BR%", "\n");
		command = replace(command, "%br%", "\n");
		command = replace(command, "%tab%", "\t");
		return command;
	}

	/**
	 * Returns null when checks are off. For member access on a variable, the variable's class
	 * selects the method; a plain call looks it up with a null class. Any non-call node counts as
	 * StringDataClass. When a method is missing, the message tells an uninitialised variable apart
	 * from an unknown method.
	 */
	private Class checkMethod(PolyNode node) throws PolynomException {
		if (methodDescription == null) {
			return null;
		}
		VariableNode variableNode = null;
		Class clazz = null;

		if (node != null && node.getType() == 46 && node.getLeft() instanceof VariableNode) {
			PolyNode leftNode = null;
			leftNode = node.getRight();
			variableNode = (VariableNode) node.getLeft();
			if (variableNode != null) {
				clazz = variableNode.getVariableClass();
			}
			node = leftNode;
		}

		if (node != null && node.getType() == 2001) {
			ScriptNode sn = (ScriptNode) node;

			String methodName = sn.getToken();

			ScriptMethod scriptMethod = ScriptManager.getScriptMethod(clazz, methodName);
			if (scriptMethod == null) {
				if (variableNode != null) {
					if (variableNode.getVariableClass() == null) {
						throw new PolynomException("Variable \"" + variableNode.getVariableName() + "\" has not been initiated", variableNode.getVariableName());
					}
					throw new PolynomException("Cannot found method \"" + methodName + "\" for variable \"" + variableNode.getVariableName() + "\"", methodName);
				}
				throw new PolynomException("Cannot found method \"" + methodName + "\"", methodName);
			}
			
			checkParameter(methodName, clazz, node.getRight());

			Class returnClass = scriptMethod.returnClass;
			return returnClass;
		}
		return StringDataClass.class;
	}

	/**
	 * Walks comma trees recursively. Only a VariableNode with no class yet fails: file-like names
	 * or described options raise a "choose" exception, "variable" also carries the assigned
	 * variables, and any other name reports an uninitialised variable.
	 */
	private void checkParameter(String methodName, Class clazz, PolyNode right) throws PolynomException {
		if (right == null) {
			// do nothing;
		} else if (right.getType() == 44) {
			checkParameter(methodName, clazz, right.getLeft());
			checkParameter(methodName, clazz, right.getRight());
		} else if (right instanceof VariableNode) {
			VariableNode vn = (VariableNode) right;
			Class variableClass = vn.getVariableClass();
			if (variableClass == null) {
				// test if method should use filename
				String variableName = vn.getVariableName();				
				if (variableName.equalsIgnoreCase("filename") || variableName.equalsIgnoreCase("filepath") || variableName.equalsIgnoreCase("modelfile")
						|| methodDescription.hasOption(methodName, clazz, variableName)) {
					throw new PolynomException(methodName, clazz, "Click to choose " + variableName, variableName);
				} else if (variableName.equalsIgnoreCase("variable")) {
					throw new PolynomException(methodName, clazz, "Click to choose " + variableName, variableName, getAssignedVariables());
				}
				throw new PolynomException("Variable \"" + variableName + "\" has not been initiated", variableName);
			}
		}
	}

	/**
	 * Sets the variable's class at parse time, so a later statement can call methods on it only if
	 * this assignment came earlier in the text.
	 */
	private void checkVariableAssignment(PolyNode node) throws PolynomException {
		if (methodDescription == null) {
			return;
		}
		if (node.getType() == 61 && node.getLeft() instanceof VariableNode) {
			VariableNode vNode = (VariableNode) node.getLeft();
			Class clazz = checkMethod(node.getRight());
			if (clazz == null) {
				throw new PolynomException("Variable \"" + vNode.getVariableName() + "\" has nothing to be assigned to", vNode.getVariableName());
			} else {
				vNode.setVariableClass(clazz);
			}
		}
	}

	/**
	 * Operator nodes are run and their result is cut loose from its children so it acts as a plain
	 * leaf; other nodes run for their side effects and come back unchanged.
	 */
	private PolyNode executeLeaf(PolyNode node) throws MethodCallException, PolynomException, ScriptInformationException {
		if (node.getType() == 46 || node.getType() == 64 || node.getType() == 43
				|| node.getType() == 45 || node.getType() == 42
				|| node.getType() == 47) {
			node = executeFunction(node);
			node.setLeft(null);
			node.setRight(null);
		} else {
			executeFunction(node);
		}
		return node;
	}

	/**
	 * Collects only variables whose class is known, as choices for the "variable" prompt.
	 */
	private List getAssignedVariables() {
		List list = new ArrayList();
		for (VariableNode variableNode : variableList) {
			if (variableNode.getVariableClass() != null) {
				list.add(variableNode);
			}
		}
		return list;
	}

	private ArrayList<VariableNode> getVariableList() {
		return variableList;
	}

	/**
	 * Separated items chain to the left under the separator's type, which is the shape the comma
	 * cases in executeFunction and checkParameter walk.
	 */
	private PolyNode parameters() throws PolynomException {
		PolyNode node = expression();
		while (true) {
			if (curId == 44 || curId == 64) {
				int value = match(curId);
				node = new PolyNode(node, value, expression());
			} else {
				break;
			}
		}
		return node;
	}

	private void println(Object object) {
	}

	/**
	 * Prints the tree in order with left children first, indenting by depth and showing each type
	 * as a character.
	 */
	private void printTree(PolyNode node, int id) {
		if (node != null) {
			printTree(node.getLeft(), id + 1);
			for (int i = 0; i < id; i++) {
				System.out.print(" ");
			}
			System.out.print("| ");
			char c = (char) node.getType();
			System.out.print(c);
			if (node.getValue() != null) {
				System.out.print("[" + node.getValue().toString() + "]");
			}
			System.out.println("");
			printTree(node.getRight(), id + 1);
		}
	}

	/**
	 * Replaces non-overlapping matches from left to right, so "a%br%%br%" becomes "a" and two
	 * newlines; it returns the input unchanged when there is no match.
	 */
	private String replace(String str, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuilder result = new StringBuilder();
		e = str.indexOf(pattern);
		if (e == -1) {
			return str;
		}
		int length = pattern.length();
		char[] chars = str.toCharArray();
		while ((e = str.indexOf(pattern, s)) != -1) {
			result.append(chars, s, e - s);
			result.append(replace);
			s = e + length;
		}
		result.append(chars, s, chars.length - s);
		return result.toString();
	}

	private void runForEach(ForEachNode fnode, int index, Object[] objectList, final VariableNode varNode, final int groupIndex) throws MethodCallException, PolynomException, ScriptInformationException {
		println("Looping index " + (index + 1) + " of " + objectList.length);
		// Each iteration runs a fresh clone of the body, because running it changes nodes in
		// place.
		PolyNode foreachLeaf = (PolyNode) fnode.getLeft().clone();

		// DataTreeInterface elements are attached as data, Doubles make the variable numeric, and
		// all other elements are stored as their text.
		if (objectList[index] instanceof DataTreeInterface) {
			varNode.setDataTreeInterface((DataTreeInterface) objectList[index]);
		} else if (objectList[index] instanceof Double) {
			varNode.setNum((Double) objectList[index]);
			varNode.setType(3);
		} else {
			varNode.setToken(objectList[index].toString());
		}

		executeFunction(foreachLeaf);
		// Progress steps forward only after the body finishes without throwing.
		pManager.incStepGroup(groupIndex);
	}
}
