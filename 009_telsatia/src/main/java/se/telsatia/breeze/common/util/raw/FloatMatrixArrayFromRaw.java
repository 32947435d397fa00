/*
 * Reads the frames of a raw file through a FrameReader, using the file's bad-pixel set and a
 * chosen reduction, and wraps each frame as a FloatMatrix. The matrices are kept in read order in
 * an array, next to the file and header they came from, and their in-memory byte size can be
 * summed.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.type.BadPixels;

public class FloatMatrixArrayFromRaw {

	private final FloatMatrix[] matrix;
	private final File rawFile;
	private final RawHeader header;

	public FloatMatrixArrayFromRaw(File rawFile, File headerFile) {
		this(rawFile, new RawHeader(headerFile), FrameListFromRaw.Reduce.Original);
	}

	public FloatMatrixArrayFromRaw(File rawFile, RawHeader header) {
		this(rawFile, header, FrameListFromRaw.Reduce.Original);
	}

	public FloatMatrixArrayFromRaw(File rawFile, RawHeader header, FrameListFromRaw.Reduce reduce) {
		this.rawFile = rawFile;
		this.header = header;

		final List<FloatMatrix> listOfMatrices = new ArrayList<FloatMatrix>();
		final BadPixels bp = RawFile.getBadPixels(rawFile, header.getImageOption());
		// The try-with-resources closes the iterator even if wrapping a frame throws, so the file
		// is not left open on failure.
		try (FrameReader.FrameIterator iterator = new FrameReader(rawFile, header, null, true, reduce, bp).iterator()) {
			while (iterator.hasNext()) {
				final Frame frame = iterator.next();
				final FloatMatrix frameAsMatrix = new FloatMatrixFromFrames(frame);
				listOfMatrices.add(frameAsMatrix);
			}
		}

		// A file that yields no frames gives a zero-length array, not null.
		matrix = listOfMatrices.toArray(new FloatMatrix[0]);
	}

	public File getRawFile() {
		return rawFile;
	}

	public FloatMatrix[] getFrames() {
		return matrix;
	}

	public RawHeader getHeader() {
		return header;
	}

	/**
	 * The bytes the loaded frames take in memory, four per value.
	 */
	public long totalDataSize() {
		long size = 0;
		for (FloatMatrix frame : matrix) {
			// The cast to long comes before the multiply so large cubes cannot overflow int; a
			// 1000 by 400 frame adds 1,600,000 bytes.
			size += (long) frame.length * Float.BYTES;
		}
		return size;
	}

}
