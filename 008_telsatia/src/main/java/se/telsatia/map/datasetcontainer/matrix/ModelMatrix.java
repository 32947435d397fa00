package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpInterface;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

//////////////////////////////////////////////////////////////////////////////////
/*
	Matrix for model  data.

	Observations (N) are rows and each column (K) holds values from a model iteration.
	
	At least each row in a model (observation) must have the same size (K) but
	K may differ between rows as some observations (constant in every model) could be
	removed between steps.	
	
	The first column in each column is N[0]

	      C1   C2   C3
	N0    1    1    1
	N1    2    4    5
	N2    3    8    6
	N3         16
	N4              7
*/
//////////////////////////////////////////////////////////////////////////////////
public class ModelMatrix extends AbstractDataMatrix {

    private static int cntr = 0;

    private Vector<DenseVector> nVector_cs = null;
    private Vector<DenseVector> ciVector_cs = null;

    private boolean isvector = true;

    private List<String> statisticDescription = null;

    private boolean hasCI = false;

    /**
     * Constructor
     */
    public ModelMatrix(AbstractDataInfo dinfo) {
        // A shared static counter gives each instance a distinct default name, for example
        // "modelmatrix1", then "modelmatrix2".
        super("modelmatrix" + (++cntr));

        if (dinfo != null) {
            rowDescription = (Description) dinfo.getGroupColumnByType(0);

            // If dataset column type and model row type are of different kind you can want
            // them both to get
            // from the model (e.g. ensemble model)
            if (dinfo.getDataType() == 0) {
                setRowType(1);
            } else if (dinfo.getDataType() == 1) {
                setRowType(2);
            } else {
                setRowType(4);
            }

            setColumnType(8);
        }
    }

    /**
     * Constructor
     * 
     * @param dinfo Description
     * @param mat Matrix to be used
     */
    public ModelMatrix(AbstractDataInfo dinfo, AbstractDataMatrix mat) {
        this(dinfo);
        resize(mat);
    }

    /**
     * Constructor
     */
    public ModelMatrix(AbstractDataInfo dinfo, int[] kref) {
        this(dinfo);

        // The given reference array is stored as is, without copying, so later changes by the
        // caller are seen here.
        Kref_cs = kref;

        nVector_cs = new Vector<>();
        ciVector_cs = new Vector<>();

    }

    /**
     * Method to read information from InputStreams.
     * 
     * @param stream InputStream to read from
     * @param matrixprop MapProperty containing information about matrix
     */
    public ModelMatrix(RandomInputStream stream, MapProperty matrixprop) throws IOException {
        super(stream, matrixprop);

        // If no row description was stored and tag bit 2 is set, the column description is reused
        // for the rows.
        if ((rowDescription == null) && ((getMatrixTag() & 2) == 2)) {
            rowDescription = colDescription;
        }

        isvector = matrixprop.getPropertyBoolean("iv", true);

        // The statistic names are stored as "sD0" to "sD(n-1)" with their count in "sDsize".
        // SavePropertyLocal writes the same keys.
        int size = matrixprop.getPropertyInt("sDsize", 0);

        if (size > 0) {
            statisticDescription = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                statisticDescription.add(matrixprop.getPropertyStringUTF("sD" + i));
            }
        }
        hasCI = matrixprop.getPropertyBoolean("hasci", false);
    }

    /**
     * Method to add a confidence interval to a model.
     * 
     * @param vector The confidence interval
     */
    public void addConfidenceInterval(DenseVector vector) {
        Vector<DenseVector> civector = getCIvector();
        if (civector == null) {
            // The interval list is created lazily, so the first interval works even when no list
            // exists yet.
            civector = new Vector<>();
            ciVector_cs = civector;
        }

        civector.addElement(vector);
        hasCI = true;
    }

    /**
     * Method to append a row to a model - i.e. a new iteration to a newly created model. This can
     * not be done if the model is saved to a file!
     * 
     * @param rv Values for each observation in the iteration
     */
    public void addRow(DenseVector rv) {
        Vector<DenseVector> rV = getNvector();

        int i = rv.size();

        // The first row added fixes K, and every later row must match it. For example, after a row
        // of 5 values, adding a row of 4 throws.
        if (rV.size() > 0) {
            if (K != i) {
                throw new IllegalArgumentException("Dimension do not fit");
            }
        } else {
            // An empty matrix takes its width from the first row, so K also starts over after
            // removeLastRow empties the matrix.
            K = i;
        }

        this.needupdate = true;
        rV.addElement(rv);
    }

    /**
     * Method to append a row holding a single scalar value.
     * 
     * @param value The scalar value
     */
    public void addRow(double value) {
        // This single-value row sets K to 1 on an empty matrix. After that, only 1-value rows are
        // accepted.
        this.needupdate = true;
        DenseVector dv = new DenseVector(1);
        dv.set(0, value);
        addRow(dv);
    }

    /**
     * Method to add a new description, eg NRMSEP to a component matrix.
     * 
     * @param statisticName
     */
    public void addStatisticDescription(String statisticName) {
        if (statisticDescription == null) {
            statisticDescription = new ArrayList<>();
        }
        statisticDescription.add(statisticName);
    }

    /**
     * Method to remove all data in the model.
     */
    @Override
    public void cleanUpChild() {
        super.cleanUpChild();

        if (nVector_cs != null) {
            nVector_cs.removeAllElements();
            nVector_cs = null;
        }

        if (ciVector_cs != null) {
            ciVector_cs.removeAllElements();
            ciVector_cs = null;
        }

        statisticDescription = null;
    }

    /**
     * Method to remove all descriptions of a component matrix.
     */
    public void clearStatisticDescription() {
        statisticDescription = null;
    }

    /**
     * Method to clone a ModelMatrix.
     * 
     * @return The cloned ModelMatrix
     */
    @Override
    public Object clone() {
        try {
            int[] lref = getKref();

            // A failure is logged, and null is returned instead of throwing.
            ModelMatrix KM = new ModelMatrix(getDataInfo(0), lref);

            Vector<DenseVector> v = getNvector();

            // Rows are deep-copied through addRow, so the clone takes its K from the first row and
            // is independent of this matrix.
            for (int i = 0; i < v.size(); i++) {
                DenseVector rm = v.elementAt(i);
                KM.addRow(rm.copy());
            }

            // CF
            v = getCIvector();

            // The flag is checked instead of whether v is null. A clone copies intervals only when
            // this matrix is marked as having them.
            if (hasCI) {
                for (int i = 0; i < v.size(); i++) {
                    DenseVector rm = v.elementAt(i);
                    KM.addConfidenceInterval(rm.copy());
                }
            }
            return KM;
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
        return null;
    }

    /**
     * Creates a dense matrix (MTJ) from a ModelMatrix.
     * 
     * @return The created matrix
     */
    public DenseMatrix createDenseMatrix() {
        int N = getN();
        int K = getK();

        // This is a transposed layout. The result has K rows and N columns, so element (k, n)
        // holds the value of row n at position k.
        DenseMatrix md = new DenseMatrix(getK(), getN());
        for (int n = 0; n < N; n++) {
            for (int k = 0; k < K; k++) {
                md.set(k, n, getValue(n, k));
            }
        }
        return md;
    }

    /**
     * Creates an abstract table from MTJ.
     * 
     * @param bTransponatMatrix boolean value to tell if the inputted matrix is transposed
     * @return An abstact table
     */
    @Override
    public SimpleTableModel createTableModel(final boolean bTransponatMatrix) {
        SimpleTableModel tmodel = new SimpleTableModel(this, getN(), getK(), !((getMatrixTag() & 4) == 4)) {
            @Override
            protected int getColumnDescriptionCountInternal() {
                return (rowDescription != null && !((getMatrixTag() & 4) == 4)) ? rowDescription.getColumnCount() : 1;
            }

            @Override
            protected int getRowDescriptionCountInternal() {
                return 1;
            }
        };
        return tmodel;
    }

    /**
     * Method to get the first child node of this matrix if it is a ModelMatrix.
     * 
     * @return The child matrix, or null
     */
    public ModelMatrix getAdditionalMatrix() {
        ModelMatrix mat = null;
        if (getTreeNodeCount() > 0) {
            Object o = getTreeNodeAt(0);
            if (o instanceof ModelMatrix) {
                mat = (ModelMatrix) o;
            }
        }
        return mat;
    }

    /**
     * Method to get the vector containing confidence intervals.
     * 
     * @return The vector
     */
    public Vector<DenseVector> getCIvector() {
        if (!isCalculating()) {
            checkAndLoadIntoMemory();
        }
        return ciVector_cs;
    }

    /**
     * Method to get header information for declared column.
     * 
     * @param column Column of interest.
     * @param field Field of interest.
     * @return String with header information.
     */
    @Override
    public String getColumnDescription(int column, int field) {
        String cdesc = null;
        int[] kref = getKref();

        // The column header comes from the row description at the referenced index, if both exist
        // and the column is within range. Otherwise a generated name is used, such as "name[3]"
        // for column 2.
        if ((rowDescription != null) && (kref != null) && (kref.length > column) && (column >= 0)) {
            cdesc = String.valueOf(rowDescription.getValue(kref[column], field));
        } else {
            if (column < 0) {
                cdesc = "";
            } else {
                StringBuilder name = new StringBuilder((isvector) ? this.name.toLowerCase() : this.name);
                // The bracketed index is added only when tag bit 4 is clear.
                if ((getMatrixTag() & 4) == 0) {
                    name.append("[").append(column + 1).append("]");
                }
                cdesc = name.toString();
            }
        }

        return cdesc;
    }

    /**
     * Method to get number of fields in the column descrpitors.
     * 
     * @return Number of column descriptors
     */
    @Override
    public int getColumnDescriptionCount() {
        return (rowDescription == null) ? 1 : rowDescription.getColumnCount();
    }

    /**
     * Method to get name of descriptor field.
     * 
     * @param field Field of interest.
     * @return String with name of descriptor field.
     */
    @Override
    public String getColumnDescriptionTitle(int field) {
        String cdesc = null;
        if (rowDescription == null) {
            cdesc = (isvector) ? this.name.toLowerCase() : this.name;
        } else {
            cdesc = rowDescription.getColumnName(field);
        }
        return cdesc;
    }

    /**
     * Method to get the column type, derived from the matrix tag.
     * 
     * @return The column type.
     */
    @Override
    public int getColumnType() {
        // This assumes the matrix tag includes the 8 set in the constructor, so a tag of 10 gives
        // type 2.
        return getMatrixTag() - 8;
    }

    /**
     * Method to get data inside ModelMatrix.
     * 
     * @return Array of doubles with data
     */
    public double[][] getData() {
        Vector<DenseVector> v = getNvector();
        // The result is transposed, with K rows and one column per stored row. A row shorter than
        // K would throw here.
        double[][] data = new double[K][v.size()];

        for (int nr = 0; nr < v.size(); nr++) {
            DenseVector rv = v.elementAt(nr);
            double[] x = rv.getData();
            for (int kk = 0; kk < K; kk++) {
                data[kk][nr] = x[kk];
            }
        }
        return data;
    }

    /**
     * Method to get descriptive data.
     * 
     * @return The data info, or null if none is found
     */
    @Override
    public AbstractDataInfo getDataInfo(int dType) {
        if (isCleaned()) {
            return null;
        }

        DataTreeInterface tp = getTreeParent();
        // Return the opposite or observation or variable description
        int piType = (getDataType() == 1) ? 0 : 1;

        if (tp instanceof AbstractPrediction) {
            DataSet ds = ((AbstractPrediction) tp).getDataSet();
            if (ds != null) {
                return ds.getDataInfo(piType);
            }
        }
        if (tp instanceof AbstractModel) {
            DataSet ds = ((AbstractModel) tp).getDataSet();
            if (ds != null) {
                return ds.getDataInfo(piType);
            }
        }
        // Without a row description, the grandparent is tried only if it is a DataSet.
        if (rowDescription == null) {
            tp = (tp == null) ? null : tp.getTreeParent();
            if (tp instanceof DataSet) {
                return ((DataSet) tp).getDataInfo(piType);
            } else {
                return null;
            }
        }

        tp = rowDescription.getTreeParent();

        if (tp instanceof AbstractDataInfo) {
            return (AbstractDataInfo) tp;
        }

        // The check against this prevents asking itself, which would recurse without end.
        if ((tp instanceof AbstractDataMatrix) && (tp != this)) {
            return ((AbstractDataMatrix) tp).getDataInfo(piType);
        }
        return null;
    }

    @Override
    public int getDataType() {
        return getColumnType();
    }

    /**
     * Convert data to float before access. Usually for charting.
     * 
     * @return Data as float
     */
    public float[][] getFloatData() {
        // (This is basically a copy of the method above. We might as well have one method instead,
        // which converts if needed.)
        Vector<DenseVector> v = getNvector();
        // This uses the same transposed layout as getData, with values narrowed to float.
        float[][] dataf = new float[K][v.size()];

        for (int nr = 0; nr < v.size(); nr++) {
            DenseVector rv = v.elementAt(nr);
            double[] x = rv.getData();
            for (int kk = 0; kk < K; kk++) {
                dataf[kk][nr] = (float) x[kk];
            }
        }
        return dataf;
    }

    /**
     * The returned matrix will contain data values in double precision.
     * 
     * @return The matrix.
     */
    public double[][] getDoubleData() {
        Vector<DenseVector> v = getNvector();
        // This uses the same transposed layout as getData.
        double[][] ddata = new double[K][v.size()];

        for (int i = 0; i < v.size(); i++) {
            DenseVector rm = v.elementAt(i);
            double[] d = rm.getData();
            for (int n = 0; n < K; n++) {
                ddata[n][i] = d[n];
            }
        }

        return ddata;
    }

    /**
     * Method to get name for combination (fold).
     * 
     * @param fold Fold of interest.
     * @return String with combination description.
     */
    @Override
    public String getFoldName(int fold) {
        return getRowDescription(fold, 0);
    }

    /**
     * Method to get number of combinations.
     * 
     * @return Number of combinations.
     */
    @Override
    public int getFoldsize() {
        return getN();
    }

    /**
     * Method to get the value of a data point in a combination.
     * 
     * @param fold Combination of interest.
     * @param nobs Data point of interest.
     * @return The value of the data point.
     */
    @Override
    public double getFoldValue(int fold, int nobs) {
        return getValue(nobs, fold);
    }

    @Override
    public String getInformation() {
        StringBuilder tpinf = new StringBuilder(250);

        tpinf.append("<HTML>");

        if (matrixInfo != null) {
            tpinf.append(matrixInfo);
        }

        tpinf.append("<BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

        tpinf.append("<TR><TD>Components:</TD><TD>").append(getN()).append("</TD></TR>");

        int type = getDataType();
        if (type == 2) {
            tpinf.append("<TR><TD>Variables:</TD><TD>").append(getK()).append("</TD></TR>");
        } else if (type == 1) {
            tpinf.append("<TR><TD>Observations:</TD><TD>").append(getK()).append("</TD></TR>");
        }

        tpinf.append("<TR><TD>Missing values:</TD><TD>").append(getNrMV()).append("</TD></TR>");

        tpinf.append("<TR><TD>Precision:</TD><TD>").append(AbstractDataMatrix.TYPE_DESCR[getPrimitiveDataType()]).append("</TD></TR>");

        tpinf.append("<TR><TD>State:</TD><TD>").append(getMemoryStateDescr()).append("</TD></TR>");

        tpinf.append("</TABLE></BODY></HTML>");

        return tpinf.toString();
    }

    @Override
    public int getK() {
        return K;
    }

    /**
     * Method to get the component that was added most recently.
     * 
     * @return The component matrix/Row Model
     */
    public DenseVector getLastRM() {
        Vector<DenseVector> v = getNvector();

        // On an empty list, size - 1 is -1, so getVector returns null.
        if (v != null) {
            return getVector(v.size() - 1);
        }
        return null;
    }

    /**
     * Method to get the scalar from the component that was added most recently.
     * 
     * @return The scalar value
     */
    public double getLastScalar() {
        DenseVector rm = getLastRM();
        // Without rows, 0.0 is returned, while getScalar returns NaN for a missing row.
        return (rm == null) ? 0.0d : rm.get(0);
    }

    @Override
    public AbstractModel getModel() {
        DataTreeInterface tp = getTreeParent();

        while (tp != null) {
            if (tp instanceof AbstractModel) {
                return (AbstractModel) tp;
            }
            tp = tp.getTreeParent();
        }
        return null;
    }

    @Override
    public int getN() {
        // When unloaded, the stored N is returned so that asking for the size does not force a
        // load. When loaded, the live row count is the truth.
        if (!isLoaded()) {
            return N;
        }
        Vector<DenseVector> v = getNvector();
        return (v == null) ? 0 : v.size();
    }

    /**
     * Method to get a component matrix/Row Model. Same as getVector.
     * 
     * @param pos Component of interest.
     * @return The component matrix/Row Model.
     */
    public DenseVector getRM(int pos) {
        return getVector(pos);
    }

    /**
     * Method to get vertical descriptive data.
     * 
     * @param row Observation of interest
     * @param column Descriptor field of interest.
     * @return String with descriptive value.
     */
    @Override
    public String getRowDescription(int row, int column) {
        String rdesc = null;

        // Statistic names take precedence for the first rows. Rows beyond them get the generated
        // "name[row+1]".
        if ((statisticDescription != null) && (row < statisticDescription.size())) {
            rdesc = statisticDescription.get(row);
        } else {
            if (row < 0) {
                rdesc = "";
            } else {
                StringBuilder name = new StringBuilder(30);
                name.append((isvector) ? this.name.toLowerCase() : this.name);
                name.append("[").append(row + 1).append("]");

                rdesc = name.toString();
            }
        }
        return rdesc;
    }

    /**
     * Method to get number of fields in the descriptor.
     * 
     * @return Number of vertical descriptive cells.
     */
    @Override
    public int getRowDescriptionCount() {
        return 1;
    }

    /**
     * Method to get name of field for descriptive field.
     * 
     * @param field Field of interest.
     * @return String with name of field.
     */
    @Override
    public String getRowDescriptionTitle(int field) {
        String rdesc = null;
        if ((rowDescription == null) || (field >= rowDescription.getColumnCount())) {
            rdesc = (isvector) ? this.name.toLowerCase() : this.name;
        } else {
            rdesc = rowDescription.getColumnName(field);
        }
        return rdesc;
    }

    @Override
    public int getRowType() {
        return 8;
    }

    /**
     * Method to get the scalar from the component at the position of interest.
     * 
     * @param pos Component of interest
     * @return The scalar value
     */
    public double getScalar(int pos) {
        DenseVector rm = getRM(pos);
        return (rm == null) ? Double.NaN : rm.get(0);
    }

    /**
     * Method that returns data class for tree item.
     * 
     * @return Integer corresponding to class that matches tree item.
     */
    @Override
    public byte getTreeType() {
        return 1;
    }

    @Override
    public Double getValue() {
        return Double.valueOf(getLastScalar());
    }

    /**
     * Method to get data in ModelMatrix. Used by InputInterceptors. Strictly speaking this should
     * work in both directions, but it is assumed that only the InputSpecifiers use this information
     * and the normal to access it is by methods N and K.
     * 
     * @param nobs observation (i.e. row).
     * @param nvar variable (i.e. column).
     * @return Value of data point.
     */
    @Override
    public double getValue(int nobs, int nvar) {
        DenseVector vector = getVector(nobs);
        // An out-of-range row or column gives 0.0 instead of an exception.
        if ((vector != null) && (nvar >= 0) && (nvar < vector.size())) {
            return vector.get(nvar);
        }
        return 0.0d;
    }

    /**
     * Method to ask if model has a confidence interval.
     * 
     * @return Whether model has a confidence interval or not.
     */
    @Override
    public boolean hasConfidenceInterval() {
        Vector<DenseVector> civector = getCIvector();
        return (civector != null) && (civector.size() > 0);
    }

    /**
     * Method to ask if data point is missing from the group.
     * 
     * @param grp Group of interest.
     * @param obs Data point of interest.
     * @return Whether the value is missing or not.
     */
    @Override
    public boolean isFoldMissing(int grp, int obs) {
        return isMissing(obs, grp);
    }

    @Override
    public boolean isModel() {
        return true;
    }

    @Override
    public boolean isModelMatrix() {
        return true;
    }

    /**
     * Used by MultiGroupMatrix and the inputspecifiers.
     * 
     * @return <CODE>true</CODE> If the N is observations.
     */
    @Override
    public boolean isObsN() {
        // This inverts the base orientation, because rows here are iterations and not
        // observations.
        return !super.isObsN();
    }

    /** Only visible when the matrix holds data. */
    @Override
    public boolean isVisibleInTree() {
        if (getMatrixSize() > 0) {
            return super.isVisibleInTree();
        }
        return false;
    }

    /**
     * Method to get subnodes on a tree item.
     * 
     * @param listtype integer type that corresponds to the requested sub-type.
     * @return List of nodes
     */
    @Override
    public Object[] list(String listtype) {
        Object[] list = null;
        if (listtype.equalsIgnoreCase("componentmatrices")) {
            int cpt = getN();
            int vars = getK();
            // Each row becomes its own single-column matrix of K values, labelled starting at
            // "Component 1".
            list = new AbstractDataMatrix[cpt];
            for (int f = 0; f < cpt; f++) {
                list[f] = new MVmatrix(vars, 1, "Component " + (f + 1));
                ((AbstractDataMatrix) list[f]).setFoldN(getFoldN());
                ((AbstractDataMatrix) list[f]).setNref(getKref());
                for (int v = 0; v < vars; v++) {
                    ((AbstractDataMatrix) list[f]).setValue(v, 0, getValue(f, v));
                }
            }
        } else {
            list = super.list(listtype);
        }
        return list;
    }

    /**
     * Method to load the actual matrix components from mapfile.
     * 
     * @param stream InputStream to read from.
     */
    @Override
    public void LoadChild(RandomInputStream stream) throws IOException {
        // The reference length is written first by SaveChild. A length of 0 means no Kref was
        // saved, and the current Kref_cs is then left unchanged.
        int l = stream.ReadBlockInt();

        if (l > 0) {
            int[] lref = new int[l];
            for (int i = 0; i < lref.length; i++) {
                lref[i] = stream.ReadBlockInt();
            }
            Kref_cs = lref;
        }

        // Only empty zero vectors are created here. The row values are not read in this method, so
        // each of the N rows starts as K zeros until it is filled from elsewhere.
        nVector_cs = new Vector<>();

        for (int n = 0; n < N; n++) {
            nVector_cs.addElement(new DenseVector(K));
        }

        // CF
        if (hasCI) {
            ciVector_cs = new Vector<>();
            // Confidence intervals are read back in the order SaveChild writes them: N vectors of
            // K doubles each, row by row. The count comes from N and K restored from the
            // properties, so the saved file must hold exactly N*K values.
            for (int n = 0; n < N; n++) {
                DenseVector rm = new DenseVector(K);
                ciVector_cs.addElement(rm);
                for (int k = 0; k < K; k++) {
                    rm.set(k, stream.ReadBlockDouble());
                }
            }
        }
    }

    /**
     * Method to remove the last iteration (i.e. component) to the model. This can not be done if
     * the model is saved to a file!
     */
    public void removeLastRow() {
        Vector<DenseVector> nv = getNvector();
        int size = nv.size();
        if (size > 0) {
            this.needupdate = true;
            Object o = nv.remove(size - 1);
            if (o instanceof CleanUpInterface) {
                ((CleanUpInterface) o).cleanUp();
            }
            // Removing the only row resets the dimensions, so the next addRow can set a new K.
            if (size == 1) {
                K = 0;
                N = 0;
            }

            // CF
            Vector<DenseVector> cv = getCIvector();            
            if (cv != null) {
                // The interval is removed only when there is one per row. This keeps the two lists
                // in step when intervals were added for every row.
                if (cv.size() == size) {
                    cv.remove(size - 1);
                }
            }

            // The first child model matrix is trimmed in step, so its rows stay aligned with these
            // rows.
            ModelMatrix am = getAdditionalMatrix();
            if (am != null) {
                am.removeLastRow();
            }
        }
    }

    /**
     * Method to resize matrix.
     * 
     */
    public void resize(AbstractDataMatrix mat) {
        // The base storage is emptied first. Rows are then collected in nVector_cs through addRow
        // rather than in a fixed-size buffer.
        super.resize(0, 0);

        if ((mat != null) && !isObsN()) {
            setFoldN(mat.getFoldN());
        }

        nVector_cs = new Vector<>();

        // CF

        ciVector_cs = new Vector<>();
        // Resetting the flag keeps SaveChild from writing intervals that were cleared here.
        hasCI = false;

        // Type 2 takes the source's column references, and other types take its row references.
        // Type 4 keeps no references at all.
        if ((mat != null) && (getDataType() != 4)) {
            if (getDataType() == 2) {
                setKref(mat.getKref());
            } else {
                setKref(mat.getNref());
            }
        } else {
            setKref(null);
        }

        if ((mat != null) && (getDataType() != 4)) {
            rowDescription = (getDataType() == 2) ? mat.getColumnDescription() : mat.getRowDescription();
        }

        // Resize Additional info if any.
        ModelMatrix amm = getAdditionalMatrix();
        if (amm != null) {
            // The first child is resized recursively with the same source, so it gets the same
            // references and descriptions.
            amm.resize(mat);
        }
    }

    /**
     * Method to save Model to file.
     * 
     * @param stream OutputStream to save to.
     */
    @Override
    public void SaveChild(RandomOutputStream stream) throws IOException {
        int l = (Kref_cs == null) ? 0 : Kref_cs.length;

        stream.WriteBlockInt(l);

        for (int i = 0; i < l; i++) {
            stream.WriteBlockInt(Kref_cs[i]);
        }

        // CF

        if (hasCI) {
            // Exactly N rows are written, as LoadChild reads N*K values. Rows without an interval
            // are written as zeros.
            int nrows = getN();
            for (int r = 0; r < nrows; r++) {
                DenseVector rm = (r < ciVector_cs.size()) ? ciVector_cs.elementAt(r) : null;
                for (int i = 0; i < K; i++) {
                    stream.WriteBlockDouble((rm == null) ? 0.0d : rm.get(i));
                }
            }
        }
    }

    /**
     * Method to save properties, defined in derived classes.
     * 
     * @param stream OutputStream to save to.
     */
    @Override
    public void SavePropertyLocal(RandomOutputStream stream) throws IOException {
        super.SavePropertyLocal(stream);
        stream.writePropertyBoolean("iv", isvector);
        if (statisticDescription != null) {
            stream.writePropertyInt("sDsize", statisticDescription.size());
            for (int i = 0; i < statisticDescription.size(); i++) {
                stream.writePropertyStringUTF("sD" + i, statisticDescription.get(i));
            }
        } else {
            stream.writePropertyInt("sDsize", 0);
        }

        stream.writePropertyBoolean("hasci", hasCI);
    }

    /**
     * Method to set a header for a column.
     * 
     * @param column Column that should be changed.
     * @param field Field that should be changed.
     * @param newvalue Value that should replace old.
     */
    @Override
    public void setKInfo(int column, int field, String newvalue) {
        int[] kref = getKref();

        if ((rowDescription != null) && (kref != null) && (column < kref.length)) {
            rowDescription.setValue(kref[column], field, newvalue);
        }
    }

    /**
     * Not defined.
     * 
     * @param row Not defined.
     * @param field Not defined
     * @param newdesc Not defined
     */
    @Override
    public void setNInfo(int row, int field, String newdesc) {
        // Do nothing!
    }

    /**
     * Method to set the descriptive information to information from ddinfo.
     * 
     * @param ddinfo DataDescriptionInfo
     */
    public void setRowDescription(AbstractDataInfo ddinfo) {
        rowDescription = (Description) ddinfo.getGroupColumnByType(0);
    }

    @Override
    public void setValue(int row, int column, double value) {
        this.needupdate = true;
        DenseVector vector = getVector(row);

        // Rows that do not exist are ignored quietly. The column is not range-checked here.
        if (vector != null) {
            vector.set(column, value);
        }
    }

    /**
     * Method to set data point and define if it is missing from data set.
     * 
     * @param row Observation of interest
     * @param column Variable of interest
     * @param value Value of point of interest
     * @param issymbolMissing true if point is missing
     */
    @Override
    public void setValue(int row, int column, double value, boolean issymbolMissing) {
        this.needupdate = true;
        setValue(row, column, value);

        if (issymbolMissing) {
            addMissing(row, column);
        }
    }

    public void setVector(boolean isvector) {
        this.isvector = isvector;
    }

    @Override
    protected void ClearChild() throws IOException {
        // N is kept from the in-memory row count before the rows are dropped. getN falls back to
        // this value when the matrix is not loaded, and LoadChild uses it to rebuild the rows.
        N = nVector_cs.size();
        nVector_cs.removeAllElements();
        nVector_cs = null;

        if (ciVector_cs != null) {
            ciVector_cs.removeAllElements();
            ciVector_cs = null;
        }
    }

    /**
     * Method to get the Row Models. Make sure the data are loaded into memory.
     * 
     * @return Vector containing the component matrices.
     */
    private Vector<DenseVector> getNvector() {
        // While calculating, the data is not loaded from file, so the fields are used exactly as
        // they are.
        if (!isCalculating()) {
            checkAndLoadIntoMemory();
        }
        return nVector_cs;
    }

    /**
     * Method to get a component matrix at the given position.
     * 
     * @param row The position
     * @return The component matrix
     */
    private DenseVector getVector(int row) {
        DenseVector rm = null;
        Vector<DenseVector> v = getNvector();

        // A negative, out-of-range or unloaded row gives null.
        if ((row >= 0) && (v != null) && (row < v.size())) {
            rm = v.elementAt(row);
        }

        return rm;
    }
}
