/*
 * Checks that recolouring an opaque RGB image, which has no alpha channel, turns the centre pixel
 * of a black 3x3 image pure red.
 */
package se.telsatia.map.common.resource;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageResourceTest {

    @Test
    public void recoloursOpaqueRgbImage() {
        BufferedImage rgb = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
        ImageResource resource = new ImageResource(rgb, "rgb");

        BufferedImage changed = resource.getChangedColor(Color.red, false);

        assertEquals(Color.red.getRGB(), changed.getRGB(1, 1));
    }
}
