/*
 * Text parameter whose stored string names a serial port: reading the value wraps that string in a
 * ComPort, and the choices offered to the user come from the port list held by the TcpManager
 * singleton.
 */
package se.telsatia.breeze.hardware.output;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class ComPortParameter extends TextParameter {

	public ComPortParameter( String group, String label, String description, String defaultValue ) {
		super( group, label, description, defaultValue );
	}
	
	@Override
	public ComPort getValueObj() {
		return getComPort();
	}

	/**
	 * Builds a new ComPort from the current text on each call.
	 */
	public ComPort getComPort() {
		return new ComPort( getValueStr() );
	}
	
	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode heavyweightData) {
		return TcpManager.getInstance().getComPorts().toArray();
	}

}
