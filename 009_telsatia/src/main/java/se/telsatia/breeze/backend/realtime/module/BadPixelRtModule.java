/*
 * Corrects bad pixels block by block, where the frame index passed to apply selects the block.
 * setBadPixels splits one list of bad pixels into per-block lists by searching the ascending block
 * offsets. It also shifts each pixel's x so it is relative to the start of its block. A null list,
 * or one not marked for applying, clears the per-block lists, and apply then does nothing.
 */
package se.telsatia.breeze.backend.realtime.module;

import java.util.ArrayList;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.util.raw.HySpexHelper;

public class BadPixelRtModule implements RtModule 
{
  private final int[] blockOffsets;
  private BadPixels[] badPixelsPerBlock;
  
  public BadPixelRtModule(BadPixels badPixels, int[] _blockOffsets)
  {
    this(_blockOffsets);
    setBadPixels(badPixels);
  }
  
  public BadPixelRtModule(PixelWidth pixelWidth, int rows)
  {
    // The block offsets come from the layout computed for this pixel width and row count.
    this(RtFrame.calcLayout(pixelWidth, rows).blockOffset());
  }
  
  public BadPixelRtModule(int[] _blockOffsets) 
  {
    blockOffsets=_blockOffsets; 
  }
  
  //---------------------------

  public void setBadPixels(BadPixels bad)
  {
    if (bad==null)
    {
      this.badPixelsPerBlock=null;
      return;
    }
    
    if (!bad.isApply())
    {
      this.badPixelsPerBlock=null;
      return;
    }
    
    ArrayList<HySpexHelper.BadPixel>[] badList = new ArrayList[blockOffsets.length];
    for (int i=0;i<badList.length;i++)
    {
      badList[i] = new ArrayList<HySpexHelper.BadPixel>();
    }
    
    for (HySpexHelper.BadPixel b : bad)
    {
      // Binary search; with offsets {0,100,200}, x=150 falls in block 1 and is stored as x=50.
      int index=findBlockIndex(b.x);
      if (index<0)
        continue; //pixel lies before the first block
      int x = blockOffsets[index];
      
      HySpexHelper.BadPixel nb = new HySpexHelper.BadPixel();
      nb.x = b.x-x;
      nb.y = b.y;
      nb.y_up=b.y_up;
      nb.y_down=b.y_down;
      nb.x_left=b.x_left;
      nb.x_right=b.x_right;
      badList[index].add(nb);
    }
    
    badPixelsPerBlock = new BadPixels[badList.length];
    for (int i=0;i<badList.length;i++)
    {
      badPixelsPerBlock[i] = new BadPixels(badList[i], true);
    }
  }

  @Override
  public void apply(FloatMatrix data, int frameIndex)  
  {
    if (badPixelsPerBlock==null)
      return;
    
    // frameIndex must be a valid block index.
    BadPixels bp = badPixelsPerBlock[frameIndex];
    if (bp==null || !bp.isApply())
      return;
    bp.apply(data);
  }
  
  private int findBlockIndex(int x) 
  {
    int low=0;
    int high = blockOffsets.length-1;
    
    // Pixels before the first offset belong to no block; any pixel at or past the last offset
    // belongs to the last block.
    if (x<blockOffsets[0])
      return -1;
    if (x>= blockOffsets[high])
      return high;
    
    while (low <= high) 
    {
      // The unsigned shift keeps the midpoint non-negative even if low+high overflows.
      int mid = (low + high) >>> 1;
      int midVal1 = blockOffsets[mid];
      int midVal2 = blockOffsets[mid+1];
      
      if (x < midVal1)
        high = mid - 1;
      else if (x < midVal2)
        return mid;
      else
        low = mid + 1;
    }

    return -1;
  }
}
