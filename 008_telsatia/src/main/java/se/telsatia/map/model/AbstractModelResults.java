package se.telsatia.map.model;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

/**
 * Results of a fitted model, split into result matrices and optional rounds.
 */
public abstract class AbstractModelResults extends CleanUpClass {

  public abstract ModelMatrix getMatrix(int mType);
  public abstract int getRound();
  
//This is used to get stuff from the results to pass out to a plot...
  public abstract Object getCompData(int c,int rc);
  //Description of the given component
  public String getComponentDescription(int row) { return "N/A"; } 
  public abstract ModelMatrix[] getMR();
  public abstract boolean hasRounds();
}
