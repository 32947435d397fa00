/*
 * Checks that a Speed built from a camera, a frame count and a length grows with the length and
 * falls as the frame count rises.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.hardware.camera.FakeCamera;

public class SpeedTest
{
    @Test
    public void testSpeedByFramesAndLength()
    {
        assertThat(new Speed(new FakeCamera(), new FrameCount(100), 1.0f).value, is(1.0f));
        assertThat(new Speed(new FakeCamera(), new FrameCount(100), 2.0f).value, is(2.0f));
        // Cutting the frames from 100 to 25 at length 1.0 multiplies the speed by four, to 4.0.
        // Ten times the length at 25 frames then gives 40.0.
        assertThat(new Speed(new FakeCamera(), new FrameCount(25), 1.0f).value, is(4.0f));
        assertThat(new Speed(new FakeCamera(), new FrameCount(25), 10.0f).value, is(40.0f));
    }
}
