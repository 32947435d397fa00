/*
 * Reads variables from a level-five matrix file. The constructor consumes the fixed header and
 * picks the byte order from its endian marker, then getVariables builds one LevelFiveVariable per
 * element until end of file. Each variable parses its flags, dimensions, name and value-format
 * tag, records where its values begin, and leaves the file pointer at the element end so the next
 * element can be parsed. Values are fetched later by seeking back. An element of type 15 gets a
 * Decompressor that inflates on demand, and every *LevelFive helper reads through it when it is
 * present. The outer lastpos field, shared by all variables, lets consecutive getDouble calls skip
 * a seek.
 */
package se.telsatia.map.dataimport.mat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.Main_GUI;

public class LevelFiveReader  extends AbstractReader {

	/**
	 * Inflates one compressed element on demand, keeping one window of output. currentStart is the
	 * stream offset of buffer[0], counted from variableStart. currentLength is the number of valid
	 * bytes in the window, and currentCompressedStart is the next file position to feed to the
	 * inflater.
	 */
	private class Decompressor extends CleanUpClass {

		private final Inflater inflater;
		private final long variableStart;
		private final long variableEnd;
		private long dataStart;
		private byte[] compressedBuffer;
		private byte[] buffer;
		private int bufferPointer;
		private int currentLength;
		private long currentStart;
		private long currentCompressedStart;

		public Decompressor(final long variableStart, final long variableEnd) {
			inflater   = new Inflater(false);
			bufferPointer = 0;
			currentLength = 0;
			currentStart  = 0;
			this.variableStart = variableStart;
			currentStart = variableStart;
			this.variableEnd = variableEnd;

			// Buffers are sized to the element but capped at 8,000,000 bytes: a 1,000-byte element
			// gets 1,000 compressed and 3,000 output bytes.
			compressedBuffer = new byte[Math.min(8_000_000, (int)(this.variableEnd - variableStart + 1))];
			buffer = new byte[Math.min(8_000_000, 3 * compressedBuffer.length)];
			currentCompressedStart = variableStart;
		}

		/** This is the point where dataStart starts in the decompressed stream. */
		public void markDataStart() {
			// Records the offset of the next unread decompressed byte, so offsets passed to
			// seekDecompressor count from the first value byte.
			dataStart = currentStart + bufferPointer;
		}

		public int readDecompressor(byte[] target) throws IOException {
			return readDecompressor(target, 0, target.length);
		}

		/**
		 * Copies byte by byte and refills the window whenever it is used up; the inner loop ends
		 * only when data arrives or inflateData throws at end of data.
		 */
		public int readDecompressor(byte[] target, int offset, int length) throws IOException {
			for (int i = 0 ; i < length ; i++) {
				while (bufferPointer >= currentLength) {
					inflateData();
				}
				target[i+offset] = buffer[bufferPointer++];
			}
			return 0;
		}

		/**
		 * Inflation only runs forward, so a target before the window restarts the inflater at the
		 * element start and re-inflates. A target past the window inflates further. For a window
		 * of 1000..3999, offset 500 restarts and offset 5000 keeps inflating.
		 */
		public final void seekDecompressor(long position) throws IOException {
			final long absolutePosition = position + dataStart;
			if (absolutePosition < currentStart) {
				// Start at the beginning
				currentCompressedStart = variableStart;
				currentStart = variableStart;
				currentLength = 0;

				inflater.reset();

				// Inflate until the position is reached
				while (absolutePosition >= currentStart + currentLength) {
					inflateData();
				}
			} else if (absolutePosition >= currentStart + currentLength) {
				while (absolutePosition >= currentStart + currentLength) {
					inflateData();
				}
			}
			bufferPointer = (int)(absolutePosition - currentStart);
		}

		@Override
		protected void cleanUpChild() {
			inflater.end();
			compressedBuffer = null;
			buffer = null;
		}

		/**
		 * seek here moves the reader's shared file pointer, which is why the variable constructor
		 * seeks to the element end in its finally block.
		 */
		private void inflateData() throws IOException {
			if (inflater.needsInput()) {
				seek(currentCompressedStart);

				// Limits each read to the buffer size and to the distance left up to variableEnd.
				final int chunkSize = Math.min(compressedBuffer.length, (int)(variableEnd - currentCompressedStart));
				final int bytesRead = read(compressedBuffer, 0, chunkSize);

				if (bytesRead < 0) {
					throw new IOException("Unexpected end of file");
				}
				currentCompressedStart += bytesRead;

				inflater.setInput(compressedBuffer, 0, bytesRead);
			}

			// Decompress available data
			currentStart += currentLength;

			try {
				currentLength = inflater.inflate(buffer);
			} catch (DataFormatException e) {
				throw new IOException("Data decompression: " + e.getMessage());
			}

			// An empty result with a finished stream or no input left is fatal, so the while loops
			// of the callers cannot spin forever.
			if (currentLength == 0 && (inflater.finished() || (inflater.needsInput() && currentCompressedStart >= variableEnd))) {
				throw new IOException("Unexpected end of compressed data");
			}

			bufferPointer = 0;
		}

	}

	/**
	 * Describes one matrix element; its constructor must run with the file pointer at an element
	 * tag.
	 */
	private class LevelFiveVariable extends AbstractVariable {

		private final long dataStart;
		private Decompressor decompressor;
		/**
		 * Adding 2^16 or 2^32 turns a negative signed read into its unsigned value, so a short of
		 * -1 becomes 65,535.
		 */
		private final double ushortfactor = 65_536.0;
		private final double uintfactor   = 4_294_967_296.0;
		/**
		 * Scratch space for decoding primitives of up to 8 bytes from the decompressor.
		 */
		private final byte[] bytes        = new byte[8];



		public LevelFiveVariable() throws IOException {
			decompressor = null;

			final int dataType = readIntCorrectOrder();
			long size = readIntCorrectOrder();
			if(size < 0) {
				size = Math.abs(Integer.MIN_VALUE - size) + Integer.MAX_VALUE;
			}

			// Type-14 element bodies are padded to 8 bytes: a size of 100 becomes 104.
			if (size % 8 != 0 && dataType == 14) {
				size += (8 - size % 8);
			}

			final long filePointer = getFilePointer();
			final long end = filePointer + size;

			// The decompressor covers the payload; the two ints that follow are the tag of the
			// inner element.
			if (dataType == 15) {
				decompressor = new Decompressor(filePointer, end-1);
				readIntLevelFive();
				readIntLevelFive();
			}
			// finally records dataStart and jumps to the element end even when parsing throws, so
			// getVariables can go on to the next element. For compressed data this file position
			// is only a base that seekLevelFive subtracts again.
			try {
				type = getFlags()[0];
				readDimensions();
				readName();
				final int formatTag = readIntLevelFive();
				format = (byte)formatTag;
				// Without high bits the tag is a full tag, and its byte-count word is skipped;
				// format keeps only the low byte.
				if (formatTag <= 0xFFFF) {
					readIntLevelFive();
				}
			} finally {
				dataStart = getFilePointer();
				if (decompressor != null) {
					decompressor.markDataStart();
				}
				seek(end);
			}
		}


		/**
		 * Character arrays report a single column because getString reads a whole row as one
		 * string.
		 */
		@Override
		public int getColumnCount() {
			if (isTransposed()) {
				return rowCount;
			} else if (type == 4) {
				return 1;
			} else {
				return super.getColumnCount();
			}
		}

		@Override
		public int getRowCount() {
			if (isTransposed()) {
				if (type == 4) {
					return 1;
				} else {
					return super.getRowCount();
				}
			} else {
				return super.getRowCount();
			}
		}

		@Override
		public double getDouble(int row, int column, int layer) {
			// Out-of-range layers are clamped to the last layer.
			if (layer >= layerCount) layer = layerCount -1;
			if (isTransposed()) {
				// swap row / column
				int temp = row;
				row = column;
				column = temp;
			}
			final double v1;
			final int formatByteSize = getFormatByteSize(format);
			try {
				// Column-major offset: for 3 rows, 2 columns and doubles, row 1, column 1, layer 0
				// gives ((0*2+1)*3+1)*8 = 32 bytes past dataStart.
				final long offset = dataStart + ((layer*columnCount + column) * rowCount + row)*formatByteSize;
				// The previous readValue left the pointer exactly here, so the seek can be
				// skipped.
				if (offset == lastpos + formatByteSize) {
					lastpos  = offset;
				} else {
					seekLevelFive(offset);
				}
				v1 = readValue(format);
				return v1;
			} catch (IOException e) {
				// Failures are logged and shown, and 0 is returned in place of the value.
				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				return 0;
			}
		}

		@Override
		public String getString(int row, int column, int layer) {
			if (type == 4) {
				if (layer >= layerCount) layer = layerCount -1;
				if (isTransposed()) {
					// swap row / column
					int temp = row;
					row = column;
					column = temp;
				}
				try {
					StringBuilder builder = new StringBuilder(columnCount);

					final int formatByteSize = getFormatByteSize(format);

					// Each step adds rowCount*formatByteSize to move to the next column of the
					// same row. Reading stops at a zero character or after columnCount characters.
					long offset = dataStart + ((layer*columnCount + column) * rowCount + row)*formatByteSize;
					for (int k = 0; k < columnCount; k++) {
						seekLevelFive(offset);
						final char v1 = (char)readValueShort(format);
						if (v1 == 0) {
							break;
						} else {
							builder.append(v1);
							offset += rowCount * formatByteSize;
						}
					}
					return builder.toString();
				} catch (IOException e) {
					// Ignore and use the default further down
				}
			}
			return String.valueOf(getDouble(row, column, layer));
		}

		@Override
		public String getTypeName() {
			switch (getType()) {
			case 1:         return "Cell array";
			case 2:         return "Structure";
			case 3:         return "Object";
			case 4:         return "Character array";
			case 5:         return "Sparse array";
			case 6:         return "Double precision array";
			case 7:         return "Single precision array";
			case 8:         return "8-bit, signed integer";
			case 9:         return "8-bit, unsigned integer";
			case 10:        return "16-bit, signed integer";
			case 11:        return "16-bit, unsigned integer";
			case 12:        return "32-bit, signed integer";
			case 13:        return "32-bit, unsigned integer";
			default:; return "Unknown";
			}
		}

		@Override
		public boolean isData() {
			// Types 5 through 13 are the numeric array classes named by getTypeName.
			return type > 4 && type < 14;
		}

		@Override
		protected void cleanUpChild() {
			if (decompressor != null) {
				decompressor.cleanUp();
				decompressor = null;
			}
		}

		/**
		 * Expects a flags subelement of type 6, skips its byte count and returns the low two bytes
		 * of the flags word; the word after it is skipped.
		 */
		private final byte[] getFlags() throws IOException {
			if (readIntLevelFive() != 0x6) {
				throw new IOException("Error reading variable flags!");
			}
			readIntLevelFive();
			byte[] retval = new byte[2];
			int flags = readIntLevelFive();
			retval[0] = (byte)(flags & 0xFF);
			retval[1] = (byte)((flags >> 8) & 0xFF);
			readIntLevelFive();
			return retval;
		}

		/**
		 * Maps format tags to value widths; an unknown tag gives 0.
		 */
		private int getFormatByteSize(byte format) {
			switch (format) {
			case 1: case 2: case 16:		return 1;
			case 3: case 4: case 17:		return 2;
			case 5: case 6: case 7: case 18: return 4;
			case 9: case 12: case 13:		return 8;
			default:;							return 0;
			}
		}

		private byte readByteLevelFive() throws IOException {
			if (decompressor == null) {
				return readByteCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes, 0, 1);
				return bytes[0];
			}
		}

		private void readDimensions() throws IOException {
			int dimensionType = readIntLevelFive();
			if (dimensionType != 0x5) {
				Logg.error("Error reading variable dimensions!");
			}
			int numberOfBytes = readIntLevelFive();
			// Each dimension is a 4-byte int and only the first three are kept. Two dimensions (8
			// bytes) need no padding; three (12 bytes) are followed by 4 padding bytes.
			int numberOfDimensions = (numberOfBytes / 4);
			for (int i = 0; i < numberOfDimensions; i++) {
				int dim = readIntLevelFive();
				if (i == 0) rowCount = dim;
				else if (i == 1) columnCount = dim;
				else if (i == 2) layerCount = dim;
			}
			skipPadding(numberOfBytes);
		}

		private double readDoubleLevelFive() throws IOException {
			if (decompressor == null) {
				return readDoubleCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes);
				return Double.longBitsToDouble(correctByteOrderLong(bytes));
			}
		}

		private float readFloatLevelFive() throws IOException {
			if (decompressor == null) {
				return readFloatCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes, 0, 4);
				return Float.intBitsToFloat(correctByteOrderInt(bytes));
			}
		}

		private int readIntLevelFive() throws IOException {
			if (decompressor == null) {
				return readIntCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes, 0, 4);
				return correctByteOrderInt(bytes);
			}
		}

		private int readLevelFive(byte[] buffer) throws IOException{
			if (decompressor == null) {
				return read(buffer);
			} else {
				return decompressor.readDecompressor(buffer);
			}
		}

		private long readLongLevelFive() throws IOException {
			if (decompressor == null) {
				return readLongCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes);
				return correctByteOrderLong(bytes);
			}
		}

		private final void readName() throws IOException {
			int dataType = readIntLevelFive();
			boolean smallDataType;
			int numberOfDims;
			// A small element packs the byte count into the upper 16 bits of the tag and the type
			// into the lower 16. Its data is padded to 4 bytes rather than 8.
			if (dataType > 0xFFFF) {
				smallDataType = true;
				numberOfDims = (dataType >> 16)& 0x0000FFFF;
				dataType = dataType & 0xFFFF;
			} else {
				smallDataType = false;
				numberOfDims = readIntLevelFive();
			}

			if (dataType != 0x1) {
				Logg.error("Error reading variable name!");
			}

			if (numberOfDims < 0) {
				throw new IOException("Error reading variable name!");
			}

			byte[] b = readBytesLevelFive(numberOfDims);

			name = new String(b, 0, numberOfDims);

			if (smallDataType) {
				skipPaddingSmallData(numberOfDims);
			} else {
				skipPadding(numberOfDims);
			}
		}

		/**
		 * Reads in chunks of at most 8192 bytes. The plain-file path throws on a short read.
		 */
		private byte[] readBytesLevelFive(int length) throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			final byte[] chunk = new byte[Math.min(length, 8192)];
			int remaining = length;
			while (remaining > 0) {
				int count = Math.min(chunk.length, remaining);
				if (decompressor == null) {
					count = read(chunk, 0, count);
					if (count <= 0) {
						throw new IOException("Unexpected end of file");
					}
				} else {
					decompressor.readDecompressor(chunk, 0, count);
				}
				out.write(chunk, 0, count);
				remaining -= count;
			}
			return out.toByteArray();
		}

		private short readShortLevelFive() throws IOException {
			if (decompressor == null) {
				return readShortCorrectOrder();
			} else {
				decompressor.readDecompressor(bytes, 0, 2);
				return correctByteOrderShort(bytes);
			}
		}

		/**
		 * Signed codes return the value directly. Unsigned codes 2, 4 and 6 lift negatives, so a
		 * byte of -1 under code 2 reads as 255.
		 */
		private synchronized double readValue(byte type) throws IOException {
			switch (type) {
			case 1:
				return readByteLevelFive();
			case 2:
			{
				byte b = readByteLevelFive();
				if (b < 0) return (256.0 + b);
				else return b;
			}
			case 3:
				return readShortLevelFive();
			case 4:
			{
				final short v = readShortLevelFive();
				if (v < 0) return (ushortfactor + v);
				else return v;
			}
			case 5:
				return readIntLevelFive();
			case 6:
			{
				final int v = readIntLevelFive();
				if (v < 0) return (uintfactor + v);
				else return v;
			}
			case 7:
				return readFloatLevelFive();
			case 9:
				return readDoubleLevelFive();
			case 12: case 13:
				return readLongLevelFive();
			default:;
			return 0.0;
			}
		}

		/**
		 * Used for character data; code 16 to 18 widths are accepted here as well.
		 */
		private short readValueShort(byte type) throws IOException {
			switch (type) {
			case 1: case 2: case 16:
				return (short)readByteLevelFive();
			case 3: case 4: case 17:
				return readShortLevelFive();
			case 5: case 6: case 18:
				return (short)readIntLevelFive();
			case 7:
				return (short)readFloatLevelFive();
			case 9:
				return (short)readDoubleLevelFive();
			case 12: case 13:
				return (short)readLongLevelFive();
			default:;
			return 0;
			}
		}

		private void seekLevelFive(long pos) throws IOException {
			if (decompressor == null) {
				seek(pos);
			} else {
				// Turns the absolute offset back into an offset from the first value byte, which
				// the decompressor maps onto its own mark.
				decompressor.seekDecompressor(pos-dataStart);
			}
			lastpos = pos;
		}

		private final void skip(int numBytes) throws IOException {
			for (int i = 0; i < numBytes; i++) {
				readByteLevelFive();
			}
		}

		private final void skipPadding(int numBytes) throws IOException {
			// Pads to the next multiple of 8: 5 bytes need 3 more, and 8 need none.
			skip((8 - (numBytes % 8)) % 8);
		}

		private final void skipPaddingSmallData(int numBytes) throws IOException {
			skip((4 - (numBytes % 4)) % 4);
		}
	}

	/**
	 * Starts at -1 so that the first getDouble always seeks.
	 */
	private long lastpos = -1;

	public LevelFiveReader(RandomInputStream stream) throws IOException {
		super(stream);
		// Header layout: 116 text bytes, an 8-byte offset, a 2-byte version, then a 2-byte endian
		// marker.
		read(new byte[116]); // Read header text
		readLong();          // Read subsys data offset
		readShort();         // Read version
		final int endian = readShort();
		// Swaps when the marker reads as 0x494D in the stream's current order.
		setSwapByteOrder(endian == 0x494D);
	}

	@Override
	public void close()  {}

	@Override
	public void getVariables(ArrayList<AbstractVariable> result)throws IOException  {
		// Tracks the widest value format among all variables read.
		maximumformatbytesize = 0;

		while (!eof()) {
			try {
				LevelFiveVariable v = new LevelFiveVariable();
				if (maximumformatbytesize < v.getFormatByteSize()) maximumformatbytesize = v.getFormatByteSize();
				result.add(v);
			} catch (IOException e) {
				// A bad element only raises a warning; the constructor has already moved to its
				// end, so the loop continues.
				JOptionPane.showMessageDialog(Main_GUI.get(),e.getMessage(), "Failed to read variable", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
}
