/*
 * Runs a 50-50 MANOVA over categorical design terms and keeps its per-source statistics as tree
 * nodes. calculate(DataSet, …) builds an X matrix of term values, a model matrix marking which X
 * columns each term uses, and Y. It then calls the DenseMatrix calculate, which turns X into
 * level-indicator blocks, forms one block per model row and orthogonalizes each block against the
 * terms it is adjusted for. manova_5050 projects Y onto each block and calls ffManovaTest per
 * term, which appends rows to the seven shared result matrices. With terms present, the DataSet
 * path also adds SVD scores, loadings and per-level mean tables; SavePropertyLocal and the stream
 * constructor persist results, term names and the normalization flag.
 */
package se.telsatia.statistical.manova;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.QR;
import no.uib.cipr.matrix.SVD;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.statistic.AbstractStatistic;
import se.telsatia.statistical.manova.math.Beta;

/**
 * Calculate a 50-50 manova.
 *
 *
 */
@SuppressWarnings("serial")
public class Manova extends AbstractStatistic implements DataTreeExtLibInterface {

	/**
	 * Size of the results array; the index constants DF to PVALUE run 0 to 6 and must stay aligned
	 * with RES_DESCR and with table columns 2 to 8.
	 */
	public static final byte NR_RESULTS = 7;
	public static final byte DF = 0; // Degrees of freedom.
	public static final byte EXVARSS = 1; // Explained variance SS.
	public static final byte NPC = 2; // Number of principal components.
	public static final byte NBU = 3; // Number of Bu.
	public static final byte EXVARPC = 4;
	public static final byte EXVARBU = 5;
	public static final byte PVALUE = 6; // p-Value
	/**
	 * Used both as the result matrix names and as the table header row, in index order.
	 */
	public static final String[] RES_DESCR = { "DF", "exVarSS", "nPC", "nBu", "exVarPC", "exVarBU", "p-Value" };

	public static final String MEAN_VALUES = "Mean values";
	public static final String MEAN_SCORE_VALUES = "Mean Score values";

	/**
	 * One single-column matrix per statistic, grown by addRow. DF and EXVARSS get a row for every
	 * source including the final error row. NPC, NBU, EXVARPC, EXVARBU and PVALUE get one row per
	 * tested term only.
	 */
	private ModelMatrix[] results;
	/**
	 * scoreValues and loadingValues are only set by calculate(DataSet, …) when the term list is
	 * non-empty.
	 */
	private AbstractDataMatrix scoreValues;
	private AbstractDataMatrix loadingValues;
	/**
	 * Holds one mean matrix per term, filled in calculate(DataSet, …); the score container below
	 * holds the matching score means.
	 */
	private DataContainer meanValuesContainer;
	private DataContainer meanScoreValuesContainer;
	private String dataSetName;

	/**
	 * Controls column scaling of Y in manova_5050 and ffManovaTest and Y normalization before the
	 * score SVD; persisted under the "norm" key.
	 */
	private boolean normalization = true;

	/**
	 * List of TermClass objects.
	 */
	private List termList = null;

	private final boolean debug = false;

	/**
	 * Creates seven empty result matrices named from RES_DESCR and registers them, plus the two
	 * mean containers, as child tree nodes.
	 */
	public Manova(ProgressManager progressManager, String dataSetName) {
		this.dataSetName = dataSetName;
		results = new ModelMatrix[NR_RESULTS]; // DF, exVarSS, nPC, nBu exVarPC exVarBU p-Value
		AbstractDataInfo rowDescription = null;
		for (int a = 0; a < results.length; a++) {
			// Starts with no data, so row counts come only from later addRow calls.
			results[a] = new ModelMatrix(rowDescription, (AbstractDataMatrix) null);
			results[a].setName(RES_DESCR[a]);
			addTreeNode(results[a]);
		}

		meanValuesContainer = new DataContainer(MEAN_VALUES, (byte) -1);
		addTreeNode(meanValuesContainer);
		meanScoreValuesContainer = new DataContainer(MEAN_SCORE_VALUES, (byte) -1);
		addTreeNode(meanScoreValuesContainer);
	}

	/**
	 * Reads back exactly the keys written by SavePropertyLocal: "rs" and "r0".."rN" for results,
	 * "tsize" and "tname0".. for terms, then "norm".
	 */
	public Manova(RandomInputStream is, MapProperty prop) throws IOException {
		super(is, prop);
		int size = prop.getPropertyInt("rs");
		results = new ModelMatrix[size];
		for (int a = 0; a < size; a++) {
			// Result matrices are restored from the stream in their saved index order.
			results[a] = (ModelMatrix) prop.resolveNodeFromName(is, "r" + a);
		}
		int tsize = prop.getPropertyInt("tsize");
		termList = new Vector(tsize);
		for (int i = 0; i < tsize; i++) {
			// Restored terms carry only their saved name; their index and every value are fixed at
			// 0.
			termList.add(new TermClass(prop.getPropertyStringUTF("tname" + i)) {

				@Override
				public int getRealIndex1() {
					return 0;
				}

				@Override
				public int getValue(int dataIndex) {
					return 0;
				}
			});
		}
		normalization = prop.getPropertyBoolean("norm");
	}

	/**
	 * X is dataIn Y is data2 modelMatIn is modelMatIn
	 * 
	 * @param progressManager
	 * @param dataIn     N*M datamatrix X
	 * @param data2         N*K data matrix Y
	 * @param modelMatIn (terms + 1)xM model matrix. Row i + 1 marks the columns in X used by term i.
	 */
	public void calculate(ProgressManager progressManager, DenseMatrix dataIn, DenseMatrix data2, DenseMatrix modelMatIn) {
		progressManager.setInfoText("Calculating 50-50 Manova");
		// Number of sources, meaning the intercept row plus one row per term; passed on as
		// nrAnovas.
		int nSources = modelMatIn.numRows();
		// Each X column becomes a 0/1 block with one column per distinct value.
		DenseMatrix dMat[] = splitX(dataIn);
		for (int a = 0; a < dMat.length; a++) {
			// Normalization is applied to each single-factor block before my_x2fx combines them,
			// so interaction blocks are built from the normalized blocks.
			dMat[a] = StatisticHelper.normalize(dMat[a], true);
		}
		// Model row 0 is all zeros, so block 0 is a single column of ones.
		DenseMatrix[] XObsBin = my_x2fx(dMat, modelMatIn);
		// "om" adjusts each block only for blocks whose model row is a proper subset of its own.
		// For example, a*b is adjusted for the intercept, a and b, while a is adjusted for the
		// intercept only.
		DenseMatrix[] xOObs = orth_D(XObsBin, modelMatIn, "om");
		// "test" re-adjusts the om blocks for every block whose model row lacks one of the term's
		// factors. For terms a, b and a*b, a is adjusted for the intercept and b, but not for a*b.
		DenseMatrix[] hypSet = orth_D(xOObs, modelMatIn, "test");
		// Column-wise joins of all raw blocks and of all om-adjusted blocks.
		DenseMatrix xFull = StatisticHelper.mergeMatrices(XObsBin, XObsBin[0].numRows());
		DenseMatrix xFull2 = StatisticHelper.mergeMatrices(xOObs, xOObs[0].numRows());
		linregEst(xFull, xFull2);
		// Rank-truncated orthonormal basis of the full adjusted model; its rows minus columns
		// become the error degrees of freedom in manova_5050.
		DenseMatrix uEst = linregStart(xFull2);
		manova_5050(progressManager, uEst, hypSet, data2, nSources);
	}

	/**
	 * Stores the parameters, runs the numeric MANOVA, and, when terms exist, adds SVD scores and
	 * loadings of Y together with per-term, per-level means of Y and of the scores.
	 */
	public void calculate(ProgressManager progressManager, DataSet prdSet, String name, List termList, boolean normalization) {
		// Set passed parameters.
		this.name = name;
		this.termList = termList;
		this.normalization = normalization;

		// Create X Matrix.
		DenseMatrix xDataset = getXMatrix(progressManager, prdSet, termList);
		// Reads matrix index 2 of the data set, the same one getXMatrix takes its row count from.
		AbstractDataMatrix yMatrixAbs = getYMatrix(prdSet);
		DenseMatrix yDataset = yMatrixAbs.subMatrix(progressManager, null, null, null, 8).getDoubleMatrix();

		// Create modelMatrix.
		DenseMatrix modelMatrix = createModelMatrix(termList, xDataset);

		// Must run before the mean loop below, because that loop sizes each term's tables from
		// results[DF].
		calculate(progressManager, xDataset, yDataset, modelMatrix);

		// Add SVD values to dataSet.
		if (termList != null && !termList.isEmpty()) {
			// Only this local copy is normalized; the mean values below still read the unscaled
			// yMatrixAbs.
			if (normalization) {
				yDataset = StatisticHelper.normalize(yDataset, true);
			}

			SVD svd = StatisticHelper.factorize(yDataset);
			DenseMatrix uMat = svd.getU();
			double[] sArray = svd.getS();
			// Zero matrix shaped like U so U·S is defined; only the first sArray.length diagonal
			// entries are filled.
			DenseMatrix sMat = StatisticHelper.constant(uMat.numRows(), uMat.numColumns(), 0.0);
			for (int i = 0; i < sArray.length; i++) {
				sMat.set(i, i, sArray[i]);
			}

			// Score and mean values for terms.
			Description rowDescription = new Description(yMatrixAbs.getN());
			rowDescription.addColumn("Description");
			addTreeNode(rowDescription);
			Description rowDescription2;

			// Score values.
			Description colDescription = new Description(yMatrixAbs.getK());
			colDescription.addColumn("Scores");
			addTreeNode(colDescription);

			// Scores are the first K columns of U·S, one per Y variable.
			DenseMatrix sFull = StatisticHelper.partColumnMatrices(StatisticHelper.mult(uMat, sMat), 0, yMatrixAbs.getK());
			scoreValues = new MVmatrix(sFull, false, "Scores");
			scoreValues.setRowDescription(rowDescription);
			scoreValues.setColumnDescription(colDescription);
			scoreValues.setRowType(1);
			scoreValues.setColumnType(8);
			addTreeNode(scoreValues);

			// Loading for Score values.
			Description colDescription2 = new Description(yMatrixAbs.getK());
			colDescription2.addColumn("Loading");
			addTreeNode(colDescription2);
			Description rowDescription3 = new Description(yMatrixAbs.getK());
			rowDescription3.addColumn("Variables");
			addTreeNode(rowDescription3);
			// Loadings are V, with variables as rows and components as columns.
			DenseMatrix vtMat = StatisticHelper.transpose(svd.getVt());
			loadingValues = new MVmatrix(vtMat, false, "Loadings");
			loadingValues.setRowDescription(rowDescription3);
			loadingValues.setColumnDescription(colDescription2);
			loadingValues.setRowType(2);
			loadingValues.setColumnType(8);
			addTreeNode(loadingValues);

			// Indexes results[DF] rows in termList order, which is the order in which manova_5050
			// appended them.
			int rowNumber = 0;

			// Mean Values for terms.
			for (Iterator i = termList.iterator(); i.hasNext(); rowNumber++) {
				TermClass tempTerm = (TermClass) i.next();

				// Rows per term are the term's DF plus one, and row j collects observations whose
				// term value equals j. A term coded 0, 1, 2 with DF 2 therefore gets three rows.
				int nrResponses = (int) results[DF].getValue(rowNumber, 0) + 1;
				rowDescription2 = new Description(nrResponses);
				rowDescription2.addColumn("Term");
				addTreeNode(rowDescription2);
				AbstractDataMatrix tempAdm = new MVmatrix(nrResponses, yMatrixAbs.getK());
				meanValuesContainer.addTreeNode(tempAdm);
				tempAdm.setName("Mean - " + tempTerm.toString());
				tempAdm.setRowDescription(rowDescription2);
				tempAdm.setColumnDescription(rowDescription3);
				tempAdm.setRowType(1);
				tempAdm.setColumnType(2);

				AbstractDataMatrix tempScoreAdm = new MVmatrix(nrResponses, yMatrixAbs.getK());
				meanScoreValuesContainer.addTreeNode(tempScoreAdm);
				tempScoreAdm.setName("Score - " + tempTerm);
				tempScoreAdm.setRowDescription(rowDescription2);
				tempScoreAdm.setColumnDescription(colDescription);
				tempScoreAdm.setRowType(1);
				tempScoreAdm.setColumnType(8);

				// Calculate mean values and score values for each term and response (for example
				// mean value for term1 response 3)
				for (int j = 0; j < nrResponses; j++) {
					// Row labels are the level codes 0..DF.
					rowDescription2.setValue(j, 0, String.valueOf(j));
					int cnt = 0;
					for (int k = 0; k < yMatrixAbs.getK(); k++) {
						// Column labels are shared across levels and terms, so they are written
						// only on the first level pass.
						if (j == 0) {
							rowDescription3.setValue(k, 0, yMatrixAbs.getColumnDescription(k, 0));
							colDescription.setValue(k, 0, "t[" + (k + 1) + "]");
							colDescription2.setValue(k, 0, "p[" + (k + 1) + "]");
						}

						double sum = 0.0;
						double sumScore = 0.0;
						for (int l = 0; l < xDataset.numRows(); l++) {
							// Observation labels 1..N are written once per term, on the first
							// level and column.
							if (j == 0 && k == 0) {
								rowDescription.setValue(l, 0, String.valueOf(l + 1));
							}

							if (tempTerm.getValue(l) == j) {
								sum += yMatrixAbs.getValue(l, k);
								sumScore += sFull.get(l, k);
								// Counting only while k is 0 gives one count per observation. The
								// k = 0 pass finishes all observations before k = 1 uses cnt. A
								// level with no observations leaves cnt at 0, so the mean becomes
								// NaN.
								if (k == 0) {
									cnt++;
								}
							}
						}

						tempAdm.setValue(j, k, sum / cnt);
						tempScoreAdm.setValue(j, k, sumScore / cnt);
					}
				}

			}

		}
	}

	// Create X Matrix.
	private DenseMatrix getXMatrix(ProgressManager progressManager, DataSet prdSet, List termList) {
		// Only terms without an interaction get an X column; interactions are formed later from
		// main-effect columns through the model matrix.
		int xWidth = 0;
		for (Iterator i = termList.iterator(); i.hasNext();) {
			TermClass term = (TermClass) i.next();
			if (!term.hasInteractionTerm()) {
				xWidth++;
			}
		}
		AbstractDataMatrix xMatrixAbs = prdSet.getMatrix(2);
		DenseMatrix xDataset = new DenseMatrix(xMatrixAbs.getN(), xWidth);
		int c = 0;
		for (Iterator i = termList.iterator(); i.hasNext();) {
			TermClass term = (TermClass) i.next();
			if (!term.hasInteractionTerm()) {
				for (int j = 0; j < xMatrixAbs.getN(); j++) {
					// Each column holds the term's value code for every observation.
					xDataset.set(j, c, term.getValue(j));
				}
			}
			// c advances for every term, interaction or not, so a main term lands in the column
			// given by its position in the list.
			c++;
		}
		return xDataset;
	}

	private AbstractDataMatrix getYMatrix(DataSet prdSet) {
		AbstractDataMatrix yMatrixAbs = prdSet.getMatrix(2);
		return yMatrixAbs;
	}

	/**
	 * Returns null for a missing or empty term list. Row 0 stays zero for the intercept, and row
	 * i+1 marks term i's columns. For example, a in column 0, b in column 1 and a*b give the rows
	 * [0,0], [1,0], [0,1] and [1,1].
	 */
	private DenseMatrix createModelMatrix(List termList, DenseMatrix xDataset) {
		// Create modelMatrix.
		DenseMatrix modelMatrix = null;
		if (termList != null && !termList.isEmpty()) {
			modelMatrix = new DenseMatrix(termList.size() + 1, xDataset.numColumns());
			for (int i = 0; i < termList.size(); i++) {
				TermClass tempTerm = (TermClass) termList.get(i);
				// A 1.0 entry makes my_x2fx fold that factor's block in once.
				modelMatrix.set(i + 1, tempTerm.getRealIndex1(), 1.0);
				if (tempTerm.hasInteractionTerm()) {
					modelMatrix.set(i + 1, tempTerm.getRealIndex2(), 1.0);
				}
			}
		}
		return modelMatrix;
	}

	@Override
	public AbstractTModel createTableModel() {
		// Nine columns: the title column, the source name, then the seven statistics in RES_DESCR
		// order.
		return new AbstractTModel() {
			@Override
			public int getColumnCount() {
				// Average and SD of each response + name.
				return 9;
			}

			@Override
			public int getRowCount() {
				// One header row plus one row per DF entry, which means every term plus the error
				// row.
				if (results != null) {
					return results[0].getN() + 1;
				}
				return 0;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return rowIndex == 0 ? "50-50 Manova (" + Manova.this.name + ")" : "";
				} else if (columnIndex == 1) {
					if (rowIndex == 0) {
						return "Source";
					}
					if (termList != null) {
						// Rows 1..terms show term names; the row after them is the error source.
						if (rowIndex <= termList.size()) {
							return termList.get(rowIndex - 1).toString();
						} else {
							return "Error";
						}
					} else {
						// Without a term list, the fixed names match manova_5050's default
						// termNames.
						return (new String[] { "a", "b", "c", "a*b", "a*c", "b*c", "Error" })[rowIndex - 1];
					}
				}
				// Shifts columns 2..8 onto result indices 0..6.
				columnIndex -= 2;
				// First row (header)
				if (rowIndex == 0) {
					return RES_DESCR[columnIndex];
				} else {
					rowIndex -= 1;
				}
				// The error row has only DF and exVarSS; the other five statistics have no row for
				// it, so they show blank.
				if (rowIndex >= results[0].getN() - 1 && columnIndex >= 2) {
					return "";
				} else {
					return NiceDataFormat.toString(results[columnIndex].getValue(rowIndex, 0));
				}
			}

			@Override
			public void prepareInteraction(ModelTable table, int[] selectedModelCols) {
			}
		};
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.STATISTICAL;
	}

	/**
	 * Builds an HTML summary table of name, case, data set, term count and normalization mode.
	 */
	@Override
	public String getInformation() {
		StringBuilder inf = new StringBuilder(420);
		inf.append("<HTML><BODY>");
		inf.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >"); // summary table

		inf.append("<TR><TD>Name:</TD><TD>").append(this).append("</TD></TR>");
		if (getCase() != null) {
			inf.append("<tr><td></td><td>").append(getCase()).append("</td></tr>");
		}

		inf.append("<TR><TD>DataSet:</TD><TD>").append(dataSetName != null ? dataSetName : "N/A").append("</TD></TR>");
		inf.append("<TR><TD>Terms:</TD><TD>").append(termList != null ? String.valueOf(termList.size()) : "N/A").append("</TD></TR>");
		inf.append("<TR><TD>Normalization:</TD><TD>").append(normalization ? "Standard" : "None").append("</TD></TR>");
		inf.append("</TABLE></BODY></HTML>");
		return inf.toString();
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	@Override
	public String toString() {
		return "50-50 Manova (" + name + ")";
	}

	/**
	 * Returns an orthonormal basis for the part of assay's column space that lies outside model's
	 * column space.
	 */
	protected DenseMatrix adjust(DenseMatrix assay, DenseMatrix model) {
		DenseMatrix Ue = myorth(model);
		DenseMatrix Humat = myorth(assay);
		DenseMatrix Uassay = new DenseMatrix(assay.numRows(), 0);
		DenseMatrix tmat = myorth(StatisticHelper.mergeMatrices(Humat, Ue));

		// If joining assay to the model adds no rank, assay lies inside the model, and a
		// zero-column matrix is returned.
		if (tmat.numColumns() - Ue.numColumns() == 0) {
			return Uassay;
		}
		// Ueᵀ·H gives the coordinates of the assay basis in the model basis, and Ue times them is
		// its projection onto the model.
		DenseMatrix Utilde = StatisticHelper.transAmult(Ue, Humat);
		StatisticHelper.print(Utilde, "r1");
		DenseMatrix UUt = StatisticHelper.mult(Ue, Utilde);
		StatisticHelper.print(UUt, "r2");
		// Removing the projection leaves the orthogonal remainder, which myorth then
		// re-orthonormalizes and rank-truncates.
		Humat = StatisticHelper.add(Humat, UUt, -1.0);
		StatisticHelper.print(Humat, "r3");
		Uassay = myorth(Humat);

		return Uassay;
	}

	/**
	 * UtXtY is the U factor of the stacked model-over-error SVD, rank is the number of model rows,
	 * n0 is the retained component count and rankTest the extra component count. Returns the
	 * Lawley-Hotelling p-value, pvalues[2].
	 */
	protected double calculateStatistics(DenseMatrix UtXtY, int rank, int n0, double rankTest, double rankError) {
		StatisticHelper.print(UtXtY, "U");
		// Keeps the model rows of U, so rows become components and columns model observations.
		DenseMatrix xtUtY = StatisticHelper.transpose(StatisticHelper.partRowMatrices(UtXtY, 0, rank));
		StatisticHelper.print(xtUtY, "XtY");
		// Drops components n0 to n0+rankTest-1 and keeps the first n0 and those after them.
		DenseMatrix xtUtYS2_S3 = StatisticHelper.mergeMatricesRows(StatisticHelper.partRowMatrices(xtUtY, 0, n0),
				StatisticHelper.partRowMatrices(xtUtY, (int) (n0 + rankTest), xtUtY.numRows()));
		StatisticHelper.print(xtUtYS2_S3, "XtY");
		// QR gives an orthonormal basis, and the singular values of its first n0 rows are
		// canonical correlations.
		DenseMatrix Q = QR.factorize(xtUtYS2_S3).getQ();
		StatisticHelper.print(Q, "XtY");
		DenseMatrix QS1 = StatisticHelper.partRowMatrices(Q, 0, n0);
		StatisticHelper.print(QS1, "XtY");
		SVD svdFact2 = StatisticHelper.factorize(QS1);
		double[] f = svdFact2.getS();

		// Squaring turns the singular values into squared canonical correlations, which
		// multiStatistics expects.
		for (int i = 0; i < f.length; i++) {
			f[i] *= f[i];

		}
		double[] multi = multiStatistics(f);
		StatisticHelper.print(multi, "deam");

		// Passes the error size as the error argument, rank as df1 and n0 as df2.
		double[] pvalues = multiPvalues(multi[0], multi[1], multi[2], multi[3], rankError, rank, n0);

		StatisticHelper.print(pvalues, "pvalues");
		return pvalues[2];
	}

	/**
	 * Tests one term: stacks its projection rows above the residual rows, reduces the stack by SVD
	 * and chooses how many components to keep. It then appends nPC, nBu, exVarPC, exVarBU and the
	 * p-value to the results.
	 */
	protected void ffManovaTest(ProgressManager progressManager, DenseMatrix model, DenseMatrix[] error, String term) {
		DenseMatrix error0 = error[0];
		int df = 0;
		// When linregEnd stored an explicit residual DF in error[1], that count replaces the
		// residual row count.
		if (error[1] != null) {
			df = (int) error[1].get(0, 0);
		} else {
			df = error0.numRows();
		}
		StatisticHelper.print(model, "modelData term=" + term);
		StatisticHelper.print(error0, "errorData term=" + term);
		// Transpose, column join, transpose is a row-wise stack: model rows first, then error
		// rows.
		DenseMatrix Y = StatisticHelper.transpose(
				StatisticHelper.mergeMatrices(StatisticHelper.transpose(model), StatisticHelper.transpose(error0)));
		StatisticHelper.print(Y, "Y term=" + term);

		int n = model.numRows();
		int nmn = df + n;
		// Usable rank is bounded by both the stacked row count and the response count.
		int rankY = Math.min(nmn, Y.numColumns());

		// Scales each response column to unit length; all-zero columns are left as they are, which
		// avoids division by zero.
		if (normalization) {
			for (int i = 0; i < Y.numColumns(); i++) {
				double c = StatisticHelper.norm(StatisticHelper.partColumnMatrices(Y, i, i + 1));
				if (!(c == 0)) {
					for (int j = 0; j < Y.numRows(); j++) {
						Y.set(j, i, Y.get(j, i) / c);
					}
				}
			}
		}
		StatisticHelper.print(Y, "Y term=" + term);

		// f becomes the squared singular values and ssY their sum, the total sum of squares of the
		// stacked Y.
		SVD svdFact = StatisticHelper.factorize(Y);
		double[] f = svdFact.getS();
		double ssY = 0.0;
		for (int i = 0; i < f.length; i++) {
			f[i] *= f[i];
			ssY += f[i];
		}

		// The first component must reach 0.9; every later step must reach 0.5.
		double[] pp = new double[] { 0.9, 0.5 };

		int rankX = 0;
		double dfa0 = 0.0;
		double ppLimit = 1.0;
		double ssAdjusted = 0.0;
		// Caps the search so at least one component is used and at most nmn - n - 3.
		int maxrankX = Math.max(1, Math.min(nmn - n - 3, rankY)); // max rank X for adjusted manova

		// Search for 1-st significant dimension of X
		while (dfa0 < ppLimit) {
			// ssAdjusted sums the first rankX+1 squared singular values.
			ssAdjusted = 0.0;
			for (int i = 0; i < rankX + 1; i++) {
				ssAdjusted += f[i];
			}
			double ssResidual = ssY - ssAdjusted;
			// At the cap the loop is forced to stop. Below the cap rankX+2 ≤ rankY, so the
			// denominator sum in the ratio below has at least one term.
			if (rankX + 1 == maxrankX) {
				dfa0 = 1000.0; // Use the maximal rank of X (avoid numerical problems below)
			} else {
				// Worked example: rankX 0, nmn 10, rankY 4. The harmonic ratio is 1.929 / 1.083 =
				// 1.781, so with ssAdjusted 6 and ssResidual 4, dfa0 = 6 / (6 + 7.124) = 0.457,
				// which is below 0.9, so the search goes on.
				dfa0 = ssAdjusted / (ssAdjusted + (sumArrayCp(rankX, nmn, -1) / sumArrayCp(rankX, rankY, -1)) * ssResidual);
			}

			// Beyond the pp entries, ppLimit stays at its last value, 0.5.
			if (rankX < pp.length) {
				ppLimit = pp[rankX];
			}
			// After the loop, rankX equals the number of components kept.
			rankX += 1;
		}

		// Combine calibration and test set to test for remaining dimensions of X
		double rankError = Math.max(0.0, Math.floor(1.0001 * Math.min(rankY - rankX, (0.5) * (nmn - n - rankX - 3))));

		// The 1.0001 factor lets a value just under an integer still floor to it. For example, nmn
		// 10, n 2, rankY 4 and rankX 1 give min(3, 2) = 2. Large values are capped at 1e8.
		if (rankError > 0.1 * 1.0e9) {
			rankError = Math.max(0.1 * 1.0e9, 0.0);
		}
		if (rankError < 0) {
			rankError = Math.min(0, Math.max(0, Math.min(rankY - rankX, nmn - n - rankX - 3)));
		}

		double s3 = ssAdjusted / ssY; // The portion of x explained by y
		double ssPca = 0.0;
		// ssPca sums the squared singular values of the kept components plus rankError further
		// ones, bounded by the number of singular values.
		for (int i = 0; i < rankX + rankError && i < f.length; i++) {
			ssPca += f[i];
		}
		double s2 = ssPca / ssY; // The portion of y explained by x and error
		// The error size passed here is nmn minus the extra component count.
		double s1 = calculateStatistics(svdFact.getU(), n, rankX, rankError, nmn - rankError);

		// Appended once per tested term, so row i lines up with term i.
		results[NPC].addRow(rankX);
		results[NBU].addRow(rankError);
		results[EXVARPC].addRow(s3);
		results[EXVARBU].addRow(s2);
		results[PVALUE].addRow(s1);
	}

	/**
	 * lssFull has orthonormal columns, so lssFullᵀ·YY is the least-squares fit and YY minus the
	 * fitted values is the residual. Returns {coefficients, residual pieces, per-column mean
	 * squares}.
	 */
	protected Object[] linregEnd(DenseMatrix lssFull, DenseMatrix YY) {
		DenseMatrix BetatOLS = StatisticHelper.transAmult(lssFull, YY);
		StatisticHelper.print(BetatOLS, "BetaU");
		DenseMatrix YhatOLS = StatisticHelper.mult(lssFull, BetatOLS);
		StatisticHelper.print(YhatOLS, "Yhat");
		DenseMatrix YaddYhat = StatisticHelper.add(YY, YhatOLS, -1.0);
		StatisticHelper.print(YaddYhat, "YaddYhat");
		SVD svdFact = StatisticHelper.factorize(YaddYhat);
		DenseMatrix sMat1 = createSMatrix(svdFact.getS());
		DenseMatrix vtMat = svdFact.getVt();
		StatisticHelper.print(vtMat, "Vt");
		int nRows = lssFull.numRows();
		// Residual degrees of freedom, meaning observations minus basis columns.
		int obsRows = nRows - lssFull.numColumns();
		DenseMatrix errorObs[] = new DenseMatrix[2];
		StatisticHelper.print(sMat1, "S");
		// S·Vt has the same column sums of squares as the residuals, in at most K rows.
		errorObs[0] = StatisticHelper.mult(sMat1, vtMat);
		StatisticHelper.print(errorObs[0], "errorObs");
		// Keeps at most obsRows rows.
		if (errorObs[0].numRows() > obsRows) {
			errorObs[0] = StatisticHelper.partRowMatrices(errorObs[0], 0, obsRows);
		}
		// Mean square per response is column SS / obsRows.
		DenseMatrix msError = calcMsError(errorObs[0], obsRows);
		StatisticHelper.print(msError, "msError");
		if (errorObs[0].numRows() < obsRows) {
			// When there are fewer rows than residual DF, a column filled with obsRows carries the
			// true DF. Example: N = 20, 5 basis columns and K = 3 give a 3×3 matrix, and 15 is
			// stored here.
			errorObs[1] = StatisticHelper.constant(errorObs[0].numRows(), 1, obsRows);
		}

		StatisticHelper.print(errorObs, "errorObs");
		return new Object[] { BetatOLS, errorObs, msError };
	}

	/**
	 * Returns the leading columns of U up to the numerical rank of lss.
	 */
	protected DenseMatrix linregStart(DenseMatrix lss) {
		SVD svdFact = StatisticHelper.factorize(lss);
		double[] f = svdFact.getS();
		DenseMatrix uEst = svdFact.getU();
		int rank = f.length;
		// Singular values below max(rows, columns) × largest × 1e-9 count as zero. Example: a
		// 20×20 U with values 5, 1 and 1e-12 has tolerance 1e-7, so the rank is 2.
		double tolerance = Math.max(uEst.numRows(), uEst.numColumns()) * f[0] * 1.0e-09;
		double minSval = f[rank - 1];
		while (minSval < tolerance) {
			rank--;
			minSval = f[rank - 1];
		}
		f = new double[rank];
		System.arraycopy(svdFact.getS(), 0, f, 0, rank);
		return StatisticHelper.partColumnMatrices(uEst, 0, rank); // uEst(:,1:r);
	}

	/**
	 * Turns the four multivariate statistics into F approximations, converts each to a p-value
	 * with my_pValueF, and returns them as {Wilks, Roy, Lawley-Hotelling, Pillai}.
	 */
	protected double[] multiPvalues(double lambda, double royMaximumRoot, double lawaleyHotelingTrace,
			double lawaleyPillai, double error3, double df1, double df2) {

		double p2 = df2;
		double p1 = df1;

		// f3 is the error size minus df1 and feeds the error-side constants m2 and n1.
		double f3 = error3 - df1;
		// Number of non-null dimension
		double s = Math.min(p2, p1);
		double m1 = (Math.abs(p2 - p1) - 1) / 2;
		double m2 = (f3 - p2 - 1) / 2;
		double n1 = (f3 - (p2 - p1 + 1) / 2);
		double kk1 = (p2 * p1 - 2) / 4;
		double t1 = 1;
		// Keeps the square root argument positive; otherwise t1 stays 1.
		if (p2 * p2 + p1 * p1 - 5 > 0) {
			t1 = Math.sqrt((p2 * p2 * p1 * p1 - 4) / (p2 * p2 + p1 * p1 - 5));
		}
		double lambda1 = Math.max(p2, p1);
		// Wilks' Lambda
		double p;
		double ts = Math.pow(lambda, (1 / t1));
		// A non-positive root sets F to 1e100, which drives its p-value toward zero.
		if (ts <= 0) {
			p = 1.0e100;
		} else {
			p = (1 - ts) / ts * ((n1 * t1 - 2 * kk1) / (p2 * p1));
		}
		double delta1 = p2 * p1;
		double f = n1 * t1 - 2 * kk1;
		double pWilks = my_pValueF(p, delta1, f);

		// Roy's maximum root
		double f0 = lambda1;
		double f1 = f3 - lambda1 + p1;
		// Roy's root is scaled by f1/lambda1, with lambda1 as the numerator DF.
		double proyMaximumRoot = my_pValueF(royMaximumRoot * f1 / lambda1, f0, f1);

		// Lawley-Hotelling Trace Statistic
		double cLA = lawaleyHotelingTrace * 2 * (s * m2 + 1) / (s * s * (2 * m1 + s + 1));
		f0 = s * (2 * m1 + s + 1);
		f1 = 2 * (s * m2 + 1);
		double pLawaleyHotelingTrace = my_pValueF(cLA, f0, f1);

		// Pillai's trace
		double cT;
		// A Pillai trace at or above s gives the same 1e100 sentinel.
		if ((s - lawaleyPillai) <= 0) {
			cT = 1.0e100;
		} else {
			cT = lawaleyPillai / (s - lawaleyPillai) * ((2 * m2 + s + 1) / (2 * m1 + s + 1));
		}
		f0 = s * (2 * m1 + s + 1);
		f1 = s * (2 * m2 + s + 1);
		double pLawaleyPillai = my_pValueF(cT, f0, f1);

		double[] pvalues = new double[] { pWilks, proyMaximumRoot, pLawaleyHotelingTrace, pLawaleyPillai };
		return pvalues;
	}

	/**
	 * Takes squared canonical correlations r² and returns {Π(1-r²), first term of Σ r²/(1-r²), Σ
	 * r²/(1-r²), Σ r²}. Example: f = {0.5, 0.2} gives 0.4, 1.0, 1.25 and 0.7.
	 */
	protected double[] multiStatistics(double[] f) {
		double lambda = 1.0;
		double lawaleyPillai = 0.0;
		double lawaleyHotellingTrace = 0.0;
		double royMaximumRoot = 0.0;
		// When r² ≥ 1, 1/eps with eps = 2^-52 stands in for the infinite ratio.
		double eps = Math.pow(2.0, -52.0);
		for (int i = 0; i < f.length; i++) {
			lambda *= 1.0 - f[i];
			if (1.0 - f[i] > 0) {
				lawaleyHotellingTrace += f[i] / (1.0 - f[i]);
			} else {
				lawaleyHotellingTrace += 1 / eps;
			}
			// Roy's value is the first term alone, and the first singular value is the largest.
			if (i == 0) {
				royMaximumRoot = lawaleyHotellingTrace;
			}
			lawaleyPillai += f[i];
		}
		return new double[] { lambda, royMaximumRoot, lawaleyHotellingTrace, lawaleyPillai };
	}

	/**
	 * Returns an orthonormal, rank-truncated basis of a's columns with the same tolerance rule as
	 * linregStart.
	 */
	protected DenseMatrix myorth(DenseMatrix a) {
		// A zero-column input is returned at once, so adjust can handle terms adjusted for
		// nothing.
		if (a.numColumns() == 0) {
			return a;
		}
		SVD svdFact = StatisticHelper.factorize(a);
		DenseMatrix uMat = svdFact.getU();
		double[] f = svdFact.getS();

		int rank = f.length;
		double tolerance = Math.max(uMat.numRows(), uMat.numColumns()) * f[0] * 1.0e-09;
		double minSval = f[rank - 1];
		while (minSval < tolerance) {
			rank--;
			minSval = f[rank - 1];
		}

		DenseMatrix uTemp = StatisticHelper.partColumnMatrices(uMat, 0, rank); // uEst(:,1:r);
		// SVD signs are arbitrary, so a one-column basis is flipped to have a non-negative inner
		// product with its single input column.
		if (uTemp.numColumns() == 1 && a.numColumns() == 1) {
			if (StatisticHelper.transAmult(a, uTemp).get(0, 0) < 0.0) {
				uTemp = StatisticHelper.mult(uTemp, -1.0);
			}
		}
		return uTemp;
	}

	/**
	 * Writes the parent properties first, then the keys the stream constructor reads back in the
	 * same order. Only term names are stored, not their values.
	 */
	@Override
	protected void SavePropertyLocal(RandomOutputStream os) throws IOException {
		super.SavePropertyLocal(os);
		os.writePropertyInt("rs", results.length);
		for (int a = 0; a < results.length; a++) {
			os.writePropertyNode("r" + a, results[a]);
		}
		if (termList != null) {
			os.writePropertyInt("tsize", termList.size());
			for (int i = 0; i < termList.size(); i++) {
				os.writePropertyStringUTF("tname" + i, termList.get(i).toString());
			}
		} else {
			os.writePropertyInt("tsize", 0);
		}
		os.writePropertyBoolean("norm", normalization);
	}

	/**
	 * Divides each column's sum of squares by rank; callers pass the residual DF.
	 */
	private DenseMatrix calcMsError(DenseMatrix errm, double rank) {
		DenseMatrix mse = new DenseMatrix(1, errm.numColumns());
		for (int i = 0; i < errm.numColumns(); i++) {
			double ss = 0.0;
			for (int j = 0; j < errm.numRows(); j++) {
				double value = errm.get(j, i);
				ss += value * value;
			}
			mse.set(0, i, ss / rank);
		}
		return mse;
	}

	/**
	 * Builds a square diagonal matrix from the singular values, sized to match Vt for S·Vt.
	 */
	private DenseMatrix createSMatrix(double[] fIn) {
		DenseMatrix ret = StatisticHelper.constant(fIn.length, fIn.length, 0.0);

		for (int i = 0; i < fIn.length; i++) {
			ret.set(i, i, fIn[i]);
		}
		return ret;
	}

	/**
	 * Fits y on the basis of x.
	 */
	private void linregEst(DenseMatrix x, DenseMatrix y) {
		linregEnd(linregStart(x), y);
	}

	/**
	 * Projects Y onto each adjusted block and stores DF and explained share for every source. It
	 * runs ffManovaTest for each term after the intercept and prints a tab-separated table to
	 * standard output.
	 */
	private void manova_5050(ProgressManager progressManager, DenseMatrix uMat, DenseMatrix[] modelMat, DenseMatrix dataMat2, int nrAnovas) {
		if (normalization) {
			// Y is normalized here with flag false, while the X blocks use flag true.
			dataMat2 = StatisticHelper.normalize(dataMat2, false);
		}
		Object xy_Obj[] = xy_Obj(uMat, modelMat, dataMat2);
		DenseMatrix xy1[] = (DenseMatrix[]) xy_Obj[0];
		DenseMatrix xy2[] = (DenseMatrix[]) xy_Obj[1];
		double ssY = (Double) xy_Obj[2];
		double[] ssList2 = (double[]) xy_Obj[3];

		// Residual DF is observations minus basis columns.
		double errorDf = uMat.numRows() - uMat.numColumns();

		double[] errorNormSS = new double[ssList2.length + 1];
		// set degree of freedom for model sources

		for (int i = 0; i < modelMat.length; i++) {
			// A source's DF is its adjusted block's column count, meaning its rank after adjust.
			errorNormSS[i] = modelMat[i].numColumns();
		}

		// The last slot read by the loop is the error DF.
		errorNormSS[modelMat.length] = errorDf;

		double[] errorDF = new double[ssList2.length];
		for (int i = 0; i < ssList2.length; i++) {
			// Each source's sum of squares divided by ssY, the value stored as exVarSS.
			errorDF[i] = ssList2[i] / ssY;
		}

		System.out.println("Source\tDF\texVarSS\tnPC\tnBu\texVarPC\texVarBU\tp-Value");

		String[] termNames = new String[] { "a", "b", "c", "a*b", "a*c", "b*c", "Error" };
		if (termList != null && !termList.isEmpty()) {
			termNames = new String[termList.size() + 1];
			for (int i = 0; i < termList.size(); i++) {
				termNames[i] = termList.get(i).toString();
			}
			termNames[termNames.length - 1] = "Error";
		}

		double testNorm, assayNorm;
		assayNorm = StatisticHelper.norm(dataMat2);
		// Index 0 of the projections is the intercept and is skipped through i+1. The last
		// iteration, i = nrAnovas-1, writes only the error row.
		for (int i = 0; i < nrAnovas; i++) {
			if (i < nrAnovas - 1) {
				testNorm = normABtranspose(xy2[0], xy1[i + 1]);
				if (!(assayNorm < 1.0e-250) && !(testNorm / assayNorm < 1.0e-12)) {
					// xy1[i+1] is the term's projection of Y; xy2 holds the residual rows and
					// optional DF from linregEnd.
					ffManovaTest(progressManager, xy1[i + 1], xy2, termNames[i]);
				} else {
					ffManovaTest(progressManager, xy1[i + 1], xy2, termNames[i]);
				}
			}

			// Written for every source, the error row included.
			results[DF].addRow(errorNormSS[i + 1]);
			results[EXVARSS].addRow(errorDF[i + 1]);

			if (i < nrAnovas - 1) {
				// Reads row i of each result, which lines up with this source only when the
				// results started empty.
				System.out.println(termNames[i] + "\t" + NiceDataFormat.toString(results[DF].getScalar(i)) + "\t"
						+ NiceDataFormat.toString(results[EXVARSS].getScalar(i)) + "\t" + results[NPC].getScalar(i) + "\t"
						+ results[NBU].getScalar(i) + "\t" + NiceDataFormat.toString(results[EXVARPC].getScalar(i)) + "\t"
						+ NiceDataFormat.toString(results[EXVARBU].getScalar(i)) + "\t" + NiceDataFormat.toString(results[PVALUE].getScalar(i)));
			} else {
				System.out.println(termNames[i] + "\t" + NiceDataFormat.toString(results[DF].getScalar(i)) + "\t"
						+ NiceDataFormat.toString(results[EXVARSS].getScalar(i)) + "\t- STANDARDIZATION ON  ------------");
			}
		}
	}

	/**
	 * Returns 100 when F is not positive or either DF is below 0.9, and 1 when F is below 1e-13.
	 * Otherwise it passes x = d2/(d2 + d1·F) with shapes d2/2 and d1/2 to Beta.incompleteBeta.
	 * Example: F = 1, d1 = 2, d2 = 2 gives x = 0.5 with shapes 1 and 1.
	 */
	private double my_pValueF(double f, double d1, double d2) {
		double p = 100;
		if (f > 0 && d1 > 0.9 && d2 > 0.9) {
			if (f < 1.0e-13) {
				p = 1.0;
			} else {
				p = Beta.incompleteBeta(d2 / (d2 + d1 * f), d2 / 2, d1 / 2);
			}
		}
		return p;
	}

	/**
	 * Builds one design block per model row. An all-zero row yields only the starting ones column,
	 * which is the intercept.
	 */
	private DenseMatrix[] my_x2fx(DenseMatrix[] dMat, DenseMatrix modelMat) {

		DenseMatrix[] retDmat = new DenseMatrix[modelMat.numRows()];
		for (int i = 0; i < modelMat.numRows(); i++) {
			DenseMatrix dMat1 = StatisticHelper.constant(dMat[0].numRows(), 1, 1.0);

			for (int j = 0; j < modelMat.numColumns(); j++) {
				// Folds factor j's indicator block in once per unit of modelMat(i, j) through
				// StatisticHelper.multMerge.
				for (int k = 0; k < modelMat.get(i, j); k++) {
					dMat1 = StatisticHelper.multMerge(dMat1, dMat[j]);
				}
			}
			retDmat[i] = dMat1;
		}
		return retDmat;
	}

	/**
	 * Norm of the two matrices stacked by rows.
	 */
	private double normABtranspose(DenseMatrix dMat1, DenseMatrix dMat2) {
		return StatisticHelper.norm(StatisticHelper.mergeMatrices(StatisticHelper.transpose(dMat1),
				StatisticHelper.transpose(dMat2)));
	}

	/**
	 * For each model row i, joins the blocks selected by typeOfTest and returns adjust(block i,
	 * join). A term is never adjusted for itself or for a duplicate row, since their row
	 * difference has minimum 0.
	 */
	private DenseMatrix[] orth_D(DenseMatrix[] dMats, DenseMatrix assignMat, String typeOfTest) {
		DenseMatrix[] retDmat = new DenseMatrix[assignMat.numRows()];

		for (int i = 0; i < assignMat.numRows(); i++) {
			DenseMatrix XtestTo1 = dMats[i];
			// Collect the matrices of the terms that term i is adjusted for

			ArrayList<DenseMatrix> test0 = new ArrayList<DenseMatrix>();

			for (int j = 0; j < assignMat.numRows(); j++) {
				// Selects j when row j lacks at least one of row i's factors.
				if (typeOfTest.equals("test")) {
					if (rowSubMin(assignMat, j, i) < 0) {
						test0.add(dMats[j]);
					}
				} else if (typeOfTest.equals("om")) {
					// Also requires row j to be no larger than row i in any column, so j is a
					// proper subset of i. Any other typeOfTest selects nothing.
					if (rowSubMin(assignMat, j, i) < 0 && rowSubMax(assignMat, j, i) <= 0) {
						test0.add(dMats[j]);
					}
				}

			}

			DenseMatrix test = StatisticHelper.mergeMatrices(test0, XtestTo1.numRows());

			XtestTo1 = adjust(XtestTo1, test);
			retDmat[i] = XtestTo1;
		}

		return retDmat;
	}

	/**
	 * Starts at 0, so the result is never negative; it is 0 exactly when row1 ≤ row2 in every
	 * column.
	 */
	private double rowSubMax(DenseMatrix data, int row1, int row2) {
		double min = 0.0;
		for (int i = 0; i < data.numColumns(); i++) {
			min = Math.max(min, data.get(row1, i) - data.get(row2, i));
		}
		return min;
	}

	/**
	 * Below zero exactly when row1 is smaller than row2 in some column; with zero columns it
	 * returns Double.MAX_VALUE.
	 */
	private double rowSubMin(DenseMatrix data, int row1, int row2) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < data.numColumns(); i++) {
			min = Math.min(min, data.get(row1, i) - data.get(row2, i));
		}
		return min;
	}

	/**
	 * One indicator block per X column, with columns ordered by ascending distinct value. Example:
	 * [2, 0, 2, 1] gives levels 0, 1, 2, and row 0 gets its 1 in the third column.
	 */
	private DenseMatrix[] splitX(DenseMatrix xIn) {
		DenseMatrix dMat[] = new DenseMatrix[xIn.numColumns()];

		for (int a1 = 0; a1 < xIn.numColumns(); a1++) {
			int rows = xIn.numRows();
			ArrayList lst = new ArrayList();

			for (int a = 0; a < rows; a++) {
				double tempD = xIn.get(a, a1);
				// Values are boxed as Double, so contains compares them with Double.equals.
				if (!lst.contains(tempD)) {
					lst.add(tempD);
				}
			}
			Collections.sort(lst);

			int columns = lst.size();
			DenseMatrix retMat = new DenseMatrix(rows, columns);

			for (int a = 0; a < columns; a++) {
				double value = (Double) lst.get(a);
				for (int b = 0; b < rows; b++) {
					retMat.set(b, a, xIn.get(b, a1) == value ? 1.0 : 0.0);
				}
			}

			dMat[a1] = retMat;
		}
		return dMat;
	}

	/**
	 * Sums j^cpExp for j from i+2 to length; the result is 0 when length < i+2. Example: (0, 4,
	 * -1) gives 1/2 + 1/3 + 1/4 = 1.083.
	 */
	private double sumArrayCp(int i, int length, double cpExp) {
		double ret = 0;
		for (int j = i + 2; j <= length; j++) {
			ret += Math.pow(j, cpExp);
		}
		return ret;
	}

	/**
	 * Returns {per-block projections of data, residual pieces, total SS of data, per-source SS}.
	 * The last per-source entry is the residual SS.
	 */
	private Object[] xy_Obj(DenseMatrix u, DenseMatrix model1[], DenseMatrix data) {
		StatisticHelper.print(u);
		// ret[2] holds the per-column mean squares, stored below as errorObs.
		Object ret[] = linregEnd(u, data);
		DenseMatrix[] XX2 = (DenseMatrix[]) ret[1]; // Residual assay values to calculate ssTotal
		DenseMatrix errorObs = (DenseMatrix) ret[2];

		double[] ssList2 = new double[model1.length + 1];

		DenseMatrix[] xy = new DenseMatrix[model1.length];
		int i;
		for (i = 0; i < model1.length; i++) {
			// hObs = blockᵀ·data gives the block's coordinates of Y, and their sum of squares is
			// the source's SS.
			DenseMatrix hObs = StatisticHelper.transAmult(model1[i], data);
			StatisticHelper.print(hObs, "hObs");
			xy[i] = hObs;
			ssList2[i] = StatisticHelper.sumSumSquare(hObs, false);
		}

		// DF times the summed mean squares recovers the total residual SS. Without error[1], the
		// row count equals the residual DF.
		if (XX2[1] != null) {
			ssList2[i] = XX2[1].get(0, 0) * StatisticHelper.sumSum(errorObs);
		} else {
			ssList2[i] = XX2[0].numRows() * StatisticHelper.sumSum(errorObs);
		}
		StatisticHelper.print(ssList2, "ss");
		StatisticHelper.print(data, "Y");
		double ssY = StatisticHelper.sumSumSquare(data, true);
		return new Object[] { xy, XX2, ssY, ssList2 };
	}

	/**
	 * Returns the internal results array itself, not a copy.
	 */
	public ModelMatrix[] getResults() {
		return results;
	}

	public static String[] getResDescr() {
		return RES_DESCR;
	}
}
