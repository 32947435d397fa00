/*
 * Draws an integer table cell as a red progress bar on a 0 to 100 scale. One component serves
 * every cell and gets its value and background again on each call.
 */
package se.telsatia.map.common.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for JProgressBar in tables
 */
public class ProgressBarCellRenderer extends JProgressBar implements TableCellRenderer {

    public ProgressBarCellRenderer() {
        super();
        setMinimum(0);
        setMaximum(100);
        setBorder(null);

        setForeground(Color.red);
        setBackground(Color.white);

        // With the string painted, a value of 42 shows as 42% inside the bar, since the default
        // string is the percentage of the 0 to 100 range.
        setStringPainted(true);
        setBorderPainted(false);

        setPreferredSize(new Dimension(0, 18));
        setFont(new Font("Serif", Font.BOLD, 10));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be an Integer. The bar's model clamps it into 0..100, so 150 draws as a
        // full bar and -5 as an empty one.
        this.setValue((Integer) value);

        if (isSelected) {
            this.setBackground(table.getSelectionBackground());
        } else {
            this.setBackground(Color.white);
        }

        return this;
    }
}
