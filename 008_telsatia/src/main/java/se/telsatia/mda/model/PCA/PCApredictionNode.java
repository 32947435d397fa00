/*
 * Applies a fitted PCA model to a prediction data set, one component per round. The constructor
 * builds the transformed matrix predX through resetPrediction, registers the result matrices
 * through PCApredictions, and runs calcAllPredictions. Each calcOnePrediction projects the
 * residual X onto the model's next loading vector, stores the scores, deflates predX, and may
 * append DModX and Hotelling T2 rows. removeOnePrediction adds the last score-loading product
 * back. predMR shares pred's matrices: index 0 holds scores, 1 holds DModX and 2 holds Hotelling
 * T2.
 */
package se.telsatia.mda.model.PCA;

import java.io.IOException;
import java.util.Properties;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.IniManager;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.AnalysPredictionNode;
import se.telsatia.mda.model.SIMCA.SIMCAModel;

public class PCApredictionNode extends AnalysPredictionNode
{
  /**
   * Holds the three prediction result matrices, in the order of resultNames.
   */
  public class PCApredictions extends AbstractMDAResults
  {
    public PCApredictions(AbstractDataNode parent, AbstractDataMatrix test)
    {
      super(parent, PCApredictionNode.this.dataSet, resultNames.length);
      // Every matrix is built on the observation rows and the test matrix, and is added as a tree
      // child of parent. All matrices except the first are flagged as non-vector.
      for (int i = 0; i < mr.length; i++)
      {
        mr[i] = new ModelMatrix(obs, test);
        mr[i].setName(resultNames[i]);
        mr[i].setHtmlName(htmlResultNames[i]);
        mr[i].setMatrixInfo(resultInfo[i]);
        if (i > 0)
          mr[i].setVector(false);
        parent.addTreeNode(mr[i]);
      }
    }

    /**
     * Reads matrices by loadResultNames, which the outer load constructor sets before this runs.
     */
    public PCApredictions(RandomInputStream in, MapProperty property) throws IOException
    {
      super(in, property, loadResultNames);
    }

    public Object[] getCompData(int index, boolean doPlot)
    {
      return null;
    }

    public ModelMatrix getDModX()
    {
      return null;
    }

    public ModelMatrix getHotellingT2()
    {
      return null;
    }

    public ModelMatrix getTpred()
    {
      return mr[0];
    }

    public void Save(RandomOutputStream out) throws IOException
    {
      save(out, resultNames);
    }
  }

  /**
   * The order fixes the predMR indices used throughout: 0 scores, 1 DModX, 2 Hotelling T2.
   */
  private final static String[] resultNames = new String[]
                                              {
                                              "Tpred", "ObsDMXpred",
                                              "Hotelling T2 pred"}
      ;
  /**
   * Names found in files whose save version is below 102, where index 1 was stored as "DModXpred".
   */
  private static final String[] pre102ResultNames =
      new String[]
      {"Tpred", "DModXpred", "Hotelling T2 pred"};

  private final static String[] htmlResultNames = new String[]
                                                  {
                                                  "<html><b>T</b>pred</html>",
                                                  "<html>ObsDM<b>X</b>pred</html>",
                                                  "<html>Hotelling T2 pred</html>"};

  private final static String[] resultInfo = new String[]
                                             {
                                             "Predicted Scores in <b>X</b>",
                                             "Predicted Observation Distance to Model in <b>X</b>",
                                             "Hotelling T2 pred"};
  /**
   * Static, so it holds the choice made by the most recent load, and that choice is shared by
   * every instance.
   */
  private static String[] loadResultNames = resultNames;

  private PCApredictions pred;
  private AbstractMVmatrix predX;

  public PCApredictionNode(ProgressManager pm, AbstractMDAModel model,
                           DataSet predDataSet) throws Exception
  {
    this(pm, model, predDataSet, null, true);
  }

  public PCApredictionNode(ProgressManager pm, AbstractMDAModel model,
                           DataSet predDataSet, Properties properties, boolean createPredClasses)
  {
    // resetPrediction must run before predX is used, because it creates predX. pred is still null
    // at that point, so no results are reset.
    super(model, predDataSet, properties, createPredClasses);
    resetPrediction();
    predX.setName("Xres Test");
    predX.setHtmlName("<html><b>X</b>res Test</html>");
    addTreeNode(predX, model);
    pred = new PCApredictions(this, predX);
    predMR = pred.getMR();
    calcAllPredictions(pm);
  }

  public PCApredictionNode(RandomInputStream in, MapProperty property) throws IOException
  {
    super(in, property);
    // Version 102 and later files use the current names, and older files use the pre-102 names.
    if (in.getSaveVersion() < 102)
    {
      loadResultNames = pre102ResultNames;
    }
    else
    {
      loadResultNames = resultNames;
    }
    // Restores predX from the "Te" node that SavePropertyLocal writes.
    predX = (AbstractMVmatrix)property.resolveNodeFromName(in, "Te");
    pred = new PCApredictions(in, property);
    predMR = pred.getMR();
  }

  public boolean canCalculate()
  {
    return predX.getMatrixSize() > 0;
  }

  public void cleanUpChild()
  {
    super.cleanUpChild();
    if (pred != null)
    {
      pred.cleanUp();
      pred = null;
    }
    predX = null;
  }

  public void createPredictionClasses()
  {
    // Nothing to classify when no DModX rows exist, and models whose tree parent is a SIMCAModel
    // are skipped.
    if (predMR[1] == null || predMR[1].getMatrixSize() == 0 ||
        model.getTreeParent() instanceof SIMCAModel)
    {
      return;
    }
    PCAModel pcaModel = (PCAModel)model;
    AbstractDataInfo di = dataSet.getObsDataInfo();
    if (di == null)
    {
      return;
    }

    // Reuses the observation info's PredictionClasses column of type 11, or creates one with one
    // entry per row.
    PredictionClasses predGcb = (PredictionClasses)di.
        getGroupColumnByType(11);
    if (predGcb == null)
    {
      predGcb = new PredictionClasses(di.getRowCount());
      di.addTreeNode(predGcb);
    }

    String name = "Pred. " + model.toString();
    InnerColumnClass col = predGcb.getPredictionClass(model, name);
    col.beginUpdate();
    ClassTypes ct = new ClassTypes(col);
    ct.addString(pcaModel.toString());
    col.holdObject(ct);

    // loadRef maps prediction row i to its row in the observation info. When it is null, row i is
    // used as is.
    int[] loadRef = predX.getNref();
    boolean calcDcrit = pcaModel.isUseDcrit();
    if (calcDcrit)
    {
      DenseVector dModX = predMR[1].getLastRM();
      double dcritX = pcaModel.getDcritX();
      int s = dModX.size();
      for (int i = 0; i < s; i++)
      {
        // Marks 1 when DModX is under the limit. For example, with dcritX 1.5, a value of 1.2
        // gives 1 and a value of 1.8 gives 0.
        short b = (short)(dModX.get(i) < dcritX ? 1 : 0);
        col.setValueShort( (loadRef != null) ? loadRef[i] : i,b);
      }
    }
    if (pcaModel.isUseHotelling())
    {
      DenseVector hotellingT2 = predMR[2].getLastRM();
      double criticalHotelling = pcaModel.getHotellingt2();
      int hSize = hotellingT2.size();
      for (int i = 0; i < hSize; i++)
      {
        // When both tests are on, a row that already failed DModX stays 0, so a final 1 requires
        // passing both.
        if (calcDcrit && col.getValueShort( (loadRef != null) ? loadRef[i] : i) == 0)
        {
          continue;
        }
        short b = (short)(hotellingT2.get(i) < criticalHotelling ? 1 : 0);
        col.setValueShort( (loadRef != null) ? loadRef[i] : i, b);
      }
    }
    // With neither criterion enabled, every row is marked 1.
    if (!calcDcrit && !pcaModel.isUseHotelling())
    {
      col.fillColumn( (short)1);
    }
    col.endUpdate();
    di.triggerGlobalEvent(new DataInfoClassEvent(di, (byte) 7,
                                                 null, ct, 3));
  }

  public void finishPrediction(ProgressManager pm)
  {
    if (predClasses)
    {
      createPredictionClasses();
    }
  }

  public ModelMatrix getDModX()
  {
    return getPredMR(1);
  }

  public ModelMatrix getHotellingT2()
  {
    return getPredMR(2);
  }

  public PCApredictions getPredictions()
  {
    return pred;
  }

  //Override
  public byte getTreeType()
  {
    return 2;
  }

  public AbstractMVmatrix getXMatrix()
  {
    return predX;
  }

  /**
   * Rebuilds X as the sum over all rounds of the score vector times the transposed model loading.
   * For two rounds this is t0·p0ᵀ + t1·p1ᵀ. It returns null when no round has run. Otherwise the
   * model's X transformations are reversed before wrapping the result.
   */
  public MVmatrix getYMatrix()
  {
    AbstractMDAResults res = (AbstractMDAResults)model.getResults();
    DenseMatrix Mpred = null;
    for (int r = pred.getRound() - 1; r >= 0; r--)
    {
      DenseMatrix tq = MatrixExtensions.timesTransposeOf(predMR[0].
          getRM(r),
          res.getMR()[1].getRM(r));
      if (Mpred != null)
      {
        Mpred.add(1.0, tq);
      }
      else
      {
        Mpred = tq;
      }
    }
    if (Mpred == null)
    {
      return null;
    }
    model.reverseTransformationsX(Mpred, predX.getKref(), pred.getRound() > 1);
    return new MVmatrix(Mpred, true);
  }

  //Override
  public void SavePropertyLocal(RandomOutputStream out) throws IOException
  {
    // The write order (base properties, the "Te" node, then the results) must match the order the
    // load constructor reads in.
    super.SavePropertyLocal(out);
    out.writePropertyNode("Te", predX);
    pred.Save(out);
  }

  protected AbstractMDAResults calcOnePrediction(ProgressManager pm)
  {
    beginCalculations();
    AbstractMDAResults res = (AbstractMDAResults)model.getResults();
    // The current round count is also the index of the model loading vector to apply next.
    int r = pred.getRound();
    DenseVector p = res.getMR()[1].getRM(r);
    DenseVector t = predX.times(p);
    if (predX.hasMissing())
      AbstractMDAModel.nipalsRowMv(predX, p, t);
    // Deflates predX by t·pᵀ, so the next round works on the residual.
    MatrixExtensions.minusEqualsTimesTransposeOf(predX, t, p);
    predMR[0].addRow(t);
    // With optimize set, DModX and T2 are computed only on the model's final round. For a 3-round
    // model that is r = 2.
    if (calcDModXY && ! (optimize && r != res.getRound() - 1))
    {
      // The per-round scalar comes from result matrix 13 when it exists, and defaults to 1.0
      // otherwise.
      ModelMatrix dModXCountMatr = res.getMR(13);
      double dModXCount = 1.0;
      if (dModXCountMatr != null)
      {
        dModXCount = dModXCountMatr.getScalar(r);
      }
      predMR[1].addRow(model.predictDModXY(predX, r + 1, dModXCount));
      model.calculateHotellingT2(predMR[2], predMR[0], model.getResults().getMatrix(5));
    }
    predMR[1].setVisibleInTree(calcDModXY);
    // The round advances last, so getRound equals the number of score rows already stored.
    pred.IncRound();
    endCalculations();
    return pred;
  }

  protected void removeOnePrediction() throws Exception
  {
    beginCalculations();
    AbstractMDAResults res = (AbstractMDAResults)model.getResults();
    // Takes the last score row and the model's last loading vector, and adds their product back
    // into predX to undo that round's deflation.
    DenseVector tq = predMR[0].getLastRM();
    DenseVector p = res.getMR()[1].getLastRM();
    predX.plusEqualsMV(MatrixExtensions.timesTransposeOf(tq, p));
    pred.removeLastRow();
    endCalculations();
  }

  //Override
  protected void resetPrediction()
  {
    // Rebuilds predX from the data set matrix with the configured prediction data type, passing
    // the previous predX in. It then applies the model's X transformations, so predX matches the
    // model's preprocessing.
    checkDimensions();
    predX = getDataSetMatrixToPredictInX().
        subMatrix(predX, null, null,
                  IniManager.getPredictionDataType());
    predX.beginCalculations();
    model.applyTransformationX(predX);
    // pred is null during construction. On later resets, the results are cleared against the new
    // predX.
    if (pred != null)
    {
      pred.resetResults(this, predX, null);
    }
    predX.endCalculations();
  }
}
