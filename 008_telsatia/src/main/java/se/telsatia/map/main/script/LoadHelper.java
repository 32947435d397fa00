/*
 * Turns a script's file name or URL into an imported data set, using only static methods with no
 * shared state. getFile resolves the name: a URL is downloaded to a temp file, a folder is swapped
 * for a matching file inside it, and a missing path is retried under the work directory.
 * getFileModel then asks getImportInfo for a format handler and builds a CellIdentifierModel
 * configured from the script's Properties keys. load handles a project file or one data file, and
 * loadMulti tiles several files into one MultiCellIdentifierModel grid. Both import into the
 * project's primary case and return its first data set.
 */
package se.telsatia.map.main.script;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.FileTools;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.multi.MultiCellIdentifierModel;
import se.telsatia.map.dataimport.raw.RawImportInfo;
import se.telsatia.map.dataimport.raw.RawImportPanel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class LoadHelper {

    /**
     * Passes a null target, so the download goes to a temp file that is deleted when the JVM
     * exits.
     */
    public static File downloadFile(ProgressManager progressManager, String urlStr){
        return downloadFile(progressManager, urlStr, null);
    }

    /**
     * Copies the URL's content into file, or into a new temp file when file is null, and returns
     * that file. On any IOException it logs and reports the error and returns null instead of
     * throwing.
     */
    public static File downloadFile(ProgressManager progressManager, String urlStr, File file){

        try {
            //Determine extension
            if(file==null){
            int extensionPos=urlStr.lastIndexOf(".");
            String extension="txt";
            if(extensionPos>=0)extension=urlStr.substring(extensionPos);
            file = File.createTempFile("evince",extension);
            file.deleteOnExit();
            }
            int startName=urlStr.lastIndexOf("/");
            String name=urlStr;
            if(startName>=0)name=urlStr.substring(startName+1);
            progressManager.setInfoText("Downloading file "+name);
            progressManager.setIndeterminate(true);
            Url url = new Url(urlStr);

            byte[] buffer=new byte[4096];
            InputStream in=url.getInputStream();

            OutputStream out=new FileOutputStream(file);
            // Reads 4096-byte chunks until read returns -1 at end of stream, or 0, and writes only
            // the bytes actually read.
            while(true){
                int length=in.read(buffer);
                if(length<=0)break;
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            ErrorHandler.logAndReportException(e);
            return null;
        }
        return file;
    }

    /**
     * Walks the external import handlers in order and returns the first one that accepts the file.
     * When extension is non-null, handlers that do not support it are skipped without being asked.
     * If nothing matches, a RawImportInfo is returned, so the result is never null.
     */
    public static AbstractImportInfo getImportInfo(String extension, File file){
        Vector importInfoVector = ImportHelper.getExternImportInfo();
        AbstractImportInfo importInfo=null;
        for (int i = 0; i < importInfoVector.size(); i++) {
            importInfo=(AbstractImportInfo) importInfoVector.elementAt(i);
            if(extension!=null && !importInfo.supportExtension(extension)){
                // importInfo is cleared on each skip or rejection so that, if the loop ends
                // without a break, it is null and the raw fallback applies.
                importInfo=null;
                continue;
            }
            if(importInfo.accepts(file)){
                break;
            }else{
                importInfo=null;
            }
        }
        if(importInfo==null){
            importInfo=new RawImportInfo();
        }
        return importInfo;
    }

    public static boolean isProjectFile(File file){
        return isProjectFile(file.getName());
    }

    /**
     * The match ignores case, so "DATA.MAP" and "data.map" both count as project files.
     */
    public static boolean isProjectFile(String filename){
        filename=filename.toLowerCase();
        if(filename.endsWith(".map")){
            return true;
        }
        return false;
    }

    public static boolean isUrlFile(String filename){
        filename=filename.toLowerCase();
        if(filename.startsWith("http://") || filename.startsWith("ftp://")){
            return true;
        }
        return false;
    }

    /**
     * Project files (".map") are opened as whole projects, and the first element of the loaded
     * project's primary case container is returned. Any other file goes through getFileModel and
     * loadDataSource. A failure in either path ends in a RuntimeException, never a null return.
     */
    public static DataTreeInterface load(Project_GUI projectGUI, ProgressManager progressManager, String filename, Double[] rowSelectionList, Double[] columnSelectionList, String extension, String delimiter, Properties properties){
        Object[] objects=getFile(progressManager, filename);
        File file=(File)objects[0];
        String name=(String)objects[1];
        if(isProjectFile(filename)){//Project file
            try{
                Project_GUI project_GUI=Main_GUI.get().loadProject(progressManager, file, false);
                return project_GUI.getPrimaryCase().getDsContainer().get(0);
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }

        // An empty Properties object stands in for null, so getFileModel and loadDataSource below
        // always receive a non-null object.
        if(properties==null){
            properties = new Properties();
        }

        // A "delimiter" key in properties overrides the delimiter argument.
        if (ScriptHelper.hasKey(properties, "delimiter")){
            delimiter = ScriptHelper.getProperty(properties, "delimiter");
        }

        objects=getFileModel(progressManager, file, name, filename, rowSelectionList, columnSelectionList, extension, delimiter, false, properties);
        AbstractImportInfo importInfo=(AbstractImportInfo)objects[0];
        CellIdentifierModel cellIdentifierModel=(CellIdentifierModel)objects[1];
        if(ScriptHelper.hasKey(properties, "forcemultilayer")){
            cellIdentifierModel.setForceMultiLayer(ScriptHelper.getPropertyBool(properties, "forcemultilayer"));
        }
        // loadDataSource returns null when the case import fails, which leads to the exception
        // below.
        DataSet out=loadDataSource(projectGUI, progressManager, importInfo, cellIdentifierModel, properties);
        if(out!=null){
            out.getProject_GUI().setProjectFile(file);
            return out;
        }
        throw new RuntimeException("Failed to open file "+filename);
    }

    /**
     * Imports into the shared script project from Main_GUI.getOrCreateScriptProject rather than a
     * caller-supplied project.
     */
    public static DataSet loadDataSource(ProgressManager progressManager, AbstractImportInfo importInfo, CellIdentifierModel cellIdentifierModel, Properties properties){
        Project_GUI projectGUI=Main_GUI.getOrCreateScriptProject();
        return loadDataSource(projectGUI, progressManager, importInfo, cellIdentifierModel, properties);
    }

    /**
     * Imports the model into the project's primary case and, on success, runs the rest in a fixed
     * order. That order is the handler's property steps, median replacement of missing values, an
     * optional table view, then closing or cleaning the model, creating model windows and
     * notifying the model. Returns null if importCaseFromModel fails.
     */
    public static DataSet loadDataSource(Project_GUI projectGUI, ProgressManager progressManager, AbstractImportInfo importInfo, CellIdentifierModel cellIdentifierModel, Properties properties){
        Case dataSetCase = projectGUI.getOrCreatePrimaryCase();
        boolean success= dataSetCase.importCaseFromModel(cellIdentifierModel, projectGUI, progressManager, properties);
        if(success){
            AbstractDataMatrix matrix = dataSetCase.getOriginalMatrix();
            // performProperties receives the model and the freshly imported original matrix, and
            // is skipped entirely when properties is null.
            if(properties!=null){
                importInfo.performProperties(progressManager, new Object[]{cellIdentifierModel, matrix}, properties);
            }

            ImportHelper.replaceMissingWithMedian(progressManager, cellIdentifierModel, matrix);

            DataSet dataSet = (DataSet)dataSetCase.getDsContainer().get(0);
            if(properties!=null && ScriptHelper.hasKey(properties, "viewdataset")){
                AbstractTable table = (AbstractTable) EvinceScriptCommands.createTable(projectGUI, progressManager, "viewdataset", dataSet, new Properties());

                EvinceScriptCommands.show(table);
            }

            // Models that keep reading from their source only close their connections, while all
            // others are cleaned up. A "keepdataondisk" key set in getFileModel makes
            // isDataSource() true and selects the first branch.
            if(cellIdentifierModel.isDataSource() || importInfo.supportDataSource()){
                cellIdentifierModel.closeConnections();
            }else{
                cellIdentifierModel.cleanUp();
            }
            projectGUI.getModel_GUI().createModelWindows(dataSetCase);
            cellIdentifierModel.importComplete(progressManager, dataSet);
            return dataSet;
        }
        return null;
    }

    public static DataSet loadMulti(ProgressManager progressManager, Object[] sources, Properties properties) {
        Project_GUI projectGUI = Main_GUI.getOrCreateScriptProject();
        return loadMulti(projectGUI, progressManager, sources, properties);
    }

    /**
     * Lays the sources out on a columns-by-rows grid, builds one model per cell via getFileModel
     * in multi mode, and joins them in a MultiCellIdentifierModel. Every source must be a
     * FileDataClass with the same number of layers. Throws on failure instead of returning null.
     */
    public static DataSet loadMulti(Project_GUI projectGUI, ProgressManager progressManager, Object[] sources, Properties properties) {
        int rows = 1;
        int columns = sources.length;
        boolean rowWise = false;
        if(properties!=null){
            // By default the grid is one row with one column per source. With alignment "square",
            // 5 sources give rows = columns = ceil(sqrt(5)) = 3, so 4 of the 9 cells stay empty.
            if(ScriptHelper.hasKey(properties, "alignment") && ScriptHelper.getProperty(properties, "alignment").equals("square")){
                rows = columns = (int) Math.ceil(Math.sqrt(sources.length));
            }
            if(ScriptHelper.hasKey(properties, "rowwize")){
                rowWise = ScriptHelper.getPropertyBool(properties, "rowwize");
            }
        }

        Case dataSetCase=projectGUI.getOrCreatePrimaryCase();
        // Only a single layer slice is built, so the layer dimension of every array below has size
        // 1.
        int layers = 1;
        CellIdentifierModel models[][][] = new CellIdentifierModel[columns][rows][layers];
        ImportWizard wizards[][][] = new ImportWizard[columns][rows][layers];
        // rowCount is kept per grid column and columnCount per grid row, each holding the largest
        // size seen in that column or row.
        int rowCount[] = new int[columns];
        int columnCount[] = new int[rows];
        int layerCount[] = new int[layers];
        String[][] headers = new String[layers][];
        for(int layer=0;layer<layers;layer++){
            int layerCheck = -1;
            for(int row=0;row<rows;row++){
                for(int column=0;column<columns;column++){
                    // Sources fill the grid column by column unless "rowwize" is true. In a 3x3
                    // grid, column 1 and row 0 take source 3 by default, or source 1 when
                    // row-wise.
                    int index = column*rows + row;
                    if (rowWise) {index = row*columns + column;}
                    // Cells past the last source keep null models and wizards.
                    if (index < sources.length) {
                        // subProperties is the same object as properties, so changes getFileModel
                        // makes to it are seen by later sources and by the import below. One such
                        // change is removing the "apply" key.
                        Properties subProperties = properties;
                        File file = null;
                        String filename = null;
                        String name = null;
                        // Only FileDataClass sources can be loaded; any other source stops the
                        // import, since getFileModel needs a file.
                        if (sources[index] instanceof FileDataClass){
                            FileDataClass fdc = (FileDataClass)sources[index];
                            filename = fdc.getFullPath();
                            Object[] objects=getFile(progressManager, filename);
                            file=(File)objects[0];
                            name=(String)objects[1];
                        }else{
                            throw new RuntimeException("Not a file: " + sources[index]);
                        }
                        Object[] objects = getFileModel(progressManager, file, name, filename, null, null, null, null, true, subProperties);
                        AbstractImportInfo importInfo=(AbstractImportInfo)objects[0];
                        CellIdentifierModel cellIdentifierModel=(CellIdentifierModel)objects[1];
                        cellIdentifierModel.setImportInfo(importInfo);
                        models[column][row][layer] = cellIdentifierModel;
                        wizards[column][row][layer] = new ImportWizard(file);
                        if (models[column][row][layer] != null) {
                            if (rowCount[column] < models[column][row][layer].getRowCount()) {
                                rowCount[column] = models[column][row][layer].getRowCount();
                            }
                            if (columnCount[row] < models[column][row][layer].getColumnCount()) {
                                columnCount[row] = models[column][row][layer].getColumnCount();
                            }
                            if (layerCount[layer] < models[column][row][layer].getLayerCount()) {
                                layerCount[layer] = models[column][row][layer].getLayerCount();
                            }
                            // The first loaded model fixes the layer count and supplies the layer
                            // names used as headers. Every later model must have exactly that many
                            // layers.
                            if (layerCheck == -1) {
                                layerCheck = models[column][row][layer].getLayerCount();
                                headers[layer] = new String [layerCheck];
                                for (int i = 0; i < layerCheck; i++) {
                                    headers[layer][i] = models[column][row][layer].getLayerName(i);
                                }
                            } else if	(models[column][row][layer].getLayerCount() != layerCheck) {
                                throw new RuntimeException("The number of spectral bands must be the same for all data");
                            }
                        }
                    }
                }
            }
        }
        // The grid totals are sums of the per-column and per-row maxima. Two side-by-side sources
        // of 100 rows and 50 columns each give rowCount [100,100] and columnCount [50], so xCount
        // is 200 and yCount is 50.
        int xCount = 0;
        for (int count : rowCount) {
            xCount += count;
        }
        int yCount = 0;
        for (int count : columnCount) {
            yCount += count;
        }
        int zCount = 0;
        for (int count : layerCount) {
            zCount += count;
        }
        MultiCellIdentifierModel multiCellIdentifierModel=new MultiCellIdentifierModel(xCount, yCount, zCount, models, rowCount, columnCount, layerCount, headers, wizards, true, false);
        multiCellIdentifierModel.dataSetName = "Multi Import";
        if (properties!=null) {
            // The reduce keys set the resolution on axes 0, 1 and 2 of the combined model, as
            // getFileModel does for single models.
            if(ScriptHelper.hasKey(properties, "reducerows")){
                multiCellIdentifierModel.setResolution(0, ScriptHelper.getPropertyInt(properties, "reducerows"));
            }
            if(ScriptHelper.hasKey(properties, "reducecolumns")){
                multiCellIdentifierModel.setResolution(1, ScriptHelper.getPropertyInt(properties, "reducecolumns"));
            }
            if(ScriptHelper.hasKey(properties, "reducelayers")){
                multiCellIdentifierModel.setResolution(2, ScriptHelper.getPropertyInt(properties, "reducelayers"));
            }
            if(ScriptHelper.hasKey(properties, "rootfolder")){
                multiCellIdentifierModel.setRootFolder(new File(ScriptHelper.getProperty(properties, "rootfolder")));
            }
            if(ScriptHelper.hasKey(properties, "defaultbands")){
                multiCellIdentifierModel.setDefaultBand(ScriptHelper.getPropertyIntArray(properties, "defaultbands"));
            }
        }

        // Identification runs here on the combined model, since getFileModel skips automatic
        // identification for multi sources when no selection lists are given.
        multiCellIdentifierModel.excludeBySelectionPath(null);
        multiCellIdentifierModel.autoIdentifyData(progressManager, 100000);

        boolean success= dataSetCase.importCaseFromModel(multiCellIdentifierModel, projectGUI, progressManager, properties);
        if(success){
            AbstractDataMatrix matrix = dataSetCase.getOriginalMatrix();
            multiCellIdentifierModel.finishImport(progressManager, matrix, properties);
            ImportHelper.replaceMissingWithMedian(progressManager, multiCellIdentifierModel, matrix);
            DataSet dataSet = (DataSet)dataSetCase.getDsContainer().get(0);
            if(properties!=null && ScriptHelper.hasKey(properties, "viewdataset")){
                AbstractTable table = (AbstractTable) EvinceScriptCommands.createTable(projectGUI, progressManager, "viewdataset", dataSet, new Properties());
                EvinceScriptCommands.show(table);
            }
            multiCellIdentifierModel.cleanUp();
            return dataSet;
        }
        throw new RuntimeException("Failed to open file multi files");
    }

    private static Object[] getFile(ProgressManager progressManager, String filename){
        String name=null;
        File file;
        if(isUrlFile(filename)){
            file=downloadFile(progressManager, filename);
            name=filename.substring(filename.lastIndexOf('=')+1);
        }else{
            file=new File(filename);
        }

        // Check if file is dir
        if(file.isDirectory()){
            File[] fileList = file.listFiles();
            String [] ext = {"xml","brz"};
            for(int i = 0; i < fileList.length; i++){
                if(fileList[i].getName().startsWith(file.getName())){
                    String tmpExt = jopensaveDialog.getFileExtension(fileList[i]);
                    for (String e : ext) {
                        if(tmpExt.equalsIgnoreCase(e)){
                            file = fileList[i];
                            break;
                        }
                    }
                }
            }
        }

        // A path that does not exist is retried relative to the work directory from IniManager.
        if(!file.exists()){
            file=new File(IniManager.getWorkDir((byte)1)+IniManager.getFileSeparator()+filename);
        }

        if(!file.exists()){
            throw new RuntimeException("File not found: " + filename);
        }
        return new Object[]{file, name};
    }

    /**
     * Picks the import handler, builds its import panel and CellIdentifierModel, and then applies
     * the script keys to the model. Keys cover header rows, primary row or column, identification,
     * exclusions, resolution, missing values, transpose, category and y indices, data set name,
     * unit conversion and median replacement. Returns the pair {importInfo, model}.
     */
    private static Object[] getFileModel(ProgressManager progressManager, File file,
            String name, String filename, Double[] rowSelectionList, Double[] columnSelectionList,
            String extension, String delimiter, boolean multi, Properties properties) {
        AbstractImportInfo importInfo=getImportInfo(extension, file);

        if(isUrlFile(filename) && importInfo.requireHeaderFile()){
            String hdrFilename=filename;
            hdrFilename=hdrFilename.substring(0, hdrFilename.lastIndexOf("."))+".hdr";
            String tmpFileName=file.getAbsolutePath();
            tmpFileName=tmpFileName.substring(0, tmpFileName.lastIndexOf("."))+".hdr";
            downloadFile(progressManager, hdrFilename, new File(tmpFileName));
        }

        AbstractImportPanel importPanel=importInfo.getImportPanel(progressManager, new ImportClass(new File[]{file}, (byte)0, false, multi), properties);
        // A delimiter is applied only when the handler chose the raw text panel.
        if(delimiter!=null && importPanel instanceof RawImportPanel){
            ((RawImportPanel)importPanel).setDelimiter(delimiter);
        }
        // finishIdentify runs before getCellIdentifierModel asks the panel for its model.
        importPanel.finishIdentify(progressManager);
        int primaryRowIndex=-1;
        int primaryColumnIndex=-1;
        boolean performAutoIdentify = false;
        boolean identifyData = true;
        String nameRow = null;
        String insets = null;
        if (properties!=null) {
            if(ScriptHelper.hasKey(properties, "header_type")){
                // header_type is a semicolon list with one entry per row, and every entry other
                // than "data" becomes a 1-based header row. "name;data;class" yields
                // rowSelectionList [1.0, 3.0], replacing any list passed in.
                String[] headerTypes = ScriptHelper.getProperty(properties, "header_type").split(";");
                int headerCount = 0;
                for (String header : headerTypes) {
                    if (!header.equalsIgnoreCase("data")) {
                        headerCount++;
                    }
                }
                rowSelectionList = new Double[headerCount];
                headerCount = 0;
                for (int j = 0; j < headerTypes.length; j++) {
                    if (!headerTypes[j].equalsIgnoreCase("data")) {
                        rowSelectionList[headerCount++] = j + 1.0D;
                    }
                }
            }
            // Script indices are 1-based and stored 0-based here, and -1 means none was given.
            if(ScriptHelper.hasKey(properties, "primaryrow")){
                primaryRowIndex = ScriptHelper.getPropertyInt(properties, "primaryrow") - 1;
            }
            if(ScriptHelper.hasKey(properties, "primarycolumn")){
                primaryColumnIndex = ScriptHelper.getPropertyInt(properties, "primarycolumn") - 1;
            }
            if(ScriptHelper.hasKey(properties, "autoidentify")){
                performAutoIdentify = ScriptHelper.getPropertyBool(properties, "autoidentify");
            }
            if(ScriptHelper.hasKey(properties, "selectionpath")){
                nameRow = ScriptHelper.getProperty(properties, "selectionpath");
            }
            if(ScriptHelper.hasKey(properties, "insets")){
                insets = ScriptHelper.getProperty(properties, "insets");
            }
            if(ScriptHelper.hasKey(properties, "identify")){
                identifyData = ScriptHelper.getPropertyBool(properties, "identify");
            }
        }

        CellIdentifierModel model=importPanel.getCellIdentifierModel(progressManager);
        model.init(progressManager);
        // Explicit selection lists win and may be preceded by auto-identification if
        // "autoidentify" is set. Without lists, single files are auto-identified unless "identify"
        // is false, and multi sources are left for loadMulti.
        if(rowSelectionList!=null || columnSelectionList!=null){
            if(performAutoIdentify){
                model.autoIdentifyData(progressManager, Integer.MAX_VALUE, properties);
            }
            model.identifyData(rowSelectionList, primaryColumnIndex, columnSelectionList, primaryRowIndex, null);
        }else if(!multi && identifyData){
            model.autoIdentifyData(progressManager, Integer.MAX_VALUE, properties);
        }
        // Both exclusion calls run even when their values are null.
        model.excludeBySelectionPath(nameRow);
        model.excludeByInsets(insets);
        if(ScriptHelper.hasKey(properties, "insetsarray")){
            model.excludeByInsets(ScriptHelper.getPropertyIntArray(properties, "insetsarray"));
        }

        if(properties!=null){
            model.setProperties(properties);
            String smilesColumn = properties.getProperty("smiles");
            // A "smiles" key names a column and is passed to identifyData with no row or column
            // lists.
            if(smilesColumn!=null) {
                model.identifyData(null, -1, null, -1, smilesColumn);
            }
            if (ScriptHelper.hasKey(properties, "reducerows")) {
                model.setResolution(0, ScriptHelper.getPropertyInt(properties, "reducerows"));
            }
            if (ScriptHelper.hasKey(properties, "reducecolumns")) {
                model.setResolution(1, ScriptHelper.getPropertyInt(properties, "reducecolumns"));
            }
            if (ScriptHelper.hasKey(properties, "reducelayers")) {
                model.setResolution(2, ScriptHelper.getPropertyInt(properties, "reducelayers"));
            }
            if (ScriptHelper.hasKey(properties, "defaultbands")) {
                model.setDefaultBand(ScriptHelper.getPropertyIntArray(properties, "defaultbands"));
            }
            if (ScriptHelper.hasKey(properties, "variancecheck") && ScriptHelper.getPropertyBool(properties, "variancecheck")) {
                model.checkAndRemoveZeroVariance(progressManager);
            }
            if (ScriptHelper.hasKey(properties, "mvother")) {
                model.setMissing(1, true, ScriptHelper.getPropertyDouble(properties, "mvother"));
            }
            if (ScriptHelper.hasKey(properties, "transpose")) {
                model.setTranspose(ScriptHelper.getPropertyBool(properties, "transpose"));
            }
            if (ScriptHelper.hasKey(properties, "keepdataondisk")) {
                // The data source flag is set to the same value as the data source matrix flag.
                model.setDataSourceMatrix(ScriptHelper.getPropertyBool(properties, "keepdataondisk"));
                model.setDataSource(model.isDataSourceMatrix());
            }
            // Indices are semicolon-separated and 1-based, so "2;5" adds intervals at 1 and 4 on
            // axis 1. A non-numeric entry throws NumberFormatException from parseInt.
            if (ScriptHelper.hasKey(properties, "categoryindices")) {
                String[] cats = ScriptHelper.getProperty(properties, "categoryindices").split(";");
                for (String cat : cats) {
                    model.addInterval(1, Integer.parseInt(cat) - 1, (byte)3);
                }
            }
            if (ScriptHelper.hasKey(properties, "yindices")) {
                String[] yc = ScriptHelper.getProperty(properties, "yindices").split(";");
                for (String y : yc) {
                    model.addInterval(1, Integer.parseInt(y) - 1, (byte)10);
                }
            }
        }
        // The name comes from the downloaded name or the file name, reduced by
        // FileTools.getBaseName. A "name" key overrides it as given.
        String dataSetName=name;
        if(dataSetName==null){
            dataSetName=file.getName();
        }
        model.dataSetName = FileTools.getBaseName(dataSetName);

        if (ScriptHelper.hasKey(properties, "name")) {
            model.dataSetName = ScriptHelper.getProperty(properties, "name");
        }

        // An explicit "apply" value decides calibration, and "nounitconversion" also removes the
        // key from the shared properties. Otherwise the handler may fill in calibration
        // properties, and the key is checked again afterwards.
        if(ScriptHelper.hasKeyValue(properties, "apply", "unitconversion")){
            model.setCalibrated(true);
        }else if(ScriptHelper.hasKeyValue(properties, "apply", "nounitconversion")){
            model.setCalibrated(false);
            properties.remove("apply");
        }else{
            importInfo.setCalibrationProperties(properties, false);
            if(ScriptHelper.hasKeyValue(properties, "apply", "unitconversion")){
                model.setCalibrated(true);
            }
        }

        // Median replacement of missing values is off unless "replacemissing" is set.
        boolean replaceMissing = ScriptHelper.getPropertyBool(properties, "replacemissing", false);
        model.setReplaceMissingWithMedian(replaceMissing);

        return new Object[]{importInfo, model};
    }
}
