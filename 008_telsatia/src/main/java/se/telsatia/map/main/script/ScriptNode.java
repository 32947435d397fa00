/*
 * Expression-tree node for scripts that carries, besides the polynomial number, a token, a data
 * tree handle and a result object. A method node gathers parameters from its left subtree and runs
 * the named method through the ScriptClass that ScriptManager finds for the current tree. A
 * returned tree replaces the handle, and any other non-null value becomes the result. getValue
 * prefers the result object, then the token or number, then the tree handle; createParam uses its
 * own order.
 */
package se.telsatia.map.main.script;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;

public class ScriptNode extends PolyNode implements ScriptInterface
{
	private BasicTreeInterface dti;
	private Object resultObject;

	private String token;

	private Object[] objIntervall;

	public ScriptNode(int supType, BasicTreeInterface dti)
	{
		super(supType, 0.0);
		this.dti = dti;
	}

	public ScriptNode(int type, double value)
	{
		super(type, value);
	}

	public ScriptNode(int type, int value)
	{
		super(type, value);
	}

	public ScriptNode(int supType, String token)
	{
		super(supType, 0.0);
		this.token = token;
	}

	public ScriptNode(PolyNode left, int operator, PolyNode right)
	{
		super(left, operator, right);
	}

	public ScriptNode(PolyNode left, int operator, String token, PolyNode right)
	{
		this(left, operator, right);
		this.token = token;
	}

	/**
	 * Joins the value strings of both nodes into a new string node and changes neither operand.
	 */
	public PolyNode add(ProgressManager progressManager, PolyNode right) throws MethodCallException
	{
		// 1002 is the string node type
		return new ScriptNode(1002, (getValueStr() + right.getValueStr()));
	}

	/**
	 * When the first parameter is a Double or Double[], every parameter must be numeric and all
	 * are flattened into one Double[] (1 and {2,3} give [1,2,3]); otherwise the parameters are
	 * stored as they are, and empty parameters leave objectArray unchanged.
	 */
	public PolyNode array(PolyNode node) throws MethodCallException
	{
		Object[] params = node.getParam();
		if (params.length > 0)
		{
			Object test = params[0];
			if (test instanceof Double || test instanceof Double[])
			{
				List<Double> list = new LinkedList<Double>();
				for (Object param : params)
				{
					if (param instanceof Double)
						list.add((Double) param);
					else if (param instanceof Double[])
						Collections.addAll(list, (Double[]) param);
					else
						throw new MethodCallException("Parameter is not a number");
				}
				Double[] numbers = new Double[list.size()];
				for (int i = 0; i < list.size(); i++)
					numbers[i] = list.get(i).doubleValue();
				objectArray = numbers;
			}
			else if (params.length > 0)
			{
				objectArray = params;
			}
		}
		return this;
	}

	public PolyNode assign(PolyNode right)
	{
		// A right side that is not a ScriptNode is wrapped first, so only its type and number
		// carry over.
		ScriptNode sn = null;
		if (right instanceof ScriptNode)
			sn = (ScriptNode) right;
		else
			sn = new ScriptNode(right.getType(), right.getNum());

		// Precedence: result object with its tree, then a string token, then a number for super
		// type 3, else the tree handle, or the token when there is no tree.
		if (sn.resultObject != null)
		{
			resultObject = sn.resultObject;
			dti = sn.getDataTreeInterface();
		}
		else if (sn.getSuperType() == 1002)
		{
			token = sn.getToken();
			resultObject = null;
		}
		else if (sn.getSuperType() == 3)
		{
			type = 3;
			setNum(sn.getNum());
			resultObject = null;
		}
		else
		{
			dti = sn.getDataTreeInterface();
			resultObject = null;
			if (dti == null)
				token = sn.getToken();
		}
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ScriptNode)
		{
			ScriptNode sn = (ScriptNode) o;
			// Only tokens are compared, ignoring case; a null token on the other node gives false.
			return sn.token != null && (sn.token.equalsIgnoreCase(token));
		}
		return false;
	}

	public BasicTreeInterface getDataTreeInterface()
	{
		return dti;
	}

	@Override
	public double getNum()
	{
		// A Double result, as from a method call, overrides the stored number.
		if (resultObject instanceof Double)
			return ((Double) resultObject).doubleValue();
		return super.getNum();
	}

	public int getSuperType()
	{
		return super.getType();
	}

	public String getToken()
	{
		return token;
	}

	@Override
	public Object getValue()
	{
		if (resultObject != null)
			return resultObject;
		if ((type == 1002 || type == VARIABLE) && dti == null)
			return token;
		if (type == 3)
			return getNum();
		return dti;
	}

	public final PolyNode method(ProgressManager progressManager, PolyNode left) throws MethodCallException
	{
		Object[] objParams = null;
		if (left != null)
			objParams = left.getParam();
		// Primitive double arrays become Double[], and null entries and "#" markers are dropped
		// before the call.
		if (objParams != null)
		{
			List<Object> list = new LinkedList<Object>();
			for (Object obj : objParams)
			{
				if (obj instanceof double[])
				{
					double[] p = (double[]) obj;
					Double[] d = new Double[p.length];
					for (int i = 0; i < p.length; i++)
						d[i] = p[i];
					list.add(d);
				}
				else
				{
					if (obj != null && !obj.equals("#"))
						list.add(obj);
				}
			}
			objParams = list.toArray();
		}

		// Without a ScriptClass for dti the call yields null and the node keeps its previous
		// state.
		Object obj = runMethod(progressManager, dti, token, objParams);
		if (obj instanceof BasicTreeInterface)
		{
			dti = (BasicTreeInterface) obj;
		}
		else if (obj != null)
			resultObject = obj;
		return this;
	}

	public PolyNode objIntervall(PolyNode newnode) throws MethodCallException
	{
		// The raw parameters are kept for createParam, which merges them into one Properties
		// object.
		objIntervall = newnode.getParam();
		return this;
	}

	public void setDataTreeInterface(BasicTreeInterface dti)
	{
		this.dti = dti;
	}

	public void setResultObject(Object result)
	{
		this.resultObject = result;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public PolyNode transfer(PolyNode node)
	{
		ScriptNode toNode = (ScriptNode) node;
		// A string node is always wrapped in a StringDataClass around its token; a variable is
		// wrapped only when it has no tree handle.
		if (type == 1002 || type == VARIABLE && dti == null)
			toNode.setDataTreeInterface(new StringDataClass(token));
		else
			toNode.setDataTreeInterface(dti);
		return node;
	}

	@Override
	protected void createParam(List<Object> list) throws MethodCallException
	{
		// The node contributes the first of: properties built from objIntervall, objectArray,
		// resultObject, or the base class default.
		if (objIntervall != null)
		{
			Properties props = new Properties();
			for (Object obj : objIntervall)
			{
				if (obj instanceof Properties)
					props.putAll((Properties) obj);
				else if (obj != null)
				{
					String str = obj.toString();
					// Text "key=value" becomes a trimmed lowercase key with a trimmed value, e.g.
					// " Width = 3" gives width mapped to 3; text without "=" is ignored, and later
					// keys overwrite earlier ones.
					int pos = str.indexOf("=");
					if (pos >= 0)
					{
						String key = str.substring(0, pos).toLowerCase();
						try
						{
							String value = str.substring(pos + 1);
							props.put(key.trim(), value.trim());
						}
						catch (Exception e)
						{
							throw new MethodCallException("Property " + key + " has no value");
						}
					}
				}
			}
			list.add(props);
		}
		else if (objectArray != null)
		{
			list.add(objectArray);
		}
		else if (resultObject != null)
		{
			list.add(resultObject);
		}
		else
			super.createParam(list);
	}

	private Object runMethod(ProgressManager progressManager, BasicTreeInterface dti, String methodName, Object[] param) throws MethodCallException
	{
		ScriptClass sc = ScriptManager.getClass(dti);
		if (sc != null)
			return sc.callMethod(progressManager, dti, methodName, param);
		return null;
	}
}
