/*
 * Polls the native core for plug-and-play events on a background thread and copies attach and
 * detach into the shared static SvcAbstractService.state. StartThread starts the thread. run calls
 * readPNPEvents repeatedly with a 100 ms wait between polls. StopThread sets the stop flag and
 * joins, so it returns once the current poll and wait finish.
 */
package com.zebra.jpos.serviceonscale;

import com.zebra.jpos.jniscanner.EvtStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;

public class SvcPnpEventHandle implements Runnable {

    private final Thread thread;
    /**
     * One EvtStruct is reused for every read, so its type reflects the latest poll.
     */
    private final EvtStruct evtStruct;
    /**
     * Volatile so that the polling thread sees the write from StopThread; it is checked once per
     * loop pass.
     */
    private volatile boolean stopFlag = false;

    public SvcPnpEventHandle() {
        evtStruct = new EvtStruct();
        thread = new Thread(this, "JposPnpEventHandle");
    }

    public void StopThread() {
        stopFlag = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{e});
            Thread.currentThread().interrupt();
        }
    }

    public void StartThread() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        thread.start();
    }

    @Override
    public void run() {
        synchronized (this) {
            while (!stopFlag) {
                JCoreScale.jcoreScanner.readPNPEvents(evtStruct);
                switch (evtStruct.type) {
                    case EvtStruct.PNP_SCANNER_ATTACHED:
                        // Device connected
                        SvcAbstractService.state = JposConst.JPOS_S_IDLE;
                        break;

                    case EvtStruct.PNP_SCANNER_DETACHED:
                        // Device disconnected
                        SvcAbstractService.state = JposConst.JPOS_E_NOHARDWARE;
                        break;

                    default:
                        break;
                }
                try {
                    this.wait(100);
                } catch (InterruptedException e) {
                    JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{e});
                    // Restores the interrupt flag and leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
