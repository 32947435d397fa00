/*
 * Runs a Runnable on a named BreezeThread and carries any RuntimeException it throws back to the
 * thread that joins it. The worker lambda catches the exception and offers it to the callback; if
 * the callback does not claim it, the exception is stored in lastExceptionInThread. joinOrThrow
 * waits for the thread and then rethrows the stored exception wrapped in
 * ExceptionHandlingThreadException, clearing it so it is thrown once.
 */
package se.telsatia.breeze.common.util.thread;

public class ExceptionHandlingThread {
    private final BreezeThread thread;
    private final ThreadExceptionCallback onExceptionCallback;
    /**
     * This field is written by the worker thread; a read after join sees the final value, because
     * join orders it after the thread's actions.
     */
    Exception lastExceptionInThread = null;

    // * Creates a thread that runs the runnable and keeps any unhandled runtime exception
    // * so it can be rethrown when the thread is joined.
    public ExceptionHandlingThread(String name, Runnable runnable, ThreadExceptionCallback onExceptionCallback) {
        Runnable exceptionHandlingRunnable = () -> run(runnable);
        thread = new BreezeThread(name, exceptionHandlingRunnable);
        this.onExceptionCallback = onExceptionCallback;
    }

    public ExceptionHandlingThread(String name, Runnable runnable) {
        // The default callback returns false, so every runtime exception is kept for rethrowing.
        this(name, runnable, (e) -> false);
    }

    private void run(Runnable runnable) {
        try {
            // Only RuntimeException is caught; an Error goes to the thread's uncaught-exception
            // handling and is not stored.
            runnable.run();
        } catch (RuntimeException e) {
            // * If onExceptionCallback handles the exception it is not kept for rethrowing.
            if (onExceptionCallback.onException(e))
                return;
            lastExceptionInThread = e;
        }
    }

    public void start() {
        thread.start();
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    public void joinOrThrow() throws ExceptionHandlingThreadException {
        // Joining the current thread would wait forever, so a call from inside the worker returns
        // without waiting or throwing.
        if (thread == Thread.currentThread())
            return;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            throwIfExceptionHasOccurred();
        }
    }

    public void throwIfExceptionHasOccurred() {
        if (lastExceptionInThread != null) {
            var e = lastExceptionInThread;
            // The field is cleared before throwing so the same failure is reported only once.
            lastExceptionInThread = null;
            throw new ExceptionHandlingThreadException(e);
        }
    }

    public ThreadExceptionCallback getOnExceptionCallback()
    {
        return onExceptionCallback;
    }
    public interface ThreadExceptionCallback {
        boolean onException(RuntimeException e);
    }

    public static class ExceptionHandlingThreadException extends RuntimeException {

        public ExceptionHandlingThreadException(Exception e) {
            super("Exception occured in thread: " + e.getMessage(), e);
        }

        /**
         * The search starts at the wrapped exception, not at this wrapper, and follows getCause to
         * the end of the chain.
         */
        public boolean hasCause(Class<? extends Throwable> c) {
            var cause = this.getCause();
            while (cause != null) {
                if (c.isInstance(cause))
                    return true;

                cause = cause.getCause();
            }
            return false;
        }

        public boolean hasCause(Class<? extends Throwable> c, String message) {
            var cause = this.getCause();
            while (cause != null) {
                // message must be non-null, since it is the receiver of equals.
                if (c.isInstance(cause) && message.equals(cause.getMessage()))
                    return true;

                cause = cause.getCause();
            }
            return false;
        }
    }
}
