/*
 * Model that does nothing: every transformation and update method has an empty body, and every
 * getter or factory returns null. Callers receive null for the prediction, table model, local
 * prediction node, matrix lookups, model name, results and the Y index array, so code handed an
 * EmptyModel has to cope with those nulls.
 */
package se.telsatia.breeze.frontend.common.view;

import java.util.Properties;

import no.uib.cipr.matrix.DenseMatrix;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelResults;
import se.telsatia.map.model.AbstractPrediction;

public class EmptyModel extends AbstractModel {

  public void applyTransformationX(AbstractDataMatrix data) {

  }

  public void applyTransformationY(AbstractDataMatrix data) {

  }

  public AbstractPrediction createPredictionLocal(ProgressManager progress, DataSet m1,
      Properties properties) {
    return null;
  }

  public AbstractTModel createTableModel() {
    return null;
  }

  @Override
  public AbstractPrediction getLocalPredictionNode() {
    return null;
  }

  /**
   * @see se.telsatia.map.model.AbstractModel#getMatrixByName(java.lang.String)
   */
  @Override
  public AbstractDataMatrix getMatrixByName(String string) {
    // Returns null for any name, including names other models would resolve.
    return null;
  }

  @Override
  public String getModelName() {
    return null;
  }

  public AbstractModelResults getResults() {
    return null;
  }

  /**
   * Returns null rather than an empty array.
   */
  public int[] getYindx() {
    return null;
  }

  public void reverseTransformationsX(DenseMatrix x, int[] indx1, boolean center) {

  }

  public void reverseTransformationsY(DenseMatrix y, int[] indx2, boolean isTest) {

  }

  protected void doUpdateLocal(ProgressManager progress) {

  }

  protected void setProtectedLocal(ProgressManager progress, boolean isProtected) {

  }

}
