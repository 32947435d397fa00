package se.telsatia.map.main.newproject.type;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.newproject.ProjectPanel;

/**
 * Panel with a file list that forwards double clicks to the wizard.
 * 
 */
public class ListPage extends ProjectPanel {

  private AbstractWizard npwizard;

  /**
   * Creates new class
   *
   * @param npwizard a <code>AbstractWizard</code> value
   * @param select an <code>int</code> value passed on to the panel
   */
  public ListPage( AbstractWizard npwizard, int select ) {

    super( select );

    this.npwizard = npwizard;

    fileList.addMouseListener( new MouseAdapter() {

      public void mouseClicked( MouseEvent e ) {

        // Only a click count above one is forwarded, so a single click just changes the selection
        // and never advances the wizard.
        if ( e.getClickCount() > 1 ) {
          ListPage.this.npwizard.handleDoubleClick( true );
        }
      }
    } );
  }

  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
    // Drops the wizard reference after the parent cleanup so the panel no longer holds on to it.
    npwizard = null;
  }

}
