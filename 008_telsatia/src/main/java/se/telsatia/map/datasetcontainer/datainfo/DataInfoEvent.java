/*
 * Records one change to an AbstractDataInfo: a type code, the source and up to two AbstractLayer
 * objects, plus an optional progress manager. The transform constructors pass old and new
 * transforms into the layer slots, which the language allows only if AbstractTransform is an
 * AbstractLayer, so getT1 and getT2 return them. A receiver can mark the event consumed.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.layer.AbstractLayer;

public class DataInfoEvent {

	/**
	 * Type codes returned by getType.
	 */
	public static final byte DATA_ADDED = 0;

	public static final byte DATA_REMOVED = 1;

	public static final byte DATA_UPDATED = 2;

	public static final byte NAME_CHANGED = 3;

	public static final byte VISIBLE_CHANGED = 4;

	public static final byte ORDER_CHANGED = 5;

	public static final byte STRUCTURE_CHANGED = 6;

	public static final byte OBS_UPDATED = 7;

	public static final byte VAR_UPDATED = 8;

	public static final byte OBS_COLUMN_CHANGED = 9;

	public static final byte VAR_COLUMN_CHANGED = 10;

	public static final byte OBS_INCEXC = 11;

	public static final byte VAR_INCEXC = 12;

	public static final byte DESCRIPTION_ADDED = 13;

	public static final byte DESCRIPTION_REMOVED = 14;

	public static final byte NO_ACTION = 15;

	public static final byte TRANSFORMATION_SETTING_UPDATED = 16;

	private final byte type;

	private final AbstractDataInfo source;

	private ProgressManager progressManager;

	private final AbstractLayer layer1;

	private final AbstractLayer layer2;

	private boolean consumed = false;

	/**
	 * No layers and no progress manager.
	 */
	public DataInfoEvent(AbstractDataInfo aSource, byte aType) {
		this(aSource, aType, null, null, null);
	}

	public DataInfoEvent(AbstractDataInfo aSource, byte aType,
			AbstractLayer aLayer1, AbstractLayer aLayer2,
			ProgressManager aProgressManager) {
		source = aSource;
		type = aType;
		layer1 = aLayer1;
		layer2 = aLayer2;
		progressManager = aProgressManager;
	}

	/**
	 * The old transform becomes the first layer; the second layer stays null.
	 */
	public DataInfoEvent(AbstractDataInfo aSource, byte aType, AbstractTransform oldTransform) {
		this(aSource, aType, oldTransform, null, null);
	}

	public DataInfoEvent(AbstractDataInfo aSource, byte aType, AbstractTransform oldTransform, AbstractTransform newTransform) {
		this(aSource, aType, oldTransform, newTransform, null);
	}

	public void consume() {
		// Sets a flag that isConsumed reports; nothing else in the event changes.
		consumed = true;
	}

	public DataSet getDataSet() {
		// Returns null when the event has no source.
		if (source != null)
			return source.getDataSet();
		return null;
	}

	public ProgressManager getProgressManager() {
		return progressManager;
	}

	public AbstractDataInfo getSource() {
		return source;
	}

	public AbstractLayer getT1(){
		return layer1;
	}

	public AbstractLayer getT2(){
		return layer2;
	}

	public byte getType() {
		return type;
	}

	public boolean hasClassChanged() {
		// True when either slot holds a Category, old or new.
		return layer1 instanceof Category
				|| layer2 instanceof Category;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setProgressManager(ProgressManager aProgressManager) {
		progressManager = aProgressManager;
	}

}
