/*
 * Test assertions that compare Frame values with expected float arrays, where each failure names
 * the line and band. The per-row closeTo is the base: the whole-frame and list versions loop over
 * it, and the list versions catch its error to print every frame's first row before rethrowing.
 * findPos locates an expected row among frames, and the RawFrame version compares two frame lists
 * element by element.
 */
package se.telsatia.breeze.common.util.test.asserts;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.RtDataFormat;

public class AssertFrame
{
	/**
	 * Row p of the frame is checked against expected[p] with a fixed delta of 0.01, so expected
	 * needs at least as many rows as the frame.
	 */
	public static void closeTo(Frame actual, float[][] expected, int line)
	{
		final double delta = 0.01;
		
		for(int p = 0; p < actual.rows.value; p++)
		{
			closeTo(actual, expected[p], line, p, delta);
		}
	}

	public static void closeTo(Frame actual, float[] expected, int line, int p, double delta)
	{
		try
		{
			for(int w = 0; w < actual.columns.value; w++)
			{
				AssertCloseTo.assertThatNumberIsCloseTo(actual.getFrameValue(p, w), expected[w], delta);
			}
		}
		catch(AssertionError e)
		{
			// Rethrows as FrameAssertionError so the message shows the whole actual row and the
			// expected row, keeping the original error as the cause.
			throw new FrameAssertionError(actual, line, p, expected, e);
		}
	}

	@SuppressWarnings("serial")
	public static class FrameAssertionError extends AssertionError
	{
		public FrameAssertionError(Frame actual, int line, int p, float[] expected, AssertionError cause)
		{
			super(String.format("Frame (line %d, band %d) is not close, " + "actual: %s, expected: %s", line, p, frameToString(actual, p), arrayToString(expected)), cause);
		}

		public static String frameToString(Frame frame, int p)
		{
			List<String> str = new ArrayList<>();
			for(int w = 0; w < frame.columns.value; w++)
			{
				str.add(RtDataFormat.toString(frame.getFrameValue(p, w)));
			}
			return String.join(", ", str);
		}

		public static String arrayToString(float[] array)
		{
			List<String> str = new ArrayList<>();
			for(float f : array)
			{
				str.add(RtDataFormat.toString(f));
			}
			return String.join(", ", str);
		}
	}

	public static void closeTo(List<Frame> actual, float[][] expected, int start, int w)
	{
		closeTo(actual, expected, start, w, 0.01);
	}

	/**
	 * Frame i is checked against expected[k % expected.length], with k counting from 0 at start,
	 * so expected repeats: with three rows and start 5, frames 5, 6, 7 and 8 use rows 0, 1, 2 and
	 * 0. w is passed on as the row index of each frame.
	 */
	public static void closeTo(List<Frame> actual, float[][] expected, int start, int w, double delta)
	{
		try
		{
			for(int i = start, k = 0; i < actual.size(); i++, k++)
			{
				AssertFrame.closeTo(actual.get(i), expected[k % expected.length], i, w, delta);
			}
		}
		catch(AssertionError e)
		{
			System.out.println("AssertionError: " + e.getMessage());
			System.out.println("StartPos: " + start);

			for(int i = 0; i < actual.size(); i++)
			{
				System.out.println(String.format("Line: %d\tactual: %s, expected: %s", i, FrameAssertionError.frameToString(actual.get(i), 0), FrameAssertionError.arrayToString(expected[i % expected.length])));
			}
			throw e;
		}
	}

	public static void closeTo(List<Frame> actual, float[][][] expected, int p, int start, int w, double delta)
	{
		try
		{
			for(int i = start, k = 0; i < actual.size(); i++, k++)
			{
				AssertFrame.closeTo(actual.get(i), expected[k % expected.length][p], i, w, delta);
			}
		}
		catch(AssertionError e)
		{
			System.out.println("AssertionError: " + e.getMessage());
			System.out.println("StartPos: " + start);

			for(int i = 0; i < actual.size(); i++)
			{
				System.out.println(String.format("Line: %d\tactual: %s, expected: %s", i, FrameAssertionError.frameToString(actual.get(i), 0), FrameAssertionError.arrayToString(expected[i % expected.length][p])));
			}
			throw e;
		}
	}

	/**
	 * Returns how many frames past start the first exact match of row 0 lies, or 0 when nothing
	 * matches, which is also the result when the match is at start itself.
	 */
	public static int findPos(List<Frame> actual, float[] expected, int start)
	{
		for(int i = start; i < actual.size(); i++)
		{
			if(frameEquals(expected, actual.get(i)))
			{
				return i - start;
			}
		}
		return 0;
	}

	private static boolean frameEquals(float[] expected, Frame frame)
	{
		for(int i = 0; i < expected.length; i++)
		{
			// Compares with !=, so only exactly equal floats match, and only the first
			// expected.length columns of row 0 are checked.
			if(frame.getFrameValue(0, i) != expected[i])
			{
				return false;
			}
		}
		return true;
	}

	public static void closeTo(List<RawFrame> actual, List<RawFrame> expected)
	{
		closeTo(actual, expected, 0.001);
	}

	public static void closeTo(List<RawFrame> actual, List<RawFrame> expected, double delta)
	{
		// The dimensions come from each actual frame, with columns as p and rows as w.
		MatcherAssert.assertThat("Should have same number of frames", actual.size(), Matchers.is(expected.size()));

		for(int f = 0; f < actual.size(); f++)
		{
			RawFrame af = actual.get(f);
			RawFrame ef = expected.get(f);

			for(int p = 0; p < af.columns.value; p++)
			{
				for(int w = 0; w < af.rows.value; w++)
				{
					AssertCloseTo.assertThatNumberIsCloseTo("f: " + f + ", p: " + p + ", w: " + w, af.getFrameValue(w, p), ef.getFrameValue(w, p), delta);
				}
			}
		}
	}
}
