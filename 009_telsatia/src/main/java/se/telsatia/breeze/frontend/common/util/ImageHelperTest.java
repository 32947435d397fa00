/*
 * Exercises the static image operations of ImageHelper with JUnit 4 on a fresh blank image. Most
 * tests pass as long as no exception is thrown, and only the Base64 round trip checks its result.
 */
package se.telsatia.breeze.frontend.common.util;

import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

public class ImageHelperTest
{
    BufferedImage image;

    @Before
    public void createTestImage()
    {
        // The image is rebuilt before every test, so no test sees changes made by another.
        image = new BufferedImage( 10, 10, BufferedImage.TYPE_INT_ARGB );
    }

    @Test
    public void testImageToBufferedImage()
    {
        ImageHelper.imageToBufferedImage( image );
    }

    @Test
    public void testMakeColorTransparent()
    {
        ImageHelper.makeColorTransparent( image, Color.red );
    }

    @Test
    public void testRotate()
    {
        ImageHelper.rotate( image, 90.0 );
    }

    @Test
    public void testImgToBase64StringWithAlpha()
    {
        // The image is encoded to a Base64 string and decoded back, and the decoded image must not
        // be null.
        assertNotNull( ImageHelper.base64StringToImg( ImageHelper.imgToBase64String( image ) ) );
    }

    @Test
    public void testScaleImage()
    {
        // Both values of the boolean flag are run, so each branch it selects gets exercised.
        ImageHelper.scaleImage( image, 10, 10, true );
        ImageHelper.scaleImage( image, 10, 10, false );
    }

    @Test
    public void testScaleImagePercent()
    {
        ImageHelper.scaleImagePercent( image, 10.0, 10.0, true );
        ImageHelper.scaleImagePercent( image, 10.0, 10.0, false );
    }
}
