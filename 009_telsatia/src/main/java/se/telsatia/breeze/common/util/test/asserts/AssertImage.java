/*
 * Compares two images decoded by ImageIO, asserting equal width, height and band count and then
 * every sample within a tolerance; IOException is rethrown as RuntimeException.
 */
package se.telsatia.breeze.common.util.test.asserts;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;

public class AssertImage
{

	public static void assertImageFiles(File expected, File actual)
	{
		try
		{
			assertBufferedImage(ImageIO.read(expected), ImageIO.read(actual));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void assertBufferedImage(BufferedImage expected, BufferedImage actual)
	{
		MatcherAssert.assertThat(expected.getWidth(), CoreMatchers.is(actual.getWidth()));
		MatcherAssert.assertThat(expected.getHeight(), CoreMatchers.is(actual.getHeight()));
		
		WritableRaster actualRaster = actual.getRaster();
		WritableRaster expectedRaster = expected.getRaster();

		MatcherAssert.assertThat(expectedRaster.getNumBands(), CoreMatchers.is(actualRaster.getNumBands()));

		// Samples may differ by up to 20 in their own units: 100 against 119 passes, and 100
		// against 121 fails.
		final float delta = 20;

		for(int x = 0; x < expected.getWidth(); x++)
		{
			for(int y = 0; y < expected.getHeight(); y++)
			{
				for(int p = 0; p < expectedRaster.getNumBands(); p++)
				{
					// getSample returns ints, which are widened here to the double overload of
					// assertEquals that takes a delta.
					Assert.assertEquals("x=" + x + ", y=" + y + ", b=" + p, expectedRaster.getSample(x, y, p), actualRaster.getSample(x, y, p), delta);
				}
			}
		}
	}

}
