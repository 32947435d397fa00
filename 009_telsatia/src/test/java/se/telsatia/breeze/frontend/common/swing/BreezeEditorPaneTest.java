/*
 * Checks that a BreezeEditorPane built from HTML with a charset meta tag still shows its body
 * text.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

public class BreezeEditorPaneTest {

	@Test
	public void itShouldShowHtmlWithCharsetMetaTag() {
		BreezeEditorPane pane = new BreezeEditorPane(
				"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>Hello</body></html>");

		// Only the body text is checked, not the markup that getText returns around it.
		assertThat(pane.getText(), containsString("Hello"));
	}
}
