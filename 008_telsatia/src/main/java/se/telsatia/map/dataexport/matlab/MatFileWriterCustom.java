/*
 * Writes a level-5 MAT file of double arrays whose values come from the program's data matrices
 * instead of from the MLArray itself. Each write call emits the 128-byte file header once, on the
 * first call. It then writes a miMATRIX element whose flag, dimension and name subelements are
 * buffered in memory. The doubles stream through a 1 MiB direct buffer that is flushed to the file
 * channel whenever fewer than 8 bytes remain. The missing-values setting of the latest write call
 * decides both the writer chosen and whether missing cells are skipped.
 */
package se.telsatia.map.dataexport.matlab;

import com.jmatio.common.MatDataTypes;
import com.jmatio.io.MatFileHeader;
import com.jmatio.io.MatlabIOException;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLSparse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Set;
import java.util.TreeSet;

import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;

public class MatFileWriterCustom {
	private FileOutputStream stream;
	private WritableByteChannel channel = null;
	private boolean writeMissingValues = true;
	private boolean headerWritten = false;
    private final Set<String> varNames = new TreeSet<String>();
    private final int type = 5;

    public MatFileWriterCustom(File file) throws IOException
    {
        this.stream = new FileOutputStream(file);
        this.channel = this.stream.getChannel();
    }
    public MatFileWriterCustom(String name) throws IOException
    {
        this(new File(name));
    }
	public synchronized void close() throws IOException
	{
		// Each handle is set to null once closed, so calling close again does nothing.
		if(this.stream != null)
		{
			this.stream.close();
			this.stream = null;
		}

		if(this.channel != null)
		{
			this.channel.close();
			this.channel = null;
		}
	}

	public synchronized void write(MLArray mlArr, AbstractDataMatrix matrix, boolean exportMeta, boolean exportMissingValues) throws IOException {
		// Stored in a field because write2DMatrix and the dispatch in writeMatrix read it, so the
		// setting of the latest call governs that array.
		this.writeMissingValues = exportMissingValues;
        String name = mlArr.getName();
        // reject duplicate variable names
        if (this.varNames.contains(name)) {
            throw new IllegalArgumentException("Error: variable " + name + " specified more than once for file input.");
        } else {
            try{
                // headerWritten is set only by writeHeader, so the header appears once, ahead of
                // the first array.
                if(!this.headerWritten){
                    this.writeHeader(this.channel);
                }
                this.writeMatrix(mlArr, matrix);
            } catch (IOException e) {
                throw e;
            }
        }
    }

	private void write2DMatrix(AbstractDataMatrix matrix,ByteBuffer bb) throws IOException{
		// The byte count precedes the values, so missing cells must be counted in a first pass
		// before any value is written.
		if(!writeMissingValues){
			int cnt = 0;
			int N = matrix.getN();
			int K = matrix.getK();
			for(int k = 0; k<K; k++){
				for(int n = 0; n<N; n++){
					if(!matrix.isMissing(n, k)){
						cnt++;
					}
				}
			}
			bb.putInt(cnt*8);
		} else {
			bb.putInt(matrix.getDataSize()*8);
		}
		int N = matrix.getN();
		int K = matrix.getK();
		// The loop runs down each column (n inner, k outer), which gives MATLAB's column-major
		// order.
		for(int k = 0; k<K; k++){
			for(int n = 0; n<N; n++){
				if(writeMissingValues || !matrix.isMissing(n, k)){
					bb.putDouble(matrix.getValue(n, k));
					// Flushing once under 8 bytes remain means the next putDouble always fits in
					// the buffer.
					if(bb.remaining()<8){
						bb.flip();
						channel.write( bb );
						bb.clear();
					}
				}
			}
		}

		// Sends whatever is left after the last full flush, including the data tag when no flush
		// happened.
		bb.flip();
		channel.write(bb);
	}

	private void writeDimensions(DataOutputStream os, MLArray arr) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream buf_os = new DataOutputStream(buf);

		// Each dimension takes 4 bytes, so 2 dimensions give 8 bytes (16 with tag) and 3 give 12
		// bytes, padded to 16 (24 with tag).
		for (int dim : arr.getDimensions()) {
			buf_os.writeInt(dim);
		}

		writeTag(os, MatDataTypes.miINT32, buf.toByteArray());
	}

	private void writeFlags(DataOutputStream os, MLArray arr) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream buf_os = new DataOutputStream(buf);

		int flags = arr.getFlags();

		buf_os.writeInt(flags);

		// The second word holds the sparse nonzero capacity, or 0 otherwise, making 8 data bytes
		// and a 16-byte element.
		if(arr.isSparse())
			buf_os.writeInt(((MLSparse)arr).getMaxNZ());
		else
			buf_os.writeInt(0);

		writeTag(os, MatDataTypes.miUINT32, buf.toByteArray());
	}

	private void writeFoldMatrix(FoldMatrix matrix,ByteBuffer bb) throws IOException{
		// Counts every fold, for example a data size of 6 over 3 folds gives 6*8*3=144 bytes.
		bb.putInt(matrix.getDataSize()*8*matrix.getFoldsize());
		for(int f = 0; f<matrix.getFoldsize(); f++){
			// setFold switches which fold getValue reads, so folds are written one after another,
			// each in column-major order.
			matrix.setFold(f);
			int N = matrix.getN();
			int K = matrix.getK();
			for(int k = 0; k<K; k++){
				for(int n = 0; n<N; n++){
					bb.putDouble(matrix.getValue(n, k));
					if(bb.remaining()<8){
						bb.flip();
						channel.write( bb );
						bb.clear();
					}
				}
			}
		}
		bb.flip();
		channel.write(bb);
	}

	private void writeHeader(WritableByteChannel ch) throws IOException{
		MatFileHeader header = MatFileHeader.createHeader();

		// MAT-File header
		char text[] = new char[116];
		char src[] = header.getDescription().toCharArray();

		// The rest of the 116 chars stays zero, so the description is zero-padded.
		System.arraycopy(src, 0, text, 0, src.length);

		byte[] endianIndicator = header.getEndianIndicator();

		ByteBuffer bb = ByteBuffer.allocateDirect(2 * text.length + 2
		        + endianIndicator.length);

		// description
		for (char c : text) {
			bb.put((byte) c);
		}

		// skip subsys data offset
		bb.position(bb.position() + 8);

		// version .mat file level 5

		int version = header.getVersion();
		// Version goes high byte first.
		bb.put((byte) (version >> 8));
		bb.put((byte) (version));

		// endian indicator
		bb.put(endianIndicator);

		bb.flip();
		ch.write(bb);
		headerWritten = true;
	}

	private void writeLayerMatrix(LayerMatrix matrix,ByteBuffer bb) throws IOException{

		// The count uses layer 0's data size, so it matches the written data only when every layer
		// has that same size.
		bb.putInt(matrix.getMatrixAt(0).getDataSize()*8*matrix.getFoldsize());
		for(int f = 0; f<matrix.getFoldsize(); f++){
			AbstractDataMatrix m = matrix.getMatrixAt(f);
			int N = m.getN();
			int K = m.getK();
			for(int k = 0; k<K; k++){
				for(int n = 0; n<N; n++){
					bb.putDouble(m.getValue(n, k));
					if(bb.remaining()<8){
						bb.flip();
						channel.write( bb );
						bb.clear();
					}
				}
			}
		}

		bb.flip();
		channel.write(bb);
		bb.clear();
	}

	private void writeMatrix(MLArray mlArr, AbstractDataMatrix matrix) throws IOException 	{

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream matrix_os = new DataOutputStream(buf);
		//write array flags
		writeFlags(matrix_os, mlArr);

		//write array dimensions
		writeDimensions(matrix_os, mlArr);

		//write array name
		writeName(matrix_os, mlArr);

		 // A new 1 MiB buffer per array holds the miMATRIX tag and, later, the streamed doubles.
		 ByteBuffer bb = ByteBuffer.allocateDirect(1024 * 1024);
		//matrix tag:
		 bb.putInt(MatDataTypes.miMATRIX);
			// The miMATRIX byte count is the flag, dimension and name subelements, plus 8 bytes
			// for each cell of the declared dimensions, plus 8 for the data tag header. For
			// example, with 48 subelement bytes and dimensions 3x5x1, that gives 48+120+8=176.
			bb.putInt(buf.size()+mlArr.getSize()*8+8);
			bb.put(buf.toByteArray());
			bb.flip();
			channel.write(bb);
			bb.clear();

		// Only double arrays are supported; any other class throws before any data is written.
		switch (mlArr.getType()) {
			case MLArray.mxDOUBLE_CLASS:
				bb.putInt(MatDataTypes.miDOUBLE);
				// The checks run in order, so the first type that matches picks the writer.
				if(matrix instanceof LayerMatrix){
					writeLayerMatrix((LayerMatrix)matrix,bb);
				}else if(matrix instanceof FoldMatrix){
					this.writeFoldMatrix((FoldMatrix)matrix,bb);
				}else if(matrix instanceof AbstractMVmatrix && !matrix.isFoldable()){
					write2DMatrix((AbstractMVmatrix)matrix,bb);
				}else if(!matrix.isFoldable()){
					write2DMatrix(matrix,bb);
				}else{
					// A foldable matrix is wrapped in a FoldMatrix only when missing values are
					// kept; otherwise the 2D path writes it and drops the missing cells.
					if(writeMissingValues){
						FoldMatrix fm = new FoldMatrix(matrix);
						writeFoldMatrix(fm,bb);
						fm.cleanUp();
					} else {
						write2DMatrix(matrix,bb);
					}
				}

				break;
			default:
				throw new MatlabIOException("Cannot write matrix of type: "
				        + MLArray.typeToString(mlArr.getType()));
		}
	}

	/**
	 * Writes a data element: its tag, the data and the padding to the next 8-byte boundary; data
	 * of 1 to 4 bytes goes in the small element form, tag and data in 8 bytes.
	 */
	private static void writeTag(DataOutputStream os, int type, byte[] data) throws IOException
	{
		int padding;
		// For example, 3 bytes use the small form, 2+2+3+1 padding = 8, while 12 bytes use 8 tag
		// bytes, 12 data bytes and 4 padding bytes = 24.
		if (data.length > 0 && data.length <= 4) {
			os.writeShort(data.length);
			os.writeShort(type);
			padding = 4 - data.length;
		} else {
			os.writeInt(type);
			os.writeInt(data.length);
			padding = (8 - data.length % 8) % 8;
		}
		os.write(data);
		os.write(new byte[padding]);
	}

	private void writeName(DataOutputStream matrix_os, MLArray mlArr)
			throws IOException {
		//write array name
				ByteArrayOutputStream name_os = new ByteArrayOutputStream();
				DataOutputStream name_tmp_os = new DataOutputStream(name_os);
				byte[] nameToByteArray = mlArr.getNameToByteArray();

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				DataOutputStream npout = new DataOutputStream(out);
				npout.write(nameToByteArray);

				// The name is written as miINT8 bytes, so names of 1 to 4 bytes take the 8-byte
				// small form.
				writeTag(matrix_os, MatDataTypes.miINT8, out.toByteArray());
	}
}
