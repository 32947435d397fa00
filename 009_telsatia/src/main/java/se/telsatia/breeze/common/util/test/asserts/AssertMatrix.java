/*
 * Element-wise matrix assertions. Every array overload is wrapped in a jblas FloatMatrix and
 * passed on until the FloatMatrix or Frame version walks columns p and rows w, comparing each
 * entry within a delta. The loop bounds come from actual, so expected must be at least that large.
 * The default delta is 0.00001 for matrices and 0.0001 for frames.
 */
package se.telsatia.breeze.common.util.test.asserts;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.Frame;

public class AssertMatrix
{

	public static void assertThatMatrixEquals(double[] actual, double[] expected, double delta)
	{
		for(int i = 0; i < actual.length; i++)
		{
			AssertCloseTo.assertThatNumberIsCloseTo("" + i, actual[i], expected[i], delta);
		}

	}

	public static void assertThatMatrixEquals(float[] actual, float[][] expected)
	{
		// A float[] becomes a one-column FloatMatrix, so it is compared with the first column of
		// expected.
		assertThatMatrixEquals(new FloatMatrix(actual), new FloatMatrix(expected));
	}

	public static void assertThatMatrixEquals(float[][] actual, float[][] expected)
	{
		assertThatMatrixEquals(new FloatMatrix(actual), new FloatMatrix(expected));
	}

	public static void assertThatMatrixEquals(float[][] actual, float[][] expected, double delta)
	{
		assertThatMatrixEquals(new FloatMatrix(actual), new FloatMatrix(expected), delta);
	}

	public static void assertThatMatrixEquals(float[] actual, float[] expected, double delta)
	{
		assertThatMatrixEquals(new FloatMatrix(actual), new FloatMatrix(expected), delta);
	}

	public static void assertThatMatrixEquals(FloatMatrix actual, float[][] expected)
	{
		assertThatMatrixEquals(actual, new FloatMatrix(expected));
	}

	public static void assertThatMatrixEquals(FloatMatrix actual, FloatMatrix expected)
	{
		assertThatMatrixEquals(actual, expected, 0.00001);
	}

	public static void assertThatMatrixEquals(FloatMatrix actual, FloatMatrix expected, double delta)
	{
		for(int p = 0; p < actual.getColumns(); p++)
		{
			for(int w = 0; w < actual.getRows(); w++)
			{
				// The message names the entry as column,row, so '2,5' means column 2 and row 5.
				AssertCloseTo.assertThatNumberIsCloseTo(p + "," + w, actual.get(w, p), expected.get(w, p), delta);
			}
		}
	}

	public static void assertThatMatrixEquals(Frame actual, FloatMatrix expected)
	{
		assertThatMatrixEquals(actual, expected, 0.0001);
	}

	public static void assertThatMatrixEquals(Frame actual, FloatMatrix expected, double delta)
	{
		for(int p = 0; p < actual.getColumns().value; p++)
		{
			for(int w = 0; w < actual.getRows().value; w++)
			{
				// Both reads take row w first and column p second.
				AssertCloseTo.assertThatNumberIsCloseTo("p=" + p + ",w=" + w, actual.getFrameValue(w, p), expected.get(w, p), delta);
			}
		}
	}
}
