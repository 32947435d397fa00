/*
 * Writes MATLAB 7.3 style files in two stages. Each public write first builds a complete HDF5 file
 * in a temporary file with JHDF5, then writes a 512-byte MATLAB text header to this writer's
 * output channel and copies the temporary file's bytes after it. Every write call emits its own
 * header, and the exporter uses one writer instance per output file, closing it after a single
 * write. Data matrices are stored with their axes reversed (plane, column, row), so MATLAB, which
 * reverses HDF5 dimensions, sees rows x columns x planes. flatten, unFlatten and getDimensions are
 * standalone helpers for 3-D double arrays.
 */
package se.telsatia.map.dataexport.matlab;

import ch.systemsx.cisd.base.mdarray.MDDoubleArray;
import ch.systemsx.cisd.base.mdarray.MDIntArray;
import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.HDF5FloatStorageFeatures;
import ch.systemsx.cisd.hdf5.HDF5IntStorageFeatures;
import ch.systemsx.cisd.hdf5.IHDF5DoubleWriter;
import ch.systemsx.cisd.hdf5.IHDF5IntWriter;
import ch.systemsx.cisd.hdf5.IHDF5Writer;
import ch.systemsx.cisd.hdf5.IHDF5WriterConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;

public class Mat73FileWriterCustom {

    public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * gzip deflation level applied to every dataset written by this class.
     */
    public static final int DEFLATION_LEVEL = 3;

    /**
     * Size of the direct buffer used to copy the temporary HDF5 file into the output in chunks.
     */
    public static final int FILE_BYTE_BUFFER_SIZE = 8192;

    /**
     * Walks each outer block with the middle index varying fastest, so a 1 x 2 x 3 array yields
     * m[0][0][0], m[0][1][0], m[0][0][1], m[0][1][1], m[0][0][2], m[0][1][2]; the length is the
     * product of the three sizes cast to int.
     */
    public static double[] flatten(final double[][][] matrix) {
        final long[] dims = getDimensions(matrix);
        final double[] d_out = new double[(int) (dims[0] * dims[1] * dims[2])];
        int idx = 0;
        for (int idx0 = 0; idx0 < dims[0]; ++idx0) {
            for (int idx1 = 0; idx1 < dims[1]; ++idx1) {
                for (int idx2 = 0; idx2 < dims[2]; ++idx2) {
                    d_out[idx++] = matrix[idx0][idx2][idx1];
                }
            }
        }
        return d_out;
    }

    /**
     * Returns {folds, columns, rows}, the same order as the HDF5 arrays built in writeMatrix.
     */
    public static long[] getDimensions(AbstractDataMatrix matrix) {
        long dims[] = new long[3];
        dims[0] = matrix.getFoldsize();
        dims[1] = matrix.getK();
        dims[2] = matrix.getN();

        return dims;
    }

    /**
     * dims[1] holds the innermost length and dims[2] the middle length, matching the loop order in
     * flatten and unFlatten; an empty outer array gives {0, 0, 0}.
     */
    public static long[] getDimensions(final double[][][] matrix) {
        long dims[] = new long[3];
        dims[0] = matrix.length;
        dims[1] = 0;
        dims[2] = 0;

        if (matrix.length > 0) {
            dims[2] = matrix[0].length;
            if (matrix[0].length > 0) {
                dims[1] = matrix[0][0].length;
            }
        }
        return new long[]{dims[0], dims[1], dims[2]};
    }

    /**
     * Inverse of flatten: dims must be given in getDimensions order, so the result has shape
     * [dims[0]][dims[2]][dims[1]] and the values are placed back in the same traversal order.
     */
    public static double[][][] unFlatten(final double[] matrix, long[] dims) {
        final double[][][] d_out = new double[(int) (dims[0])][(int) (dims[2])][(int) (dims[1])];
        int idx = 0;
        for (int idx0 = 0; idx0 < dims[0]; ++idx0) {
            for (int idx1 = 0; idx1 < dims[1]; ++idx1) {
                for (int idx2 = 0; idx2 < dims[2]; ++idx2) {
                    d_out[idx0][idx2][idx1] = matrix[idx++];
                }
            }
        }
        return d_out;
    }

    private FileOutputStream outputStream;
    /**
     * Channel to write matrices
     */
    private WritableByteChannel byteChannel = null;

    private boolean writeMissingValues;
    private final long superBlockOffset = 512;
    private final long superBlockOffsetAddress = 24;

    /**
     * Opening the stream creates or truncates the file at once, so the header and data written
     * later start at offset 0.
     */
    public Mat73FileWriterCustom(File file) throws IOException{
        outputStream = new FileOutputStream(file);
        byteChannel = outputStream.getChannel();
    }

    public Mat73FileWriterCustom(String dirAddress) throws IOException {
        this(new File(dirAddress));
    }

    /**
     * Safe to call twice, because each handle is set to null once closed.
     */
    public synchronized void close() throws IOException{
       if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (byteChannel != null) {
            byteChannel.close();
            byteChannel = null;
        }  
    }

    /**
     * Writes an array to the file. Used for the third dimension
     *
     * @param matrix
     * @param name
     * @throws IOException
     */
    public synchronized void write(final double[][][] matrix, String name) throws IOException {
        // The temporary file is deleted in the finally block, so it is removed even when the
        // header or copy step fails.
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", ".tmp");
            writeMatrix(tempFile, matrix,name);

            // The header must go to the channel before the HDF5 bytes are appended, since the
            // header occupies the first 512 bytes of the output.
            writeMatlabHeader(byteChannel);
            updateBaseAddress(tempFile);
            appendHDFData(tempFile, byteChannel);
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
    /**
     * Writes an array to the file. 
     * @param col
     * @param name
     * @throws IOException
     */
    public synchronized void write(final int[] col, String name) throws IOException {
        // Stores an int vector under name, using the same temp-file, header and append sequence as
        // the other write methods.
        try {
            File tempFile = File.createTempFile("temp", ".tmp");
            writeMatrix(tempFile, col,name);

            writeMatlabHeader(byteChannel);
            updateBaseAddress(tempFile);
            appendHDFData(tempFile, byteChannel);

            tempFile.delete();
        } catch (IOException ioe) {
            throw ioe;
        }
    }
    /**
     * Write to temp file and merge to mat file
     *
     * @param matrix
     * @throws IOException
     */
    public synchronized void write(ProgressManager observer, AbstractDataMatrix matrix, String name,int fold) throws IOException {
        // fold selects one fold, or -1 for all of them; the matrix must be a FoldMatrix and
        // observer must be non-null, because writeMatrix casts the matrix and calls incStep
        // without checks.
        try {
            File tempFile = File.createTempFile("temp", ".tmp");
            writeMatrix(observer, tempFile, matrix, name,fold);


            writeMatlabHeader(byteChannel);
            updateBaseAddress(tempFile);
            appendHDFData(tempFile, byteChannel);

            tempFile.delete();
        } catch (IOException ioe) {
            throw ioe;
        }
    }
    
    /**
     * Appends HDF data to matlab file
     *
     * @param tempFile
     * @param mat_channel
     * @throws IOException
     */
    public static void appendHDFData(File tempFile, WritableByteChannel mat_channel) throws IOException {
        // Copies the whole temporary file to the output channel in FILE_BYTE_BUFFER_SIZE chunks:
        // each read fills the buffer, flip exposes the bytes read for writing, and clear readies
        // the buffer for the next read until read returns -1.
        FileInputStream hdfFileInputStream = new FileInputStream(tempFile);
        ReadableByteChannel hdf_channel = hdfFileInputStream.getChannel();
        // Append the HDF data in reasonable chunks
        ByteBuffer buffer = ByteBuffer.allocateDirect(FILE_BYTE_BUFFER_SIZE);
        while (hdf_channel.read(buffer) != -1) {
            buffer.flip();
            mat_channel.write(buffer);
            buffer.clear();
        }
        hdf_channel.close();
        hdfFileInputStream.close();
    }

    /**
     * Creates a JHDF5 writer limited to the 1.8 file-format bounds; used by both writeMatrix
     * overloads that store doubles.
     */
    public static IHDF5Writer getHDFWriter(File hdf5File) {
        return HDF5Factory.configure(hdf5File).fileFormat(IHDF5WriterConfigurator.FileFormatVersionBounds.V1_8_V1_8).writer();
    }

    public static void updateBaseAddress(File tempFile) throws IOException {
    }

    /**
     * Lays out the 512-byte header as 116 bytes of ASCII text padded with spaces, an 8-byte zero
     * subsystem offset, a 2-byte version 0x200 and the standard MAT-file 2-byte endian indicator,
     * making 128 bytes, followed by 384 zero bytes; it returns the buffer position before
     * flipping, which is 512.
     */
    public static int writeMatlabHeader(WritableByteChannel mat_channel) throws IOException {

        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
        buffer.order(BYTE_ORDER);
        // Write the header, start with the descriptive text
        Properties props = System.getProperties();
        String headerText = "MATLAB 7.3 MAT-file, Platform: Java "
                + props.getProperty("java.version") + " " + props.getProperty("sun.arch.data.model") + "bit, Created on: "
                + new SimpleDateFormat("E MMM dd kk:mm:ss yyyy ").format(Calendar.getInstance().getTime())
                + "HDF5 schema 1.00 .";

        // Pads the text to exactly 116 characters; text longer than that would make the array size
        // negative and throw NegativeArraySizeException.
        headerText += new String(new char[116 - headerText.length()]).replace('\0', ' ');
        buffer.put(headerText.getBytes(ASCII_CHARSET));

        byte[] subSysDataOffset = new byte[8];
        java.util.Arrays.fill(subSysDataOffset, (byte) 0x00);
        buffer.put(subSysDataOffset);

        // Define version
        buffer.putShort((short) 0x200);

        // Define byte order
        buffer.putShort((short) 0x4D49);

        // Fill the rest of the header with zero bytes
        byte[] nullBytes = new byte[512 - 128];
        java.util.Arrays.fill(nullBytes, (byte) 0);
        buffer.put(nullBytes);

        nullBytes = null;
        final int currentPos = buffer.position();

        buffer.flip();
        mat_channel.write(buffer);
        buffer.clear();
        buffer = null;

        return currentPos;

    }

    /**
     * Writes a double array to a matlab file
     *
     * @param outputFile - Matlab file to write to
     * @param matrix - The matrix to write
     */
    private void writeMatrix(File outputFile, final double[][][] matrix,String name) {
        // Delegates with a null observer; the four-argument double[][][] overload checks for null
        // before advancing progress.
        writeMatrix(null, outputFile, matrix,name);
    }


    /**
     * Writes a int array to a matlab file
     *
     * @param outputFile - Matlab file to write to
     * @param column - The matrix to write
     */
    private void writeMatrix(File outputFile, final int[] column,String name) {

        // Stores the vector as a 1-D int32 dataset under the root, but tags it with MATLAB_class
        // "double".
        String dataName = "/" +name;

        IHDF5Writer writer = HDF5Factory.configure(outputFile).fileFormat(IHDF5WriterConfigurator.FileFormatVersionBounds.V1_8_V1_8).writer();
        // Removes JHDF5's housekeeping group for data types so that only the exported dataset
        // remains at the root of the file.
        writer.object().delete("/__DATA_TYPES__");

        IHDF5IntWriter int_writer = writer.int32();

        final long dims[] = new long[]{column.length};

        // Write the dataset    
        int_writer.writeMDArray(dataName,
                new MDIntArray(column, dims), HDF5IntStorageFeatures.createDeflation(DEFLATION_LEVEL));
        // HDF5 MATLAB Attribute
        writer.string().setAttr(dataName, "MATLAB_class", "double");


        // Cleanup
        writer.close();
    }

    
    /**
     * Writes a AbstractDataMatrix to a matlab file
     *
     * @param outputFile - Matlab file to write to
     * @param matrix - The matrix to write
     * @param name - Dataname
     * @param fold - Fold to write
     */
    private void writeMatrix(ProgressManager observer, File outputFile, AbstractDataMatrix matrix, String name,int fold) {

        // The matrix is cast to FoldMatrix, and setFold is called before reading each fold, so
        // getValue reads the selected fold.
        IHDF5Writer writer = getHDFWriter(outputFile);

        String dataName = "/" +name;

        writer.object().delete("/__DATA_TYPES__");

        IHDF5DoubleWriter double_writer = writer.float64();
        FoldMatrix fm = (FoldMatrix) matrix;
        final long dims[] = Mat73FileWriterCustom.getDimensions(matrix);
        long count = 1;
        // count is the number of folds to store: all of them for a negative fold, otherwise 1.
        if(fold < 0){
            count = dims[0];
        }
        // small enough for a single dataset, otherwise one dataset per fold
        if (dims[0]*dims[1]*dims[2] < 250000000L) {
            
            // With fold >= 0 only plane 0 is filled, so the array holds a single plane.
            MDDoubleArray marray = new MDDoubleArray(new long[]{count, dims[1], dims[2]});
            // Builds one 3-D array of shape {count, columns, rows}; with a fold of 0 or more the
            // single plane 0 receives that fold's values.
            for (int i3 = 0; i3 < count; i3++) {
                fm.setFold((fold < 0) ? i3 : fold);
                for (int i1 = 0; i1 < matrix.getN(); i1++) {
                    for (int i2 = 0; i2 < matrix.getK(); i2++) {
                        // Row i1 and column i2 go to position [i3, i2, i1], giving the reversed
                        // axis order that MATLAB reads back as rows x columns x planes.
                        marray.set(fm.getValue(i1, i2), new int[]{i3, i2, i1});
                    }
                }
                observer.incStep();
            }

            // Write the dataset    
            double_writer.writeMDArray(dataName,
                    marray, HDF5FloatStorageFeatures.createDeflation(DEFLATION_LEVEL));
            // HDF5 MATLAB Attribute
            writer.string().setAttr(dataName, "MATLAB_class", "double");
        } else {

            // At 250,000,000 values or more, each fold becomes its own 2-D dataset, so only one
            // fold's {columns, rows} array is held in memory at a time; for example, 10 folds of
            // 5000 x 5000 take this branch.
            for (int i3 = 0; i3 < count; i3++) {

                // The fold index is appended to the name, giving datasets such as "/cube0",
                // "/cube1" for a variable named "cube".
                String dataName_current = dataName + i3;
                MDDoubleArray marray = new MDDoubleArray(new long[]{matrix.getK(), matrix.getN()});

                fm.setFold((fold < 0) ? i3 : fold);

                for (int i1 = 0; i1 < matrix.getN(); i1++) {
                    for (int i2 = 0; i2 < matrix.getK(); i2++) {
                        try {
                            // A failing value is logged and reported, and the loop goes on with
                            // the remaining cells, so the dataset is still written.
                            marray.set(fm.getValue(i1, i2), new int[]{i2, i1});
                        } catch (Exception ex) {
                            ErrorHandler.logAndReportException(ex);
                        }
                    }
                }

                // Write the dataset    
                double_writer.writeMDArray(dataName_current,
                        marray, HDF5FloatStorageFeatures.createDeflation(DEFLATION_LEVEL));
                // HDF5 MATLAB Attribute
                writer.string().setAttr(dataName_current, "MATLAB_class", "double");

                // One progress step per fold, matching the maximum set by ExportMAT.writeHdf5.
                observer.incStep();
            }
        }
        // Cleanup
        writer.close();
    }

    /**
     * Writes a double array to a matlab file, for large data sets
     *
     * @param outputFile - Matlab file to write to
     * @param matrix - The matrix to write
     */
    private void writeMatrix(ProgressManager observer, File outputFile, final double[][][] matrix, String name) {

        // Writes an in-memory 3-D double array, advancing progress only when an observer is given.
        IHDF5Writer writer = getHDFWriter(outputFile);

        String dataName = "/" + name;

        writer.object().delete("/__DATA_TYPES__");

        IHDF5DoubleWriter double_writer = writer.float64();

        // dims follows getDimensions(double[][][]), so dims[1] is the innermost length and dims[2]
        // the middle one.
        final long dims[] = Mat73FileWriterCustom.getDimensions(matrix);

        if (dims[0]*dims[1]*dims[2] < 0L) {
            MDDoubleArray marray = new MDDoubleArray(dims);

            for (int i3 = 0; i3 < matrix.length; i3++) {
                for (int i1 = 0; i1 < matrix[0].length; i1++) {
                    for (int i2 = 0; i2 < matrix[0][0].length; i2++) {
                        marray.set(matrix[i3][i1][i2], new int[]{i3, i2, i1});
                    }
                }
                if(observer != null){
                    observer.incStep();
                }
            }

            // Write the dataset    
            double_writer.writeMDArray(dataName,
                    marray, HDF5FloatStorageFeatures.createDeflation(DEFLATION_LEVEL));
            // HDF5 MATLAB Attribute
            writer.string().setAttr(dataName, "MATLAB_class", "double");
        } else {
            // Each outer plane matrix[i3] is written as its own 2-D dataset named with the plane
            // index appended, keeping the plane's own [middle][inner] shape.
            for (int i3 = 0; i3 < matrix.length; i3++) {

                String dataName_current = dataName + i3;
                MDDoubleArray marray = new MDDoubleArray(matrix[i3]);

                // Write the dataset    
                double_writer.writeMDArray(dataName_current,
                        marray, HDF5FloatStorageFeatures.createDeflation(DEFLATION_LEVEL));
                // HDF5 MATLAB Attribute
                writer.string().setAttr(dataName_current, "MATLAB_class", "double");
            }
        }

        // Cleanup
        writer.close();
    }

}
