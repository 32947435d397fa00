/*
 * Checks that awaitAndChangeSlider finds a named slider added to the panel only after the call
 * starts, and sets it.
 */
package se.telsatia.breeze.util.automation;

import static org.junit.Assert.assertEquals;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

import org.junit.Test;

public class GuiNavigationHelperTest {

	@Test
	public void sliderAddedAfterTheCallIsFoundAndSet() {
		JPanel panel = new JPanel();
		JSlider slider = new JSlider(0, 10, 0);
		slider.setName("slider");
		// This one-shot timer adds the slider 200 ms later, so the helper must wait for it.
		Timer timer = new Timer(200, e -> panel.add(slider));
		timer.setRepeats(false);
		timer.start();

		GuiNavigationHelper.awaitAndChangeSlider(panel, "slider", 7);

		assertEquals(7, slider.getValue());
	}
}
