/*
 * Tests how aligning one of two simulated cameras adjusts the other camera's frame period,
 * integration time and frames to average. Before each test, two fake cameras with different
 * readout times, widths and frame periods are registered in the shared HardwareRegistry singleton
 * at slots 0 and 1, and a simulator sample mover is attached. Each test then changes settings,
 * calls the private alignment wrapper and checks the resulting values. After each test, the
 * registry is cleared so the next test starts from the same state.
 */
package se.telsatia.breeze.hardware;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.is;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.samplemover.tray.SimulatorSampleMoverTray;
import se.telsatia.breeze.test.MockBreezeTestProperties;

public class CameraAlligmentTest extends MockBreezeTestProperties {

    /**
     * c1 sits in registry slot 0. It has readout time 2, width 1800 and a start frame period of
     * 2500.
     */
    private FakeCamera c1;
    /**
     * c2 sits in registry slot 1. It has readout time 200, width 450 and a start frame period of
     * 14000.
     */
    private FakeCamera c2;

    @Before
    public void before() {
        // When a new frame period is shorter than the current integration time, the overridden
        // setFrameRate cuts the integration time to period minus readout time. For example, c1
        // with integration 3500 and a new period of 2500 gets integration 2498.
        this.c1 = new FakeCamera.FakeCameraWithSetFieldOfView() {
            @Override
            public void setFrameRate(FrameRate frameRate) {
                super.setFrameRate(frameRate);
                if (frameRate.framePeriodFloat() < getIntegrationTime().value) {
                    setIntegrationTime(new IntegrationTime(frameRate.framePeriodFloat() - getReadoutTime()));
                }
            }
        };
        this.c1.setReadoutTime(2);
        this.c1.setWidth(new PixelWidth(1800));
        this.c1.setFieldOfView(new FieldOfView(1684.0f));

        // The frame rate is set before the integration time, so the 1000 set next is below the
        // 2500 period and is not clamped.
        this.c1.setFrameRate(FrameRate.fromFramePeriod(2.5f * 1000f));
        this.c1.setIntegrationTime(new IntegrationTime(1 * 1000f));

        this.c2 = new FakeCamera.FakeCameraWithSetFieldOfView() {
            @Override
            public void setFrameRate(FrameRate frameRate) {
                super.setFrameRate(frameRate);
                if (frameRate.framePeriodFloat() < getIntegrationTime().value) {
                    setIntegrationTime(new IntegrationTime(frameRate.framePeriodFloat() - getReadoutTime()));
                }
            }
        };
        this.c2.setReadoutTime(200);
        this.c2.setId(1);
        this.c2.setWidth(new PixelWidth(450));
        this.c2.setFieldOfView(new FieldOfView(1684.0f));

        this.c2.setFrameRate(FrameRate.fromFramePeriod(14.0f * 1000f));
        this.c2.setIntegrationTime(new IntegrationTime(1 * 1000f));

        HardwareRegistry.getInstance().setRemoteCamera(c1, 0);
        HardwareRegistry.getInstance().setRemoteCamera(c2, 1);
        HardwareRegistry.getInstance().switchToSampleMover(new SimulatorSampleMoverTray());
    }

    @After
    public void after() {
        // The registry is a static singleton shared across tests, so leaving cameras in it would
        // leak one test's setup into the next.
        HardwareRegistry.disconnectAndClearInstance(BreezeProgressManager.createEmpty());
    }

    @Test
    public void dualCameraScaleDownTest() {
        allignCameras(c1, false);
        // Aligning on c1 is expected to bring c2's period to c1's 2500, within a tolerance of 5.
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(2.5 * 1000, 5)));
    }

    @Test
    public void dualCameraSeparateDownTest() {
        c2.setMaxFrameRate(new FrameRate(400f));
        // SeparateFiles mode is what lets the slower camera average several frames instead of
        // matching the other camera's period exactly.
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));
        c1.setIntegrationTime(new IntegrationTime(3.5f * 1000));
        allignCameras(c1, true);
        // c2's 14000 base period is split over 5 averaged frames, giving a period of 2800.
        assertThat(c2.getFramesToAverage(), is(5));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(14 / 5f * 1000, 5)));

        c2.setIntegrationTime(new IntegrationTime(5f * 1000));
        allignCameras(c2, true);
        assertThat(c2.getFramesToAverage(), is(2));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(14 / 2f * 1000, 5)));

        c2.setIntegrationTime(new IntegrationTime(10f * 1000));
        allignCameras(c2, true);
        // As c2's integration time grows, fewer frames fit. 5000 allows 2 frames, while 10000 and
        // 40000 leave only 1.
        assertThat(c2.getFramesToAverage(), is(1));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(14f * 1000 + 6f, 5)));

        c2.setIntegrationTime(new IntegrationTime(40f * 1000));
        allignCameras(c2, true);
        assertThat(c2.getFramesToAverage(), is(1));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(14f * 1000 + 6, 5)));
    }

    @Test
    public void dualCameraSeparateDownTest2() {
        c2.setMaxFrameRate(new FrameRate(400f));
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));

        c1.setIntegrationTime(new IntegrationTime(16.996f * 1000));
        c1.setFrameRate(FrameRate.fromFramePeriod(17f * 1000));
        c2.setIntegrationTime(new IntegrationTime(5.4f * 1000));
        allignCameras(c1, true);
        assertThat(c2.getFramesToAverage(), is(12));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(5668, 5)));
        assertThat((double) c2.getIntegrationTime().value, is(closeTo(5.4f * 1000, 5)));

        // The frame count is forced by hand here, and the following alignment without the
        // integration-time flag must keep c1 unchanged and refit c2 around it.
        Camera.FramesToAverageInputField.setFrameToAverage(c2, 13);

        allignCameras(c2, false);
        assertThat((double) c1.getFrameRate().framePeriodFloat(), is(closeTo((17 / 1f) * 1000, 5)));
        assertThat((double) c1.getIntegrationTime().value, is(closeTo((17 / 1f) * 1000 - 4, 5)));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(5232, 5)));
        // c2's integration equals its period minus its readout time of 200: 5232 minus 200 gives
        // 5032.
        assertThat((double) c2.getIntegrationTime().value, is(closeTo(5032, 5)));

        Camera.FramesToAverageInputField.setFrameToAverage(c2, 14);

        allignCameras(c2, false);
        assertThat((double) c1.getFrameRate().framePeriodFloat(), is(closeTo((17 / 1f) * 1000, 5)));
        assertThat((double) c1.getIntegrationTime().value, is(closeTo((17 / 1f) * 1000 - 4, 5)));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(4858, 5)));
        // With 14 frames, the same rule gives 4858 minus 200, which is 4658.
        assertThat((double) c2.getIntegrationTime().value, is(closeTo(4658, 5)));
    }

    @Test
    public void dualCameraSeparateDownTest3() {
        c1.setMaxFrameRate(new FrameRate(180f));
        c2.setMaxFrameRate(new FrameRate(225f));

        c1.setFrameRate(FrameRate.fromFramePeriod(5f * 2000));
        // This integration time is overwritten by the later call with 4500, so only 4500 is in
        // effect when alignment runs.
        c1.setIntegrationTime(new IntegrationTime(4.001f * 1000));
        c2.setFrameRate(FrameRate.fromFramePeriod(3.621f * 2000));
        c2.setIntegrationTime(new IntegrationTime(7039f));
        c2.setFramesToAverage(4);
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));
        c1.setIntegrationTime(new IntegrationTime(4.5f * 1000));
        allignCameras(c1, true);

        assertThat(c2.getFramesToAverage(), is(4));
        assertThat((double) c1.getFrameRate().framePeriodFloat(), is(closeTo(5555, 5)));
        assertThat((double) c1.getIntegrationTime().value, is(closeTo(4.5f * 1000, 5)));
        assertThat((double) c2.getFrameRate().framePeriodFloat(), is(closeTo(5555, 5)));
        // Both cameras are expected to end at period 5555 with c2 still averaging 4 frames. c2's
        // integration is 5555 minus its readout of 200, which is 5355.
        assertThat((double) c2.getIntegrationTime().value, is(closeTo(5355, 5)));
    }

    @Test
    public void singleCameraTest() {
        // Clearing slot 1 leaves c1 as the only camera, so alignment has no partner to adjust.
        HardwareRegistry.getInstance().setRemoteCamera(null, 1);
        c1.setIntegrationTime(new IntegrationTime(3.5f * 1000));
        allignCameras(c1, true);

        c1.setFrameRate(FrameRate.fromFramePeriod(12f * 1000));
        allignCameras(c1, true);

        assertThat(c1.getFramesToAverage(), is(1));
        assertThat((double) c1.getFrameRate().framePeriodFloat(), is(closeTo(12 * 1000, 5)));
        // With a single camera, the period of 12000 and integration time of 3500 set by the test
        // are expected to stay unchanged.
        assertThat((double) c1.getIntegrationTime().value, is(closeTo(3.5f * 1000, 5)));
    }

    /**
     * Every test goes through this wrapper, which always passes true as the third argument to
     * CameraHelper.alignCameras.
     */
    private static void allignCameras(Camera camera, boolean isIntTime) {
        CameraHelper.alignCameras(camera, isIntTime, true);
    }

}
