/*
 * Writes camera/mode twice with the same changed attribute but different text. The second call
 * must both return and store Manual, so equal attributes do not stop the new text from being kept.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.Map;

import org.junit.Test;

public class XmlPropertiesTest {

	@Test
	public void newTextWithSameAttributesShouldBeStored() {
		DefaultXmlProperties properties = new DefaultXmlProperties();
		properties.setPropertyLocal("camera/mode", "Auto", Map.of("changed", "1"));

		String returned = properties.setPropertyLocal("camera/mode", "Manual", Map.of("changed", "1"));

		assertThat(returned, is("Manual"));
		assertThat(properties.getPropertyLocal("camera/mode", "none"), is("Manual"));
	}
}
