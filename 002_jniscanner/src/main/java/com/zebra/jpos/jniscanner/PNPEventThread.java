package com.zebra.jpos.jniscanner;

public class PNPEventThread implements Runnable
{
	
	private volatile boolean stopFlag = false;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{	
				
		EvtStruct pnpevtstruct = new EvtStruct();
		while (!stopFlag)
		{
			// Polls for a PnP event every 200 ms. outXml is cleared after each read so that the
			// next pass does not start with old text.
			JCoreScanner.jcoreScanner.readPNPEvents(pnpevtstruct);
			pnpevtstruct.outXml = "";
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ie)
			{
				// Restore the interrupted status
				Thread.currentThread().interrupt();
				break;
			}
		}

	}

	// Stop the thread after its current loop pass
	public void StopThread() { stopFlag = true; }
}
