/*
 * Runs as a thread that reads event lines from the runtime connection and dispatches each one.
 * Blank lines cause a 10 ms pause, error events go to the global error handler, and code-6000 ping
 * events only refresh lastPing. Every other event is sent to TcpManager's listeners. When the
 * product uses ping and the runtime is local, a timer compares lastPing against pingTimeout. The
 * fields lastPing and pingReplied are shared by the reader thread, the timer thread and callers of
 * checkForTimeout.
 */
package se.telsatia.breeze.hardware.tcp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeConnection;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class EventListener extends BreezeThread {

  private final TcpManager tcpManager;
  public final int pingTimeout;
  /**
   * False only after the timer found no ping within pingTimeout. The timer or checkForTimeout sets
   * it back to true.
   */
  private boolean pingReplied = true;
  private boolean showToaster = true;
  private final BreezeRuntime remoteConnection;
  private final Timer timer;
  private boolean running = true;
  private long lastPing;
  @Setter private boolean closeServerOnTimeout = false;

  public EventListener(TcpManager tcpManager, BreezeRuntime remoteConnection) {
    super(EventListener.class.getSimpleName());
    this.tcpManager = tcpManager;
    this.remoteConnection = remoteConnection;
    pingTimeout = BreezeProperties.getInstance().getPingTimeout();
    if (BreezeFrame.getRunningProduct().usePing()
        && BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
      timer = new Timer("Breeze Runtime Ping Task");
      // lastPing starts one timeout in the future, so the first check, after pingTimeout, cannot
      // report a timeout.
      lastPing = System.currentTimeMillis() + pingTimeout;
      timer.schedule(new RunTimePingChecker(), pingTimeout, pingTimeout);
    } else {
      timer = null;
    }
  }

  @Override
  public void run() {
    while (running) {
      try {
        var line = remoteConnection.readEventLine();
        // A null or blank line means no event is ready. The thread parks 10 ms instead of
        // spinning.
        if (StringUtils.isBlank(line)) {
          LockSupport.parkNanos(10_000_000);
          continue;
        }
        try {
          if (BufferedTcpStream.PrintDebug) {
            Logg.debug("Event: {}", line);
          }
          RuntimeEvent data = new RuntimeEvent(new JSONObject(line));
          // Error events are handed to the global handler and are never passed to listeners.
          if (data.handleAsError()) {
            ErrorHandler.handleUncaughtException(data.toException());
            continue;
          }

          // ping event
          if (data.getCode() == 6000) {
            // Code 6000 is the ping event. It only records the arrival time and is not dispatched.
            lastPing = System.currentTimeMillis();
            continue;
          }

          tcpManager.sendEventToAllListeners(data);
        } catch (Exception e) {
          // This catch also covers failures inside listener dispatch, so one bad event or listener
          // never stops the loop.
          Logg.warn("Invalid json: " + line, e);
        }
      } catch (BreezeRuntimeConnection.BreezeRuntimeDisconnectedException e) {
        // On a disconnect, every registered device is told and the registry is emptied. The loop
        // then keeps reading.
        tcpManager.getDeviceRegistry().signalDisconnect();
      }
    }
  }

  /**
   * Acts only after a missed ping. It resets the ping state, and when closeServerOnTimeout is set
   * it disconnects devices and restarts the runtime, returning true. Otherwise it returns false.
   */
  public boolean checkForTimeout() {
    if (!pingReplied) {
      lastPing = System.currentTimeMillis();
      pingReplied = true;
      showToaster = true;
      if (closeServerOnTimeout) {
        Logg.debug("Timeout reaching Breeze Runtime, restarting");
        tcpManager.getDeviceRegistry().signalDisconnect();
        remoteConnection.closeServer();
        remoteConnection.startRuntime(BreezeProgressImpl.createEmpty());
        return true;
      }
    }
    return false;
  }

  public void close() {
    running = false;
    if (timer != null) {
      timer.cancel();
    }
    // The interrupt wakes a thread blocked in parkNanos, so it notices running is false sooner.
    interrupt();
  }

  /**
   * Fires every pingTimeout ms. It logs a warning once per missed-ping episode and restarts the
   * timing window, and it clears the flag again once pings arrive in time.
   */
  private class RunTimePingChecker extends TimerTask {
    @Override
    public void run() {
      if ((System.currentTimeMillis() - lastPing) > pingTimeout) {
        if (pingReplied) {
          Logg.warn("Ping not received within timeout");
          pingReplied = false;
        }

        lastPing = System.currentTimeMillis();

        if (showToaster) {
          showToaster = false;
        }
      } else {
        if (!pingReplied) {
          pingReplied = true;
          Logg.trace("Ping received - resetting warning");
        }
      }
    }
  }
}
