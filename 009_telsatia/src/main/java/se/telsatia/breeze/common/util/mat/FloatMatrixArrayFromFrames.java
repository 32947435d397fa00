/*
 * Converts a list of raw frames into an array of matrices, one per frame in list order, by
 * wrapping each frame in FloatMatrixFromFrames.
 */
package se.telsatia.breeze.common.util.mat;

import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FloatMatrixFromFrames;

public class FloatMatrixArrayFromFrames
{
	private final List<RawFrame> frames;

	public FloatMatrixArrayFromFrames(List<RawFrame> frames)
	{
		this.frames = frames;
	}

	public FloatMatrix[] array()
	{
		// An empty list gives an empty array.
		final FloatMatrix[] matrixs = new FloatMatrix[frames.size()];
		for (int i = 0; i < frames.size(); i++)
		{
			matrixs[i] = new FloatMatrixFromFrames(frames.get(i));
		}
		return matrixs;
	}
}
