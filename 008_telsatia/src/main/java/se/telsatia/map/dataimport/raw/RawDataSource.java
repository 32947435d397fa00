/*
 * Indexes delimited text files so each cell can be found by byte offset and length without holding
 * the text in memory. analyzeDelimiterInternal scans every channel to count lines and, for each
 * candidate delimiter, the widest line in fields, and it picks a delimiter. indexDataSource then
 * rescans each channel with the chosen delimiter and records a base offset per row plus each
 * cell's offset within its row and its length. getIndex and getLength read those tables for the
 * channel selected by the shared curchannel field, and setLength keeps them consistent after a
 * cell is resized. SavePropertyLocal and the stream constructor carry the delimiter settings and
 * row bases; SaveDataLocal and LoadDataLocal carry the cell tables in matching order.
 */
package se.telsatia.map.dataimport.raw;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.swing.JOptionPane;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractFileDataSource;
import se.telsatia.map.main.IniManager;

public class RawDataSource extends AbstractFileDataSource implements TextImportModel
{
	/**
	 * Index into DELIMITERS of the chosen delimiter; -1 means none chosen yet, and only then does
	 * delimiter analysis store its own pick here.
	 */
	private byte delimiterIndex = -1;
	private byte delimiter;
	/**
	 * Per channel, a row-major cell table (row * column count + column) holding each cell's start
	 * relative to its row's base in rowSizes.
	 */
	private int[][] indexMatrix;
	/**
	 * Per channel, cr + 1 row bases: entry 0 stays 0 and entry n is the file position of the line
	 * break that ended row n - 1.
	 */
	private long[][] rowSizes;
	/**
	 * Per channel, the byte length of each cell, in the same order as indexMatrix.
	 */
	private short[][] indexLength;
	/**
	 * Per channel and per DELIMITERS index, the largest number of fields any line has when split
	 * on that delimiter.
	 */
	private int[][] columnsdelimiters;
	private int[] channelrows;
	/**
	 * Column count per channel under the chosen delimiter, after any preview cap.
	 */
	private int[] channelcolumns;
	/**
	 * When true, a delimiter that directly follows itself is skipped, so a run of delimiters
	 * counts as one.
	 */
	private boolean tcad;
	/**
	 * True at the start of a scan and after a line break, so further CR or LF bytes are skipped;
	 * each scan sets it before use.
	 */
	private boolean lnline = false;

	/**
	 * initChannelData sizes its tables by channels.length, so it runs after the superclass
	 * constructor.
	 */
	public RawDataSource(File[] files, byte mergeType, boolean includeFileNames) throws IOException
	{
		super(files, mergeType, includeFileNames);
		initChannelData();
	}

	/**
	 * Only rowSizes is allocated here; the other per-channel tables are created when LoadDataLocal
	 * calls initChannelData. Property names must match those written by SavePropertyLocal.
	 */
	public RawDataSource(RandomInputStream ris, MapProperty map) throws IOException
	{
		super(ris, map);
		if (map.hasProperty("delindx"))
			delimiterIndex = map.getLVByte();
		if (map.hasProperty("del"))
			delimiter = map.getLVByte();
		if (map.hasProperty("tcad"))
			tcad = map.getLVBoolean();
		rowSizes = new long[channels.length][];
		for (int i = 0; i < rowSizes.length; i++)
			if (map.hasProperty("rs" + i))
				rowSizes[i] = map.getLVLongArray();
	}

	/**
	 * Scans every row; a read failure yields 0, the index of tab.
	 */
	public byte analyzeDelimiter(boolean treatConsecutiveAsOne)
	{
		try {
			return analyzeDelimiterInternal(treatConsecutiveAsOne, Integer.MAX_VALUE);
		} catch (IOException e) {
			return 0;
		}
	}

	public byte analyzeDelimiter(boolean treatConsecutiveAsOne, int maxRows)
	{
		try {
			return analyzeDelimiterInternal(treatConsecutiveAsOne, maxRows);
		} catch (IOException e) {
			return 0;
		}
	}

	public int getColumnsForChannel(int ln)
	{
		return channelcolumns[ln];
	}

	public byte getDelimiterIndex()
	{
		return delimiterIndex;
	}

	public String getName()
	{
		return "Raw";
	}

	public int getRowsForChannel(int ln)
	{
		return channelrows[ln];
	}

	public byte getTreeType()
	{
		return 0;
	}

	/**
	 * Expects delimiter and delimiterIndex to be set, as the four-argument overload does.
	 */
	public void indexDataSource(ProgressManager pm, boolean detectErrors)
	{
		try {
			// fails when no delimiter statistics exist yet
			Integer.toString(columnsdelimiters[0][0]);
		} catch (Exception ex) {
			analyzeDelimiter(true);
		}
		try {
			int break2 = 0;
			// Recounts rows and columns with the current tcad setting, which the fallback analysis
			// above may not have used.
			analyzeDelimiter(tcad);
			// analyzeDelimiterInternal leaves curchannel at channels.length, so the cursor is
			// reset before the channel loop.
			curchannel = 0;
			while (curchannel < channels.length) {
				int cc = columnsdelimiters[curchannel][delimiterIndex];
				int cr = channelrows[curchannel];
				// Preview mode caps a channel at 15 rows and 15 columns and caps the merged total.
				// Example: with mergeType 1 and rows already 10, a channel of 8 rows gets 5; with
				// rows at 15 it gets 0, which ends the loop below.
				if (detectErrors) {
					cr = cr > 15 ? 15 : cr;
					cc = cc > 15 ? 15 : cc;
					if (curchannel > 0) {
						switch (mergeType) {
						case 1:
							cr = cr + rows > 15 ? 15 - rows : cr;
							break;
						case 2:
							cc = cc + columns > 15 ? 15 - columns : cc;
							break;
						default:
							break;
						}
					}
				}
	
				// A channel with no rows or no columns ends indexing; on the first channel the
				// table is left empty.
				if (cr <= 0 || cc <= 0)
				{
					  if(curchannel == 0)
					  {
						  rows = 0;
						  columns = 0;
					  }
					break;
				}
	
				channelcolumns[curchannel] = cc;
	
				// mergeType 1 adds each later channel as rows and mergeType 2 as columns, so the
				// other dimension comes from the first channel. File names add one column for type
				// 1 or one row for type 2.
				if (curchannel == 0) {
					rows = cr;
					columns = cc;
					if (includeFileNames)
						switch (mergeType) {
						case 1:
							columns++;
							break;
						case 2:
							rows++;
							break;
						default:
						}
				} else {
					switch (mergeType) {
					case 1:
						rows += cr;
						break;
					case 2:
						columns += cc;
						break;
					default:
					}
				}
	
				int ab = cr * cc;
	
				rowSizes[curchannel] = new long[cr + 1];
				indexMatrix[curchannel] = new int[ab];
				indexLength[curchannel] = new short[ab];
	
				byte lastbyte = 0;
				int tx = 0;
				int ty = 0;
				int cl = 0;
				int extrabyte = 0;
	
				// Absolute file position of the current byte across all buffer reads.
				long i = 0;
	
				RandomAccessFile curFileInputStream = channels[curchannel];
				curFileInputStream.seek(0);
	
				long lc = curFileInputStream.length() - 1;
				int read = 0;
	
				lnline = true;
				if (pm != null)
					pm.setMaximumAndReset(cr);
				// break2 stops reading once a line past row cr has ended.
				while (read >= 0 && break2 == 0) {
					read = curFileInputStream.read(buf[curchannel]);
					for (int ii = 0; ii < read; ii++, i++) {
						byte tmpbyte = buf[curchannel][ii];
						if (lnline && (tmpbyte == '\n' || tmpbyte == '\r')) {
							// skip second/-n chars in a line ending...
						} else {
							lnline = false;
							// Only repeats of the chosen delimiter are dropped, so empty fields
							// disappear when tcad is set.
							if (tcad && tmpbyte == lastbyte && tmpbyte == delimiter)
								continue;
							// A last byte of the file that is no line break is counted into the
							// field length and treated as a line end, so a file without a trailing
							// newline still closes its final field; extrabyte -1 keeps the offset
							// aligned. A final line break ends the field as any other.
							if (i == lc && tmpbyte != '\n' && tmpbyte != '\r') {
								extrabyte = -1;
								cl++;
								tmpbyte = '\n';
							}
							if (tmpbyte == '\n' || tmpbyte == '\r')
								lnline = true;
	
							// Example for "ab\ncd\n": the second line break is at i = 5 with cl =
							// 2, so the cell starts at 3; less the base 2 in rowSizes[1], its
							// relative offset is 1.
							if (tmpbyte == delimiter || lnline) {
								// Fields past cc and rows past cr are scanned but not stored.
								if (tx < cc) {
									int index = ty * cc + tx;
									if (index < ab) {
										indexMatrix[curchannel][index] = (int) i - cl - extrabyte;
										indexMatrix[curchannel][index] -= rowSizes[curchannel][ty];
										indexLength[curchannel][index] = (short) cl;
									}
								}
								cl = 0;
								tx++;
								extrabyte = 0;
								if (lnline) {
									if (pm != null)
										pm.incStep();
									tx = 0;
									cl = 0;
									ty++;
									// Entry cr of rowSizes is still written, ending the last
									// stored row, before reading stops.
									if (ty > cr)
										break2 = 1;
									else
										rowSizes[curchannel][ty] = i;
								}
							}
							else
								cl++;
							lastbyte = tmpbyte;
						}
					}
				}
				curchannel++;
			}
		} catch (java.io.FileNotFoundException e) {
			// Dropping the cell tables makes getLength return 0 afterwards; the message is shown
			// over the main frame.
			if (pm != null)
				pm.Finish();
			indexMatrix = null;
			indexLength = null;
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(), e.getMessage(), "File not found",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
		} catch (java.io.IOException e) {
			if (pm != null)
				pm.Finish();
			indexMatrix = null;
			indexLength = null;
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(), e.getMessage(), "Cannot read file",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
		} catch (java.lang.OutOfMemoryError e) {
			if (pm != null)
				pm.Finish();
			indexMatrix = null;
			indexLength = null;
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(), e.getMessage(), "Out of memory",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
		}
		// Leaves the cursor on the first channel for getIndex and getLength.
		curchannel = 0;
	}

	/**
	 * delimiterIndex must be a valid DELIMITERS index, since it selects the delimiter byte.
	 */
	public void indexDataSource(ProgressManager pm, byte delimiterIndex, boolean tcad, boolean detectErrors)
	{
		this.delimiterIndex = delimiterIndex;
		this.tcad = tcad;
		this.delimiter = (byte) DELIMITERS[delimiterIndex];
		indexDataSource(pm, detectErrors);
		updateFinished();
	}

	/**
	 * Re-analyzes with the stored tcad and re-indexes without the preview cap.
	 */
	public void refreshDataSourceLocal(ProgressManager pm) throws IOException
	{
		analyzeDelimiter(tcad);
		indexDataSource(pm, false);
	}

	public void SavePropertyLocal(RandomOutputStream ris) throws IOException
	{
		super.SavePropertyLocal(ris);
		ris.writePropertyByte("delindx", delimiterIndex);
		ris.writePropertyByte("del", delimiter);
		ris.writePropertyBoolean("tcad", tcad);
		// Writes one array per channel under rs0, rs1 and so on, which the stream constructor
		// reads back.
		for (int i = 0; i < rowSizes.length; i++)
			ris.writePropertyLongArray("rs" + i, rowSizes[i]);
	}

	protected void cleanUpChild()
	{
		super.cleanUpChild();
		indexMatrix = null;
		indexLength = null;
	}

	protected void ClearDataLocal() throws IOException
	{
		super.ClearDataLocal();
		indexMatrix = null;
		indexLength = null;
		columnsdelimiters = null;
		channelrows = null;
		channelcolumns = null;
	}

	/**
	 * Absolute file position of a cell in channel curchannel: the row base plus the cell's
	 * relative offset.
	 */
	protected long getIndex(int row, int column)
	{
		return rowSizes[curchannel][row] + indexMatrix[curchannel][row * channelcolumns[curchannel] + column];
	}

	/**
	 * Returns 0 instead of throwing when the tables are missing or the cell lies outside them.
	 */
	protected int getLength(int row, int column)
	{
		if (channelcolumns != null && indexLength != null)
			if(curchannel < indexLength.length)
				if (indexLength[curchannel] != null)
					if(curchannel < channelcolumns.length)
						if (row * channelcolumns[curchannel] + column < indexLength[curchannel].length)
							return indexLength[curchannel][row * channelcolumns[curchannel] + column];
		return 0;
	}

	protected void LoadDataLocal(RandomInputStream ris) throws IOException
	{
		super.LoadDataLocal(ris);
		// The row starts are not in the data block; they were read with the properties.
		long[][] rs = rowSizes;
		initChannelData();
		rowSizes = rs;
		int len, len2, ac, k;
		// Reads per channel in SaveDataLocal's order: cell count, then offset and length pairs,
		// then per-delimiter column counts, then row count.
		for (ac = 0; ac < indexMatrix.length; ac++) {
			len = ris.ReadBlockInt();
			indexMatrix[ac] = new int[len];
			indexLength[ac] = new short[len];
			for (k = 0; k < len; k++)
			{
				indexMatrix[ac][k] = ris.ReadBlockInt();
				indexLength[ac][k] = ris.ReadBlockShort();
			}
			len2 = ris.ReadBlockInt();
			columnsdelimiters[ac] = new int[len2];
			for (int l = 0; l < len2; l++)
				columnsdelimiters[ac][l] = ris.ReadBlockInt();
			channelrows[ac] = ris.ReadBlockInt();
			// The column count is rebuilt from delimiterIndex, so the delindx property must
			// already have been read.
			channelcolumns[ac] = columnsdelimiters[ac][delimiterIndex];
		}
	}

	protected void SaveDataLocal(RandomOutputStream ris) throws IOException
	{
		super.SaveDataLocal(ris);
		int k;
		for (int i = 0; i < indexMatrix.length; i++) {
			ris.WriteBlockInt(indexMatrix[i].length);
			for (k = 0; k < indexMatrix[i].length; k++) {
				ris.WriteBlockInt(indexMatrix[i][k]);
				ris.WriteBlockShort(indexLength[i][k]);
			}
			ris.WriteBlockInt(columnsdelimiters[i].length);
			for (k = 0; k < columnsdelimiters[i].length; k++) {
				ris.WriteBlockInt(columnsdelimiters[i][k]);
			}
			ris.WriteBlockInt(channelrows[i]);
		}
	}

	/**
	 * Resizing a cell shifts every later cell of the channel by the difference; later rows are
	 * covered too, since their bases in rowSizes stay fixed. Example: with 3 columns, growing cell
	 * (0,1) from 2 to 5 bytes adds 3 to entries 2 onward.
	 */
	protected void setLength(int row, int col, int v)
	{
		int index = row * channelcolumns[curchannel] + col;
		// The old length is read before it is overwritten; a cell outside the table counts as
		// length 0.
		int diffLength = v - getLength(row, col);
		indexLength[curchannel][index] = (short) v;
		for (int k = index + 1; k < indexMatrix[curchannel].length; k++) {
			indexMatrix[curchannel][k] += diffLength;
		}
	}
	
	/**
	 * Leaves curchannel at channels.length. Because mi restarts for each channel, the result is
	 * the delimiter that first reached the highest count in the last channel that contains any
	 * delimiter.
	 */
	private byte analyzeDelimiterInternal(boolean treatConsecutiveAsOne, int maxRows) throws IOException
	{
		byte minlendel = 0;
		curchannel = 0;
		while (curchannel < channels.length) {
			byte lastbyte = -1;
			columnsdelimiters[curchannel] = new int[DELIMITERS.length];
			int[] c = new int[DELIMITERS.length];
			int mi = 0;
			int[] li = new int[DELIMITERS.length];
			int readLn = 0;
			lnline = true;
			int ac = 0;
			byte tmpbyte;
			RandomAccessFile curFileInputStream = channels[curchannel];
			curFileInputStream.seek(0);
			boolean noneCSV = false, notValid = false;

			// notValid ends the scan once maxRows lines have closed.
			while (readLn >= 0 && !notValid) {
				readLn = curFileInputStream.read(buf[curchannel]);
				for (int l = 0; l < readLn; l++) {
					tmpbyte = buf[curchannel][l];
					if (lnline && (tmpbyte == '\n' || tmpbyte == '\r')) {
						// skip further chars of a line ending
					} else {
						lnline = false;
						// Line breaks and other bytes reset lastbyte, so only delimiters can count
						// as repeats.
						if (!treatConsecutiveAsOne || tmpbyte != lastbyte) {

							switch (tmpbyte) {
							case ',':
								c[2]++;
								if (c[2] > mi) {
									minlendel = 2;
									mi = c[2];
								}
								li[2]++;
								lastbyte = tmpbyte;
								break;
							case '-':
								c[3]++;
								if (c[3] > mi) {
									minlendel = 3;
									mi = c[3];
								}
								li[3]++;
								lastbyte = tmpbyte;
								break;
							case ' ':
								c[1]++;
								if (c[1] > mi) {
									minlendel = 1;
									mi = c[1];
								}
								li[1]++;
								lastbyte = tmpbyte;
								break;
							case '\t':
								c[0]++;
								if (c[0] > mi) {
									minlendel = 0;
									mi = c[0];
								}
								li[0]++;
								lastbyte = tmpbyte;
								break;
							case ';':
								c[5]++;
								if (c[5] > mi) {
									minlendel = 5;
									mi = c[5];
								}
								li[5]++;
								lastbyte = tmpbyte;
								break;
							case ':':
								c[4]++;
								if (c[4] > mi) {
									minlendel = 4;
									mi = c[4];
								}
								li[4]++;
								lastbyte = tmpbyte;
								break;
							// At a line break each li holds a delimiter count, and adding one
							// gives the field count. Example: "a,b,,c" gives 4 fields for comma (3
							// when consecutive delimiters count as one) and 1 for the other
							// delimiters.
							case '\n':
							case '\r':
								ac++;
								noneCSV = false;
								for (int j = 0; j < 6; j++) {
									li[j]++;
									if (li[j] > columnsdelimiters[curchannel][j])
										columnsdelimiters[curchannel][j] = li[j];
									li[j] = 0;
								}
								lastbyte = -1;
								lnline = true;
								notValid = ac >= maxRows;
								break;
							default:
								noneCSV = true;
								lastbyte = -1;
							}
						}
					}
				}
			}
			// Closes the fields of a final line that has no line break.
			if (!lnline) {
				for (int j = 0; j < 6; j++) {
					li[j]++;
					if (li[j] > columnsdelimiters[curchannel][j])
						columnsdelimiters[curchannel][j] = li[j];
					li[j] = 0;
				}
			}
			// A final unterminated line with non-delimiter content still counts as a row.
			if (noneCSV)
				ac++;
			for (int i = 0; i < DELIMITERS.length; i++) {
				if (li[i] > columnsdelimiters[curchannel][i])
					columnsdelimiters[curchannel][i] = li[i];
				li[i] = 0;
			}
			channelrows[curchannel] = ac;
			curchannel++;
		}
		// A delimiter that was already chosen is kept; only an unset index takes the analysis
		// result.
		if (delimiterIndex < 0)
			delimiterIndex = minlendel;
		return minlendel;
	}

	/**
	 * Counts each run of CR and LF bytes as one row, plus one when the file does not end in a line
	 * break. "a\r\nb" gives 2 and an empty file gives 1.
	 */
	private void countChannelRows()
	{
		try {
			byte lastbyte;
			Arrays.fill(channelrows, 0);
			curchannel = 0;
			while (curchannel < channels.length) {
				int readLn = 0;
				RandomAccessFile curFileInputStream = channels[curchannel];
				curFileInputStream.seek(0);
				lastbyte = -1;
				while (readLn >= 0) {
					readLn = curFileInputStream.read(buf[curchannel]);
					for (int i = 0; i < readLn; i++) {
						byte curchar = buf[curchannel][i];
						if (isLineChar(curchar) && !isLineChar(lastbyte))
							channelrows[curchannel]++;
						lastbyte = curchar;
					}
				}
				if (!isLineChar(lastbyte))
					channelrows[curchannel]++;
				curchannel++;
			}
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	/**
	 * Replaces every per-channel table with new empty arrays sized to channels.length.
	 */
	private void initChannelData()
	{
		indexMatrix = new int[channels.length][];
		rowSizes = new long[channels.length][];
		indexLength = new short[channels.length][];
		columnsdelimiters = new int[channels.length][];
		channelrows = new int[channels.length];
		channelcolumns = new int[channels.length];
	}

	/**
	 * Checks if a char is \n or \r
	 */
	private boolean isLineChar(byte line)
	{
		return (line == '\n' || line == '\r');
	}

}
