/*
 * Converts every element of a frame from reflectance to absorbance, which is -log10 of the value,
 * by looking it up in a precomputed table instead of computing a logarithm per element. The module
 * hands each call to one static converter, so the table is built once for the class and shared by
 * all instances.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;

public class AbsorbanceRtModule implements RtModule 
{
  private static final ReflectanceToAbsorbance refToAbs = new ReflectanceToAbsorbance();
   
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    refToAbs.apply(data, frameIndex);
  }
  
  @Override 
  public String toString()
  {
    return "Absorbance";
  }
  
  //------------------------------------
  
  public static class ReflectanceToAbsorbance
  {
    private final double toLog10 = 1.0/Math.log(10);
    private final int resolution = 1000000;
    /**
     * Ten times the resolution, so the table covers input values from 0 to 10 in steps of one
     * millionth.
     */
    private final int tablesize=(resolution*10);
    private final float[] mlog10table= new float[tablesize+1];

    public ReflectanceToAbsorbance()
    {
      for (int i=0;i<mlog10table.length;i++) 
      {
        // Entry i holds -log10(i/1e6); for example i=100000 stands for input 0.1 and holds 1.
        mlog10table[i]= (float)(-Math.log(i/(double)tablesize*10) * toLog10);
      }
      // Replaces the infinite value that the logarithm gives at zero.
      mlog10table[0]=0;
    }

    public final void apply(FloatMatrix matrix, int frameIndex)
    {
      for (int i=0;i<matrix.length;i++)
      {
        // The cast truncates toward zero, so input 0.2500009 maps to the entry for 0.25.
        matrix.data[i]=mlog10table[(int) (resolution*matrix.data[i])];
      }
    }
    
    public final float mlog10(float value) { return mlog10table[(int) (resolution*value)]; }
  }
}
