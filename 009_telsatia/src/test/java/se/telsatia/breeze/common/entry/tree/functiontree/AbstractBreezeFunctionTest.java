/*
 * Checks that two Mass center segmentation functions compare unequal when one has its height set
 * to 3 and the other its width.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.segmentation.spatial.MassCenterSegmentation;

/**
 * Two functions of one type with different parameter values are not equal.
 */
public class AbstractBreezeFunctionTest {

    @Test
    public void aFiveByThreeBoxIsNotAThreeByFiveBox() {
        AbstractBreezeFunction wide = new MassCenterSegmentation.Info().createFunction();
        wide.getParameterByName("height").setValueStr("3");
        AbstractBreezeFunction tall = new MassCenterSegmentation.Info().createFunction();
        tall.getParameterByName("width").setValueStr("3");

        // Equality must pair each value with its parameter name, because each function has one
        // dimension at 3 and the other at its default.
        assertNotEquals(wide, tall);
    }
}
