/*
 * Float frame whose columns are split into a number of jblas matrices, one per block, each holding
 * all rows for a contiguous run of columns. Work can then address one block at a time through
 * getMatrix. calcLayout builds the lookup tables that map a column to its block and its index
 * within that block, plus each block's first column. getFrameValue and setFrameValue route every
 * access through these tables. A frame may be tied to a FrameReleasePool and handed back with
 * releaseIntoPool.
 */
package se.telsatia.breeze.common.realtime.frame;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFrame extends Frame {
  
  /**
   * One matrix per block, each holding that block's columns
   */
  public final FloatMatrix[] floatMatrix;
  public final int blocks;

  /**
   * For each column -> block number
   */
  public final int[] block;
  /**
   * For each block -> column offset
   */
  public final int[] blockOffset;
  /**
   * For each column -> index in its block
   */
  public final int[] index;
  
  private final FrameReleasePool pool;
  
  /**
   * Band names are generated from the row count; the matrix values are copied only after the block
   * layout exists.
   */
  public RtFrame(FloatMatrix floatMatrix, int blocks) {
    this(new BandCount(floatMatrix.rows), new PixelWidth(floatMatrix.columns),
        BandNames.fromIndex(floatMatrix.rows), blocks);
    copyFrom(floatMatrix);
  }
  
  public RtFrame(BandCount rows, PixelWidth columns, BandNames bandNames, int blocks) {
    this(rows, columns, bandNames, blocks, null);
  }
  
  /**
   * Copies cell by cell through getFrameValue, so any Frame subclass works as a source; the result
   * has no pool.
   */
  public RtFrame(Frame frame, int blocks) {
    this(frame.rows, frame.columns, frame.bandNames, blocks, null);
    for(int c=0; c < frame.columns.value; c++) {
      for (int r=0; r < frame.rows.value; r++) {
        this.setFrameValue(r, c, frame.getFrameValue(r, c));
      }
    }
  }
  
  public RtFrame(BandCount rows, PixelWidth columns, BandNames bandNames, int blocks, 
          FrameReleasePool pool) {
    super(rows, columns, bandNames);
    
    this.blocks = blocks;
    // A block count of zero passes this check but then fails in calcLayout with an
    // ArithmeticException from the integer division.
    if (blocks > columns.value) {
      throw new RuntimeException(
              "blocks cannot be more then columns: blocks = " + blocks + " columns = " + columns.value);
    }
    
    floatMatrix = new FloatMatrix[blocks];
    
    BlockLayout layout = calcLayout(columns, blocks);

    block = layout.block;
    blockOffset = layout.blockOffset;
    index = layout.index;

    int[] blockSize = layout.blockSize;

    for(int i=0; i < blocks; i++){
      floatMatrix[i] = new FloatMatrix(rows.value, blockSize[i]);
    }

    this.pool = pool;
  }
  
  public void copyFrom(FloatMatrix matr) {
    for(int c = 0; c < matr.columns; c++) {
      for (int r = 0; r < matr.rows; r++) {
        setFrameValue(r, c, matr.get(r, c));
      }
    }
  }
  
  /**
   * jblas stores data column-major. For each column of the block, this copies source rows rows[i]
   * into target rows 0..n-1. For example, with rows {2,5} and a 10-row source, column 1 reads
   * data[12] and data[15]. The target block needs at least rows.length rows and as many columns as
   * the source.
   */
  public void copySpecificRows(int[] rows, RtFrame targetFrame, int block) {
    FloatMatrix mat = getMatrix(block);
    FloatMatrix targetMat = targetFrame.getMatrix(block);
    
    int offset = 0;
    int targetOffset = 0;

    for(int col=0; col < mat.columns; col++) {
      for(int i=0; i< rows.length; i++) {
        targetMat.data[i + targetOffset] = mat.data[rows[i] + offset];
      }
      offset += mat.rows;
      targetOffset += targetMat.rows;
    }
  }
  
  @Override
  public final float getFrameValue(int band, int column) {
    // With 10 columns in 3 blocks, column 7 lives in block 2 at index 0, because block 0 holds
    // columns 0-3, block 1 holds 4-6 and block 2 holds 7-9.
    return floatMatrix[block[column]].get(band, index[column]);
  }
  
  public final FloatMatrix getMatrix(int block) {
    return floatMatrix[block];
  }
  
  @Override
  public final void setFrameValue(int band, int column, float value) {
    floatMatrix[block[column]].put(band, index[column], value);
  }
  

  @Override
  public RtFrame copy() {
    // The new frame's own block matrices are replaced by duplicates. The copy is a plain RtFrame
    // with no pool, even when it is called on a subclass.
    RtFrame ff = new RtFrame(getRows(), getColumns(), getBandNames(), getBlocks());
    
    for(int i = 0; i < floatMatrix.length; i++) {
      ff.floatMatrix[i] = floatMatrix[i].dup();
    }
    
    return ff;
  }
  
  public int getBlocks() {
    return blocks;
  }
    
  public void releaseIntoPool() {
    // A frame without a pool is simply left for garbage collection.
    if(pool != null) {
      pool.returnFrame(this);
    }
  }
  
  @Override
  public DataSize getType() {
    // Always reports 4-byte float storage.
    return DataSize.FLOAT_4;
  }
  
  public static RtFrame createRtMatrix(FloatMatrix floatMatrix, int blocks) {
    RtFrame newRtMatrix = null;
    // A null matrix yields null, which lets RefFrame build frames where a reference is absent.
    if(floatMatrix != null) {
      newRtMatrix = new RtFrame(floatMatrix, blocks);
    }
    return newRtMatrix;
  }
  
  public static RtFrame.BlockLayout calcLayout(PixelWidth columns, int blocks) {
    int[] block = new int[columns.value]; // at which block is this column stored
    int[] blockOffset = new int[blocks];  // shows the first column indexes offsets
    int[] blockSize = new int[blocks];    // number of columns on this block
    int[] index = new int[columns.value]; // column index within block

    // Columns are spread evenly over the blocks; the first blocks take one extra
    // column each when the width is not divisible by the block count
    int count = 0;
    int offset = 0;
    // Example: 10 columns in 3 blocks gives 3 per block with 1 left over, so block sizes are 4, 3,
    // 3 and offsets are 0, 4, 7.
    int itemsPerBlock = columns.value / blocks;
    int missingItems = columns.value - (itemsPerBlock * blocks);
    for(int i = 0; i < blocks; i++){

      int thisBlockSize = itemsPerBlock + (i < missingItems ? 1 : 0);

      blockSize[i] = thisBlockSize;

      for(int k = 0; k < blockSize[i]; k++){
        block[count] = i;
        index[count] = k;
        count++;
      }

      // An offset is the running sum of the sizes of all earlier blocks.
      blockOffset[i] = offset;
      offset += blockSize[i];
    }
    
    return new RtFrame.BlockLayout(block, blockOffset, blockSize, index);
  }
  
  public record BlockLayout(int[] block, int[] blockOffset, int[] blockSize, int[] index) {}
}
