/*
 * Checks that RateKeeper paces a loop close to the requested rate for rates from 50 to 3000 per
 * second.
 */
package se.telsatia.breeze.common.util.thread;

import org.junit.Assert;
import org.junit.Test;

import se.telsatia.breeze.common.util.performance.MeasuredFps;
import se.telsatia.breeze.common.util.type.FrameRate;

public class ThreadUtilTest {

    @Test
    public void testRateKeeper()
    {
        var testDataList = new int[]{50, 100, 250, 500, 750, 1000, 1250, 1500, 1750, 3000};
        for (int rate : testDataList) {

            // rate / 4 iterations take about a quarter second at each rate; for example 1000 Hz
            // gives 250 iterations.
            int times = rate / 4;
            FrameRate result = TestFrameRate(rate, times).getActual();

            float difference = Math.abs(result.value - rate);
            // The allowed error is 25 percent of the rate. Rate 50 passes only if the measured
            // rate lies strictly between 37.5 and 62.5.
            float maxDifference = rate * 0.25f;

            Assert.assertTrue("RateKeeper" +
                            " FrameRate=" + rate +
                            ", ActualFps=" + result +
                            ", diff=" + difference +
                            ", maxdiff=" + maxDifference +
                            ", times=" + times,
                    difference < maxDifference);
        }
    }

    private MeasuredFps TestFrameRate(float frameRate, int times) {
        ThreadUtil.RateKeeper rateKeeper = new ThreadUtil.RateKeeper(frameRate);
        MeasuredFps measuredFps = new MeasuredFps();
        for (int i = 0; i < times; i++) {
            // Each iteration records one frame on MeasuredFps before RateKeeper paces it.
            measuredFps.increase();
            rateKeeper.waitIfNeeded();
        }
        return measuredFps;
    }
}
