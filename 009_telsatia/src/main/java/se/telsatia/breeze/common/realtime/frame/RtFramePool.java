package se.telsatia.breeze.common.realtime.frame;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

/**
 * Pool used for the reuse of a set of windows in a prediction
 */
public class RtFramePool implements FrameReleasePool<RtFrame> {
  
  private final int blocks;
  
  private final LinkedBlockingQueue<RtFrame> poolQueue = new LinkedBlockingQueue<>();

  private final Set<RtFrame> currentFrames = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));


  private final PixelWidth pixelWidth;
  private final BandNames bandNames;
  private BandCount bandCount;
  
  public RtFramePool(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, int blocks) {
    this.bandCount = bandCount;
    this.pixelWidth = pixelWidth;
    this.bandNames = bandNames;
    this.blocks = blocks;
    
    initiateFrames();
  }

  private void initiateFrames() {
    // Shares the static FramePool size, so changing it also changes this pool's initial fill.
    for (int i = 0; i < FramePool.INITIAL_POOL_SIZE; i++) {
      poolQueue.add(createTrackedFrame());
    }
  }

  private RtFrame createTrackedFrame() {
    RtFrame frame = createFrame(bandCount, pixelWidth, bandNames, blocks);
    currentFrames.add(frame);
    return frame;
  }

  protected RtFrame createFrame(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, int blocks) {
    return new RtFrame(bandCount, pixelWidth, bandNames, blocks, this);
  }

  /**
   * Gets a frame from the pool, or creates a new one if the pool is empty
   * @return the frame
   */
  @Override
  public RtFrame getFrame() {
    
    // Frame pool provides a buffer for windows in the prediction.
    RtFrame frame = poolQueue.poll();
                    
    if(frame == null){
      return createTrackedFrame();
    }
    
    return frame;
  }
  
  /**
   * Returns the frame to the pool
   */
  @Override
  public void returnFrame(RtFrame ref) {
    // Only frames created with the current band count are queued again.
    if (currentFrames.contains(ref)) {
      poolQueue.add(ref);
    }
  }

  @Override
  public void setSize(int queueSize) {
    while(poolQueue.size() > queueSize){
      poolQueue.remove();
    }
  }

  @Override
  public boolean equalDimension(BandCount bandCount, PixelWidth pixelWidth) {
    // Compares band count and width only; block count and band names are ignored.
    return this.bandCount.value == bandCount.value && this.pixelWidth.value == pixelWidth.value;
  }
  
  @Override
  public void clear(){
    poolQueue.clear();
  }

  @Override
  public void updateBandCount(BandCount bandCount) {
    this.bandCount = bandCount;
    // Frames already handed out keep the old band count and are dropped when returned.
    currentFrames.clear();
    clear();
    initiateFrames();
  }
}
