/*
 * Defines an action function carrying four text parameters for an OPC-UA connection, plus a nested
 * Info factory that creates it, names it and lists it only in development mode.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.frontend.BreezeFrame;

public class OpcUaAction extends AbstractActionFunction
{
	public OpcUaAction(AbstractBreezeFunctionInfo info)
	{
		super(info);
		addParameter(new TextParameter("host", "IP", "", ""));
		addParameter(new TextParameter("path", "Path", "", ""));
		// The last argument marks user name and password as "(Optional)", unlike host and path.
		addParameter(new TextParameter("username", "User name", "", "(Optional)"));
		addParameter(new TextParameter("password", "Password", "", "(Optional)"));
	}

	/**
	 * Info links OpcUaAction to the function tree; createFunction passes this Info back as the
	 * function's descriptor.
	 */
	public static class Info extends AbstractActionInfo
	{
		@Override
		public AbstractBreezeFunction createFunction()
		{
			return new OpcUaAction(this);
		}

		@Override
		public String toString()
		{
			return "OpcUaAction";
		}

		@Override
		public String getDescription()
		{
			return "OPC-UA";
		}

		@Override
		public boolean isVisibleInList()
		{
			// Listing follows the static BreezeFrame.development flag, so the action is hidden
			// when that flag is false.
			return BreezeFrame.development;
		}

		@Override
		public String getImageIcon()
		{
			return null;
		}

		@Override
		public String getHelp()
		{
			return null;
		}
	}
}
