/*
 * Writes a small opaque PNG with 16-bit samples to a temporary folder and checks that
 * ThumbnailManager.getInstance(0).getClonedImage returns an image for it rather than null.
 */
package se.telsatia.breeze.frontend.common.entry;

import static org.junit.Assert.assertNotNull;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThumbnailManagerTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void shouldCloneSixteenBitPng() throws Exception {
        // Unsigned short samples with no alpha give three 16-bit channels per pixel.
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        File file = tempFolder.newFile("image.png");
        // The 4 by 3 raster is left all zero, and the test does not check its pixel values.
        ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(4, 3), false, null), "png", file);

        assertNotNull(ThumbnailManager.getInstance(0).getClonedImage(file));
    }
}
