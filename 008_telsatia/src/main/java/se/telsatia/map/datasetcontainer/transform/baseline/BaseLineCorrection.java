/*
 * Subtracts a straight baseline from every row. The baseline height at the start and end indices
 * is the mean of original-matrix values in a window around each index, and the value at variable k
 * is reduced by start + k * (end - start) / (endPos - startPos). setUsedValues copies the panel's
 * 1-based positions and window into the used fields. calculateIntermediateMatrix and
 * transformValue both call it before computing. The used fields and the panel values are saved to
 * and restored from short property keys, and applyTransformationLocal processes rows in parallel,
 * writing into localMatrix.
 */
package se.telsatia.map.datasetcontainer.transform.baseline;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class BaseLineCorrection extends AbstractDataTransform
{
  private BaseLineCorrectionPanel settingsPanel = new BaseLineCorrectionPanel(this);

  /**
   * A value of -1 means the fields are not yet set from the panel, and transformValue returns 0
   * while any of them is negative.
   */
  private int usedStartPos = -1;
  private int usedEndPos = -1;
  private int usedWindow = -1;

  public BaseLineCorrection(AbstractDataInfo info, boolean fromWizard)
  {
    super(info, fromWizard);
  }

  public BaseLineCorrection(RandomInputStream in, MapProperty prop) throws IOException
  {
    super(in, prop);
    usedStartPos = prop.getPropertyInt("usp", -1);
    usedEndPos = prop.getPropertyInt("uep", -1);
    usedWindow = prop.getPropertyInt("uw", -1);
    settingsPanel.setStartPos(prop.getPropertyInt("sps", 0));
    settingsPanel.setEndPos(prop.getPropertyInt("eps", 0));
    settingsPanel.setWindow(prop.getPropertyInt("ws", 0));
  }

  public BaseLineCorrection(Transformations tp, AbstractDataTransform from)
  {
    super(tp, from);
    // from must be a BaseLineCorrection, or this cast throws.
    BaseLineCorrection t = (BaseLineCorrection) from;

    usedStartPos = t.usedStartPos;
    usedEndPos = t.usedEndPos;
    usedWindow = t.usedWindow;
    settingsPanel.setStartPos(t.settingsPanel.getStartPos());
    settingsPanel.setEndPos(t.settingsPanel.getEndPos());
    settingsPanel.setWindow(t.settingsPanel.getWindow());
  }

  @Override
  public boolean appliesToY()
  {
    return false;
  }

  @Override
  public AbstractDataMatrix applyTransformationLocal(final AbstractDataMatrix matrix, final Matrix localMatrix,
      final ProgressManager pm) throws Exception
  {
    final int K = matrix.getK();

    // This is the number of observation which is used for this transform
    final int N = matrix.getN();
    final byte[] includedData = getIncludedData();
    final int[] MV_Nnr = matrix.getMissingCountForRows(false);
    final int[] Nref = matrix.getNref();
    final int[] Kref = matrix.getKref();

    new Threader()
    {
      @Override
      protected void doOp(boolean progressMonitored, int start, int end)
      {
        // We should not use the local matrix here to get correct shift
        AbstractDataMatrix mi = getOrigMatrix(matrix);
        // Reading from the original matrix means each row is mapped through Nref, so the window
        // averages come from the matching original row.
        boolean useOrig = mi.isOrigMatrix();
        for (int i = start; i < end; i++)
        {
          int row = i;
          if (useOrig)
            row = Nref[i];

          double startValue = getWindowValue(mi, row, usedStartPos);
          double stopValue = getWindowValue(mi, row, usedEndPos);
          double base = startValue;
          // Slope of the baseline per variable index. For example, with window means of 2.0 at
          // index 0 and 6.0 at index 8, func is 0.5.
          double func = (stopValue - startValue) / (usedEndPos - usedStartPos);

          // Rows that have missing values skip the missing cells, and other rows update every
          // included variable.
          if (MV_Nnr != null && MV_Nnr[i] != 0)
          {
            for (int j = 0; j < K; j++)
              if ((includedData == null || includedData[j] > 0) && !matrix.isMissing(i, j))
              {
                int k = j;
                if (mi.isOrig)
                  k = Kref[j];
                // k is the variable's original index, so the line stays anchored to original
                // positions. For example, base 2.0, func 0.5 and k 4 subtract 4.0.
                localMatrix.set(i, j, localMatrix.get(i, j) - k * func - base);
              }
          } else
          {
            for (int j = 0; j < K; j++)
              if (includedData == null || includedData[j] > 0)
              {
                int k = j;
                if (useOrig)
                  k = Kref[j];
                double val = localMatrix.get(i, j) - base - k * func;
                localMatrix.set(i, j, val);
              }
          }
          // Progress advances by K steps per row, whether or not any cells were skipped.
          if (pm != null)
            pm.incStep(K);
        }
      }
    }.execute(N);
    // The matrix is returned unchanged, because the corrected values live in localMatrix.
    return matrix;
  }

  @Override
  public AbstractTransform<Boolean> cloneThis(Transformations tp)
  {
    return new BaseLineCorrection(tp, this);
  }

  @Override
  public String getName()
  {
    return "Base-line correction";
  }

  @Override
  public int getDefaultPriority()
  {
    return 500;
  }

  @Override
  public String getShortName()
  {
    return "Base-line correction";
  }

  @Override
  public Type getTransformationType()
  {
    return Type.localUpdate;
  }

  @Override
  public byte getTreeType()
  {
    return 14;
  }

  @Override
  public void SaveProperty(RandomOutputStream out) throws IOException
  {
    super.SaveProperty(out);
    out.writePropertyInt("usp", usedStartPos);
    out.writePropertyInt("uep", usedEndPos);
    out.writePropertyInt("uw", usedWindow);
    out.writePropertyInt("sps", settingsPanel.getStartPos());
    out.writePropertyInt("eps", settingsPanel.getEndPos());
    out.writePropertyInt("ws", settingsPanel.getWindow());
  }

  @Override
  public double transformValue(AbstractDataMatrix matrix, int obsI, int varI, int origObsI, int origVarI, double value)
  {
    if (usedStartPos < 0 || usedEndPos < 0 || usedWindow < 0)
      return 0;
    // Refreshes the used values from the panel each call. After cleanUpChild has nulled the panel,
    // this throws NullPointerException.
    setUsedValues();
    AbstractDataMatrix mi = getOrigMatrix(null);
    double start = getWindowValue(mi, origObsI, usedStartPos);
    // Original observation and variable indices are used so the result matches what
    // applyTransformationLocal computes on the original layout.
    return value - start - origVarI
        * ((getWindowValue(mi, origObsI, usedEndPos) - start) / (usedEndPos - usedStartPos));
  }

  @Override
  protected void calculateIntermediateMatrix(ProgressManager pm, AbstractDataMatrix oldMatrix, boolean firstTransform)
      throws Exception
  {
    setUsedValues();
  }

  @Override
  protected byte changeEffects()
  {
    return 2;
  }

  @Override
  protected void cleanUpChild()
  {
    super.cleanUpChild();
    settingsPanel = null;
  }

  /**
   * Prefers the original matrix of the enclosing Case. If there is none, the argument comes back
   * as is, which is null when called from transformValue.
   */
  protected AbstractDataMatrix getOrigMatrix(AbstractDataMatrix matrix)
  {
    // Transferring the values to the orig index
    Case mp = (Case) DataTreeManager.getAncestorNull(this, Case.class);
    if (mp != null && mp.getOriginalMatrix() != null)
      matrix = mp.getOriginalMatrix();
    return matrix;
  }

  @Override
  protected void initiateGUILocal()
  {
    mainPanel.add(settingsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.1,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
  }

  /**
   * Averages up to usedWindow values starting at j - usedWindow / 2, skipping indices outside
   * 0..K-1. For example, window 5 at j = 1 covers -1..3, so it averages the 4 values at 0..3. A
   * window of 0 falls back to the value at j, or at the last column if j is past the end.
   */
  private double getWindowValue(AbstractDataMatrix mi, int i, int j)
  {
    int shift = usedWindow / 2;
    int n = 0;
    double val = 0;
    for (int k = 0; k < usedWindow; k++)
    {
      int kwin = j + k - shift;
      if (kwin >= 0 && kwin < mi.getK())
      {
        val += mi.getValue(i, kwin);
        n++;
      }
    }
    if (n > 0)
      return val / n;
    if (j < mi.getK())
      return mi.getValue(i, j);
    else
      return mi.getValue(i, mi.getK() - 1);
  }

  private void setUsedValues()
  {
    // Panel positions are 1-based, so panel start 1 becomes index 0.
    usedStartPos = settingsPanel.getStartPos() - 1;
    usedEndPos = settingsPanel.getEndPos() - 1;
    usedWindow = settingsPanel.getWindow();
  }
}
