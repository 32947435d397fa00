/*
 * Holds an integration time in microseconds and recommends a new one from raw frames. calcMaxValue
 * fills a histogram of pixel values over all frames, splitting rows across RtThreader ranges, and
 * returns the level that the top one percent of counted pixels reach. getRecommendedValue then
 * scales the original time so that this level would land at ratio times the max signal.
 */
package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.FrameReader;

public class IntegrationTime {
    public final float value;
    
    public IntegrationTime(float value) {
        this.value = value;
    }
    
    @Override
    public boolean equals(Object other) {
        return other instanceof IntegrationTime && ((IntegrationTime) other).value == value;
    }

    @Override
    public String toString() {
        // The float is widened to double for the NaN check, so a NaN time prints as text.
        if (Double.isNaN(value)){
            return "Unknown integration time";
        }
        return RtDataFormat.toString(value) + " µs";
    }    
    
    public static IntegrationTime getRecommendedValue(BreezeProgress progress,FrameReader.RawFrameIterator frames,IntegrationTime originalIntegrationTime, MaxSignal maxSignal,float ratio) {
        double maxValue = calcMaxValue(progress, frames, maxSignal.value, 0.99f);
        double multiplyer = maxValue / (maxSignal.value * ratio);
        if (multiplyer > 0) {
            // Result is rounded to the nearest 100: with the original at 3000 and a multiplier of
            // 0.5, 2 × 3000 / 100 = 60, giving 6000.
            int integrationTime = (int)Math.round((1/multiplyer) * originalIntegrationTime.value / 100) * 100;
            return new IntegrationTime(integrationTime);
        }
        // A zero multiplier, for example when every counted pixel is 0, keeps the original time.
        return originalIntegrationTime;
    }

    private static double calcMaxValue(BreezeProgress progress, FrameReader.RawFrameIterator rr, float maxSignal, float keepRatio) {
        // One bin per integer from 0 to ceil(maxSignal); pixel values above that range are left
        // out of both the histogram and the total.
        int[] histogramArray = new int[(int)(Math.ceil(maxSignal)+1)];
        IntHolder total = new IntHolder(); 
        progress.setInfoText("Calculating");
        progress.setMaximumAndReset(rr.size());
        while (rr.hasNext()) {
            RawFrame frame = rr.next();
            int cols = frame.getColumns().value;
            new RtThreader() {
                @Override
                protected void doOp(boolean main, int startValue, int stopValue) {
                    for (int row = startValue; row < stopValue; row++) {
                        for (int col = 0; col < cols; col++) {
                            int v = (int)frame.getFrameValue(row,col);
                            if (v < histogramArray.length) {
                                histogramArray[v]++;
                                total.increase();
                            }
                        }
                    }
                }
            }.execute(frame.getRows().value);
            progress.incStep();
        }
        // cnt is the pixel count for the top one percent; a total of 1,000,000 gives 10000.
        int cnt = (int)Math.ceil((1.0f-keepRatio) * total.getValue());
        int runningCount = 0;
        // Scans from the highest bin down and returns the first level where the running count from
        // the top reaches cnt.
        for (int p = histogramArray.length-1; p >= 0;p--) {
            runningCount += histogramArray[p];
            if (runningCount >= cnt) {
                return p;
            }
        }
        return 0;
    }
}
