/*
 * Paints each included interval row as a filled vertical bar, so adjacent included rows join into
 * one column with caps only at its ends. getTableCellRendererComponent reads the row's interval
 * and its neighbours in the same column into fields. paintComponent then draws from those fields.
 * The colour comes from the interval, or from a translucent grey when its parent is excluded.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;

/**
 * Table cell renderer class displaying a vertical bar for included intervals,
 * closed with a double line and a small flange at the upper and lower ends of
 * an interval.
 *
 */
public class BreezeIntervalTableCellRenderer extends BreezeTableCellRenderer implements TableCellRenderer {

    /**
     * Horizontal margin in pixels on each side of the bar.
     */
    private final static int insets = 20;
    /**
     * Translucent dark fill for intervals whose parent is excluded.
     */
    private final static Color disabledColor = new Color(25, 25, 25, 100);
    /**
     * Two-pixel stroke for the end caps and flanges.
     */
    private final static BasicStroke doubleStroke = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
            10);
    private Color intervalColor;
    protected boolean firstRow;
    protected boolean lastRow;
    /**
     * Whether the row above, this row and the row below are included; the neighbour flags decide
     * where caps are drawn.
     */
    protected boolean uinc;
    protected boolean inc;
    protected boolean linc;
    /**
     * When false, only the plain cell is painted.
     */
    protected boolean paintBars = true;
    protected boolean isIncluded = true;

    public BreezeIntervalTableCellRenderer() {
        super();
        setOpaque(true);
        setBorder(null);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        if (value != null)
            setText(value.toString());

        if (isSelected)
            setBackground(table.getSelectionBackground());
        else {
            setBackground(table.getBackground());
        }

        // The value must be a BreezeIntervalClass or null.
        BreezeIntervalClass interval = (BreezeIntervalClass) value;
        if (interval != null) {
            intervalColor = interval.getIntervalColor();
            
            // An interval with no parent counts as included.
            if (interval.getParent() != null) {
                isIncluded = interval.getParent().isIncluded();
            } else {
                isIncluded = true;
            }

            inc = interval.isIncluded();
            
            // The first row has nothing above, so an included first row always gets a top cap.
            firstRow = row <= 0;
            if (firstRow) {
                uinc = false;
            } else {
                // Neighbours are read from the same column; if rows 3 to 5 are included and rows 2
                // and 6 are not, row 3 gets a top cap, row 5 a bottom cap and row 4 none.
                BreezeIntervalClass above = (BreezeIntervalClass) table.getValueAt(row - 1, col);
                uinc = above != null && above.isIncluded();
            }

            lastRow = row >= (table.getRowCount() - 1);
            if (lastRow)
                linc = false;
            else {
                BreezeIntervalClass below = (BreezeIntervalClass) table.getValueAt(row + 1, col);
                linc = below != null && below.isIncluded();
            }
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (paintBars == false) {
            return;
        }
        
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The bar spans from insets to width minus insets; a width of 100 gives rightEdge 80,
        // innerWidth 60 and middle 50.
        int rightEdge = this.getWidth() - insets;
        int innerWidth = rightEdge - insets;
        int middle = innerWidth / 2 + insets;
        int cHeight = this.getHeight();

        // The saved stroke is put back at the end so the thick cap stroke does not carry into
        // later painting.
        Stroke stroke = g2.getStroke();

        if (inc) {
            g2.setColor(isIncluded ? intervalColor : disabledColor);

            if (inc) {
                g2.fillRect(insets, 0, innerWidth, cHeight);

                // Draw the vertical edge lines
                g2.setColor(Color.black);
                g2.drawLine(insets, 0, insets, cHeight);
                g2.drawLine(rightEdge, 0, rightEdge, cHeight);

                // Light gray line just right of the right edge
                g2.setColor(Color.lightGray);
                g2.drawLine(rightEdge + 1, 0, rightEdge + 1, cHeight);

                g2.setStroke(doubleStroke);

                // Draw upper half if needed, with flanges
                if (uinc == false) {
                    g2.setColor(Color.black);
                    g2.drawLine(insets + 1, 0, rightEdge - 1, 0);
                    g2.drawLine(middle - 3, 1, middle, 3);
                    g2.drawLine(middle, 3, middle + 3, 1);
                }

                // Draw lower half if needed, with flanges
                if (linc == false) {
                    g2.setColor(Color.black);
                    g2.drawLine(middle - 3, cHeight - 1, middle, cHeight - 4);
                    g2.drawLine(middle, cHeight - 4, middle + 3, cHeight - 1);
                    g2.drawLine(insets + 1, cHeight - 1, rightEdge - 1, cHeight - 1);
                }
            }
        }
        g2.setStroke(stroke);
    }
}
