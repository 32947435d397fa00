/*
 * Builds a principal component analysis model of an X matrix, one component at a time. calcModel
 * calls calculateOneComponent, a NIPALS loop that finds one score vector t and one unit-length
 * loading vector p, and can then cross-validate that component. It then subtracts t·p' from the
 * residual X and appends explained-variance, eigenvalue, DModX, S0 and Hotelling T2 rows to the
 * result matrices in mr. The inner PCAresults class owns those matrices, which the int constants
 * index, and hangs them in the model tree. The per-variable and total sums of squares of the
 * starting X (ssx_var_orig, ssx_orig) must be set before full results are built, and they are the
 * R2X denominators; save and load use the same property names.
 */
package se.telsatia.mda.model.PCA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.Vector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AnalysTableModel;
import se.telsatia.mda.model.CrossvalidationModel;
import se.telsatia.mda.model.ModelException;
import se.telsatia.mda.model.SIMCA.SIMCAModel;

/**
 * X here is the residual matrix. Each finished component is subtracted from it, and
 * removeComponentLocal adds one back.
 */
public class PCAModel extends CrossvalidationModel {

    /**
     * Indices into the result array mr. resultNames, htmlResultNames, resultInfo and
     * post102LoadNames all follow this order with 15 entries each, so a new result needs an entry
     * at the same index in every table.
     */
    public static final int T = 0;

    public static final int P = 1;

    public static final int DMODX = 2;

    public static final int R2X_VAR = 3;

    public static final int R2X_VAR_CUM = 4;

    public static final int R2X = 5;

    public static final int R2X_CUM = 6;

    public static final int EIG = 7;

    public static final int NIT = 8;

    public static final int Q2X_VAR = 9;

    public static final int Q2X_VAR_CUM = 10;

    public static final int Q2X = 11;

    public static final int Q2X_CUM = 12;

    public static final int S0 = 13;

    public static final int HOTELLINGT2 = 14;

    /**
     * A separate index set that restarts at 0 and belongs to prediction results; it does not index
     * mr.
     */
    public static final int TPRED = 0;

    public static final int DMODXPRED = 1;

    public static final int HOTELLINGT2PRED = 2;

    /**
     * One set of PCA results, with the matrices in mr at the constant indices. Built with a model,
     * it creates the full set and places it in the model tree. Built with a null model, as
     * cross-validation and createResults do, it creates only T, P and Nit.
     */
    public class PCAresults extends AbstractCVResults {

        /**
         * PCA has no separate Y weights, so the loadings are returned as C, and getW below returns
         * them too.
         */
        @Override
        public ModelMatrix getC() {
            return mr[P];
        }

        @Override
        public Object[] getCompData(final int i, final boolean generic) {
            // When generic is false, cells 1 and 8 to 10 (data set, N, K, pre-processing) keep
            // their empty strings, so a table without those columns shows blanks.
            final Object[] ret = new Object[] { this, "", "", "", "", "", "", "", "", "", "" };
            ret[0] = getCompData(i, 0); // Model &Status
            if (generic) {
                ret[1] = getCompData(i, 1); // Data set headerName
            }
            ret[2] = getCompData(i, 2); // A

            ret[3] = getCompData(i, 3); // R2X
            ret[4] = getCompData(i, 4); // R2X Cum
            ret[5] = getCompData(i, 5); // Q2X
            ret[6] = getCompData(i, 6); // Q2X Cum
            ret[7] = getCompData(i, 7); // Eig
            if (generic) {
                ret[8] = getCompData(i, 8); // N
                ret[9] = getCompData(i, 9); // K

                ret[10] = getCompData(i, 10); // Pre-proc info
            }
            return ret;

        }

        @Override
        public Object getCompData(final int i, final int modelcol) {
            // Columns 3 and 4 map to R2X and R2X_cum, since modelcol - 3 + R2X gives 5 and 6.
            // Columns 5 and 6 map to Q2X and Q2X_cum in the same way, but only once components
            // exist; otherwise they fall through to the empty string, as does any column above 10.
            switch (modelcol) {
                case 0:
                    return new AbstractMDAModel.ComponentResult(PCAModel.this, i);

                case 1: // Data set headerName
                    return PCAModel.this.dataSet != null ? PCAModel.this.dataSet.toString() : "N/A";

                case 2: // A
                    return String.valueOf(i + 1);

                case 3:
                case 4:
                    return getCompString(mr[modelcol - 3 + PCAModel.R2X], i);

                case 5:
                case 6:
                    if (hasRounds() && mr.length >= PCAModel.Q2X) {
                        return getCompString(mr[PCAModel.Q2X + (modelcol - 5)], i);
                    }
                    break;

                case 7:// Eig
                    return getCompString(mr[PCAModel.EIG], i);
                case 8:
                    return String.valueOf(PCAModel.this.X.getN());
                case 9:
                    return String.valueOf(PCAModel.this.X.getK());
                case 10:
                    return PCAModel.this.X.getTransformationInfo();
            }

            return "";
        }

        @Override
        public ModelMatrix getDModX() {
            return mr[PCAModel.DMODX];
        }

        @Override
        public ModelMatrix getHotellingT2() {
            return mr[PCAModel.HOTELLINGT2];
        }

        @Override
        public ModelMatrix getP() {
            return mr[PCAModel.P];
        }

        /**
         * PCA-named aliases of the Q2Y getters below, which read the cross-validation matrices.
         * Each getter returns null when mr has no slot at that index.
         */
        public ModelMatrix getQ2X() {
            return getQ2Y();
        }

        public ModelMatrix getQ2X_CUM() {
            return getQ2Y_CUM();
        }

        public ModelMatrix getQ2X_VAR() {
            return getQ2Y_VAR();
        }

        public ModelMatrix getQ2X_VAR_CUM() {
            return getQ2Y_VAR_CUM();
        }

        @Override
        public ModelMatrix getQ2Y() {
            return mr.length > PCAModel.Q2X ? mr[PCAModel.Q2X] : null;
        }

        @Override
        public ModelMatrix getQ2Y_CUM() {
            return mr.length > PCAModel.Q2X_CUM ? mr[PCAModel.Q2X_CUM] : null;
        }

        @Override
        public ModelMatrix getQ2Y_VAR() {
            return mr.length > PCAModel.Q2X_VAR ? mr[PCAModel.Q2X_VAR] : null;
        }

        @Override
        public ModelMatrix getQ2Y_VAR_CUM() {
            return mr.length > PCAModel.Q2X_VAR_CUM ? mr[PCAModel.Q2X_VAR_CUM] : null;
        }

        @Override
        public ModelMatrix getSSX() {
            return mr[PCAModel.R2X];
        }

        @Override
        public ModelMatrix getSSXY() {
            return mr[PCAModel.R2X];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ModelMatrix getSSXY_CUM() {
            return mr[PCAModel.R2X_CUM];
        }

        @Override
        public ModelMatrix getT() {
            return mr[PCAModel.T];
        }

        @Override
        public ModelMatrix getW() {
            return mr[PCAModel.P];
        }

        @Override
        public void Save(final RandomOutputStream out) throws IOException {
            save(out, PCAModel.loadResultNames);
        }

        /**
         * Creates all PCA results matrices
         *
         * @param model The PCA model
         * @param X The X data matrix
         */
        public PCAresults(final AbstractMDAModel model, final AbstractDataMatrix X) {
            // The model argument only decides how many matrices are created; the data set always
            // comes from the enclosing PCAModel, and mr gets one slot per entry of
            // loadResultNames.
            super(model, PCAModel.this.dataSet, PCAModel.loadResultNames.length);

            // Scores are sized by the observations of X and loadings by its variables; the DModX
            // and Hotelling T2 matrices below follow the same rule.
            mr[PCAModel.T] = new ModelMatrix(obs, X);
            mr[PCAModel.P] = new ModelMatrix(var, X);
            final boolean useMatrixInfo = model != null;
            if (useMatrixInfo) { // A full model creates all result matrices
                mr[PCAModel.DMODX] = new ModelMatrix(obs, X);

                mr[PCAModel.R2X_VAR] = new ModelMatrix(var, X);
                mr[PCAModel.R2X_VAR_CUM] = new ModelMatrix(var, X);
                mr[PCAModel.Q2X_VAR] = new ModelMatrix(var, X);
                mr[PCAModel.Q2X_VAR_CUM] = new ModelMatrix(var, X);

                mr[PCAModel.HOTELLINGT2] = new ModelMatrix(obs, X);
            }
            // Scalar per-component matrices. With a model these are R2X, R2X_cum, Eig and Nit;
            // without one, only Nit, which calculateOneComponent writes on every call.
            for (int i = useMatrixInfo ? PCAModel.R2X : PCAModel.NIT; i <= PCAModel.NIT; i++) {
                mr[i] = new ModelMatrix(null, (AbstractDataMatrix) null);
                mr[i].setColumnType(4);
                mr[i].setRowType(8);
            }
            if (useMatrixInfo) {
                mr[PCAModel.Q2X] = new ModelMatrix(null, (AbstractDataMatrix) null);
                mr[PCAModel.Q2X].setColumnType(4);
                mr[PCAModel.Q2X].setRowType(8);
                mr[PCAModel.Q2X_CUM] = new ModelMatrix(null, (AbstractDataMatrix) null);
                mr[PCAModel.Q2X_CUM].setColumnType(4);
                mr[PCAModel.Q2X_CUM].setRowType(8);

                mr[PCAModel.S0] = new ModelMatrix(null, (AbstractDataMatrix) null);
                mr[PCAModel.S0].setColumnType(4);
                mr[PCAModel.S0].setRowType(8);
                // S0 is kept for DModX work but hidden from the tree.
                mr[PCAModel.S0].setVisibleInTree(false);
            }
            if (model != null) {
                initVectors();

                // Matrices whose name starts with R2 or Q2 go under an Explained variances
                // container, and every other non-null matrix goes directly under the model. Names
                // come from resultNames at the same index, so mr[5] becomes R2X and lands in the
                // container.
                final DataContainer expVars = new DataContainer("Explained variances", (byte) -1);
                for (int i = mr.length - 1; i >= 0; i--) {
                    if (mr[i] != null) {
                        mr[i].setName(PCAModel.resultNames[i]);
                        mr[i].setHtmlName(PCAModel.htmlResultNames[i]);
                        mr[i].setMatrixInfo(PCAModel.resultInfo[i]);
                        if (mr[i].toString().startsWith("R2") || mr[i].toString().startsWith("Q2")) {
                            expVars.insertTreeNode(mr[i]);
                        } else {
                            model.insertTreeNode(mr[i]);
                        }
                    }
                }
                // ssx_var_orig is dereferenced here, so the enclosing model must compute it before
                // building full results. It is stored with the explained variances but hidden.
                ssx_var_orig.setVisibleInTree(false);
                sortExplainedVariances(expVars);
                expVars.addTreeNode(ssx_var_orig);
                model.addTreeNode(expVars);
            }
        }

        /**
         * Loads all PCA results matrices
         *
         * @param in The input stream to read from
         * @param property Properties from the model's save file
         * @throws IOException If an I/O error occurs
         */
        public PCAresults(final RandomInputStream in, final MapProperty property) throws IOException {
            // Matrices are read under the current loadResultNames and then renamed from
            // resultNames, so older ssx_/SSX_ names are shown as the R2X/Q2X names. Matrix info is
            // not restored here.
            super(in, property, PCAModel.loadResultNames);

            initVectors();
            for (int i = 0; i < mr.length; i++) {
                if (mr[i] != null) {
                    mr[i].setName(PCAModel.resultNames[i]);
                    mr[i].setHtmlName(PCAModel.htmlResultNames[i]);
                }
            }
        }

        /**
         * Calls setVector(false) on every matrix from DMODX onward; T and P are left unchanged.
         */
        private void initVectors() {
            for (int i = PCAModel.DMODX; i < mr.length; i++) {
                if (mr[i] != null) {
                    mr[i].setVector(false);
                }
            }
        }
    }

    /**
     * Display names, one per mr index. The R2/Q2 prefixes here decide which matrices PCAresults
     * groups as explained variances.
     */
    private static final String[] resultNames = {
        "T", "P", "ObsDMX",
        "R2X_var", "R2X_var_cum", "R2X", "R2X_cum", "Eig", "Nit",
        "Q2X_var", "Q2X_var_cum", "Q2X", "Q2X_cum",
        "S0", "Hotelling T2"
    };

    private static final String[] htmlResultNames = {
        "<html><b>T</b></html>", "<html><b>P</b></html>", "<html>ObsDM<b>X</b></html>",
        "<html>SS<b>X</b>_var</html>", "<html>SS<b>X</b>_var_cum</html>",
        "<html>SS<b>X</b></html>", "<html>SS<b>X</b>_cum</html>", "Eig", "Nit",
        "<html>SS<b>X</b>_CV_var</html>", "<html>SS<b>X</b>_CV_var_cum</html>",
        "<html>SS<b>X</b>_CV</html>", "<html>SS<b>X</b>_CV_cum</html>",
        "<html>S<sup>0</sup></html>", "<html>Hotelling T2</html>"
    };

    /**
     * Names written to files and read from files of save version 102 and later, in the same order
     * as resultNames.
     */
    private static final String[] post102LoadNames = new String[] {
        "T", "P", "ObsDMX",
        "SSX_var", "SSX_var_cum", "SSX", "SSX_cum", "Eig", "Nit",
        "SSX_CV_var", "SSX_CV_var_cum", "SSX_CV", "SSX_CV_cum",
        "S0", "Hotelling T2"
    };

    /** Result names for pre-102 file versions */
    private static final String[] pre102LoadNames = new String[] {
            "T", "P", "DmodX", "ssx_var", "ssx_var_cum", "ssx", "ssx_cum", "Eig", "nit", "s0"
    };

    /**
     * This is a static field: loading one pre-102 file switches the names while its results are
     * read. They are switched back once those results are read.
     */
    private static String[] loadResultNames = PCAModel.post102LoadNames;

    /**
     * HTML descriptions attached as matrix info, one per mr index.
     */
    private static final String[] resultInfo = {
            "Scores in <b>X</b>", "Loadings in <b>X</b>", "Observation Distance to Model in <b>X</b>",
            "Explained variance by model for <b>X</b> variables", "Cumulative explained variance by model for <b>X</b> variables",
            "Explained variance by model for <b>X</b>", "Cumulative explained variance by model for <b>X</b>",
            "Eigenvalues", "Number of iterations",
            "Explained cross-validated variance by model for variables in <b>X</b>", "Cumulative explained cross-validated variance by model for variables in <b>X</b>",
            "Explained cross-validated variance by model for <b>X</b>", "Cumulative explained cross-validated variance by model for <b>X</b>",
            "S<sub>0</sub> constant for Distance to Model in <b>X</b>", "Hotelling T2"
    };

    /**
     * Total sum of squares of X when the model was built or reset, and the denominator of R2X_cum.
     * It stays 0 when a loaded file has no ssx_orig property.
     */
    private double ssx_orig;

    /**
     * Returns a String array to be used as headerName in each column in the model component table
     *
     * @return Descriptive names for each value from getCompData()
     */
    public static String[] getComponentNames() {
        // One header per getCompData column, in the same order from 0 to 10.
        return new String[] { "Model", "DataSet", "A", "R2X", "R2X_cum", "Q2X", "Q2X_cum", "Eig", "N",
                "K", "Pre-processing" };
    }

    public static void main(final String[] args) {
        final double[][] D = new double[256][200000];
        for (int i = 0; i < D.length; i++) {
            for (int j = 0; j < D[0].length; j++) {
                D[i][j] = Math.random();
            }
        }

        final DenseMatrix X = new DenseMatrix(D);
        calcModel(X);

    }

    /**
     * Marks the positions given by indx as missing in the target matrix - or moves data from X back to
     * the target where it is missing in the target but not in X. Updates the target's missing marks.
     * @param indx Index vector of missing rows/cols in target
     * @param target Target matrix to fill/reset filling missing
     * @param X source matrix (data context)
     * @param removeCVData <code>true</code> if data should be added as missing, <code>false</code> if data present in X but missing in target should be added
     */
    private static void initMatrixWithMissing(final int[] indx, final AbstractMVmatrix target, final AbstractDataMatrix X, final boolean removeCVData) {
        // A null missing array is treated as no cell being missing yet.
        final boolean[][] targetMissing = target.getMissingMatrix();
        final Matrix T = target.getMatrix();
        final int K = X.getK();
        final int N = X.getN();
        // Each index selects a diagonal band: for column j the row is (element + j) mod N. For
        // example, element 3 with N = 10 and K = 3 touches (3,0), (4,1) and (5,2). Negative
        // indices are skipped. Removal zeroes each cell and marks it missing unless it is already
        // missing. Restoring copies back only the cells that X has, so cells missing in X stay
        // missing.
        for (final int element : indx) {
            if (element >= 0) {
                if (removeCVData) {
                    for (int j = 0; j < K; j++) {
                        final int row =  (element+j) % N;

                        if (targetMissing == null || targetMissing[row][j] == false) {
                            T.set(row, j, 0);
                            target.addMissing(row, j);
                        }
                    }
                } else {
                    for (int j = 0; j < K; j++) {
                        final int row =  (element+j) % N;

                        if (!X.isMissing(row,j)) {
                            T.set(row, j, X.getValue(row, j));
                            target.removeMissing(row, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-variable sums of squares of X when the model was built or reset. It is the denominator
     * of R2X_var_cum and, for the first component, chooses the start column.
     */
    private MVmatrix ssx_var_orig = null;

    /**
     * Creates a PCAModel from a data matrix
     *
     * @param dataSet The input DataSet
     * @param X An X data matrix
     * @throws Exception if an error occurs
     */
    public PCAModel(final DataSet dataSet, final MVmatrix X) throws Exception {
        // X is taken as given instead of being built by resetModel, so its sums must be computed
        // here before PCAresults reads ssx_var_orig.
        super(dataSet, null, null, false);
        this.X = X;

        ssx_var_orig = X.SumSQ(ssx_var_orig);
        res = new PCAresults(this, X);
        mr = res.getMR();
        ssx_orig = ssx_var_orig.SumScalar();
        minNK = X.getK() < X.getN() ? X.getK() : X.getN();

        transformedContainer.addTreeNode(createTransformed((byte) 0));
        transformedContainer.addTreeNode(createTransformed((byte) 1));
    }

    /**
     * Creates a PCAModel from X of the input DataSet
     *
     * @param mapProgress A ProgressManager object
     * @param dataSet The input DataSet
     * @param Xindx The index vector of variable in X to use from input DataSet
     * @param calcPred Flag to create and predict data upon the new model
     * @param calculate <code>false</code> to suppress any calculations up until calcPrediction
     */
    public PCAModel(final ProgressManager mapProgress, final DataSet dataSet, final int[] Xindx, final boolean calcPred,
            final boolean calculate) {
        super(dataSet, Xindx, null, calcPred);
        // resetModel builds X and ssx_var_orig. It returns false only when the data set's first
        // matrix has no variables, and that is raised as a no-data error.
        if (!resetModel(mapProgress, calculate)) {
            throw new ModelException.ModelNoDataException("X and Y matrix dimensions cannot be zero");
        }
        addTreeNode(X);
        res = new PCAresults(this, X);
        mr = res.getMR();
        // Naming happens after resetModel because resetModel can replace ssx_var_orig with a newly
        // computed one.
        ssx_var_orig.setName("R2X_var_Orig");
        ssx_var_orig.setHtmlName("<html>R2<b>X</b>_var_Orig</html>");
        ssx_var_orig.setMatrixInfo("Original variance of <b>X</b> variables");

        if (calcPred) {
            // With calcPred, a prediction node over the model's own data set is added immediately.
            addTreeNode(createPredictionLocal(mapProgress, dataSet, null));
        }
        transformedContainer.addTreeNode(createTransformed((byte) 0));
        transformedContainer.addTreeNode(createTransformed((byte) 1));
    }

    /**
     * Loads a PCAModel from a RandomInputStream
     *
     * @param in The input stream to read from
     * @param property Properties from the model's save file
     * @throws IOException If an I/O error occurs
     */
    public PCAModel(final RandomInputStream in, final MapProperty property) throws IOException {
        super(in, property);

        // The static name table is switched for old files and restored in the finally block even
        // if reading throws. Because the field is static, loads running at the same time share it.
        if (in.getSaveVersion() < 102) {
            PCAModel.loadResultNames = PCAModel.pre102LoadNames;
        }
        X = (AbstractMVmatrix) property.resolveNodeFromName(in, "X");
        ssx_var_orig = (MVmatrix) property.resolveNodeFromName(in, "ssx_var_orig");
        // Files without this property leave ssx_orig at 0.
        if (property.hasProperty("ssx_orig")) {
            ssx_orig = property.getLVDouble();
        }
        try {
            res = new PCAresults(in, property);
        } finally {
            PCAModel.loadResultNames = PCAModel.post102LoadNames;
        }
        mr = res.getMR();
    }

    @Override
    public void addToPopupMenu(final Project_GUI pf, final JPopupMenu menu) {
        super.addToPopupMenu(pf, menu);

        menu.addSeparator();
        addCommonToMenu(pf, menu);
    }

    /**
     * Calculates maxcomp number of PCA model components to the existing model if any. Also
     * cross-validates and predicts when enabled.
     *
     * @param mapProgress A ProgressManager object
     * @param maxcomp Maximum number of components to add to the model. If less than zero the model
     * will determine number of components to calculate
     * @return <code>true</code> if calculations were performed, otherwise <code>false</code>
     */
    @Override
    public boolean calcModel(final ProgressManager mapProgress, int maxcomp) {
        try {
            boolean autofit = false;
            // Auto fit tries up to 50 components when cross-validation groups exist. Without them
            // it tries 3, because the Q2/Eig stop test below needs cross-validation.
            if (maxcomp < 0) {
                autofit = true;
                maxcomp = indxVector == null ? 3 : 50;
            }
            // The request is capped by the model's maximum component count, so asking for 10 with
            // a maximum of 4 calculates 4.
            maxcomp = Math.min(maxcomp, getMaxComponentCount());
            // The number of components before this call, used only for the "comp/total" progress
            // text.
            final int prevComps = getResults().getRound();

            mapProgress.setAbortable(true);
            for (int i = 0; i < maxcomp && !mapProgress.isAborted(); i++) {
                final int comp = res.getRound() + 1;
                if (autofit) {
                    mapProgress.setInfoText("Calculating component " + (comp) + " with auto fit");
                } else {
                    if (comp > maxcomp) {
                        mapProgress.setInfoText("Calculating component " + (comp));
                    } else {
                        mapProgress.setInfoText("Calculating component " + (comp) + "/" + (maxcomp + prevComps));
                    }
                }
                calculateOneComponent(mapProgress, X, null, (PCAresults) res);

                // Cross-validation calculates the new Q2X_var, Q2X, Q2X_cum
                // and Q2X_var_cum
                boolean retry = false;
                // Cross-validation runs before X is deflated. It uses the new component's scores
                // as its start vector, and the current residual's sums of squares as the Q2
                // denominator.
                if (indxVector != null) { // Crossvalidate if possible
                    final PCAresults local_res = (PCAresults) res;
                    mapProgress.setInfoText("Cross-validating component " + (comp));
                    crossValidate(mapProgress, indxVector);

                    // calculate autofit ending this round if the Q2 value
                    // is less than zero or Eig is less than 0.5. Never
                    // try to fit with less than 2 components
                    if (autofit && i > 1) {
                        // The stop test applies only from the third iteration of this call (i =
                        // 2). It stops on a negative Q2X for the new component or an eigenvalue
                        // below 0.5.
                        retry = local_res.getQ2X().getLastScalar() < 0 || mr[EIG].getLastScalar() < 0.5;
                    }
                }
                if (retry || mapProgress.isAborted()) {
                    // The rejected component is dropped before the deflation below, so X still
                    // holds the residual of the previous components.
                    res.undoRow();
                    break;
                }

                // t*p' from new components are calculated and subtracted from
                // X
                MatrixExtensions.minusEqualsTimesTransposeOf(X, mr[T].getLastRM(), mr[P].getLastRM());

                // calculate new DModX
                if (calcDmodX) {
                    // This runs after X was deflated, so DModX sees the residual of round + 1
                    // components; the round counter is incremented only further down.
                    addDModXYandDcrit(mr[PCAModel.DMODX], X, res.getRound() + 1);
                }
                // S0 is extended only when this results set has an S0 matrix.
                final ModelMatrix S0mr = getMatrix(S0);
                if (S0mr != null) {
                    S0mr.addRow(getCalculatedS0());
                }
                // Sums of squares of the residual X after removing the new component.
                final MVmatrix ssx = X.SumSQ();
                // R2X_var_cum = (ssx_var_orig - ssx_var) / ssx_var_orig
                final DenseVector lastssx_var = mr[R2X_VAR_CUM].getLastRM();
                final double lastssx_cum = mr[R2X_CUM].getLastScalar();

                // Per variable this is (orig - residual) / orig. A variable with sum of squares 50
                // at the start and 20 left gives 0.6.
                mr[R2X_VAR_CUM].addRow(new DenseVector(MatrixExtensions.arrayRightDivide(ssx_var_orig.minus(ssx), ssx_var_orig.getDoubleMatrix())
                        .getData(), false));

                ssx.beginCalculations();
                final double ssx_res = ssx.SumScalar();
                ssx.endCalculations();
                // For example, ssx_orig = 200 and a residual of 80 give a cumulative R2X of 0.6.
                final double new_ssx_cum = (ssx_orig - ssx_res) / ssx_orig;

                mr[R2X_CUM].addRow(new_ssx_cum);
                // On the first component the cumulative values are also the per-component values.
                // Later components store the difference, so cumulative values of 0.6 then 0.75
                // give an R2X of 0.15.
                if (res.hasRounds()) {
                    mr[R2X].addRow(new_ssx_cum - lastssx_cum);
                    // R2X_var = new R2X_var_cum - previous R2X_var_cum
                    mr[R2X_VAR].addRow((DenseVector) new DenseVector(mr[R2X_VAR_CUM].getLastRM()).add(-1, lastssx_var));
                } else {
                    mr[R2X].addRow(new_ssx_cum);
                    mr[R2X_VAR].addRow(mr[R2X_VAR_CUM].getLastRM().copy());
                }
                // The eigenvalue is the component's R2X scaled by min(N, K). R2X = 0.25 with
                // min(N, K) = 20 gives 5.
                mr[EIG].addRow(mr[R2X].getLastScalar() * minNK);
                // The round is incremented only after every row for this component is added, so
                // prediction and Hotelling T2 below see the new component count.
                res.IncRound();
                if (calcPred) {
                    calcPrediction(mapProgress, true, false);
                }
                // Hotelling T2 is recomputed from all scores and the R2X values after each
                // component.
                addHotellingT2(getMatrix(HOTELLINGT2), getMatrix(T), getMatrix(R2X));
            }
            // Prediction is finished once, after the loop, even when the loop stopped early or was
            // aborted.
            finishPrediction(mapProgress);
            updateOutput();
            return true;
        } catch (final Exception ex) {
            // Any failure is logged and shown in a dialog, and the method returns false.
            ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
        }
        return false;
    }

    @Override
    public AbstractPrediction createPredictionLocal(final ProgressManager progress, final DataSet predDataSet, final Properties props) {
        // Prediction nodes are PCApredictionNode instances; updatePCAclassification below relies
        // on this when it casts them.
        return new PCApredictionNode(progress, this, predDataSet, props, true);
    }

    @Override
    public AbstractTModel createTableModel() {
        return new AnalysTableModel(this);
    }

    @Override
    public String[] getComponentNamesLocal() {
        return PCAModel.getComponentNames();
    }

    @Override
    public String getInformation() {
        // Builds an HTML two-column table. The pre-processing, N, K, component count, R2X_cum and
        // Eig rows appear only when X exists, and the Dcrit row only when Dcrit is in use.
        final StringBuilder t = new StringBuilder(420);
        final String TABLE_OPENING = "<TR><TD>";
        final String TABLE_CLOSING = "</TD></TR>";
        t.append("<HTML><BODY>");
        t.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        t.append(TABLE_OPENING).append("Model:").append("</TD><TD>").append(getModelName()).append(TABLE_CLOSING);
        if (getCase() != null) {
            t.append("<tr><td></td><td>").append(getCase()).append(
                    "</td></tr>");
        }
        t.append(TABLE_OPENING).append("DataSet:").append("</TD><TD>").append(dataSet != null ? dataSet : "N/A").append(
                TABLE_CLOSING);

        if (X != null) {
            // Append matrix data
            t.append(TABLE_OPENING).append("Pre-proc.:").append("</TD><TD>").append(X.getTransformationInfo()).append(
                    TABLE_CLOSING);
            t.append(TABLE_OPENING).append("N:").append("</TD><TD>").append(X.getN()).append(TABLE_CLOSING);
            t.append(TABLE_OPENING).append("K:").append("</TD><TD>").append(X.getK()).append(TABLE_CLOSING);
            t.append(TABLE_OPENING).append("Comp:").append("</TD><TD>").append(res.getRound()).append(TABLE_CLOSING);
            t.append(TABLE_OPENING).append("R2X_cum:").append("</TD><TD>").append(NiceDataFormat.toString(mr[R2X_CUM].getLastScalar())).append(
                    TABLE_CLOSING);
            t.append(TABLE_OPENING).append("Eig:").append("</TD><TD>").append(NiceDataFormat.toString(mr[EIG].getLastScalar())).append(
                    TABLE_CLOSING);

        }
        addCrossvalidationInfo(t);

        if (isUseDcrit()) {
            t.append("<TR></TR>").append(TABLE_OPENING).append("Dcrit:").append("</TD><TD>").append(NiceDataFormat.toString(getDcritX())).append(
                    TABLE_CLOSING);
        }
        return t.append("</TABLE></BODY></HTML>").toString();
    }

    public ModelMatrix getLoading() {
        return mr[PCAModel.P];
    }

    @Override
    public String getModelName() {
        return "PCA";
    }

    @Override
    public ModelMatrix getScores() {
        return mr[PCAModel.T];
    }

    @Override
    public ModelMatrix getR2X() {
        return mr[R2X];
    }

    @Override
    public byte getTreeType() {
        return 0;
    }


    /**
     * PCA models only X, so getYMatrix below returns null.
     */
    @Override
    public AbstractMVmatrix getXMatrix() {
        return X;
    }

    @Override
    public AbstractMVmatrix getYMatrix() {
        return null;
    }

    @Override
    public void SaveModel(final RandomOutputStream out) throws IOException {
        super.SaveModel(out);
        // The property names written here, "X", "ssx_var_orig" and "ssx_orig", are the names the
        // loading constructor resolves, followed by the results.
        out.writePropertyNode("X", X);
        out.writePropertyNode("ssx_var_orig", ssx_var_orig);
        out.writePropertyDouble("ssx_orig", ssx_orig);
        res.Save(out);
    }

    @Override
    public void setDcritX(final double dcrit) {
        super.setDcritX(dcrit);
        // A PCA model nested in a SIMCA model makes the parent redo its classification whenever
        // Dcrit changes.
        if (getTreeParent() instanceof SIMCAModel) {
            ((SIMCAModel) getTreeParent()).updateSIMCAclassification();
        }
    }

    public void setDcritXsimca(final double dcrit) {
        // Sets Dcrit without notifying a SIMCA parent.
        super.setDcritX(dcrit);
    }

    @Override
    public void setProjectChanged() {
        super.setProjectChanged();
    }

    /**
     * Updates the PCA classification string to use when DmodX value exceeds critical cutoff
     */
    public void updatePCAclassification() {
        // Each prediction node rebuilds its classes against the current cutoff before listeners
        // are notified.
        for (final PCApredictionNode pred : (List<PCApredictionNode>) (List) getAllPredictionNodes()) {
            pred.createPredictionClasses();
        }
        fireUpdatedEvent();
    }

    protected void calculateOneComponent(final ProgressManager progress, final AbstractMVmatrix X, final DenseVector startt,
            final PCAresults results) throws Exception {
        // calculateOneComponent is one NIPALS pass: p = X't normalised to unit length, then t =
        // Xp, repeated until the relative change in t falls below eps, 200 iterations pass, or
        // progress is aborted. It appends t, p and the iteration count to the given results and
        // does not deflate X.
        final AbstractMatrix XMatrix = X.getMatrix();
        final int N = X.getN();
        final double eps = 1e-12;
        final int maxIterations = 200; // max number of iterations
        DenseVector residualT;
        // Without a start vector, it starts from the column with the largest sum of squares: from
        // the original sums for the first component, and from the current residual afterwards.
        if (startt == null) {
            MVmatrix ss = ssx_var_orig;
            if (res.hasRounds()) {
                ss = X.SumSQ();
            }
            residualT = X.extractColVector(getMaxPos(ss));
        } else {
            residualT = startt;
        }
        // maxT starts as t·t and is passed to nipalsColMv; inside the loop it becomes the sum of
        // squares of the new t.
        double maxT = residualT.dot(residualT);
        DenseVector diffT = new DenseVector(residualT.size());
        DenseVector tmpT = null;
        final DenseVector residualP = new DenseVector(XMatrix.numColumns());
        int it = 0; // start to calculate iteration, initialize iterations to 0
        // This local res shadows the results field and holds the convergence ratio; the starting
        // 42 only has to exceed eps so the loop runs.
        double res = 42; // set residual to > the requested one to start the iteration

        while (it < maxIterations && res > eps && (progress == null || !progress.isAborted())) { // iterate to calculate one component
            // Swaps the two buffers so diffT holds the previous t and residualT can be overwritten
            // with the new t, with no allocation per iteration.
            final DenseVector tmp = diffT;
            diffT = residualT;
            residualT = tmp;
            MatrixExtensions.transMult(residualP, XMatrix, diffT); // P = X' * t, normalized below
            // With missing cells the plain product is recomputed by nipalsColMv using only present
            // data; the same applies to nipalsRowMv for t below.
            if (X.hasMissing()) {
                nipalsColMv(X, diffT, maxT, residualP); // P calculated from diffT, missing in X and oldT
            }
            residualP.scale(1.0 / residualP.norm(Vector.Norm.Two)); // Normalize loadings to unit length
            MatrixExtensions.mult(residualT, XMatrix, residualP); // calculate new T vector from X and P
            if (X.hasMissing()) {
                nipalsRowMv(X, residualP, 1, residualT); // T calculated from residualP, missing in X and T
            }
            double diff = 0;
            final double[] diffTd = diffT.getData();
            final double[] residualTd = residualT.getData();
            maxT = 0;
            double maxError = 0;
            // The ratio is sum((t - t_old)^2) / sum(t^2). A change of 1e-6 against a t of squared
            // length 1e6 gives 1e-12.
            for (int i = 0; i < N && !progress.isAborted(); i++) {
                final double curT = residualTd[i];
                maxT += curT * curT;
                final double curDiff = curT - diffTd[i];
                maxError += curDiff * curDiff;
            }
            res = maxError / maxT;

            it++; // increase number of iterations
            if (progress != null) {
                // Each iteration advances the progress bar by the current average estimate itmean.
                progress.incStep((int) itmean);
            }
        }
        // The local mr of the given results is used, so cross-validation can write into its own
        // temporary results.
        final ModelMatrix[] mr = results.getMR();
        mr[PCAModel.T].addRow(residualT);
        mr[PCAModel.P].addRow(residualP); // assign new loadings
        mr[PCAModel.NIT].addRow(it);
        if (progress != null && it > 0) {
            // The progress total is reduced by the unused part of the estimate. Then itmean is
            // averaged with maxIterations / it using integer division: 4 iterations give 50, so an
            // itmean of 10 becomes 30.
            progress.subMaximum(maxIterations - (int) (itmean * it));
            itmean = (itmean + (maxIterations / it)) / 2.0;
        }
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // cleanUp is called before the reference is cleared so the matrix's own resources are
        // released.
        if (ssx_var_orig != null) {
            ssx_var_orig.cleanUp();
        }
        ssx_var_orig = null;
    }

    @Override
    protected AbstractMDAModel createModel(final ProgressManager progress, final DataSet dataSet, final int[] Xindx, final int[] Yindx,
            final boolean calcPred) throws Exception {
        return new PCAModel(progress, dataSet, Xindx, calcPred, true);
    }

    @Override
    protected AbstractCVResults createResults(final Case caze, final AbstractDataMatrix X, final AbstractDataMatrix Y) throws Exception {
        // Case and Y are ignored; the null model gives the T, P and Nit set.
        return new PCAresults(null, X); // create a non initialized
        // crossvalidation object
    }

    /**
     * Cross-validates the last calculated component by leaving out each group of the index vectors
     * in turn and adds the resulting Q2 values to the results
     *
     * @param progress The ProgressMonitor for this cross-validation task
     * @param indx The cross-validation index vectors
     */
    protected void crossValidate(final ProgressManager progress, final java.util.Vector<int[]> indx) throws Exception {
        // For each group, a copy of X with the group's cells marked missing is fitted with one
        // component, and that component predicts the left-out cells. The squared prediction errors
        // are summed per variable into PRESS, and Q2 = 1 - PRESS / SS of the current residual.
        final PCAresults res = (PCAresults) this.res;
        final int round = res.getRound(); // Number of rounds

        progress.lockForChanges(true);

        // Per-variable and total sums of squares of the current residual, taken before this
        // component is subtracted in calcModel.
        final DenseVector tmpX_var = X.sumSq();
        final double totX_var = tmpX_var.norm(Vector.Norm.One);

        final DenseVector press_var = new DenseVector(X.getK()); // Temporary place holder in crossvalidation

        final int n = X.getN();
        final int k = X.getK();
        // real holds the actual values used to score predictions, and temp is the working copy
        // from which each group is removed.
        final AbstractMVmatrix real = X.createReferenceMatrix();// set missing on real data
        real.beginCalculations();
        AbstractMVmatrix temp = (AbstractMVmatrix) X.clone();
        temp.beginCalculations();

        // Each group's fit starts from the full model's new scores and gets its own copy, so it
        // converges quickly.
        DenseVector tStart = res.getT().getLastRM();
        List<DenseVector[]> confIntervals = null;
        if (calc_ci) {
            confIntervals = new ArrayList<DenseVector[]>();
        }
        final int rounds = indx.size();
        for (int i = 0; i < rounds; i++) {
            final int[] crossindx = indx.elementAt(i);
            AbstractMVmatrix actualMatrix = real;
            // real is reset to X's missing pattern each round. Below, every cell that is present
            // in both temp and real is then marked missing, so only the left-out cells remain in
            // actualMatrix for scoring.
            actualMatrix.setMissing(X);
            initMatrixWithMissing(crossindx, temp, X, true);

            final boolean[][] tMissing = temp.getMissingMatrix();
            final boolean[][] realMissing = actualMatrix.getMissingMatrix();

            for (int j = 0; j < n; j++) {
                final boolean[] tMissingArray = tMissing == null ? null : tMissing[j];
                final boolean[] realMissingArray = realMissing == null ? null : realMissing[j];

                for (int kk = 0; kk < k; kk++) {
                    if ((tMissingArray == null || !tMissingArray[kk]) && (realMissingArray == null || !realMissingArray[kk])) {
                        actualMatrix.addMissing(j, kk);
                    }
                }
            }
            final PCAresults cvTempRes = new PCAresults(null, temp);
            // Fitting on temp with its own results leaves the model's T, P and Nit untouched.
            calculateOneComponent(progress, temp, tStart.copy(), cvTempRes);

            // tTemps holds the group's loading vector and tempP its score vector.
            final DenseVector tTemps = cvTempRes.getP().getLastRM(); // P calculated without the left-out data
            final DenseVector tempP = cvTempRes.getT().getLastRM(); // T calculated without the left-out data
            if (X.hasMissing()) {
                nipalsRowMv(X, tTemps, tempP); // T calculated from P, other than missing in X
            }

            // The rank-one reconstruction t·p' of this group's fit, compared below with the
            // left-out values.
            final DenseMatrix tTemp = MatrixExtensions.timesTransposeOf(tempP, tTemps);
            if (calc_ci) {
                if (confIntervals != null) {
                    confIntervals.add(new DenseVector[] { tTemps });
                }
            }
            cvTempRes.cleanUp();

            // Save residual error for each variable and sum
            final MVmatrix XResidual = actualMatrix.minusMV(tTemp);
            // Sums the squared errors per variable over the cells left in actualMatrix and adds
            // them to the running PRESS.
            final DenseVector tmppress = XResidual.sumSq();
            XResidual.cleanUp();
            press_var.add(tmppress); // save press for each variable and all

            // The left-out cells are restored for the next group; after the last group temp is
            // cleaned up, so no restore is needed.
            if (i < rounds - 1) {
                initMatrixWithMissing(crossindx, temp, X, false);
            }
        }
        real.endCalculations();
        real.cleanUp();
        temp.endCalculations();
        temp.cleanUp();
        // Calculate Q2 variable and model
        final DenseVector tmpQ2_var = new DenseVector(k);
        for (int i = 0; i < k; i++) {
            tmpQ2_var.set(i, 1.0);
        }

        // Q2_var = 1 - PRESS_var / SS_var per variable. Q2 overall is 1 - total PRESS / total SS,
        // so a PRESS of 30 against an SS of 100 gives 0.7.
        final DenseVector tmpPress_var = new DenseVector(MatrixExtensions.arrayRightDivide(press_var, tmpX_var), false);
        tmpQ2_var.add(-1, tmpPress_var); // Q2_var
        res.getQ2X_VAR().addRow(tmpQ2_var);
        res.getQ2X().addRow(1 - press_var.norm(Vector.Norm.One) / totX_var); // Q2
        // Fill out Q2_current and Q2_CUM
        res.getQ2X_CUM().addRow(calc_cv_cum(res.getQ2X()));
        // A zero row is added first and then filled per variable, because the cumulative value for
        // each variable is computed from the whole Q2X_var history.
        res.getQ2X_VAR_CUM().addRow(new DenseVector(tmpQ2_var.size()));
        final int varCount = res.getQ2Y_VAR().getK();
        for (int v = 0; v < varCount; v++) {
            res.getQ2X_VAR_CUM().setValue(round, v, calc_cv_var_cum(tmpQ2_var, v, res.getQ2X_VAR()));
        }

        // Confidence intervals of P are computed from the loading vector each group produced.
        if (calc_ci && confIntervals != null && !confIntervals.isEmpty()) {
            calcConfidenceInterval(confIntervals, new ModelMatrix[] { res.getP() }); // Confidence intervals of P
            confIntervals.clear();
            confIntervals = null;
        }
        // Unlocks the progress manager locked at the start; an exception in between leaves it
        // locked.
        progress.lockForChanges(false);
    }

    @Override
    protected AbstractMVmatrix getCvMatrix() {
        return X;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelCutoffChanged() {
        // After the cutoff changes, prediction classes are rebuilt so they use the new limit.
        super.modelCutoffChanged();
        updatePCAclassification();
    }

    /**
     * Adds the given component back to the current X residual
     *
     * @param comp The index of the component to remove
     * @throws Exception if an error occurs
     */
    @Override
    protected void removeComponentLocal(final int comp) throws Exception {
        // Reverses the deflation for one component by adding its t·p' back to the residual X.
        MatrixExtensions.plusEqualsTimesTransposeOf(X, mr[T].getRM(comp), mr[P].getRM(comp));
    }

    /**
     * Recalculates the current model based on current indices vectors
     *
     * @param progress Optional ProgressManager for monitoring the task progress
     * @param reset <code>true</code> to perform calculations for recalculating the model,
     *            <code>false</code> for only initialization
     * @return <code>true</code> if input matrices are still usable for model calculations, otherwise
     *         <code>false</code>
     */
    @Override
    protected boolean resetModel(final ProgressManager progress, final boolean reset) {
        // Excluding non-varying variables happens only on a real reset. X is then rebuilt from the
        // data set's first matrix using Xindx, transformed, and its sums and min(N, K) are
        // recomputed, so R2X starts again from the new data.
        super.resetModel(progress, reset);
        if (reset) {
            dataSet.excludeNonVarying(progress, false);
        }
        final AbstractDataMatrix xMatrix = dataSet.getMatrix(0);
        if (xMatrix.getK() <= 0) {
            Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,
                    "Cannot recalculate model \"" + this + "\": X matrix dimensions cannot be zero", 10);
            return false;
        }
        X = xMatrix.subMatrix(progress, X, Xindx, null, IniManager.getModelDataType());
        X.setName("Xres");
        X.setHtmlName("<html><b>X</b><sub>res</sub></html>");
        X.setMatrixInfo("Residual <b>X</b> matrix");
        if (progress != null) {
            progress.setInfoText("Applying transformations");
        }
        X.beginCalculations();
        xMatrix.applyTransformations(X, progress);
        // Existing results are cleared against the new X; at construction res is still null and is
        // created afterwards.
        if (res != null) {
            res.resetResults(this, X, null);
            mr = res.getMR();
        }
        ssx_var_orig = X.SumSQ(ssx_var_orig);
        ssx_var_orig.beginCalculations();
        ssx_orig = ssx_var_orig.SumScalar();
        minNK = X.getK() < X.getN() ? X.getK() : X.getN();
        ssx_var_orig.endCalculations();
        X.endCalculations();
        return true;
    }

    @Override
    protected boolean supportInterface(final DataTreeInterface table, final AbstractModel.SaveType saveType) {
        // P is always handled here. T and DModX are handled only for REDUCED saves, and every
        // other case is deferred to the superclass.
        if (saveType.equals(AbstractModel.SaveType.REDUCED) && (table.equals(res.getMR()[PCAModel.T]) || table.equals(res.getMR()[PCAModel.DMODX]))
                || table.equals(res.getMR()[PCAModel.P])) {
            return true;
        }
        return super.supportInterface(table, saveType);
    }

    static public boolean calcModel(DenseMatrix X){
        int k = X.numColumns();
        DenseMatrix samp = new DenseMatrix(k, k);

        X.transpose().mult(X, samp);
        return false;
    }
}
