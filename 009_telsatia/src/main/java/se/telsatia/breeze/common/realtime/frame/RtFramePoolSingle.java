/*
 * Owns exactly one RtFrame and returns that same frame from every getFrame, so all callers share
 * and overwrite one buffer. returnFrame, setSize and clear do nothing. updateBandCount swaps in a
 * new frame.
 */
package se.telsatia.breeze.common.realtime.frame;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFramePoolSingle implements FrameReleasePool<RtFrame> {
  private RtFrame realtimeFrame;
  
  public RtFramePoolSingle(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, int blocks) {
    realtimeFrame = new RtFrame(bandCount, pixelWidth, bandNames, blocks, this);
  }
  
  @Override
  public RtFrame getFrame() {
    return realtimeFrame;
  }

  @Override
  public void returnFrame(RtFrame realtime) {
    // Do nothing
  }

  @Override
  public void setSize(int size) {
    //Do nothing
  }

  @Override
  public boolean equalDimension(BandCount rows, PixelWidth columns) {
    if(realtimeFrame != null) {
      return realtimeFrame.rows.value == rows.value && realtimeFrame.columns.value == columns.value;
    }
    return false;
  }
  
  @Override
  public void clear(){
    // Do nothing
  }
  
  @Override
  public void updateBandCount(BandCount bandCount) {
    // Columns, band names and block count are kept. A frame handed out before this call keeps the
    // old band count and is no longer returned by getFrame.
    realtimeFrame = new RtFrame(bandCount, realtimeFrame.columns, realtimeFrame.bandNames, realtimeFrame.blocks, this);
  }
}
