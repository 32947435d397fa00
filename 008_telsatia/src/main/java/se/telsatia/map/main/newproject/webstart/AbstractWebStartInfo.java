package se.telsatia.map.main.newproject.webstart;

import javax.swing.ImageIcon;

import se.telsatia.map.main.newproject.AbstractProjectInfo;
import se.telsatia.map.main.newproject.NewProjectWizard;

/**
 * Base info class for creating a Web Start project.
 * 
 */
public abstract class AbstractWebStartInfo extends AbstractProjectInfo {

  /**
   * Shared by every Web Start subclass.
   */
  private static final ImageIcon imageIcon = new ImageIcon( NewProjectWizard.class.getResource( "image/webstart.gif" ) );

  /**
   * Creates new class
   *
   */
  public AbstractWebStartInfo() {}

  /**
   * Returns <b>true</b>.
   *
   * @return a <code>boolean</code> value
   */
  public boolean canFinish() {
    return true;
  }

  /**
   * Returns <b>true</b>.
   *
   * @return a <code>boolean</code> value
   */
  public boolean canNext() {
    return true;
  }

  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  public String getWizardInfo() {
    return "Creates a Web Start Project";
  }

  public String toString() {
    return "New (Web Start)";
  }

  /**
   * There are no resources to release here.
   */
  protected void cleanUpChild() {
  }

}
