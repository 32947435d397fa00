package se.telsatia.breeze.hardware.camera.capture;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class BufferedTcpStreamTest {
    @Test
    public void testPrintDebug() {
        // Guards against debug output being left enabled.
        assertThat("Debug printout should be disabled", BufferedTcpStream.PrintDebug, is(false));
    }

    @Test
    public void testNanoTime() {
        // 636842582656710000 ticks minus the epoch offset is 15486614656710000, divided by 10,000
        // gives 1548661465671 ms.
        BufferedTcpStream.NanoTime time = new BufferedTcpStream.NanoTime(636842582656710000L);
        assertThat(time.getValue(), is(636842582656710000L));
        assertThat(time.toTimestamp().getTime(), is(1548661465671L));
        assertThat(BufferedTcpStream.NanoTime.fromTime(1548661465671L).getValue(), is(636842582656710000L));
    }
}
