/*
 * Gives byte-level read and write access to cell text stored in one or more files, while
 * subclasses supply each cell's byte offset and length and each file's row or column count. Merge
 * type 1 joins the files' rows into one table, type 2 joins their columns, and type 4 keeps each
 * file as its own layer. setCurrentChannel maps a table cell to a file and a local cell, using
 * start and end indices that updateFinished builds. Reads go through an 8192-byte window per file,
 * and text values also go through a per-file cache keyed by byte offset. A write shifts the file's
 * tail, stores the new length, writes the bytes, and then resets the window and the cache. init
 * sets up the per-file state, and cell access uses the shared fields cRow, cCol, curchannel and
 * sarray under the instance lock.
 */
package se.telsatia.map.dataimport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.performace.IndexCache;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.components.paint.AbstractPaint;

public abstract class AbstractFileDataSource extends AbstractDataSource {
	/**
	 * Size of each file's read window, and also the block size used when shifting a file's tail in
	 * shuffle.
	 */
	protected static final int buff_size = 8192;

	protected static ImageIcon datasourceIcon = AbstractPaint.createIcon(12);
	/**
	 * files, channels, buf, bufstart, bufend and valueCache are parallel per-file arrays that init
	 * allocates together with the same length.
	 */
	protected File files[];
	protected RandomAccessFile channels[];
	protected byte buf[][];

	/**
	 * setCurrentChannel maps cells across files only for values 1 and 2, and 4 makes each file a
	 * layer.
	 */
	protected byte mergeType = 0;
	/**
	 * Byte range [bufstart, bufend) of each file currently held in buf; setting both to 0 makes
	 * the next readByte refill from disk.
	 */
	protected long bufstart[];
	protected long bufend[];
	/**
	 * Index of the file being read or written; it persists between calls and is the starting point
	 * of the search in setCurrentChannel.
	 */
	protected int curchannel;
	/**
	 * Cell coordinates local to curchannel, set by setCurrentChannel and then passed to getLength,
	 * getIndex and setLength.
	 */
	private int cCol, cRow;
	/**
	 * Scratch space for one cell's bytes; text longer than this array is cut off.
	 */
	protected byte sarray[] = new byte[16383];
	protected short sindex;

	protected boolean includeFileNames = false;

	/**
	 * First and last merged row (type 1) or column (type 2) owned by each file, built in
	 * updateFinished and saved under si and ei.
	 */
	private int startIndex[];
	private int endIndex[];

	public AbstractFileDataSource(File files[], byte mergeType) throws IOException {
		this(files, mergeType, false);
	}

	public AbstractFileDataSource(File files[], byte mergeType, boolean includeFileNames) throws IOException {
		super(mergeType);
		set(files, mergeType, includeFileNames);
	}

	/**
	 * Restores a source saved by SavePropertyLocal from the same keys fnr, file i, si, ei and ifn,
	 * then reopens the files; a missing file i entry leaves that slot null.
	 */
	public AbstractFileDataSource(RandomInputStream in, MapProperty prop) throws IOException {
		super(in, prop);
		// The parent constructor loads the merge type into its own field, which this class's field hides.
		mergeType = super.mergeType;

		if (prop.hasProperty("fnr")) {
			int fnr = prop.getLVInt();
			files = new File[fnr];
			for (int i = 0; i < fnr; i++) {
				if (prop.hasProperty("file" + i)) {
					files[i] = new File(prop.getLVStringUTF());
				}
			}
		}

		if (prop.hasProperty("si")) {
			startIndex = prop.getLVIntArray();
		}
		if (prop.hasProperty("ei")) {
			endIndex = prop.getLVIntArray();
		}

		includeFileNames = prop.getPropertyBoolean("ifn");
		init();
	}

	@Override
	public void closeConnections() {
		closeChannels();
		sarray = null;
		buf = null;
	}

	/**
	 * Merged columns this file adds under merge type 2; with 0, updateFinished gives the file an
	 * empty range.
	 */
	public int getColumnsForChannel(int nr) {
		return 0;
	}

	@Override
	public final FastDecimal getDoubleAt_Transpose(int nr, int col, FastDecimal prCase) {
		if (refreshing || !isloaded) {
			return prCase.error();
		}

		synchronized (this) {
			try {
				// true here means the cell is the added file-name column or row, which holds no
				// number.
				boolean inrange = setCurrentChannel(nr, col);
				// Is out of range we return NaN

				if (inrange) {
					return prCase.error();
				}

				int len = getLength(cRow, cCol);
				if (len > 0) {
					long s = getIndex(cRow, cCol);
					long en = s + len;
					// Bytes are copied one at a time through readByte, stopping at the cell's end
					// or when sarray is full.
					sindex = 0;
					for (long i = s; i < en && sindex < sarray.length; i++) {
						sarray[sindex++] = readByte(i);
					}
					prCase.parseString(sarray, sindex);
				} else {
					return prCase.error();
				}
			} catch (IOException e) {
				return prCase.error();
			}
		}
		return prCase;
	}

	@Override
	public String getInformation() {
		// Builds an HTML table with one row per file, such as "File 1: name".
		StringBuilder inf = new StringBuilder("<HTML><BODY>");
		inf.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		for (int i = 0; i < files.length; i++) {
			inf.append("<tr><td>");
			inf.append("File ");
			inf.append(i + 1);
			inf.append(":&nbsp;</td><td>");
			inf.append(files[i].getName());
			inf.append("</td></tr>");
		}
		return inf.toString();
	}

	@Override
	public int getLayerCount() {
		// merge type 4: every file is its own layer
		if (mergeType == 4)
			return files.length;
		return super.getLayerCount();
	}

	@Override
	public String getLayerName(int layerNr) {
		// Layer numbers index the files directly, matching the layer count of merge type 4.
		return files[layerNr].getName();
	}

	@Override
	public File getRootFolder() {
		if (files != null && files.length > 0) {
			return files[0].getParentFile();
		}
		return null;
	}

	/**
	 * Merged rows this file adds under merge type 1; with 0, updateFinished gives the file an
	 * empty range.
	 */
	public int getRowsForChannel(int nr) {
		return 0;
	}

	@Override
	public final Object getValueAt_Transpose(int nr, int col) {
		if (refreshing || !isloaded) {
			return "1.0";
		}

		synchronized (this) {
			try {
				// Test if this data Is in range
				boolean inrange = setCurrentChannel(nr, col);
				// Is out of range we return the file name
				if (inrange) {
					return files[curchannel].getName();
				}

				int len = getLength(cRow, cCol);
				if (len <= 0)
					return "MV";

				long s = getIndex(cRow, cCol);
				// The cache key is the cell's starting byte offset within the current file, so any
				// write has to flush that file's cache.
				Object cached = valueCache[curchannel].get(s);

				if (cached == null) {
					long en = s + len;
					sindex = 0;
					for (long i = s; i < en && sindex < sarray.length; i++) {
						sarray[sindex++] = readByte(i);
					}
					cached = new String(sarray, 0, sindex);
					valueCache[curchannel].put(s, cached);
				}
				return cached;
			} catch (IOException e) {
			}
		}
		return "1.0";
	}

	@Override
	public abstract void refreshDataSourceLocal(ProgressManager pm) throws IOException;

	@Override
	public void SavePropertyLocal(RandomOutputStream sp) throws IOException {
		// Paths are stored as absolute paths, and the key order here matches the order the stream
		// constructor reads them in.
		super.SavePropertyLocal(sp);
		sp.writePropertyInt("fnr", files.length);
		for (int i = 0; i < files.length; i++) {
			sp.writePropertyStringUTF("file" + i, files[i].getAbsolutePath());
		}
		sp.writePropertyIntArray("si", startIndex);
		sp.writePropertyIntArray("ei", endIndex);
		sp.writePropertyBoolean("ifn", includeFileNames);
	}

	/**
	 * Replaces the files and merge settings and reopens every file; startIndex and endIndex are
	 * rebuilt only when updateFinished runs.
	 */
	public void set(File _files[], byte _mergeType, boolean _includeFileNames) throws IOException {
		files = _files;
		mergeType = _mergeType;
		includeFileNames = _includeFileNames;
		init();
	}

	@Override
	public void setCurrentLayer(int no) {
		synchronized (this) {
			curchannel = no;
		}
	}

	@Override
	public final void setValueAt_Transpose(Object value, int nr, int col) {
		if (refreshing || !isloaded)
			return;

		synchronized (this) {
			try {

				// Test if this data Is in range
				if (!setCurrentChannel(nr, col)) {

					int oLen = getLength(cRow, cCol);

					long st = getIndex(cRow, cCol);
					// getBytes uses the platform default charset, so the stored length counts
					// encoded bytes, not characters.
					byte nba[] = value.toString().getBytes();
					int nLen = nba.length;
					// When the new text is longer or shorter than the old, the rest of the file is
					// shifted by the difference and then the stored length is updated, before the new
					// bytes are written; for example, replacing 3 bytes with 5 moves everything
					// after the cell 2 bytes later. A failed shift leaves the stored length as it was.
					if (nLen != oLen) {
						shuffle((int) st, nLen - oLen);
						setLength(cRow, cCol, nLen);
					}
					writeBytes((int) st, nba);
					// The offset of every later cell in this file may have moved, so the whole
					// file's cache is dropped.
					valueCache[curchannel].flushCache();
				}
			} catch (IOException e) {
			}
		}

	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		closeConnections();
	}

	protected abstract long getIndex(int cRow, int cCol);

	protected abstract int getLength(int cRow, int cCol);

	/**
	 * Returns true only when includeFileNames is on and the cell is the leading file-name column
	 * (merge 1) or row (merge 2). With one file or merge 4, the coordinates pass through and
	 * curchannel is left unchanged. For example, with merge 1, startIndex {0,10}, endIndex {9,14}
	 * and curchannel 0, row 12 walks curchannel to 1 and gives local row 2.
	 */
	protected boolean setCurrentChannel(int nr, int col) {
		cRow = nr;
		cCol = col;
		if (channels.length > 1 && mergeType != 4) {
			boolean inrange = false;

			// when include file names we need to loose one column
			if (includeFileNames) {
				if (mergeType == 1) {
					cCol--;
					if (cCol < 0) {
						cCol = 0;
						inrange = true;
					}
				}
				if (mergeType == 2) {
					cRow--;
					if (cRow < 0) {
						cRow = 0;
						inrange = true;
					}
				}
			}

			int beforeChannel = curchannel;

			if (mergeType == 1) {
				if (cRow < startIndex[curchannel]) {
					while (cRow < startIndex[curchannel]) {
						curchannel--;
					}
				} else if (cRow > endIndex[curchannel]) {
					while (cRow > endIndex[curchannel]) {
						curchannel++;
					}
				}
				cRow = cRow - startIndex[curchannel];
			} else if (mergeType == 2) {
				if (cCol < startIndex[curchannel]) {
					while (cCol < startIndex[curchannel]) {
						curchannel--;
					}
				} else if (cCol > endIndex[curchannel]) {
					while (cCol > endIndex[curchannel]) {
						curchannel++;
					}
				}
				cCol = cCol - startIndex[curchannel];
			}
			// Moving to another file resets that file's window, so its first readByte refills it
			// from disk.
			if (beforeChannel != curchannel) {
				bufstart[curchannel] = 0;
				bufend[curchannel] = 0;
			}
			return inrange;
		}
		return false;
	}

	protected abstract void setLength(int cRow, int cCol, int nLen);

	@Override
	protected void updateFinished() {

		resetBufIndex();

		int nr = 0;
		startIndex = new int[channels.length];
		endIndex = new int[channels.length];
		for (int i = 0; i < channels.length; i++) {
			startIndex[i] = nr;
			switch (mergeType) {
			case 1:
				nr += getRowsForChannel(i);
				break;
			case 2:
				nr += getColumnsForChannel(i);
				break;
			}
			endIndex[i] = nr - 1;
		}
	}

	/**
	 * If a close throws, the error is shown and channels is not set to null.
	 */
	private void closeChannels() {
		if (channels != null) {
			try {
				for (RandomAccessFile channel2 : channels) {
					if (channel2 != null) {
						channel2.close();
					}
				}
				channels = null;
			} catch (IOException e) {
				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
			}
		}
	}

	/**
	 * Runs from both constructors through set or directly, and closes any open files first.
	 */
	private void init() throws IOException {
		if (channels != null) {
			closeChannels();
		}
		if (files != null) {
			channels = new RandomAccessFile[files.length];

			for (int i = 0; i < files.length; i++) {
				try {
					// RandomAccessFile throws FileNotFoundException when the file cannot be opened
					// for writing, so such a file falls back to read-only.
					channels[i] = new RandomAccessFile(files[i], "rw");
				} catch (FileNotFoundException e) {
					channels[i] = new RandomAccessFile(files[i], "r");
				}
			}
			buf = new byte[channels.length][buff_size];
			bufstart = new long[channels.length];
			bufend = new long[channels.length];
			valueCache = new IndexCache[channels.length];
			for (int i = 0; i < valueCache.length; i++) {
				valueCache[i] = new IndexCache(25);
			}
		}
	}

	/**
	 * On a miss, the window is refilled starting at s itself, so reading forward through a cell
	 * costs one disk read per 8192 bytes.
	 */
	private final synchronized byte readByte(long s) throws IOException {

		if (s < bufstart[curchannel] || s >= bufend[curchannel]) {

			bufstart[curchannel] = s;
			channels[curchannel].seek(bufstart[curchannel]);
			// bufend records how many bytes the read actually returned, which can be fewer than
			// buff_size near the end of the file.
			bufend[curchannel] = bufstart[curchannel] + channels[curchannel].read(buf[curchannel]);

		}
		try {
			return buf[curchannel][(int) (s - bufstart[curchannel])];
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
			return 0; // something is wrong and we should not get here
		}

	}

	private void resetBufIndex() {
		for (int i = 0; i < channels.length; i++) {
			bufstart[i] = 0;
			bufend[i] = 0;
		}
		curchannel = 0;
	}

	/**
	 * Moves every byte from st to the end of the current file by nl. For example, with len 1000,
	 * st 100 and nl -2, one block copies 898 bytes from 102 to 100 and the file is cut to 998
	 * bytes.
	 */
	private final synchronized void shuffle(int st, int nl) throws IOException {
		int len = (int) channels[curchannel].length();
		int toRead = buff_size;
		if (nl < 0) {

			for (int pos = st; toRead > 0;) {
				if (pos + toRead >= len) {
					toRead = len - pos;
				}
				// True only on the first block, because the first -nl bytes after st are the text
				// being removed, so reading starts past them.
				if (pos + nl < st) {
					pos -= nl;
					toRead += nl;
				}
				writeBuffert(toRead, pos, nl);
				pos += toRead;
			}
			channels[curchannel].setLength(len + nl);
		} else {
			// Growth copies blocks from the end backwards so no unread bytes are overwritten. For
			// example, with len 1000, st 100 and nl 2, 900 bytes move from 100 to 102, and writing
			// past the end extends the file.
			for (int pos = len; toRead > 0;) {
				pos -= toRead;
				if (pos < st) {
					toRead -= st - pos;
					pos = st;
				}
				writeBuffert(toRead, pos, nl);
			}
		}

		// Cached bytes no longer match the file contents after the shift, so the window is
		// emptied.
		bufstart[curchannel] = 0;
		bufend[curchannel] = 0;

	}

	/**
	 * Copies toRead bytes from pos to pos + offSet through this file's buffer; if the target would
	 * start before byte 0, the first -offSet bytes are dropped and the rest are written from 0.
	 */
	private void writeBuffert(int toRead, int pos, int offSet) throws IOException {
		if (toRead > 0) {
			channels[curchannel].seek(pos);
			channels[curchannel].read(buf[curchannel], 0, toRead);
			if (pos + offSet < 0) {
				channels[curchannel].seek(0);
				channels[curchannel].write(buf[curchannel], -offSet, toRead + offSet);
			} else {
				channels[curchannel].seek(pos + offSet);
				channels[curchannel].write(buf[curchannel], 0, toRead);
			}
		}
	}

	/**
	 * Overwrites in place without changing the file length, then empties the window so later reads
	 * see the new bytes.
	 */
	private final synchronized void writeBytes(int pos, byte data[]) throws IOException {
		channels[curchannel].seek(pos);
		channels[curchannel].write(data);
		bufstart[curchannel] = 0;
		bufend[curchannel] = 0;
	}

}
