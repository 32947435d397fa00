package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.table.BreezeSortArrowIcon;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableModel;
import se.telsatia.breeze.frontend.common.swing.table.ITableSorter;

/**
 * Table header cell renderer for sortable tables. Shows a sort arrow icon,
 * bold text for the sorted column, and a line border around the thumbnail
 * column.
 *
 */
public class BreezeSortHeaderRenderer extends DefaultTableCellRenderer {

    /**
     * The numbers passed to the icon pick the arrow: 0 none, 2 ascending, 1 descending.
     */
    public Icon NONSORTED = new BreezeSortArrowIcon(0);
    public Icon ASCENDING = new BreezeSortArrowIcon(2);
    public Icon DESCENDING = new BreezeSortArrowIcon(1);

    private int thumbnailColumn = -1;

    public BreezeSortHeaderRenderer() {
        super();
        setHorizontalTextPosition(LEFT);
        setHorizontalAlignment(CENTER);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Height is fixed at 40 pixels, whatever the font.
        size.height = 40;
        return size;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {

        /* Get some reference variables */
        int index = -1;
        boolean ascending = true;
        Color bgColor = null;

        /* Check the instance of the table. */
        if (table instanceof BreezeTable) {
            final BreezeTable sortTable = (BreezeTable) table;

            TableModel model = table.getModel();
            /* Check if the current model is sorted. */
            if (model instanceof ITableSorter) {
                index = ((ITableSorter) sortTable.getModel()).getSortedColumnIndex();
                // An unsorted model gets sorted on column 0 while the header is painted, so one
                // column always shows as sorted.
                if (index < 0) {
                    index = 0;
                    ((ITableSorter) sortTable.getModel()).sortByColumn(index);
                }
                ascending = ((ITableSorter) sortTable.getModel()).isSortedColumnAscending();
            }
            /* Try to get a header color if applicable */
            if (model instanceof BreezeTableModel) {
                bgColor = ((BreezeTableModel) model).getHeaderColor(col);
            }
        }

        // Colours and font come from the header, unless the model gives a colour for this column.
        if (table != null) {
            final JTableHeader header = table.getTableHeader();
            if (header != null) {
                /* Take the colors and font from the header. */
                this.setForeground(header.getForeground());
                if (bgColor != null) {
                    this.setBackground(bgColor);
                } else {
                    this.setBackground(header.getBackground());
                }
                this.setFont(header.getFont());
            }
        }

        final Icon icon = ascending ? ASCENDING : DESCENDING;

        /* Set the header column its column icon if applicable. */
        setIcon(col == index ? icon : NONSORTED);

        /* Set the text and font to bold if the column is sorted. */
        setText((value == null) ? "" : value.toString());
        // Bold marks the sorted column; every other column is reset to plain, because this one
        // renderer is reused for all columns.
        this.setFont(((col == index) ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN)));
        
        /* Set a line border around the thumbnail column. */
        if (col == thumbnailColumn) {
            // Dark mode uses a 1 pixel border, otherwise 2 pixels.
            this.setBorder(
                    BorderFactory.createLineBorder(BreezeTheme.getInstance().getSelectionBorder(), BreezeTheme.getInstance().isDarkMode() ? 1 : 2)
            );
        } else {
            this.setBorder(BorderFactory.createRaisedBevelBorder());
        }

        return this;
    }

    /**
     * -1, the default, means no column gets the thumbnail border.
     */
    public void setThumbnailColumn(int thumbnailColumn) {
        this.thumbnailColumn = thumbnailColumn;
    }

}
