package se.telsatia.map.datasetcontainer.datainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DataGroupValuesTest {

	/** Cleaning up a group that refers to another group leaves the other group's columns intact. */
	@Test
	public void cleanUpOfReferenceKeepsReferencedColumns() {
		Description owner = new Description(3);
		InnerColumnString names = owner.addStringColumn("Name");
		names.setValue(1, "b");

		Description ref = new Description(3);
		ref.makeReference(owner);
		// cleanUp on the reference must leave the owner's column in place, uncleaned and still
		// holding its values.
		ref.cleanUp();

		assertEquals(1, owner.getColumnCount());
		assertFalse(names.isCleaned());
		assertEquals("b", owner.getInnerColumn(0).getValue(1));
	}
}
