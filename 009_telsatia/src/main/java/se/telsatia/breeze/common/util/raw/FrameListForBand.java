/*
 * Holds one float array per frame, looked up by frame position.
 */
package se.telsatia.breeze.common.util.raw;

import java.util.ArrayList;

public class FrameListForBand extends ArrayList<float[]>{

	public float[] getFrame(int frame) {
		return get(frame);
	}
}
