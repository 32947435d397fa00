/*
 * Builds a confusion-style table of how prediction-set observations were classified, and renders
 * the counts as "count (percent)" strings. Each observation is counted under its actual class,
 * when one is known, and under the class it was predicted into, in a SharedPredictionTable.
 * calculateValues rebuilds the counts by one of two paths: PLS, which tests Y predictions against
 * the low and high cutoffs and an optional DModX limit, or SIMCA, which reads a class column
 * already assigned per observation. A rebuild runs on model updates or a dataset event, or lazily
 * on the next cell read after a cutoff change sets needcalculate. Each rebuild resets rows and
 * columns and fires a structure change on the owning table, so labels and cells are read against
 * the new layout.
 */
package se.telsatia.mda.model.PLS.predictiontable;

import java.util.List;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelListener;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.SIMCA.SIMCApredictionNode;

public class PredictionTableModel extends SimpleTableModel implements ModelListener {

  protected final AbstractModel model;
  protected final AbstractPrediction predictionNode;
  /**
   * Replaced by a new instance on every rebuild and null until the first one; cells and column
   * labels treat null as an empty table.
   */
  private SharedPredictionTable<Integer> predictionTable;
  protected boolean showQuantification = false;
  protected double[] quantification;
  protected boolean hasNonClassifiedByUser = false;
  /**
   * Set true by the SIMCA path, whose class types already name every entry, so getRowDescription
   * then adds no "No class" label.
   */
  protected boolean hasNonClassifiedInClassTypes = false;
  protected boolean belongsToDataSet;
  protected PredictionTable table;
  /**
   * Set by the constructor and the cutoff setters so the next getValueAt_Sort rebuilds before
   * reading; calculateValues clears it.
   */
  protected boolean needcalculate = false;

  public PredictionTableModel(PredictionTable table, AbstractPrediction predictionNode) {
    super(null, 1, 1, false);
    this.table = table;
    this.predictionNode = predictionNode;
    model = predictionNode.getModel();
    if (model != null) {
      model.addModelListener(this);
    }
    if (predictionNode.getDataSet() != null) {
      // Observation-info events of type 7 trigger an immediate rebuild; other event types are
      // ignored.
      predictionNode.getDataSet().getObsDataInfo().addListener(event -> {
        if (event.getType() == 7) {
          calculateValues();
        }
        return true;
      });
    }
    // Defers the first rebuild to the first cell read, so construction does no calculation.
    needcalculate = true;
  }

  @Override
  public void cleanUpChild() {
    // Detaches from the model so its updates no longer rebuild this table.
    if (model != null) {
      model.removeModelListener(this);
    }
    super.cleanUpChild();
  }

  public double getCutOffHigh() {
    return model.getCutOffHigh();
  }

  public double getCutOffLow() {
    return model.getCutOffLow();
  }

  @Override
  public FastDecimal getDoubleAt_Transpose_Sort(int row, int column, FastDecimal value) {
    // transposition is not supported
    return null;
  }

  public AbstractModel getModel() {
    return model;
  }

  /**
   * Returns the object ids behind a cell, using the row layout of getValueAt_Sort. Class rows and
   * the "# Predicted" row come straight from the table, and column 0 of the next two rows lists
   * correctly and incorrectly predicted objects. The blank row at getNumberClasses() - 1 gives
   * null. Without actual classes, every row maps to the table's getNumberClasses() row.
   */
  public List<Integer> getObjects(int row, int column) {
    if (showQuantification) {
      return null;
    } else if (predictionTable.hasActual()) {
      if (row < predictionTable.getNumberClasses() - 1 || row == predictionTable.getNumberClasses()) {
        return predictionTable.getObject(row, column);
      } else if (column == 0 && row == predictionTable.getNumberClasses() + 1) {
        return predictionTable.getCorrectlyObjects();
      } else if (column == 0 && row == predictionTable.getNumberClasses() + 2) {
        return predictionTable.getIncorrectlyObjects();
      } else {
        return null;
      }
    } else {
      return predictionTable.getObject(predictionTable.getNumberClasses(), column);
    }
  }

  @Override
  public String getRowDescription(int columnByte, int row) {
    // Index 0 is the total and index c names class c - 1, the same offset the cells use for column
    // c. The last index, checked against getColumnCount(), is "No class" unless the class types
    // carry their own.
    if (row == 0) {
      return "Total";
    } else if (row == getColumnCount() - 1 && !hasNonClassifiedInClassTypes) {
      return "No class";
    } else {
      return getSubClassDescription(row - 1, columnByte, false);
    }
  }

  @Override
  public String getColumnDescription(int row, int columnByte) {
    if (showQuantification) {
      return getSubClassDescription(row, columnByte, true);
    } else if (predictionTable == null) {
      return "# Predicted";
    } if (predictionTable != null && predictionTable.hasActual()) {
      if (row < predictionTable.getNumberClasses() - 1) {
        return getSubClassDescription(row, columnByte, true);
      } else if (row == predictionTable.getNumberClasses()) {
        return "# Predicted";
      } else if (row == predictionTable.getNumberClasses() + 1) {
        return " - Correctly";
      } else if (row == predictionTable.getNumberClasses() + 2) {
        return " - Incorrectly";
      } else {
        return "";
      }
    } else {
      return "# Predicted";
    }
  }

  @Override
  public String getRowDescriptionTitle(int i) {
    return "Classes";
  }

  @Override
  public Object getValueAt_Sort(int row, int column) {
    // Picks up cutoff changes that only marked the table stale.
    if (needcalculate) {
      calculateValues();
    }

    if (showQuantification) {
      return NiceDataFormat.toString(quantification[row]);
    } else if (predictionTable == null) {
      return "";
    } else if (predictionTable.hasActual()) {
      // Column 0 shows the class row's size against the grand total. Column c shows the count
      // predicted as class c - 1 as a share of that row, left blank when zero. For example, 6
      // objects of a 12-object class predicted as class 0 show in column 1 as "6 (" +
      // toPercent(0.5) + ")".
      if (row < predictionTable.getNumberClasses() - 1) {
        if (column == 0) {
          return format(predictionTable.get(row), predictionTable.getTotal());
        } else {
          int get = predictionTable.get(row, column-1);
          if (get > 0) {
            return format(get, predictionTable.get(row));
          } else {
            return "";
          }
        }
      } else if (row == predictionTable.getNumberClasses() - 1) {
        return "";
      } else if (row == predictionTable.getNumberClasses()) {
        if (column == 0) {
          return format(predictionTable.getTotal(), predictionTable.getTotal());
        } else {
          return format(predictionTable.getTotal(column-1), predictionTable.getTotal());
        }
      } else if (column == 0 && row == predictionTable.getNumberClasses() + 1) {
        return format(predictionTable.getCorrectly(), predictionTable.getTotal());
      } else if (column == 0 && row == predictionTable.getNumberClasses() + 2) {
        // Incorrect is derived as total minus correctly, so the two rows always add up to the
        // total.
        return format(predictionTable.getTotal() - predictionTable.getCorrectly(),
                predictionTable.getTotal());
      } else {
        return "";
      }
    } else {
      // Without actual classes there is one row: the grand total, then each predicted class's
      // count over that total.
      if (column == 0) {
        return format(predictionTable.getTotal(), predictionTable.getTotal());
      } else {
        return format(predictionTable.getTotal(column-1), predictionTable.getTotal());
      }
    }
  }

  @Override
  public void modelUpdated() {
    calculateValues();
  }

  public void setCutOffHigh(double cutOffHigh) {
    // Only marks the table stale; the new cutoff applies on the next cell read.
    model.setCutOffHigh(cutOffHigh);
    needcalculate = true;
  }

  public void setCutOffLow(double cutOffLow) {
    model.setCutOffLow(cutOffLow);
    needcalculate = true;
  }

  @Override
  public void setValueAt_Sort(Object value, int row, int column) {
  }


  protected boolean belongsToModelDataSet() {
    // True only when the prediction runs on the dataset the model was built on; only then are
    // actual classes read from the model's data.
    if (model != null) {
      return predictionNode.getDataSet().equals(model.getDataSet());
    } else {
      return false;
    }
  }

  protected void calculateValues() {
    // Other prediction node types keep the previous table but still clear the stale flag.
    if (predictionNode instanceof PLSpredictionNode) {
      calculateValuesFromPLS();
    } else if (predictionNode instanceof SIMCApredictionNode) {
      calculateValuesFromInnerColumn();
    }

    needcalculate = false;
  }

  @Override
  protected int getColumnDescriptionCountInternal() {
    return 1;
  }

  @Override
  protected int getRowDescriptionCountInternal() {
    return 1;
  }

  private void calculateValuesFromInnerColumn() {

    InnerColumnClass inner = ((SIMCApredictionNode) predictionNode).getInnerColumnClass();

    if (inner == null) {
      // With no class column there is nothing to tabulate, so the table collapses to zero size.
      rows = 0;
      columns = 0;
      table.fireTableStructureChanged();
      return;
    }
    ClassTypes ct = inner.getObject();
    // One column per class type plus the total column at index 0.
    columns = ct.size();
    columns+=1;
    rows = 1;

    hasNonClassifiedByUser = false;
    hasNonClassifiedInClassTypes = true;
    belongsToDataSet = belongsToModelDataSet();

    InnerColumnClass icc = null;
    try {
      // Actual classes come from the model dataset's category named inside the class column's
      // parentheses. A failing lookup leaves icc null, and the table then gets no actual rows.
      icc = belongsToDataSet ? model.getDataSet().getCategory(
              getCategoryName(inner)) : null;
    } catch (Exception e) {
      icc = null;
    }
    // Paired with endCalculations before the structure change is fired.
    predictionNode.beginCalculations();
    AbstractDataMatrix data = predictionNode.getDataSetMatrixToPredictInX();

    int[] outsideRef = data.getNref();

    predictionTable = new SharedPredictionTable<>(columns, columns);

    if (icc != null) {
      // matris med aktuell klass
      ClassTypes ctIcc = icc.getObject();
      // Maps each category type index to the predicted class index with the same description; the
      // index is negative when no predicted class matches.
      int[] cols2ix = new int[ctIcc.size()];
      for (int i = 0; i < cols2ix.length; i++) {
        cols2ix[i] = ct.getTypeDescriptionIndex(ctIcc.getTypeDescription(i));
      }
      // Class rows plus the blank, "# Predicted", "Correctly" and "Incorrectly" rows.
      rows = columns + 3;
      for (int i = 0; i < data.getN(); i++) {
        // An actual class that no model stands for, such as "-", counts as "No class", index 0.
        int actual = cols2ix[icc.getValueShort(outsideRef[i])];
        predictionTable.add(actual < 0 ? 0 : actual, inner.getValueShort(outsideRef[i]), outsideRef[i]);
      }
    } else {
      // no expected classes (category classes) can be added
      for (int i = 0; i < data.getN(); i++) {
        // Only predicted counts are recorded, which gives the single-row layout.
        predictionTable.add(inner.getValueShort(outsideRef[i]), outsideRef[i]);
      }
    }

    predictionNode.endCalculations();
    table.fireTableStructureChanged();
  }

  private String getCategoryName(InnerColumnClass inner) {
    // Returns the text between the first "(" and the final character, so "Pred(Group)" gives
    // "Group". A name without "(", or one starting with it, gives an empty name.
    int ix = inner.getName().indexOf("(");
    if (ix > 0) {
      return inner.getName().substring(ix + 1, inner.getName().length() - 1);
    } else {
      return "";
    }
  }

  private void calculateValuesFromPLS() {
    PLSpredictionNode predictionNode1 = (PLSpredictionNode) predictionNode;

    // A cleaned node has nothing to predict from, so the previous table stays.
    if (predictionNode1 == null || predictionNode1.isCleaned()) {
      return;
    }
    AbstractDataMatrix data = predictionNode1.getDataSetMatrixToPredictInX();
    AbstractMVmatrix ypred = predictionNode1.getYpredLastMatrix();
    if (ypred == null) {
      columns = 0;
      rows = 0;
      table.fireTableStructureChanged();
      return;
    }
    // K is the number of Y classes and N the number of predicted observations.
    int classcount = ypred.getK();
    int ypredcount = ypred.getN();
    int numberNocls = classcount;
    // One total column, one column per class and a "no class" column.
    columns = numberNocls + 2;
    rows = classcount+4;

    hasNonClassifiedByUser = false;
    belongsToDataSet = belongsToModelDataSet();
    TransformedReferenceMatrix matrix = null;
    if (model.getDataSet() != null) {
      matrix = ((PLSModel) model)
              .getTransformedMatrix((byte) 3);
      matrix.beginCalculations();
    }
    predictionNode.beginCalculations();
    // Actual classes exist only when the model has a class matrix with at least one column.
    boolean noclass = matrix == null || matrix.getK() == 0;
    if (!noclass) {
      // Looks for the first observation without a positive class entry. On the model's own
      // dataset, finding one reserves an extra column and ends the scan.
      for (int i = 0; i < ypredcount; i++) {
        int clsthere = -1;
        for (int k = 0; k < matrix.getK(); k++) {
          if (matrix.getValue(i, k) > 0) {
            clsthere = k;
            break;
          }
        }
        if (belongsToDataSet && clsthere < 0) {
          hasNonClassifiedByUser = true;
          columns+=1;
          break;
        }
      }
    }
    // Without actual classes, or on another dataset, only the totals row is shown.
    if (noclass || !belongsToDataSet) {
      rows = 1;
    }

    // Indices 0 to classcount - 1 are classes; index classcount collects unclassified
    // observations, both actual and predicted.
    predictionTable = new SharedPredictionTable<Integer>(numberNocls + 1, numberNocls + 1);
    int[] outsideRef = data.getNref();

    double ycut = model.getCutOffLow();
    double ycutH = model.getCutOffHigh();
    boolean useDcritX = model.isUseDcrit();
    double dcrit = model.getDcritX();
    DenseVector dModX = null;
    // The DModX limit applies only when the model enables it and the node has DModX values.
    if (useDcritX && predictionNode1.getDModX() != null) {
      dModX = predictionNode1.getDModX().getLastRM();
    }

    if (!noclass && belongsToModelDataSet()) {
      // check if included in model and if the predicted have all classes
      int classcountm = matrix.getK();
      for (int i = 0; i < ypredcount; i++) {
        int clsthere = -1;
        // The actual class is the first column with a positive value; a row with none goes to the
        // unclassified index.
        for (int k = 0; k < classcountm; k++) {
          if (matrix.getValue(i, k) > 0) {
            clsthere = k;
            break;
          }
        }

        int added = classcount;

        if (clsthere < 0) {
          clsthere = numberNocls;
        }

        // The predicted class is the largest value strictly above the low cutoff and strictly
        // below the high one. For example, with cutoffs 0.35 and 1.35 and predictions [0.2, 0.9,
        // 1.5], 1.5 is too high and 0.9 wins, giving class 1. If no value qualifies, the
        // observation stays at classcount. On ties the first class is kept.
        double max = ycut;
        // An observation at or above the critical DModX skips the search and stays unclassified.
        if (dModX == null || dModX.get(i) < dcrit) {
          // assume not higher then highest cutoff
          for (int k = 0; k < classcount; k++) {
            double currentMax = ypred.getValue(i, k);
            if (currentMax > max && currentMax < ycutH) {
              max = currentMax;
              added = k;
            }
          }
        }

        predictionTable.add(clsthere, added, outsideRef[i]);

      }
    } else {
      for (int i = 0; i < ypredcount; i++) {
        int added = numberNocls;

        double max = ycut;
        if (dModX == null || dModX.get(i) < dcrit) {
          // assume not higher then highest cutoff
          for (int k = 0; k < numberNocls; k++) {
            double currentMax = ypred.getValue(i, k);
            if (currentMax > max && currentMax < ycutH) {
              max = currentMax;
              added = k;
            }
          }
        }

        // Falls back to the row index when no reference exists for this row.
        predictionTable.add(added, outsideRef != null && i < outsideRef.length ? outsideRef[i] : i);
      }
    }
    // The class matrix began calculations only when the model had a dataset, so it ends them only
    // then.
    if (matrix != null) {
      matrix.endCalculations();
    }
    predictionNode.endCalculations();
    table.fireTableStructureChanged();
  }

  private String format(int total, int get) {
    // The first argument is the count and the second the base. Both are cast to double, so a zero
    // base gives NaN or Infinity instead of throwing.
    String ret = total + " (" + NiceDataFormat.toPercent((double) total / (double) get) + ")";
    return ret;
  }

  private String getSubClassDescription(int i, int columnByte, boolean column) {
    if (predictionNode == null || predictionNode.isCleaned()) {
      return "N/A";
    }
    if (column && predictionNode instanceof PLSpredictionNode) {
      AbstractDataMatrix mat = ((PLSpredictionNode) predictionNode).getYpredLastMatrix();
      if (mat != null) {
        String a = mat.getColumnDescription(i, columnByte);
        // Keeps the text after ": " and before the last ".", so "Y: Red.3" gives "Red".
        a = a.substring(a.indexOf(":") + 2);
        a = a.substring(0, a.lastIndexOf("."));
        return a;
      } else {
        return "N/A";
      }
    } else if (predictionNode instanceof PLSpredictionNode && model != null) {
      AbstractDataMatrix mat = ((PLSModel) model)
              .getTransformedMatrix((byte) 2);
      // Row labels come from the model's transformed matrix, with the text up to ": " removed.
      String a = mat.getColumnDescription(i, columnByte);
      a = a.substring(a.indexOf(":") + 2);
      return a;
    } else {
      // The SIMCA path labels both rows and columns with the class type description at the same
      // index.
      InnerColumnClass ic = ((SIMCApredictionNode) predictionNode).getInnerColumnClass();
      ClassTypes ct = ic.getObject();
      return ct.getTypeDescription(i);
    }
  }

  public SharedPredictionTable<Integer> getPredictionTable() {
    return predictionTable;
  }

}
