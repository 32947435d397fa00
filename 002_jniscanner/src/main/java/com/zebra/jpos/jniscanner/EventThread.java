package com.zebra.jpos.jniscanner;

import java.io.ByteArrayInputStream;

import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Thread class to listen to all the corescanner event notifications to caller
 */
public class EventThread implements Runnable
{

	/**
	 * Declared volatile so that a StopThread call from another thread is seen by the polling loop.
	 */
	private volatile boolean stopFlag = false;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run ()
	 */
	public void run()
	{
		EvtStruct evtstruct = new EvtStruct();
		MemoryCacheImageInputStream picStream;

		while (!stopFlag)
		{
			// These fields are reset on every pass, so values from the previous event carry over
			// only where readEvents writes them again.
			evtstruct.outXml = ""; // String with the xml-formatted response,
			// or status of, the function call. Error
			// and completion codes are returned
			// here.
			evtstruct.type = -1; // int - type of scanner.
			evtstruct.eventID = 0;
			evtstruct.ImageFormat = 0; // int - Format of image: 0: raw bmp 1:
			// gif 2: png.
			evtstruct.ImageSize = 0; // int - Size in bytes of returned image.
			JCoreScanner.jcoreScanner.readEvents(evtstruct);
			switch (evtstruct.eventID)
			{
				// Only event ID 1 is handled, as image bytes. Every other ID is read and then
				// ignored.
				case 1: // Image data: show the received picture
				{
					picStream = new MemoryCacheImageInputStream(new ByteArrayInputStream(evtstruct.ImageData));
					Picture2 pic2 = new Picture2(picStream);
					pic2.show();

					break;
				}
				default:
					break;
			}
			try
			{
				// Waits 100 ms between polls.
				Thread.sleep(100);
			}
			catch (InterruptedException ie)
			{
				// Restore the interrupted status
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Stop the thread
	 */
	public void StopThread()
	{
		// Takes effect after the current readEvents call and sleep have finished.
		stopFlag = true;
	}
}
