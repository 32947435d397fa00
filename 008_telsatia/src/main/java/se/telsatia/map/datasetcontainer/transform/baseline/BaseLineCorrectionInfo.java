/*
 * Describes base-line correction to the transform wizard as a local-update step that acts on
 * variables rather than observations. createTransform builds a BaseLineCorrection, passes it
 * through the inherited applySettingsToTransform, and returns it.
 */
package se.telsatia.map.datasetcontainer.transform.baseline;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class BaseLineCorrectionInfo extends AbstractDataSpectralTransformInfo
{
  
  @Override
  public boolean appliesToObservations()
  {
    return false;
  }
  
  @Override
  public boolean appliesToVariables()
  {
    return true;
  }
  
  @Override
  public AbstractTransform createTransform(AbstractDataMatrix fromCase, boolean fromWizard, AbstractDataInfo info)
  {
    BaseLineCorrection transform = new BaseLineCorrection(info, fromWizard);
    applySettingsToTransform(transform);
    return transform;
  }
  
  @Override
  public AbstractTransform.Type getType()
  {
    return AbstractTransform.Type.localUpdate;
  }
  
  @Override
  public String getWizardInfo()
  {
    return "Base-line correction by linear interpolation from user specified start and end reference index. The height of reference point is average with a given window";
  }

  @Override
  public String toString()
  {
    return "Base-line correction";
  }

}
