/*
 * Declares what a runtime connection offers: sending commands with progress reporting, reading
 * separate command and event lines, starting the runtime, closing the server, and reporting its
 * version and binary file.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeConnection;
import se.telsatia.map.common.update.UpdateHelper;

public interface BreezeRuntime {

    void send(BreezeProgress pManager, Command command);

    /**
     * Both read methods are declared to throw BreezeRuntimeDisconnectedException, so a lost
     * connection reaches callers as an exception.
     */
    String readCommandLine() throws BreezeRuntimeConnection.BreezeRuntimeDisconnectedException;

    String readEventLine() throws BreezeRuntimeConnection.BreezeRuntimeDisconnectedException;

    boolean isAnyBreezeRuntimeRunning();

    void closeServer();

    void startRuntime(BreezeProgress progressManager);

    UpdateHelper.UpdateVersion getVersion();

    File getRuntimeBinaryFile();
}
