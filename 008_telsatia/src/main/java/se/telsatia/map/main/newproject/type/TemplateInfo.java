package se.telsatia.map.main.newproject.type;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.AbstractProjectInfo;
import se.telsatia.map.main.newproject.NewProjectWizard;

/**
 * This object just creates a new empty project.
 * 
 */
public class TemplateInfo extends AbstractProjectInfo {

  /**
   * This shares the same image file as the routine analysis choice.
   */
  private static final ImageIcon imageIcon = new ImageIcon( NewProjectWizard.class.getResource( "image/template.gif" ) );

  /**
   * Creates new class
   *
   */
  public TemplateInfo( AbstractWizard npw ) {}

  public boolean canFinish() {
    return true;
  }

  public boolean canNext() {
    // No later pages exist, so only finish is offered.
    return false;
  }

  /**
   * Creates a new empty project
   *
   * @param container a <code>ProjectsContainer</code> value
   * @return a <code>Project_GUI</code> value
   */
  public Project_GUI createProject( ProjectsContainer container ) {
    // Builds the empty project directly and returns it to the caller.
    return Project_GUI.createNewProject( true );
  }

  /**
   * Always return null
   *
   * @return an <code>Vector</code> value
   */
  public Vector<JComponent> createWizard() {
    return null;
  }

  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  public String getWizardInfo() {
    return "Creates a new, empty, project.";
  }

  /**
   * It does nothing
   *
   */
  protected void cleanUpChild() {}

  public String toString() {
    return "New";
  }

}
