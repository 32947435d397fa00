/*
 * Static lookups over a JTable whose cells hold interval-class objects, mapping rows to sample
 * indices and inclusion flags. Every cell read in the given column is cast, so that column must
 * hold those objects.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import javax.swing.JTable;

import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;

public class SelectHelper {
    public static boolean[] getIndex(JTable table, int col) {
        int rowCount = table.getRowCount();
        // The array is indexed by each row's sample index, not its row position. Every index must
        // lie in 0 to rowCount-1, a repeated index keeps the last row's flag, and slots that no
        // row names stay false.
        boolean[] o = new boolean[rowCount];

        for (int j = 0; j < rowCount; j++) {
            BreezeIndexIntervalClass bic = (BreezeIndexIntervalClass) table.getValueAt(j, col);
            o[bic.getIndex()] = bic.isIncluded();
        }
        return o;
    }

    public static BreezeIndexIntervalClass getIndexClass(JTable table, int col, int sampleId) {
        int row = getTableIndex(table, col, sampleId);
        if (row >= 0) {
            return (BreezeIndexIntervalClass) table.getValueAt(row, col);
        }
        return null;
    }

    public static int getTableIndex(JTable table, int col, int sampleId) {
        int rowCount = table.getRowCount();

        // Linear scan that returns the first row whose sample index matches, or -1, which
        // getIndexClass turns into null.
        for (int j = 0; j < rowCount; j++) {
            BreezeIndexIntervalClass bic = (BreezeIndexIntervalClass) table.getValueAt(j, col);
            if (bic.getIndex() == sampleId) {
                return j;
            }
        }
        return -1;
    }

    public static boolean hasIncluded(JTable table) {
        for (int j = 0; j < table.getRowCount(); j++) {
            BreezeIntervalClass bic = (BreezeIntervalClass) table.getValueAt(j, 0);
            if (bic.isIncluded()) {
                return true;
            }
        }
        return false;
    }
}
