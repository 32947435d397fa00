/*
 * Pairs an AWT Image with a data tree node; get returns that same node for any key, and
 * cleanUpChild drops both references.
 */
package se.telsatia.map.main.script;

import java.awt.Image;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class ImageDataClass extends CleanUpClass implements BasicTreeInterface {

  private DataTreeInterface dti;
  private Image image;

  public ImageDataClass(DataTreeInterface dti, Image image) {
    this.dti = dti;
    this.image = image;
  }

  public DataTreeInterface get(String key) {
    return dti;
  }

  public Image getImage() {
    return image;
  }

  @Override
  protected void cleanUpChild() {
    dti = null;
    image = null;
  }
}
