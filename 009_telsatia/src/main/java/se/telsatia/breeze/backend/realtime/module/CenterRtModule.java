/*
 * Subtracts a stored vector from the data through FloatMatrixOptimizer, and applyReverse adds it
 * back, so the two calls undo each other. The vector comes from the constructor, from the "vector"
 * entry of a module setup, or from init when the no-argument constructor was used.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.FloatMatrixOptimizer;
import se.telsatia.breeze.backend.realtime.RtModuleWithReverse;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModule;

public class CenterRtModule implements RtModule, RtModuleWithReverse
{
  private FloatMatrix columnVector;
  
  public CenterRtModule(){}
  
  public CenterRtModule(RtModelParameters.RtModuleSetup setup)
  {
    this(setup.getVector("vector"));
  }
  
  public CenterRtModule(double[] values)
  {
    // Copies the doubles into a float column vector of the same length.
    columnVector = new FloatMatrix(values.length);
    for (int i=0;i<values.length;i++)
      columnVector.put(i, (float)values[i]);
  }
  
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  { 
    FloatMatrixOptimizer.subiColumnVector(data, columnVector);
  }

  @Override 
  public void applyReverse(FloatMatrix data) { FloatMatrixOptimizer.addiColumnVector(data, columnVector); }
  
  @Override 
  public String toString() {
    return "Center";
  }

  public void init(FloatMatrix centering) {
    this.columnVector=centering;
  }
  
}
