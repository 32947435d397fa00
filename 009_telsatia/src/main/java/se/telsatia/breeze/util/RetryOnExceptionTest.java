/*
 * JUnit tests for RetryOnIOException.tryAndThrowLast that count attempts through an IntHolder and
 * time them with the wall clock. They check that a successful action runs once, that failures are
 * retried at the interval until the timeout, that the method returns soon after the timeout, and
 * that the last IOException is rethrown unchanged. The bounds are loose because sleep and clock
 * granularity vary between machines.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.Time;

public class RetryOnExceptionTest {

    @Test
    public void itShouldRunOnceOnSuccess() throws IOException {
        IntHolder counter = new IntHolder(0);
        // The action returns normally, so the loop exits after the first attempt.
        new RetryOnIOException(() -> counter.add(1))
            .tryAndThrowLast(new Time.MilliSeconds(10), new Time.MilliSeconds(1)); //ms
        assertThat("callback executed one time", counter.getValue(), is(1));
    }

    @Test
    public void itShouldRetryWithinTimeoutByIntervalOnException() {
        IntHolder counter = new IntHolder(0);
        try {
            new RetryOnIOException(() -> {
                counter.add(1);
                throw new IOException();
            })
                .tryAndThrowLast(new Time.MilliSeconds(20), new Time.MilliSeconds(2));
        } catch (IOException ignored) {}
        // A 20 ms timeout with a 2 ms interval allows roughly ten attempts; anything from 1 to 14
        // passes to absorb scheduling delay.
        assertThat("callback executed about 10 times, actual times: " + counter.getValue(),
            counter.getValue() > 0 && counter.getValue() < 15);
    }

    @Test
    public void itShouldRetryWithinDifferentTimeoutByIntervalOnException() {
        IntHolder counter = new IntHolder(0);
        try {
            new RetryOnIOException(() -> {
                counter.add(1);
                throw new IOException();
            })
                .tryAndThrowLast(new Time.MilliSeconds(10), new Time.MilliSeconds(2));
        } catch (IOException ignored) {}
        // A 10 ms timeout with a 2 ms interval allows roughly five or six attempts, well under the
        // bound of 10.
        assertThat("callback executed about 10 times, actual times: " + counter.getValue(),
            counter.getValue() > 0 && counter.getValue() < 10);
    }

    @Test
    public void itShouldTimeoutAfterSpecificTime() {
        long start = System.currentTimeMillis();
        try {
            new RetryOnIOException(() -> {
                throw new IOException();
            })
                .tryAndThrowLast(new Time.MilliSeconds(10), new Time.MilliSeconds(1));
        } catch (IOException ignored) {}

        long actualTaken = System.currentTimeMillis() - start;
        // The loop gives up only once more than 10 ms have passed, so the lower bound holds; the
        // 50 ms ceiling leaves room for sleep overshoot.
        assertThat("time taken is about 10 ms, actual time: " + actualTaken,
            actualTaken > 0 && actualTaken < 50);
    }

    @Test
    public void itShouldThrowLastExceptionOnTimeout() {
        try {
            new RetryOnIOException(() -> {
                throw new IOException("secret message");
            })
                .tryAndThrowLast(new Time.MilliSeconds(10), new Time.MilliSeconds(1));
            // fail throws an AssertionError, which is not an Exception, so it escapes the catch
            // below and fails the test.
            fail("Should throw");
        } catch (Exception e) {
            assertThat(e.getMessage(), is("secret message"));
        }
    }
}
