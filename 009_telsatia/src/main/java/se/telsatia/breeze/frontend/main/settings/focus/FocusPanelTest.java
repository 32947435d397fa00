/*
 * Checks that a FocusPanel's field-of-view text field writes typed values to the selected camera,
 * shows the value read from the camera, and is disabled for a plain fake camera but enabled for
 * one that can set its field of view. Before each test, Breeze is set up for testing and the
 * TcpManager singleton gets a fake runtime; after each test that instance is cleared so the next
 * test starts fresh.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.runtime.FakeBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;

/**
 * Tagged as slow so test runs can include or skip it by category.
 */
@Category(SlowTestCategory.class)
public class FocusPanelTest extends MockBreezeTestProperties {

	@Before
	public void before() {
		Breeze.initForTest();
		// Replaces the runtime manager on the shared TcpManager singleton; after() clears this
		// instance.
		TcpManager.getInstance().setBreezeRuntimeManager(new FakeBreezeRuntime());
	}

	@After
	public void after() {
		TcpManager.clearInstance();
	}

	@Test
	public void changingFieldOfViewSetsFieldOfViewOnCamera() {
		final FakeCamera.FakeCameraWithSetFieldOfView camera = new FakeCamera.FakeCameraWithSetFieldOfView();

		// The anonymous fake panel returns the local camera as the selected camera, so any field
		// of view the panel sets lands on the object the assertion reads.
		FocusPanel focusPanel = new FocusPanel(new MaintenancePanel.FakeMaintenancePanel() {
			@Override
			public Camera getSelectedCamera() {
				return camera;
			}
		});
		// setTextAndTrigger also fires the field's change handling, so the text "232" should reach
		// the camera as FieldOfView(232).
		focusPanel.getFieldOfViewTextField().setTextAndTrigger("232");

		MatcherAssert.assertThat(camera.fieldOfView, CoreMatchers.is(new FieldOfView(232)));
	}

	@Test
	public void readsFieldOfViewFromCamera() {
		// The remaining tests register the camera through the HardwareRegistry instead of
		// overriding getSelectedCamera, and each fake reports itself as connected.
		HardwareRegistry.getInstance().switchToCamera(new FakeCamera() {

			@Override
			public FieldOfView getFieldOfView() {
				return new FieldOfView(545);
			}

			@Override
			public boolean isConnected() {
				return true;
			}
		});

		FocusPanel focusPanel = new FocusPanel(new MaintenancePanel.FakeMaintenancePanel());

		// Both arguments are null; the test only needs showEntry to refresh the panel from the
		// camera, expecting "545" in the text field.
		focusPanel.showEntry(null, null);

		MatcherAssert.assertThat(focusPanel.getFieldOfViewTextField().getText(), CoreMatchers.is("545"));
	}

	@Test
	public void disablesFieldOfViewTextFieldForCameraWithoutSetFieldOfView() {
		// A plain FakeCamera is used here, unlike the FakeCameraWithSetFieldOfView in the next
		// test, so the field is expected to be disabled.
		HardwareRegistry.getInstance().switchToCamera(new FakeCamera(){

			@Override
			public boolean isConnected() {
				return true;
			}
		} );

		FocusPanel focusPanel = new FocusPanel(new MaintenancePanel.FakeMaintenancePanel());

		focusPanel.showEntry(null, null);

		MatcherAssert.assertThat(focusPanel.getFieldOfViewTextField().isEnabled(), CoreMatchers.is(false));
	}


	@Test
	public void enablesFieldOfViewTextFieldForSetFieldOfViewCamera() {
		HardwareRegistry.getInstance().switchToCamera(new FakeCamera.FakeCameraWithSetFieldOfView(){

			@Override
			public boolean isConnected() {
				return true;
			}
		} );

		FocusPanel focusPanel = new FocusPanel(new MaintenancePanel.FakeMaintenancePanel());

		focusPanel.showEntry(null, null);

		MatcherAssert.assertThat(focusPanel.getFieldOfViewTextField().isEnabled(), CoreMatchers.is(true));
	}

}
