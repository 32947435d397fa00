/*
 * Reads Raman data as delimited text through the raw data source and reshapes it into an image
 * with several layers. Each table row holds a key in column 0 and one value per layer from column
 * 2 onward. indexDataSource counts runs of equal keys to set the image rows, then divides the
 * number of data rows by that count to get the columns. The preview flag switches
 * setCurrentChannel between plain table addressing and image addressing, and setCurrentLayer picks
 * the value column.
 */
package se.telsatia.image.dataimport.raman;

import java.io.File;
import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.raw.RawDataSource;

public class RamanDataSource extends RawDataSource {
    private int layer_raman = 0, layers = 0;
    private boolean preview = false;

    public RamanDataSource(File[] files, byte mergeType, boolean useFilenames) throws IOException {
        super(files, mergeType, useFilenames);
    }

    public int getLayerCount() {
        return layers;
    }

    public String getLayerName(int layer) {
        boolean oldPrev = preview;
        preview = true;
        // Row 0 is the header row, and layer n sits in table column n + 2.
        Object obj = getValueAt(0, layer + 2);
        preview = oldPrev;

        return String.valueOf(obj);
    }

    public void indexDataSource(ProgressManager pm, boolean inThread) {
        preview = true;
        super.indexDataSource(pm, inThread);
        // The reshaping runs only when indexing is not threaded; otherwise rows and columns keep
        // the table sizes, layers stays 0 and preview stays on.
        if (!inThread) {
            int cols = 0, rows = 0;

            curchannel = 0;

            Object last = null;
            // Starting at 1 skips the header row. Keys 1,1,1,2,2,2 give cols = 2 and rows = 6, so
            // the image is 2 rows by 3 columns.
            for (int i = 1; i < this.rows; i++) {
                Object current = getValueAt(i, 0);
                if (current != null && !current.equals("MV")) {
                    if (!current.equals(last)) {
                        cols++;
                        last = current;
                    }
                    rows++;
                }
            }

            preview = false;

            // This must read the table width before columns is overwritten two lines below.
            layers = columns - 2;
            this.rows = cols;
            this.columns = rows / cols;
        }
    }

    public boolean isMultiLayer() {
        return true;
    }

    protected boolean setCurrentChannel(int row, int column) {
        if (preview) {
            return super.setCurrentChannel(row, column);
        }

        // Maps an image cell to a table cell, adding 1 to skip the header. With 3 columns, image
        // row 1, column 2 reads table row 6, column layer + 2.
        return super.setCurrentChannel(row * this.columns + column + 1, layer_raman + 2);
    }

    public void setCurrentLayer(int layer) {
        curchannel = 0;
        layer_raman = layer;
    }
}
