package se.telsatia.breeze.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.map.common.error.ErrorHandler;

public class UserFriendlyExceptionString {

    private final Throwable exception;

    public UserFriendlyExceptionString(final Throwable exception) {
        this.exception = exception;
    }

    /**
     * Returns a user-readable string of exception name and message, or stacktrace string
     * in case of source exception being some kind of NullPointerException.
     *
     * @param maxCharacters the maximum number of characters to display before the exception message
     *                      is truncated and ... is added.
     * @return a user friendly exception string limited to maximum number of characters.
     */
    public String getFirst(final int maxCharacters) {
        UserFriendlyString string = new UserFriendlyString(this.toString());
        return string.getFirst(maxCharacters);
    }

    public String getFirstLine() {
        String exceptionString = this.toString();
        int newLineIndex = exceptionString.indexOf("\n");
        return exceptionString.substring(0, newLineIndex >= 0 ? newLineIndex : exceptionString.length());
    }

    @Override
    public String toString() {
        // The whole cause chain is walked; if its deepest cause is a NullPointerException, the
        // full stack trace is shown instead of a short message.
        if (sourceExceptionIsNPE((exception))) {
            //Possibly unknown bug
            return stackTraceString();
        }
        if (exception instanceof ErrorHandler.MessageException) {
            if (exception.getCause() != null &&  exception.getCause().getMessage() != null) {
                return exception.getMessage() + "\n\n" + "Cause: " + exception.getCause().getMessage();
            } else {
                return exception.getMessage();
            }
        } else if (exception.getClass().equals(RuntimeException.class)) {
            return exception.getMessage() != null ? exception.getMessage() : "Runtime exception without message";
        }
        // Other types show their formatted simple name plus the message if there is one.
        return StringHelper.formatLabel(exception.getClass().getSimpleName())
            + ((exception.getMessage() != null) ? ": " + exception.getMessage() : "");
    }

    public String stackTraceString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        return sw.toString();
    }

    private boolean sourceExceptionIsNPE(Throwable finalException) {
        if (finalException.getCause() != null) {
            return sourceExceptionIsNPE(finalException.getCause());
        }
        return finalException instanceof NullPointerException;
    }
}
