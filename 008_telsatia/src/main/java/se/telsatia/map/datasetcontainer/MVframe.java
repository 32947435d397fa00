/*
 * Dialog wrapping an MVPanel with OK and Cancel buttons. showModal loads the panel with a matrix
 * and the primary column strings of the case's data group for the check type, then shows the
 * dialog; when built modal, setVisible blocks until a button or the window close ends it, and the
 * result is MODAL_OK only after OK. After MODAL_OK the caller reads the chosen indexes with
 * generateRemove.
 */
package se.telsatia.map.datasetcontainer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class MVframe
    extends CleanUpDialog {
  /**
   * Result codes returned by showModal.
   */
  public static final int MODAL_OK = 0;
  public static final int MODAL_ABORT = 1;
  private final String titleString;
  private Case dataSetContainer;
  private int modalResult;

  private MVPanel contentPane=new MVPanel();

  public MVframe(Frame parent, String title, boolean modal, Case d) {
    super(parent, title, modal);

 titleString = title;
 dataSetContainer=d;
    jbInit();
  }

  public ArrayList<Integer> generateRemove() {
    return contentPane.generateRemove();
  }

  public int showModal(AbstractDataMatrix m, String title, int checktype) {
    // Uses a default cutoff of 50 percent.
    return showModal(m, title, checktype, 50);
  }

  public int showModal(AbstractDataMatrix m, String title, int checktype,
                       int mvtoleranceSelected) {
    setTitle(titleString + " (" + title + ")");
    // Starts as abort so that closing the window counts as cancel.
    modalResult = MODAL_ABORT;
    // The primary column of data group (checktype, 0) must be an InnerColumnString; its array
    // supplies the row labels.
    contentPane.setMV(m, title, checktype,(
        (InnerColumnString) dataSetContainer.getDataGroup(checktype, 0).getPrimaryColumn()).getArray(),
        mvtoleranceSelected);
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
    return modalResult;
  }

  @Override
  protected void cleanUpChild() {
    dataSetContainer = null;
    // The null check lets cleanup run more than once without touching a released panel.
    if (contentPane!=null) {
      contentPane.cleanUp();
      contentPane=null;
    }
  }

  private void jbInit() {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(contentPane, BorderLayout.CENTER);

    JButton cancelButton = new JButton("Cancel");
    JButton okButton = new JButton("OK");
    JButton helpButton = new JButton("Help");

    cancelButton.setPreferredSize(new Dimension(73, 27));
    cancelButton.setMnemonic('C');

    okButton.setPreferredSize(new Dimension(73, 27));
    okButton.setMnemonic('O');

    helpButton.setPreferredSize(new Dimension(73, 27));
    helpButton.setMnemonic('H');

    cancelButton.addActionListener(e -> {
      modalResult = MODAL_ABORT;
      dispose();
    });

    okButton.addActionListener(e -> {
      modalResult = MODAL_OK;
      dispose();
    });

    JPanel panel2 = new JPanel(new BorderLayout());
    getContentPane().add(panel2, BorderLayout.SOUTH);
    JPanel panel3 = new JPanel();
    panel2.add(panel3, BorderLayout.EAST);
    panel3.add(okButton, null);
    panel3.add(cancelButton, null);

    okButton.requestFocus();

  }



}
