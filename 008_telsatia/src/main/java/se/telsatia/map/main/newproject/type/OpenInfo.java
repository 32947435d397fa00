package se.telsatia.map.main.newproject.type;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.AbstractProjectInfo;
import se.telsatia.map.main.newproject.NewProjectWizard;

/**
 * Info class that opens a project
 * 
 */
public class OpenInfo extends AbstractProjectInfo {

  /**
   * Loaded once per class from the wizard's image folder and shared by all instances.
   */
  private static final ImageIcon imageIcon = new ImageIcon( NewProjectWizard.class.getResource( "image/open.gif" ) );

  /**
   * Creates new class
   *
   */
  public OpenInfo() {}

  /**
   * Returns <b>true</b>.
   *
   * @return a <code>boolean</code> value
   */
  public boolean canNext() {
    return true;
  }

  /**
   * Returns <b>true</b>.
   *
   * @return a <code>boolean</code> value
   */
  public boolean canFinish() {
    return true;
  }

  /**
   * Always return null
   *
   * @return an <code>Vector</code> value
   */
  public Vector<JComponent> createWizard() {
    // Null means this choice adds no wizard pages; it can finish right away.
    return null;
  }

  /**
   * Lets the user open an existing project
   *
   * @param container a <code>ProjectsContainer</code> value
   * @return always <code>null</code>
   */
  public Project_GUI createProject( ProjectsContainer container ) {

    // The null event and false flag are handed straight to the main window, which runs its own
    // open flow.
    Main_GUI.get().openProject( (ActionEvent) null, false );

    // Returns null because the project is opened through the main window, not built here.
    return null;
  }

  /**
   * It does nothing
   *
   */
  protected void cleanUpChild() {}

  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  public String getWizardInfo() {
    return "Allows the user to select and continue working on an existing project.";
  }

  public String toString() {
    return "Open";
  }

}
