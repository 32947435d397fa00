/*
 * Hamcrest closeTo wrappers that check whether a number, or each element of a float array, lies
 * within delta of the expected value.
 */
package se.telsatia.breeze.common.util.test.asserts;

import org.hamcrest.MatcherAssert;
import org.hamcrest.number.IsCloseTo;

public class AssertCloseTo
{
	public static void assertThatNumberIsCloseTo(String message, double actual, double expected, double delta)
	{
		MatcherAssert.assertThat(message, actual, IsCloseTo.closeTo(expected, delta));
	}

	/**
	 * 0.001 is the default delta when none is given.
	 */
	public static void assertThatNumberIsCloseTo(double actual, double expected)
	{
		MatcherAssert.assertThat(actual, IsCloseTo.closeTo(expected, 0.001));
	}

	public static void assertThatNumberIsCloseTo(double actual, double expected, double delta)
	{
		MatcherAssert.assertThat(actual, IsCloseTo.closeTo(expected, delta));
	}

	/**
	 * Loops over the length of actual only, so extra expected entries are ignored; the index goes
	 * into the failure message, as in 'i=3'.
	 */
	public static void assertThatNumberIsCloseTo(float[] actual, double[] expected, double delta)
	{
		for(int i = 0; i < actual.length; i++)
		{
			assertThatNumberIsCloseTo("i=" + i, actual[i], expected[i], delta);
		}
	}

	public static void assertThatNumberIsCloseTo(float[] actual, float[] expected, double delta)
	{
		for(int i = 0; i < actual.length; i++)
		{
			assertThatNumberIsCloseTo("i=" + i, actual[i], expected[i], delta);
		}
	}
}
