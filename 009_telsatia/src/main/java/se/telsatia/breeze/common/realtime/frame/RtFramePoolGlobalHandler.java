/*
 * Lazily created shared instance that hands out frame pools for absorbance frames and raw frames.
 * With pooling on, the absorbance pool is cached. A request with the same rows and columns gets
 * the cached pool back; otherwise the old queue is cleared and a new pool of RtFrameAbsorbance
 * frames replaces it. Raw pools, and absorbance requests without pooling, are built fresh on every
 * call and never cached.
 */
package se.telsatia.breeze.common.realtime.frame;

import se.telsatia.breeze.common.util.AbsorbanceToReflectance;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFramePoolGlobalHandler {
  private static RtFramePoolGlobalHandler instance;

  public static RtFramePoolGlobalHandler getInstance() {
    if(instance == null) {
      instance = new RtFramePoolGlobalHandler();
    }
    return instance;
  }

  /**
   * Clears the cached absorbance queue and drops the instance, so the next getInstance starts with
   * no cached pool.
   */
  public static void clearInstance() {
    if(instance != null) {
      instance.clear();
    }
    instance = null;
  }

  private static final AbsorbanceToReflectance ABS_TO_REF = new AbsorbanceToReflectance();

  private RtFramePool absorbancePool;

  public FrameReleasePool<RtFrame> createAbsorbancePool(BandCount frameRows, PixelWidth frameColumns, BandNames bandNames, int blocks, boolean usePooling) {
    FrameReleasePool<RtFrame> pool = null;

    if(usePooling) {
      if(absorbancePool != null) {
        // Only rows and columns are compared, so the returned pool keeps the band names and block
        // count it was first built with.
        if(absorbancePool.equalDimension(frameRows, frameColumns)) {
          return absorbancePool;
        } else {
          absorbancePool.clear();
          System.gc();
        }
      }
      
      // createFrame is already called from the RtFramePool constructor while it fills the queue.
      // The override uses only its arguments and the static converter, so it works at that point.
      pool = absorbancePool = new RtFramePool(frameRows, frameColumns, bandNames, blocks) {
        @Override
        protected RtFrame createFrame(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, int blocks) {
          return new RtFrameAbsorbance(bandCount, pixelWidth, bandNames, blocks, this, ABS_TO_REF);
        }
      };
    } else {
      // The parent constructor still builds its own plain RtFrame, but getFrame is overridden to
      // always return this single absorbance frame.
      pool = new RtFramePoolSingle(frameRows, frameColumns, bandNames, blocks) {
        private RtFrame frame = new RtFrameAbsorbance(frameRows, frameColumns, bandNames, blocks, this, ABS_TO_REF);

        @Override
        public RtFrame getFrame() {
          return frame;
        }

        @Override
        public void updateBandCount(BandCount bandCount) {
          // The parent call rebuilds its unused plain frame; the shared absorbance frame is then
          // replaced with one of the new band count.
          super.updateBandCount(bandCount);
          frame = new RtFrameAbsorbance(bandCount, frameColumns, bandNames, blocks, this, ABS_TO_REF);
        }
      };
    }

    return pool;
  }

  public FrameReleasePool<RtFrame> createRawPool(BandCount frameRows, PixelWidth frameColumns, BandNames bandNames, int blocks, boolean usePooling) {
    FrameReleasePool<RtFrame> pool = null;

    if(usePooling) {
      // Raw pools are not cached, so every call allocates a full set of frames.
      pool = new RtFramePool(frameRows, frameColumns, bandNames, blocks);
    } else {
      pool = new RtFramePoolSingle(frameRows, frameColumns, bandNames, blocks);
    }

    return pool;
  }

  public void clear() {
    if(absorbancePool != null) {
      absorbancePool.clear();
    }
  }
}
