/*
 * Little-endian binary primitives for reading and writing the HySpex header. The read helpers pull
 * strings, ints, floats, doubles and arrays from a ByteBuffer, switching its byte order to
 * little-endian on each numeric read. The put helpers append to a DynamicBuffer, a growable byte
 * sink that writes the low byte first, so that toByteBuffer output reads back correctly with the
 * same read helpers.
 */
package se.telsatia.breeze.util.raw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import se.telsatia.map.common.error.Logg;

public class HySpexParser {
	
	/**
	 * A single channel read may fill fewer than size bytes, leaving the rest zero. The position is
	 * reset to 0 without changing the limit, so later reads start at the beginning of the whole
	 * allocated buffer.
	 */
	public static ByteBuffer readBuffer(FileChannel ch, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size);
		ch.read(buffer);
		buffer.position(0);
		return buffer;
	}

	public static byte[] readBytes(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}
	
	public static String readString(ByteBuffer buffer, int length) throws IOException {
		return readString(readBytes(buffer, length), length).trim();
	}

	public static String readString(byte[] bytes, int length) throws IOException {
		return new String(bytes, 0, length, StandardCharsets.UTF_8).trim();
	}
	
	public static int readInt(ByteBuffer buffer) throws IOException {
		// Setting the order here also changes it for every later read on the same buffer.
		return buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * totalBytes is used as the element count, so this consumes 4 * totalBytes bytes.
	 */
	public static int[] readIntArray(ByteBuffer buffer, int totalBytes) {
		int[] array = new int[totalBytes];
		for (int i=0; i < array.length; i++) {
			array[i] = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
		return array;
	}
	
	public static double readDouble(ByteBuffer buffer) throws IOException {
		return buffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	public static float readFloat(ByteBuffer buffer) {
		return buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
	
	/**
	 * totalBytes is the element count. Each double needs 8 bytes, so a count of 3 requires 24
	 * remaining bytes. Negative, oversized or under-filled requests return null and consume
	 * nothing.
	 */
	public static double[] readDoubleArray(ByteBuffer buffer, int totalBytes) throws IOException {
		if (totalBytes < 0) {
			Logg.warn("Binary header: readDoubleArray: invalid requested array size (" + totalBytes + " bytes)");
			return null;
		}
		long expectedBytes = totalBytes * 8L;
		if (expectedBytes > Integer.MAX_VALUE) {
			Logg.warn("Binary header: readDoubleArray: array size too large (" + expectedBytes + " bytes)");
			return null;
		}
		if (buffer.remaining() < (int) expectedBytes) {
			Logg.trace("Binary header: readDoubleArray: buffer underflow. Expected " + (int) expectedBytes + " bytes, but only " + buffer.remaining() + " remaining");			
			return null;
		}
		double[] array = new double[totalBytes];
		for (int i=0; i < array.length; i++) {
			array[i] = buffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
		}
		return array;
	}
	
	/**
	 * A null array is replaced by fillSize zeros; a non-null array is written in full, whatever
	 * fillSize is.
	 */
	public static void putDoubleArray(DynamicBuffer buffer, double[] array, int fillSize) {
		if (array == null) {
			array = new double[fillSize];
		}
		for (double d : array) {
			buffer.putDouble(d);
		}
	}
	
	public static void putIntArray(DynamicBuffer buffer, int[] array, int fillSize) {
		if (array == null) {
			array = new int[fillSize];
		}
		for (int d : array) {
			buffer.putInt(d);
		}
	}
	
	/**
	 * Writes a fixed-width field of exactly the given number of bytes: the value is truncated, or
	 * padded with zero bytes, and null writes all zeros.
	 */
	public static void putBytes(DynamicBuffer buffer, String val, int bytes) {
        byte[] bytesArray = new byte[bytes];
        if (val != null) {
            System.arraycopy(val.getBytes(), 0, bytesArray, 0, Math.min(bytes, val.length()));
        }
		buffer.put(bytesArray);
	}
	
	public static void putBytes(DynamicBuffer buffer, byte[] bytes) {
		buffer.put(bytes);
	}
	
	public static class DynamicBuffer {
		private final ByteArrayOutputStream byteArrayOutputStream;
		
		public DynamicBuffer(int initialSize) {
			byteArrayOutputStream = new ByteArrayOutputStream(initialSize);
		}
		
		public void put(byte b) {
			byteArrayOutputStream.write(b);
		}
		
		public void put(byte[] bytes) {
			byteArrayOutputStream.write(bytes, 0, bytes.length);
		}
		
		/**
		 * Low byte first, so 0x01020304 is written as 04 03 02 01.
		 */
		public void putInt(int value) {
			byteArrayOutputStream.write(value & 0xFF);
			byteArrayOutputStream.write((value >>> 8) & 0xFF);
			byteArrayOutputStream.write((value >>> 16) & 0xFF);
			byteArrayOutputStream.write((value >>> 24) & 0xFF);
		}
		
		public void putShort(short value) {
			byteArrayOutputStream.write(value & 0xFF);
			byteArrayOutputStream.write((value >>> 8) & 0xFF);
		}
		
		public void putFloat(float value) {
			putInt(Float.floatToRawIntBits(value));
		}
		
		public void putDouble(double value) {
			long x = Double.doubleToRawLongBits(value);
			byteArrayOutputStream.write((int) (x & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 8) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 16) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 24) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 32) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 40) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 48) & 0xff));
			byteArrayOutputStream.write((int) ((x >>> 56) & 0xff));
		}
		
		public ByteBuffer toByteBuffer() {
			// Copies the accumulated bytes and sets little-endian order, matching the order the
			// put methods write in.
			ByteBuffer buffer = ByteBuffer.wrap(byteArrayOutputStream.toByteArray());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return buffer;
		}
	}
	
	public static ByteBuffer createByteBuffer(byte[] data, int start, int end) {
		// The returned buffer shares data, positioned at start with its limit at end.
		return ByteBuffer.wrap(data, start, (end - start));
	}
}
