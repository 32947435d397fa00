/*
 * Holds the run and shutdown state shared by the application's threads and ties the frame, the
 * runtime manager and JVM shutdown together. Three atomic flags carry that state. shallContinue
 * turns false on stop or cancel, waitingForBreeze marks that a caller is blocked in
 * waitUntilDoneAndClose, and isClosed lets the JVM shutdown hook finish. Window close events and
 * the shutdown hook call stop, while the frame's close callback runs shutdown to release hardware
 * and the runtime. connectToRuntime either starts a local runtime or warns about an instance that
 * is already running.
 */
package se.telsatia.breeze;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.BreezeProcess;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public abstract class AbstractRuntimeApplication {
    /**
     * Set to false by stop or by a cancelled workspace dialog; waitUntilDone blocks until that
     * happens.
     */
    protected AtomicBoolean shallContinue = new AtomicBoolean(true);
    /**
     * Polled by the shutdown hook, which stops waiting once this is true.
     */
    protected AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * True while a caller is blocked in waitUntilDone, so stop leaves setting isClosed to that
     * caller.
     */
    protected AtomicBoolean waitingForBreeze = new AtomicBoolean(false);

    protected final BreezeFrame breezeFrame;
    protected final Breeze.BreezeErrorHandlingSetup errorHandlingSetup;
    private final DefaultBreezeRuntime breezeRuntimeManager;

    public AbstractRuntimeApplication(BreezeFrame breezeFrame, Breeze.BreezeErrorHandlingSetup errorHandlingSetup, DefaultBreezeRuntime breezeRuntimeManager) {
        this.breezeFrame = breezeFrame;
        this.errorHandlingSetup = errorHandlingSetup;
        this.breezeRuntimeManager = breezeRuntimeManager;
        // Registers the runtime manager with the shared TCP manager; waitUntilDoneAndClose clears
        // that instance on exit.
        TcpManager.getInstance().setBreezeRuntimeManager(breezeRuntimeManager);

        // The frame's close callback hands a progress manager to shutdown, which releases hardware
        // and the runtime.
        breezeFrame.addOnCloseCallback(this::shutdown);
        breezeFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                stop();
            }

            @Override
            public void windowClosed(final WindowEvent e) {
                stop();
            }
        });

        // On JVM shutdown the hook stops the run and waits up to 10 seconds for isClosed. This
        // gives a caller in waitUntilDoneAndClose time to exit the frame and clear the TCP manager
        // first. If nothing is waiting, stop sets isClosed at once and the hook returns
        // immediately.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            waitUntilClosed();
        }));
    }

    /**
     * Can be called repeatedly, from window events, the frame's exit request and the shutdown
     * hook. When no caller waits in waitUntilDone, it marks the application closed itself.
     */
    public void stop() {
        shallContinue.set(false);
        if(!waitingForBreeze.get()) {
            isClosed.set(true);
        }
    }

    /**
     * The flag is set before the wait starts, so a stop that arrives during the wait leaves
     * isClosed for close to set after the frame has exited. The condition is checked at 100 ms
     * steps with Time.Forever as the limit.
     */
    private void waitUntilDone() {
        waitingForBreeze.set(true);
        ThreadUtil.awaitAndReturn(() -> !shallContinue.get(), new Time.MilliSeconds(100), Time.Forever);
    }

    private void waitUntilClosed() {
        ThreadUtil.awaitAndReturn(isClosed::get, new Time.MilliSeconds(10), new Time.Seconds(10));
    }

    private void close() {
        isClosed.set(true);
    }

    protected abstract UpdateHelper.Product getProduct();

    /**
     * Blocks until stop or a cancel, then exits the frame and clears the TCP manager. Only after
     * that does it set isClosed, which releases the shutdown hook.
     */
    public void waitUntilDoneAndClose(){
        waitUntilDone();
        breezeFrame.exit();
        TcpManager.clearInstance();
        close();
    }

    /**
     * Handles three cases: another Breeze process is running, a local runtime should be started,
     * or the runtime is not local and nothing is done.
     */
    public void connectToRuntime(){
        if(BreezeProcess.isBreezeRunning()){
            // A missing process id is shown as 0 in the message.
            Long pid = BreezeProcess.getPid().orElse(0L);
            BreezeOptionDialog.showDialog(breezeFrame,
                    AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                            .setColor(BreezeType.Project.getColor())
                            .setTitle("Breeze already running")
                            .setOkButtonText("Close")
                            .setText(String.format("Breeze is already running (with process id: %d).\n\nClick Close to close this Breeze window", pid))
                            .setActionListener(event -> BreezeProgressDialog.startProgress(breezeFrame, new ProgressAction() {
                                    @Override
                                    public void runAction() {
                                        // Ends the JVM with status 1, which also runs the
                                        // registered shutdown hook.
                                        System.exit(1);
                                    }
                                }, "Closing")));
        } else if(BreezeProperties.getInstance().isBreezeRuntimeLocal()) {
            // Set before startRuntime, so it stays set even when the start fails and the method
            // returns early.
            BreezeProcess.setBreezeRunning();

            try {
                breezeRuntimeManager.startRuntime(BreezeProgressManager.createEmpty());
            } catch(RuntimeException e){
                Logg.error("Failed to start Breeze Runtime", e);
                return;
            }
            // A runtime reported with source "Breeze" that this session did not create is offered
            // for restart. The restart force-closes any runtime and starts a new one under the
            // progress dialog's manager.
            if (StringHelper.equals(breezeRuntimeManager.getSource(), "Breeze") && !breezeRuntimeManager.hasCreatedOwnBreezeRuntimeProcess()) {
                BreezeOptionDialog.showDialog(breezeFrame,
                        AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(BreezeType.Project.getColor())
                                .setTitle("Breeze Runtime already running")
                                .setOkButtonText("Restart")
                                .setText("A already running instance of Breeze Runtime has been detected.\nThis instance is not managed by the current session, this can cause unexpected behavior.\n\nClick Restart to restart Breeze Runtime")
                                .setActionListener(event -> BreezeProgressDialog.startProgress(breezeFrame, new ProgressAction() {
                                            @Override
                                            public void runAction() {
                                                setInfoText("Restarting Breeze Runtime");
                                                setIndeterminate();
                                                breezeRuntimeManager.forceCloseAny();
                                                breezeRuntimeManager.startRuntime(getProgressManager());
                                            }
                                        },
                                        "Restarting")));
            }
        }
    }


    public void shutdown(BreezeProgressManager manager){
        // Clears the uncaught-exception callback first, so errors raised while shutting down no
        // longer reach the GUI error dialog.
        errorHandlingSetup.beforeShutdown();

        // Only the Breeze product, or a session that started its own runtime process, releases
        // hardware and the runtime. Each step catches its own exception, so a failed hardware
        // disconnect still lets the runtime server close.
        if(getProduct().equals(UpdateHelper.Product.Breeze) || breezeRuntimeManager.hasCreatedOwnBreezeRuntimeProcess()) {
            manager.setInfoText("Disconnecting hardware");
            try {
                HardwareRegistry.disconnectAndClearInstance(manager);
            } catch(Exception e) {
                Logg.error("Error disconnecting camera(s)", e);
            }

            manager.setInfoText("Terminating Breeze Runtime");
            try {
                breezeRuntimeManager.closeServer();
            } catch(Exception e){
                Logg.error("Error closing down Breeze Runtime", e);
            }
        }
    }
}
