/*
 * Drives CameraHelper.alignCameras with two fake cameras placed in registry slots 0 and 1 beside a
 * simulated sample mover tray. Each test picks a multi-camera mode, changes one camera and checks
 * frame period, integration time and frames to average on both cameras. The registry is shared
 * singleton state, so every test sets it up in before and tears it down in after. The fake cameras
 * clamp integration time whenever a new frame period drops below it, and the SeparateFiles
 * expectations depend on that clamp.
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

public class CameraAlignmentTest extends MockBreezeTestProperties {
    /**
     * Starts as the fast camera: frame period 2500, readout 2, width 1800.
     */
    private FakeCamera c1;
    /**
     * Starts as the slow camera: frame period 14000, readout 200, width 450.
     */
    private FakeCamera c2;

    @Before
    public void before() {

        c1 = new FakeCamera.FakeCameraWithSetFieldOfView() {
            @Override
            public void setFrameRate(FrameRate frameRate) {
                super.setFrameRate(frameRate);
                // Clamp rule: integration becomes frame period minus readout. For example, a
                // period of 800 under an integration of 1000 gives 798 on c1 and 600 on c2.
                if (frameRate.framePeriodFloat() < getIntegrationTime().value) {
                    setIntegrationTime(new IntegrationTime(frameRate.framePeriodFloat() - getReadoutTime().intValue()));
                }
            }
        };
        c1.setReadoutTime(2);
        c1.setWidth(new PixelWidth(1800));
        c1.setFieldOfView(new FieldOfView(1684f));
        c1.setFrameRate(FrameRate.fromFramePeriod(2500f));
        // Integration is set after the frame rate, so this 1000 is never clamped, because it is
        // below both starting periods.
        c1.setIntegrationTime(new IntegrationTime(1000f));

        c2 = new FakeCamera.FakeCameraWithSetFieldOfView() {
            @Override
            public void setFrameRate(FrameRate frameRate) {
                super.setFrameRate(frameRate);
                if (frameRate.framePeriodFloat() < getIntegrationTime().value) {
                    setIntegrationTime(new IntegrationTime(frameRate.framePeriodFloat() - getReadoutTime().intValue()));
                }
            }
        };
        c2.setReadoutTime(200);
        c2.setId(1);
        c2.setWidth(new PixelWidth(450));
        c2.setFieldOfView(new FieldOfView(1684f));
        c2.setFrameRate(FrameRate.fromFramePeriod(14000f));
        c2.setIntegrationTime(new IntegrationTime(1000f));


        HardwareRegistry.getInstance().setRemoteCamera(c1, 0);
        HardwareRegistry.getInstance().setRemoteCamera(c2, 1);

        SimulatorSampleMoverTray sampleMover = new SimulatorSampleMoverTray();
        HardwareRegistry.getInstance().switchToSampleMover(sampleMover);
    }

    /**
     * Clearing the registry instance makes the next before start from fresh camera and sample
     * mover state.
     */
    @After
    public void after() {
        HardwareRegistry.disconnectAndClearInstance(BreezeProgressManager.createEmpty());
    }

    /**
     * ScaleDown copies c1's rate onto c2, taking its period from 14000 to 2500. c2's integration
     * of 1000 is below 2500, so it stays.
     */
    @Test
    public void dualCameraScaleDownTest() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.ScaleDown, 0));
        CameraHelper.alignCameras(c1);
        assertThat("Align sets c2 frame period to the same as c1", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(2500, 5)));
    }

    @Test
    public void dualCameraParallelTest() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.Parallel, 0));
        CameraHelper.alignCameras(c1);
        assertThat("Align sets c2 frame period to the same as c1", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(2500, 5)));
    }

    /**
     * Aligning from c1 moves c2's period from 14000 to 10000. Aligning from c2 after it gets
     * integration 5000 then changes neither camera, and frames to average stays 1 throughout.
     */
    @Test
    public void dualCameraSeparateFilesIntegrationTimeTest() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));

        c1.setIntegrationTime(new IntegrationTime(3500f));
        CameraHelper.alignCameras(c1);
        assertThat("Align does not change c1 'frames to average'", c1.getFramesToAverage(), is(1));
        assertThat("Align does not change c1 frame period", (double) c1.getFrameRate().framePeriodFloat(), is(closeTo(2500, 5)));
        assertThat("Align does not change c2 'frames to average'", c2.getFramesToAverage(), is(1));
        assertThat("Align does not change c2 frame period", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(10000, 5)));

        c2.setIntegrationTime(new IntegrationTime(5000f));
        CameraHelper.alignCameras(c2);
        assertThat("Align does not change c1 'frames to average'", c1.getFramesToAverage(), is(1));
        assertThat("Align does not change c1 frame period", (double) c1.getFrameRate().framePeriodFloat(), is(closeTo(2500, 5)));
        assertThat("Align does not change c2 'frames to average'", c2.getFramesToAverage(), is(1));
        assertThat("Align does not change c2 frame period", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(10000, 5)));
    }

    /**
     * After aligning from c1, c2's period is 68000, which is 4 × 17000. With 13 frames to average,
     * c2 is expected at a period of 5232, and since 5232 is below 5400 the clamp gives 5232 − 200
     * = 5032. With 14 it is 4858 and 4658. Both periods times frames to average come to about
     * 68000.
     */
    @Test
    public void dualCameraSeparateFilesFPSAndFramesToAverageTest() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));

        c1.setIntegrationTime(new IntegrationTime(16996f));
        c1.setFrameRate(FrameRate.fromFramePeriod(17000f));
        c2.setIntegrationTime(new IntegrationTime(5400f));

        CameraHelper.alignCameras(c1);
        assertThat(c1.getFramesToAverage(), is(1));
        assertThat(c2.getFramesToAverage(), is(1));
        assertThat("Align c1 changes c2 frame period", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(68000, 5)));
        assertThat("Align c1 does not change c2 integration time", (double) c2.getIntegrationTime().value, is(closeTo(5400, 5)));

        Camera.FramesToAverageInputField.setFrameToAverage(c2, 13f);
        CameraHelper.alignCameras(c2);
        assertThat("Align c2 does not change c1", (double) c1.getFrameRate().framePeriodFloat(), is(closeTo(17000, 5)));
        assertThat("Align c2 does not change c1", (double) c1.getIntegrationTime().value, is(closeTo(16996, 5)));
        assertThat("Align c2 changes c2", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(5232, 5)));
        assertThat("Align c2 changes c2", (double) c2.getIntegrationTime().value, is(closeTo(5032, 5)));

        Camera.FramesToAverageInputField.setFrameToAverage(c2, 14f);
        CameraHelper.alignCameras(c2);
        assertThat("Align c2 with different 'frames to 'average' changes c2 differently", (double) c2.getFrameRate().framePeriodFloat(), is(closeTo(4858, 5)));
        assertThat("Align c2 with different 'frames to 'average' changes c2 differently", (double) c2.getIntegrationTime().value, is(closeTo(4658, 5)));
    }

    /**
     * With slot 1 emptied, the asserts expect both alignments to leave c1 exactly as set. A period
     * of 12000 is above 3500, so no clamp applies either.
     */
    @Test
    public void singleCameraTest() {
        HardwareRegistry.getInstance().setRemoteCamera(null, 1);

        c1.setIntegrationTime(new IntegrationTime(3500f));
        CameraHelper.alignCameras(c1);
        c1.setFrameRate(FrameRate.fromFramePeriod(12000f));
        CameraHelper.alignCameras(c1);
        assertThat("Align does not happen for single camera", c1.getFramesToAverage(), is(1));
        assertThat("Align does not happen for single camera", (double) c1.getFrameRate().framePeriodFloat(), is(closeTo(12000, 5)));
        assertThat("Align does not happen for single camera", (double) c1.getIntegrationTime().value, is(closeTo(3500, 5)));
    }
}
