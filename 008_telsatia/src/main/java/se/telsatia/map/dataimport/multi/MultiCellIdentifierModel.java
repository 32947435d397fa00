/*
 * Combines a grid of CellIdentifierModel sources into one data source whose rows, columns and
 * layers are the grid blocks laid end to end. The grid is indexed by row block, column block and
 * layer block. Reads go through setMergeCoord and setMergeLayer, which walk the raw block sizes
 * (maxRows, maxColumns, maxLayers) to find the owning model and its local position. These share
 * the mutable merge fields, so the layer block chosen by setCurrentLayer or getLayerName is the
 * one later value reads use. For import, calculateMax pushes row, column and layer types down to
 * each model and collects each block's output size into maxObs, maxVar and maxLayer; applyModifier
 * and finishImport then place each model's output into the target matrix through a MultiRefMatrix
 * at those offsets. finishImport can also build category columns from file names and reference
 * categories, and the grid is saved and restored as property nodes keyed by slotKey.
 */
package se.telsatia.map.dataimport.multi;

import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MultiCellIdentifierModel extends AbstractDataSource{

    /**
     * Grid indexed [row block][column block][layer block]. Any slot may be null, and every loop
     * skips null slots. Saving and restoring take the second and third sizes from the first row
     * and the first cell, so the grid is handled as rectangular.
     */
    private final CellIdentifierModel modelArray[][][];
    /**
     * Raw sizes of each row, column and layer block in this source's own coordinates.
     * setMergeCoord and setMergeLayer walk them to locate a model, and calculateMax uses them as
     * offsets when pushing types down. Their lengths must cover the grid sizes, since they are
     * indexed by the same block indexes.
     */
    private final int maxRows[];
    private final int maxColumns[];
    private final int maxLayers[];
    /**
     * Indexed [layer block][layer within block] by getLayerName; when null, layer names come from
     * the superclass.
     */
    private String layerNames[][];
    /**
     * One wizard per slot, parallel to modelArray. finishImport runs and cleans up each one and
     * then sets this to null, so later name lookups fall back to the models' reference file names.
     */
    private ImportWizard importWizard[][][];
    /**
     * When set, finishImport adds observation category columns, and variable category columns when
     * there is a single layer. One column is added for "Filename" and one for each reference
     * category.
     */
    private boolean createClass;
    /**
     * When set, one extra reference column is placed before the models' own for each row block and
     * column block whose layer-0 model is non-null. getReferenceName, getReferenceValue and
     * getReferenceValues all count these the same way.
     */
    private boolean createAnalogousY;

    /**
     * Observation and variable category columns created for one class name.
     */
    private static class CategoryHolder{
        public CategoryHolder(  ) {
        }


        /**
         * observation category
         */
        public Category obsCategory = null;
        /**
         * Column and class table behind obsCategory: obsCt.addString gives a short code for a
         * name, and finishImport writes that code into obsIc at each observation position.
         */
        public InnerColumnClass obsIc = null;
        public ClassTypes obsCt = null;

        /**
         * variable category, only created without multiple layers
         */
        public Category varCategory = null;
        /**
         * Same for variables. These stay null when the import has several layers, and the final
         * loop of finishImport checks varCategory for null before updating it.
         */
        public InnerColumnClass varIc = null;
        public ClassTypes varCt = null;
    }

    private File rootFolder;
    /**
     * Reported unchanged by getLayerCount; autoIdentifyData only delegates when it is 1.
     */
    private int layers = 0;

    /**
     * Largest analyzeObs per row block, filled by calculateMax or restored. applyModifier and
     * finishImport sum these to get each block's row offset in the target matrix; for example,
     * maxObs {4, 6} puts row block 1 at row 4.
     */
    private int[] maxObs;

    /**
     * Largest analyzeVar per column block, summed the same way into column offsets.
     */
    private int[] maxVar;

    /**
     * Largest analyzeLayer per layer block, summed into layer offsets for each MultiRefMatrix.
     */
    private int[] maxLayer;

    /**
     * Scratch results of setMergeCoord and setMergeLayer. mergeLayerIndex persists between calls:
     * setMergeCoord reads whatever layer block the last setCurrentLayer or getLayerName chose (0
     * at first). Value reads therefore depend on call order, and concurrent reads would overwrite
     * each other's results.
     */
    private int mergeRow, mergeCol, mergeLayer, mergeLayerIndex;

    /**
     * Model owning the last position given to setMergeCoord; it is null when that slot is empty.
     */
    private CellIdentifierModel mergeModel;

    /**
     * Keeps the arrays as passed, without copying. maxObs, maxVar and maxLayer stay null until
     * calculateMax runs from finishImport or excludeBySelectionPath. applyModifier reads them, so
     * it needs one of those calls first on an object built here.
     */
    public MultiCellIdentifierModel(int sx, int sy, int layers, 
            CellIdentifierModel[][][] modelArray, 
            int[] rowSplit, int[] columnSplit,
            int[] layerSplit, 
            String layerNames[][], 
            ImportWizard importWizard[][][], 
            boolean createClass, boolean createAnalogousY ) {
        super( sx, sy );
        this.rootFolder = null;
        this.layers = layers;
        this.modelArray = modelArray;
        this.maxRows = rowSplit;
        this.maxColumns = columnSplit;
        this.maxLayers = layerSplit;
        this.layerNames = layerNames;
        this.importWizard = importWizard;
        this.createClass = createClass;
        this.createAnalogousY = createAnalogousY;
    }

    /**
     * Restores the grid from saved properties. The sizes m1, m2 and m3 come from the first row and
     * the first cell. A slot with no saved node under its slotKey gets whatever resolveNodeFromName
     * returns for a missing name.
     */
    public MultiCellIdentifierModel( RandomInputStream ris, MapProperty mp ) throws IOException {
        super( ris, mp );
        // The computed maxima are restored too, so applyModifier can place blocks on a restored
        // object without calculateMax; an absent key leaves the array null. layerNames,
        // importWizard, createClass and createAnalogousY are not read here and keep their defaults
        // of null and false.
        layers = mp.getPropertyInt( "layers" );
        maxRows = mp.getPropertyIntArray( "maxRows", null );
        maxColumns = mp.getPropertyIntArray( "maxColumns", null );
        maxLayers = mp.getPropertyIntArray( "maxLayers", null );
        maxObs = mp.getPropertyIntArray( "maxObs", null );
        maxVar = mp.getPropertyIntArray( "maxVar", null );
        maxLayer = mp.getPropertyIntArray( "maxLayer", null );
        modelArray = new CellIdentifierModel[mp.getPropertyInt( "m1" )][mp.getPropertyInt( "m2" )][mp
                .getPropertyInt( "m3" )];

        for ( int m1 = 0; m1 < modelArray.length; m1++ )
            for ( int m2 = 0; m2 < modelArray[m1].length; m2++ )
                for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ )
                    modelArray[m1][m2][m3] = (CellIdentifierModel) mp.resolveNodeFromName(
                            ris, slotKey( m1, m2, m3 ) );

        rootFolder = null;
    }

    /**
     * Applies each model's modifier to its own window of uar. The window starts at the summed
     * maxObs, maxVar and maxLayer of the earlier blocks and is sized by the model's analyzeObs,
     * analyzeVar and analyzeLayer. The offsets grow past null slots too, so an empty slot still
     * reserves its block's size.
     */
    @Override
    public void applyModifier(ProgressManager pm, AbstractDataMatrix uar ) {
        int totRow = 0;
        for ( int m1 = 0; m1 < modelArray.length; m1++ ) {
            int totCol = 0;
            for ( int m2 = 0; m2 < modelArray[m1].length; m2++ ) {
                int totLayer = 0;
                for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ ) {
                    if ( modelArray[m1][m2][m3] != null ) {
                        CellIdentifierModel ms = modelArray[m1][m2][m3];
                        ms.applyModifier(pm, new MultiRefMatrix( uar, totRow, totCol,
                                totLayer, ms.analyzeObs(), ms.analyzeVar(), ms
                                        .analyzeLayer() ) );
                    }
                    totLayer += maxLayer[m3];
                }
                totCol += maxVar[m2];
            }
            totRow += maxObs[m1];
        }
    }

    /**
     * Automatic identification runs only for a single-layer import; with several layers this call
     * does nothing.
     */
    @Override
    public void autoIdentifyData(ProgressManager pm,int m ) {
        if ( getLayerCount() == 1 )
            super.autoIdentifyData(pm, m );
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#createGeneralPath()
     * @return ArrayList<GeneralPath>
     */
    public ArrayList<GeneralPath> createGeneralPath() {

        return super.createGeneralPath();
    }

    /**
     * Rebuilds selection paths for the merged matrix. calculateMax fixes the block sizes first;
     * then each selection path of each model is copied with its origin moved to the block's column
     * and row offset (summed maxVar and maxObs), appended to pathList, and the whole list is
     * included. Layer blocks get no offset, so paths from all layers of one cell share the same
     * origin.
     */
    @Override
    public void excludeBySelectionPath(String string ) {
        calculateMax();
        int totRow = 0;
        for ( int m1 = 0; m1 < modelArray.length; m1++ ) {
            int totCol = 0;
            for ( int m2 = 0; m2 < modelArray[m1].length; m2++ ) {
                for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ ) {
                    if ( modelArray[m1][m2][m3] != null ) {
                        CellIdentifierModel ms = modelArray[m1][m2][m3];
                        ArrayList spl = ms.getPathList();
                        if ( spl.size() > 0 ) {
                            for ( Iterator it = spl.iterator(); it.hasNext(); ) {
                                CellIdentifierModel.SelectionPath sp = (CellIdentifierModel.SelectionPath) it
                                        .next();
                                CellIdentifierModel.SelectionPath spn = new CellIdentifierModel.SelectionPath(
                                        sp.path );

                                // shift the path to the position of this model in the merged matrix
                                spn.sx = totCol;
                                spn.sy = totRow;
                                this.pathList.add(spn);
                            }
                        }
                    }
                }
                totCol += maxVar[m2];
            }
            totRow += maxObs[m1];
        }
        includeFromPathList( pathList );

    }

    /**
     * Same as the three-argument form with no properties, so no calibration step runs.
     */
    public String finishImport(ProgressManager pm, AbstractDataMatrix uar ) {
        return finishImport(pm, uar, null );
    }

    /**
     * Finishes the whole import into uar. calculateMax runs first so that every offset and window
     * size below is current. With createClass, one category holder is built per name. The loop
     * then gives each model a MultiRefMatrix window, writes class codes, runs the slot's wizard
     * and optional calibration properties, and adds the model to the tree. Wizard messages are
     * joined into the returned text. Any exception is logged and reported rather than thrown, and
     * min/max and the wizard array are still reset afterwards.
     */
    public String finishImport(ProgressManager pm, AbstractDataMatrix uar, Properties properties ) {
        uar.resetMinMax();
        String ret = "";
        calculateMax();
        DataSet ds = null;
        List<CategoryHolder> catList = new ArrayList<CategoryHolder>();

        try {
            boolean multiLayr = isMultiLayer();
            if ( createClass ) {
                // Categories are created on the first data set of uar's case. "Filename" is put
                // first, so holder 0 is filled with file names and holder i with reference
                // category value i-1.
                ds = (DataSet) uar.getCase().getDsContainer().get( 0 );
                List dsNames = listReferenceCategories();
                dsNames.add( 0, "Filename" );
                String strTemp;
                for ( Iterator it = dsNames.iterator(); it.hasNext(); ) {
                    strTemp = (String) it.next();
                    // A null category name gets no holder.
                    if(strTemp == null){
                        continue;
                    }
                    CategoryHolder holder = new CategoryHolder(  );
                    catList.add(holder);
                    holder.obsCategory = (Category)ds.createModification( //
                            pm, //
                            "obs", //
                            "category" );
                    holder.obsCategory.setLayerName(DataTreeManager	.getUniqueName(holder.obsCategory.getTreeParent(), strTemp));

                    holder.obsIc = holder.obsCategory.getInnerColumn(
                         );
                    holder.obsCt = holder.obsIc.getObject(
                         );

                    //varCategory, varIc is only created if there are no multi layers
                    //If there are multiple layer, we assume that it is one im one variable
                    //and thus does no need to discriminated.
                    if ( !multiLayr ) {
                        holder.varCategory = (Category) ds.createModification( //
                                pm, //
                                "var", //
                                "category" );
                        holder.varCategory.setLayerName(DataTreeManager
                                .getUniqueName(holder.obsCategory
                                        .getTreeParent(), strTemp));
                        holder.varIc = holder.varCategory.getInnerColumn(
                                 );
                        holder.varCt = holder.varIc.getObject(
                           );
                    }
                }
            }
            //#########################################
            //do import
            //#########################################
            int totRow = 0;
            // Offsets use the output maxima from calculateMax and advance past null slots,
            // matching applyModifier.
            for ( int m1 = 0; m1 < modelArray.length; m1++ ) {
                int totCol = 0;
                for ( int m2 = 0; m2 < modelArray[m1].length; m2++ ) {
                    int totLayer = 0;
                    for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ ) {
                        if ( modelArray[m1][m2][m3] != null ) {
                            CellIdentifierModel ms = modelArray[m1][m2][m3];

                            // Window into uar starting at this block's offsets and sized by the
                            // model's own analyze results; the slot's wizard and properties write
                            // through it.
                            AbstractDataMatrix uarMc = new MultiRefMatrix(
                                    uar, totRow, totCol, totLayer, ms
                                            .analyzeObs(), ms.analyzeVar(),
                                    ms.analyzeLayer() );

                            //update class columns
                            if ( createClass ) {
                                // Class codes are written once per row block and column block,
                                // from the layer-0 slot; slots in other layer blocks add no
                                // classes.
                                if ( m3 == 0 ) {
                                    for ( int totClassTime = 0; totClassTime < catList
                                            .size(); totClassTime++ ) {
                                        CategoryHolder holder = catList
                                                .get( totClassTime );

                                        // Holder 0 gets the file name: the model's reference file
                                        // name, or else the name of the slot wizard's first file,
                                        // with the text from the last dot removed, so "run1.csv"
                                        // becomes "run1". Without wizards it stays "NA". Other
                                        // holders take the model's reference category value at the
                                        // holder index minus one, or "NA" when that is null.
                                        String thisFileName = "NA";
                                        if(totClassTime < 1){
                                            if ( importWizard != null ) {
                                                thisFileName = ms
                                                        .getReferenceFileName();
                                                if ( thisFileName == null ) {
                                                    thisFileName = importWizard[m1][m2][m3]
                                                            .getFiles()[0].getName();                                            
                                                }
                                            }
                                            //omit file endings
                                            int lastIndex = thisFileName
                                                    .lastIndexOf( "." );
                                            if ( lastIndex >= 0 ) {
                                                thisFileName = thisFileName
                                                        .substring( 0, lastIndex );
                                            }                                         
                                        } else {
                                            //class is set from the reference category
                                            String classTemp = ms.getReferenceCategoryValue(totClassTime - 1);
                                            if(classTemp != null){
                                                thisFileName = classTemp;
                                            }                                            
                                        }
                                        
                                        // With several layers only the observation class exists.
                                        // Its column is addressed in folded form, one block of
                                        // getFoldN() positions per variable: pos =
                                        // foldN*(k+totCol)+totRow+n. With foldN 100, totCol 2,
                                        // totRow 10, k 0 and n 3 the code lands at 213.
                                        if ( multiLayr ) {
                                            //add class for the samplename only and
                                            //repeat for all layers.
                                            short value = holder.obsCt.addString(
                                                    thisFileName, true );
                                            for ( int k = 0; k < uarMc.getK(); k++ ) {
                                                for ( int n = 0; n < uarMc.getN(); n++ ) {
                                                    int pos = uar.getFoldN()
                                                            * (k + totCol)
                                                            + totRow + n;
                                                    holder.obsIc.setValueShort(
                                                            pos, value );

                                                }

                                            }
                                        } else {
                                            //add class to all samples from the file
                                            if ( m2 == 0 ) {
                                                // Only column block 0 writes observation classes, so
                                                // each row block's labels come from its layer-0
                                                // model in column 0; if that slot is null, those
                                                // rows get no code here.
                                                short value = holder.obsCt.addString(
                                                        thisFileName, true );
                                                for ( int n = 0; n < uarMc.getN(); n++ ) {
                                                    
                                                    holder.obsIc.setValueShort(totRow + n, value );
                                                }
                                            }
                                            //add class to all variables from the file
                                            if ( m1 == 0) {
                                                // Likewise only row block 0 labels variables, at
                                                // totCol+k for each of the window's K columns.
                                                short value = holder.varCt.addString(
                                                        thisFileName, true );
                                                for ( int k = 0; k < uarMc.getK(); k++ ) {
                                                    
                                                    holder.varIc.setValueShort(totCol + k, value );
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //do import of data and clean up
                            if ( importWizard != null ) {

                                //finish import of data.
                                String tmpRet = importWizard[m1][m2][m3]
                                        .finishImport(pm, ms, uarMc );
                                // Non-null wizard messages are collected with a separator, so "a"
                                // then "b" gives "a, b".
                                if ( tmpRet != null ) {
                                    if ( ret.length() > 0 )
                                        ret += ", ";
                                    ret += tmpRet;

                                }

                                // cleanUp runs right after each wizard finishes, whether or not it
                                // returned a message.
                                importWizard[m1][m2][m3].cleanUp(  );
                            }

                            if ( properties != null ) {

                                CellIdentifierModel ref = modelArray[m1][m2][m3];
                                
                                //if this was an xim import only, for this layer
                                //properties is not set
                                AbstractImportInfo propertyImplementer = ref.getImportInfo();
                                
                                // A model without import info is skipped. Each slot gets its own
                                // clone of properties, so entries set on one slot's copy by
                                // setCalibrationProperties are not in the next slot's copy.
                                if(propertyImplementer != null && properties != null){

                                    Properties p = (Properties)properties.clone();
                                    propertyImplementer.setCalibrationProperties(p, true);
   
                                    propertyImplementer.performProperties(pm, new Object[] {ref, uarMc}, p);
                                }
                            }

                            // Only models that are also an AbstractDataSource become tree
                            // children; the same test decides which slots SavePropertyLocal
                            // writes.
                            if ( ms instanceof AbstractDataSource ) {
                                AbstractDataSource importSrc = (AbstractDataSource) ms;

                                //add this sub importSrc to the tree
                                addTreeNode(importSrc);
                            }
                        }
                        totLayer += maxLayer[m3];
                    }
                    totCol += maxVar[m2];
                }
                totRow += maxObs[m1];
            }

            // Classes are finalized only after every slot has written its codes, so each category
            // sees its full column.
            if ( createClass ) {
                //add all classes to current data set
                for ( Iterator it = catList.iterator(); it.hasNext(); ) {
                    CategoryHolder holder = (CategoryHolder) it.next();
                    holder.obsCategory.updateClasses(  );
                    holder.obsCategory.applyTransformation( null, pm );

                    //#########################################
                    //update class columns in ds
                    if ( holder.varCategory != null ) {

                        holder.varCategory.updateClasses(  );
                        holder.varCategory.applyTransformation( null, pm );

                    }

                }
            }
        } catch ( Exception ex ) {
            ErrorHandler.logAndReportException( ex );
        }
        // Runs even after a caught exception.
        uar.setLayerMinMax(  );

        // With the wizards dropped, a second finishImport skips the wizard step, and
        // getReferenceName uses the models' reference file names.
        importWizard = null;
        return ret;
    }

    /**
     * Data order comes from the first non-null model in grid order, or else from the superclass.
     */
    public int[] getDataOrder() {
        CellIdentifierModel ms = getFirstModel();
        if ( ms != null ) {
            return ms.getDataOrder();
        }
        return super.getDataOrder();
    }

    /**
     * Maps merged (n, j) to the owning model within the current layer block. A position inside the
     * block but past that model's own row or column count gives an error value.
     */
    public FastDecimal getDoubleAt_Transpose(int n, int j, FastDecimal value) {
        setMergeCoord( n, j );
        if ( mergeModel != null && mergeRow < mergeModel.getRowCount()
                && mergeCol < mergeModel.getColumnCount() ) {
            return mergeModel.getDoubleAt_Transpose( mergeRow, mergeCol, value );

        }
        return value.error();
    }

    public ImportWizard[][][] getImportWizard() {
        return importWizard;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getInformation()
     * @return String
     */
    public String getInformation() {
        String ret = "Multi import se.telsatia.map.data Source Description";

        return ret;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getLayerCount()
     * @return int
     */
    public int getLayerCount() {

        return layers;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getLayerName(int)
     * @param m
     *            int
     * @return String
     */
    public String getLayerName(int m ) {
        // Also moves mergeLayerIndex to the layer's block, which changes the layer block that
        // later value reads use. With maxLayers {2, 3}, m 4 reads layerNames[1][2].
        if ( layerNames == null )
            return super.getLayerName( m );
        setMergeLayer( m );
        return layerNames[mergeLayerIndex][mergeLayer];
    }

    public CellIdentifierModel[][][] getModelArray() {
        return modelArray;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getName()
     * @return String
     */
    public String getName() {
        return "Multi Import";
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getReferenceName(int)
     * @param n
     *            int
     * @return String
     */
    public String getReferenceName(int n ) {
        // With createAnalogousY, the first names belong to the indicator columns, counted in
        // row-block then column-block order over cells with a non-null layer-0 model. Each name is
        // the wizard's first file name, or without wizards the model's reference file name, "NA"
        // if null, with the extension removed. Later n are shifted down by that count and asked of
        // the first model; with two such cells, n 3 becomes 1.
        int tt = 0;
        if ( createAnalogousY ) {
            for ( int m1 = 0; m1 < modelArray.length; m1++ ) {
                for ( int m2 = 0; m2 < modelArray[m1].length; m2++ ) {
                    if ( modelArray[m1][m2][0] != null ) {
                        tt++;
                        if ( n < tt ) {
                            //this will be the column
                            String thisFileName = importWizard != null ? importWizard[m1][m2][0]
                                    .getFiles()[0].getName() : modelArray[m1][m2][0].getReferenceFileName();
                            if ( thisFileName == null ) {
                                thisFileName = "NA";
                            }
                            //omit file endings
                            int lastIndex = thisFileName.lastIndexOf( "." );
                            if ( lastIndex >= 0 ) {
                                thisFileName = thisFileName.substring( 0,
                                        lastIndex );
                            }
                            return thisFileName;
                        }
                    }
                }
            }
            n -= tt;
        }

        CellIdentifierModel ms = getFirstModel();
        if ( ms != null ) {
            return ms.getReferenceName( n );
        }
        return super.getReferenceName( n );
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getReferenceValue(int,
     *      int, int, FastDecimal)
     * @param n
     *            int
     * @param j
     *            int
     * @param type
     *            int
     * @param value
     *            FastDecimal
     * @return FastDecimal
     */
    public FastDecimal getReferenceValue(int n, int j, int type, FastDecimal value) {
        // Here j and type are the merged row and column. An indicator column gives 1.0 when its
        // cell's layer-0 model equals the model owning (j, type) in the current layer block, and
        // 0.0 otherwise.
        setMergeCoord( j, type );
        int tt = 0;
        if ( createAnalogousY ) {
            for ( CellIdentifierModel[][] element : modelArray ) {
                for ( int m2 = 0; m2 < element.length; m2++ ) {
                    if ( element[m2][0] != null ) {
                        tt++;
                        if ( n < tt ) {
                            if ( element[m2][0].equals( mergeModel ) ) {
                                return value.setValue( 1.0 );
                            }
                            return value.setValue( 0.0 );
                        }
                    }
                }
            }
            n -= tt;

        }
        // Other reference values come from the owning model at its local position, after n is
        // shifted past the indicator columns. The value argument is used only for indicator and
        // error results.
        if ( mergeModel != null && mergeRow < mergeModel.getRowCount()
                && mergeCol < mergeModel.getColumnCount() ) {
            return mergeModel.getReferenceValue( n, mergeRow, mergeCol );

        }
        return value.error();
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getReferenceValues()
     * @return int
     */
    public int getReferenceValues() {
        // The count here checks element[m2][0] for null, so it matches the indicator columns that
        // getReferenceName and getReferenceValue use.
        int tt = 0;
        if ( createAnalogousY ) {
            for ( CellIdentifierModel[][] element : modelArray ) {
                for ( int m2 = 0; m2 < element.length; m2++ ) {
                    if ( element[m2][0] != null ) {
                        tt++;
                    }
                }
            }

        }

        // The total is the first model's reference count plus the indicator columns; for example,
        // 3 + 2 gives 5.
        CellIdentifierModel ms = getFirstModel();
        if ( ms != null ) {
            return ms.getReferenceValues() + tt;
        }
        return super.getReferenceValues() + tt;
    }

    public File getRootFolder() {
        return rootFolder;
    }

    public byte getTreeType() {

        return 5;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#getValueAt_Transpose(int,
     *      int)
     * @param n
     *            int
     * @param j
     *            int
     * @return Object
     */
    public Object getValueAt_Transpose(int n, int j ) {
        // Same mapping as getDoubleAt_Transpose. Outside the owning model's rows or columns, the
        // string "MV" is returned instead of a value.
        setMergeCoord( n, j );
        if ( mergeModel != null && mergeRow < mergeModel.getRowCount()
                && mergeCol < mergeModel.getColumnCount() ) {
            return mergeModel.getValueAt_Transpose( mergeRow, mergeCol );

        }
        return "MV";
    }

    public boolean isMultiImport() {
        return true;
    }

    /**
     * Check if replace of missing value is set
     * true or false
     */
    public boolean isReplaceMissingWithMedian(  ) {

        // True as soon as any slot's model has median replacement set; null slots count as false
        // through the helper.
        for ( CellIdentifierModel[][] element : modelArray ) {
            for ( int m2 = 0; m2 < element.length; m2++ ) {
                for ( int m3 = 0; m3 < element[m2].length; m3++ ) {
                    if ( isReplaceMissingWithMedian( element[m2][m3] ) ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @return List
     */
    public List<String> listReferenceCategories(  ) throws IOException {
        // Union of all models' reference category names in first-seen grid order; a name shared by
        // several models appears once. A null name can be added too, and finishImport skips it.
        List ret = new ArrayList(  );
        for ( CellIdentifierModel[][] element : modelArray ) {
            for ( int m2 = 0; m2 < element.length; m2++ ) {
                for ( int m3 = 0; m3 < element[m2].length; m3++ ) {
                    if ( element[m2][m3] != null ) {
                        CellIdentifierModel ms = element[m2][m3];
                        for ( int nn = 0; nn < ms.getReferenceCategorys(); nn++ ) {
                            String tmp = ms.getReferenceCategory( nn );
                            if ( ret.contains( tmp ) == false ) {
                                ret.add( tmp );
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public void openConnections(  ) throws IOException {

        // Opens each non-null slot in grid order; an IOException from one slot stops the rest.
        for ( CellIdentifierModel[][] element : modelArray ) {
            for ( int m2 = 0; m2 < element.length; m2++ ) {
                for ( int m3 = 0; m3 < element[m2].length; m3++ ) {
                    if ( element[m2][m3] != null ) {
                        element[m2][m3].openConnections(  );                       
                    }
                }
            }
        }
    }

    public void refreshDataSourceLocal(ProgressManager pm ) throws IOException {
    }

    /**
     * Property key of one slot. Indexes under ten are joined as plain digits, e.g. "mA123"; larger
     * ones are separated, e.g. "mA1_12_0", so that 1,12 and 11,2 do not share a key.
     */
    private static String slotKey(int m1, int m2, int m3 ) {
        if ( m1 < 10 && m2 < 10 && m3 < 10 )
            return "mA" + m1 + m2 + m3;
        return "mA" + m1 + "_" + m2 + "_" + m3;
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#SavePropertyLocal(RandomOutputStream)
     * @param ros RandomOutputStream
     */
    public void SavePropertyLocal(RandomOutputStream ros ) throws IOException {

        super.SavePropertyLocal(ros );

        ros.writePropertyInt( "layers", layers );
        ros.writePropertyIntArray( "maxRows", maxRows );
        ros.writePropertyIntArray( "maxColumns", maxColumns );
        ros.writePropertyIntArray( "maxLayers", maxLayers );

        // Saving the maxima lets a restored object place blocks in applyModifier without
        // calculateMax.
        ros.writePropertyIntArray( "maxObs", maxObs );
        ros.writePropertyIntArray( "maxVar", maxVar );
        ros.writePropertyIntArray( "maxLayer", maxLayer );

        // m2 and m3 come from the first row and the first cell; an empty grid writes 0 for both,
        // so the restored grid is empty.
        ros.writePropertyInt( "m1", modelArray.length );
        if ( modelArray.length > 0 ) {
            ros.writePropertyInt( "m2", modelArray[0].length );
            ros.writePropertyInt( "m3", modelArray[0][0].length );

            for ( int m1 = 0; m1 < modelArray.length; m1++ )
                for ( int m2 = 0; m2 < modelArray[m1].length; m2++ )
                    for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ ) {
                        // Only slots holding an AbstractDataSource are written; the restoring
                        // constructor looks up the others under a key that was never written.
                        if ( modelArray[m1][m2][m3] instanceof AbstractDataSource ) {
                            ros.writePropertyNode( slotKey( m1, m2, m3 ),
                                    (AbstractDataSource) modelArray[m1][m2][m3] );
                        }
                    }
        } else {
            ros.writePropertyInt( "m2", 0 );
            ros.writePropertyInt( "m3", 0 );
        }
    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#setCurrentLayer(int)
     * @param m
     *            int
     */
    public void setCurrentLayer(int m ) {
        // Selects the layer block for m and passes the layer within that block to each non-null
        // model of the block. mergeLayerIndex stays set for later value reads. For example,
        // maxLayers {2, 3} and m 3 give block 1, layer 1.
        setMergeLayer( m );
        for ( CellIdentifierModel[][] element : modelArray ) {
            for ( int m2 = 0; m2 < element.length; m2++ ) {
                if ( element[m2][mergeLayerIndex] != null ) {
                    element[m2][mergeLayerIndex].setCurrentLayer( mergeLayer );
                }

            }
        }
    }

    public void setRootFolder(File rootFolder ) {
        this.rootFolder = rootFolder;

    }

    /**
     * 
     * @see se.telsatia.map.dataimport.AbstractDataSource#cleanUpChild()
     */
    protected void cleanUpChild(  ) {

        super.cleanUpChild(  );
    }

    /**
     * Copies this source's column, row and layer types down to each model, using the raw block
     * sizes as offsets; with maxRows {5, 7}, row block 1 starts at global row 5. Only after the
     * types are set are analyzeObs, analyzeVar and analyzeLayer read, and each block keeps its
     * largest result, so models giving 3 and 4 observations in row block 0 make maxObs[0] 4. A
     * block whose slots are all null ends at 0, and the arrays are rebuilt on each call.
     */
    private void calculateMax(  ) {
        maxObs = new int[maxRows.length];
        maxVar = new int[maxColumns.length];
        maxLayer = new int[maxLayers.length];

        int totRow = 0;

        for ( int m1 = 0; m1 < modelArray.length; m1++ ) {
            int totCol = 0;
            for ( int m2 = 0; m2 < modelArray[m1].length; m2++ ) {
                int totLayer = 0;
                for ( int m3 = 0; m3 < modelArray[m1][m2].length; m3++ ) {
                    if ( modelArray[m1][m2][m3] != null ) {
                        CellIdentifierModel ms = modelArray[m1][m2][m3];

                        for ( int j = 0; j < ms.getColumnCount(); j++ ) {
                            ms.setColumnType( j, (byte) getColumnType( j
                                    + totCol ) );
                        }

                        for ( int i = 0; i < ms.getRowCount(); i++ ) {
                            ms.setRowType( i, (byte) getRowType( i + totRow ) );
                        }

                        for ( int k = 0; k < ms.getLayerCount(); k++ ) {
                            ms.setLayerType( k, (byte) getLayerType( k
                                    + totLayer ) );
                        }

                        //update dimensions of merge matrices
                        int maxObsT = ms.analyzeObs(  );

                        if ( maxObsT > maxObs[m1] ) {
                            maxObs[m1] = maxObsT;
                        }

                        int maxVarT = ms.analyzeVar(  );

                        if ( maxVarT > maxVar[m2] ) {
                            maxVar[m2] = maxVarT;
                        }

                        int maxLayerT = ms.analyzeLayer(  );

                        if ( maxLayerT > maxLayer[m3] ) {
                            maxLayer[m3] = maxLayerT;
                        }

                    }
                    // Offsets here advance by the raw block sizes, not by the output maxima that
                    // applyModifier and finishImport use.
                    totLayer += maxLayers[m3];
                }
                totCol += maxColumns[m2];
            }
            totRow += maxRows[m1];
        }
    }

    /**
     * First non-null slot in row-block, column-block, layer-block order. Callers fall back to the
     * superclass when this is null.
     */
    private CellIdentifierModel getFirstModel(  ) {
        if ( modelArray != null ) {
            for ( CellIdentifierModel[][] element : modelArray ) {
                for ( int m2 = 0; m2 < element.length; m2++ ) {
                    for ( int m3 = 0; m3 < element[m2].length; m3++ ) {
                        if ( element[m2][m3] != null ) {
                            return element[m2][m3];
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean isReplaceMissingWithMedian( CellIdentifierModel ms ) {
        if ( ms != null ) {
            return ms.isReplaceMissingWithMedian(  );
        }
        return false;
    }

    /**
     * Walks the raw row and column block sizes to find the block of (n, j) and the local position
     * in it. The layer block is the one last chosen by setMergeLayer. With maxRows {5, 7} and n 8,
     * 8 is past 5, so the result is block 1 and mergeRow 3.
     */
    private void setMergeCoord(int n, int j ) {
        int tot = 0;
        int m1 = 0;
        while ( m1 < maxRows.length && n >= tot + maxRows[m1] ) {
            tot += maxRows[m1];
            m1++;
        }
        int tot2 = 0;
        int m2 = 0;
        while ( m2 < maxColumns.length && j >= tot2 + maxColumns[m2] ) {
            tot2 += maxColumns[m2];
            m2++;
        }
        mergeModel = modelArray[m1][m2][mergeLayerIndex];
        mergeRow = n - tot;
        mergeCol = j - tot2;
    }

    /**
     * Same walk over maxLayers: with maxLayers {2, 3}, m 4 gives block 1 and local layer 2.
     */
    private void setMergeLayer(int m ) {
        int totLayer = 0;
        mergeLayerIndex = 0;
        while ( mergeLayerIndex < maxLayers.length
                && m >= totLayer + maxLayers[mergeLayerIndex] ) {
            totLayer += maxLayers[mergeLayerIndex];
            mergeLayerIndex++;
        }
        mergeLayer = m - totLayer;
    }
}
