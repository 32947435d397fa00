package se.telsatia.mda;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    /**
     * Below 30 degrees of freedom the t-values are those of the given degrees of freedom.
     */
    @Test
    public void tValuesBelowThirtyMatchTheirDegreesOfFreedom() {
        assertEquals(12.7062, Statistics.getT0025(1), 1e-4);
        assertEquals(2.22814, Statistics.getT0025(10), 1e-5);
        assertEquals(6.313752, Statistics.getT005(1), 1e-6);
        assertEquals(1.812461, Statistics.getT005(10), 1e-6);
        // 29 is the last degree of freedom below 30, so it checks the top of that range.
        assertEquals(1.699127, Statistics.getT005(29), 1e-6);
    }
}
