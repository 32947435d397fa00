/*
 * Renders each tab of a tab list as a label on the tab list's background, or on the list's
 * selection background when selected. Rendering stores the selected flag, and painting reads it to
 * draw a 3-pixel bar along the bottom of the selected tab.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Renders one tab of a BreezeTabList: the text of the value on the background of the tab list,
 * with a line under the selected tab.
 */
public class TabEntry extends JPanel implements ListCellRenderer<Object> {
    private final BreezeTabList tabList;
    private final JLabel label = new JLabel();
    /**
     * Set by each render call just before this component paints that cell.
     */
    private boolean selected;

    public TabEntry(BreezeTabList tabList) {
        super(new BorderLayout());
        this.tabList = tabList;
        label.setFont(new Font("Tahoma", Font.PLAIN, 14));
        label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(label, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        BreezeTheme theme = BreezeTheme.getInstance();
        selected = isSelected;
        label.setText(value == null ? "" : value.toString());
        // A disabled list shows its tabs in the more diffuse label colour.
        label.setForeground(list.isEnabled() ? theme.getLabelForeground() : theme.getLabelForegroundMoreDifuse());
        setBackground(isSelected ? list.getSelectionBackground() : tabList.getBackground());
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (selected) {
            g.setColor(BreezeTheme.getInstance().getSliderThumbColor());
            // The bar spans the full width in the last 3 pixel rows of the cell.
            g.fillRect(0, getHeight() - 3, getWidth(), 3);
        }
    }
}
