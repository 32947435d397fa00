package se.telsatia.map.main;

import se.telsatia.map.common.BooleanArray;

/**
 * Interface for Plots and other displays to use for selection of coordinates
 */
public interface SelectionInterface {

  /**
   * Callers treat the returned array as the rows to include, as in the "New DataSet" action.
   */
  BooleanArray setSecondaryArray(BooleanArray array);

  BooleanArray setPrimaryArray(BooleanArray array);

  boolean hasInteractSecond();

  void autoCreateLayerFromClass(String selectedClass, boolean beFalse);

  boolean isAutoCreateLayerFromClass();
}
