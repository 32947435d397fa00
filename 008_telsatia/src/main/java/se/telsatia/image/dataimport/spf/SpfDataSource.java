package se.telsatia.image.dataimport.spf;

import java.io.File;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.dataimport.image.AbstractHeaderDataSource;

/**
 * Datasource for SPF (MatrixNIR/Sapphire) image files.<br>
 * The header and the image data are read from the same file.
 * 
 * 
 */
public class SpfDataSource extends AbstractHeaderDataSource {

	
	/**
	 * Constructor reading from a stream
	 * 
	 * @param stream
	 * @param properties
	 * @throws IOException
	 */
	public SpfDataSource(RandomInputStream stream, MapProperty properties) throws IOException {
		super(stream, properties);

	}

	/**
	 * Constructor
	 * 
	 * @param files
	 *            The files for the datasource
	 * @param mergeType
	 *            The merge type
	 * @throws IOException
	 *             Io exception reading header
	 */
	public SpfDataSource(File[] files, byte mergeType) throws IOException {
		super(files[0], mergeType);

		// The header is read immediately so dimensions are known when the panel is built.
		readHeader();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLayerName(int item) {
		// Layers are numbered from zero here, unlike HIPS.
		return "Layer " + item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "SPF";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getTreeType() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void readHeader() throws IOException {
		// Read content type
		inStream.seek(15);
		// Byte 15 selects the layout; only 'B', 'F' and 'J' are accepted and each uses different
		// skip lengths below.
		byte contentType = inStream.readByte();
		int skip = 0;
		switch (contentType) {
		case 'B':
			skip = 17;
			break;
		case 'F':
		case 'J':
			skip = 25;
			break;
		default:
			throw new IOException("Unknown MatrixNIR/Sapphire file type ("
					+ contentType + ")");
		}
		System.out.println("SourceMode " + contentType);
		// Moves past the fields before the layer count byte.
		skip(skip);
		// NewPts (?)

		layerCount = inStream.readByte();

		skip(14);

		imageWidth = readShort();
		imageHeight = readShort();

		// Two ints that are not used
		readInt();
		readInt();

		// extension pointer (?)
		if (contentType == 'F')
			skip(218);
		else
			skip(16);
		// A length-prefixed text block follows; the short gives its byte count.
		byte[] buffer = new byte[readShort()];
		for (int n = 0; n < buffer.length; n++)
			buffer[n] = inStream.readByte();
		System.out.println(new String(buffer));

		if (contentType == 'J')
			skip(210);
		else
			skip(4);

		// Pixel data begins right after the header, so every skip above must match the layout
		// exactly.
		imageStart = inStream.getFilePointer();

		this.currentLayer = 0;
		rows = imageHeight;
		columns = imageWidth;
		// Samples are always 4 bytes with data type 4, whatever the content type.
		sampleSize = 4;
		fileDataType = 4;
		dataType = fileDataType;

	}

	protected int readInt() throws IOException {
		// Reads into the shared bytes buffer, whose length sets how many bytes are taken.
		inStream.read(bytes);

		return correctByteOrderInt(bytes, 0);

	}

	protected short readShort() throws IOException {
		inStream.read(bytes, 0, 2);

		// Only the first two bytes of the buffer are used for a short.
		return correctByteOrderShort(bytes, 0);

	}

	/**
	 * Advances one byte at a time through the stream.
	 */
	private void skip(int skip) throws IOException {
		for (int n = 0; n < skip; n++)
			inStream.readByte();

	}
}
