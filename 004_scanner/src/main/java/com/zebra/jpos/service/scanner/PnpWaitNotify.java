package com.zebra.jpos.service.scanner;

/**
 * Lets a caller wait for the attach event of a scanner, e.g. after a reboot; the PnP callback wakes
 * it through doNotify.
 */
class PnpWaitNotify
{
	volatile boolean isWaiting = false;

	/**
	 * Waits up to timeout milliseconds for doNotify; returns false on timeout.
	 */
	synchronized boolean doWait(long timeout) throws InterruptedException
	{
		isWaiting = true;
		try
		{
			long end = System.currentTimeMillis() + timeout;
			long left = timeout;
			while (isWaiting && left > 0)
			{
				wait(left);
				left = end - System.currentTimeMillis();
			}
			return !isWaiting;
		}
		finally
		{
			isWaiting = false;
		}
	}

	synchronized void doNotify()
	{
		isWaiting = false;
		notifyAll();
	}
}
