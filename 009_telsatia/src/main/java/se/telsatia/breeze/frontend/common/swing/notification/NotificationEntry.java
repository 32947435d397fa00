/*
 * Renders one list row as an icon, a name, a "=" separator and a value in a single row. JList
 * reuses this one panel for every cell, so getListCellRendererComponent resets the icon, all three
 * texts and their colours on each call before returning the same instance. Anything left unset
 * would show the previous row's state. EvaluateResult rows show their message id and description,
 * and any other object shows "Message" with its toString text.
 */
package se.telsatia.breeze.frontend.common.swing.notification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class NotificationEntry extends JPanel implements ListCellRenderer {
    /**
     * Icons are loaded once in the constructor and shared by every rendered row.
     */
    private final ImageIcon warningIcon;
    private final ImageIcon applychangesIcon;
    private final JLabel iconLabel = new JLabel();
    private final JPanel innerPanel = new JPanel();
    private final BreezeLabel nameLabel = new BreezeLabel("Name", false, 14);
    private final BreezeLabel separatorLabel = new BreezeLabel("=", false, 14);
    private final BreezeLabel valueLabel = new BreezeLabel("Value", false, 14);
    private final ImageIcon errorIcon;

    public NotificationEntry() {
        setLayout(new GridBagLayout());
        {
            innerPanel.setBackground(new Color(255, 255, 255));
            innerPanel.setLayout(new GridBagLayout());
            {
                // Fixed minimum and preferred sizes keep the icon, name and separator columns the
                // same width in every row, so values line up down the list.
                iconLabel.setMinimumSize(new Dimension(36, 17));
                iconLabel.setPreferredSize(new Dimension(36, 17));

                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                innerPanel.add(iconLabel,
                        gridBagConstraints);
            }
            {
                nameLabel.setMinimumSize(new Dimension(150, 17));
                nameLabel.setPreferredSize(new Dimension(150, 17));

                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                innerPanel.add(nameLabel,
                        gridBagConstraints);
            }
            {
                separatorLabel.setMinimumSize(new Dimension(60, 17));
                separatorLabel.setPreferredSize(new Dimension(50, 17));

                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 2;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                innerPanel.add(separatorLabel,
                        gridBagConstraints);
            }
            {
                valueLabel.setMinimumSize(new Dimension(150, 17));
                valueLabel.setPreferredSize(new Dimension(150, 17));

                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 3;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                // Only the value column takes weight, so it alone absorbs extra width.
                gridBagConstraints.weightx = 1;
                gridBagConstraints.weighty = 1;
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                innerPanel.add(valueLabel,
                        gridBagConstraints);
            }

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            // Top and left insets of 10 leave a margin in the list background around the inner
            // panel, which is the only part that takes the selection colour.
            gridBagConstraints.insets = new Insets(10, 10, 0, 0);
            add(innerPanel,
                    gridBagConstraints);
        }
        warningIcon = ImageHelper.getResourceIcon("warningSmall");
        errorIcon = ImageHelper.getResourceIcon("error");
        applychangesIcon = ImageHelper.getResourceIcon("applychanges");

        // Fixes the preferred size at 40 pixels high and 0 wide, overriding the size the layout
        // would compute from the labels.
        setPreferredSize(new Dimension(0, 40));
    }

    @Override
    public Component getListCellRendererComponent(JList jlist, Object o, int cellIndex, boolean selected, boolean bln1) {
        if (o instanceof EvaluateResult) {
            EvaluateResult result = ((EvaluateResult) o);
            nameLabel.setText(result.getMessageId());
            // An icon is chosen only for failed results. Ids starting with "E" get the error icon,
            // exactly "WM0101" gets the apply-changes icon, and any other id gets the warning
            // icon: "E12" shows error and "W7" shows warning.
            if (result.hasFail()) {
                if (result.getMessageId().startsWith("E")) {
                    iconLabel.setIcon(errorIcon);
                } else if ("WM0101".equals(result.getMessageId())) {
                    iconLabel.setIcon(applychangesIcon);
                } else {
                    iconLabel.setIcon(warningIcon);
                }
            } else {
                // Cleared explicitly because the shared label still holds the icon of the row
                // rendered before.
                iconLabel.setIcon(null);
            }
            valueLabel.setText(result.getMessageDescription());
        } else {
            // A plain object such as a string is shown as "Message" with its text and no icon.
            iconLabel.setIcon(null);
            nameLabel.setText("Message");
            valueLabel.setText(o.toString());
        }

        // Colours come from the owning list, while the outer margin always keeps the list
        // background.
        if (selected) {
            innerPanel.setBackground(jlist.getSelectionBackground());
            nameLabel.setForeground(jlist.getSelectionForeground());
            separatorLabel.setForeground(jlist.getSelectionForeground());
            valueLabel.setForeground(jlist.getSelectionForeground());
        } else {
            innerPanel.setBackground(jlist.getBackground());
            nameLabel.setForeground(jlist.getForeground());
            separatorLabel.setForeground(jlist.getForeground());
            valueLabel.setForeground(jlist.getForeground());
        }
        setBackground(jlist.getBackground());

        return this;
    }
}
