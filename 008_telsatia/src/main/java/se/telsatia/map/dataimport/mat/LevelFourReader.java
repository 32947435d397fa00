/*
 * Reads variables from a level-four matrix file, which has no file header, so getVariables builds
 * LevelFourVariable objects back to back until end of file. Each constructor parses four code
 * bytes and the fixed header ints, then reads the name. It records where the values begin and
 * seeks past them, so the next constructor starts at the next variable. Values are read later by
 * seeking to a column-major offset from dataStart. An unreadable variable ends the whole listing
 * with an exception.
 */
package se.telsatia.map.dataimport.mat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import se.telsatia.map.common.RandomInputStream;

public class LevelFourReader extends AbstractReader {

	private class LevelFourVariable extends AbstractVariable {

		private final boolean hasImaginary;
		private final long dataStart;

		public LevelFourVariable() throws IOException {
			// The header's four bytes are the matrix type, the value format, one ignored byte and
			// the machine number format.
			final byte typeCode = readByteCorrectOrder();

			final byte format = readByteCorrectOrder();

			readByteCorrectOrder();

			switch (readByteCorrectOrder()) { // Machine number format
			case 0:
				System.out.println("IEEE Little Endian (PC, 386, 486, DEC Risc)");
				setSwapByteOrder(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN);
				break;
			case 1:
				System.out.println("IEEE Big Endian (Macintosh, SPARC, Apollo,SGI, HP 9000/300, other Motorola)");
				setSwapByteOrder(ByteOrder.nativeOrder() != ByteOrder.BIG_ENDIAN);
				break;
			case 2:
				System.out.println("VAX D-float (unsupported)");
				break;
			case 3:
				System.out.println("VAX G-float (unsupported)");
				break;
			case 4:
				System.out.println("Cray (unsupported)");
				break;
			default:;
			}

			setSwapByteOrder(true);

			switch (format) {
			case 0:
				System.out.println("Double");
				break;
			case 1:
				System.out.println("Float");
				break;
			case 2:
				System.out.println("Signed int");
				break;
			case 3:
				System.out.println("Signed short");
				break;
			case 4:
				System.out.println("Unsigned short");
				break;
			case 5:
				System.out.println("Unsigned byte");
				break;
			default:;
			}

			System.out.println(getTypeName(typeCode));

			// Only full numeric (0) and text (1) matrices get past this point.
			if (typeCode == 2) {
				throw new IOException("Sorry, can't read sparse matrices");
			} else if (typeCode > 2) {
				throw new IOException("Unknown matrix type");
			}

			rowCount         = readIntCorrectOrder();
			columnCount = readIntCorrectOrder();

			hasImaginary = readIntCorrectOrder() == 1;
			final int nameLength = readIntCorrectOrder();

			if (nameLength < 0) {
				throw new IOException("Invalid variable name length");
			}

			if (nameLength > 0) {
				final byte[] buffer = readBytes(nameLength);
				// The stored length includes a trailing terminator, which is dropped: a length of
				// 4 for "abc" plus a zero byte gives "abc".
				name = new String(buffer, 0, nameLength - 1);
			}
			type = typeCode;
			this.format = format;
			dataStart = getFilePointer();

			// A real 3x2 double matrix spans 48 bytes, or 96 with an imaginary part. getDouble
			// only reads the real block at dataStart.
			final long dataSize = (hasImaginary ? 2 : 1) * rowCount * columnCount * getFormatByteSize(format);
			seek(dataStart + dataSize);
		}


		@Override
		public int getColumnCount() {
			if (isTransposed()) {
				return rowCount;
			} else if (type == 1) {
				return 1;
			} else {
				return super.getColumnCount();
			}
		}

		@Override
		public int getRowCount() {
			if (isTransposed()) {
				if (type == 1) {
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
			if (isTransposed()) {
				// swap row / column
				int temp = row;
				row = column;
				column = temp;
			}
			final double v1;
			final int formatByteSize = getFormatByteSize(format);
			try {
				// Column-major offset: row 1, column 1 of a 3-row double matrix is (1*3+1)*8 = 32
				// bytes in.
				seek(dataStart + (column * rowCount + row)*formatByteSize);
				v1 = readValue(format);
				return v1;
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public String getString(int row, int column, int layer) {
			if (type == 1) {
				if (isTransposed()) {
					// swap row / column
					int temp = row;
					row = column;
					column = temp;
				}
				try {
					StringBuilder builder = new StringBuilder();

					final int bytes = getFormatByteSize(format);
					for (int k = 0; k < columnCount; k++) {
						// Character k comes from column column+k. Reading stops at a zero or after
						// columnCount characters.
						seek(dataStart + ((column+k)* rowCount + row)*bytes);
						final char v1 = (char)readValue(format);
						if (v1 == 0) {
							break;
						} else {
							builder.append(v1);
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
			return getTypeName(getType());
		}

		@Override
		public boolean isData() {
			// Only full numeric matrices count as data.
			return type == 0;
		}

		@Override
		protected void cleanUpChild() {}

		private byte[] readBytes(int length) throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			final byte[] chunk = new byte[Math.min(length, 8192)];
			int remaining = length;
			while (remaining > 0) {
				final int count = read(chunk, 0, Math.min(chunk.length, remaining));
				if (count <= 0) {
					throw new IOException("Unexpected end of file");
				}
				out.write(chunk, 0, count);
				remaining -= count;
			}
			return out.toByteArray();
		}

		private int getFormatByteSize(byte format) {
			switch (format) {
			case 0:				return 8;
			case 1: case 2:		return 4;
			case 3: case 4:		return 2;
			case 5:				return 1;
			default:;				return 0;
			}
		}

		private String getTypeName(byte typeCode) {
			switch (typeCode) {
			case 0:	return "Numeric (full) matrix";
			case 1:	return "Text matrix";
			case 2:	return "Sparse matrix";
			default:;					return "Unknown";
			}
		}

		private double readValue(byte type) throws IOException {
			switch (type) {
			case 0:
				return readDoubleCorrectOrder();
			case 1:
				return readFloatCorrectOrder();
			case 2:
				return readIntCorrectOrder();
			case 3:
				return readShortCorrectOrder();
			case 4:
				// The mask gives the unsigned value, so a stored 0xFFFF reads as 65,535.
				return readShortCorrectOrder() & 0xFFFF;
			case 5:
				return readByteCorrectOrder() & 0xFF;
			default:; return 0;
			}
		}
	}

	public LevelFourReader(RandomInputStream stream) {
		super(stream);
	}

	@Override
	public void close()  {}

	@Override
	public void getVariables(ArrayList<AbstractVariable> result) throws IOException  {
		maximumformatbytesize = 0;

		while (!eof()) {
			LevelFourVariable v = new LevelFourVariable();
			if (maximumformatbytesize < v.getFormatByteSize()) maximumformatbytesize = v.getFormatByteSize();
			result.add(v);
		}
	}
}
