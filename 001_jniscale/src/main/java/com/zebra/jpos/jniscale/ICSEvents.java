/*
 * Listener contract that JCoreScale forwards native events to, each as an event code plus a data
 * string.
 */
package com.zebra.jpos.jniscale;

public abstract interface ICSEvents
{
  public abstract void onDecodeDataEvent(int eventCode, String eventData);

  public abstract void OnScannerNotificationEvent(int eventCode, String eventData);

  public abstract void onPnpEvent(int eventCode, String eventData);

  public abstract void onScaleRMDEvent(int eventCode, String eventData);
}
