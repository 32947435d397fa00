/*
 * Polls the native layer for events on a single reused EvtStruct, opens a Picture2 window on the
 * image bytes when eventID is 1, and sleeps 100 ms between polls. It stops when StopThread sets
 * the flag or the thread is interrupted.
 */
package com.zebra.jpos.jniscale;

import com.zebra.jpos.jniscanner.EvtStruct;
import com.zebra.jpos.jniscanner.Picture2;

import java.io.ByteArrayInputStream;

import javax.imageio.stream.MemoryCacheImageInputStream;

public class EventThread implements Runnable
{
  /**
   * Volatile, so a StopThread call from another thread is seen by the loop.
   */
  private volatile boolean stopFlag = false;

  public void run()
  {
    EvtStruct event = new EvtStruct();

    while (!this.stopFlag) {
      // Resetting these fields on each pass keeps values from the previous event from being read
      // again.
      event.outXml = "";
      event.type = -1;
      event.eventID = 0;
      event.ImageFormat = 0;
      event.ImageSize = 0;
      JCoreScale.jcoreScanner.readEvents(event);

      switch (event.eventID)
      {
      case 1:
        MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(event.ImageData));
        Picture2 picture = new Picture2(stream);
        picture.show();
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException ex) {
        // Restores the interrupt flag and leaves the loop.
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  public void StopThread() {
    this.stopFlag = true;
  }
}
