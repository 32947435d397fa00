/*
 * Scores a chromosome's two-class split by the cumulative cross-validated Q2 of a PLS-DA model
 * fitted to it. The constructor adds a class column "Type" with classes A and B to the data set.
 * evaluate takes the worker id from the chromosome's application data and looks up that worker's
 * holder. On first use it builds the holder's PLS-DA model through the class column; afterwards it
 * writes the split directly into the model's kept Y and does a fast update. One-class splits and
 * exceptions score 0, and each new best fitness is logged and moves the progress bar.
 */
package se.telsatia.mda.model.GA.plsda;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jgap.FitnessFunction;
import org.jgap.IChromosome;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.mda.model.PLS.PLSModel;

public class ThreadFitnessFunction extends FitnessFunction {

  /**
   * A per-worker holder keyed by worker id, which keeps its own PLS model so each worker updates
   * its model separately.
   */
  private static class ThreadDataSet {
    private final DataSet dataSet;
    private final InnerColumnClass icc;
    private PLSModel model;

    public ThreadDataSet(final DataSet dataSet) throws Exception {
      this.dataSet = dataSet;
      icc = dataSet.getCategory(ThreadFitnessFunction.DEFAULT_NAME);
    }
  }

  private final ProgressManager pManager;
  /**
   * An empty progress manager for internal model and transformation work, so that only
   * best-fitness changes move the caller's progress.
   */
  private final ProgressManager internalManager = ProgressManager.createEmpty();
  private final DataSet dataSet;
  private final InnerColumnClass icc;
  /**
   * The highest fitness seen so far across all evaluations; it gates logging and progress updates.
   */
  private double fittest = 0;
  private final HashMap<Integer, ThreadDataSet> hashMap = new HashMap<>();

  /**
   * Counts evaluate calls, which the log uses for the average time per evaluation.
   */
  private int iindex = 0;
  private int maxcomponents = 5;
  private final static String DEFAULT_NAME = "Type";
  private final double PLSDA_COMPONENTS = -1;
  private final boolean forceprint = false;
  private long time = 0;
  private final int evolution = 0;

  public ThreadFitnessFunction(final ProgressManager pManager, final DataSet dataSet, int maxcomponents) throws RuntimeException {
    this.pManager = pManager;
    this.dataSet = dataSet;
    this.maxcomponents = maxcomponents;

    // Adds a locally added category modification on observations named "Type". The event and
    // updateClasses announce the new classes A and B.
    final Category category = (Category) dataSet.createModification(internalManager, "obs", "category");
    category.setDefaultType(AbstractTransform.Type.localAdd);
    category.setName(DEFAULT_NAME);
    icc = category.getInnerColumn();
    icc.addClass("A", "blue");
    icc.addClass("B", "green");

    ObservationInfo obsDataInfo = dataSet.getObsDataInfo();
    DataInfoClassEvent dataInfoClassEvent = new DataInfoClassEvent(obsDataInfo, (byte) 0, category, category.getClassTypes(), 0);
    obsDataInfo.triggerGlobalEvent(dataInfoClassEvent);
    category.updateClasses();

  }

  /**
   * Deletes every worker's model. An entry whose model was never created is skipped.
   */
  public void cleanUp() {
    for (Map.Entry<Integer, ThreadDataSet> entry : hashMap.entrySet()) {
      final ThreadDataSet threadDataSet = entry.getValue();
      if (threadDataSet.model != null) {
        threadDataSet.model.delete();
      }
    }
  }

  public double evaluateSetup(final int index) throws Exception {
    final ThreadDataSet threadDataSet;
    synchronized (this) {
      threadDataSet = hashMap.get(index);
    }
    Properties scriptParam = new Properties();
    scriptParam.put("ycategory", DEFAULT_NAME);
    scriptParam.put("crossvalidation", "true");
    scriptParam.put("cvfull", "false");
    scriptParam.put("cvtype", "evenlyspread");
    scriptParam.put("dmodx", "false");
    scriptParam.put("keep", "true");
    scriptParam.put("maxcomponents", String.valueOf(maxcomponents));
    scriptParam.put("autofit", "true");

    final double val;
    // The first call per worker builds the model with keep enabled, which lets later evaluations
    // reach its Y through getKeepY. Later calls refit with doUpdateLocalFast and score 0 if that
    // fails.
    if (threadDataSet.model == null) {
      threadDataSet.model = (PLSModel) createModel(threadDataSet.dataSet, scriptParam);
      threadDataSet.model.setCalcDmodX(false);
      threadDataSet.model.setKeep();
      threadDataSet.model.setRecalcautofit(true);

    } else {
      if (!threadDataSet.model.doUpdateLocalFast(internalManager)) {
        return 0;
      }
    }

    ModelMatrix param = (ModelMatrix) threadDataSet.model.get("q2y_cum");
    val = param.getLastScalar();
    // Fitness is (10·Q2)^4, so a Q2 of 0.8 gives 4096 against 625 for 0.5, sharply favouring
    // better splits. A negative Q2 scores 0.
    double q2 = val * 10;
    if (q2 < 0) {
      q2 = 0;
    } else {
      // a much steeper function
      q2 = q2 * q2 * q2 * q2;
    }

    if (q2 > fittest) {

      ModelMatrix param2 = (ModelMatrix) threadDataSet.model.get("nit");
      fittest = q2;
      final double pass = (System.currentTimeMillis() - time) / 1000.0;
      System.out.println(index + ", " + iindex + ", " + evolution + ", " + NiceDataFormat.toString(val) + ", value="
          + NiceDataFormat.toString(PlsDaGAHelper.calcRangvalue(val)) + ", fitness="
          + NiceDataFormat.toString(q2) + ", components=" + threadDataSet.model.getComponentsInt() + ", time="
          + NiceDataFormat.toString(pass) + ", average=" + NiceDataFormat.toString(pass / iindex)
          + ", nit=" + param2.getLastScalar());

      // Progress is 25·calcRangvalue − 25, so a Q2 of 0.856 gives 49 and any Q2 up to 0.7 gives 0.
      int val2 = (int) ((PlsDaGAHelper.calcRangvalue(val) * 25) - 25);
      pManager.setProgressValue(val2);
    }

    return q2;
  }

  /**
   * Synchronized because the first evaluation per worker writes the split through the class column
   * and reruns the data set's transformation before its model exists.
   */
  public synchronized double evaluateSync(final ThreadDataSet threadDataSet, final IChromosome c, final int index) throws Exception {
    if (PlsDaGAHelper.setClasses(internalManager, threadDataSet.dataSet, threadDataSet.icc, c)) {
      if (threadDataSet.dataSet.hasY() > 0) {
        return evaluateSetup(index);
      }

    }
    return 0;
  }

  /**
   * One gene per observation, taken as the row count of the first matrix.
   */
  public int getClassSize() {
    return dataSet.getMatrix(0).getN();
  }

  public InnerColumnClass getIcc() {
    return icc;
  }

  public void resetTime() {
    time = System.currentTimeMillis();
  }

  @Override
  protected double evaluate(final IChromosome c) {
    try {
      iindex++;

      int index = 0;
      // The application data is the worker id set by the breeder or by the neighbourhood search;
      // without it, worker 0's holder is used.
      final Object applicationData = c.getApplicationData();
      if (applicationData instanceof Integer) {
        index = (int) applicationData;
      }

      {
        ThreadDataSet param;
        // The lookup and insert are done under the lock because workers share hashMap.
        synchronized (this) {
          param = hashMap.get(index);
          if (param == null) {
            param = createDataSet(dataSet);
            hashMap.put(index, param);
          }
        }
        final ThreadDataSet threadDataSet = param;

        if (threadDataSet.model == null) {
          return evaluateSync(threadDataSet, c, index);
        }

        final AbstractMVmatrix keepY = threadDataSet.model.getKeepY();

        // With a model in place, the one-hot split goes straight into its kept Y. A false result
        // means only one class is present, which scores 0.
        final boolean xsetClasses = PlsDaGAHelper.setClasses(internalManager, threadDataSet.dataSet, keepY, c);
        if (xsetClasses) {
          if (threadDataSet.dataSet.hasY() > 0) {
            return evaluateSetup(index);
          }

        }
      }
    } catch (Exception e) {
      ErrorHandler.logAndReportException(e);
    }
    return 0;
  }

  private synchronized ThreadDataSet createDataSet(final DataSet dataSet) throws Exception {
    return new ThreadDataSet(dataSet);
  }

  private synchronized AbstractModel createModel(final DataSet dataSet, final Properties scriptParam) throws Exception {
    // Model creation is serialized on this object; PLSDA_COMPONENTS is passed as the component
    // argument.
    return dataSet.createModel(internalManager, "PLS-DA", Double.valueOf(PLSDA_COMPONENTS), scriptParam);
  }

}
