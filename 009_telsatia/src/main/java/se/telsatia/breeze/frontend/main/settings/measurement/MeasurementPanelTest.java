/*
 * Tests the measurement settings panel against fake hardware, and is marked as a slow test. Before
 * each test a fake runtime is installed in the TcpManager singleton, and after each test that
 * singleton is cleared again. The test with a body registers a camera that records measure lengths
 * and a fake tray. It then builds the panel, types a value into the measure-length field and
 * checks that the camera received it.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.runtime.FakeBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.FakeSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;

@Category(SlowTestCategory.class)
public class MeasurementPanelTest extends MockBreezeTestProperties {

    @Before
    public void before() {
        TcpManager.getInstance().setBreezeRuntimeManager(new FakeBreezeRuntime());

    }

    @After
    public void after() {
        // Clearing the singleton after every test keeps the fake runtime set in before from
        // carrying over into other test classes.
        TcpManager.clearInstance();
    }
    
    
    @Test
    public void changingMeasurementLengthSetsLengthOnCamera () {
        FakeCamera.FakeCameraWithSetMeasureLength camera = new FakeCamera.FakeCameraWithSetMeasureLength();
        
        // The camera and sample mover are registered before the panel is created, and the test
        // depends on that order.
        HardwareRegistry.getInstance().switchToCamera(camera);
        HardwareRegistry.getInstance().switchToSampleMover(new FakeSampleMover.FakeTray());
        MeasurementPanel panel = new MeasurementPanel(new MaintenancePanel.FakeMaintenancePanel());
        // The text "3245" should reach the camera as a MeasurementLength of 3245F. The assertion
        // on the next line compares the two values with is().
        panel.getMeasureLengthTextField().setTextAndTrigger("3245");
        MatcherAssert.assertThat(camera.measureLength, CoreMatchers.is(new MeasurementLength(3245F)));
    }

    @Test
    public void readsMeasureLengthFromCamera() {
    }

    @Test
    public void measureLengthTextFieldEnabledForSetLengthCamera() {
    }

    @Test
    public void measureLengthTextFieldEnabledForReadOnlyCamera() {
    }

    @Test
    public void readsWhiteRefDelayFromReferenceCache() {

    }

    @Test
    public void writesWhiteRefDelayToReferenceCache() {

    }

    @Test
    public void readsDarkRefDelayFromReferenceCache() {

    }

    @Test
    public void writesDarkRefDelayToReferenceCache() {

    }
}
