/*
 * Replaces each column of a frame with its derivative along the rows. The constructor chooses
 * between a forward difference and a central difference. Type 2 selects the central difference;
 * any other value selects the forward difference.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModule;

public class DerivateRtModule implements RtModule 
{
  interface Type
  {
    void apply(FloatMatrix data, int frameIndex); 
  }

  final Type type;

  public DerivateRtModule(int derivate, int frameCount)
  {
    // frameCount sizes the per-frame cache of the central difference, so frame indices passed to
    // apply must be below it.
    type = derivate == 2 ? new Type2(frameCount) : new Type1();
  }

  public DerivateRtModule(RtModelParameters.RtModuleSetup setup, int frameCount)
  {
    this((int)setup.getScalar("type"), frameCount);
  }

  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    type.apply(data, frameIndex);
  }

  @Override 
  public String toString() {
    return "Derivate";
  }

  private class Type1 implements Type
  {
    @Override
    public void apply(FloatMatrix data, int frameIndex) 
    {

      final int rows = data.getRows();

      //(x2-x1)
      for (int col=0;col<data.getColumns();col++)
      {
        // The forward difference can work in place because row+1 is still unchanged when row is
        // written; column [1,4,9] becomes [3,5,5].
        for (int row=0;row<rows-1;row++)
          data.put(row, col, data.get(row+1, col)-data.get(row, col));
        // The last row copies the row above so the column keeps its length; this needs at least
        // two rows.
        data.put(rows-1, col, data.get(rows-2, col));
      }   
    }
  }

  private class Type2 implements Type
  {
    /**
     * One scratch row per frame index, allocated on first use.
     */
    private FloatMatrix[] cacheVector;
    
    public Type2(int frameCount) 
    {
      cacheVector = new FloatMatrix[frameCount];
    }

    @Override
    public void apply(FloatMatrix data, int frameIndex) 
    { 
      if (cacheVector[frameIndex]==null)
        cacheVector[frameIndex]=new FloatMatrix(1, data.rows);

      final int rows = data.getRows();

      //(x[i+1]-x[i-1])/2
      for (int col=0;col<data.getColumns();col++)
      {
        // Copies the column first, since writing in place would overwrite x[i-1] before the next
        // row needs it.
        for (int row=0;row<rows;row++)
          cacheVector[frameIndex].put(row, data.get(row, col));

        // Column [1,4,9,16] gives 4 and 6 in the interior, and the ends copy their neighbours,
        // giving [4,4,6,6].
        for (int row=1;row<rows-1;row++)
          data.put(row, col, (cacheVector[frameIndex].get(row+1) -  cacheVector[frameIndex].get(row-1))/2f);
        data.put(0, col, data.get(1, col));
        data.put(rows-1, col, data.get(rows-2, col));
      }
    }
  }
}
