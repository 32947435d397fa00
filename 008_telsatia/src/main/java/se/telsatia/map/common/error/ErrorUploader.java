package se.telsatia.map.common.error;

import java.io.File;

/**
 * The screenshot file is created before this call; the call is only made when such a file exists.
 */
public interface ErrorUploader {

    /**
     * Handles a thrown exception, together with its error message and screenshot.
     * @param throwable exception to be logged and uploaded.
     */
    void uploadThrowable(ErrorHandler.ProductType productType, String errorMessage, File tempScreenshotFile, Throwable throwable);
}
