/*
 * Builds anonymous Thumbnail subclasses whose parseImage either returns a fixed image or throws
 * NoMeasurementDataException. It renders a failing thumbnail before a working one and checks that
 * the first still reports hasError. The error is therefore held by each thumbnail and not cleared
 * by another's success.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

/**
 * A thumbnail whose parse failed keeps its error when another thumbnail parses afterwards.
 */
public class ThumbnailTest {

    private static Thumbnail thumbnail(BufferedImage image) {
        return new Thumbnail(0) {
            @Override
            protected BufferedImage parseImage(LimitConfiguration limitConfiguration) {
                // A null image makes parsing fail the way a thumbnail with no measurement data
                // does.
                if (image == null) {
                    throw new ThumbnailSample.NoMeasurementDataException();
                }
                return image;
            }

            @Override
            public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor thumbnailWithDescriptor) {
                return false;
            }
        };
    }

    @Test
    public void failedThumbnailKeepsErrorAfterAnotherParses() {
        Thumbnail failing = thumbnail(null);
        Thumbnail working = thumbnail(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));

        failing.render(null);
        working.render(null);

        assertTrue(failing.hasError());
    }
}
