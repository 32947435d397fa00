/*
 * Dialog that hosts a MissingValuePanel with OK and Cancel buttons. showModal passes the panel a
 * type, a check type and a model, sizes the dialog and shows it. OK applies the exclusions checked
 * in the panel and then disposes of the dialog; Cancel only disposes of it. cleanUpChild releases
 * the panel.
 */
package se.telsatia.map.dataimport;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MissingValueDialog extends CleanUpDialog {
    private MissingValuePanel contentPane = new MissingValuePanel();

    public MissingValueDialog(Frame frame, boolean modal) {
        super(frame, modal);
        jbInit();

    }

    /**
     * @see se.telsatia.map.common.cleanup.CleanUpDialog#cleanUpChild()
     */
    @Override
    protected void cleanUpChild() {
        if (contentPane != null) {
            contentPane.cleanUp();
            contentPane = null;
        }
    }

    /**
     * @param type
     * @param checktype
     * @param model
     */
    public void showModal(String type, int checktype, final CellIdentifierModel model) {
        // The type string is shown in the title, for example "Auto-Exclude (X)".
        this.setTitle("Auto-Exclude (" + type + ")");
        contentPane.setMV(type, checktype, model);
        // pack runs after setMV, so the size reflects the table that setMV has just built.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void jbInit() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPane, java.awt.BorderLayout.CENTER);
        JButton cancel = new JButton("Cancel");
        JButton ok = new JButton("OK");
        JButton help = new JButton("Help");
        cancel.setMnemonic('C');
        cancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                dispose();
            }
        });
        ok.setMnemonic('O');
        ok.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Exclusions are written to the model before the dialog closes. Cancel skips this
                // step, so nothing changes.
                contentPane.excludeSelected();
                dispose();
            }
        });
        help.setMnemonic('H');
        JPanel panel = new JPanel(new BorderLayout());
        getContentPane().add(panel, BorderLayout.SOUTH);
        JPanel buttonPanel = new JPanel();
        panel.add(buttonPanel, java.awt.BorderLayout.EAST);
        buttonPanel.add(ok, null);
        buttonPanel.add(cancel, null);
        ok.requestFocus();
    }

}
