/*
 * Checks that script headers parse in both of their forms. The text form has $..._start and
 * $..._end markers inside a block comment; the XML form has tags. Accented text in one field must
 * not shift the fields that follow, and an empty XML description gives an empty string.
 */
package se.telsatia.map.main.script;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ScriptFileTest {
	@Test
	public void textHeaderWithAccentedDescriptionKeepsLaterFields() throws Exception {
		String text = "/**********************************************\n"
				+ "$name_start\nMätning\n$name_end\n"
				+ "$description_start\nRäknar ut medelvärdet för åtta prov\n$description_end\n"
				+ "$type_start\nCustom\n$type_end\n"
				+ "$subtype_start\nbreeze\n$subtype_end\n"
				+ "**********************************************/\n"
				+ "x = 1;";
		ScriptFile file = new ScriptFile();
		// The accented letters take two bytes each in UTF-8.
		file.parseScript(text.getBytes(StandardCharsets.UTF_8), "txt");
		assertEquals("Mätning", file.getName());
		assertEquals("Räknar ut medelvärdet för åtta prov", file.getScriptInfo());
		assertEquals("Custom", file.getType());
		assertEquals("breeze", file.getSubType());
		assertEquals("x = 1;", file.getScript());
	}

	@Test
	public void xmlScriptWithEmptyDescriptionLoads() throws Exception {
		ScriptFile file = new ScriptFile("<xml><name>Mean</name><description/><type>Custom</type><script>x = 1;</script></xml>");
		assertEquals("Mean", file.getName());
		assertEquals("", file.getScriptInfo());
		assertEquals("Custom", file.getType());
	}
}
