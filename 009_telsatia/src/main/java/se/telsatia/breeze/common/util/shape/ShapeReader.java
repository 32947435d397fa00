package se.telsatia.breeze.common.util.shape;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Reads the polygon records of a shape file (.shp). The file is read whole on opening; record
 * headers are big-endian and record contents little-endian, as the format lays them out.
 */
public class ShapeReader implements Closeable {
	private static final int FILE_CODE = 9994;
	private static final int HEADER_SIZE = 100;

	private final ByteBuffer buffer;
	private final ShpHeader header;

	public ShapeReader(File file) throws IOException {
		buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// The file code is read big-endian at offset 0; a file shorter than the 100-byte header or
		// with another code is rejected.
		if (buffer.limit() < HEADER_SIZE || buffer.order(ByteOrder.BIG_ENDIAN).getInt(0) != FILE_CODE) {
			throw new IOException("Not a shape file: " + file.getAbsolutePath());
		}
		// The file length is given in 16-bit words.
		int fileLength = buffer.getInt(24) * 2;
		// The smaller of the real size and the stated length, so a header claiming more bytes than
		// the file has cannot lead to reads past its end.
		buffer.limit(Math.min(buffer.capacity(), fileLength));
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// At offsets 32 to 60: the shape type, then x min, y min, x max and y max of the bounding
		// box, all little-endian.
		header = new ShpHeader(buffer.getInt(32), buffer.getDouble(36), buffer.getDouble(44), buffer.getDouble(52), buffer.getDouble(60));
		buffer.position(HEADER_SIZE);
	}

	public ShpHeader getHeader() {
		return header;
	}

	/**
	 * True while a whole record header is left.
	 */
	public boolean hasMore() {
		// 8 bytes: the record number and the content length.
		return buffer.remaining() >= 8;
	}

	public PolygonZ readPolygon() throws IOException {
		return readRecord();
	}

	/**
	 * The z and measure values that follow the points are skipped; only x and y are kept.
	 */
	public PolygonZ readPolygonZ() throws IOException {
		return readRecord();
	}

	private PolygonZ readRecord() throws IOException {
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.getInt(); // record number
		// Also in 16-bit words: a stated length of 10 is 20 bytes.
		int contentLength = buffer.getInt() * 2;
		int recordEnd = buffer.position() + contentLength;
		if (recordEnd > buffer.limit()) {
			throw new IOException("Shape record goes past the end of the file");
		}
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		PolygonZ polygon = new PolygonZ(this);
		int shapeType = buffer.getInt();
		// A null shape (type 0) holds no points.
		if (shapeType != 0) {
			// The record's own bounding box, four doubles, is skipped.
			buffer.position(buffer.position() + 4 * 8); // bounding box
			int numParts = buffer.getInt();
			int numPoints = buffer.getInt();
			int[] parts = new int[numParts];
			for (int i = 0; i < numParts; i++) {
				parts[i] = buffer.getInt();
			}
			int part = 0;
			for (int i = 0; i < numPoints; i++) {
				double x = buffer.getDouble();
				double y = buffer.getDouble();
				// parts holds the index of the first point of each ring; that point starts a new
				// path and the rest join it with lines. With parts {0, 5} and 8 points, the rings
				// are points 0 to 4 and 5 to 7.
				if (part < numParts && parts[part] == i) {
					polygon.startPath(x, y);
					part++;
				} else {
					polygon.lineTo(x, y);
				}
			}
			polygon.closeAllPaths();
		}
		// Jumps over whatever the record holds after the points, such as z and measure values, so
		// the next read starts on a record header.
		buffer.position(recordEnd);
		return polygon;
	}

	@Override
	public void close() {
		// The file is read whole on opening, so nothing is left open.
	}
}
