/*
 * Handles saturated pixels in two phases: checkSaturated inspects a frame, and apply later
 * replaces what it found for the same frame index. checkSaturated must run first for that index,
 * since apply reads the arrays it allocates. In zero mode, each column counts its elements at or
 * above the signal threshold, and the whole column is zeroed once the count reaches maxSaturated.
 * In value mode, each flagged element is replaced with replaceValue. The nested settings record
 * supplies the mode and limits, and computes default replacement and ignore values for each
 * conversion target.
 */
package se.telsatia.breeze.backend.realtime.module;

import java.util.Arrays;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.MaxSignal;

public class SaturationRtModule implements RtModule 
{
  public enum ReplaceMode
  {
    REPLACE_WITH_ZERO,
    REPLACE_WITH_VALUE;
  }
  
  public static record SaturationSettings(ReplaceMode replaceMode, int maxSaturated, float replaceValue)
  {
    public MaxSignal getMaxSignal(BandCount bandCount, MaxSignal maxSignal)
    {
      // Returns null unless maxSaturated lies in 1..band count.
      return maxSaturated<=0 || maxSaturated>bandCount.value ? null : maxSignal;
    }
    
    public static SaturationSettings withValue(RtFramePredictor.ReferenceConvertTo convert)
    {
      // Value mode with a limit of 1, which only switches detection on, since value mode replaces
      // each flagged element regardless of count.
      return new SaturationSettings(ReplaceMode.REPLACE_WITH_VALUE, 1, getDefaultReplaceValue(convert));
    }
    
    
    public static float getDefaultReplaceValue(RtFramePredictor.ReferenceConvertTo convert)
    {
      float resetValue=0;
      
      switch (convert)
      {
        case Reflectance: resetValue=1f*1000f; break;
        case Radiance: resetValue=2f; break;
        case Absorbance: resetValue=10f; break;
        case None: { resetValue=0; }
      }
      return resetValue;
      
    }
    
    public static float getDataIgnoreValue(SaturationSettings temporarySetting, RtFramePredictor.ReferenceConvertTo convertTo, MaxSignal maxSignal)
    {
      // The settings' replacement value is used only when settings exist and a conversion is made;
      // otherwise the raw maximum signal value is used.
      if (temporarySetting!=null && !convertTo.equals(RtFramePredictor.ReferenceConvertTo.None))
        return temporarySetting.replaceValue;
      else
        return maxSignal.value;
    }
  }
  
  private final ReplaceMode replaceMode;
  private final int maxSaturated;
  private final float maxSignalValue;
  private final float replaceValue;
  private final int[][] saturated;
  private final boolean[][] saturatedBand;
  
  public SaturationRtModule(MaxSignal ms, int frameCount, int maxSaturated)
  {
    this(ms, frameCount, new SaturationSettings(ReplaceMode.REPLACE_WITH_ZERO, maxSaturated, 0));
  }
  
  public SaturationRtModule(MaxSignal maxSignal, int frameCount, SaturationSettings saturationSettings)
  {
    this.replaceMode=saturationSettings.replaceMode;
    boolean valid = MaxSignal.isValid(maxSignal);
    // An invalid maximum signal sets the limit to 0, which makes both checkSaturated and apply
    // return at once.
    this.maxSaturated=valid ? saturationSettings.maxSaturated : 0;
    this.replaceValue=saturationSettings.replaceValue;
    this.saturated = new int[frameCount][];
    this.saturatedBand=new boolean[frameCount][];
    // The threshold is never below 1000.
    this.maxSignalValue = Math.max(1000f, valid ? maxSignal.maxPixelValue() : 0f);
  }

  public void checkSaturated(FloatMatrix data, int frameIndex) 
  {
    if (maxSaturated<=0)
      return;
    

    float[] a = data.data;
    int cols= data.getColumns();
    int rows = data.getRows();
    
    if (replaceMode==ReplaceMode.REPLACE_WITH_ZERO)
    {
      // The arrays are reused for each frame index and cleared on each check.
      if (saturated[frameIndex]==null)
        saturated[frameIndex]=new int[cols];
      else
        Arrays.fill(saturated[frameIndex], 0);
    }
    else
    {
      if (saturatedBand[frameIndex]==null)
        saturatedBand[frameIndex]=new boolean[data.length];
      else
        Arrays.fill(saturatedBand[frameIndex], false);
    }
    
    if (replaceMode==ReplaceMode.REPLACE_WITH_ZERO)
    {
      int[] ia = saturated[frameIndex];
      for (int i=0;i<data.length;i++)
      {
        // The data is column-major, so i/rows is the column; with 4 rows, element 6 counts toward
        // column 1.
        if (a[i]>=maxSignalValue)
          ia[i/rows]+=1;
      }
    }
    else
    {
      boolean[] ba = saturatedBand[frameIndex];
      for (int i=0;i<data.length;i++)
      {
        if (a[i]>=maxSignalValue)
          ba[i]=true;
      }
    }
  }
  
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    if (maxSaturated<=0)
      return;
    
    if (replaceMode==ReplaceMode.REPLACE_WITH_ZERO)
    {
      int[] ia = saturated[frameIndex];
      for (int col=0;col<ia.length;col++)
      {
        // With maxSaturated 2, a column with two saturated elements is zeroed entirely.
        if (ia[col]>=maxSaturated)
        {
          for (int row=0;row<data.rows;row++)
            data.put(row,col,0);
        }
      }
    }
    else
    {
      float[] a = data.data;
      boolean[] ba = saturatedBand[frameIndex];
      for (int i=0;i<data.length;i++)
      {
        if (ba[i])
          a[i]=replaceValue;
      }     
    }
  }
  
  @Override 
  public String toString(){return "Saturation";}

}
