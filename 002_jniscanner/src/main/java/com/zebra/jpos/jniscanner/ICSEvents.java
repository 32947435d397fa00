/*
 * Listener contract: JCoreScanner's callback methods call the matching method on each listener
 * held in csevents.
 */
package com.zebra.jpos.jniscanner;

public interface ICSEvents
{
	public void onDecodeDataEvent(int eventcode, String eventdata);

	public void onPnpEvent(int eventCode, String eventData);

	public void onScannerRMDEvent(int eventCode, String eventData);
	
	public void OnScannerNotificationEvent(int eventCode, String eventData);
}
