package com.zebra.jpos.service.scanner;

/**
 * Lets a caller wait for the attach event of a scanner, e.g. after a reboot; the PnP callback wakes
 * it through doNotify.
 */
class PnpWaitNotify
{
	volatile boolean isWaiting = false;

	synchronized void doNotify()
	{
		// Cleared under the lock before notifyAll, so a woken waiter sees false.
		isWaiting = false;
		notifyAll();
	}
}
