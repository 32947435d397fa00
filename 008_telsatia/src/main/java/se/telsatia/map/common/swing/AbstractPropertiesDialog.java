package se.telsatia.map.common.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.main.IniManager;

/**
 * Modal properties dialog: subclasses add their pages to PropertiesTabbedPane1. OK applies the
 * changes and closes, Apply only applies them, Cancel closes; closing cleans the dialog up.
 */
public abstract class AbstractPropertiesDialog extends CleanUpDialog {
    protected final JTabbedPane PropertiesTabbedPane1 = new JTabbedPane();

    public AbstractPropertiesDialog(String title) {
        // Owned by the main frame and modal, so setVisible blocks until the dialog closes.
        super(IniManager.getMainFrame(), title, true);
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());

        JButton ok = new JButton("OK");
        // One fixed size for all three buttons, so they line up with equal width.
        ok.setPreferredSize(new Dimension(73, 27));
        ok.addActionListener(e -> {
            // Changes are applied before cleanUp closes the dialog.
            applyChanges();
            cleanUp();
        });
        JButton apply = new JButton("Apply");
        apply.setPreferredSize(new Dimension(73, 27));
        // Apply leaves the dialog open, so applyChanges may run several times for one dialog.
        apply.addActionListener(e -> applyChanges());
        JButton cancel = new JButton("Cancel");
        cancel.setPreferredSize(new Dimension(73, 27));
        cancel.addActionListener(e -> cleanUp());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(ok);
        buttonPanel.add(apply);
        buttonPanel.add(cancel);

        contentPane.add(PropertiesTabbedPane1, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Writes the values of all pages to what the dialog edits.
     */
    protected abstract void applyChanges();

    /**
     * Shows the dialog and blocks until it is closed.
     */
    public void showModal() {
        // For a modal dialog, setVisible(true) returns only after it is hidden.
        setVisible(true);
    }
}
