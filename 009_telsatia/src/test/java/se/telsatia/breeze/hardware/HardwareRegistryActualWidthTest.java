/*
 * Checks how the registry reports a camera's line width under two multi-camera settings. In
 * parallel mode the width asked through the first camera is the sum of both cameras' widths. With
 * separate files each camera keeps its own width. Two fake cameras are registered before each
 * test, and the registry singleton is cleared after each test.
 */
package se.telsatia.breeze.hardware;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.test.MockBreezeTestProperties;

/**
 * The width of the lines a camera delivers depends on how the cameras are merged.
 */
public class HardwareRegistryActualWidthTest extends MockBreezeTestProperties {
    private FakeCamera c1;
    private FakeCamera c2;

    @Before
    public void before() {
        // The camera count is set before updateCamerasAvailable runs, so the refresh sees two
        // cameras when the remote cameras are set into slots 0 and 1.
        BreezeProperties.getInstance().setNumberOfCameras(2);
        HardwareRegistry.getInstance().updateCamerasAvailable();
        c1 = new FakeCamera.FakeCameraWithSetFieldOfView();
        c1.setWidth(new PixelWidth(1800));
        c2 = new FakeCamera.FakeCameraWithSetFieldOfView();
        // Only the second camera's id is set, to 1, which matches the slot it is registered in
        // below.
        c2.setId(1);
        c2.setWidth(new PixelWidth(450));
        HardwareRegistry.getInstance().setRemoteCamera(c1, 0);
        HardwareRegistry.getInstance().setRemoteCamera(c2, 1);
    }

    @After
    public void after() {
        // Disconnects the cameras and drops the singleton, so the next test builds its registry
        // from nothing.
        HardwareRegistry.disconnectAndClearInstance(BreezeProgressManager.createEmpty());
    }

    @Test
    public void parallelCamerasDeliverTheJoinedWidthThroughTheFirstCamera() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.Parallel, 0));
        // 1800 + 450 = 2250, the widths of both registered cameras joined.
        assertThat(HardwareRegistry.getInstance().getActualWidth(c1), is(2250));
    }

    @Test
    public void separateFilesKeepEachCamerasOwnWidth() {
        BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));
        assertThat(HardwareRegistry.getInstance().getActualWidth(c1), is(1800));
        assertThat(HardwareRegistry.getInstance().getActualWidth(c2), is(450));
    }
}
