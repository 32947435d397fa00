package com.zebra.jpos.jniscale;

/**
 * Receives events forwarded from the native layer through JCoreScale's callback methods.
 */
public abstract interface ICSEvents
{
  public abstract void onDecodeDataEvent(int paramInt, String paramString);

  public abstract void OnScannerNotificationEvent(int paramInt, String paramString);

  public abstract void onPnpEvent(int paramInt, String paramString);

  public abstract void onScaleRMDEvent(int paramInt, String paramString);
}
