package se.telsatia.map.dataimport.image.hdr;

import se.telsatia.breeze.common.util.raw.RtReferenceTarget;

/**
 * The calibrated reflectance of the white reference target of a header file, one value per band.
 */
public class ReferenceTarget extends RtReferenceTarget {

	public ReferenceTarget(float[] values) {
		super(values);
	}

	/**
	 * The target of a header entry, null when the header has none.
	 */
	public static ReferenceTarget fromHdr(float[] values) {
		return values != null ? new ReferenceTarget(values) : null;
	}

	/**
	 * The reflectance of the band.
	 */
	public float getValue(int band) {
		// The band is a zero-based index into the values.
		return getValues()[band];
	}
}
