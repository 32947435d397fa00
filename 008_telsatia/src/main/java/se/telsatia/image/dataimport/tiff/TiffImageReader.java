/*
 * Decodes a single uncompressed TIFF image from an ImageInputStream into a BufferedImage for the
 * Image I/O framework. setInput keeps the stream, and each size, type or read query first calls
 * readHeader. readHeader parses the byte-order mark, the magic number and the first image file
 * directory once, storing width, height, per-sample field types, strip offsets, rows per strip and
 * sample count in fields. read then seeks to each strip offset in turn and copies samples row by
 * row into an RGB or ARGB raster, reducing wider samples to 8 bits. Compressed files are rejected
 * once all directory entries have been read.
 */
package se.telsatia.image.dataimport.tiff;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * A reader for uncompressed TIFF files.
 */
public class TiffImageReader extends ImageReader {
	
	/**
	 * readHeader maps the compression tag onto these values; anything but none makes readHeader
	 * throw.
	 */
	private enum Compression {
		none, huffman, packbits, lzw, jpeg, other
	}

	/**
	 * Set before parsing starts, so the header is parsed at most once per reader, even though
	 * every public query calls readHeader.
	 */
	private boolean gotHeader = false;
	private ImageInputStream stream = null;
	private int width;
	private int height;
	/**
	 * Without a RowsPerStrip tag the whole image counts as one strip.
	 */
	private int rowsPerStrip = Integer.MAX_VALUE;
	/**
	 * Defaults of three samples with three 8-bit entries in sampleType apply when the
	 * SamplesPerPixel and BitsPerSample tags are absent.
	 */
	private int samplesPerPixel = 3;
	/**
	 * Stays null if no StripOffsets tag is seen, and read then returns an image with no pixels
	 * filled in.
	 */
	private long[] stripOffsets;

	private Compression compression = Compression.none;
	/**
	 * Holds a TIFF field type code per sample, not a bit count: 1 for up to 8 bits, 3 for up to
	 * 16, 4 for up to 32. These codes choose how read and readAsLong decode each sample.
	 */
	private short[] sampleType = { 1, 1, 1 };

	public TiffImageReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	@Override
	public int getHeight(int imageIndex) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		return height;
	}

	@Override
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		return null;
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		// Always reports one 8-bit interleaved sRGB type, whatever the header says; read itself
		// builds a TYPE_INT_RGB or TYPE_INT_ARGB image.
		checkIndex(imageIndex);
		readHeader();
		int red = 0, green = 1, blue = 2;
		int[] bandOffsets = new int[]{ red , green , blue };
		List<ImageTypeSpecifier> list = new ArrayList<>();
		ColorSpace rgbSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		list.add(ImageTypeSpecifier.createInterleaved(rgbSpace, bandOffsets, DataBuffer.TYPE_BYTE, false, false));
		return list.iterator();
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IOException {
		return 1;
	}

	@Override
	public IIOMetadata getStreamMetadata() throws IOException {
		return null;
	}

	@Override
	public int getWidth(int imageIndex) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		return width;
	}

	// byte size of each TIFF field type, indexed by type - 1
	private static int byteSizes[] = new int[]{1, 1, 2, 4, 8, 1, 1, 2, 4,8, 4, 8};
	
	/**
	 *  ignores ImageReadParam argument
	 */
	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		// The product is computed in long so that, for example, 50000 by 50000 (2.5e9 pixels) is
		// caught instead of overflowing int.
		if ( width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE )
			throw new IIOException("Bad image dimensions");
		// One to three samples give RGB; four or more give ARGB, so a fourth sample lands in the
		// alpha band.
		int imageType = samplesPerPixel < 4 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage erg = new BufferedImage(width, height, imageType);
		WritableRaster raster = erg.getRaster();
		int numBands = raster.getNumBands();
		int row = 0;
		if(stripOffsets!=null) {
			for ( long stripStart : stripOffsets ) {
				// Each strip starts at its own absolute offset, while row keeps counting across
				// strips.
				this.stream.seek(stripStart);
				// Each strip yields at most rowsPerStrip rows and stops at the image height; with
				// height 10 and rowsPerStrip 4 the strips give 4, 4 and 2 rows.
				for ( int y = 0; ( y < rowsPerStrip ) && ( row < height ); ++y, ++row ) {
					for ( int x = 0; x < width; ++x )
						for ( int i = 0; i < this.samplesPerPixel; ++i ) {
							// Samples are read with the same routine as tag values, in the byte
							// order set from the header.
							long val = readAsLong(this.sampleType[i]);
							// reduce 16- and 32-bit samples to 8 bits
							if (this.sampleType[i] == 3) {
								// For example, a 16-bit sample 0x1234 becomes 0x12, and a 32-bit
								// sample keeps only its top byte after the shift by 24.
								val >>=8;
							} else if (this.sampleType[i]==4) {
								val >>=24;
							}
							// Extra samples, such as a fifth channel, are consumed but discarded.
							// A single gray sample fills every band.
							if ( this.samplesPerPixel == 1 )
								for ( int b = 0; b < numBands; ++b )
									raster.setSample(x, row, b, (int) val);
							else if ( i < numBands )
								raster.setSample(x, row, i, (int) val);
						}
				}
			}
		}
		return erg;
	}

	/**
	 * reads the TIFF file's metadata.
	 *
	 * @throws IOException
	 */
	public void readHeader() throws IOException {
		if ( this.gotHeader )
			return;
		this.gotHeader = true;
		if ( this.stream == null )
			throw new IllegalStateException("No input stream");
		try {
			byte byteOrderBytes[] = new byte[2];
			this.stream.readFully(byteOrderBytes);
			// "II" marks little-endian data; any other first byte is treated as big-endian.
			if ( byteOrderBytes[0] == 'I' )
				this.stream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
			else
				this.stream.setByteOrder(ByteOrder.BIG_ENDIAN);
			// The magic number 42 is read in the byte order just chosen, so a wrong order also
			// fails here.
			if ( this.stream.readShort() != 42 )
				throw new IIOException("Bad magic number!");
		} catch ( IOException e ) {
			// The IIOException for a bad magic number is itself an IOException, so it is caught
			// and wrapped here as well.
			throw new IIOException("Error reading signature", e);
		}
		long ifdStart;
		try {
			// Only this first directory is parsed; the link to any following directory is never
			// read.
			ifdStart = this.stream.readInt();
			this.stream.seek(ifdStart);
			// Each entry is 12 bytes: tag, field type, count, then a 4-byte value or offset.
			short numIFDEntries = this.stream.readShort();
			for ( int i = 0; i < numIFDEntries; ++i ) {
				double floatArray[] = null;
				long longArray[] = null;
				short tagType = 0;
				short tag = this.stream.readShort();
				tagType = this.stream.readShort();
				int tagLen = this.stream.readInt();
				// Values totalling at most 4 bytes sit in the entry itself: 2 SHORTs (4 bytes) are
				// inline, 3 SHORTs (6 bytes) are behind an offset. Unknown types have size 0 and
				// so count as inline. The long cast keeps huge counts from overflowing.
				boolean inEntry = (long) tagLen * getTypeByteSize(tagType) <= 4;
				// Either way exactly 4 bytes are consumed, so the stream ends at the start of the
				// next entry; for out-of-line values tagVal is the offset.
				int tagVal = ( inEntry ? readPaddedInt(tagType) : this.stream.readInt() );
				if ( !inEntry ) {
					// Rejects negative counts or data larger than the stream before an array of
					// tagLen elements is allocated.
					checkTagCount(tagLen, tagType);
					// mark and reset return the stream to the next entry after jumping out to read
					// the value array.
					this.stream.mark();
					this.stream.seek(tagVal);
					// Rational and floating types (5, 11, 12) are kept as doubles; all other types
					// are read as longs.
					if ( ( tagType == 5 ) || ( tagType == 11 ) || ( tagType == 12 ) ) {
						floatArray = new double[tagLen];
						for ( int j = 0; j < tagLen; ++j )
							floatArray[j] = readAsDouble(tagType);
					} else {
						longArray = new long[tagLen];
						for ( int j = 0; j < tagLen; ++j )
							longArray[j] = readAsLong(tagType);
					}
					this.stream.reset();
				}
				// Prints every directory entry to standard output.
				System.out.printf("0x%x %d %d %d (0x%x)\n", tag, tagType, tagLen, tagVal, tagVal);
				switch ( tag ) {
				case 256: // imageWidth
					this.width = tagVal;
					break;
				case 257: // imageLength
					this.height = tagVal;
					break;
				case 258: // bitsPerSample, count = SamplesPerPixel
					// An inline single BitsPerSample value is wrapped so both cases share the loop
					// below. An inline count of 2 leaves longArray null and is not applied.
					if ( longArray == null && tagLen == 1 )
						longArray = new long[] { tagVal };
					if ( longArray != null ) {
						// Grows sampleType when more bit counts are given than it has entries. A
						// count above 32 leaves that entry unchanged.
						if ( tagLen > this.sampleType.length )
							this.sampleType = new short[tagLen];
						for ( int j = 0; j < tagLen; ++j )
							if ( longArray[j] <= 8 )
								this.sampleType[j] = 1;
							else if ( longArray[j] <= 16 )
								this.sampleType[j] = 3;
							else if ( longArray[j] <= 32 )
								this.sampleType[j] = 4;
					}
					break;
				case 259: // compression
					// Code 1 means no compression and leaves the field as none; each other code is
					// recorded, and later causes rejection.
					if ( tagVal == 2 )
						this.compression = Compression.huffman;
					else if ( tagVal == 5 )
						this.compression = Compression.lzw;
					else if ( tagVal == 6 )
						this.compression = Compression.jpeg;
					else if ( tagVal == 32773 )
						this.compression = Compression.packbits;
					else if ( tagVal != 1 )
						this.compression = Compression.other;
					break;
				case 273: // stripOffsets
					// A single inline offset means the image has one strip.
					if ( longArray == null )
						this.stripOffsets = new long[] { tagVal };
					else
						this.stripOffsets = longArray;
					break;
				case 277: // samplesPerPixel
					if ( tagVal < 1 )
						throw new IIOException("Bad samples per pixel: " + tagVal);
					this.samplesPerPixel = tagVal;
					// Resizing keeps the types already set by BitsPerSample and truncates or
					// zero-fills to the new sample count.
					if ( this.sampleType.length != samplesPerPixel ) {
						short newSampleType[] = new short[samplesPerPixel];
						System.arraycopy(this.sampleType, 0, newSampleType, 0, Math.min(newSampleType.length, this.sampleType.length));
						this.sampleType = newSampleType;
					}
					break;
				case 278: // rowsPerStrip
					this.rowsPerStrip = tagVal;
					break;
				}
			}
		} catch ( IOException e ) {
			throw new IIOException("Error reading header", e);
		}
		// The check runs only after the whole directory is read, so width, height and the other
		// fields are already set.
		if(this.compression != Compression.none)
			throw new IIOException("No support for compressed TIFFs yet. Please resave as uncompressed and try again.");
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		// Only ImageInputStream input is accepted; null clears the stream so a later readHeader
		// throws IllegalStateException.
		if ( input == null )
			stream = null;
		else if ( input instanceof ImageInputStream )
			stream = (ImageInputStream) input;
		else
			throw new IllegalArgumentException("bad input");
	}

	/*
	 * helper methods
	 */
	
	private void checkIndex(int index) {
		// A TIFF here holds exactly one image, so only index 0 is valid.
		if ( index != 0 )
			throw new IndexOutOfBoundsException("bad index");
	}
	
	private void checkTagCount(int tagLen, short tagType) throws IOException {
		// Unknown types are counted as 1 byte so they are still bounded. With a 1500-byte stream,
		// 1000 SHORTs (2000 bytes) are rejected. A stream length of -1 means unknown and skips the
		// size test.
		long size = (long) tagLen * Math.max(1, getTypeByteSize(tagType));
		long streamLength = this.stream.length();
		if ( tagLen < 0 || ( streamLength >= 0 && size > streamLength ) )
			throw new IIOException("Bad tag count: " + tagLen);
	}

	private int getTypeByteSize(short type) {
		// Codes outside 1 to 12 report size 0.
		if ( type < 1 || ( type > byteSizes.length ) )
			return 0;
		return byteSizes[type - 1];
	}

	/**
	 * Always consumes the 4-byte value field of an entry: BYTE and ASCII keep the first byte,
	 * SHORT keeps the first two bytes, and any other type reads a full int.
	 */
	private int readPaddedInt(short sampleType) throws IOException {
		switch ( sampleType ) {
		case 1: // byte
		case 2: // ascii
		{
			int x = (int) this.stream.readByte();
			this.stream.readByte();
			this.stream.readShort();
			return x;
		}
		case 3: // short
		{
			// Read unsigned so a SHORT value such as a width of 40000 stays positive.
			int x = this.stream.readUnsignedShort();
			this.stream.readShort();
			return x;
		}
		default:
			return this.stream.readInt();
		}
	}
	
	private long readAsLong(short sampleType) throws IOException {
		// undefined (7) and unknown types read as 0
		if ( sampleType==7 || ( sampleType > 12 ) || ( sampleType < 1 ) )
			return 0;
		long tagVal = 0;
		switch ( sampleType ) {
		case 1: // byte
		case 2: // ascii
		case 6: // signed byte
			tagVal = this.stream.readByte();
			break;
		case 3: // short
		case 8: // signed short
			// SHORT and LONG types are read with signed Java reads, the same as their signed
			// counterparts.
			tagVal = this.stream.readShort();
			break;
		case 4: // long
		case 9: // signed long
			tagVal = this.stream.readInt();
			break;
		default:
			// Only types 5, 10, 11 and 12 reach here; they are decoded as doubles and truncated,
			// so readAsLong and readAsDouble never call each other in a loop.
			tagVal = (long) readAsDouble(sampleType);
			break;
		}
		return tagVal;
	}

	private double readAsDouble(short sampleType) throws IOException {
		double tagVal = 0.0;
		switch ( sampleType ) {
		case 5: // unsigned rational
		case 10: // signed rational
			// A rational is two 4-byte ints, numerator then denominator; 300 and 1 give 300.0.
			tagVal = (double) this.stream.readInt() / this.stream.readInt();
			break;
		case 11: // float
			tagVal = this.stream.readFloat();
			break;
		case 12: // double
			tagVal = this.stream.readDouble();
			break;
		default:
			// Integer types are delegated to readAsLong and widened to double.
			tagVal = readAsLong(sampleType);
			break;
		}
		return tagVal;
	}

}
