/*
 * Sets the menu path under which spectral transformations are grouped.
 */
package se.telsatia.map.datasetcontainer.transform;

public abstract class AbstractDataSpectralTransformInfo extends AbstractDataTransformInfo {

   @Override
   public String getPath() {
      return "Transformation (Spectral)";
   }
}
