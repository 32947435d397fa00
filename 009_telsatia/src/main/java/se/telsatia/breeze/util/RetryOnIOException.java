/*
 * Runs an action that may throw IOException again and again until it succeeds or the timeout has
 * passed, sleeping a fixed interval between attempts and rethrowing the last failure.
 */
package se.telsatia.breeze.util;

import java.io.IOException;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;

public class RetryOnIOException {

    private final IOExceptionAction action;

    public RetryOnIOException(final IOExceptionAction action) {
        this.action = action;
    }

    /**
     * The timeout is checked only after a failure, so the action always runs at least once, even
     * with a zero timeout. Exceptions other than IOException propagate at once.
     */
    public void tryAndThrowLast(final Time timeout, final Time interval) throws IOException {
        long start = System.currentTimeMillis();
        while (true) {
            try {
                action.doOrThrow();
                return;
            } catch (IOException e) {
                if (timeRanOut(start, timeout)) {
                    throw e;
                }
            }
            ThreadUtil.sleep(interval);
        }
    }

    private boolean timeRanOut(final long start, final Time timeout) {
        // The comparison is strict: with a 10 ms timeout, a failure at 10 ms elapsed is retried
        // and one at 11 ms is thrown.
        return System.currentTimeMillis() - start > timeout.ms;
    }

    public interface IOExceptionAction {
        void doOrThrow() throws IOException;
    }
}
