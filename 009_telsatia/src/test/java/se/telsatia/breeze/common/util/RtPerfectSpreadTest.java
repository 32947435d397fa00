package se.telsatia.breeze.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.test.MockBreezeTestProperties;

/**
 * The Train/Test column of a model's table: its class of samples in no model has no colour.
 */
public class RtPerfectSpreadTest extends MockBreezeTestProperties {

    @Test
    public void theTrainTestColumnsNoneClassHasNoColour() {
        TrainTestDescriptor trainTest = (TrainTestDescriptor) new TrainTestDescriptor.Info().createFunction();

        // Value index 2 of the Train/Test column reads as "Test".
        assertEquals("Test", trainTest.getStringValue(2, 0, 0));
        // Class 0 is the class of samples in no model, and its colour is null.
        assertNull(((CategoryFactor) trainTest.getFactor(0)).getClassByValueIdx(0).getColor());
    }
}
