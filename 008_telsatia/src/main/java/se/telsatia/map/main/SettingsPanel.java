/*
 * A side panel 190 pixels wide that holds at most one north and one center component in a
 * BorderLayout. Each setter removes the component it placed before, adds the new one and lays the
 * panel out again at once, and cleanUpChild forgets both references.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;

public class SettingsPanel extends CleanUpPanel {

  JComponent northComponent = null;

  JComponent centerComponent = null;

  public SettingsPanel() {
    try {
      jbInit();
    } catch (Exception e) {
      ErrorHandler.logAndReportException(e);
    }
  }

  /**
   * Passing null removes the current center component and leaves that region empty.
   */
  public void setCenterPanel(JComponent center) {
    changeComponent(centerComponent, center, BorderLayout.CENTER);
    centerComponent = center;
  }

  public void setNorthPanel(JComponent north) {
    changeComponent(northComponent, north, BorderLayout.NORTH);
    northComponent = north;
  }

  @Override
  protected void cleanUpChild() {
    // Only the references are dropped; the components themselves stay added to the panel.
    northComponent = null;
    centerComponent = null;
  }

  private void changeComponent(JComponent oldComp, JComponent comp, String direction) {
    if (oldComp != null) {
      this.remove(oldComp);
    }
    if (comp != null)
      add(comp, direction);
    validate();
    doLayout();
    repaint();
  }

  private void jbInit() throws Exception {
    this.setLayout(new BorderLayout());

    // Width is fixed at 190 with a zero height, leaving the height to the surrounding layout.
    setMinimumSize(new Dimension(190, 0));
    setPreferredSize(new Dimension(190, 0));
  }
}
