package se.telsatia.map.main.extclass;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DynamicClassTest {

	/** The file of a loaded library is where its InitClass was loaded from. */
	@Test
	public void fileIsWhereTheLibraryWasLoadedFrom() throws Exception {
		assertTrue(new DynamicClass("statistical").getFile().exists());
	}
}
