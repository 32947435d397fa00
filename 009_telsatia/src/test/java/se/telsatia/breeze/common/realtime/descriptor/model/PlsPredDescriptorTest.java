package se.telsatia.breeze.common.realtime.descriptor.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A prediction card that has no model holder leaves optimizing to the holders and reports no
 * included bands of its own.
 */
public class PlsPredDescriptorTest {

	@Test
	public void optimizeWithoutModelHolderDoesNotFail() {
		PlsPredDescriptor descriptor = new PlsPredClassificationDescriptor(new PlsPredClassificationDescriptor.Info());

		descriptor.optimize(new int[] {0, 2});

		assertNull(descriptor.getIncIdxArray());
	}
}
