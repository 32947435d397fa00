/*
 * Checks that AverageFromIncreasingSeries averages the gaps between successive pushed values,
 * ignoring the first push, and that a buffer size keeps only the newest gaps.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

public class AverageFrameCountTest {

    @Test
    public void shouldProduceSimpleAverage() {
        var ave = new AverageFromIncreasingSeries(9999);
        ave.push(30l);
        ave.push(60l);
        ave.push(90l);
        ave.push(120l);

        // The gaps are 30, 30 and 30, so the average is 90 / 3 = 30.
        assertThat(ave.get(), is(30.0));
    }

    @Test
    public void shouldProduceComplexAverage() {
        var ave = new AverageFromIncreasingSeries(9999);
        ave.push(0l);
        ave.push(60l);
        ave.push(90l);
        ave.push(210l);

        // The gaps are 60, 30 and 120, so the average is 210 / 3 = 70.
        assertThat(ave.get(), is(70.0));
    }

    @Test
    public void shouldCapSimpleAverage() {
        var ave = new AverageFromIncreasingSeries(3);
        ave.push(0l);
        ave.push(5l);
        ave.push(30l);
        ave.push(60l);
        ave.push(90l);
        ave.push(120l);

        // The gaps are 5, 25, 30, 30 and 30; with a buffer of 3 only the last three remain, giving
        // 30.
        assertThat(ave.get(), is(30.0));
    }

    @Test
    public void shouldCapLongAverage() {
        var ave = new AverageFromIncreasingSeries(120);
        for (int i = 0; i < 10_000; i+= 10) {
            ave.push((long)i);
        }

        // Every gap is 10, so capping at 120 entries still averages to 10.
        assertThat(ave.get(), is(10.0));
    }
}
