/*
 * Shows the four line styles as a selectable list in which each row draws its own sample line.
 * Rows are added in the order of the LineStyle constants, so the selected index equals the type
 * value. One reused label renders every row.
 */
package se.telsatia.map.plot.axisplot.settings.Lines;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class LineRenderingList extends JList
{
    /**
     * Swing calls paintComponent on this label right after getListCellRendererComponent for each
     * row, so lineStyle holds the style of the row being painted.
     */
    class myListCellRenderer extends JLabel implements ListCellRenderer {

        private LineStyle lineStyle = null;

        public myListCellRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Each list value must be a LineStyle, or this cast throws.
            lineStyle = (LineStyle) value;
            setText("            " + lineStyle.getDescription());

            return this;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;

            // The sample line is painted after the label's background and text, so it is drawn
            // over them; before the first row is rendered there is nothing to draw.
            if (lineStyle != null) {
                lineStyle.paintCustom(g2);
            }
        }
    }

    private final Vector<LineStyle> linesVector = new Vector<>();

    public LineRenderingList() {
        linesVector.addElement(new LineStyle(LineStyle.SOLID));
        linesVector.addElement(new LineStyle(LineStyle.DASHED));
        linesVector.addElement(new LineStyle(LineStyle.DASHED2));
        linesVector.addElement(new LineStyle(LineStyle.DOTTED));
        setListData(linesVector);
        setCellRenderer(new myListCellRenderer());
    }

}
