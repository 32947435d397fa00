package se.telsatia.breeze.frontend.common.entry;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.main.MainComponents;

/**
 * Status area in the top right bar of an entry page: the workspace in use and the settings button,
 * placed above the workspace row or beside it.
 */
public class EntryStatusPanel extends JPanel {
    private final MainComponents.WorkspacePanel workspacePanel = new MainComponents.WorkspacePanel();

    public EntryStatusPanel(EntryMainPanel mainPanel, boolean showButtonsAtTop) {
        super(new GridBagLayout());
        setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        add(EntryMainHelper.createSettingsButton(mainPanel.getFrame()), gbc);

        // A new constraints object, so nothing from the button's cell carries over.
        gbc = new GridBagConstraints();
        // At the top the settings button sits above the workspace row; otherwise to its left.
        gbc.gridx = showButtonsAtTop ? 0 : 1;
        gbc.gridy = showButtonsAtTop ? 1 : 0;
        gbc.anchor = GridBagConstraints.EAST;
        // The gap separates the button from the workspace only when they sit side by side.
        gbc.insets = new Insets(0, showButtonsAtTop ? 0 : 20, 0, 0);
        add(workspacePanel, gbc);
    }

    /**
     * Called each time the page is shown, so the workspace follows a switch.
     */
    public void onShow() {
        workspacePanel.onShow();
    }
}
