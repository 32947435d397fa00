package se.telsatia.breeze.frontend.common.pp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A settings section shows a camera name as its title before the section has been laid out.
 */
public class DefaultSettingsPanelTest {

	@Test
	public void titleIsSetBeforeTheSectionHasAWidth() {
		DefaultSettingsPanel.SectionPanel section = new DefaultSettingsPanel.SectionPanel("Camera");
		// Set before any layout, while the section has no width. The short title must still come
		// through whole.
		section.setTitleAbbreviated("Camera A");
		assertEquals("Camera A", section.getRoundedTitledBorder().getTitle());
	}
}
