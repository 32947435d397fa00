/*
 * Checks the padding of a sample box that already touches the right and bottom edges of the raw
 * image.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.awt.Rectangle;

import org.junit.Test;

import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class CropSamplesPanelTest {

	@Test
	public void paddingNearTheRightAndBottomEdgeShouldStayInsideTheSample() {
		CropSamplesPanel panel = new CropSamplesPanel(1, 1) {
			@Override
			public int getPadding() {
				return 5;
			}
		};
		RawHeader header = new RawHeader(new FrameCount(50), new BandCount(3), new PixelWidth(100));

		Rectangle bounds = panel.updateBounds(new Rectangle(90, 40, 10, 10), header);

		// Left and top move out by 5, to 85 and 35. Width and height grow only to 15 because 85
		// plus 15 reaches the 100 pixel width and 35 plus 15 reaches the 50 frames.
		assertThat(bounds, is(new Rectangle(85, 35, 15, 15)));
	}
}
