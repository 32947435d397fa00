/*
 * Turns a genetic-algorithm chromosome of boolean genes into a two-class split of the
 * observations, written either straight into a model's kept Y matrix or into a data set's class
 * column. It also rescales a Q2 value for progress display. Both setClasses overloads report
 * whether both classes occur, and callers skip model fitting when only one class is present.
 */
package se.telsatia.mda.model.GA.plsda;

import org.jgap.Gene;
import org.jgap.IChromosome;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;

public class PlsDaGAHelper {

  /**
   * Truncates Q2 to tenths (0.856 becomes 8.5) and maps it to 1 plus 1.33 per tenth above 7. So
   * 0.856 gives about 2.995, and any Q2 up to 0.7 gives 1.
   */
  public static double calcRangvalue(double q2) {
    q2 = (int) (q2 * 100) / 10.0;
    double val = Math.max(0, (q2 - 7) * 1.33) + 1;
    return val;
  }

  public static boolean setClasses(ProgressManager pManager, DataSet dataSet, AbstractMVmatrix keepY, IChromosome chromosome) {
    boolean diff = false;
    short prev = -1;
    final int csize = chromosome.size();
    for (int i = 0; i < csize; i++) {
      Gene gene = chromosome.getGene(i);
      boolean value = (boolean) gene.getAllele();
      short realValue = (short) (value ? 2 : 1);
      // A true gene gives the Y row (1, 0) and a false gene gives (0, 1), a one-hot coding of the
      // two classes.
      short real1 = (short) (value ? 1 : 0);
      short real2 = (short) (value ? 0 : 1);
      keepY.setValue(i, 0, real1);
      keepY.setValue(i, 1, real2);

      // Any change between consecutive genes means both classes are present.
      if (prev >= 0 && prev != realValue) {
        diff = true;
      }
      prev = realValue;
    }

    if (diff) {
      // Normalize Y
      final int size = keepY.getN();
      // The loop variable walks Y columns and mean-centers each of the K of them. With 3 of 4
      // genes true, column 0 becomes 0.25 or -0.75. When only one class occurs, keepY keeps its
      // raw one-hot values.
      for (int row = 0; row < keepY.getK(); row++) {
        final double avg = keepY.getColumnMean(row, 0);
        for (int i = 0; i < size; i++) {
          keepY.setValue(i, row, keepY.getValue(i, row) - avg);
        }
      }
    }
    return diff;
  }

  public static boolean setClasses(ProgressManager pManager, DataSet dataSet, InnerColumnClass icc, IChromosome chromosome) {
    boolean diff = false;
    short prev = -1;
    final int csize = chromosome.size();

    // Class writes are bracketed by beginUpdate/endUpdate, and nref maps gene position i to that
    // observation's reference number.
    icc.beginUpdate();
    int nref[] = dataSet.getMatrix(0).getNref();
    for (int i = 0; i < csize; i++) {
      Gene gene = chromosome.getGene(i);
      boolean value = (boolean) gene.getAllele();
      // Class 2 for a true gene, 1 for a false gene.
      short realValue = (short) (value ? 2 : 1);

      icc.setValueShort(nref[i], realValue);

      if (prev >= 0 && prev != realValue) {
        diff = true;
      }
      prev = realValue;
    }
    icc.endUpdate();

    if (diff) {
      ObservationInfo obsDataInfo = dataSet.getObsDataInfo();
      final Category t = icc.getCategory();

      // With both classes present, listeners are told the category changed and the transformation
      // is rerun so the data set's Y reflects the new split.
      DataInfoClassEvent dataInfoClassEvent = new DataInfoClassEvent(obsDataInfo, (byte) 7, t, icc.getObject(), 2);
      obsDataInfo.triggerGlobalEvent(dataInfoClassEvent);

      dataSet.doTransformation(t, pManager);
      dataSet.setTransformationResults();
    }
    return diff;
  }

}
