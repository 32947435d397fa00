/*
 * Checks that hiding and then showing a disabled button's icon brings back the same grayed icon
 * object, compared by identity.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.hamcrest.CoreMatchers.sameInstance;
import static org.hamcrest.MatcherAssert.assertThat;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.Test;

public class BreezeButtonTest {

	@Test
	public void disabledButtonShowsItsGrayedIconAgainWhenTheIconIsShownAgain() {
		BreezeButton button = new BreezeButton();
		button.setIcon(new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)));
		button.setEnabled(false);
		// This is read after disabling, so it is the grayed version of the icon.
		Icon grayed = button.getIconLocal();

		button.setIconVisible(false);
		button.setIconVisible(true);

		assertThat(button.getIconLocal(), sameInstance(grayed));
	}
}
