/*
 * Holds a calibration reference cube: a data cube read through an import module, with its values
 * averaged over all rows into a variable-by-layer mean frame that is stored as one single-row
 * matrix per layer. setFile (or loadDataFromDisk, which calls it) must run first so that cubeModel
 * exists. calcMeanFrame then fills meanFrame and frameCube, and after that getDoubleAt serves mean
 * values. SavePropertyLocal writes the percentage, file path, mean frame and reference target, and
 * the stream constructor reads them back under the same keys. frameCube is not written, so a
 * restored instance reports hasMeanLine but not isLoaded.
 */
package se.telsatia.image.dataimport.calibration;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.image.AbstractHeaderDataSource;
import se.telsatia.map.dataimport.image.hdr.HdrParser;
import se.telsatia.map.dataimport.image.hdr.ReferenceTarget;
import se.telsatia.map.dataimport.image.sac.SacImageImportInfo;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class CubeClass extends LayerMatrix implements ImportInterface,
        CellIdentifier, DataTreeExtLibInterface {
    /**
     * the data cube
     */
    private CellIdentifierModel      cubeModel;
    /**
     * the percentage reflection value for the data cube
     */
    private int                      percentage;
    private File                     file;
    
    /**
     * Indexed [selected variable][selected layer]; holds the per-row mean after calcMeanFrame, or
     * the values restored from the "meanLine" property.
     */
    private double[][]                    meanFrame          = null;
    
    /**
     * Indexed [selected variable][selected layer][row]; keeps each raw value read by calcMeanFrame
     * and is never restored from a stream.
     */
    private double[][][]                    frameCube          = null;
    
    
    /**
     * Read from the cube's header file in setFile, or restored from the "referenceTarget"
     * property; stays null when neither supplies one.
     */
    private se.telsatia.map.dataimport.image.hdr.ReferenceTarget referenceTarget;
    
    /**
     *@param percentage
     */
    public CubeClass(final int percentage) {
        // Starts with no file and no cube model; setFile must be called before calcMeanFrame or a
        // live getDoubleAt can read data.
        super(null);
        this.percentage = percentage;
    }
    
    public CubeClass(RandomInputStream inputStream, MapProperty mapProperty)
            throws IOException {
        super(inputStream, mapProperty);
        // Keys must match those written in SavePropertyLocal; a missing "fname" leaves file null,
        // so loadDataFromDisk then has no file to open.
        this.percentage = mapProperty.getPropertyInt("percentage");
        String fName = mapProperty.getPropertyStringUTF("fname");
        if(fName != null)
            file = new File(fName);
        meanFrame = mapProperty.getPropertyDoubleArray2d("meanLine");
        float[] values = mapProperty.getPropertyFloatArray("referenceTarget", null);
        if(values != null){
            referenceTarget = new  se.telsatia.map.dataimport.image.hdr.ReferenceTarget(values);
        }
    }
    
    
    
    /**
     * Calculate the mean line (using selection) in the data cube
     *
     * @param progress
     * @param selection
     * @return
     */
    public double[][] calcMeanFrame(final ProgressManager manager,
            final CellIdentifierModel selection) {
        // Every row is visited for each selected variable and layer, so this row count is also the
        // divisor for the mean.
        final int count = cubeModel.getRowCount();
        meanFrame = new double[selection.analyzeVar()]
        [selection.analyzeLayer()];
        frameCube = new double[meanFrame.length][meanFrame[0].length][(cubeModel.getRowCount()/1)];
        manager.setInfoText("Calculating mean line for "
                + this.percentage
                + "% white data cube");
        // dataOrder picks which axis each loop level walks: dataOrder[2] is the outermost and
        // dataOrder[0] the innermost; axis 0 is rows, axis 2 is the layer set on the model and
        // axis 1 is the remaining index.
        final int[] dataOrder = cubeModel.getDataOrder();
        final int[] step = {1, 1, 1};
        // pos counts only selected entries on each axis and indexes the result arrays, while pos2
        // holds the raw cube index passed to the model; for example, with only layers 2 and 5
        // selected, pos[2] takes the values 0 and 1 while pos2[2] takes 2 and 5.
        final int[] pos = new int[3];
        final int[] pos2 = new int[3];
        int a = dataOrder[2];
        pos[a] = 0;
        final int a_max = count(selection,a);
        for (int i = 0; i < a_max; i += step[a]) {
            // Axis 0 (rows) is never filtered; the other axes skip every entry that the selection
            // does not mark as data.
            if (a == 0 || selection.isTypeData(a, i)) {
                pos2[a] = i;
                int b = dataOrder[1];
                pos[b] = 0;
                final int b_max = count(selection,b);
                for (int j = 0; j < b_max; j += step[b]) {
                    if (b == 0 || selection.isTypeData(b, j)) {
                        pos2[b] = j;
                        int c = dataOrder[0];
                        pos[c] = 0;
                        final int c_max = count(selection,c);
                        for (int k = 0; k < c_max; k += step[c]) {
                            if (c == 0 || selection.isTypeData(c, k)) {
                                pos2[c] = k;
                                // The layer is set before each read because
                                // getDirectDoubleAtNoMissing reads from the model's current layer.
                                this.cubeModel.setCurrentLayer(pos2[2]);
                                double val = cubeModel.getDirectDoubleAtNoMissing(
                                        pos2[0],
                                        pos2[1]);
                                // Accumulates the sum over all rows; the sum is divided by the row
                                // count after the loops.
                                meanFrame[pos[1]][pos[2]] += val;
                                if(pos[0]<frameCube[pos[1]][pos[2]].length) { // skip rows outside the frame cube
                                    frameCube[pos[1]][pos[2]][pos[0]]=val;
                                }
                                manager.incStep(1);
                                pos[c]++;
                            }
                        }
                        pos[b]++;
                    }
                }
                pos[a]++;
            }
        }
        // c ends equal to count, the number of rows; for example, values 2, 4 and 6 for one
        // variable and layer sum to 12, and 12 / 3 gives a mean of 4.
        double c=0f;
        for(int i=0; i<count; i++){
            c+=1f;
        }
        
        for (int i = 0; i < meanFrame.length; i++) {
            for (int j = 0; j < meanFrame[i].length; j++) {
                meanFrame[i][j] /= c;
            }
        }
        
        /* Set same meta data as predicated */
        setDefaultBand(selection.getDefaultBand());
        setRowType(64);
        setName(getName());
        /* Save the mean line to cubclass */
        for (int i = 0; i < meanFrame.length; i++) {
            for (int j = 0; j < meanFrame[i].length; j++) {
                if (i == 0) {
                    MVmatrix mvmatrix = new MVmatrix(1, meanFrame.length);
                    mvmatrix.setRowType(64);
                    addMatrix(mvmatrix,true);
                    // Named after the selected layer, so each stored matrix is labelled with the
                    // layer it came from.
                    mvmatrix.setName(selection.getLayerName(j));
                }
                getMatrixAt(j).setValue(0, i, meanFrame[i][j]);
            }
        }
        /* End save */
        return meanFrame;
    }
    
    /**
     * close the connections of the data cube
     */
    public void closeConnections() {
        // There is nothing to close before setFile has created the model; a failure while closing
        // is reported rather than thrown.
        if (this.cubeModel != null) {
            try {
                this.cubeModel.closeConnections();
            } catch (Exception e) {
                ErrorHandler.logAndReportException(e);
            }
        }
    }
    
    /**
     * @return the cube model
     */
    public CellIdentifierModel getCubeModel() {
        return this.cubeModel;
    }
    
    /**
     * the the current value (of current frame)
     * 
     * @param variable
     * @param line
     * @param frame
     * @return the double value
     * @see se.telsatia.map.simpletableeditor.CellIdentifier#getDoubleAt(int,
     *      int, int)
     */
    public double getDoubleAt(final int variable, final int line,
            final int frame) {
        // Once a mean frame exists, the variable argument is ignored and line and frame index the
        // mean frame; otherwise the value is read live from the given layer of the cube.
        if (meanFrame != null) {
            return meanFrame[line][frame];
        }
        this.cubeModel.setCurrentLayer(frame);
        return this.cubeModel.getDirectDoubleAtNoMissing(variable, line);
    }
    
    /**
     * get library this mat dynlib is connected to
     * 
     * @return LicenseLibrary
     */
    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.IMAGE;
    }
    
    /**
     * the original file
     * 
     * @return the file
     */
    public File getFile() {
        return file;
    }
    
    /**
     * @return the files
     */
    public File[] getFiles() {
        return new File[] { file };
    }
    
    public double[][][] getFrameCube() {
        return frameCube;
    }
    
    public double[][] getMeanFrame() {
        return meanFrame;
    }
    
    /**
     * Merge type when merging with classdata
     * 
     * @return byte
     */
    @Override
    public byte getMergeType() {
        return 0;
    }
    
    /**
     * get the name of this local matrix
     * 
     * @return name with percentage
     */
    @Override
    public String getName() {
        return "Reference (" + this.percentage + "%)";
    }
    
    /**
     * @see se.telsatia.map.dataimport.ImportInterface#getNodeType()
     */
    @Override
    public byte getNodeType() {
        return 5;
    }
    
    /**
     * @return the percentage
     */
    public int getPercentage() {
        return this.percentage;
    }
    
    /**
     * @return the reference target
     */
    public  se.telsatia.map.dataimport.image.hdr.ReferenceTarget getReferenceTarget() {
        return referenceTarget;
    }
    
    /**
     * @return the row count
     */
    public int getRowCount() {
        // Returns zero before setFile, so callers can ask before any file is loaded.
        return (this.cubeModel != null) ? this.cubeModel.getRowCount() : 0;
    }
    
    /**
     * @see se.telsatia.map.dataimport.ImportInterface#getTreeType()
     */
    @Override
    public byte getTreeType() {
        return 12;
    }
    
    public boolean hasMeanLine() {
        return meanFrame != null;
    }
    
    /**
     * Export with file Names?
     * 
     * @return false
     */
    @Override
    public boolean includeFileNames() {
        return false;
    }
    
    /**
     * Is the data cube loaded and has a calculated mean?
     * 
     * @return true if mean line is loaded
     */
    public boolean isLoaded() {
        // True only after calcMeanFrame has run on this instance, because frameCube is never
        // restored from a stream.
        return (this.meanFrame != null &&
                this.frameCube != null);
    }
    
    /**
     * load the data of this data cube
     * 
     * @param progress
     * @param selection
     * @throws Exception
     */
    public void loadDataFromDisk(final ProgressManager progress,
            final CellIdentifierModel selection) throws Exception {
        // Picks the import module for the stored file; file must already be set, either by setFile
        // or by the stream constructor.
        AbstractImportInfo importInfo = LoadHelper.getImportInfo(null, file);
        
        // SAC sources get type 2 for percentages below 50 and type 1 otherwise; for example, 10
        // gives 2 and 50 gives 1.
        if(importInfo instanceof SacImageImportInfo){
            ((SacImageImportInfo)importInfo).setSacType((this.percentage<50? (byte) 2 : (byte) 1));
        }
        
        // Order matters: setFile creates cubeModel, which calcMeanFrame then reads.
        setFile(progress, file, importInfo);
        calcMeanFrame(progress, selection);
    }
    
    /**
     * Save this configuration
     * 
     * @param out
     * @throws IOException
     */
    @Override
    public void SavePropertyLocal(RandomOutputStream out)
            throws IOException {
        super.SavePropertyLocal(out);
        out.writePropertyInt("percentage", this.percentage);
        // A null name is written when no file was chosen; the stream constructor checks for null
        // and then leaves file unset.
        out.writePropertyStringUTF("fname", file != null ? file.getAbsolutePath() : null);
        out.writePropertyDoubleArray("meanLine", meanFrame);
        // The key is omitted when there is no target, so the stream constructor gets its null
        // default and leaves referenceTarget unset.
        if(referenceTarget != null){
            out.writePropertyFloatArray("referenceTarget", referenceTarget.getValues());
        }
    }
    
    /**
     * @param progress
     * @param file
     * @param importInfo
     */
    public void setFile(final ProgressManager progress, final File file,
            final AbstractImportInfo importInfo) {
        /* read data */
        this.file = file;
        // The import panel is built only to obtain its cell model; any exception raised here
        // propagates to the caller, such as CubePanel.setFile.
        this.cubeModel = importInfo.getImportPanel(progress, this, null)
        .getCellIdentifierModel(progress, false);
        
        /* set info */
        referenceTarget = readReferenceTarget();
     
    }
    
    /**
     * @return the reference target from the header file, or null
     */
    private se.telsatia.map.dataimport.image.hdr.ReferenceTarget readReferenceTarget() {
        // Only header-based sources carry a header file, and every other source yields null. A
        // missing header file, or an IOException while parsing it, also yields null.
        if(cubeModel instanceof AbstractHeaderDataSource){
            try{
                File hdrFile = ((AbstractHeaderDataSource)cubeModel).getHeaderFile();
                if(hdrFile != null && hdrFile.exists()){
                    HdrParser hdr = new HdrParser(hdrFile);
                    float[] refTarget = hdr.getFloatArray("reference target");
                    return se.telsatia.map.dataimport.image.hdr.ReferenceTarget.fromHdr(refTarget);
                }
            } catch (IOException e) {
               e.printStackTrace(); 
            }
        }
        return null;
    }
    
    /**
     * @param percentage the percentage to set
     */
    public void setPercentage(final int percentage) {
        this.percentage = percentage;
    }
    
    /**
     * set the properties of the data cube
     * 
     * @param properties
     * @see se.telsatia.map.simpletableeditor.CellIdentifier#setProperties(java.util.Properties)
     */
    public void setProperties(final Properties properties) {
        this.cubeModel.setProperties(properties);
    }
    
    /**
     * Axis 0 spans every row of the cube; axes 1 and 2 use the selection's count for that axis.
     */
    private int count(CellIdentifierModel selection, int typ) {
        if(typ == 0) {
            return cubeModel.getRowCount();
        }
        return selection.getCount(typ);
    }
}
