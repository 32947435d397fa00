/*
 * Applies the standard normal variate to each column. Each column is stored contiguously in the
 * column-major array; its mean is subtracted and the result is divided by its sample standard
 * deviation.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;

public class SNVRtModule implements RtModule 
{
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    // Dividing by rows-1 gives the sample variance; column [1,2,3] has mean 2 and variance 1, and
    // becomes [-1,0,1].
    float o = 1f/(data.rows-1);
    
    for (int col=0;col<data.columns;col++)
    {
      int offset = data.rows*col;
      int end = offset + data.rows; 
      
      float ex=0;
      for (int i=offset;i<end;i++)
        ex+=data.data[i];
      ex/=data.rows;
      
      float n=0;
      for (int i=offset;i<end;i++)
      {
        float v= ex-data.data[i];
        n+=v*v; 
      }
      
      n*=o;
      
      // A constant column has zero variance and is left unchanged.
      if (n!=0)
      {      
        n = (float)(1.0/Math.sqrt(n));
        
        for (int row=0;row<data.rows;row++)
          data.put(row, col, (data.data[row+offset]-ex)*n);
      }
    }
  }
  
  @Override 
  public String toString() {
    return "SNV";
  }

}
