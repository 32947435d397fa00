/*
 * Exports the current model's data matrix to MATLAB .mat files by one of two writers. SaveNow
 * first works out rows, columns and planes from the concrete matrix type. When the format box is
 * at index 0 and the data fits in 2E09 bytes at 8 bytes per value, writeData writes one 3-D double
 * variable through MatFileWriterCustom. Otherwise writeHdf5 writes the data, plus separate _ROWS
 * and _COLS index files, through Mat73FileWriterCustom. If identifiers are requested,
 * writeDescriptions then puts the layer names in a _LAYERS.mat file next to the target file; both
 * paths read the inherited file and model fields.
 */
package se.telsatia.map.dataexport.matlab;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLChar;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

/**
 * Export data cube to matlab writer
 */
public class ExportMAT extends AbstractExportInfo {

    /**
     * DISALLOWED_CHARACTERS matches any single character that is not an ASCII letter, digit or
     * underscore, and ALLOWED_AT_START matches strings whose first character is an ASCII letter;
     * both are used to build MATLAB variable names.
     */
    public static String  DISALLOWED_CHARACTERS = "[^A-Za-z0-9_]";
    public static String  ALLOWED_AT_START = "^[A-Za-z].*";
    /**
     * The name is sanitised first, then prefixed, then truncated, so the prefix counts toward the
     * 63-character limit; for example "3 cube-A" becomes "3_cube_A" and then "X_3_cube_A".
     */
    public static String getCorrectVariableName(String variableName){
        variableName = variableName.replaceAll(DISALLOWED_CHARACTERS,"_");
        //non standard string
        if(! variableName.matches(ALLOWED_AT_START)){
            variableName = "X_"+variableName;
        }
        
        //can't be to big, this is not allowed in matlab
        if(variableName.length() > 63){
            variableName = variableName.substring(0, 63);
        }
        
        return variableName;
    }
    
    /**
     * Makes sure the name ends in ".mat" and, for a non-null suffix, inserts "_" plus the suffix
     * before that ending; for example "cube" with "ROWS" becomes "cube.mat" and then
     * "cube_ROWS.mat", while a null suffix returns "cube.mat".
     */
    private static String createCorrectFileName(String name, String suffix){
        String filename = "";
        String fileextension = ".mat";
        if(name.endsWith(fileextension)){
            filename = name;
        }
        else{
            filename = name.concat(fileextension);
        }
        if(suffix==null){
            return filename; //done
        }
        String ex = "[.]mat$";
        Pattern p = Pattern.compile(ex);
        Matcher m = p.matcher(filename);
        String suffixed = m.replaceFirst("_"+suffix+".mat");
        m.find();
        return suffixed;
    }

    /**
     * Only index 1 is tested in SaveNow; index 0 sends data through writeData unless the size
     * threshold forces the HDF5 path.
     */
    private final JComboBox<String> formatCheckBox = new JComboBox<>(new String[]{"hdf4", "hdf5"});

    /**
     *
     * @return
     */
    @Override
    public String getDescription() {
        return "MATLAB Data Cube file  (.mat)";
    }

    /**
     *
     * @return
     */
    @Override
    public String getExt() {
        return "mat";
    }

    /**
     *
     * @return
     */
    @Override
    public boolean isImageSave() {
        return true;
    }

    @Override
    protected void addExportSettings(JPanel panel, Properties attributes) {
        super.addExportSettings(panel, attributes);
        panel.add(formatCheckBox, new GridBagConstraints(0, 1, 0, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
    }

    /**
     *
     * @param observer
     */
    @Override
    protected void SaveNow(ProgressManager observer) {
        // Resolves the shape handed to writeData: a LayerMatrix gives one plane per layer, sized
        // by its first layer; a FoldMatrix and foldable matrices give one plane per fold; anything
        // else is written as a single N x K plane.
        AbstractDataMatrix matrix = model.getMatrix();

        int nrow;
        int ncol;
        int nplane;

        if (matrix instanceof LayerMatrix) {
            LayerMatrix lm = (LayerMatrix) matrix;
            // An empty LayerMatrix ends the export before any file is opened, so no .mat or
            // _LAYERS.mat file is produced.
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
        } else if (matrix instanceof AbstractMVmatrix && !matrix.isFoldable()){
            nrow = matrix.getN();
            ncol = matrix.getK();
            nplane = 1;
        } else if (matrix.isFoldable()){
            // A temporary FoldMatrix is built only to read the folded sizes and is released with
            // cleanUp straight after.
            FoldMatrix mat = new FoldMatrix(matrix);
            nrow = mat.getN();
            ncol = mat.getK();
            nplane = mat.getFoldsize();
            mat.cleanUp();
        } else if (!(matrix instanceof ModelMatrix) && matrix.isFoldable()) {
            FoldMatrix mat = new FoldMatrix(matrix);
            nrow = mat.getN();
            ncol = mat.getK();
            nplane = mat.getFoldsize();
            mat.cleanUp();
        } else{
            nrow = matrix.getN();
            ncol = matrix.getK();
            nplane = 1;
        }

        File directory = file.getParentFile();
        // 2E09 bytes at 8 bytes per double means more than 250,000,000 values, which is also the
        // limit at which Mat73FileWriterCustom splits the data into one dataset per fold; for
        // example, 10 folds of 5000 x 5000 values go to HDF5 even with index 0 selected.
        if (formatCheckBox.getSelectedIndex() == 1 || (model.getMatrix().getSize() * 8.0 > 2E09)) {
            writeHdf5(observer, matrix, file);

            if (model.isIncludeIdentifiers()) {
                writeDescriptions(matrix, directory);
            }

        } else {
            // nrow, ncol and nplane are only used on this path; writeHdf5 derives its own sizes
            // from a new FoldMatrix.
            writeData(matrix, nrow, ncol, nplane);

            if (model.isIncludeIdentifiers()) {
                writeDescriptions(matrix, directory);
            }
        }

    }

    /**
     * write descriptor for the data present
     *
     * @param matrix
     * @param directory Directory to write
     */
    protected void writeDescriptions(AbstractDataMatrix matrix, File directory) {
        // Collects one name per layer or fold and writes them as a char matrix in a separate file;
        // AbstractMVmatrix and ModelMatrix inputs and empty LayerMatrix inputs return before
        // anything is written.
        MatFileWriter mfw = new MatFileWriter();

        LinkedList<String> vars = new LinkedList<>();
        if (matrix instanceof AbstractMVmatrix || matrix instanceof ModelMatrix) {
            // no layer names for these matrices
            return;
        } else if (matrix instanceof FoldMatrix) {
            FoldMatrix fm = (FoldMatrix) matrix;
            for (int i = 0; i < fm.getFoldsize(); i++) {
                vars.add(fm.getFoldName(i));
            }
        } else if (matrix instanceof LayerMatrix) {
            LayerMatrix lm = (LayerMatrix) matrix;
            if (lm.getFoldsize() < 1) {
                return;
            }
            for (int i = 0; i < lm.getFoldsize(); i++) {
                // Each layer's toString result serves as its name.
                vars.add(lm.getMatrixAt(i).toString());
            }
        } else {
            // Other matrices are folded temporarily so their fold names can be read, and the fold
            // matrix is released once the loop ends.
            FoldMatrix fm = new FoldMatrix(matrix);
            int numFolds = fm.getFoldsize();
            double[] folds = new double[numFolds];
            for (int i = 0; i < numFolds; i++) {
                String fname = fm.getFoldName(i);
                vars.add(fname);
                double foldval;
                try {
                    foldval = Double.parseDouble(fname);
                } catch (NumberFormatException ex) {
                    foldval = 0;
                }
                folds[i] = foldval;
            }

            fm.cleanUp();
        }
        String[] strings = vars.toArray(new String[0]);
        
        //name to use
        String variableName = file.getName().replaceAll("[.]mat","_layer_names");
        if(! variableName.matches(ALLOWED_AT_START)){
            variableName = "X_"+variableName;
        }
        variableName = variableName.replaceAll(DISALLOWED_CHARACTERS, "_");

        //matlab does not work well with large names in matrices, using max width 30 to make it readable for matlab
        MLChar layernames = new MLChar(variableName, strings, 30);
        

        // Export layer names to mat file
        ArrayList list = new ArrayList();
        list.add(layernames);

        //try write to file
        try {
            // Written with the jmatio MatFileWriter to a sibling file, for example "cube.mat"
            // gives "cube_LAYERS.mat" in the same directory; write failures are logged and
            // reported but not rethrown, so SaveNow still completes.
            String localFileName = file.getName().replaceAll("[.]mat", "_LAYERS.mat");
            mfw.write(new File(directory, localFileName), list);
        }catch (IOException ioe){
            ErrorHandler.logAndReportException(ioe);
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
        // Private, so ExportMATRaw's writeData of the same signature does not replace it, and
        // ExportMAT.SaveNow always uses this one.
        try {
            // Export data to mat file
            MatFileWriterCustom mfw = new MatFileWriterCustom(file);

            int[] dim = new int[]{nrow, ncol, nplane};
            // The variable is named after the model's toString value, passed through
            // getCorrectVariableName, and is sized by matrix.getDataSize() with the dimensions
            // replaced by {nrow, ncol, nplane}.
            MLDoubleCustom data = new MLDoubleCustom(getCorrectVariableName(model.toString()), matrix.getDataSize(),dim);

            mfw.write(data, matrix, false, true);
            mfw.close();
        } catch (IOException ioe) {
            ErrorHandler.logAndReportException(ioe);
        }
    }

    /**
     * Attempts to write a HDF5 (Matlab 7.3) file.
     *
     * @param observer
     * @param matrix
     * @param localFile
     */
    private void writeHdf5(ProgressManager observer, AbstractDataMatrix matrix, File localFile) {
        // Produces three files: the data under a name derived from the matrix name, and two int
        // vectors in "_ROWS" and "_COLS" siblings; any IOException, including the one thrown for
        // non-foldable data, is logged and reported rather than propagated.
        try {
            observer.setInfoText("Writing HDF5 format");

            // Non-foldable matrices cannot be written on this path and are reported as an error.
            if(matrix.isFoldable()){ //only foldable data
                FoldMatrix foldMatrix = new FoldMatrix(matrix);
                // The progress range is the fold count, and Mat73FileWriterCustom advances it one
                // step per fold written.
                observer.setMaximumAndReset(foldMatrix.getFoldsize());
                //save data
                String variableName = getCorrectVariableName(matrix.getName());
                Mat73FileWriterCustom mfw_data = new Mat73FileWriterCustom(localFile);
                // A fold of -1 asks the writer to store every fold rather than a single one.
                mfw_data.write(observer, foldMatrix, variableName, -1);
                mfw_data.close();

                //combine values
                String rowfilename = createCorrectFileName(localFile.getName(), "ROWS");
                File rowsFile = new File(localFile.getParentFile(), rowfilename);
                Mat73FileWriterCustom mfw_r = new Mat73FileWriterCustom(rowsFile);

                int[] rows = createIndex(foldMatrix.getNref(),foldMatrix.getN());
                // The dataset name is the file name without ".mat", lower-cased, so "cube.mat"
                // stores its row index as "cube_rows" inside "cube_ROWS.mat"; this name is not
                // passed through getCorrectVariableName.
                mfw_r.write(rows,rowfilename.replace(".mat", "").toLowerCase());

                mfw_r.close();

                String colfilename = createCorrectFileName(localFile.getName(), "COLS");
                File colsFile = new File(localFile.getParentFile(), colfilename);
                Mat73FileWriterCustom mfw_c = new Mat73FileWriterCustom(colsFile);

                int[] col = createIndex(foldMatrix.getKref(),foldMatrix.getK());
                mfw_c.write(col, colfilename.replace(".mat", "").toLowerCase());

                mfw_c.close();

            } else {
                throw new IOException("Only foldable data can be written in HDF5 format");
            }
        } catch (IOException ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    
    /**
     * Produces 1-based positions for MATLAB: with base given, every entry of base itself is
     * incremented and that same array is returned, for example {0, 4, 7} becomes {1, 5, 8}; with
     * base null it returns 1..size, for example size 3 gives {1, 2, 3}.
     */
    private int[] createIndex(int[] base, int size){
        int[] index;
        if(base != null){
            index = base;
            for(int i = 0; i<base.length; i++){
                index[i]++;
            }
        }
        else{
            index = new int[size];
            for(int i = 0; i<index.length; i++){
                index[i] = i+1;
            }
        }
        return index;
    }
}
