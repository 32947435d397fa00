/*
 * Plain-matrix variant of the MATLAB exporter. It always writes through MatFileWriterCustom and
 * never takes the HDF5 path, whatever the format box or data size. Foldable matrices are not
 * folded: only LayerMatrix and FoldMatrix inputs get more than one plane. Layer names are then
 * written by the inherited writeDescriptions when identifiers are requested.
 */
package se.telsatia.map.dataexport.matlab;

import java.io.IOException;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;

public class ExportMATRaw extends ExportMAT {
    
    public static String  DISALLOWED_CHARACTERS = "[^A-Za-z0-9._]";
    public static String  ALLOWED_AT_START = "^[A-Za-z].*";

    /**
     *
     * @return
     */
    @Override
    public String getDescription() {
        return "MATLAB file (.mat)";
    }

    /**
     *
     * @return
     */
    @Override
    public boolean isImageSave() {
        return false;
    }

    /**
     *
     * @param observer
     */
    @Override
    protected void SaveNow(ProgressManager observer) {
        AbstractDataMatrix matrix = model.getMatrix();

        int nrow;
        int ncol;
        int nplane;

        // As in ExportMAT, an empty LayerMatrix ends the export with no file written.
        if (matrix instanceof LayerMatrix) {
            LayerMatrix lm = (LayerMatrix) matrix;
            if (lm.getFoldsize() <= 0) {
                return;
            }

            nrow = lm.getMatrixAt(0).getN();
            ncol = lm.getMatrixAt(0).getK();
            nplane = lm.getFoldsize();
        } else if (matrix instanceof FoldMatrix) {
            nrow = matrix.getN();
            ncol = matrix.getK();
            nplane = matrix.getFoldsize();
        } else {
            // Matrices other than LayerMatrix and FoldMatrix keep their stored N x K shape as one
            // plane, even when foldable.
            nrow = matrix.getN();
            ncol = matrix.getK();
            nplane = 1;
        }

        // Calls this class's private writeData, which differs from ExportMAT's only in the last
        // flag passed to MatFileWriterCustom.write.
        writeData(matrix, nrow, ncol, nplane);
        
        if (model.isIncludeIdentifiers()) {
            writeDescriptions(matrix, file.getParentFile());
        }
    }

    /**
     * Write data to mat file, forcing the unfolding of layers into a 3rd
     * dimension
     *
     * @param matrix
     * @param nrow
     * @param ncol
     * @param nplane
     */
    private void writeData(AbstractDataMatrix matrix, int nrow, int ncol, int nplane) {
        try {
            // Export data to mat file
            MatFileWriterCustom mfw = new MatFileWriterCustom(file);

            int[] dim = new int[]{nrow, ncol, nplane};
            MLDoubleCustom data = new MLDoubleCustom(getCorrectVariableName(model.toString()), matrix.getDataSize(),dim);

            // Passing false as the last argument, where ExportMAT passes true, is the only
            // difference in how the data variable is written.
            mfw.write(data, matrix, false, false);
            mfw.close();
        } catch (IOException ioe) {
            ErrorHandler.logAndReportException(ioe);
        }
    }
}
