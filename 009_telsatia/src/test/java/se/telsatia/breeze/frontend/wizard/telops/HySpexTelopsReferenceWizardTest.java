/*
 * Runs the same callback check against HySpexTelopsReferenceWizard. It uses the same registry
 * setup with LWIR and MWIR fake cameras and a fake tray, and builds the cameras with the sibling
 * test's typedCamera helper. The registry is cleared after each test because it is a process-wide
 * singleton.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.samplemover.tray.FakeSampleMover;
import se.telsatia.breeze.test.MockBreezeTestProperties;

/**
 * Finishing the reference wizard runs the callback its caller handed in.
 */
public class HySpexTelopsReferenceWizardTest extends MockBreezeTestProperties {

    @Before
    public void registerLwirAndMwirCameras() {
        BreezeProperties.getInstance().setNumberOfCameras(2);
        HardwareRegistry registry = HardwareRegistry.getInstance();
        registry.updateCamerasAvailable();
        registry.setRemoteCamera(HySpexTelopReferenceWizardTest.typedCamera("LWIR", 0), 0);
        registry.setRemoteCamera(HySpexTelopReferenceWizardTest.typedCamera("MWIR", 1), 1);
        registry.switchToSampleMover(new FakeSampleMover.FakeTray());
    }

    @After
    public void clearRegistry() {
        // Without this, the cameras and tray registered here would stay in the singleton for later
        // tests.
        HardwareRegistry.disconnectAndClearInstance(BreezeProgressManager.createEmpty());
    }

    @Test
    public void finishRunsTheCallersCallback() {
        AtomicBoolean finished = new AtomicBoolean();
        // closeWizard becomes a no-op, so exitWizard(true) is judged only by whether it invokes
        // the callback.
        HySpexTelopsReferenceWizard wizard = new HySpexTelopsReferenceWizard(null, () -> finished.set(true)) {
            @Override
            protected void closeWizard() {
            }
        };

        wizard.exitWizard(true);

        assertTrue(finished.get());
    }
}
