package se.telsatia.breeze.frontend.common.entry;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.entry.GroupNode;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

/**
 * Tree cell of a group node: a header row with an arrow that tells whether the group is open, the
 * group name and the number of entries in it. One instance is reused for every group cell, in the
 * background of the entry cells beside it.
 */
public class GroupPanel extends JPanel {
    private final EntryPanel entryPanel;
    private final JLabel arrowLabel = new JLabel();
    private final JLabel textLabel = new JLabel();
    private final JLabel countLabel = new JLabel();

    public GroupPanel(EntryPanel entryPanel) {
        super(new GridBagLayout());
        this.entryPanel = entryPanel;
        textLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        countLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        add(arrowLabel, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(textLabel, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.insets = new Insets(0, 6, 0, 10);
        add(countLabel, gbc);
    }

    /**
     * The one instance shows group after group, so every label is set on each call. A value left
     * unset would carry over from the previous group.
     */
    public Component update(GroupNode node, boolean expanded) {
        BreezeTheme theme = BreezeTheme.getInstance();
        // Copies the background of the entry cell, so group and entry rows match.
        setBackground(entryPanel.getBackground());
        // One arrow is shown for an open group, another for a closed one.
        arrowLabel.setText(expanded ? "\u25BE" : "\u25B8");
        textLabel.setText(node.getName());
        // Counts only the direct children of the node.
        countLabel.setText(String.valueOf(node.getChildren().size()));
        arrowLabel.setForeground(theme.getLabelForeground());
        textLabel.setForeground(theme.getLabelForeground());
        countLabel.setForeground(theme.getLabelForegroundMoreDifuse());
        return this;
    }
}
