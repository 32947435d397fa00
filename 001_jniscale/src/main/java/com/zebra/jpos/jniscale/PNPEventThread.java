/*
 * Polls the native layer for plug-and-play events every 200 ms on a single reused EvtStruct. It
 * stops when StopThread sets the volatile flag or the thread is interrupted.
 */
package com.zebra.jpos.jniscale;

import com.zebra.jpos.jniscanner.EvtStruct;

public class PNPEventThread implements Runnable
{
  private volatile boolean stopFlag = false;

  public void run()
  {
    EvtStruct event = new EvtStruct();

    while (!this.stopFlag) {
      JCoreScale.jcoreScanner.readPNPEvents(event);

      // Clearing outXml after each read makes the next poll start from an empty string.
      event.outXml = "";
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        // Keeps the interrupt flag set and leaves the loop.
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  public void StopThread() {
    this.stopFlag = true;
  }
}
