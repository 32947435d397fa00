package se.telsatia.map.main.newproject.type;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.AbstractProjectInfo;
import se.telsatia.map.main.newproject.ItemClass;
import se.telsatia.map.main.newproject.NewProjectWizard;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

/**
 * Info class that lets the user select a script file from a list and run it
 * as a routine analysis.
 * 
 */
public class ScriptPage extends AbstractProjectInfo {
  private static final ImageIcon imageIcon = new ImageIcon( NewProjectWizard.class.getResource( "image/template.gif" ) );

  private ListPage listPage;

  /**
   * Creates new class
   *
   * @param npw a <code>AbstractWizard</code> value
   */
  public ScriptPage( AbstractWizard npw ) {
    // Uses panel index 2 unless a caller picks another.
    this( npw, 2 );
  }

  public ScriptPage( AbstractWizard npw, int index ) {
    try {
      listPage = new ListPage( npw, index );
    }
    catch ( Exception e ) {
      ErrorHandler.logAndReportException( e );
    }
  }

  /**
   * True if an item selected
   *
   * @return a <code>boolean</code> value
   */
  public boolean canFinish() {
    return listPage.getSelectedItem() != null;
  }

  /**
   * True if any item in list
   *
   * @return a <code>boolean</code> value
   */
  public boolean canNext() {
    return listPage.hasFiles();
  }

  /**
   * Evaluates the selected script
   *
   * @param container a <code>ProjectsContainer</code> value
   * @return a <code>Project_GUI</code> value
   */
  public Project_GUI createProject( final ProjectsContainer container ) {
    try {
      final ScriptFile scriptFile = (ScriptFile)listPage.getSelectedItem().getObject();

      ScriptManager scriptManager = new ScriptManager( false );
      // The script is evaluated before the event listener is added, so the handler only sees
      // events raised after this call.
      scriptManager.evaluteScript( scriptFile.getScript(), false );
      // The handler touches Swing components, so its work is moved onto the event dispatch thread.
      scriptManager.addScriptEvent( ( res ) -> SwingUtilities.invokeLater( () -> {

         final Main_GUI gui = (Main_GUI)IniManager.getMainFrame();
        // With no open project the main frame is shown and a new project is started, so the window
        // is never left empty.
        if ( container.getNumberOfProject() == 0 ) {
          gui.setVisible(true);
          gui.newProject( null, true );
        } else if(!gui.isVisible()){
          gui.setVisible(true);
        }
      } ) );
    }
    catch ( Exception e ) {
      // Any failure, including a missing selection, is reported instead of thrown, and null is
      // still returned.
      ErrorHandler.logAndReportException( e );
    }

    return null;
  }

  /**
   * Returns the page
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
    return "Allows the user to run a custom routine analysis.";
  }

  public void saveSelectedFiles() {
    // Every selected entry must hold a ScriptFile, or the casts below throw ClassCastException.
    Object[] values = listPage.getSelectedValues();

    for ( Object value : values ) {
      ItemClass cls = (ItemClass)value;
      ScriptFile cf = (ScriptFile)cls.getObject();

      ScriptManager.saveScriptFile( cf );
    }
  }

  public String toString() {
    return "Routine Analysis";
  }

  protected void cleanUpChild() {
    if ( listPage != null ) {
      listPage.cleanUp();
      listPage = null;
    }
  }
}
