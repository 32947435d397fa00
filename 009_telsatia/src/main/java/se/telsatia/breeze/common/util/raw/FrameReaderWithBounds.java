/*
 * Reads a rectangle of a raw file. The columns from bounds.x to bounds.x + width come from a
 * FrameReader pixel range; the rows from bounds.y to bounds.y + height come from skipping to the
 * start row and stopping at the end row. Each row is copied into one shared output frame, with
 * either all bands or the single band given. When an image mask is set, only pixels the mask marks
 * as having data are copied.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.Rectangle;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class FrameReaderWithBounds implements Iterable<RawFrame> {
	
    private final RawHeader header;
    private final Rectangle bounds;
	private final File file;
	private final SampleImageMask imageMask;
	private final int band;
	private final boolean reuseFrame;

	public FrameReaderWithBounds(File file, RawHeader header, Rectangle bounds, SampleImageMask imageMask, int band, boolean reuseFrame) {
		this.file = file;
		this.header = header;
		this.bounds = bounds;
		this.imageMask = imageMask;
		this.band = band;
		this.reuseFrame = reuseFrame;
	}

	@Override
	public FrameIteratorWithBounds iterator() {
		return new FrameIteratorWithBounds();
	}

	public class FrameIteratorWithBounds implements Iterator<RawFrame>, Closeable {

		private final FrameReader.FrameIterator iterator;
		private RawFrame maskFrame;
		private int frameIndex;
		private BandCount bandCount;
		private final int endIndex;
		private int maskIndex;

		public FrameIteratorWithBounds() {
			int startPixel = bounds.x;
			int endPixel = bounds.x + bounds.width;
			// No band subset is passed, so every band is read and `band` can index any of them.
			FrameReader reader = new FrameReader(file, header, null, reuseFrame, FrameListFromRaw.Reduce.Original, startPixel, endPixel, new BadPixels());
			this.iterator = reader.iterator();
			frameIndex = bounds.y;
			// Skipping moves the inner index to the first row without reading.
			iterator.skip(frameIndex);
			endIndex = frameIndex + bounds.height;
			// Flat index of the first mask cell in row bounds.y. Example: width 640 and bounds.y 5
			// give 3200, so with bounds.x 100 the first row's mask cells start at 3300.
			maskIndex = frameIndex * header.pixelWidth().value;
		}

		@Override
		public boolean hasNext() {
			// The file is closed once the rows in bounds run out, so a for-each loop leaves no
			// open handle.
			if (frameIndex >= endIndex) {
				iterator.close();
				return false;
			}
			return iterator.hasNext();
		}

		@Override
		public RawFrame next() {
			RawFrame frame = iterator.next();
			if (maskFrame == null) {
				// Made on the first row and reused for every row after, so callers must copy a
				// frame before asking for the next. Frame rows are bands, so band < 0 keeps every
				// band.
				bandCount = band < 0 ? frame.getRows() : new BandCount(1);
				BandNames bandNames = frame.getBandNames();
				maskFrame = RawFrame.createFrame(frame.getType(), bandCount, new PixelWidth(bounds.width), 
						band < 0 ? bandNames : new BandNames(bandNames.get(band)));
			}
			if (imageMask != null) {
				int width = imageMask.getWidth();
				int rowStart = maskIndex + bounds.x;
				// Steps the mask index by one full mask row for each returned frame.
				maskIndex += width;
				for (int i = 0; i < bounds.width; i++) {
					if (imageMask.hasData(rowStart + i)) {
						if (band < 0) {
							for (int b = 0; b < bandCount.value; b++) {
								maskFrame.setFrameValue(b, i, frame.getFrameValue(b, i));
							}
						} else {
							maskFrame.setFrameValue(0, i, frame.getFrameValue(band, i));
						}
					}
					
				}
			} else {
				for (int i = 0; i < bounds.width; i++) {
					if (band < 0) {
						for (int b = 0; b < bandCount.value; b++) {
							maskFrame.setFrameValue(b, i, frame.getFrameValue(b, i));
						}
					} else {
						maskFrame.setFrameValue(0, i, frame.getFrameValue(band, i));
					}
					
				}
			}
			frameIndex++;
			return maskFrame;
		}
		@Override
		public void close() throws IOException {
			iterator.close();
		}
	}
}
