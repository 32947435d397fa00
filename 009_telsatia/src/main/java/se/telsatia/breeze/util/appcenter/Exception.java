package se.telsatia.breeze.util.appcenter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An exception as AppCenter reads it: its class, message and stack trace.
 */
public class Exception {
    private final String type;
    private final String message;
    private final String stackTrace;

    public Exception(Throwable throwable) {
        type = throwable.getClass().getName();
        // This is null for a throwable created without a message.
        message = throwable.getMessage();
        StringWriter writer = new StringWriter();
        // The whole trace is captured as printStackTrace writes it, including causes and
        // suppressed exceptions.
        throwable.printStackTrace(new PrintWriter(writer));
        stackTrace = writer.toString();
    }
}
