/*
 * Checks that ReportUtils.getThumbnailImageDataString turns a thumbnail into a PNG data URI that
 * holds the full image. The decoded payload must equal, byte for byte, what ImageIO writes for the
 * same image.
 */
package se.telsatia.breeze.frontend.common.report;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

public class ReportUtilsTest {

	@Test
	public void shouldEncodeWholeThumbnailImage() throws Exception {
		BufferedImage image = new BufferedImage(1, 5, BufferedImage.TYPE_INT_ARGB);
		// parseImage is overridden to return the fixed 1 by 5 image, so the expected bytes can be
		// made from that image directly.
		Thumbnail thumbnail = new Thumbnail(0) {
			@Override
			protected BufferedImage parseImage(LimitConfiguration limitConfiguration) {
				return image;
			}

			@Override
			public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor thumbnailWithDescriptor) {
				return false;
			}
		};
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		String data = ReportUtils.getThumbnailImageDataString(thumbnail, null);
		// The data URI prefix is cut off by its length, and only the rest is Base64-decoded.
		assertArrayEquals(png.toByteArray(), Base64.getDecoder().decode(data.substring("data:image/png;base64,".length())));
	}
}
