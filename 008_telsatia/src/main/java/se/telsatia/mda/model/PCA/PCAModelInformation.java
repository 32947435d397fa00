/*
 * A container window titled "PCA-Models" for a case, with columns taken from PCAModel's component
 * names. It creates PCAModelInfo descriptors and accepts only model infos of that class.
 */
package se.telsatia.mda.model.PCA;

import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.mda.model.AbstractMDAContainerWindow;

public class PCAModelInformation extends AbstractMDAContainerWindow
{
  public PCAModelInformation(Case modelCase, DataContainer dataContainer)
  {
    super("PCA-Models", modelCase, PCAModel.getComponentNames(), dataContainer);
  }

  //Override
  public AbstractModelInfo createModelInfo()
  {
    return new PCAModelInfo();
  }

  //Override
  public boolean supportInfo(AbstractModelInfo modelInfo)
  {
    return modelInfo instanceof PCAModelInfo;
  }

  //Override
  protected String getModeltype()
  {
    return "PCA";
  }
}
