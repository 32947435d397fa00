package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.nullValue;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class SnapshotStreamImageTest {

    @Test
    public void shouldFindNoTrackBeforeAnyFrame() {
        // 4 pixels wide with room for 10 frames; no frame is added before the lookup.
        SnapshotStreamImage streamImage = new SnapshotStreamImage(new PixelWidth(4), new FrameCount(10));

        // No frame has been rasterized, so there is no buffer start to place the frame against.
        assertThat(streamImage.getFrameNumberLineIndex(0), nullValue());
    }

}
