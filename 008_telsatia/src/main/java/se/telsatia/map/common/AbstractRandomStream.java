/*
 * Base for reading and writing MAP files, either through a RandomAccessFile (random mode) or in
 * stream mode, where the positioning methods do nothing. The mode is fixed by the constructor
 * used, and getFilePointer, length, seek and skip switch on it. A 10-row table of [start, end]
 * pairs is indexed by the property constants. Its start column also holds single values such as
 * the root id, database id, save version and compression flag. A second set of constants tags
 * value types.
 */
package se.telsatia.map.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.progress.ProgressManager;

public abstract class AbstractRandomStream extends CleanUpClass implements Serializable{

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of file; an existing destination
	 * file is overwritten.
	 */
	public static void CopyFile(File sourceFile,File destFile) throws IOException{
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Values of accesstype; isRandom and the position methods compare against RANDOM.
	 */
	public static final byte RANDOM = 0;
	public static final byte STREAM = 1;
	/**
	 * Property keys, used as row indexes into indexTable; 6 is not assigned.
	 */
	public static final byte ROOT = 0;
	public static final byte DATATREE = 1;
	public static final byte DESCRIPTION = 2;
	public static final byte DATABASEID = 3;
	public static final byte SAVEVERSION = 4;
	public static final byte IMAGE = 5;
	public static final byte COMPRESSION = 7;
	public static final byte CLASSESSETTINGS = 8;
	public static final byte CML = 9;
	/**
	 * (byte)0xFF is -1 as a signed byte.
	 */
	public static final byte ENDPROPERTIES = (byte)0xFF;
	/**
	 * Value type tags; they reuse the same numbers as the property keys, so context decides which
	 * set a byte belongs to.
	 */
	public static final byte BOOLEAN = 0;
	public static final byte INT = 1;
	public static final byte LONG = 2;
	public static final byte DOUBLE = 3;
	public static final byte UTF = 4;
	public static final byte BYTE = 5;
	public static final byte BOOLEANARRAY = 6;
	public static final byte INTARRAY = 7;
	public static final byte LONGARRAY = 8;
	public static final byte DOUBLEARRAY = 9;
	public static final byte BYTEARRAY = 10;
	public static final byte BLOCK = 11;
	public static final byte FLOAT = 12;
	public static final byte BOOLEANARRAY2D = 13;
	public static final byte DOUBLEARRAY2D = 14;
	public static final byte PROPERTIES = 15;
	public static final byte UTFARRAY = 16;
	public static final byte INTARRAY2D = 17;
	public static final byte FLOATARRAY = 18;

	public abstract void close() throws IOException;

	protected final int BUFFSIZE = 4096;
	protected final int BUFFSIZE_HALF = BUFFSIZE / 2;

	protected final byte[] versionName = {'M', 'A', 'P'};

	protected byte accesstype;

	protected File file;

	/**
	 * Ten rows of {start, end}; getters such as getRootID and getDatabaseID read column 0 as a
	 * plain value rather than an offset.
	 */
	protected long[][] indexTable = new long[10][2];

	protected int MAPversion;

	protected ProgressManager pmanager;

	protected RandomAccessFile randomAccessFile;

	/**
	 * The access string goes straight to RandomAccessFile (for example "r" or "rw"), so the file
	 * is opened here and a failure surfaces as IOException.
	 */
	public AbstractRandomStream(File file, String access,
			ProgressManager pmanager) throws IOException {
		super("AbstractRandomStream");
		randomAccessFile = new RandomAccessFile(file, access);
		this.file = file;
		this.pmanager = pmanager;
		accesstype = RANDOM;
	}

	/**
	 * Stream mode: randomAccessFile and file stay null, which is why each position method checks
	 * accesstype before touching it.
	 */
	public AbstractRandomStream(ProgressManager pmanager) throws IOException {
		super("AbstractRandomStream");
		this.pmanager = pmanager;

		accesstype = STREAM;
	}

	public AbstractRandomStream(String fileName, String access,
			ProgressManager pmanager) throws IOException {
		this(new File(fileName), access, pmanager);
	}

	/**
	 * In stream mode getFilePointer and length both return 0, so 0 >= 0 makes eof true.
	 */
	public final boolean eof() throws IOException {
		return getFilePointer() >= length();
	}

	/**
	 * The long stored in the table is narrowed to int by the cast.
	 */
	public int getDatabaseID() {
		return (int) indexTable[DATABASEID][0];
	}

	public long getEndIndex(byte indexTableIndex) {
		return indexTable[indexTableIndex][1];
	}

	public File getFile() {
		return file;
	}

	public final long getFilePointer() throws IOException {
		long pointer = 0;
		switch (accesstype) {
		case RANDOM:
			pointer = randomAccessFile.getFilePointer();
			break;
		default:
			break;
		}
		return pointer;

	}

	public int getMAPversion() {
		return MAPversion;
	}

	public ProgressManager getProgressManager() {
		return pmanager;
	}

	public int getRootID() {
		return (int) indexTable[ROOT][0];
	}

	public long getSaveVersion() {
		return indexTable[SAVEVERSION][0];
	}

	public long getStartIndex(byte indexTableIndex) {
		return indexTable[indexTableIndex][0];
	}
	public void goToIndex(byte indexTableIndex) throws IOException{
		seek(indexTable[indexTableIndex][0]);
	}
	/**
	 * Only a positive id counts; the default 0 or a negative value means not a database.
	 */
	protected boolean isDatabase() {
		return getDatabaseID() > 0;
	}

	public boolean isRandom() {
		return accesstype == RANDOM;
	}

	public final long length() throws IOException {
		long length = 0;
		switch (accesstype) {
		case RANDOM:
			length = randomAccessFile.length();
			break;
		default:
			break;
		}
		return length;
	}

	public void seek(long pos) throws IOException {
		switch (accesstype) {
		case RANDOM:
			randomAccessFile.seek(pos);
			break;
		default:
			break;
		}

	}

	public void setDatabaseID(int dbID) {
		indexTable[DATABASEID][0] = dbID;
	}

	public void setProgressManager(ProgressManager pmanager) {
		this.pmanager = pmanager;
	}

	public void setRootID(int rootID) {
		indexTable[ROOT][0] = rootID;
	}

	public int sizeof(boolean v) {
		return 1;
	}

	public int sizeof(byte v) {
		return 1;
	}

	public int sizeof(char v) {
		return 2;
	}

	public int sizeof(double v) {
		return 8;
	}

	public int sizeof(float c) {
		return 4;
	}

	public int sizeof(int v) {
		return 4;
	}

	public int sizeof(long v) {
		return 8;
	}
	/**
	 * Only BOOLEAN has a case, giving 1; every other tag leaves the result at -1.
	 */
	public int SizeOf(byte type) {
		int sizeof = -1;
		switch (type) {
		case BOOLEAN:
			sizeof = 1;
		}
		return sizeof;
	}

	public int sizeof(short v) {
		return 2;
	}

	/**
	 * RandomAccessFile.skipBytes may skip fewer bytes than asked, for example near end of file;
	 * the count it returns is dropped.
	 */
	public void skip(int v) throws IOException {
		switch (accesstype) {
		case RANDOM:
			randomAccessFile.skipBytes(v);
			break;
		default:
			break;
		}

	}

	/**
	 * Any nonzero value means compression is on; the setter below stores 1 or 0.
	 */
	public boolean useCompression() {
		return indexTable[COMPRESSION][0] != 0;
	}
		public void useCompression(boolean b){
			indexTable[COMPRESSION][0] = b ? 1 : 0;
	}
}
