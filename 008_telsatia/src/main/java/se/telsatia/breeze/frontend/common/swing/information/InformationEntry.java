/*
 * Renders each row of a JList of information as a name, a separator and a value laid out in a
 * grid. When built with a format, Map.Entry rows pass through an InformationFormat that renames
 * keys, formats values and adds units. The same panel instance is returned for every row, so
 * getListCellRendererComponent resets the text, colours and button visibility on each call. The
 * public entry field holds the object whose information is listed; the formats read it while
 * formatting, so it must be set before the list paints. Selected rows get the selection colours
 * and a paste icon, which paint draws at the right edge.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class InformationEntry extends JPanel implements ListCellRenderer {

    @Setter
    public Object entry;
    @Getter
    private InformationFormat informationFormat;
    private final JPanel innerPanel = new JPanel(new GridBagLayout());
    private final BreezeLabel nameLabel = new BreezeLabel("Name", false, 14);
    private final BreezeLabel separatorLabel = new BreezeLabel("-", false, 14);
    private final BreezeLabel valueLabel = new BreezeLabel("Value", true, 14);
    /**
     * Becomes true once a group row has been rendered and is never reset, so every later non-group
     * row that has a format is indented by three spaces; the indent relies on rows being rendered
     * after their group row.
     */
    private boolean hasGroups;
    /**
     * Never added to a container, so it only appears where paint draws it by hand.
     */
    private final JButton button = new JButton();

    public InformationEntry(boolean useFormat) {
        super(new GridBagLayout());
        {
            nameLabel.setMinimumSize(new Dimension(200, 17));
            nameLabel.setPreferredSize(new Dimension(200, 17));
            var cst = new GridBagConstraints();
            cst.fill = GridBagConstraints.BOTH;
            cst.insets = new Insets(4, 0, 4, 0);

            // The default gridx places the name in column 0. Column order comes from gridx, not
            // from add order, so the separator added last still sits between name and value.
            innerPanel.add(nameLabel, cst);
        }
        {
            valueLabel.setMinimumSize(new Dimension(150, 17));
            valueLabel.setPreferredSize(new Dimension(150, 17));
            var cst = new GridBagConstraints();
            cst.gridx = 2;
            cst.gridy = 0;
            cst.fill = GridBagConstraints.BOTH;
            // Only the value column has weightx, so extra width goes to the value while name and
            // separator keep their fixed preferred widths.
            cst.weightx = 1;
            cst.weighty = 1;
            cst.insets = new Insets(4, 0, 4, 0);

            innerPanel.add(valueLabel, cst);
        }
        {
            separatorLabel.setMinimumSize(new Dimension(60, 17));
            separatorLabel.setPreferredSize(new Dimension(50, 17));
            var cst = new GridBagConstraints();
            cst.gridx = 1;
            cst.gridy = 0;
            cst.fill = GridBagConstraints.BOTH;
            cst.insets = new Insets(4, 0, 4, 0);

            innerPanel.add(separatorLabel, cst);
        }
        {
            var cst = new GridBagConstraints();
            cst.fill = GridBagConstraints.BOTH;
            cst.weightx = 1;
            cst.weighty = 1;
            // The 10 px left inset leaves a strip of the outer panel, whose background stays the
            // list background, so the selection highlight starts 10 px in.
            cst.insets = new Insets(0, 10, 0, 0);

            add(innerPanel, cst);
        }

        button.setIcon(ImageHelper.getResourceIcon("material/content_paste"));
        button.setVisible(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Without a format, Map.Entry values are shown with their raw key and value text.
        if (useFormat)
            informationFormat = new InformationFormat(this);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (button.isVisible()) {
            // For a 300x24 cell, x = 300 - 22 = 278 and y = (24 - 16) / 2 = 4, which puts the
            // 18x16 button 4 px from the right edge and centred vertically.
            int x = getWidth() - 18 - 4; // width + padding
            int y = (getHeight() - 16) / 2; // height
            button.setBounds(x, y, 18, 16);
            // Paints through a translated copy of the Graphics so the button draws at its own
            // origin and the caller's Graphics is not shifted.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.translate(x, y);
            button.paint(g2);
            g2.dispose();
        }
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Reset on every call because a group row rendered earlier may have blanked the separator.
        separatorLabel.setText("-");
        if (value instanceof Map.Entry<?, ?> e) {
            var key = e.getKey().toString();
            var val = e.getValue().toString();

            // get never returns null (it falls back to FormatUnknown), so format is null only when
            // the renderer was built without a format.
            var format = informationFormat != null ? informationFormat.get(key) : null;
            if (format != null) {
                if (format.getName() != null)
                    key = format.getName();
                val = format.format(val);

                if (format instanceof InformationFormat.FormatGroup) {
                    separatorLabel.setText("");
                    hasGroups = true;
                } else if (hasGroups)
                    key = "   " + key;
            }

            nameLabel.setText(key);
            valueLabel.setText(val);
        } else {
            // Rows that are not Map.Entry show their toString as the name, an empty value and the
            // "-" separator.
            nameLabel.setText(value.toString());
            valueLabel.setText("");
        }

        if (isSelected) {
            innerPanel.setBackground(list.getSelectionBackground());
            nameLabel.setForeground(list.getSelectionForeground());
            separatorLabel.setForeground(list.getSelectionForeground());
            valueLabel.setForeground(list.getSelectionForeground());
            button.setVisible(true);
        } else {
            innerPanel.setBackground(list.getBackground());
            nameLabel.setForeground(list.getForeground());
            separatorLabel.setForeground(list.getForeground());
            valueLabel.setForeground(list.getForeground());
            button.setVisible(false);
        }

        // The outer panel always keeps the list background; only innerPanel takes the selection
        // colour.
        setBackground(list.getBackground());
        return this;
    }
}
