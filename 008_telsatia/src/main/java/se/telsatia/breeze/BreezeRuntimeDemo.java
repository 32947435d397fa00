/*
 * Starts the runtime demo. It initialises Evince for the demo product, registers handling for
 * uncaught exceptions, creates the frames, applies the general command-line arguments and runs a
 * SwingTask whose start does nothing. Any exception thrown during startup is logged and shown in
 * an error dialog. RuntimeDemoCommandLineArgs reads the demo's flags, each with its own default.
 */
package se.telsatia.breeze;

import java.io.File;

import javax.swing.JOptionPane;

import se.telsatia.breeze.Breeze.CommandLineBreezeArgs;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.main.Evince;

public class BreezeRuntimeDemo {

    /**
     * Failures are caught here so a startup error ends in a dialog carrying the exception message.
     */
    public static void main(String[] cmd) {
        try {
            startBreezeRuntimeDemo(new RuntimeDemoCommandLineArgs(cmd));
        }
        catch (Exception ex) {
            Logg.error("Cannot start Breeze", ex);
            JOptionPane.showMessageDialog(null, "Cause: " + ex.getMessage(), "Cannot start Breeze Runtime Demo", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void startBreezeRuntimeDemo(final RuntimeDemoCommandLineArgs cmd) {

        Evince.initForBreeze(false, Product.BreezeRuntimeDemo, InitClass.getBreezeVersion());

        // Register an exception handler
        ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();

        new BreezeFrame(Product.BreezeRuntimeDemo);

        AbstractBreeze.readGeneralCommandLineArgs(cmd);

        // eventServer defaults to false and release defaults to true.
        final BreezeRuntimeFrame frame = new BreezeRuntimeFrame(cmd.isEventServer(), cmd.isRelease());
        frame.setVisible(true);

        // The task is run at once with invokeNow; its start body is empty.
        new SwingTask(frame, cmd, frame) {

            @Override
            protected void start() throws Exception {
            }
        }.invokeNow();

    }

    static class RuntimeDemoCommandLineArgs extends CommandLineBreezeArgs {

        public RuntimeDemoCommandLineArgs(String[] args) {
            super(args);
        }

        public boolean isTestEvent() {
            return parser.getFlag("testEvent", false);
        }

        /**
         * Release defaults to true, and the debug flag forces it to false even when release is
         * also given.
         */
        public boolean isRelease() {
            boolean release = parser.getFlag("release", true);
            if (parser.getFlag("debug", false)) {
                release = false;
            }
            return release;
        }

        public boolean isEventServer() {
            return parser.getFlag("eventServer", false);
        }

        public boolean isIncludeObjectShape() {
            return parser.getFlag("objectShape", true);
        }

        public File getWorkspacePath() {
            final String workspacePath = parser.getString("workspace", null);
            // Returns null when no workspace option is given.
            return workspacePath == null ? null : new File(workspacePath);
        }
    }
}
