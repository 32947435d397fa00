/*
 * Blocking helpers: sleeps and waits that swallow InterruptedException, a delayed callback,
 * condition polling with an optional timeout, and two pacing classes. Polling goes through
 * awaitAndReturn, which checks a StateCallback at a rate kept by RateKeeper. It stops when the
 * condition holds, the timeout passes or the thread is interrupted. awaitOrThrow turns a false
 * result into TimeoutException unless the timeout is Time.Forever, and runAfterConditionIsMet
 * polls the same way on a new thread before running an action.
 */
package se.telsatia.breeze.common.util.thread;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import se.telsatia.breeze.common.util.Time;

public class ThreadUtil {
    public static final Time.MilliSeconds DefaultSleepInterval = new Time.MilliSeconds(10);

    /**
     * These sleep and wait helpers return early on interrupt without restoring the interrupt
     * status, which Thread.sleep and Object.wait clear when they throw.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    public static void sleep(Time time)
    {
        try {
            Thread.sleep(time.ms);
        } catch (InterruptedException ignored) {}
    }
    public static void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Returns only when the thread is interrupted.
     */
    public static void sleepForever() {
        try {
            while (true)
                Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The caller must hold the object's monitor, otherwise wait throws
     * IllegalMonitorStateException, which is not caught here.
     */
    public static void wait(Object object) {
        try {
            object.wait();
        } catch (InterruptedException ignored) {}
    }

    public static void wait(Object object, long timeoutMillis) {
        try {
            object.wait(timeoutMillis);
        } catch (InterruptedException ignored) {}
    }

    public static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException ignored) {}
    }

    public static void invokeInAfterTimeoutMs(SimpleCallback callback, long millis)
    {
        // A zero or negative delay runs the callback right away on the calling thread. Otherwise a
        // new Timer thread is created for each call and is cancelled when its task runs.
        if (millis > 0)
        {
            java.util.Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling from inside the task lets this Timer's non-daemon thread end
                    // after the current task, so it does not keep the JVM running.
                    timer.cancel();
                    callback.callback();
                }
            };
            timer.schedule(timerTask, millis);
        }
        else
        {
            callback.callback();
        }
    }

    public static Thread runAfterConditionIsMet(StateCallback waitForCondition, SimpleCallback actionToRun, Time conditionCheckInterval)
    {
        Thread thread = new BreezeThread("ConditionThread")
        {
            @Override
            public void run() {
                // If polling ends without the condition holding, for example after an interrupt,
                // the action is skipped.
                if (awaitAndReturn(waitForCondition, conditionCheckInterval, Time.Forever))
                    actionToRun.callback();
            }
        };
        thread.start();
        return thread;
    }

    public static void runAfterConditionIsMet(RunAfterConditionIsMetCallback callback)
    {
        // Polls every 10 ms.
        runAfterConditionIsMet(callback::conditionIsMet, callback::actionToRun, new Time.MilliSeconds(10));
    }

    public interface RunAfterConditionIsMetCallback
    {
        boolean conditionIsMet();
        void actionToRun();
    }

    public interface SimpleCallback {
        void callback();
    }

    public interface StateCallback
    {
        boolean isInState();
    }

    public static void awaitOrThrow(StateCallback stateCallback)
    {
        awaitOrThrow(stateCallback, Time.Forever);
    }

    /**
     * @param timeout if you don't want an exception, use "Time.Forever" as your timeout
     */
    public static void awaitOrThrow(StateCallback stateCallback, Time timeout)
    {
        awaitOrThrow(stateCallback, DefaultSleepInterval, timeout, "timeout waiting for state callback to become true");
    }

    /**
     * @param timeout if you don't want an exception, use "Time.Forever" as your timeout
     */
    public static void awaitOrThrow(StateCallback stateCallback, Time timeout, String timeoutErrorMessage)
    {
        awaitOrThrow(stateCallback, DefaultSleepInterval, timeout, timeoutErrorMessage);
    }

    /**
     * @param timeout if you don't want an exception, use "Time.Forever" as your timeout
     */
    public static void awaitOrThrow(StateCallback stateCallback, Time sleepInterval, Time timeout, String timeoutErrorMessage)
    {
        if (!awaitAndReturn(stateCallback, sleepInterval, timeout))
        {
            // Time.Forever is compared by reference, so only that instance suppresses the
            // exception; another Time object with the same value still throws.
            if (timeout != Time.Forever)
                throw new TimeoutException(timeoutErrorMessage);
        }
    }

    public static void awaitOrThrow(StateCallback stateCallback, Time sleepInterval, int milliSecondsToSleepInitially, Time timeout, String timeoutErrorMessage)
    {
        // The initial sleep happens even if the condition already holds.
        sleep(milliSecondsToSleepInitially);
        awaitOrThrow(stateCallback, sleepInterval, timeout, timeoutErrorMessage);
    }

    public static boolean awaitAndReturn(StateCallback stateCallback, Time timeout)
    {
        return awaitAndReturn(stateCallback, DefaultSleepInterval, timeout);
    }

    public static boolean awaitAndReturn(StateCallback stateCallback, Time sleepInterval, Time timeout)
    {
        long startTimeNanos = System.nanoTime();
        // The TimeUnit conversion saturates at Long.MAX_VALUE for very large timeouts instead of
        // overflowing. Comparing a nanoTime difference stays correct even if nanoTime wraps
        // around.
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeout.ms);
        // The poll interval is turned into a frequency. Polls are then paced from a fixed start,
        // so a slow isInState call shortens the next wait instead of adding to it.
        RateKeeper rateKeeper = new RateKeeper(sleepInterval.toFps());
        while (System.nanoTime() - startTimeNanos < timeoutNanos
                && !Thread.currentThread().isInterrupted())
        {
            if (stateCallback.isInState())
                return true;
            rateKeeper.waitIfNeeded();
        }
        // One last check after the loop, so a condition that became true during the final wait
        // still counts.
        return stateCallback.isInState();
    }

    public static class TimeoutException extends RuntimeException
    {
        public TimeoutException(String message)
        {
            super(message);
        }
    }

    public static class FloatSleep
    {
        float sleepTime;
        float accumulatedSleepTime = 0;

        public FloatSleep(float sleepTime)
        {
            this.sleepTime = sleepTime;
        }

        /**
         * Fractional milliseconds carry over to the next call. For example, a sleepTime of 2.5
         * sleeps 2 ms and then 3 ms, an average of 2.5 ms. Below 1, calls sleep 0 ms until the
         * fraction adds up.
         */
        public void sleep()
        {
            accumulatedSleepTime += sleepTime;
            int milliSeconds = (int)accumulatedSleepTime;
            ThreadUtil.sleep(milliSeconds);
            accumulatedSleepTime -= milliSeconds;
        }
    }

    public static class RateKeeper {
        private static final long ONE_HOUR_IN_NANOS = TimeUnit.HOURS.toNanos(1);
        private float desiredFrequency;
        private long desiredFrameTimeNanos;
        private boolean firstCall = true;
        private long totalFrameTimeNanos;
        private long startTimeNanos;

        public RateKeeper(float desiredFrequency)
        {
            updateFrameRate(desiredFrequency);
        }

        public void updateFrameRate(float frequency) {
            desiredFrequency = frequency;
            // Frame length in nanoseconds; for example 100 Hz gives 10,000,000 ns. A frequency of
            // 0 divides to infinity, which the cast turns into Long.MAX_VALUE.
            desiredFrameTimeNanos = (long)(TimeUnit.SECONDS.toNanos(1) / (double) desiredFrequency);
        }

        public float fps()
        {
            return desiredFrequency;
        }

        public void reset()
        {
            firstCall = true;
        }

        /**
         * Deadlines are cumulative from startTimeNanos: call n waits until n frame lengths have
         * passed since the first call. An oversleep in one frame is therefore absorbed by shorter
         * waits later instead of drifting. At 100 Hz, the third call returns no earlier than 30 ms
         * after the first call began.
         */
        public void waitIfNeeded() {
            long currentTimeNanos = System.nanoTime();
            // * If too much time has passed (last call was a long time
            // * ago so we lost track), reset the frame timing.
            if (currentTimeNanos - startTimeNanos > totalFrameTimeNanos + 5 * desiredFrameTimeNanos)
                firstCall = true;

            if (firstCall) {
                totalFrameTimeNanos = 0;
                startTimeNanos = currentTimeNanos;
                firstCall = false;
            }

            totalFrameTimeNanos += desiredFrameTimeNanos;

            while (true) {
                long timeLeft = totalFrameTimeNanos - (System.nanoTime() - startTimeNanos);
                if (timeLeft <= 0)
                    break;
                // Sleeps in 1 ms steps while more than 1 ms remains and yields for the rest,
                // giving finer timing than one sleep of the whole remainder.
                if (timeLeft > TimeUnit.MILLISECONDS.toNanos(1))
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // The interrupt status is set again so callers such as awaitAndReturn see
                        // it and stop polling.
                        Thread.currentThread().interrupt();
                    }
                else
                    Thread.yield();
            }

            // * Reset the timing if it has been active for too long.
            if (totalFrameTimeNanos > ONE_HOUR_IN_NANOS)
                reset();
        }
    }
}
