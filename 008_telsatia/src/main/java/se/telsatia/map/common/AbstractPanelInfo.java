/*
 * Base for descriptors that build a Swing panel for an object, report their panel kind and say
 * whether they accept an object.
 */
package se.telsatia.map.common;

import javax.swing.JPanel;

import se.telsatia.map.main.extclass.AbstractInfo;

public abstract class AbstractPanelInfo extends AbstractInfo {
	/**
	 * Values returned by getType, telling selection panels from import panels.
	 */
	public static final byte SELECTION_PANEL = 0;
	public static final byte IMPORT_PANEL = 1;

	@Override
	protected void cleanUpChild(){
		
	}

	public abstract JPanel createPanel(Object object);

	public abstract byte getType();
	
	public abstract boolean supportObject(Object object);


}
