/*
 * Reads a file format made of a 20-byte header, a table of ten start and end positions, tree node
 * headers, named settings sections and length-prefixed data blocks, from a file at a base offset
 * or from a plain DataInputStream. In file mode readFileFramework runs first: it checks the
 * header, fills the index table and collects tree headers by id and settings headers by name,
 * which readProperties and resolveNodeFromID later use to seek. Block content is read by calling
 * beginDataBlock, then the ReadBlock methods, then endDataBlock. Between those calls
 * readBlockIfNecessary feeds at most blocksize file bytes into a 4096-byte window behind
 * dataStream. Errors met while loading nodes are gathered in a log that close can show.
 */
package se.telsatia.map.common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.MemoryInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtLibException;

/** Reads data blocks and properties from a file, or from a DataInputStream */
public final class RandomInputStream extends AbstractRandomStream {
	/**
	 * Sliding window the block readers consume through byteStream; unread bytes sit at its tail
	 * until readBlockIfNecessary moves them to the front.
	 */
	private byte[]					bytebuffert;
	/**
	 * Scratch buffer that receives raw file bytes before they are appended to the window.
	 */
	private byte[]					buffert;
	private ByteArrayInputStream	byteStream;
	private DataInputStream			dataStream;
	private GZIPInputStream			gzip;
	/**
	 * blocksize is the block's length in file bytes (compressed size when gzip is on); blockpos
	 * counts how many of those bytes have been pulled from the file so far.
	 */
	private long					blockpos, blocksize;
	/**
	 * Tree node headers keyed by node id, filled by readFileFramework and looked up by
	 * resolveNodeFromID.
	 */
	private HashMap<Integer, TreeHeader>	datatreeList;
	/**
	 * Settings section headers keyed by section name; a later section with the same name replaces
	 * the earlier one.
	 */
	private HashMap<String, SettingsHeader>	settingsMap;
	private TreeHeader				curTreeHeader;
	private DataTreeManager			dataTreeManager;

	/**
	 * Summary of a file's header area returned by readFileFramework; maxnumber ends as one more
	 * than the highest node id seen.
	 */
	public static class FileFramework implements BasicTreeInterface {
		public File		file;
		public String	description;
		public HashSet<Integer> libraries	= new HashSet<Integer>();
		public int		folder	= 0, files = 0;
		public int		maxnumber	= 0;
		public long		size;
	}

	/**
	 * Locates one named settings section: startp is the position just after its name, relative to
	 * offset, and length is its byte count.
	 */
	public static class SettingsHeader {
		public long	startp, length;
		public int	CRC, nrproperties;
	}

	/**
	 * Collects messages from failed node loads; close shows them only after setShowLoggWhenClose
	 * was called.
	 */
	private Vector<String>						ErrorLogg		= new Vector<String>();
	private boolean								showloggwhenclose	= false;
	private LinkedList<MapProperty>				mapPropList		= new LinkedList<MapProperty>();

	/**
	 * Source for every read in access type 1; the file constructors leave it null.
	 */
	private DataInputStream						overidestream;
	/**
	 * Base added to every position passed to seek, so all positions in this class are relative to
	 * it and getFilePointer() - offset converts back.
	 */
	private long								offset			= 0;

	private static final int					INITIAL_ARRAY_CAPACITY	= 1024;

	/**
	 * Stream mode: initRandom is not called, so the window buffers and the two maps stay null
	 * here.
	 */
	public RandomInputStream(final DataInputStream in, final ProgressManager pmanager) throws IOException {
		super(pmanager);
		overidestream = in;
	}

	public RandomInputStream(final File fileName, final ProgressManager pmanager) throws IOException {
		this(fileName, pmanager, 0);
	}

	public RandomInputStream(final File fileName, final ProgressManager pmanager, final long _offset) throws IOException {
		super(fileName, "r", pmanager);
		offset = _offset;
		// Moves the file pointer to the base offset so the first read starts there and not at byte
		// 0 of the file.
		if (_offset != 0) {
			seek(0);
		}
		initRandom();
	}

	public RandomInputStream(final Project_GUI project_GUI, final File fileName, final ProgressManager pmanager) throws IOException {
		super(fileName, "r", pmanager);
		setProject_GUI(project_GUI);
		initRandom();
	}

	public RandomInputStream(final Project_GUI project_GUI, final String fileName, final ProgressManager pmanager) throws IOException {
		super(fileName, "r", pmanager);
		setProject_GUI(project_GUI);
		initRandom();
	}

	/**
	 * Seeks to a block start relative to offset, then opens it with progress reset.
	 */
	public boolean beginDataBlock(final long pos, final String info) throws IOException {
		seek(pos);
		return beginDataBlock(info, true);
	}

	/**
	 * Reads the block header (8-byte length, optional 1-byte gzip flag, 4-byte marker) and wraps
	 * the window in dataStream; returns false when the marker is not found either way.
	 */
	public boolean beginDataBlock(final String info, final boolean init) throws IOException {
		blockpos = 0;
		switch (accesstype) {
			case 0:
				blocksize = readLong();
				useCompression(readByte() == 1);
				// With a flag byte present, 13 header bytes have been read; the marker must follow
				// the flag.
				if (readInt() != 11184810) {
					// no compression flag present, step back and retry the check
					seek(getFilePointer() - offset - 5);
					useCompression(false);
					if (readInt() != 11184810) {
						Logg.error("CRC Failed, Info: " + info);
						return false;
					}
				}

				// Progress is only reported for blocks over 1000 bytes; init false keeps the
				// current maximum so several blocks can share one bar.
				if (pmanager != null && blocksize > 1000) {
					if (init) {
						pmanager.setMaximumAndReset((int) blocksize);
					}
					pmanager.setInfoText(info);
				}

				// Discards whatever the previous block left in the window, so the refill below
				// starts from an empty window at the new position.
				byteStream.skip(byteStream.available());
				readBlockIfNecessary();

				if (useCompression()) {
					// The gzip stream reads from the window; readBlockIfNecessary must keep
					// refilling it, which is why every ReadBlock method calls it first.
					gzip = new GZIPInputStream(byteStream, 2048);
					dataStream = new DataInputStream(gzip);
				} else {
					dataStream = new DataInputStream(byteStream);
				}
				break;
			// In stream mode the caller's stream is used directly with no header, length or
			// compression.
			case 1:
				dataStream = overidestream;
				break;
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		switch (accesstype) {
			case 0:
				randomAccessFile.close();
				break;
			case 1:
				overidestream.close();
				break;
		}

		if (showloggwhenclose && ErrorLogg.size() != 0) {
			showErrorDialog();
		}

		cleanUp();
	}

	/**
	 * Copies one stored block into the output's current data block, inflating a compressed block
	 * and letting the output do its own encoding.
	 */
	public void copyDataBlock(final MemoryInterface memryInterface, final RandomOutputStream randomOutputStream) throws IOException {
		if (beginDataBlock(memryInterface.getBlockBegin(), "Copying datablock")) {
			randomOutputStream.beginDataBlock();

			try {
				// A compressed block is inflated here and copied until its data ends, since
				// blocksize counts bytes in the file. An uncompressed block copies blocksize bytes.
				if (useCompression()) {
					int b;
					// Calls readBlockIfNecessary before each byte so the gzip stream never runs
					// out of window while file bytes remain.
					while (true) {
						readBlockIfNecessary();
						if ((b = dataStream.read()) < 0) {
							break;
						}
						randomOutputStream.WriteBlockByte((byte) b);
					}
				} else {
					for (long i = 0; i < blocksize; i++) {
						randomOutputStream.WriteBlockByte(ReadBlockByte());
					}
				}
			} catch (EOFException e) {
				// Rethrows with this reader's state from toString appended to the message, keeping
				// the original stack trace.
				StackTraceElement[] se = e.getStackTrace();
				String es = e.getMessage();
				es = es == null ? toString() : es + " " + toString();
				EOFException ne = new java.io.EOFException(es);
				ne.setStackTrace(se);
				throw ne;
			}

			randomOutputStream.endDataBlock();
			endDataBlock();
		} else {
			ErrorHandler.logAndShowEvinceErrorDialogForException(
					new Throwable("Failed to copy datablock at " + memryInterface.getBlockBegin() + ", (" + memryInterface + ")"));
		}
	}

	/**
	 * Closes the block wrappers in file mode only; in stream mode dataStream is the caller's
	 * stream and is left open.
	 */
	public void endDataBlock() throws IOException {
		if (accesstype == 0) {
			dataStream.close();
			if (useCompression()) {
				gzip.close();
			}
		}
		dataStream = null;
	}

	public TreeHeader getCT() {
		return curTreeHeader;
	}

	public DataInputStream getDataStream() {
		return dataStream;
	}

	public DataTreeManager getDataTreeManager() {
		return dataTreeManager;
	}

	/**
	 * Reads the image stored between the start and end positions of index 5; returns null when
	 * that entry is unset, the range is invalid, reading fails or ImageIO finds no reader.
	 */
	public BufferedImage getProjectImage() {
		long startIndex = getStartIndex((byte) 5);
		long endIndex = getEndIndex((byte) 5);
		if (startIndex > 0 && endIndex > startIndex) {
			try {
				// Rejects a length larger than the whole file before allocating the byte array for
				// it.
				if (accesstype == 0 && endIndex - startIndex > randomAccessFile.length()) {
					throw new IOException("Project image length exceeds file length");
				}
				seek(startIndex);
				byte[] b = new byte[(int) (endIndex - startIndex)];
				read(b);
				return ImageIO.read(new ByteArrayInputStream(b));
			} catch (IOException e) {
				ErrorHandler.logAndReportException(e);
			}
		}
		return null;
	}

	/**
	 * Unlike the ReadBlock methods, these plain readers bypass the window and read straight from
	 * the file or stream at the current position.
	 */
	public int read(final byte[] buffert) throws IOException {
		int res = 0;

		switch (accesstype) {
			case 0:
				res = randomAccessFile.read(buffert);
				break;
			case 1:
				res = overidestream.read(buffert);
				break;

		}

		return res;
	}

	public int read(final byte[] buffert, final int ps, final int len) throws IOException {
		int res = 0;

		switch (accesstype) {
			case 0:
				res = randomAccessFile.read(buffert, ps, len);
				break;
			case 1:
				res = overidestream.read(buffert, ps, len);
				break;
		}

		return res;
	}

	public boolean ReadBlockBoolean() throws IOException {
		readBlockIfNecessary();
		return dataStream.readBoolean();
	}

	public byte ReadBlockByte() throws IOException {
		readBlockIfNecessary();
		return dataStream.readByte();
	}

	/**
	 * Reads an int length and that many bytes; a length of 0 gives null rather than an empty
	 * array, and a negative one throws through initialCapacity.
	 */
	public byte[] ReadBlockByteArray() throws IOException {
		readBlockIfNecessary();
		final int size = dataStream.readInt();
		if (size == 0) {
			return null;
		}
		// Capacity starts at no more than 1024 and grows only as elements arrive, so a corrupt
		// length hits end of data before a huge array is allocated; the final array length equals
		// the stored length.
		byte[] b = new byte[initialCapacity(size)];
		for (int i = 0; i < size; i++) {
			if (i == b.length) {
				b = Arrays.copyOf(b, nextCapacity(b.length, size));
			}
			readBlockIfNecessary();
			b[i] = dataStream.readByte();
		}
		return b;
	}

	public double ReadBlockDouble() throws IOException {
		readBlockIfNecessary();
		return dataStream.readDouble();
	}

	/**
	 * Same length-prefixed layout and growth as ReadBlockByteArray, with 8-byte elements.
	 */
	public double[] ReadBlockDoubleArray() throws IOException {
		readBlockIfNecessary();
		final int len = dataStream.readInt();
		if (len == 0) {
			return null;
		}
		double[] d = new double[initialCapacity(len)];
		for (int i = 0; i < len; i++) {
			if (i == d.length) {
				d = Arrays.copyOf(d, nextCapacity(d.length, len));
			}
			readBlockIfNecessary();
			d[i] = dataStream.readDouble();
		}
		return d;
	}

	public float ReadBlockFloat() throws IOException {
		readBlockIfNecessary();
		return dataStream.readFloat();
	}

	public int ReadBlockInt() throws IOException {
		readBlockIfNecessary();
		return dataStream.readInt();
	}

	/**
	 * Same length-prefixed layout and growth as ReadBlockByteArray, with 4-byte elements.
	 */
	public int[] ReadBlockIntArray() throws IOException {
		readBlockIfNecessary();
		final int len = dataStream.readInt();
		if (len == 0) {
			return null;
		}
		int[] b = new int[initialCapacity(len)];
		for (int i = 0; i < len; i++) {
			if (i == b.length) {
				b = Arrays.copyOf(b, nextCapacity(b.length, len));
			}
			readBlockIfNecessary();
			b[i] = dataStream.readInt();
		}
		return b;
	}

	public long ReadBlockLong() throws IOException {
		readBlockIfNecessary();
		return dataStream.readLong();
	}

	public short ReadBlockShort() throws IOException {
		readBlockIfNecessary();
		return dataStream.readShort();
	}

	public String ReadBlockUTF() throws IOException {
		readBlockIfNecessary();
		return dataStream.readUTF();
	}

	public boolean readBoolean() throws IOException {
		boolean res = false;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readBoolean();
				break;
			case 1:
				res = overidestream.readBoolean();
				break;
		}

		return res;
	}

	public byte readByte() throws IOException {
		byte res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readByte();
				break;
			case 1:
				res = overidestream.readByte();
				break;
		}
		return res;
	}

	public double readDouble() throws IOException {
		double res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readDouble();
				break;
			case 1:
				res = overidestream.readDouble();
				break;
		}

		return res;
	}

	public FileFramework readFileFramework(final boolean readTree) throws IOException {
		return readFileFramework(readTree, true);
	}

	/**
	 * Parses the file header from position 0; with readTree it also loads node and settings
	 * headers, and createDataTree false drops GUI nodes from the map.
	 */
	public FileFramework readFileFramework(final boolean readTree, final boolean createDataTree) throws IOException {
		seek(0);
		byte[] version = new byte[20];
		read(version);

		// Only the first three header bytes identify the format; bytes 3 and 4 give the version.
		if (version[0] != versionName[0] || version[1] != versionName[1] || version[2] != versionName[2]) {
			throw new IOException("Unknown file format");
		} else {
			// Uses a factor of 255 on the signed bytes, e.g. bytes 1 and 2 give 257.
			MAPversion = version[3] * 255 + version[4];
		}

		FileFramework fileFramework = new FileFramework();

		seek(20);
		// Ten index entries of two longs each occupy bytes 20 to 179; entry i holds a start and an
		// end position.
		for (int i = 0; i < 10; i++) {
			indexTable[i][0] = readLong();
			indexTable[i][1] = readLong();
		}

		if (indexTable[2][0] > 0) {
			goToIndex((byte) 2);
			fileFramework.description = readUTF();
		}

		if (readTree) {
			// Type 2 nodes are kept only when the saved version is not older than
			// InitClass.OldestPlotVersion.
			boolean readTreeFrameWorkFolder = InitClass.OldestPlotVersion <= getSaveVersion();

			int currentPos = 0;
			byte[] tempdata = new byte[16384];
			// A start far below zero makes the first pass through the loop fill the buffer.
			long tempstartPos = -Integer.MAX_VALUE;
			goToIndex((byte) 1);
			TreeHeader treeHeader;
			// Each header's dataEnd is the next header's position, so node data is skipped without
			// being read.
			for (long pointer = getFilePointer() - offset; pointer < getEndIndex((byte) 1); pointer = treeHeader.dataEnd) {

				// refill the buffer when the next header may not fit in it
				if (pointer > tempstartPos + tempdata.length - 50) {
					seek(pointer);
					read(tempdata, 0, tempdata.length);
					tempstartPos = pointer;
				}

				treeHeader = new TreeHeader(tempdata, tempstartPos, (int) (pointer - tempstartPos), fileFramework);

				if (!(treeHeader.node == 2 && !readTreeFrameWorkFolder)) {
					if (createDataTree || !treeHeader.isGuiNode()) {
						datatreeList.put(Integer.valueOf(treeHeader.id), treeHeader);
					}

					// Counts every accepted id, including GUI nodes left out of the map, e.g. ids
					// 0, 4 and 2 give maxnumber 5.
					if (treeHeader.id >= fileFramework.maxnumber) {
						fileFramework.maxnumber = treeHeader.id + 1;
					}
				}
			}

			goToIndex((byte) 8);
			SettingsHeader header;
			// Each settings section is a length, a marker int, a property count and a UTF name,
			// followed by length bytes of properties that are skipped here.
			while (getFilePointer() - offset < getEndIndex((byte) 8)) {
				header = new SettingsHeader();
				header.length = readLong();
				header.CRC = readInt();
				if (header.CRC != 11184810) {
					throw new IOException("CRC check error, this file contains errors");
				}
				header.nrproperties = readInt();
				String str = readUTF();
				header.startp = getFilePointer() - offset;
				settingsMap.put(str, header);
				seek(header.startp + header.length);
			}
		}

		return fileFramework;
	}

	public float readFloat() throws IOException {
		float res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readFloat();
				break;
			case 1:
				res = overidestream.readFloat();
				break;
		}

		return res;
	}

	public int readInt() throws IOException {
		int res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readInt();
				break;
			case 1:
				res = overidestream.readInt();
				break;
		}

		return res;
	}

	/**
	 * Stream mode has no line reader and always yields an empty string.
	 */
	public String readLine() throws IOException {
		String res = "";
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readLine();
				break;
			case 1:
				res = "";
				break;
		}

		return res;
	}

	public long readLong() throws IOException {
		long res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readLong();
				break;
			case 1:
				res = overidestream.readLong();
				break;
		}

		return res;
	}

	/**
	 * Reads one properties record and returns it only when its name is "node"; a failed marker
	 * returns null after logging.
	 */
	public MapProperty readNodeProperties() throws IOException {
		// In stream mode there is no count, so reading runs until the end marker.
		int len = Integer.MAX_VALUE;
		if (accesstype == 0) {
			blocksize = readLong();
			if (readInt() != 11184810) {
				Logg.error("CRC Failed, Info: readNodeProperties()");
				return null;
			}
			len = readInt();
		}
		String str = readUTF();
		if (str.equals("node")) {
			return readPropertiesIntoMap(len);
		} else {
			return null;
		}
	}

	/**
	 * In file mode this needs readFileFramework to have filled settingsMap; an unknown name or an
	 * empty section gives null.
	 */
	public MapProperty readProperties(final String text) throws IOException {

		switch (accesstype) {
			case 0:
				if (settingsMap.containsKey(text)) {
					SettingsHeader header = settingsMap.get(text);
					if (header.length == 0) {
						return null;
					}
					seek(header.startp);
					// Limits window refills to this section's bytes.
					blocksize = header.length;
					return readPropertiesIntoMap(header.nrproperties);
				}
				break;
			case 1:
				return readPropertiesIntoMap(Integer.MAX_VALUE);
		}

		return null;
	}

	public short readShort() throws IOException {
		short res = 0;
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readShort();
				break;
			case 1:
				res = overidestream.readShort();
				break;
		}

		return res;
	}

	public String readUTF() throws IOException {
		String res = "";
		switch (accesstype) {
			case 0:
				res = randomAccessFile.readUTF();
				break;
			case 1:
				res = overidestream.readUTF();
				break;
		}

		return res;
	}

	/**
	 * Returns the node already held by the manager, or in file mode loads it from its stored
	 * header; failures are logged and give null.
	 */
	public DataTreeInterface resolveNodeFromID(final Object cparent, final int id) {
		DataTreeInterface memInterface = null;
		if (dataTreeManager != null) {
			try {
				memInterface = dataTreeManager.getDataTreeInterface(id);
				if (accesstype == 0 && memInterface == null) {
					// curTreeHeader stays set to the loaded node's header, which getCT exposes.
					curTreeHeader = datatreeList.get(id);
					if (curTreeHeader != null) {
						// The file pointer is saved and restored so a caller in the middle of
						// reading can resolve a node and carry on.
						long fp = getFilePointer() - offset;
						seek(curTreeHeader.dataStart);
						memInterface = DataTreeManager.Load(cparent, this);
						seek(fp);
					}
				}

			} catch (IOException | ExtLibException e) {
				// Only the top stack frame and message are kept, for the dialog shown at close.
				ErrorLogg.addElement(e.getStackTrace()[0] + ": " + e.getMessage());
				memInterface = null;
			}
		}
		return memInterface;
	}

	public DataTreeInterface resolveRoot() {
		return resolveNodeFromID(null, getRootID());
	}

	@Override
	public void seek(final long postion) throws IOException {
		super.seek(offset + postion);
	}

	public void setDataTreeManager(final DataTreeManager dataTreeManager) {
		this.dataTreeManager = dataTreeManager;
	}

	public void setProject_GUI(final Project_GUI project_GUI) {
		// A null project leaves any existing manager in place.
		if (project_GUI != null) {
			dataTreeManager = project_GUI.dataTreeManager;
		}
	}

	public void setShowLoggWhenClose() {
		showloggwhenclose = true;
	}

	/**
	 * Creates an empty header when none is current, so the id can be set before any node was
	 * resolved.
	 */
	public void setStreamID(final int id) {
		if (curTreeHeader == null) {
			curTreeHeader = new TreeHeader();
		}
		curTreeHeader.id = id;
	}

	public void showErrorDialog() {
		ErrorDialog errDialog = new ErrorDialog(Main_GUI.get(), ErrorLogg);
		errDialog.setVisible(true);
	}

	@Override
	public void skip(final int n) throws IOException {
		if (accesstype == 1) {
			overidestream.skipBytes(n);
		} else {
			int ns = n;
			int avl = 0, ms = 0;
			while (ns > 0) {
				avl = byteStream.available();
				// Outside a block the raw window is skipped; inside one, the data stream is
				// skipped so gzip state stays consistent.
				if (dataStream == null) {
					ms = (int) byteStream.skip(Math.min(ns, avl));
				} else {
					ms = dataStream.skipBytes(Math.min(ns, avl));
				}
				ns -= ms;
				if (ns > 0) {
					readBlockIfNecessary();
				}
			}
		}
	}

	@Override
	public String toString() {
		// Reports mode, compression and block progress; copyDataBlock appends it to end-of-file
		// errors.
		return (useCompression() ? "Compressed " : " ") + (accesstype == 0 ? "Random " : "Stream ") + "bp==" + blockpos + " bs==" + blocksize;
	}

	public void tryClose() {
		try {
			close();
		} catch (IOException e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	@Override
	protected void cleanUpChild() {
		bytebuffert = null;
		buffert = null;
		byteStream = null;
		dataStream = null;
		gzip = null;

		if (datatreeList != null) {
			datatreeList.clear();
		}
		datatreeList = null;

		if (settingsMap != null) {
			settingsMap.clear();
		}
		settingsMap = null;

		curTreeHeader = null;
		dataTreeManager = null;

		ErrorLogg.removeAllElements();
		ErrorLogg = null;

		if (!mapPropList.isEmpty()) {
			mapPropList.remove(0).cleanUp();
		}
		mapPropList = null;
	}

	/** First capacity of an array whose length is read from the data; the array grows while its elements are read */
	private static int initialCapacity(final int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid array length " + len);
		}
		return Math.min(len, INITIAL_ARRAY_CAPACITY);
	}

	/**
	 * Doubles the capacity, at least 1024 and at most len, e.g. len 3000 grows 1024, 2048, 3000;
	 * the long product avoids int overflow when doubling.
	 */
	private static int nextCapacity(final int current, final int len) {
		return (int) Math.min(len, Math.max(INITIAL_ARRAY_CAPACITY, current * 2L));
	}

	/**
	 * Both windows are 4096 bytes; the window starts full of zeros, which beginDataBlock and
	 * readPropertiesIntoMap discard before reading.
	 */
	private void initRandom() {
		bytebuffert = new byte[4096];
		buffert = new byte[4096];
		byteStream = new ByteArrayInputStream(bytebuffert);
		datatreeList = new HashMap<Integer, TreeHeader>();
		settingsMap = new HashMap<String, SettingsHeader>();
	}

	/** Refills the block buffer from the file when less than half of it is left unread */
	private void readBlockIfNecessary() throws IOException {
		// Refills when fewer than 2048 bytes remain unread and the block still has file bytes;
		// stream mode has nothing to refill.
		if (accesstype == 0) {
			final int av = byteStream.available();
			if (av < 2048 && blockpos < blocksize) {
				final long remaining = blocksize - blockpos;
				// Reads up to the space taken by consumed bytes, capped by what is left of the
				// block, e.g. av 1000 and 10000 remaining read 3096 bytes.
				int mia = bytebuffert.length - av;
				int maxread = mia > remaining ? (int) remaining : mia;

				if (pmanager != null) {
					pmanager.incStep(maxread);
				}

				int r = read(buffert, 0, maxread);
				blockpos += r;

				if (r > 0) {
					// Moves the av unread bytes from the window's tail to its front.
					int bi = mia;
					int pi = 0;
					while (bi < bytebuffert.length) {
						bytebuffert[pi++] = bytebuffert[bi++];
					}

					bi = 0;
					// Appends the new bytes right after them, then rewinds the stream to the
					// window's start.
					pi = av;
					while (bi < r) {
						bytebuffert[pi++] = buffert[bi++];
					}

					byteStream.reset();
				}
			}
		}
	}

	/**
	 * Reads up to len typed entries (type byte, UTF name, value) into a MapProperty; type -1 ends
	 * early by setting len to 0 and an unknown type throws.
	 */
	private MapProperty readPropertiesIntoMap(int len) throws IOException {
		byte type;
		String text;
		MapProperty mapProperty = new MapProperty(ErrorLogg);

		switch (accesstype) {
			case 0:
				// Drops stale window bytes and resets blockpos so refills start at the current
				// file position and respect the blocksize set by the caller.
				byteStream.skip(byteStream.available());
				dataStream = new DataInputStream(byteStream);
				blockpos = 0;
				break;
			case 1:
				dataStream = overidestream;
				break;
		}

		int l = 0;
		while (l++ < len) {
			readBlockIfNecessary();
			type = ReadBlockByte();
			text = ReadBlockUTF();
			switch (type) {
				case 0: // boolean
					mapProperty.put(text, ReadBlockBoolean());
					break;
				case 1: // int
					mapProperty.put(text, ReadBlockInt());
					break;
				case 2: // long
					mapProperty.put(text, ReadBlockLong());
					break;
				case 3: // double
					mapProperty.put(text, ReadBlockDouble());
					break;
				case 4: // string
					mapProperty.put(text, ReadBlockUTF());
					break;
				case 5: // byte
					mapProperty.put(text, ReadBlockByte());
					break;
				case 6: // boolean vector
					int i = ReadBlockInt();
					boolean[] bv = new boolean[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == bv.length) {
							bv = Arrays.copyOf(bv, nextCapacity(bv.length, i));
						}
						bv[ii] = ReadBlockBoolean();
					}
					mapProperty.put(text, bv);
					break;
				case 7: // int vector
					i = ReadBlockInt();
					int[] iv = new int[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == iv.length) {
							iv = Arrays.copyOf(iv, nextCapacity(iv.length, i));
						}
						iv[ii] = ReadBlockInt();
					}
					mapProperty.put(text, iv);
					break;
				case 8: // long vector
					i = ReadBlockInt();
					long[] lv = new long[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == lv.length) {
							lv = Arrays.copyOf(lv, nextCapacity(lv.length, i));
						}
						lv[ii] = ReadBlockLong();
					}
					mapProperty.put(text, lv);
					break;
				case 9: // double vector
					i = ReadBlockInt();
					double[] dv = new double[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == dv.length) {
							dv = Arrays.copyOf(dv, nextCapacity(dv.length, i));
						}
						dv[ii] = ReadBlockDouble();
					}
					mapProperty.put(text, dv);
					break;
				// Boolean and double matrices store a row count and one column count shared by all
				// rows.
				case 13: // boolean matrix
					int j = ReadBlockInt();
					int k = ReadBlockInt();
					boolean[][] bm = new boolean[initialCapacity(j)][];
					for (int ii = 0; ii < j; ii++) {
						if (ii == bm.length) {
							bm = Arrays.copyOf(bm, nextCapacity(bm.length, j));
						}
						boolean[] brow = new boolean[initialCapacity(k)];
						for (int ik = 0; ik < k; ik++) {
							if (ik == brow.length) {
								brow = Arrays.copyOf(brow, nextCapacity(brow.length, k));
							}
							brow[ik] = ReadBlockBoolean();
						}
						bm[ii] = brow;
					}
					mapProperty.put(text, bm);
					break;
				case 14: // double matrix
					j = ReadBlockInt();
					k = ReadBlockInt();
					double[][] dm = new double[initialCapacity(j)][];
					for (int ii = 0; ii < j; ii++) {
						if (ii == dm.length) {
							dm = Arrays.copyOf(dm, nextCapacity(dm.length, j));
						}
						double[] drow = new double[initialCapacity(k)];
						for (int ik = 0; ik < k; ik++) {
							if (ik == drow.length) {
								drow = Arrays.copyOf(drow, nextCapacity(drow.length, k));
							}
							drow[ik] = ReadBlockDouble();
						}
						dm[ii] = drow;
					}
					mapProperty.put(text, dm);
					break;
				// A count followed by that many UTF key and value pairs.
				case 15: // properties
					i = ReadBlockInt();
					Properties pr = new Properties();
					for (int ii = 0; ii < i; ii++) {
						pr.put(ReadBlockUTF(), ReadBlockUTF());
					}
					mapProperty.put(text, pr);
					break;
				case 16: // string vector
					i = ReadBlockInt();
					String[] vs = new String[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == vs.length) {
							vs = Arrays.copyOf(vs, nextCapacity(vs.length, i));
						}
						vs[ii] = ReadBlockUTF();
					}
					mapProperty.put(text, vs);
					break;
				// Each row of this matrix carries its own length, so rows may differ in size.
				case 17: // jagged int matrix
					i = ReadBlockInt();
					int[][] im = new int[initialCapacity(i)][];
					for (int ik = 0; ik < i; ik++) {
						if (ik == im.length) {
							im = Arrays.copyOf(im, nextCapacity(im.length, i));
						}
						k = ReadBlockInt();
						int[] irow = new int[initialCapacity(k)];
						for (int ix = 0; ix < k; ix++) {
							if (ix == irow.length) {
								irow = Arrays.copyOf(irow, nextCapacity(irow.length, k));
							}
							irow[ix] = ReadBlockInt();
						}
						im[ik] = irow;
					}
					mapProperty.put(text, im);
					break;
				case 18: // float vector
					i = ReadBlockInt();
					float[] fv = new float[initialCapacity(i)];
					for (int ii = 0; ii < i; ii++) {
						if (ii == fv.length) {
							fv = Arrays.copyOf(fv, nextCapacity(fv.length, i));
						}
						fv[ii] = ReadBlockFloat();
					}
					mapProperty.put(text, fv);
					break;
				case 12: // float
					mapProperty.put(text, ReadBlockFloat());
					break;
				case -1: // end marker
					len = 0;
					break;
				default:
					throw new MapException("File contains error, cannot read");
			}
		}

		if (accesstype == 0) {
			dataStream.close();
		}
		dataStream = null;

		// Kept so cleanUpChild can release it.
		mapPropList.add(mapProperty);

		return mapProperty;
	}
}
