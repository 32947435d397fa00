/*
 * Checks the scale and size that PushbroomStreamImage.render reports for a given camera width and
 * panel size; a null line count is passed because these assertions do not need it.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.PixelWidth;

public class CameraStreamImageTest {

    @Test
    public void shouldCalculateRatioCameraWider() {
        var cameraWidth = new PixelWidth(100);
        PushbroomStreamImage streamImage = new PushbroomStreamImage(null, cameraWidth);

        streamImage.render(10, 200);

        // A camera 100 pixels wide in a panel 10 wide is expected to give scale 10, width 10 and
        // the full height of 200.
        assertThat(streamImage.getImageScale(), is(10f));
        assertThat(streamImage.getWidth(), is(10));
        assertThat(streamImage.getHeight(), is(200));
    }

    @Test
    public void shouldCalculateRatioCameraSmaller() {
        var cameraWidth = new PixelWidth(10);
        PushbroomStreamImage streamImage = new PushbroomStreamImage(null, cameraWidth);

        streamImage.render(100, 200);

        // A camera 10 pixels wide in a panel 100 wide is expected to keep scale 1 and width 10,
        // with the height reduced to 20.
        assertThat(streamImage.getImageScale(), is(1f));
        assertThat(streamImage.getWidth(), is(10));
        assertThat(streamImage.getHeight(), is(20));
    }

}
