/*
 * Handles uncaught and reported exceptions through static state that the setters fill in before
 * the handlers are registered: product type, screenshot callback, uploader and exception callback.
 * Uncaught throwables from any thread or from Swing event dispatch reach handleUncaughtException,
 * or for EVINCE a variant that also shows an error dialog. Reporting logs the exception under a
 * short random ID, may save a screenshot as a PNG named with that ID, and passes both to the
 * uploader only when a screenshot file was produced. The nested MessageException types carry a
 * dialog title and a JOptionPane message type.
 */
package se.telsatia.map.common.error;

import static javax.swing.JOptionPane.ERROR_MESSAGE;
import static javax.swing.JOptionPane.INFORMATION_MESSAGE;
import static javax.swing.JOptionPane.WARNING_MESSAGE;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import se.telsatia.map.common.ErrorDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class ErrorHandler {

    /**
     * Stays empty until setErrorUploader gets a non-null uploader; while empty, no report is
     * uploaded.
     */
    private static Optional<ErrorUploader> errorUploader = Optional.empty();
    /**
     * Null until setProductType is called; with null, the event-queue wrapper takes the plain
     * handling path and screenshots go to the Evince directory.
     */
    private static ProductType productType;
    /**
     * Without a screenshot callback, logAndReportException never produces a screenshot file and
     * therefore never uploads.
     */
    private static Optional<ScreenshotCallback> screenshotCallback = Optional.empty();
    /**
     * Consulted first by both uncaught handlers, but only handleUncaughtException acts on its
     * result.
     */
    private static Optional<OnExceptionCallback> onUncaughtExceptionCallback = Optional.empty();
    /**
     * Read on every failed dispatch by the pushed EventQueue, so clearing it silences that queue
     * without removing it.
     */
    private static boolean reportEventQueueExceptions;

    public enum ProductType {
        BREEZE, EVINCE
    }

    public interface ScreenshotCallback {
        BufferedImage takeScreenshot();
    }

    public interface OnExceptionCallback {
        /**
         * Returning true lets handleUncaughtException go on to log the throwable; returning false
         * stops it there.
         */
        boolean onException(Throwable throwable);
    }

    public static void setProductType(ProductType productType) {
        ErrorHandler.productType = productType;
    }

    /**
     * Optional.of rejects null with a NullPointerException, unlike setErrorUploader, which treats
     * null as "none".
     */
    public static void setScreenshotCallback(ScreenshotCallback mscreenshotCallback) {
        ErrorHandler.screenshotCallback = Optional.of(mscreenshotCallback);
    }

    public static void setErrorUploader(ErrorUploader mErrorUploader) {
        ErrorHandler.errorUploader = mErrorUploader != null ? Optional.of(mErrorUploader) : Optional.empty();
    }

    /**
     * As with the screenshot setter, null is rejected by Optional.of; use
     * clearUncaughtExceptionCallback to remove the callback.
     */
    public static void setOnUncaughtExceptionCallback(OnExceptionCallback monUncaughtExceptionCallback) {
        ErrorHandler.onUncaughtExceptionCallback = Optional.of(monUncaughtExceptionCallback);
    }

    public static void clearUncaughtExceptionCallback() {
        ErrorHandler.onUncaughtExceptionCallback = Optional.empty();
    }

    /**
     * Exceptions caught inside the pushed queue's dispatchEvent are handled there and do not reach
     * the default thread handler set on the next line.
     */
    public static void registerUncaughtExceptionHandlingForAllThreadsAndEventQueue() {
        // All uncaught events from all threads and from swing EventQueue thread
        Thread.setDefaultUncaughtExceptionHandler((t,e) -> handleUncaughtException(e));
        ErrorHandler.reportEventQueueExceptions = true;
        // The pushed queue takes over event dispatch, and every Throwable thrown while dispatching
        // one event is caught and routed below instead of propagating.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            @Override
            public void dispatchEvent(AWTEvent newEvent) {
                try {
                    super.dispatchEvent(newEvent);
                } catch (Throwable e) {
                    // When the flag is false, the caught throwable is dropped without any logging.
                    if (ErrorHandler.reportEventQueueExceptions) {
                        // EVINCE also shows the error dialog; BREEZE and an unset product type
                        // both use the same plain path.
                        if (productType == ProductType.EVINCE) {
                            ErrorHandler.handleUncaughtAndShowEvinceErrorDialogForException(e);
                        } else if (productType == ProductType.BREEZE){
                            ErrorHandler.handleUncaughtException(e);
                        } else{
                            ErrorHandler.handleUncaughtException(e);
                        }
                    }
                }
            }
        });
    }

    public static void removeUncaughtExceptionHandlingForAllThreadsAndEventQueue() {
        // The pushed EventQueue stays installed; it keeps catching failures but no longer reports
        // them.
        Thread.setDefaultUncaughtExceptionHandler(null);
        reportEventQueueExceptions = false;
    }

    /**
     * Handles exception that have not been handled higher up the stack
     *
     * @param e exception to be handled
     */
    public static void handleUncaughtException(Throwable e) {
        // If a callback is present and reports the exception as not handled, stop here
        if (onUncaughtExceptionCallback.isPresent() && !invokeOnExceptionCallback(onUncaughtExceptionCallback, e)) {
            // This also happens when the callback throws, because invokeOnExceptionCallback then
            // returns false.
            return;
        }
        // Log exception, unless it is an information message
        if (!(e instanceof InformationMessageException)) {
            // Other MessageException subtypes, such as WarningMessageException, are logged with a
            // fresh ID but get no screenshot or upload.
            if (e instanceof MessageException) {
                logException("Message exception occurred", e, generateExceptionId());
            } else {
                // If it is an unknown error type we should log and report the exception
                logAndReportException("Uncaught exception occurred", e);
            }
        }
    }

    /**
     * Unlike handleUncaughtException, this ignores the callback result, and every throwable,
     * including message exceptions, is logged, reported and shown.
     */
    public static void handleUncaughtAndShowEvinceErrorDialogForException(Throwable e) {
        if (onUncaughtExceptionCallback.isPresent()) {
            invokeOnExceptionCallback(onUncaughtExceptionCallback, e);
        }
        logAndReportException("Uncaught exception occurred", e);
        ErrorDialog.showErrorDialog(e);
    }

    /**
     * Returns the ID that appears in the log line and in the screenshot file name.
     */
    public static String logAndReportException(Throwable e) {
        return logAndReportException("Exception occurred", e);
    }

    public static String logAndReportException(String mainErrorMessage, Throwable e) {
        // find a unique exception id so that the exception that was logged can be identified in the log file and screenshot
        String exceptionId = generateExceptionId();
        try {
            // Logging comes first, so the log line with its ID exists even when the screenshot or
            // upload fails later.
            String formattedLogMessage = logException(mainErrorMessage, e, exceptionId);

            File screenshotFile = null;
            if (screenshotCallback.isPresent()) {
                // Returns null on any failure, so a broken screenshot only suppresses the upload.
                screenshotFile = tryGrabAndSaveScreeenshot(screenshotCallback.get(), e, exceptionId);
            }
            // Don't generate error report if no screenshot was generated
            if (screenshotFile != null && errorUploader.isPresent()) {
                // The uploader gets the formatted message without a stack trace, plus the
                // throwable itself; its failures are caught below.
                errorUploader.get().uploadThrowable(productType, formattedLogMessage, screenshotFile, e);
            }
        } catch (Throwable handlingThrowable) {
            // this is done to avoid exception in exception in exception...
            Logg.error("Exception occurred while logging error", handlingThrowable);
            Logg.error("Exception that was reported when error happened was", e);
        }
        // The same ID is returned whether or not the logging, screenshot and upload steps
        // succeeded.
        return exceptionId;
    }

    /**
     * Builds, for example, "Uncaught exception occurred - exception ID: 3f2a9c1e", then appends
     * extra information for LogExtraExceptionInterface exceptions, and returns that text for the
     * uploader.
     */
    private static String logException(String mainErrorMessage, Throwable e, String exceptionId) {
        String formattedLogMessage = mainErrorMessage + " - exception ID: " + exceptionId;
        if (e instanceof LogExtraExceptionInterface) {
            formattedLogMessage += " - Extra information: " + ((LogExtraExceptionInterface)e).getExtraInformation();
        }
        // The trace is passed as text rather than as a throwable, keeping only 120 head frames and
        // 30 tail frames of a possibly very deep stack.
        if (e instanceof StackOverflowError) {
            // For stack overflow errors only log a trimmed stacktrace
            Logg.error(buildTrimmedStackMessage(formattedLogMessage, e, 120, 30));
        } else {
            Logg.error(formattedLogMessage, e);
        }
        return formattedLogMessage;
    }

    /**
     * With 1000 frames and limits 120/30, frames 0–119 are written, then "... 850 frames omitted
     * ...", then frames 970–999; with 140 frames, frames 0–119 are followed by 120–139 with no
     * marker.
     */
    private static String buildTrimmedStackMessage(String formattedLogMessage, Throwable e, int headFrames, int tailFrames) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        // A null trace counts as zero frames, so only the header line is produced.
        int totalFrames = stackTrace == null ? 0 : stackTrace.length;

        StringBuilder sb = new StringBuilder(512)
                .append(formattedLogMessage)
                .append(" (").append(e.getClass().getName()).append(": ").append(e.getMessage()).append(")")
                .append("\nStack trace (trimmed): totalFrames=").append(totalFrames);

        // Head
        int head = Math.min(headFrames, totalFrames);
        for (int i = 0; i < head; i++) {
            sb.append("\n\tat ").append(stackTrace[i]);
        }

        // Omission marker (only if there is actually something to omit)
        if (totalFrames > headFrames + tailFrames) {
            int omitted = totalFrames - headFrames - tailFrames;
            sb.append("\n\t... ").append(omitted).append(" frames omitted ...");
        }

        // Tail (avoid duplicating frames if stack trace is short)
        int tailStart = Math.max(head, totalFrames - tailFrames);
        for (int i = tailStart; i < totalFrames; i++) {
            sb.append("\n\tat ").append(stackTrace[i]);
        }

        return sb.toString();
    }

    /**
     * For products other than EVINCE nothing is logged here; the throwable is rethrown, and
     * anything that is not a RuntimeException (checked exceptions and Errors alike) is wrapped
     * first.
     */
    public static void logAndShowEvinceErrorDialogForException(Throwable e) {
        if (productType == ProductType.EVINCE) {
            logAndReportException("Exception occurred", e);
            ErrorDialog.showErrorDialog(e);
        } else if (e instanceof RuntimeException){
            throw (RuntimeException)e;
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param callback callback to invoke
     * @param e exception to pass to the callback
     * @return the callback's result, or false if the callback threw
     */
    private static boolean invokeOnExceptionCallback(Optional<OnExceptionCallback> callback, Throwable e) {
        try {
            // Both callers check isPresent first; any throw from get() or from the callback is
            // logged below and yields false.
            return callback.get().onException(e);
        } catch (Throwable t) {
            Logg.error("Exception occurred while invoking uncaught exception callback (normally used for error dialog), proceeding to log exception", t);
        }
        return false;
    }

    public static String generateExceptionId() {
        // Uses the first 8 characters of a random UUID string, which are hexadecimal digits, such
        // as "3f2a9c1e".
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Any Throwable from grabbing or saving is logged as a warning and turned into null, which
     * suppresses the upload; this includes the loop guard's own exception.
     */
    public static File tryGrabAndSaveScreeenshot(ScreenshotCallback callback, Throwable e, String exceptionId) {
        try {
            return grabAndSaveScreenshot(callback, e, exceptionId);
        } catch (Throwable handlingThrowable) {
            Logg.warn("Exception occurred while grabbing screenshot for error report", handlingThrowable);
        }
        return null;
    }

    public static File grabAndSaveScreenshot(ScreenshotCallback callback, Throwable e, String exceptionId) {

        // Make sure this method isn't already in the exception's stack to avoid an infinite loop
        if (grabAndSaveScreenshotAlreadyExistsInStack(new Object(){}.getClass().getEnclosingMethod().getName(), e)) {
            throw new RuntimeException("Cant take screenshot for exception because screenshot grab is causing an infinite reporting loop", e);
        }

        // For example, "error-screenshot-3f2a9c1e.png", which ties the file to the log line
        // carrying that ID.
        String screeshotFileName = "error-screenshot-"+exceptionId+".png";

        BufferedImage image = callback.takeScreenshot();
        // A null image from the callback means no file, and so no upload.
        if (image != null) {
            try {
                // BREEZE saves into the Breeze directory, and anything else, including an unset
                // type, into the Evince directory, under an "error-screenshots" subfolder.
                File screenshotDir = new File(IniManager.getOrCreateTelsatiaDir(productType == ProductType.BREEZE ? UpdateHelper.Product.Breeze : UpdateHelper.Product.Evince), "error-screenshots");
                if (!screenshotDir.exists()) {
                    if (!screenshotDir.mkdirs()) {
                        throw new RuntimeException(new IOException("Could not create screenshot directory at " + screenshotDir.getAbsolutePath()));
                    }
                }

                File outputfile = new File(screenshotDir, screeshotFileName);
                // An IOException is wrapped in a RuntimeException below, and
                // tryGrabAndSaveScreeenshot turns it into null.
                ImageIO.write(image, "png", outputfile);
                return outputfile;

            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return null;
        }
    }

    /**
     * Compares only the class name and the method name, and looks only at the exception's own
     * frames, not at those of its cause.
     */
    private static boolean grabAndSaveScreenshotAlreadyExistsInStack(String methodName, Throwable e) {
        StackTraceElement[] st = e.getStackTrace();
        for(StackTraceElement ste : st) {
            if (ste.getClassName().equals(ErrorHandler.class.getName())
                    && ste.getMethodName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * handleUncaughtException neither logs nor reports these; the default title is "Information".
     */
    public static class InformationMessageException extends MessageException {

        public InformationMessageException(String errorMessage) {
            this(errorMessage, "Information");
        }

        public InformationMessageException(String errorMessage, String title) {
            super(errorMessage, title);
        }

        @Override
        public int getOptionType() {
            return INFORMATION_MESSAGE;
        }
    }

    /**
     * handleUncaughtException logs these with an ID but takes no screenshot and does not upload.
     */
    public static class WarningMessageException extends MessageException {

        public WarningMessageException(String errorMessage) {
            this(errorMessage, "Warning");
        }

        public WarningMessageException(String errorMessage, String title) {
            super(errorMessage, title);
        }

        @Override
        public int getOptionType() {
            return WARNING_MESSAGE;
        }
    }

    /**
     * Keeps the inherited ERROR_MESSAGE option type.
     */
    public static class ErrorMessageException extends MessageException {

        public ErrorMessageException(String errorMessage) {
            this(errorMessage, "Error");
        }

        public ErrorMessageException(String errorMessage, String title) {
            super(errorMessage, title);
        }
    }

    public static class MessageException extends RuntimeException {
        /**
         * The constructors that take a cause leave this as "Error"; only the (message, title)
         * constructor replaces it.
         */
        private String title = "Error";

        public MessageException(String message, Throwable e) {
            super(message, e);
        }

        public MessageException(String errorMessage, String title) {
            super(errorMessage);
            this.title = title;
        }

        public MessageException(Throwable e) {
            super(e);
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Any other exception, including null, falls back to defaultTitle.
         */
        public static String getTitle(Exception e, String defaultTitle) {
            return (e instanceof MessageException) ? ((MessageException) e).getTitle() : defaultTitle;
        }

        /**
         * Overridden by the information and warning subclasses for the JOptionPane message type.
         */
        public int getOptionType() {
            return ERROR_MESSAGE;
        }
    }
}
