/*
 * Describes a PCA model type to the model-creation wizard and builds the model from a ModelInit.
 * createNewModel either reuses the CrossvalidationModel that init's data tree interface already
 * is, or builds a new PCAModel over init's data set. It then copies the name, the full/partial
 * type, the crossvalidation settings and the DModX flag from init onto the model and returns it.
 */
package se.telsatia.mda.model.PCA;

import javax.swing.ImageIcon;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.mda.model.AbstractCVModelInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.CrossvalidationModel;

public class PCAModelInfo extends AbstractCVModelInfo
{
  public PCAModelInfo()
  {
  }

  //Override
  public String getType()
  {
    return "pca";
  }

  //Override
  public ImageIcon getWizardImage()
  {
    return null;
  }

  //Override
  public String getWizardInfo()
  {
    return "Create new PCA Model";
  }

  //Override
  public boolean supportData(DataTreeInterface dti)
  {
    // Accepts exactly the data that the base class accepts.
    if (!super.supportData(dti))
    {
      return false;
    }
    return true;
  }

  //Override
  public String toString()
  {
    return "PCA Model";
  }

  //Override
  protected AbstractMDAModel createNewModel(ProgressManager pm, ModelInit init, int[] refOrig,
                                            int[] refCalc, int nrCatCvGroups, String modelTypeName)
  {
    DataSet dataSet = init.getDataSet();
    CrossvalidationModel model;
    String modelName = init.getModelName();
    // When the tree interface is already a CrossvalidationModel it is reused, so pm, refOrig and
    // init.removeZeroVariance are not used on this path.
    if (init.getDataTreeInterface() instanceof CrossvalidationModel)
    {
      model = (CrossvalidationModel)init.getDataTreeInterface();
    }
    else
    {
      model = new PCAModel(pm, dataSet, refOrig, true, init.removeZeroVariance);
    }
    // A non-null refOrig makes the caller's modelTypeName replace the name held by init.
    if (refOrig != null)
    {
      modelName = modelTypeName;
    }
    model.setName(modelName);
    model.setType(init.typeisfull);
    model.setCrossvalidation(init.crossvalidationType, init.nr_groups, init.cvCategoryName,
                             init.hasConfidenceInterval());
    model.setCalcDmodX(init.calcDmodx);
    return model;
  }
}
