/*
 * Unit tests for the Time value classes. They check the compact text form across unit sizes, the
 * max helper on two durations, and the conversion of a duration to a frame rate.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static se.telsatia.breeze.common.util.Time.max;

import org.junit.Test;

import se.telsatia.breeze.common.util.Time.Days;
import se.telsatia.breeze.common.util.Time.Hours;
import se.telsatia.breeze.common.util.Time.MilliSeconds;
import se.telsatia.breeze.common.util.Time.Minutes;
import se.telsatia.breeze.common.util.Time.Seconds;

public class TimeTest {
    
    @Test
    public void shouldCreateNiceCompactimeString() {
        assertThat(new MilliSeconds(100L).toCompactNiceString(), is("100ms"));
        // Below a minute the milliseconds are kept with three digits, so 1099 ms becomes 1s:099ms,
        // yet 5001 ms is expected as plain 5s.
        assertThat(new MilliSeconds(1099L).toCompactNiceString(), is("1s:099ms"));
        assertThat(new MilliSeconds(1999L).toCompactNiceString(), is("1s:999ms"));
        assertThat(new MilliSeconds(5001L).toCompactNiceString(), is("5s"));
        assertThat(new Seconds(10.0).toCompactNiceString(), is("10s"));
        assertThat(new Seconds(65.0).toCompactNiceString(), is("1m:05s"));
        assertThat(new Seconds(100.0).toCompactNiceString(), is("1m:40s"));
        assertThat(new Minutes(20.0).toCompactNiceString(), is("20m"));
        assertThat(new Minutes(100.0).toCompactNiceString(), is("1h:40m"));
        // Only the two largest units appear: 3661 s is 1 h, 1 min and 1 s, and the seconds are
        // dropped.
        assertThat(new Seconds(3661.0).toCompactNiceString(), is("1h:01m"));
        assertThat(new Hours(12.0).toCompactNiceString(), is("12h"));
        assertThat(new Hours(12.5).toCompactNiceString(), is("12h:30m"));
        // Fractions carry into the next unit down: 0.1 h is 6 minutes, which gives 12h:06m.
        assertThat(new Hours(12.1).toCompactNiceString(), is("12h:06m"));
        assertThat(new Days(5.0).toCompactNiceString(), is("5d"));
        assertThat(new Days(5.5).toCompactNiceString(), is("5d:12h"));
    }

    @Test
    public void maxTime() {
        assertThat(
                max(new MilliSeconds(10L), new MilliSeconds(5L)),
                is(new MilliSeconds(10L)));
        // Both argument orders are checked, so a max that always returned one fixed argument would
        // fail.
        assertThat(
                max(new MilliSeconds(5L), new MilliSeconds(10L)),
                is(new MilliSeconds(10L)));
    }

    @Test
    public void toFps() {
        // The rate is 1000 divided by the milliseconds, so 10 ms gives 100 and 10 s gives 0.1. A
        // zero duration is expected to give 1000.
        assertThat(new MilliSeconds(10L).toFps(), is(100f));
        assertThat(new Seconds(10.0).toFps(), is(1f / 10f));
        assertThat(new MilliSeconds(0L).toFps(), is(1000f));
    }
}
