package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

/**
 * This is where to add factors to the object. A standard set of factors are
 * already added, but users can add more using this API
 */
public interface SpatialObjectFactorList {

	/**
	 * The object has been added and it will be output.
	 *
	 * @param sampleOfObject An optional sample, may be null
	 * @param object         Object
	 */
	public abstract void initObject(BasicSample sampleOfObject, RtSpatialObject object);

}
