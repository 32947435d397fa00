/*
 * Keeps a queue of preallocated raw frames that all share one size and data size, so callers can
 * take a frame with getFrame and give it back with returnFrame instead of allocating each time.
 * The constructor fills the queue with initSize frames. When the queue is empty, getFrame
 * allocates a fresh frame of the same shape. Returned frames rejoin the queue, so the pool can
 * grow past its start size until setSize trims it. poll differs from getFrame in that it returns
 * null when the queue is empty.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.util.concurrent.LinkedBlockingQueue;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class FramePool implements FrameReleasePool<RawFrame> {
  
  public static final int DEFAULT_INITIAL_POOL_SIZE = 300;

  /**
   * Mutable static that is read only when a pool is constructed, here and in RtFramePool, so
   * changing it affects only pools created afterwards.
   */
  public static int INITIAL_POOL_SIZE = DEFAULT_INITIAL_POOL_SIZE;
  
  /**
   * Unbounded and thread-safe, so returnFrame never blocks or rejects a frame.
   */
  private final LinkedBlockingQueue<RawFrame> poolQueue = new LinkedBlockingQueue<>();
  private final BandCount frameRows;
  private final PixelWidth frameColumns;
  private final BandNames bandNames;
  private final DataSize dataSize;
  
  public FramePool(BandCount frameRows, PixelWidth frameColumns, BandNames bandNames, DataSize dataSize) {
    this(frameRows, frameColumns, bandNames, dataSize, INITIAL_POOL_SIZE);
  }
  
  public FramePool(BandCount frameRows, PixelWidth frameColumns, BandNames bandNames, DataSize dataSize, int initSize) {
    this.frameRows = frameRows;
    this.frameColumns = frameColumns;
    this.bandNames = bandNames;
    this.dataSize = dataSize;
    
    for (int i = 0; i < initSize; i++) {
      poolQueue.add(Frame.createFrame(dataSize, frameRows, frameColumns, bandNames));
    }
    
  }

  public RawFrame poll() {
    return poolQueue.poll();
  }
  
  public boolean isEmpty() {
    return poolQueue.isEmpty();
  }
  
  @Override
  public RawFrame getFrame() {
    // Frame pool provides a buffer for frames
    RawFrame frame = poolQueue.poll();
                    
    if(frame == null){
      return Frame.createFrame(dataSize, frameRows, frameColumns, bandNames);
    }
    return frame;
  }

  @Override
  public void returnFrame(RawFrame frame) {
    // The frame is queued without any dimension check, so only frames of this pool's shape should
    // be returned here.
    poolQueue.add(frame);
  }
  
  @Override
  public void setSize(int queueSize) {
    // Drops frames from the head until at most queueSize remain, for example 300 queued and
    // setSize(100) removes 200. Frames currently handed out are not counted, and later returns can
    // grow the queue again.
    while(poolQueue.size() > queueSize){
      poolQueue.remove();
    }
  }

  @Override
  public boolean equalDimension(BandCount frameRows, PixelWidth frameColumns) {
    // Only rows and columns are compared; band names and data size are ignored.
    return this.frameRows.value == frameRows.value && this.frameColumns.value == frameColumns.value;
  }
  
  @Override
  public void clear(){
    poolQueue.clear();
  }


  public BandCount getFrameRows() {
    return frameRows;
  }

  public PixelWidth getFrameColumns() {
    return frameColumns;
  }

  public DataSize getDataSize() {
    return dataSize;
  }
  
  @Override
  public void updateBandCount(BandCount bandCount) {
    throw new RuntimeException("Not implemented");
  }
}
