/*
 * Java side of the native scale bridge. The static initializer loads a platform-specific library
 * and creates the shared instance jcoreScanner, which the polling threads use. The native methods
 * list, open, close and command devices and read queued events. The four callbacks pass each code
 * and string to the csevents listener, which must be set before any callback fires.
 */
package com.zebra.jpos.jniscale;

import com.zebra.jpos.jniscanner.EvtStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscanner.OpenArgStruct;

public class JCoreScale
{
  /**
   * Bit flags that combine with |; UNSUBSCRIBE_ALL is 0, with no bits set.
   */
  public static int UNSUBSCRIBE_ALL = 0;
  public static int SUBSCRIBE_BARCODE = 1;
  public static int SUBSCRIBE_IMAGE = 2;
  public static int SUBSCRIBE_VIDEO = 4;
  public static int SUBSCRIBE_RMD = 8;
  public static int SUBSCRIBE_PNP = 16;
  public static int SUBSCRIBE_CMD_RESPONSE = 32;
  public static int SUBSCRIBE_DIO = 64;
  public static int SUBSCRIBE_NOTIFICATION = 128;
  public ICSEvents csevents;

  public static JCoreScale jcoreScanner = null;

  public native void Initiate();

  public native int GetScanners(GetScannerArgStruct getScannerArgStruct);

  public native int Open(OpenArgStruct openArgStruct);

  public native int Close(ArgStruct argStruct);

  public native int ExecCommand(ArgStruct argStruct);

  public native int ExecCommandAsync(ArgStruct argStruct);

  public native void readEvents(EvtStruct evtStruct);

  public native void readPNPEvents(EvtStruct evtStruct);

  public native void readNotificationEvents(EvtStruct evtStruct);

  public native void readRMDEvents(EvtStruct evtStruct);

  public void EventCallback(int eventType, String data)
  {
    this.csevents.onDecodeDataEvent(eventType, data);
  }

  public void PnpEventCallback(int event, String data)
  {
    this.csevents.onPnpEvent(event, data);
  }

  public void NotificationEventCallback(int eventType, String notification)
  {
    this.csevents.OnScannerNotificationEvent(eventType, notification);
  }
  
  public void RmdEventCallback(int event, String data)
  {
    this.csevents.onScaleRMDEvent(event, data);
  }

  static {
    // On an OS name starting with "win", os.arch "x86" loads CSJPOSScale and any other
    // architecture loads CSJPOSScale64; every other OS loads cs-jniscale.
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.startsWith("win")) {
      if (System.getProperty("os.arch").equals("x86"))
        System.loadLibrary("CSJPOSScale");
      else
        System.loadLibrary("CSJPOSScale64");
    }
    else {
      System.loadLibrary("cs-jniscale");
    }
    // Created after the library has loaded, so the native methods are linked before anyone calls
    // them.
    jcoreScanner = new JCoreScale();
  }
}
