/*
 * Reads primitive values from a RandomInputStream, either through the stream's own readInt,
 * readLong and readShort or through an 8 KB read-ahead buffer. The buffered reads decode values in
 * the byte order chosen by setSwapByteOrder. Because the buffer reads ahead, the stream's position
 * runs past the logical position: getFilePointer corrects for that, each unbuffered read first
 * calls revertCache to seek back, and seek discards the buffer. Subclasses supply close and
 * getVariables and set maximumformatbytesize for getDataType.
 */
package se.telsatia.map.dataimport.mat;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;

public abstract class AbstractReader implements DataTypeInterface
{

	/**
	 * Byte sizes 1, 2, 4 and 8 give codes 0, 1, 4 and 5; any other size gets the 4-byte code, the
	 * same mapping getDataType applies to maximumformatbytesize.
	 */
	public static int getDataType(final int bytesize)
	{
		int type;
		switch (bytesize)
		{
		case 1:
			type = 0;
			break;
		case 2:
			type = 1;
			break;
		case 4:
			type = 4;
			break;
		case 8:
			type = 5;
			break;
		default:
			type = 4;
			break;
		}
		return type;
	}

	/**
	 * False decodes the first byte as most significant; true decodes the last byte as most
	 * significant.
	 */
	private boolean swapByteOrder = false;

	protected int maximumformatbytesize = 0; // byte size of largest data type in file

	private final RandomInputStream inStream;

	private final byte[] cache = new byte[8192];

	/**
	 * cachestart is where the last decoded value begins, cacheend how far the buffer has been
	 * consumed, and cachelen how many bytes it holds; -1 in all three means empty.
	 */
	private int cachestart = -1;
	private int cacheend = -1;
	private long cachelen = -1;

	protected AbstractReader(final RandomInputStream inStream)
	{
		this.inStream = inStream;
	}

	public abstract void close();

	public int getDataType()
	{
		int type;
		switch (maximumformatbytesize)
		{
		case 1:
			type = 0;
			break;
		case 2:
			type = 1;
			break;
		case 4:
			type = 4;
			break;
		case 8:
			type = 5;
			break;
		default:
			type = 4;
			break;
		}
		return type;
	}

	public abstract void getVariables(ArrayList<AbstractVariable> vars) throws IOException;

	protected final int correctByteOrderInt(final byte[] b)
	{
		return correctByteOrderInt(b, 0);
	}

	protected final int correctByteOrderInt(final byte[] b, final int offset)
	{
		if (swapByteOrder)
			return (b[offset + 3] << 24) | ((b[offset + 2] << 16) & 0xFF0000) | ((b[offset + 1] << 8) & 0xFF00) | (b[offset] & 0xFF);
		else
			return (b[offset] << 24) | ((b[offset + 1] << 16) & 0xFF0000) | ((b[offset + 2] << 8) & 0xFF00) | (b[offset + 3] & 0xFF);
	}

	protected final long correctByteOrderLong(final byte[] b)
	{
		return correctByteOrderLong(b, 0);
	}

	protected final long correctByteOrderLong(final byte[] b, final int offset)
	{
		// Combines two ints: unswapped the first four bytes are the high half, swapped the last
		// four are.
		long u = correctByteOrderInt(b, offset + 4);
		long l = correctByteOrderInt(b, offset);
		if (swapByteOrder)
			return ((u << 32) | (l & 0xFFFFFFFFL));
		else
			return ((l << 32) | (u & 0xFFFFFFFFL));
	}

	protected final short correctByteOrderShort(final byte[] b)
	{
		return correctByteOrderShort(b, 0);
	}

	protected final short correctByteOrderShort(final byte[] b, final int offset)
	{
		if (swapByteOrder)
			return (short) ((b[offset + 1] << 8) & 0xFF00 | (b[offset] & 0xFF));
		else
			return (short) ((b[offset] << 8) & 0xFF00 | (b[offset + 1] & 0xFF));
	}

	protected boolean eof() throws IOException
	{
		return inStream.eof();
	}

	protected long getFilePointer() throws IOException
	{
		if (cacheend >= 0)
		{
			// The stream sits at the end of the buffered bytes; e.g. 8192 bytes buffered from 0
			// with 12 consumed gives position 12.
			return inStream.getFilePointer() - cachelen + cacheend;
		} else
		{
			return inStream.getFilePointer();
		}
	}

	protected int read(final byte[] b) throws IOException
	{
		revertCache();
		return inStream.read(b);
	}

	protected int read(final byte[] b, final int off, final int len) throws IOException
	{
		revertCache();
		return inStream.read(b, off, len);
	}

	protected byte readByteCorrectOrder() throws IOException
	{
		readCache(1);
		return cache[cachestart];
	}

	protected double readDoubleCorrectOrder() throws IOException
	{
		readCache(8);
		return Double.longBitsToDouble(correctByteOrderLong(cache, cachestart));
	}

	protected float readFloatCorrectOrder() throws IOException
	{
		readCache(4);
		return Float.intBitsToFloat(correctByteOrderInt(cache, cachestart));
	}

	protected int readInt() throws IOException
	{
		revertCache();
		return inStream.readInt();
	}

	protected int readIntCorrectOrder() throws IOException
	{
		readCache(4);
		return correctByteOrderInt(cache, cachestart);
	}

	protected long readLong() throws IOException
	{
		revertCache();
		return inStream.readLong();
	}

	protected long readLongCorrectOrder() throws IOException
	{
		readCache(8);
		return correctByteOrderLong(cache, cachestart);
	}

	protected short readShort() throws IOException
	{
		revertCache();
		return inStream.readShort();
	}

	protected short readShortCorrectOrder() throws IOException
	{
		readCache(2);
		return correctByteOrderShort(cache, cachestart);
	}

	protected void seek(final long offset) throws IOException
	{
		inStream.seek(offset);
		// Buffered bytes belong to the old position, so they are dropped after every seek.
		clearCache();
	}

	protected final void setSwapByteOrder(final boolean swapByteOrder)
	{
		this.swapByteOrder = swapByteOrder;
	}

	private void clearCache()
	{
		cachestart = -1;
		cacheend = -1;
		cachelen = -1;
	}

	/**
	 * Fills the buffer when it is empty or when the next value would not fit in the bytes read.
	 * The stream is first moved back to the logical position, and reading continues until at
	 * least length bytes are in the buffer.
	 */
	private void readCache(final int length) throws IOException
	{
		if (cacheend == -1 || cacheend + length > cachelen)
		{
			revertCache();
			int n = 0;
			while (n < length)
			{
				// Each read asks for the rest of the buffer, so n may end well above length; an
				// end of stream before length bytes throws EOFException.
				final int r = inStream.read(cache, n, cache.length - n);
				if (r < 0)
					throw new EOFException();
				n += r;
			}
			cachelen = n;
			cacheend = length;
		} else
		{
			cacheend += length;
		}
		// cachestart points at the first byte of the value just consumed, which the read methods
		// decode.
		cachestart = cacheend - length;
	}

	private void revertCache() throws IOException
	{
		if (cacheend >= 0)
		{
			// Moves the stream back to just after the last consumed value so an unbuffered read
			// continues at the logical position.
			inStream.seek(inStream.getFilePointer() - cachelen + cacheend);
		}
		clearCache();
	}
}
