/*
 * Passes every write straight to the wrapped stream, then reports the running count of bytes
 * written so far to an optional BreezeProgress listener, which can be set or swapped at any time.
 */
package se.telsatia.breeze.common.util.stream;

import java.io.IOException;
import java.io.OutputStream;

import se.telsatia.breeze.common.util.BreezeProgress;

public class ProgressOutputStream extends OutputStream
{
	private int
		completed;
	private final OutputStream underlying;
	private BreezeProgress
		progress;
	
	public ProgressOutputStream(OutputStream underlying)
	{
		this.underlying = underlying;
		
		this.completed = 0;
	}
	
	public ProgressOutputStream(OutputStream underlying, BreezeProgress progress)
	{
		this(underlying);
		this.progress = progress;
	}
	
	public void setListener(BreezeProgress progress)
	{
		this.progress = progress;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		underlying.write(b, off, len);
		
		countAndReport(len);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		// Counting b.length here, rather than in write(b, off, len), means each array is counted
		// once.
		underlying.write(b);

		countAndReport(b.length);
	}

	@Override
	public void write(int b) throws IOException
	{
		underlying.write(b);
		countAndReport(1);
	}

	@Override
	public void flush() throws IOException
	{
		underlying.flush();
	}

	@Override
	public void close() throws IOException
	{
		underlying.close();
	}
	
	/**
	 * incStep receives the cumulative total, not the increment: writes of 100 and then 50 bytes
	 * report 100 and then 150.
	 */
	private void countAndReport(int length)
	{
		completed += length;
		
		if(progress != null)
			progress.incStep(completed);
	}
}
