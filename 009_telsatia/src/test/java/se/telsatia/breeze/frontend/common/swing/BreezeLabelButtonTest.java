/*
 * Checks that a programmatic doClick on BreezeLabelButton runs the callback passed to its
 * constructor, which here sets a BoolHolder from false to true.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.BoolHolder;

public class BreezeLabelButtonTest {

	@Test
	public void doClickShouldRunTheClickCallback() {
		BoolHolder clicked = new BoolHolder(false);
		BreezeLabelButton button = new BreezeLabelButton("Open", null, clicked::setTrue);

		button.doClick();

		assertThat(clicked.getValue(), is(true));
	}
}
