/*
 * Writes a binary map file either into a random access file or straight into a supplied
 * DataOutputStream, switching on accesstype (0 targets randomAccessFile, 1 the wrapped stream). In
 * file mode each data or property block starts with a placeholder header; the payload is buffered
 * in memory (gzip-compressed for data blocks when useCompression() is true) and copied out in
 * chunks above 2048 bytes, and the header is patched with the real length when the block ends.
 * Callers must pair beginDataBlock with endDataBlock and beginProperty with endProperty, and write
 * payload only in between through the WriteBlock* and writeProperty* methods, because those use
 * dataStream, which is null outside a block. Each typed property is written as a type code byte,
 * the prefixed name and the value. writeHeader and writeIndexTable rewrite the fixed region at the
 * start of the file.
 */
package se.telsatia.map.common;

import java.awt.Dimension;
import java.awt.Point;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * Holds per-block state (buffer, begin offsets, property count) in fields, so only one data block
 * or property block can be open at a time.
 */
public final class RandomOutputStream extends AbstractRandomStream {

    /** Stream used to store the current block in memory */
    private RandomByteArrayOutputStream byteStream;

    /** Compressed gzip stream */
    private GZIPOutputStream gzip;

    /** Stream the current block is written to */
    private DataOutputStream dataStream;

    /** Used instead of the random access file when writing to an output stream */
    private DataOutputStream overidestream;

    /**
     * Only kept here so close() can close it together with this stream.
     */
    private RandomInputStream swapFile = null;

    /** If the position of nodes should be stored in file */
    private boolean storePosition = true;

    /** The prefix used for properties */
    private String prefix = "";

    /** Start positions of the property and data block currently written */
    private long beginproperty, begindata;

    /** The number of properties stored in the block */
    private int nrproperties;

    /** used to write the property header */
    private boolean writeproperty = false;

    /**
     * Stream mode: initRandom is not called, so no in-memory buffer exists, payload goes directly
     * to the given stream and no length headers are patched.
     */
    public RandomOutputStream(DataOutputStream stream, ProgressManager manager) throws IOException {
        super(manager);

        overidestream = stream;

    }

    public RandomOutputStream(File file, boolean append, ProgressManager manager) throws IOException {

        // Opens the file read-write. With append the pointer moves to the current file length, so
        // new blocks follow the existing content.
        super(file, "rw", manager);

        if (append) {

            this.seek(file.length());

        }

        initRandom();
    }

    /**
     * Same as the File constructor, but the append offset comes from the inherited file field.
     */
    public RandomOutputStream(String filename, boolean append, ProgressManager manager) throws IOException {
        super(filename, "rw", manager);

        if (append) {

            this.seek(file.length());

        }

        initRandom();

    }

    /**
     * Starts a data block. Should always be followed by a close data block procedure.
     * 
     * @return returns the start position in file of the data block.
     */
    public long beginDataBlock() throws IOException {
        // File-mode data block header is 13 bytes: an 8-byte length placeholder, a 1-byte
        // compression flag and a 4-byte marker. endDataBlock later overwrites only the length.
        begindata = this.getFilePointer();

        switch (accesstype) {
        case 0:

            // write dummy data
            this.writeLong(0);
            // The flag tells a reader whether the payload that follows must be gunzipped.
            this.writeByte((useCompression()) ? 1 : 0);
            this.writeInt(0xAAAAAA);

            // Discards bytes left from the previous block so they are not copied into this one.
            byteStream.reset();

            if (useCompression()) {

                // The gzip layer sits above byteStream, so the buffer and every chunk
                // flushBlockIfFull copies out hold compressed bytes.
                gzip = new GZIPOutputStream(byteStream, 2048);
                dataStream = new DataOutputStream(gzip);
            } else {
                dataStream = new DataOutputStream(byteStream);
            }
            break;
        case 1:

            // Stream mode writes no header; payload goes straight to the wrapped stream.
            dataStream = overidestream;
            break;
        default:

            break;
        }

        return begindata;
    }

    public void beginNodeProperty() throws IOException {
        beginProperty("node");
    }

    /**
     * In file mode the header is an 8-byte length, a 4-byte marker and a 4-byte property count,
     * then the name in modified UTF-8. For name "node" that is 16 + 2 + 4 = 22 bytes before the
     * payload.
     */
    public void beginProperty(String name) throws IOException {
        writeproperty = true;

        switch (accesstype) {
        case 0:

            // write dummy data
            beginproperty = this.getFilePointer();

            this.writeLong(0);
            this.writeInt(0xAAAAAA);
            this.writeInt(0);
            this.writeUTF(name);
            // begindata now marks the payload start after the name, so the patched length excludes
            // header and name. This replaces any value beginDataBlock stored there.
            begindata = this.getFilePointer();

            byteStream.reset();

            // Property payload is never compressed, whatever useCompression() returns.
            dataStream = new DataOutputStream(byteStream);

            break;
        case 1:

            // name of the property
            this.writeUTF(name);
            dataStream = overidestream;
            break;
        default:

            break;
        }

        // reset the number of properties
        nrproperties = 0;
    }

    @Override
    public void close() throws IOException {
        // Closes only the target of the current mode; in stream mode the caller's stream is closed
        // too.
        switch (accesstype) {
        case 0:
            randomAccessFile.close();
            break;
        case 1:

            overidestream.close();

            break;
        default:

            break;
        }

        // close the swap file
        if (swapFile != null) {
            swapFile.close();
        }

        // cleanUpChild below resets and drops the byte buffer.
        cleanUp();
    }

    /**
     * File mode only: writes out the buffered remainder, then patches the length placeholder that
     * beginDataBlock wrote.
     */
    public void endDataBlock() throws IOException {

        if (accesstype == 0) {
            // Pushes pending bytes down into byteStream before its array is copied.
            dataStream.flush();

            if (useCompression()) {

                // finish writes the gzip trailer into byteStream. Without it the copied bytes
                // would end in an incomplete gzip stream.
                gzip.finish();
                gzip.close();
            }

            // Chunks above 2048 bytes were already written by flushBlockIfFull; this writes only
            // what is left in the buffer.
            this.write(byteStream.getArray(), 0, byteStream.size());

            dataStream.close();

            long pos = this.getFilePointer();

            this.seek(begindata);

            // The length covers the 13-byte header plus the payload. Example: begindata 100 and
            // 500 payload bytes give pos 613 and a stored length of 513.
            this.writeLong(pos - begindata);

            // Returns to the end so the next block follows this one.
            this.seek(pos);
        }
        // After this, WriteBlock* calls fail until another block is begun.
        dataStream = null;

    }

    public void endProperty() throws IOException {

        // The flag makes a second endProperty, or one with no matching beginProperty, do nothing
        // beyond clearing the flag.
        if (writeproperty) {
            switch (accesstype) {
            case 0:
                dataStream.flush();
                this.write(byteStream.getArray(), 0, byteStream.size());

                dataStream.close();

                long pos = this.getFilePointer();

                this.seek(beginproperty);

                // Example: beginproperty 200, name "node", begindata 222 and 100 payload bytes
                // give pos 322, so 100 is stored. Marker and count are rewritten after it.
                this.writeLong(pos - begindata);
                this.writeInt(0xAAAAAA);
                this.writeInt(nrproperties);

                this.seek(pos);

                break;
            case 1:
                // identifies a marker for the end of properties
                this.writeByte(0xFF);
                this.writeUTF("END");

                break;
            default:

                break;

            }

            dataStream = null;
        }

        writeproperty = false;
    }

    public void flush() throws IOException {
        // In file mode nothing is flushed; bytes go to randomAccessFile as they are written.
        if (accesstype == 1) {
            // flush the output stream
            overidestream.flush();
        }
    }

    /**
     * Gets the underlying the data output stream
     * 
     * @return returns the underlying the data output stream
     */
    public DataOutputStream getDataStream() {
        // Null before the first begin call and after each end call.
        return dataStream;
    }

    public String getPrefix() {
        return prefix;
    }

    public RandomInputStream getSwapFile() {
        return swapFile;
    }

    public boolean isStorePosition() {
        return storePosition;
    }

    public void newLine() throws IOException {
        // writeBytes keeps only the low byte of each character, so this writes the two bytes CR
        // and LF.
        write("\r\n");
    }

    /**
     * index selects a row of indexTable. Column 1 holds the end address and column 0
     * (setStartIndex) the start; writeIndexTable persists them.
     */
    public void setEndIndex(byte index, long newaddress) {
        indexTable[index][1] = newaddress;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStartIndex(byte index, long newaddress) {
        indexTable[index][0] = newaddress;
    }

    public void setStorePosition(boolean storeposition) {
        this.storePosition = storeposition;
    }

    public void setSwapFile(RandomInputStream swapFile) {
        this.swapFile = swapFile;
    }

    /**
     * Raw bytes go to the current target position, bypassing dataStream, the buffer and
     * compression.
     */
    public void write(byte[] b) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.write(b);
            break;
        case 1:
            overidestream.write(b);
            break;
        default:

            break;

        }
    }

    public void write(byte[] b, int pos, int size) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.write(b, pos, size);
            break;
        case 1:
            overidestream.write(b, pos, size);
            break;
        default:

            break;

        }
    }

    /**
     * Each character is truncated to its low byte by writeBytes.
     */
    public void write(String string) throws IOException {
        writeBytes(string);
    }

    /**
     * Every WriteBlock* writes into dataStream and then lets flushBlockIfFull move a full buffer
     * to the file, so memory use stays near 2048 bytes.
     */
    public void WriteBlockBoolean(boolean v) throws IOException {
        dataStream.writeBoolean(v);
        flushBlockIfFull();
    }

    public void WriteBlockByte(byte v) throws IOException {
        dataStream.writeByte(v);
        flushBlockIfFull();
    }

    public void WriteBlockByteArray(byte[] v) throws IOException {
        // A null array is written as length 0, the same as an empty array, so a reader cannot tell
        // them apart.
        if (v == null) {
            dataStream.writeInt(0);
            flushBlockIfFull();
        } else {
            dataStream.writeInt(v.length);
            flushBlockIfFull();

            for (byte i : v) {
                dataStream.writeByte(i);
                flushBlockIfFull();
            }
        }

    }

    public void WriteBlockDouble(double v) throws IOException {
        dataStream.writeDouble(v);
        flushBlockIfFull();
    }

    public void WriteBlockDoubleArray(double[] v) throws IOException {

        if (v == null) {
            dataStream.writeInt(0);
            flushBlockIfFull();
        } else {
            dataStream.writeInt(v.length);
            flushBlockIfFull();

            for (double i : v) {
                dataStream.writeDouble(i);
                flushBlockIfFull();
            }
        }
    }

    public void WriteBlockFloat(float v) throws IOException {
        dataStream.writeFloat(v);
        flushBlockIfFull();
    }

    public void WriteBlockInt(int v) throws IOException {
        dataStream.writeInt(v);
        flushBlockIfFull();
    }

    public void WriteBlockIntArray(int[] v) throws IOException {
        if (v == null) {
            dataStream.writeInt(0);
            flushBlockIfFull();
        } else {
            dataStream.writeInt(v.length);
            flushBlockIfFull();

            for (int i : v) {
                dataStream.writeInt(i);
                flushBlockIfFull();
            }
        }
    }

    public void WriteBlockLong(long v) throws IOException {
        dataStream.writeLong(v);
        flushBlockIfFull();
    }

    public void WriteBlockShort(short v) throws IOException {
        dataStream.writeShort(v);
        flushBlockIfFull();
    }

    public void WriteBlockUTF(String str) throws IOException {
        if (str == null) {
            // Null is written as an empty string, so a reader gets "" back rather than null.
            dataStream.writeUTF("");
        } else {
            dataStream.writeUTF(str);
        }
        flushBlockIfFull();

    }

    public void writeBoolean(boolean v) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeBoolean(v);
            break;
        case 1:
            overidestream.writeBoolean(v);
            break;
        default:

            break;
        }
    }

    public void writeByte(int v) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeByte(v);
            break;
        case 1:
            overidestream.writeByte(v);
            break;
        default:

            break;
        }
    }

    public void writeBytes(String str) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeBytes(str);
            break;
        case 1:
            overidestream.writeBytes(str);
            break;
        default:

            break;
        }
    }

    /**
     * Writes 20 bytes at offset 0: three versionName bytes, then the version big-endian. Example:
     * version 0x0102 puts 0x01 in byte 3 and 0x02 in byte 4. Returns false after reporting an
     * IOException.
     */
    public boolean writeHeader(int version) {

        MAPversion = version;

        try {
            // header is always first
            this.seek(0);

            // Bytes 5 to 19 stay zero; the index table starts right after, at offset 20.
            final byte[] b = new byte[20];
            int pos = 0;
            int t;
            for (t = 0; t < 3; t++) {
                b[t] = versionName[t];
            }

            // current version is stored here
            b[t++] = (byte) ((version >> 8) & 0xFF);
            b[t++] = (byte) (version & 0xFF);

            this.write(b);

            return true;

        } catch (final IOException ex) {
            ErrorHandler.logAndReportException(ex);
        }
        return false;

    }

    /**
     * Writes 10 rows of two longs, 160 bytes, at offsets 20 to 179. indexTable must therefore have
     * at least 10 rows.
     */
    public void writeIndexTable() {

        // Row 4 start is overwritten with InitClass.Version before writing, whatever
        // setStartIndex(4, ...) stored.
        indexTable[4][0] = InitClass.Version;

        try {
            this.seek(20);

            for (int i = 0; i < 5 * 2; i++) {
                this.writeLong(indexTable[i][0]);
                this.writeLong(indexTable[i][1]);
            }

        } catch (final IOException ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    public void writeInt(int v) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeInt(v);
            break;
        case 1:
            overidestream.writeInt(v);
            break;
        default:

            break;
        }
    }

    public void writeLine(String string) throws IOException {
        write(string);
        newLine();
    }

    public void writeLong(long v) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeLong(v);
            break;
        case 1:
            overidestream.writeLong(v);
            break;
        default:

            break;
        }
    }

    /**
     * Type 15: name, entry count, then each key and value as strings via String.valueOf. A null
     * Properties writes nothing and is not counted.
     */
    public void writeProperty(String name, Properties p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 15);
            WriteBlockUTF(prefix + name);
            Set set = p.entrySet();
            int i = set.size();
            WriteBlockInt(i);

            if (i > 0) {
                for (final Map.Entry e : (Iterable<Map.Entry>) set) {

                    WriteBlockUTF(String.valueOf(e.getKey()));
                    WriteBlockUTF(String.valueOf(e.getValue()));
                }
            }

            nrproperties++;

        }

    }

    /**
     * Type codes used by the writers: 0 boolean, 1 int, 2 long, 3 double, 4 string, 5 byte, 6
     * boolean[], 7 int pairs and int[], 8 long[], 9 double[], 10 byte[], 12 float, 13 boolean[][],
     * 14 double[][], 15 Properties, 16 String[], 17 int[][], 18 float[].
     */
    public void writePropertyBoolean(String name, boolean p) throws IOException {

        WriteBlockByte((byte) 0);
        WriteBlockUTF(prefix + name);

        WriteBlockBoolean(p);
        nrproperties++;
    }

    public void writePropertyBooleanArray(String name, boolean p[]) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 6);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final boolean e : p) {
                WriteBlockBoolean(e);
            }

            nrproperties++;

        }

    }

    /**
     * Type 13: row count and a single column count, then all values row by row.
     */
    public void writePropertyBooleanArray(String name, boolean p[][]) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 13);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);
            // The column count comes from row 0 while each row writes its own length, so the
            // header matches the data only when all rows are as long as row 0.
            WriteBlockInt((p.length > 0) ? p[0].length : 0);
            for (final boolean[] e : p) {
                for (int x = 0; x < e.length; ++x) {
                    WriteBlockBoolean(e[x]);
                }
            }

            nrproperties++;

        }

    }

    public void writePropertyByte(String name, byte p) throws IOException {

        WriteBlockByte((byte) 5);
        WriteBlockUTF(prefix + name);

        WriteBlockByte(p);
        nrproperties++;
    }

    public void writePropertyByteArray(String name, byte[] p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 10);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final byte e : p) {

                WriteBlockByte(e);
            }

            nrproperties++;

        }

    }

    /**
     * 
     * All the different write properties
     * 
     * @param name
     * @param dim
     * @throws IOException
     */

    public void writePropertyDimension(String name, Dimension dim) throws IOException {
        if (dim != null) {

            // A Dimension uses the int array code 7 with length 2 (width, height), so it reads
            // back like a two-element int array.
            WriteBlockByte((byte) 7);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(2);
            WriteBlockInt(dim.width);
            WriteBlockInt(dim.height);

            nrproperties++;

        }

    }

    public void writePropertyDouble(String name, double p) throws IOException {

        WriteBlockByte((byte) 3);
        WriteBlockUTF(prefix + name);

        WriteBlockDouble(p);
        nrproperties++;
    }

    public void writePropertyDoubleArray(String name, double[] p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 9);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final double e : p) {

                WriteBlockDouble(e);
            }

            nrproperties++;

        }

    }

    public void writePropertyDoubleArray(String name, double p[][]) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 14);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);
            WriteBlockInt((p.length > 0) ? p[0].length : 0);
            for (final double[] e : p) {
                for (int x = 0; x < e.length; ++x) {
                    WriteBlockDouble(e[x]);
                }
            }

            nrproperties++;

        }

    }

    public void writePropertyFloat(String name, float p) throws IOException {

        WriteBlockByte((byte) 12);
        WriteBlockUTF(prefix + name);

        WriteBlockFloat(p);
        nrproperties++;
    }

    public void writePropertyFloatArray(String name, float[] p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 18);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final float e : p) {
                WriteBlockFloat(e);
            }

            nrproperties++;

        }

    }

    public void writePropertyInt(String name, Integer p) throws IOException {
        // A null Integer writes nothing and is not counted.
        if (p != null) {

            WriteBlockByte((byte) 1);
            WriteBlockUTF(prefix + name);

            WriteBlockInt(p);
            nrproperties++;

        }

    }

    public void writePropertyIntArray(String name, int[] p) throws IOException {
        if (p != null) {

            // Same code 7 as Dimension and Point; the length prefix is the only difference.
            WriteBlockByte((byte) 7);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final int e : p) {

                WriteBlockInt(e);
            }

            nrproperties++;

        }

    }

    public void writePropertyIntArray(String name, int p[][]) throws IOException {
        if (p != null) {

            // Type 17 stores each row's own length before its values, so rows may differ in
            // length.
            WriteBlockByte((byte) 17);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);
            for (final int e[] : p) {

                WriteBlockInt(e.length);
                for (int i = 0; i < e.length; i++) {
                    WriteBlockInt(e[i]);
                }

            }

            nrproperties++;

        }

    }

    public void writePropertyLong(String name, long p) throws IOException {

        WriteBlockByte((byte) 2);
        WriteBlockUTF(prefix + name);

        WriteBlockLong(p);
        nrproperties++;
    }

    public void writePropertyLongArray(String name, long[] p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 8);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final long e : p) {

                WriteBlockLong(e);
            }

            nrproperties++;

        }

    }

    public void writePropertyNode(String name, DataTreeInterface p) throws IOException {

        // A node is stored only by its ID as an int property, type 1; nodes without an ID are
        // skipped.
        if (p != null && p.getID() != null) {
            // write the node as an int instead
            // recreation is made later on
            writePropertyInt(name, p.getID());
        }

    }

    public void writePropertyPoint(String name, Point p) throws IOException {
        if (p != null) {

            // A Point is stored like a Dimension: code 7, length 2, then x and y.
            WriteBlockByte((byte) 7);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(2);
            WriteBlockInt(p.x);
            WriteBlockInt(p.y);

            nrproperties++;

        }

    }

    public void writePropertyStringUTF(String name, String p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 4);
            WriteBlockUTF(prefix + name);

            WriteBlockUTF(p);
            nrproperties++;

        }
    }

    public void writePropertyStringUTFArray(String name, String[] p) throws IOException {
        if (p != null) {

            WriteBlockByte((byte) 16);
            WriteBlockUTF(prefix + name);
            WriteBlockInt(p.length);

            for (final String e : p) {

                // Null elements become empty strings through WriteBlockUTF.
                WriteBlockUTF(e);
            }

            nrproperties++;

        }

    }

    public void writeUTF(String str) throws IOException {
        switch (accesstype) {
        case 0:
            randomAccessFile.writeUTF(str);
            break;
        case 1:
            overidestream.writeUTF(str);
            break;
        default:

            break;
        }

    }

    @Override
    protected void cleanUpChild() {
        // Reset before dropping the reference, so the buffer's contents are cleared even if other
        // code still holds it.
        if (byteStream != null) {
            // Reset the buffer
            byteStream.reset();
        }
        byteStream = null;
    }

    /**
     * File mode only: in stream mode dataStream already is the output, so there is nothing to
     * flush.
     */
    private void flushBlockIfFull() throws IOException {

        if (accesstype == 0) {
            // only write block once it exceeds 2048 bytes
            if (byteStream.size() > 2048) {
                this.write(byteStream.getArray(), 0, byteStream.size());

                byteStream.reset();
            }
        }
    }

    private void initRandom() {

        // 4096 bytes leaves room above the 2048-byte flush threshold for values written between
        // checks.
        byteStream = new RandomByteArrayOutputStream(4096);
    }

}
