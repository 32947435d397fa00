/*
 * Tests that logging an exception through ErrorHandler runs its static screenshot callback and
 * saves a screenshot file. The tests also check that a callback which logs exceptions itself is
 * run only once. Each test installs its own callback, calls logAndReportException, and then uses
 * the returned name to find and delete the PNG.
 */
package se.telsatia.map.common.error;

import java.awt.image.BufferedImage;
import java.io.File;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class ErrorHandlerTest {
    @Test
    public void shouldInvokeScreenshotCallbackOnLogIfItIsSet() {
        // A mutable holder lets the lambda record the call, since captured locals must be
        // effectively final.
        BoolHolder wasCalled = new BoolHolder(false);
        ErrorHandler.setScreenshotCallback(
                () -> {
                    wasCalled.setTrue();
                    return new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
                });

        String screenshotName = ErrorHandler.logAndReportException(new RuntimeException());

        MatcherAssert.assertThat("screenshot callback was called", wasCalled.getValue());
        assertScreenshotFileExistAndDelete(screenshotName);
    }

    @Test
    public void shouldReturnWithoutInvokingScreenshotCallbackIfScreenshotCallbackCausesInfiniteLoop() {
        IntHolder calledCounter = new IntHolder(0);
        ErrorHandler.setScreenshotCallback(
                () -> {
                    calledCounter.add(1);
                    // add error that would cause infinite loop
                    if (calledCounter.getValue() < 10) {
                        // This nested log runs from inside the callback. The test expects
                        // ErrorHandler not to run the callback again, so the counter stays at 1
                        // instead of climbing towards 10.
                        ErrorHandler.logAndReportException(new RuntimeException("infinite loop exception"));
                    }
                    return new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
                });

        String screenshotName = ErrorHandler.logAndReportException(
                new RuntimeException("original exception"));

        MatcherAssert.assertThat("screenshot callback was called only once", calledCounter.getValue(),
                CoreMatchers.is(1));
        assertScreenshotFileExistAndDelete(screenshotName);
    }

    private void assertScreenshotFileExistAndDelete(String screenshotName) {
        File errorFolder = new File(IniManager.getOrCreateTelsatiaDir(UpdateHelper.Product.Breeze),
                "error-screenshots");
        // A returned name "abc" maps to error-screenshot-abc.png.
        File screenshotFile = new File(errorFolder, "error-screenshot-" + screenshotName + ".png");

        MatcherAssert.assertThat("screenshot file created", screenshotFile.exists());
        // The result of delete is ignored.
        screenshotFile.delete();
    }
}
