/*
 * Replaces every element with its natural logarithm in place; zero gives negative infinity and
 * negative values give NaN.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;

public class LogarithmRtModule implements RtModule 
{
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    for (int i=0;i<data.length;i++)
      data.data[i]=(float)Math.log(data.data[i]);
  }
  
  @Override 
  public String toString()
  {
    return "Logarithm";
  }
}
