/*
 * Event carrying a data tree node, an optional replacement node, a property code and an optional
 * name and progress manager to the data tree listeners. Every constructor chains to the
 * two-argument one, so the replacement node always starts equal to the main node unless it is
 * given explicitly. cleanUp runs once and then nulls the held references through cleanUpChild,
 * which subclasses extend to drop their own references.
 */
package se.telsatia.map.datasetcontainer.event;

import java.awt.AWTEvent;

import se.telsatia.map.common.cleanup.CleanUpInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class DataTreeEvent extends AWTEvent implements CleanUpInterface {

	/**
	 * Property codes read through getProperty; the name-taking constructor always sets
	 * PROPERTY_NAME.
	 */
	public static final byte PROPERTY_NAME = 0;
	public static final byte PROPERTY_ADD = 1;
	public static final byte PROPERTY_REMOVE = 2;
	public static final byte PROPERTY_INSERT = 3;
	public static final byte PROPERTY_UPDATE = 4;

	/**
	 * Static counter whose value is passed as the AWT event id and then incremented on each
	 * construction.
	 */
	private static int idCounter = 0;
	protected DataTreeInterface dti;
	protected DataTreeInterface rdti;
	protected ProgressManager progressManager;
	private String name = null;
	private boolean hascleanup = false;
	private byte property;

	public DataTreeEvent(Object source, DataTreeInterface dti) {
		super(source, idCounter++);
		this.dti = dti;
		// Defaults the replacement node to the main node so getReplaceDataTreeInterface is never
		// left unset by the shorter constructors.
		rdti = dti;
	}

	public DataTreeEvent(Object source, DataTreeInterface dti, byte property) {
		this(source, dti);
		this.property = property;
	}

	public DataTreeEvent(Object source, DataTreeInterface dti, DataTreeInterface rdti) {
		this(source, dti);
		this.rdti = rdti;
	}

	public DataTreeEvent(Object source, DataTreeInterface dti, String name) {
		this(source, dti, PROPERTY_NAME);
		setName(name);
	}

	/**
	 * Returns true when cleanup has already happened and false on the first call, which is the
	 * only call that runs cleanUpChild.
	 */
	@Override
	public synchronized boolean cleanUp() {
		if (hascleanup) {
			return true;
		}
		hascleanup = true;
		cleanUpChild();
		return false;
	}

	public DataTreeInterface getDataTreeInterface() {
		return dti;
	}

	public String getName() {
		return name;
	}

	public ProgressManager getProgressManager() {
		return progressManager;
	}

	public byte getProperty() {
		return property;
	}

	public DataTreeInterface getReplaceDataTreeInterface() {
		return rdti;
	}

	@Override
	public boolean isCleaned() {
		return hascleanup;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgressManager(ProgressManager progressManager) {
		this.progressManager = progressManager;
	}

	protected void cleanUpChild() {
		dti = null;
		rdti = null;
		progressManager = null;
	}

}
