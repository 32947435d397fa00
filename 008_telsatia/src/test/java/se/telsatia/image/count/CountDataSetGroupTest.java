/*
 * Builds three two-pixel objects, groups the first two, and checks the object list afterwards. The
 * new group comes first and holds the two originals as children in their old order, and the third
 * object follows unchanged.
 */
package se.telsatia.image.count;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.telsatia.image.count.algorithm.IdentifiedObjectDataClass;
import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;

/**
 * Grouping identified objects moves them under one new object.
 */
public class CountDataSetGroupTest {

	private static IdentifiedObject object(int id, int x) {
		IdentifiedObject o = new IdentifiedObject(id);
		o.add(x, 0);
		o.add(x, 1);
		return o;
	}

	@Test
	public void groupingTwoObjectsPutsThemUnderOneGroupObject() {
		IdentifiedObjectListWithSummary list = new IdentifiedObjectListWithSummary(1, "px",
				Arrays.asList(object(1, 0), object(2, 5), object(3, 8)), false, null, null, 10, false);
		List<IdentifiedObjectDataClass> before = list.createObjectList();

		// The indexes are positions in the object list, here objects 1 and 2.
		new CountDataSetGroup(list).groupLocal(new int[] { 0, 1 });

		List<IdentifiedObjectDataClass> after = list.createObjectList();
		assertEquals(2, after.size());
		IdentifiedObjectDataClass group = after.get(0);
		assertEquals(2, group.getTreeNodeCount());
		assertEquals(before.get(0), group.getTreeNodeAt(0));
		assertEquals(before.get(1), group.getTreeNodeAt(1));
		// The expected values equal 10 * x plus the second coordinate for each pixel of the
		// grouped objects: 0 and 1 for x = 0, and 50 and 51 for x = 5. Object 3 at x = 8 is
		// absent.
		assertArrayEquals(new int[] { 0, 1, 50, 51 }, group.getInteractionArray());
		assertEquals(4, group.getIdentifiedObject().getArea());
		assertEquals(before.get(2), after.get(1));
	}
}
