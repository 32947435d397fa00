package se.telsatia.map.main.newproject.type;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.AbstractProjectInfo;
import se.telsatia.map.main.newproject.NewProjectWizard;

/**
 * Info class that lets the user select a recently opened project from a
 * list and open it.
 * 
 */
public class RecentInfo extends AbstractProjectInfo {

  private static final ImageIcon imageIcon = new ImageIcon( NewProjectWizard.class.getResource( "image/recent.gif" ) );

  private ListPage listPage;

  /**
   * Creates new class
   *
   * @param npw a <code>AbstractWizard</code> value
   */
  public RecentInfo( AbstractWizard npw ) {
    try {
      // Select value 0 is passed on to the panel.
      listPage = new ListPage( npw, 0 );
    }
    catch ( Exception e ) {
      // If the page fails to build, the error is reported and listPage stays null, so the checks
      // below would throw.
      ErrorHandler.logAndReportException( e );
    }
  }

  /**
   * True if a file selected
   *
   * @return a <code>boolean</code> value
   */
  public boolean canFinish() {
    // Finish is enabled only while a list entry is selected.
    return listPage.getSelectedItem() != null;
  }

  /**
   * True if files in list
   *
   * @return a <code>boolean</code> value
   */
  public boolean canNext() {
    return listPage.hasFiles();
  }

  /**
   * Opens the selected project
   *
   * @param container a <code>ProjectsContainer</code> value
   * @return always <code>null</code>
   */
  public Project_GUI createProject( ProjectsContainer container ) {

    // Depends on canFinish having held, since a missing selection makes getSelectedItem return
    // null here.
    Main_GUI.get().openProject( listPage.getSelectedItem().getFile(), false );

    return null;
  }

  /**
   * Return the page
   *
   * @return an <code>Vector</code> value
   */
  public Vector<JComponent> createWizard() {

    Vector<JComponent> v = new Vector<>();
    v.add( listPage );

    return v;
  }

  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  public String getWizardInfo() {
    return "Allows the user to select a recently opened project to continue working on.";
  }

  public String toString() {
    return "Recent";
  }

  @Override
  protected void cleanUpChild() {
    if ( listPage != null ) {
      // The null check lets cleanup run more than once, or after a failed constructor, without
      // failing.
      listPage.cleanUp();
      listPage = null;
    }
  }

}
