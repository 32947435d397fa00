/*
 * Fits a partial least squares model between a transformed X block and Y block, one component at a
 * time, with the NIPALS iteration in calculateOneComponent. Construction or resetModel copies and
 * transforms the data set matrices into the residual matrices X and Y and records their original
 * sums of squares. calcModel then adds each component in a fixed order: fit scores, weights and
 * loadings, add to the regression coefficients, cross-validate, deflate X and Y, and append fitted
 * Y, RMSE, distances and explained variances. All per-component matrices live in the inner
 * PLSresults object, and the model's mr field points at the same array, so writes through either
 * one land in the same matrices. SaveModel and the loading constructor use matching property keys,
 * and the result matrix names depend on the file's save version.
 */
package se.telsatia.mda.model.PLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrices;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.Vector;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.AnalysTableModel;
import se.telsatia.mda.model.CrossvalidationModel;
import se.telsatia.mda.model.ModelException;
import se.telsatia.mda.model.PLS.bias.BiasDialog;

/**
 * PLS model
 * 
 */
public class PLSModel extends CrossvalidationModel {

	/* Result matrix indexes */
	public static final int T = 0;
	/**
	 * Indexes into the mr result array. The same position also indexes resultNames,
	 * htmlResultNames, resultInfo and the load-name arrays, so a new index needs an entry at that
	 * position in each of them. pre102LoadNames stops at RDPCV_VAR.
	 */
	public static final int P = 1;
	public static final int C = 2;
	public static final int W = 3;
	public static final int U = 4;
	public static final int DMODX = 5;
	public static final int DMODY = 6;
	public static final int SSX_VAR = 7;
	public static final int SSX_VAR_CUM = 8;
	public static final int SSY_VAR = 9;
	public static final int SSY_VAR_CUM = 10;
	public static final int Q2Y_VAR = 11;
	public static final int Q2Y_VAR_CUM = 12;
	public static final int Q2Y = 13;
	public static final int Q2Y_CUM = 14;
	public static final int SSX = 15;
	public static final int SSX_CUM = 16;
	public static final int SSY = 17;
	public static final int SSY_CUM = 18;
	public static final int NIT = 19;
	public static final int S0X = 20;
	public static final int S0Y = 21;
	public static final int RMSECV_VAR = 22;
	public static final int RDPCV_VAR = 23;
	public static final int HOTELLINGT2 = 24;
	public static final int VIP = 25;
	public static final int RMSE_VAR = 26;

	/* Prediction matrix indexes */
	public static final int TPRED = 0;
	/**
	 * Indexes into the prediction node's result array. This numbering is separate from the model
	 * indexes above.
	 */
	public static final int DMODXPRED = 1;
	public static final int DMODYPRED = 2;
	public static final int RMSEP_VAR = 3;
	public static final int SEP_VAR = 4;
	public static final int BIAS_VAR = 5;
	public static final int HOTELLINGT2PRED = 6;
	public static final int RPDP_VAR = 7;
	public static final int SSXP_VAR_CUM = 8;
	public static final int SSYP_VAR_CUM = 9;

	/**
	 * PLS results
	 * 
	 * 
	 */
	public class PLSresults extends AbstractCVResults {

        /**
         * One matrix per component. Matrix a holds the running sum of w·cᵀ/(pᵀw) over components
         * 1..a, as built in calcModel. It is created only for result sets that have a tree parent,
         * or read from a file.
         */
        public MatrixContainer B_scaled;

        /**
         * Fitted Y for each component count, converted back through reverseTransformationsY before
         * it is stored. One matrix is appended per component.
         */
        public MatrixContainer Ycalc;

        /**
         * Cross-validated Y predictions, appended only in full-type cross validation. It is saved
         * and loaded under the key "YpredCV", not under its own name.
         */
        public MatrixContainer YcalcCV;
        /**
         * Created lazily by getJackknifeMatrix, or read from the "jack" property on load. It holds
         * one ModelMatrix per requested column.
         */
        public MatrixContainer jackknife = null;

		/**
		 * Create a PLS result set
		 * 
		 * @param c
		 * @param parent
		 * @param x
		 * @param y
		 */
        public PLSresults(Case c, AbstractDataNode parent, AbstractDataMatrix x, AbstractDataMatrix y) {

            // The array size comes from the static loadResultNames. Outside of loading that is the
            // 27-entry post102LoadNames, so every index constant up to RMSE_VAR fits.
            super(parent, PLSModel.this.dataSet, loadResultNames.length);

            // T and U are sized by observations. P and W are sized by X variables, and C by Y
            // variables. All five are created whether or not there is a parent.
            mr[T] = new ModelMatrix(obs, x);
            mr[P] = new ModelMatrix(var, x);
            mr[C] = new ModelMatrix(var, y);
            mr[W] = new ModelMatrix(var, x);
            mr[U] = new ModelMatrix(obs, x);

            // A null parent marks a bare result set, as made by createResults for a
            // cross-validation submodel. Such a set has no distance, variance, RMSE, T2 or VIP
            // matrices, no B_scaled, Ycalc or YcalcCV, and is not inserted into any tree.
            boolean insert = (parent != null);

            if (insert) {
                /* DModX, DModY */
                mr[DMODX] = new ModelMatrix(obs, x);
                mr[DMODY] = new ModelMatrix(obs, x);

                /* SSX_VAR */
                mr[SSX_VAR] = new ModelMatrix(var, x);
                mr[SSX_VAR_CUM] = new ModelMatrix(var, x);

                /* SSY_VAR */
                mr[SSY_VAR] = new ModelMatrix(var, y);
                mr[SSY_VAR_CUM] = new ModelMatrix(var, y);

                /* Q2Y_VAR */
                mr[Q2Y_VAR] = new ModelMatrix(var, y);
                mr[Q2Y_VAR_CUM] = new ModelMatrix(var, y);

                /* RMSECV_var */
                mr[RMSECV_VAR] = new ModelMatrix(var, y);
                /* RDPCV_var */
                mr[RDPCV_VAR] = new ModelMatrix(var, y);

                /* Hotelling T2 */
                mr[HOTELLINGT2] = new ModelMatrix(obs, x);

                /* VIP */
                mr[VIP] = new ModelMatrix(var, x);

                mr[RMSE_VAR] = new ModelMatrix(var, y);
                // B_scaled spans X variables by Y variables, and Ycalc and YcalcCV span
                // observations by Y variables. All three are per-component containers, so
                // removeLastRow, undoRow and setSize must keep them in step with mr.
                B_scaled = new MatrixContainer("B_scaled", c, var, x, var, y, false);
                B_scaled.setHtmlName("<html><b>B</b>_scaled</html>");
                B_scaled.setMatrixInfo("Scaled PLS regression coefficients");
                B_scaled.setColumnType(16);

                Ycalc = new MatrixContainer("Ycalc", c, obs, x, var, y, false);
                Ycalc.setHtmlName("<html><b>Y</b>_calc</html>");
                Ycalc.setMatrixInfo("Calculated <b>Y</b>");
                Ycalc.setColumnType(16);

                YcalcCV = new MatrixContainer("YcalcCV", c, obs, x, var, y, false);
                YcalcCV.setHtmlName("<html><b>Y</b>calcCV</html>");
                YcalcCV.setMatrixInfo("Calculated <b>Y</b> from cross validation");
                YcalcCV.setColumnType(16);
            }

            /* TABLE INFORMATION */
            for (int i = insert ? 13 : NIT; i < mr.length; i++) {
                if (i == RMSECV_VAR || i == RDPCV_VAR || i == HOTELLINGT2 || i == VIP || i == RMSE_VAR) {
                    continue;
                }

                // An empty column index set makes the matrix hold one value per component row.
                mr[i] = new ModelMatrix(null, new int[] {});
                mr[i].setColumnType(4);
                mr[i].setRowType(8);
            }
            // S0X and S0Y exist only in the inserting branch, because a bare set starts its loop
            // at NIT. They are kept but hidden from the tree.
            if (insert) {
                mr[S0X].setVisibleInTree(false);
                mr[S0Y].setVisibleInTree(false);
            }

            // Must run after all matrices are created, because it only touches non-null entries
            // from DMODX onward.
            initVectors();

            /* NAME, TREENODE */
            DataContainer ex = new DataContainer("Explained variances", (byte) -1);
            // Walks the array backwards, skipping null slots, and sets names and info from the
            // shared name tables. Matrices whose display string starts with R2, Q2, RMSE or RDPCV
            // go under the "Explained variances" container; with resultNames these include
            // R2X_var, Q2Y_cum, RMSECV_var, RMSE_var and RDPCV_var. All others go directly under
            // the parent.
            for (int i = mr.length - 1; i >= 0; i--) {
                if (mr[i] == null) {
                    continue;
                }
                mr[i].setName(resultNames[i]);
                mr[i].setHtmlName(htmlResultNames[i]);
                mr[i].setMatrixInfo(resultInfo[i]);
                if (insert) {
                    final String name2 = mr[i].toString();
                    if (name2.startsWith("R2") || name2.startsWith("Q2") || name2.startsWith("RMSE") || name2.startsWith("RDPCV")) {
                        ex.insertTreeNode(mr[i]);
                    } else {
                        parent.insertTreeNode(mr[i]);
                    }
                }

            }
            /* Add original variances */
            if (insert) {

                // The model's original per-variable sums of squares are filed with the explained
                // variances but hidden. They are already computed at this point, because
                // resetModel or resetModelLocal runs before the constructors create the results.
                ssx_var_orig.setVisibleInTree(false);
                ssy_var_orig.setVisibleInTree(false);
                ex.addTreeNode(ssx_var_orig);
                ex.addTreeNode(ssy_var_orig);
                sortExplainedVariances(ex);
                parent.addTreeNode(ex);
                parent.addTreeNode(B_scaled);
                parent.addTreeNode(Ycalc);
                parent.addTreeNode(YcalcCV);
            }

        }

		/**
		 * Load a PLS result set
		 * 
		 * @param file
		 * @param prop
		 * @param x
		 * @param y
		 * @throws IOException
		 */
		public PLSresults(RandomInputStream file, MapProperty prop, AbstractDataMatrix x, AbstractDataMatrix y)
				throws IOException {
			// The base constructor reads matrices by the names in loadResultNames. The outer
			// loading constructor sets that array to the pre- or post-102 table just before this
			// call.
			super(file, prop, loadResultNames);
			// If new matrices are added this must be done first in load
			if (mr[RMSECV_VAR] == null) {
				mr[RMSECV_VAR] = new ModelMatrix(var, y);
			}
			if (mr[RDPCV_VAR] == null) {
				mr[RDPCV_VAR] = new ModelMatrix(var, y);
			}
			initVectors();
			B_scaled = (MatrixContainer) prop.resolveNodeFromName(file, "B_scaled");
			Ycalc = (MatrixContainer) prop.resolveNodeFromName(file, "Ycalc");
			// Reads YcalcCV from the "YpredCV" key, mirroring Save.
			YcalcCV = (MatrixContainer) prop.resolveNodeFromName(file, "YpredCV");
			jackknife = (MatrixContainer) prop.resolveNodeFromName(file, "jack");
			// Renames loaded matrices with the current resultNames, so files read with pre102
			// names such as "ssx_var" show the current labels.
			for (int i = 0; i < mr.length; i++) {
				if (mr[i] != null) {
					mr[i].setName(resultNames[i]);
					mr[i].setHtmlName(htmlResultNames[i]);
				}
			}
		}

		/**
		 * Get C matrix
		 * 
		 * @return C matrix
		 */
		@Override
		public ModelMatrix getC() {
			return mr[C];
		}

		@Override
		public Object[] getCompData(int r, boolean allColumns) {
			// Builds one table row of twelve cells, matching the twelve headers of
			// getComponentNames. Cells 1, 9, 10 and 11 are filled only when allColumns is set, and
			// stay "" otherwise. Cell 0 starts as this object but is always overwritten.
			Object[] data = new Object[] { this, "", "", "", "", "", "", "", "", "", "", "" };
			data[0] = getCompData(r, 0);
			if (allColumns) {
				data[1] = getCompData(r, 1);
			}
			data[2] = getCompData(r, 2);
			data[3] = getCompData(r, 3);
			data[4] = getCompData(r, 4);
			data[5] = getCompData(r, 5);
			data[6] = getCompData(r, 6);
			data[7] = getCompData(r, 7);
			data[8] = getCompData(r, 8);
			if (allColumns) {
				data[9] = getCompData(r, 9);
				data[10] = getCompData(r, 10);
				data[11] = getCompData(r, 11);
			}
			return data;
		}

		@Override
		public Object getCompData(int r, int c) {
			Object o;
			// Maps a column number to a value. Columns 3–6 offset from SSX into SSX, SSX_CUM, SSY
			// and SSY_CUM; for example, c = 5 gives SSX + 2 = SSY. Columns 7–8 map onto Q2Y and
			// Q2Y_CUM the same way. Column 2 shows the one-based component number.
			switch (c) {
			case 0:
				o = new ComponentResult(PLSModel.this, r);
				break;
			case 1:
				o = (PLSModel.this.dataSet != null ? PLSModel.this.dataSet.toString() : "N/A");
				break;
			case 2:
				o = String.valueOf(r + 1);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				o = getCompString(mr[SSX + c - 3], r);
				break;
			case 7:
			case 8:
				o = getCompString(mr[Q2Y + c - 7], r);
				break;
			case 9:
				o = String.valueOf(PLSModel.this.X.getN());
				break;
			case 10:
				o = String.valueOf(PLSModel.this.X.getK());
				break;
			case 11:
				o = PLSModel.this.X.getTransformationInfo();
				break;
			default:
				o = "";
			}
			return o;
		}

		@Override
		public ModelMatrix getDModX() {
			return mr[DMODX];
		}

		@Override
		public ModelMatrix getHotellingT2() {
			return mr[HOTELLINGT2];
		}
		
		public ModelMatrix getDModY() {
			return mr[DMODY];
		}

        /**
         * Creates the container on first use, shaped like B_scaled, or as an empty container if
         * that copy throws. It is added to the outer model's tree. Empty-column matrices are then
         * appended until the index exists; for example, with 0 matrices and column 2, three are
         * added before matrix 2 is returned.
         */
        public ModelMatrix getJackknifeMatrix(int column) {
            if (jackknife == null) {
                try {
                    jackknife = new MatrixContainer("Jackknife", B_scaled);
                } catch (IOException ex) {
                    jackknife = new MatrixContainer("Jackknife");
                }
                PLSModel.this.addTreeNode(jackknife);
            }
            while (column >= jackknife.getMatrixCount()) {
                jackknife.addMatrix(new ModelMatrix(jackknife.getDataInfo(0), new int[] {}));
            }
            return (ModelMatrix) jackknife.getMatrixAt(column);
        }

        public String getModelName() {
            return PLSModel.this.toString();
        }

		/**
		 * Get P matrix
		 * 
		 * @return P matrix
		 */
		@Override
		public ModelMatrix getP() {
			return mr[P];
		}

		@Override
		public ModelMatrix getQ2Y() {
			return mr[Q2Y];
		}

		@Override
		public ModelMatrix getQ2Y_CUM() {
			return mr[Q2Y_CUM];
		}

		@Override
		public ModelMatrix getQ2Y_VAR() {
			return mr[Q2Y_VAR];
		}

		@Override
		public ModelMatrix getQ2Y_VAR_CUM() {
			return mr[Q2Y_VAR_CUM];
		}

		/**
		 * Get RDPCV_var matrix
		 * 
		 * @return RDPCV_var matrix
		 */
        public ModelMatrix getRDPCV_var() {
            return mr[RDPCV_VAR];
        }

		/**
		 * Get RMSECV_var matrix
		 * 
		 * @return RMSECV_var matrix
		 */
        public ModelMatrix getRMSECV_var() {
            return mr[RMSECV_VAR];
        }

        public int getRowCount() {
            return 1;
        }

		/**
		 * Get scores
		 * 
		 * @return scores
		 */
		public ModelMatrix getScores() {
			return mr[T];
		}

		@Override
		public ModelMatrix getSSX() {
			return mr[SSX];
		}

		/**
		 * getSSXY_CUM and getSSXY return the Y explained-variance matrices SSY_CUM and SSY, not X
		 * ones.
		 */
		@Override
		public ModelMatrix getSSXY_CUM() {
			return mr[SSY_CUM];
		}

		@Override
		public ModelMatrix getSSXY() {
			return mr[SSY];
		}

		@Override
		public ModelMatrix getT() {
			return mr[T];
		}

		@Override
		public ModelMatrix getW() {
			return mr[W];
		}

        /**
         * True only once a jackknife matrix has actually been added, not merely when the container
         * exists.
         */
        public boolean hasJackknifeMatrix() {
            return jackknife != null && jackknife.getMatrixCount() > 0;
        }

		/**
		 * Drops the newest B_scaled and Ycalc matrices, and YcalcCV's when present, before the
		 * base class removes the last row of mr. This keeps the containers aligned with the
		 * component count.
		 */
		public void removeLastRow() {
			B_scaled.removeLastMatrix();
			Ycalc.removeLastMatrix();
			if (YcalcCV != null) {
				YcalcCV.removeLastMatrix();
			}
			super.removeLastRow();
		}

		@Override
		public void resetResults(AbstractDataNode newParent, AbstractDataMatrix x, AbstractDataMatrix y) {
			super.resetResults(newParent, x, y);

			/* Resize */
			mr[C].resize(y);
			mr[SSY_VAR].resize(y);
			mr[SSY_VAR_CUM].resize(y);
			mr[Q2Y_VAR].resize(y);
			mr[Q2Y_VAR_CUM].resize(y);
			// Checked for null because the loading constructor does not create RMSE_VAR when a
			// file lacks it.
			if (mr[RMSE_VAR] != null) {
                mr[RMSE_VAR].resize(y);
			}
			
			// RMSECV_VAR and RDPCV_VAR are only filled by full-type cross validation, so they are
			// resized only in that mode.
			if (PLSModel.this.isTypeFull()) {
                mr[RMSECV_VAR].resize(y);
                mr[RDPCV_VAR].resize(y);
			}

			B_scaled.resize(x, y);
			Ycalc.resize(x, y);
			if (YcalcCV != null) {
				YcalcCV.resize(x, y);
			}

			if (jackknife != null) {
                jackknife.resize(x, y);
            }
		}

		@Override
		public void Save(RandomOutputStream file) throws IOException {
			// Saves mr under loadResultNames, which is post102LoadNames at this point. The
			// property keys below must match those resolved by the loading constructor.
			save(file, loadResultNames);
			file.writePropertyNode("B_scaled", B_scaled);
			file.writePropertyNode("Ycalc", Ycalc);
			file.writePropertyNode("YpredCV", YcalcCV);
			file.writePropertyNode("jack", jackknife);
		}

		/**
		 * Trims the per-component containers to round matrices, together with the mr rows handled
		 * by the base class.
		 */
		public void setSize(int round) {
			B_scaled.setSize(round);
			Ycalc.setSize(round);
			if (YcalcCV != null) {
				YcalcCV.setSize(round);
			}
			super.setSize(round);
		}

        /**
         * Called by calcModel when autofit stops or the run is aborted. At that point B_scaled
         * and, in full CV, YcalcCV already hold a matrix for the rejected component, but Ycalc
         * does not yet, so Ycalc is left alone. Each jackknife matrix loses its last row as well.
         */
        @Override
        public void undoRow() {
            super.undoRow();
            B_scaled.removeLastMatrix();
            if (YcalcCV != null) {
                YcalcCV.removeLastMatrix();
            }
            if (jackknife != null) {
                for (int c = 0, i = jackknife.getMatrixCount(); c < i; c++) {
                    ((ModelMatrix) jackknife.getMatrixAt(c)).removeLastRow();
                }
            }
        }

        /**
         * Releases the three containers and nulls them, so later null checks in removeLastRow and
         * the other methods see them as gone.
         */
        @Override
		protected void cleanUpChild() {
			super.cleanUpChild();
			if (B_scaled != null) {
				B_scaled.cleanUp();
				B_scaled = null;
			}
			if (Ycalc != null) {
				Ycalc.cleanUp();
				Ycalc = null;
			}
			if (YcalcCV != null) {
				YcalcCV.cleanUp();
				YcalcCV = null;
			}
		}

		/**
		 * Marks every matrix from DMODX onward as non-vector. The score, loading and weight
		 * matrices T–U keep their default setting.
		 */
		private void initVectors() {
			for (int i = DMODX; i < mr.length; i++) {
				if (mr[i] != null) {
					mr[i].setVector(false);
				}
			}
		}

	}

	/**
	 * Display names, one per result index. The R2 and Q2 prefixes here decide which matrices go
	 * into the "Explained variances" container.
	 */
	private static final String[] resultNames = { "T", "P", "C", "W", "U", "ObsDMX", "ObsDMY", "R2X_var", "R2X_var_cum",
			"R2Y_var", "R2Y_var_cum", "Q2Y_var", "Q2Y_var_cum", "Q2Y", "Q2Y_cum", "R2X", "R2X_cum", "R2Y", "R2Y_cum",
			"Nit", "S0X", "S0Y", "RMSECV_var", "RDPCV_var", "Hotelling T2", "VIP", "RMSE_var" };

	private static final String[] htmlResultNames = { "<html><b>T</b></html>", "<html><b>P</b></html>",
			"<html><b>C</b></html>", "<html><b>W</b></html>", "<html><b>U</b></html>", "<html>ObsDM<b>X</b></html>",
			"<html>ObsDM<b>Y</b></html>", "<html>SS<b>X</b>_var</html>", "<html>SS<b>X</b>_var_cum</html>",
			"<html>SS<b>Y</b>_var</html>", "<html>SS<b>Y</b>_var_cum</html>", "<html>SS<b>Y</b>_CV_var</html>",
			"<html>SS<b>Y</b>_CV_var_cum</html>", "<html>SS<b>Y</b>_CV</html>", "<html>SS<b>Y</b>_CV_cum</html>",
			"<html>SS<b>X</b></html>", "<html>SS<b>X</b>_cum</html>", "<html>SS<b>Y</b></html>",
			"<html>SS<b>Y</b>_cum</html>", "Nit", "<html>S<sup>0</sup>X</html>", "<html>S<sup>0</sup>Y</html>",
			"<html>RMSECV_var</html>", "<html>RPDCV_var</html>", "<html>Hotelling T2</html>",
			"Variable importance, VIP", "RMSE_var" };

	/**
	 * Names under which the matrices are stored in files of save version 102 and later. Save
	 * writes with this table, because the loading constructor resets loadResultNames to it.
	 */
	private static final String[] post102LoadNames = { "T", "P", "C", "W", "U", "ObsDMX", "ObsDMY", "SSX_var",
			"SSX_var_cum", "SSY_var", "SSY_var_cum", "SSY_CV_var", "SSY_CV_var_cum", "SSY_CV", "SSY_CV_cum", "SSX",
			"SSX_cum", "SSY", "SSY_cum", "Nit", "S0X", "S0Y", "RMSECV_var", "RPDCV_var", "Hotelling T2", "VIP",
			"RMSE_var" };

	/**
	 * Names used by files older than version 102. There are only 24 entries, ending at RDPCV_var,
	 * so result sets loaded with this table have a shorter mr array.
	 */
	private static final String[] pre102LoadNames = { "T", "P", "C", "W", "U", "DModX", "DModY", "ssx_var", "ssx_var_cum",
			"ssy_var", "ssy_var_cum", "Q2y_var", "Q2y_var_cum", "Q2y", "Q2y_cum", "ssx", "ssx_cum", "ssy", "ssy_cum",
			"Nit", "s0x", "s0y", "RMSECV_var", "RDPCV_var" };

	private static final String[] resultInfo = { "Scores in <b>X</b>", "Loadings in <b>X</b>", "Loadings in <b>Y</b>",
			"Weights in <b>X</b>", "Scores in <b>Y</b>", "Observation Distance to Model in <b>X</b>",
			"Observation Distance to Model in <b>Y</b>", "Explained variance by model for <b>X</b> variables",
			"Cumulative explained variance by model for <b>X</b> variables",
			"Explained variance by model for <b>Y</b> variables",
			"Cumulative explained variance by model for <b>Y</b> variables",
			"Explained cross-validated variance by model for variables in <b>Y</b>",
			"Cumulative explained cross-validated variance by model for variables in <b>Y</b>",
			"Explained cross-validated variance by model for <b>Y</b>",
			"Cumulative explained cross-validated variance by model for <b>Y</b>",
			"Explained variance by model for <b>X</b>", "Cumulative explained variance by model for <b>X</b>",
			"Explained variance by model for <b>Y</b>", "Cumulative explained variance by model for <b>Y</b>",
			"Number of iterations", "S<sub>0</sub> constant for Distance to Model in <b>X</b>",
			"S<sub>0</sub> constant for Distance to Model in <b>Y</b>",
			"Root Mean Square Error Cross Validation for variables",
			"Ratio of standard deviation and Root Mean Square Error Cross Validation of prediction", "Hotelling T2",
			"Variable importance, VIP", "Root Mean Square Error" };

	/**
	 * Return column description
	 * 
	 * @return Column description
	 */
	public static String[] getComponentNames() {
		// Column headers for the component table. Their order matches cells 0–11 produced by
		// PLSresults.getCompData.
		return new String[] { "Model", "DataSet", "A", "R2X", "R2X_cum", "R2Y", "R2Y_cum", "Q2Y", "Q2Y_cum", "N", "K",
				"Pre-processing" };
	}

	/**
	 * Static, so it is shared by every PLSModel. The loading constructor switches it to
	 * pre102LoadNames only while reading an old file and then restores post102LoadNames, and
	 * PLSresults uses its length to size mr.
	 */
	private static String[] loadResultNames = post102LoadNames;

	/**
	 * Total sums of squares of the transformed X and Y before any component is fitted. They are
	 * the denominators of R2X_cum and R2Y_cum.
	 */
	private double ssx_orig, ssy_orig;

	/* X, Y Variances */
	private MVmatrix ssx_var_orig, ssy_var_orig;

	/* Weights */
	private ModelMatrix w1;

	/*************************************************************************************
	 * 
	 * 
	 * MODEL EXTENDED FUNCTIONS
	 * 
	 * 
	 *************************************************************************************/

	private double[] scalefactor;

	/**
	 * offset, scalefactor and concentration are only stored, read back and exposed through
	 * accessors here. They are persisted with the "Model Extended" keys.
	 */
	private double[] offset;

	private boolean concentration = false;

	/**
	 * Transformed copies of X and Y made in resetModelLocal. When usekeep is set they are cloned
	 * back instead of re-running the transformations.
	 */
	private AbstractMVmatrix keepX, keepY;

	/**
	 * Set only through setKeep. Once true, resetModel and resetModelLocal reuse keepX and keepY
	 * whenever they exist.
	 */
	private boolean usekeep = false;

	/**
	 * When set, calcModel also runs calcCumB after the component loop, subject to the license
	 * check there.
	 */
	public boolean calcB = false;

	/**
	 * Create a model
	 * 
	 * @param set
	 *            DataSet
	 * @param x
	 *            X matrix
	 * @param y
	 *            Y matrix
	 */
	public PLSModel(DataSet set, MVmatrix x, MVmatrix y) {
		// Builds a model around X and Y matrices supplied by the caller. The base class gets null
		// observation and variable indexes. resetModelLocal runs before res exists, so its
		// resetResults step is skipped. The results are then created and mr is pointed at their
		// array.
		super(set, null, null, false);
		X = x;
		Y = y;
		resetModelLocal(null);
		res = new PLSresults(set.getCase(), this, x, y);
		mr = res.getMR();
		// Adds four transformed views, created with codes 0 to 3, to the transformed container.
		// The second constructor repeats the same sequence.
		transformedContainer.addTreeNode(createTransformed((byte) 0));
		transformedContainer.addTreeNode(createTransformed((byte) 1));
		transformedContainer.addTreeNode(createTransformed((byte) 2));
		transformedContainer.addTreeNode(createTransformed((byte) 3));
	}

	/*************************************************************************************
	 * 
	 * 
	 * Create model and calculate
	 *
	 * @param manager
	 *            Progress Manager
	 * @param set
	 *            Data set
	 * @param obsIndex
	 *            Observation set
	 * @param varIndex
	 *            Variable set
	 * @param predict
	 *            Create prediction
	 * @throws ModelException.ModelNoDataException
	 *************************************************************************************/

	public PLSModel(ProgressManager manager, DataSet set, int[] obsIndex, int[] varIndex, boolean predict) {
		// Builds and prepares a model from index sets of a data set. resetModel must succeed
		// before the results are created, because PLSresults reads ssx_var_orig and ssy_var_orig
		// from the model.
		super(set, obsIndex, varIndex, predict);

		// resetModel returns false when the X or Y data matrix has no columns. The model then
		// cannot be used, so construction fails with ModelNoDataException.
		if (!resetModel(manager, true)) {
			throw new ModelException.ModelNoDataException("X and Y matrix dimensions cannot be zero");
		}

		addTreeNode(X);
		addTreeNode(Y);

		// Results are created after X and Y are added to the tree. PLSresults adds its own nodes
		// under this model.
		res = new PLSresults(set.getCase(), this, X, Y);
		mr = res.getMR();

		ssx_var_orig.setName("R2X_var_Orig");
		ssx_var_orig.setHtmlName("<html>R2<b>X</b>_var_Orig<html>");
		ssx_var_orig.setMatrixInfo("Original variance of <b>X</b> variables");
		ssy_var_orig.setName("R2Y_var_Orig");
		ssy_var_orig.setHtmlName("<html>R2<b>Y</b>_var_Orig<html>");
		ssy_var_orig.setMatrixInfo("Original variance of <b>Y</b> variables");

		// w1 is kept in the tree so it is saved, but it is hidden from view.
		w1.setName("w1");
		addTreeNode(w1);
		w1.setVisibleInTree(false);
		// A prediction node is created only on request, with no prediction properties.
		if (predict) {
			addTreeNode(createPredictionLocal(manager, set, null));
		}

		transformedContainer.addTreeNode(createTransformed((byte) 0));
		transformedContainer.addTreeNode(createTransformed((byte) 1));
		transformedContainer.addTreeNode(createTransformed((byte) 2));
		transformedContainer.addTreeNode(createTransformed((byte) 3));
	}

	/**
	 * Load model
	 *
	 * @param file
	 *            File to load from
	 * @param prop
	 *            Property object
	 * @throws IOException
	 */

	public PLSModel(RandomInputStream file, MapProperty prop) throws IOException {

		/********************************************************************************
		 * Resolve
		 *******************************************************************************/

		super(file, prop);
		// The save version decides which name table PLSresults uses further down in this
		// constructor.
		if (file.getSaveVersion() < 102L) {
			loadResultNames = pre102LoadNames;
		} else {
			loadResultNames = post102LoadNames;
		}

		X = (AbstractMVmatrix) prop.resolveNodeFromName(file, "X");
		Y = (AbstractMVmatrix) prop.resolveNodeFromName(file, "Y");

		ssx_var_orig = (MVmatrix) prop.resolveNodeFromName(file, "ssx_var_orig");
		ssy_var_orig = (MVmatrix) prop.resolveNodeFromName(file, "ssy_var_orig");

		// w1 is stored under the key "w1_1", matching SaveModel.
		w1 = (ModelMatrix) prop.resolveNodeFromName(file, "w1_1");

		/********************************************************************************
		 * Variables
		 *******************************************************************************/

		ssx_orig = prop.getPropertyDouble("ssx_orig");
		ssy_orig = prop.getPropertyDouble("ssy_orig");

		/********************************************************************************
		 * Model Extended
		 *******************************************************************************/
		scalefactor = prop.getPropertyDoubleArray("scalefactor", null);
		// A null default is passed, so files without these entries leave offset and scalefactor
		// null.
		offset = prop.getPropertyDoubleArray("offset",null);
		concentration = prop.getPropertyBoolean("concentration");

		/********************************************************************************
		 * Create Results
		 *******************************************************************************/
		res = new PLSresults(file, prop, X, Y);
		// Restores the static table right after the results are read. This matters because the
		// table is shared, and other models and later saves must not pick up the pre-102 names.
		loadResultNames = post102LoadNames;
		mr = res.getMR();

	}

	/*************************************************************************************
	 * 
	 * 
	 * Cross Validation rules
	 * 
	 * 
	 *************************************************************************************/

	protected void setCVrules() {
		// Autofit stopping rules, each with one threshold property. calcModel tests every rule
		// against the latest CV results and stops as soon as any rule fails.
		cvRules = new ArrayList<CVrule>();
		CVrule r1 = new CVrule("R1");
		r1.addProperty("q2y", 0.05);
		cvRules.add(r1);
		CVrule n4 = new CVrule("N4");
		n4.addProperty("r2", 0.01);
		cvRules.add(n4);
	}

	/*************************************************************************************
	 * 
	 * 
	 * Model general methods
	 * 
	 * 
	 *************************************************************************************/

	public void addToPopupMenu(Project_GUI panel, JPopupMenu popup) {
		// Adds the common model entries first, then the PLS-specific ones after a separator.
		super.addToPopupMenu(panel, popup);
		addModelSpecificPopupMenu(panel, popup);
	}

	/**
	 * Calculate model
	 * 
	 * @param manager
	 *            Progressmanager
	 * @param numComp
	 *            Number of components
	 * @return true if success
	 */
	public boolean calcModel(ProgressManager manager, int numComp) {
		return calcModel(manager, "", numComp);
	}

	/**
	 * Calculate model
	 * 
	 * @param manager
	 *            Progressmanager
	 * @param comment
	 *            Comment
	 * @param numComp
	 *            Number of components
	 * @return true if success
	 */
	public boolean calcModel(ProgressManager manager, String comment, int numComp) {
		try {

			/****************************************
			 * AUTOFIT
			 ***************************************/

			boolean auto = false;
			// A negative component count requests autofit. Without cross-validation index vectors
			// it fits 3 components. With them it allows up to 50, and the CV rules usually stop it
			// sooner.
			if (numComp < 0) {
				auto = true;
				if (indxVector == null) {
					numComp = 3;
				} else {
					numComp = 50;
				}
			}
			// rounds is capped by getMaxComponentCount. res_round is the number of components
			// already present, and is used only in the progress text "c/(rounds + res_round)".
			final int rounds = Math.min(numComp, getMaxComponentCount());
			final int res_round = getResults().getRound();

			DenseMatrix YcalcTotal = null;
			// True only when the model starts with no components. In that case the fitted Y is
			// accumulated across this call in YcalcTotal. Otherwise, each pass rebuilds the sum of
			// all earlier components from the stored T and C rows.
			boolean firstComponent = (this.res.getRound() == 0);
			/****************************************
			 * LOOP
			 ***************************************/
			manager.setAbortable(true);
			for (int i = 0; (i < rounds) && !manager.isAborted(); i++) {
				// c is the one-based number of the component about to be fitted. It is read before
				// IncRound at the end of this pass.
				final int c = this.res.getRound() + 1;

				if (manager != null) {
					if (auto) {
						manager.setInfoText("Calculating component " + c + " with auto fit");
					} else if (c > rounds) {
						manager.setInfoText("Calculating component " + c);
					} else {
						manager.setInfoText("Calculating component " + c + "/" + (rounds + res_round));
					}
				}
				
				/****************************************
				 * CALCULATE ONE COMPONENT
				 ***************************************/
				calculateOneComponent(manager, X, Y, res);
				
                /*
                 * Calc B
                 */
                MatrixContainer B_scaledContainer = ((PLSresults) res).B_scaled;
                // pᵀw is the scalar denominator of this component's coefficient term. A zero is
                // replaced by NaN, so the term becomes NaN rather than infinite.
                double ump = mr[P].getLastRM().dot(mr[W].getLastRM()); // Scalar
                if (Double.compare(ump, 0) == 0) {
                    ump = Double.NaN;
                }
                // This component's term is w·cᵀ/(pᵀw). It is added to the previous cumulative
                // matrix, so with earlier B1 the stored B2 is B1 + w2·c2ᵀ/(p2ᵀw2).
                final DenseMatrix B_scaled = MatrixExtensions.timesTransposeOf(mr[W].getLastRM(), mr[C].getLastRM());
                B_scaled.scale(1 / ump);
                DenseMatrix Blast = B_scaledContainer.getLastMatrix();
                                    
                /*
                 * Add new matrix to old B_scaledContainer
                 */
                if (Blast != null) {
                    B_scaled.add(Blast);
                }
                B_scaledContainer.addMatrix(B_scaled);
                
				/****************************************
				 * CROSS VALIDATION
				 ***************************************/

				boolean autofit = false;
				// Cross validation runs only when index vectors exist. It writes the Q2 rows for
				// this component into the same result set.
				if (indxVector != null) {
					final PLSresults plslastres = ((PLSresults) res);

					crossValidate(manager, plslastres, X, Y, indxVector);

					/* Auto fit Stopping rules */
					if (auto && (i > 1)) {
						for (final CVrule r : cvRules) {
							if (!r.test(plslastres)) {
								autofit = true;
								break;
							}
						}
					}
				}

				/****************************************
				 * AUTOFIT/STOP TEST
				 ***************************************/
				if (autofit || manager.isAborted()) {
					this.res.undoRow();
					break;
				}

				/****************************************
				 * CALC Y
				 ***************************************/
				MatrixContainer ycalcContainer = ((PLSresults) res).Ycalc;

				// This component's fitted Y in transformed units is t·cᵀ. The deflation below then
				// removes t·pᵀ from X and t·cᵀ from Y, leaving residuals for the next component.
				DenseMatrix YcalcXTotal = MatrixExtensions.timesTransposeOf(mr[T].getLastRM(), mr[C].getLastRM());

				MatrixExtensions.minusEqualsTimesTransposeOf(X, mr[T].getLastRM(), mr[P].getLastRM());
				Y.minusEqualsMV(YcalcXTotal);

				// When the model started empty, the running total is added. For example, the
				// second pass gives t2·c2ᵀ + t1·c1ᵀ, and that sum is saved for the next pass.
				if (firstComponent) {
					if (YcalcTotal != null) {
						YcalcXTotal.add(1, YcalcTotal);
					}
					YcalcTotal = YcalcXTotal.copy();
				} else {
					// Otherwise it adds t·cᵀ for every stored earlier row. The round count is not
					// yet incremented, so rows 0..round−1 are the earlier components and the
					// current one is excluded.
					for (int r = res.getRound() - 1; r >= 0; r--) {
						DenseMatrix prevT = MatrixExtensions.timesTransposeOf(mr[T].getRM(r), mr[C].getRM(r));
						YcalcXTotal.add(1, prevT);
					}
				}

				// Converts the cumulative fitted Y back through the Y transformations before
				// storing it. The flag tells whether an earlier Ycalc matrix exists.
				reverseTransformationsY(YcalcXTotal, Y.getKref(), (ycalcContainer.getLastMatrix() != null));
				ycalcContainer.addMatrix(YcalcXTotal);

                // RMSE compares the fitted Y with the data set matrix that Y is built from. A
                // negative yindex pairs column k with column k. Otherwise, fitted column 0 is
                // compared with data column yindex.
                if (mr[RMSE_VAR] != null) {
                    int yindex = getYindex();
                    final AbstractDataMatrix mapy = dataSet.getMatrix(2);

                    if (yindex < 0) {

                        DenseVector rmse = new DenseVector(mapy.getK());
                        for (int k = 0; k < mapy.getK(); k++) {
                            calcRMSE(YcalcXTotal, mapy, rmse, k, k);
                        }
                        mr[RMSE_VAR].addRow(rmse);
                    } else {
                        DenseVector rmse = new DenseVector(1);
                        calcRMSE(YcalcXTotal, mapy, rmse, 0, yindex);
                        mr[RMSE_VAR].addRow(rmse);
                    }
                }

				// Distance matrices are skipped when calcDmodX is off, as in full-CV submodels.
				// Each S0 row is taken with getCalculatedS0 directly after the matching distance
				// call, so each pair has to stay in this order. The X call receives the component
				// count including the current one.
				if (calcDmodX) {
				    /* DMODX */
					addDModXYandDcrit(mr[DMODX], X, res.getRound() + 1);

                    /* S0X */
                    final ModelMatrix s0x = getMatrix(S0X);
                    if (s0x != null) {
                        s0x.addRow(getCalculatedS0());
                    }

					addDModXYandDcrit(mr[DMODY], Y, 0);

                    /* S0Y */
                    final ModelMatrix s0y = getMatrix(S0Y);
                    if (s0y != null) {
                        s0y.addRow(getCalculatedS0());
                    }
				}
				/****************************************
				 * Variances
				 ***************************************/
				// Explained variance for X and Y
				final MVmatrix sum_x_sq = X.SumSQ();
				final MVmatrix sum_y_sq = Y.SumSQ();
				final double ssx_cum_last = mr[SSX_CUM].getLastScalar();
				final double ssy_cum_last = mr[SSY_CUM].getLastScalar();

				// The previous cumulative rows are captured before new rows are appended. They are
				// needed for the per-component differences below.
				DenseVector ssx_var_last = mr[SSX_VAR_CUM].getLastRM();
				DenseVector ssy_var_last = mr[SSY_VAR_CUM].getLastRM();

				// Cumulative explained variance per variable is (original − residual) / original.
				// For example, 10 and 4 give 0.6.
				mr[SSX_VAR_CUM].addRow(new DenseVector(
						MatrixExtensions.arrayRightDivide(ssx_var_orig.minus(sum_x_sq), ssx_var_orig.getDoubleMatrix())
								.getData(),
						false));
				mr[SSY_VAR_CUM].addRow(new DenseVector(
						MatrixExtensions.arrayRightDivide(ssy_var_orig.minus(sum_y_sq), ssy_var_orig.getDoubleMatrix())
								.getData(),
						false));

				// SumScalar is bracketed by begin and end calls on each sum matrix, the same way
				// resetModelLocal brackets the original sums.
				sum_x_sq.beginCalculations();
				sum_y_sq.beginCalculations();
				final double ssxcum = sum_x_sq.SumScalar();
				final double ssycum = sum_y_sq.SumScalar();
				sum_x_sq.endCalculations();
				sum_y_sq.endCalculations();

				// Total cumulative R2 uses the same formula with the scalar totals. A zero
				// original total would give a non-finite value.
				mr[SSX_CUM].addRow((ssx_orig - ssxcum) / ssx_orig);
				mr[SSY_CUM].addRow((ssy_orig - ssycum) / ssy_orig);

				// From the second component on, the per-component value is the change in the
				// cumulative one. For example, 0.45 then 0.70 gives 0.25. The first component
				// takes the cumulative value itself.
				if (res.hasRounds()) {
					mr[SSX].addRow(mr[SSX_CUM].getLastScalar() - ssx_cum_last);
					mr[SSY].addRow(mr[SSY_CUM].getLastScalar() - ssy_cum_last);

					mr[SSX_VAR].addRow((DenseVector) new DenseVector(mr[SSX_VAR_CUM].getLastRM()).add(-1, ssx_var_last));
					mr[SSY_VAR].addRow((DenseVector) new DenseVector(mr[SSY_VAR_CUM].getLastRM()).add(-1, ssy_var_last));
				} else {
					mr[SSX].addRow(mr[SSX_CUM].getLastScalar());
					mr[SSY].addRow(mr[SSY_CUM].getLastScalar());
					mr[SSX_VAR].addRow(mr[SSX_VAR_CUM].getLastRM().copy());
					mr[SSY_VAR].addRow(mr[SSY_VAR_CUM].getLastRM().copy());
				}

				((PLSresults) res).IncRound();

				// The prediction node is recomputed after every component when calcPred is set,
				// not only at the end.
				if (calcPred) {
					calcPrediction(manager, true, false);
				}
				
				// Hotelling T2 and VIP are skipped for cross-validation submodels. Both recompute
				// a row from all components fitted so far.
				if(!isTemporaryModelForCrossValidation()) {
				    /* Hotelling T2 */
				    addHotellingT2(getMatrix(HOTELLINGT2), getMatrix(T), getMatrix(SSX)); 
	                /* VIP */
		            final ModelMatrix vip = getMatrix(VIP);
	                if (vip != null) {    
				    calculateVIP(vip, getMatrix(W), getMatrix(SSY));
				    vip.setVisibleInTree(Evince.isVipFeature());
	                }
	            }
			}
			
            // Runs only when calcB is set and the development-license check passes.
            if (calcB && RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
                calcCumB();
            }
			// Runs once after the loop, even after an abort. Any exception is logged and shown,
			// and the method then returns false instead of throwing.
			finishPrediction(manager);
			updateOutput();
			return true;
		} catch (final Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
		return false;
	}

	/**
	 * Adds squared errors into rmse[pos] over the non-missing rows of data column pos2, then
	 * replaces the sum with the square root of its mean. rmse[pos] must start at zero. For
	 * example, errors 0.5 and −1 give √(1.25/2) ≈ 0.79. A column with no present values stays 0.
	 */
	private void calcRMSE(DenseMatrix YcalcXTotal, AbstractDataMatrix mapy, DenseVector rmse, int pos, int pos2) {
        int count = 0;
        for (int i = 0; i < mapy.getN(); i++) {
            if(!mapy.isMissing(i, pos2)) {
                double y = mapy.getValue(i, pos2);
                double yc = YcalcXTotal.get(i,pos);
                rmse.add(pos,(y-yc)*(y-yc)); 
                count++;                
            }
        }
        if(count > 0) {
            rmse.set(pos,Math.sqrt(rmse.get(pos)/count));
        }
    }

    /**
     * Computes one VIP value per X variable from every weight row so far, and appends them as a
     * new row. VarTot is the sum of the per-component R2Y values, and K is the number of X
     * variables.
     */
    private void calculateVIP(ModelMatrix vip, ModelMatrix w, ModelMatrix r2y) {
		
		if(vip != null) {
			// VIP = sqrt(K * sum(w^2 * SSY) / sum(SSY)) per variable
			DenseVector v = new DenseVector(w.getK());
			int n = w.getN();
			//Create VarTot
			double VarTot = 0;
			for(int m = 0; m< n; m++){
				VarTot += r2y.getScalar(m);
			}
			
			int squareRows =  v.size();
			
			// Worked example with K = 2, per-component R2Y of 0.6 and 0.2, and weights 0.8 and
			// 0.5: the sum is 0.384 + 0.05 = 0.434, and √(0.434 · 2 / 0.8) ≈ 1.04.
			for(int a = 0; a < squareRows; a++) {
				double variable_sum = 0;
				for(int i = 0; i < n; i++) {
					double w1 = w.getValue(i, a);
					double SS = r2y.getScalar(i);
					double vip_LC = w1*w1*SS;
					variable_sum += vip_LC;
				}
				double value = Math.sqrt(variable_sum*((squareRows/VarTot)));
				v.set(a, value);
			}
			
			vip.addRow(v);
		}
		
	}

	@Override
	public AbstractPrediction createPredictionLocal(ProgressManager manager, DataSet set, Properties prop) {
		// The prediction node gets this model, the target data set and optional properties. The
		// constructor calls it with null properties.
		return new PLSpredictionNode(manager, this, set, prop);
	}

	public AbstractTModel createTableModel() {
		return new AnalysTableModel(this);
	}

	public String[] getComponentNamesLocal() {
		return getComponentNames();
	}

    /**
     * Return description of the model
     * 
     * @return Description of the model
     */
	public String getDescription() {
		// Falls back to the list of Y variable descriptions when the base class gives no
		// description.
		String str = super.getDescription();

		if (str == null) {
			str = getVariablesDescription();
		}

		return str;
	}

	/**
	 * Get information of the model
	 * 
	 * @return information of the model
	 */
	public String getInformation() {
		// Builds an HTML table for display. The X dimensions and component count appear only when
		// X exists. Q2 rows appear only when the Q2Y_CUM matrix is visible in the tree, and the
		// Dcrit row only when isUseDcrit is true.
		final StringBuilder buf = new StringBuilder(480);

		buf.append("<HTML><BODY>");
		buf.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		buf.append("<TR><TD>Model:</TD><TD>").append(getModelName()).append("</TD></TR>");
		if (getCase() != null) {
			buf.append("<tr><td></td><td>").append(getCase()).append("</td></tr>");
		}
		buf.append("<TR><TD>DataSet:</TD><TD>").append(dataSet != null ? dataSet.toString() : "N/A")
				.append("</TD></TR>");
		buf.append("<TR><TD width=\"60\">Y variables:</TD><TD>").append(getVariablesDescription())
				.append("</TD></TR>");
		if (X != null) {
			buf.append("<TR><TD>Pre-proc.:</TD><TD>").append(X.getTransformationInfo()).append("</TD></TR><TR></TR>");
			buf.append("<TR><TD>N:</TD><TD>").append(X.getN()).append("</TD></TR>");
			buf.append("<TR><TD>K:</TD><TD>").append(X.getK()).append("</TD></TR>");
			buf.append("<TR><TD>Comp:</TD><TD>").append(res.getRound()).append("</TD></TR>");
		}

		if (mr != null) {
			if (mr[SSX_CUM] != null) {
				buf.append("<TR><TD>R2X_cum:</TD><TD>").append(NiceDataFormat.toString(mr[SSX_CUM].getLastScalar()))
						.append("</TD></TR>");
			}

			if (mr[SSY_CUM] != null) {
				buf.append("<TR><TD>R2Y_cum:</TD><TD>").append(NiceDataFormat.toString(mr[SSY_CUM].getLastScalar()))
						.append("</TD></TR>");
			}

			if ((mr[Q2Y_CUM] != null) && mr[Q2Y_CUM].isVisibleInTree()) {
				buf.append("<TR><TD>Q2Y_cum:</TD><TD>").append(NiceDataFormat.toString(mr[Q2Y_CUM].getLastScalar()))
						.append("</TD></TR>");
				buf.append("<TR><TD>Q2Y:</TD><TD>").append(NiceDataFormat.toString(mr[Q2Y].getLastScalar()))
						.append("</TD></TR>");
			}
		}
		if (isUseDcrit()) {
			buf.append("<TR></TR><TR><TD>Dcrit:</TD><TD>").append(NiceDataFormat.toString(getDcritX()))
					.append("</TD></TR>");
		}

		addCrossvalidationInfo(buf);

		buf.append("</TABLE></BODY></HTML>");
		return buf.toString();
	}

	public AbstractMVmatrix getKeepY() {
		return keepY;
	}

	/**
	 * Get model name
	 * 
	 * @return Model name
	 */
	public String getModelName() {
		return "PLS";
	}

	public double[] getOffset() {
		return offset;
	}

	@Override
	public double[] getRating() {
		// Takes the last row of cumulative per-variable Q2Y and multiplies it by 10. For example,
		// 0.83 becomes 8.3. It returns null when that matrix does not exist.
		final ModelMatrix q = mr[Q2Y_VAR_CUM];
		if (q != null) {
			final double[] ret = new double[q.getK()];
			final int n = q.getN();
			for (int i = 0; i < q.getK(); i++) {
				ret[i] = q.getValue(n - 1, i) * 10;
			}
			return ret;
		}
		return null;
	}

	public double[] getScalefactor() {
		return scalefactor;
	}

	/**
	 * Get scores
	 * 
	 * @return scores
	 */
	public ModelMatrix getScores() {
		return mr[T];
	}

	public ModelMatrix getR2X() {
		return mr[SSX];
	}

	public byte getTreeType() {
		return 1;
	}

	public AbstractMVmatrix getXMatrix() {
		return X;
	}

	public AbstractMVmatrix getYMatrix() {
		return Y;
	}

	public boolean isConcentration() {
		return concentration;
	}

	/**
	 * Save model
	 * 
	 * @param out
	 *            Output stream
	 * @throws IOException
	 */
	public void SaveModel(RandomOutputStream out) throws IOException {
		// The keys written here must match those resolved in the loading constructor. The result
		// set is written last, with the post-102 names.
		super.SaveModel(out);

		/* Storage matrices */
		out.writePropertyNode("X", X);
		out.writePropertyNode("Y", Y);

		out.writePropertyNode("ssx_var_orig", ssx_var_orig);
		out.writePropertyNode("ssy_var_orig", ssy_var_orig);

		out.writePropertyNode("w1_1", w1);

		/* Original sums of squares */
		out.writePropertyDouble("ssx_orig", ssx_orig);
		out.writePropertyDouble("ssy_orig", ssy_orig);

		/* Model Extended */
		out.writePropertyDoubleArray("scalefactor", scalefactor);
		out.writePropertyDoubleArray("offset", offset);
		out.writePropertyBoolean("concentration", concentration);

		res.Save(out);
	}

	public void setConcentration(boolean concentration) {
		this.concentration = concentration;
	}

	/**
	 * One-way switch: from now on resetModel and resetModelLocal reuse the stored transformed
	 * copies instead of re-transforming the data.
	 */
	public void setKeep() {
		usekeep = true;
	}

	public void setOffset(double[] offset) {
		this.offset = offset;

	}

	public void setScalefactor(double[] scalefactor) {
		this.scalefactor = scalefactor;
	}

	/*************************************************************************************
	 * 
	 * 
	 * 
	 * MODEL SPECIFIC FUNCTIONS
	 * 
	 * 
	 *************************************************************************************/
	/**
	 * Add popup menu
	 * 
	 * @param panel
	 *            Program panel
	 * @param popup
	 *            Popup menu
	 */
	protected void addModelSpecificPopupMenu(Project_GUI panel, JPopupMenu popup) {
		// The shared entries always appear. The bias-correction dialog entry is added only when
		// the development-license check passes.
		popup.addSeparator();
		addCommonToMenu(panel, popup);

		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			CMenuItem item = new CMenuItem("Show Bias-correction Dialog", false);
			item.addActionListener((e) -> {
				BiasDialog.showDialog(IniManager.getMainFrame(), PLSModel.this);
			});
			popup.add(item);
		}
	}
	

	

	/**
	 * Calculate cumulative b
	 * 
	 * @return cumulative b
	 */
	protected DenseMatrix calcCumB() {
		// Builds W·(PᵀW)⁻¹·Cᵀ from the matrices of all stored components. The inverse is obtained
		// by solving (PᵀW)·M = I, with M as the output.
		DenseMatrix pMat = mr[P].createDenseMatrix();
		DenseMatrix wMat = mr[W].createDenseMatrix();
		DenseMatrix cMat = mr[C].createDenseMatrix();
		DenseMatrix Bcum;
		Matrix PtW = new DenseMatrix(pMat.numColumns(), wMat.numColumns());
		pMat.transAmult(wMat, PtW);
		Matrix N = Matrices.identity(pMat.numColumns());
		Matrix M = N.copy();
		PtW.solve(N, M);
		Matrix mm2 = new DenseMatrix(wMat.numRows(), M.numColumns());
		wMat.mult(M, mm2);
		Bcum = new DenseMatrix(mm2.numRows(), cMat.numRows());
		mm2.transBmult(cMat, Bcum);
		return Bcum;
	}
	
	/**
	 * One NIPALS component on the given residual matrices. The resulting rows are appended to
	 * results, which is either this model's own result set or a cross-validation fold's.
	 */
	protected void calculateOneComponent(ProgressManager manager, final AbstractMVmatrix xin,
			final AbstractMVmatrix yin, final AbstractMDAResults results) throws Exception {

		final Matrix x = xin.getMatrix();
		final Matrix y = yin.getMatrix();
		final DenseVector w = new DenseVector(xin.getK());
		final DenseVector c = new DenseVector(yin.getK());
		
		DenseVector w1L = null;
		// The starting u is the Y column with the largest sum of squares. On the first component
		// this uses the original variances, and afterwards the current residual Y.
		MVmatrix ssy_var_l = ssy_var_orig;
		if(res.hasRounds()) {
			ssy_var_l = yin.SumSQ();
		}
		
		final DenseVector u = yin.extractColVector(getMaxPos(ssy_var_l)); // DenseVector
		// t starts as a scaled copy of u. After the first buffer swap it serves only as told for
		// the first convergence check, so it just has to differ from the first computed t.
		DenseVector t = new DenseVector(u);// DenseVector
		t.scale(42);
		DenseVector told = new DenseVector(t.size());// DenseVector

		final int rows = xin.getN();
		// Iteration stops after 200 passes, after an abort, or once the relative squared change of
		// t falls to 1e-12 or below.
		final double eps = 1.0e-12;
		final int maxit = 200;
		int i = 0;
		double check1 = 42;
		while ((i < maxit) && (check1 > eps) && ((manager==null) || !manager.isAborted())) {
			// Swaps the two score buffers, so told keeps the previous t and the next product is
			// written into the other buffer without allocating.
			DenseVector ttmp = told;
			told = t;
			t = ttmp;
			
			// Writes w = Xᵀu into w.
			x.transMult(u, w);

			// Only for the model's own first component, the raw w is copied on every pass. After
			// the loop, w1L therefore holds Xᵀu from the final iteration, before the missing-value
			// correction and normalisation.
			if(res.firstRound() && res.equals(results)) {
				w1L = w.copy();
			}

	        if (xin.hasMissing()) {
	            nipalsColMv(xin, u, w);
	        }

			// Scales w to unit Euclidean length before the scores t = X·w are formed.
			w.scale(1.0 / w.norm(Vector.Norm.Two));

			MatrixExtensions.mult(t, x, w);
			if (xin.hasMissing()) {
				nipalsRowMv(xin, w, 1, t);
			}
			// c = Yᵀt / tᵀt when Y has no missing values. Otherwise nipalsColMv adjusts c for the
			// missing cells.
			y.transMult(t, c);

			if (yin.hasMissing()) {
				nipalsColMv(yin, t, c);
			} else {
				c.scale(1.0 / t.dot(t));
			}

			// The new Y scores are u = Y·c / cᵀc, with nipalsRowMv used instead when Y has missing
			// values.
			MatrixExtensions.mult(u, y, c);

			// U can have zero length.
			if (yin.hasMissing()) {
				nipalsRowMv(yin, c, u);
			} else {
				u.scale(1.0 / c.dot(c));
			}

			/*
			 * Check only if we have more than one Y-variable
			 */
			if (yin.getK() == 1) {
				check1 = 0;
			} else {
				/* Check convergence: changes in t that should be zero */
				double acc = 0;
				double sum = 0;
				final double[] told_d = told.getData();
				final double[] t_d = t.getData();
				for (int k = 0; k < rows && !manager.isAborted(); k++) {
					final double tv = t_d[k];
					sum += tv * tv;
					final double dtv = tv - told_d[k];
					acc += dtv * dtv;
				}
				check1 = acc / sum;
			}
			i++;
			if (manager != null) {
				// Advances progress by the running mean iteration count from earlier components.
				manager.incStep((int) itmean);
			}
		}

		// X loadings are p = Xᵀt / tᵀt, or the missing-value variant.
		DenseVector p = new DenseVector(x.numColumns());// Vector
		x.transMult(t, p);

		if (xin.hasMissing()) {
			nipalsColMv(xin, t, p);
		} else {
			p.scale(1.0 / t.dot(t));
		}

		/* Set results */
		ModelMatrix[] plsres = results.getMR();
		// Appends one row to each of T, P, C, W, U and NIT, in the result set that was passed in.
		plsres[T].addRow(t);
		plsres[P].addRow(p);
		plsres[C].addRow(c);
		plsres[W].addRow(w);
		plsres[U].addRow(u);
		plsres[NIT].addRow(i);

		// The hidden w1 matrix keeps only the first-component raw weights. Its last row is
		// replaced rather than extended.
		if(res.firstRound() && res.equals(results)) { 
			w1.removeLastRow();
			w1.addRow(w1L);
		}

		if (manager != null) {
			if (i > 0) {
				manager.subMaximum(maxit - maxit * i);
				// itmean becomes the average of its old value and maxit / i. For example, 4
				// iterations with an old value of 100 gives (100 + 50) / 2 = 75.
				itmean = (itmean + maxit / i) / 2.0;
			}

		}

	}

	@Override
	protected void cleanUpChild() {
		// Releases the original-variance matrices and drops w1, after the base class has cleaned
		// up.
		super.cleanUpChild();

		if (ssx_var_orig != null) {
			ssx_var_orig.cleanUp();
			ssx_var_orig = null;
		}

		if (ssy_var_orig != null) {
			ssy_var_orig.cleanUp();
			ssy_var_orig = null;
		}

		w1 = null;
	}

	/**
	 * Create a model with default model parameters
	 * 
	 * @param manager
	 *            Progress Manager
	 * @param set
	 *            Data set
	 * @param o
	 *            Observation set
	 * @param v
	 *            Variable set
	 * @param predict
	 *            Create prediction
	 * @return The model
	 * @throws Exception
	 */
	protected AbstractMDAModel createModel(ProgressManager manager, DataSet set, int[] o, int[] v, boolean predict)
			throws Exception {
		// Builds a new model with default parameters from the given observation and variable index
		// sets.
		return new PLSModel(manager, set, o, v, predict);
	}

	/**
	 * Create result set
	 * 
	 * @param dsCase
	 *            Current case
	 * @param x
	 *            X matrix
	 * @param y
	 *            Y matrix
	 * @return result set
	 * @throws Exception
	 */
	protected AbstractCVResults createResults(Case dsCase, AbstractDataMatrix x, AbstractDataMatrix y) throws Exception {
		// The null parent gives a bare result set: only T, P, C, W, U, NIT, S0X and S0Y, with no
		// tree insertion.
		return new PLSresults(dsCase, null, x, y);
	}

	/**
	 * Calculate cross validation
	 * 
	 * @param manager
	 *            Progress bar
	 * @param cv
	 *            Result set
	 * @param x
	 *            X matrix
	 * @param y
	 *            Y matrix
	 * @param mis
	 *            Index vectors
	 * @throws Exception
	 */
	protected void crossValidate(ProgressManager manager, final PLSresults cv, final AbstractMVmatrix x,
			final AbstractMVmatrix y, final java.util.Vector<int[]> mis) throws Exception {

		// Locks the progress manager against changes for the whole validation. It is unlocked at
		// the end of the method.
		manager.lockForChanges(true);

		/**
		 * Initialize variables
		 */
		DenseMatrix YcalcCVtotal = null;
		int[] yPredCount = null;
		AbstractMVmatrix xin = x;
		AbstractMVmatrix yin = y;
		// Full type refits a temporary PLS model from the untransformed data for every fold. The
		// other mode fits one component on the current residual matrices per fold. The two modes
		// produce cumulative Q2 and per-component Q2 respectively.
		if (isTypeFull()) {
			xin = getXorig(manager);
			yin = getYorigReversibleOnly(manager);
			YcalcCVtotal = new DenseMatrix(yin.getN(), yin.getK()); // DenseMatrix
			yPredCount = new int[yin.getK()];
		}

		/**
		 * PLS CV Initialization
		 */
		final DenseVector yssq = yin.sumSq(); // DenseVector
		final double yssqTotal = yssq.norm(Vector.Norm.One); // Norm.One
		// e accumulates the squared prediction errors per Y variable across all folds.
		DenseVector e = new DenseVector(yin.getK());

		int yindex = getYindex();

		List<DenseVector[]> ciVecList = null;
		if (calc_ci) {
			ciVecList = new ArrayList<DenseVector[]>();
		}

		// Transformation
		DataSet rsetLocal = null;
		// One cloned data set is reused for every fold. Its flag columns are reset at the start of
		// each fold.
		if (isTypeFull()) {
			rsetLocal = dataSet.cloneDataSet(false);
		}

		/* Create and Calculate Sub Models */
		for (int s = 0, size = mis.size(); s < size; s++) {		
			PLSModel submodel = null;
			final int[] exclude = mis.elementAt(s);

			/* Only if not all indexes are -1 */
			boolean ok = false;
			// Folds whose index array holds only negative entries are skipped entirely.
			for (final int element : exclude) {
				if (element >= 0) {
					ok = true;
					break;
				}
			}

			if (ok) {
				AbstractDataMatrix yCV = null;

				/* Number components */
				int comp = cv.getRound();

				PLSresults submres;
			
				if (isTypeFull()) {

					// Find original index
					@SuppressWarnings("null")
                    ObservationInfo obsin = rsetLocal.getObsDataInfo();
					InnerColumnBoolean trainob = (InnerColumnBoolean) obsin
							.getPrimaryColumnByType(1);
					InnerColumnBoolean excludeob = (InnerColumnBoolean) obsin
							.getPrimaryColumnByType(4);
					InnerColumnBoolean predob = (InnerColumnBoolean) obsin
							.getPrimaryColumnByType(5);

					// Fold indexes are positions in xin. nref maps them to data set rows; for
					// example, exclude {3, 7} with nref[3] = 12 marks row 12.
					final int[] nref = xin.getNref();
					// Only Training on Transformed data
					trainob.fillColumn(false);
					for (final int ref : nref) {
						trainob.setValueBool(ref, true);
					}

					// Reset excluded and add excluded
					excludeob.fillColumn(true);
					predob.fillColumn(false);
					for (final int ex : exclude) {
						if (ex >= 0) {
							int exi = nref[ex];
							excludeob.setValueBool(exi, false);
							predob.setValueBool(exi, true);
						}
					}
					// Create the Model
					rsetLocal.updateReferences();
					submodel = new TemporaryPLSModelForCrossValidation(manager, rsetLocal, null, getYindx(), true);
					submodel.setCrossvalidation((byte) 0, 0, null, false);
					// The submodel skips distance-to-model work. Because it is a
					// TemporaryPLSModelForCrossValidation, it also skips non-varying exclusion,
					// Hotelling T2 and VIP.
					submodel.setCalcDmodX(false);

					// Calculate Decomposition;
					submodel.calcModel(manager, comp + 1);

					rsetLocal.addTreeNode(submodel);
					final PLSpredictionNode pnam = (PLSpredictionNode) submodel.getLocalPredictionNode();

					submres = (PLSresults) submodel.getResults();

					/*********************
					 * Fill Data
					 ********************/

					// GET YCV AND DIFFERENCE
					final AbstractMVmatrix tmpYpred = (AbstractMVmatrix) pnam.getPredictions().getYpred()
							.getLastAbstractMatrix();
					// Predictions are copied into YcalcCVtotal at the held-out rows before
					// applyTransformations changes tmpYpred in place. Errors are then measured
					// against yin after that transformation.
					if (tmpYpred != null) {

						// The help to do like this is that it also includes
						// RemovedColumns due to transformation
						for (int r = 0; r < tmpYpred.getN(); r++) {
							for (int c = 0; c < tmpYpred.getK(); c++) {
								if (!yin.isMissing(exclude[r], c)) {
									YcalcCVtotal.set(exclude[r], c, tmpYpred.getValue(r, c));
								}
							}
						}

						// Transform predY
						Y.applyTransformations(tmpYpred, manager, false, true);
						tmpYpred.getInternalMatrixPublic();

						for (int r = 0; r < tmpYpred.getN(); r++) {
							for (int c = 0; c < tmpYpred.getK(); c++) {
								if (!yin.isMissing(exclude[r], c)) {
									final double err = tmpYpred.getValue(r, c)
											- yin.getValue(exclude[r], c);
									final double se = err * err;
									e.add(c, se);
									// Counts the present cells per Y variable, which RMSECV uses
									// later as the divisor.
									yPredCount[c]++;
								}
							}
						}
					}

				} else {

					// Trains on every row outside the fold, fits one component, and predicts the
					// fold: scores = xhead·w and ŷ = scores·cᵀ. The nipalsRowMv call handles
					// missing X cells in the fold.
					AbstractMVmatrix xcv = xin.subMatrix_Exclude(exclude);
					AbstractMVmatrix ycv = yin.subMatrix_Exclude(exclude);
					AbstractMVmatrix xhead = xin.subMatrix_Include_Only(exclude);

					submres = (PLSresults) createResults(dataSet.getCase(), xcv, ycv);
					calculateOneComponent(manager, xcv, ycv, submres);

					/**
					 * this.res.getW() can have a different dimension then W
					 * since some dummy columns are removed. We solve this in
					 * two steps: 1. scores= XVal * W (however W can contain
					 * elements that should be skipped (!missing(train))) 2.
					 * Take care of missing values (again train values)
					 */

					DenseVector w = submres.getW().getLastRM(); // DenseVector
					DenseVector scores = xhead.times(w);// DenseVector
					if (xhead.hasMissing()) {
						nipalsRowMv(xhead, w, scores);
					}

					if (yCV == null) {
						yCV = yin.subMatrix_Include_Only(exclude);
					}

					final DenseMatrix ypred = /* DenseMatrix */MatrixExtensions.timesTransposeOf(scores,
							submres.getC().getLastRM());

					xcv.cleanUp();
					xcv = null;
					ycv.cleanUp();
					ycv = null;
					if (xhead != null) {
						xhead.cleanUp();
						xhead = null;
					}

					// Error per held-out cell is residual Y minus the prediction. Its column sums
					// of squares go into e.
					AbstractMVmatrix enew = yCV.minusMV(ypred);
					final DenseVector enewssq = enew.sumSq();

					enew.cleanUp();
					enew = null;
					e.add(1, enewssq);
				}

				// Collects each fold's p and w for confidence intervals. If a fold dropped X
				// columns, the vectors are re-expanded to xin's columns, with zeros where columns
				// are missing.
				if (calc_ci && (ciVecList != null) && !manager.isAborted()) {
					DenseVector p = submres.getP().getLastRM();
					DenseVector w = submres.getW().getLastRM();

					/* If CV removing constants */
					DenseVector[] pw = new DenseVector[] { p, w };

					/* Adjust vector */
					if (xin.getK() != pw[0].size()) {
						for (int i = 0; i < pw.length; i++) {
							pw[i] = createDenseVector(xin.getKref(), submres.getP().getKref(), pw[i]);
						}
					}
					ciVecList.add(pw);
				}

				// Each fold's submodel, Y slice and result set are released before the next fold.
				if (submodel != null) {
					submodel.cleanUp();
					submodel = null;
				}

				if ((rsetLocal == null) && (yCV != null)) {
					yCV.cleanUp();
					yCV = null;
				}

				submres.cleanUp();
				submres = null;
			}
		}

		/*****************************
		 * Clean up
		 ******************************/
		
		if (rsetLocal != null) {
			rsetLocal.cleanUp();
			rsetLocal = null;
		}

		// Per-variable Q2 = 1 − PRESS / SS. For example, e = 2 and yssq = 10 gives 0.8. The total
		// Q2 uses the summed errors over the summed SS.
		final DenseVector q2yVar = new DenseVector(yin.getK()); // DenseVector
		for (int i = 0; i < yin.getK(); i++) {
			q2yVar.set(i, 1);
		}

		q2yVar.add(-1, MatrixExtensions.arrayRightDivide(e, yssq));

		/* Q2Y */
		final DenseVector q2y = new DenseVector(1); // DenseVector
		q2y.set(0, 1 - (e.norm(Vector.Norm.One) / yssqTotal));

		/**************************
		 * TRANSFORMATION
		 *************************/
		if (isTypeFull()) {

			final DenseVector e_mean = new DenseVector(yin.getK());
			for (int i = 0; i < e_mean.size(); i++) {
				if (yPredCount[i] > 0) {
					e_mean.set(i, Math.sqrt(e.get(i) / yPredCount[i]));
				}
			}

			/* RMSECV_var */
			AbstractTransform t = getYtransformationByType(1);
			if (t != null) {
				// Create matrix
				final MVmatrix tmat = new MVmatrix(1, e_mean.size());
				for (int i = 0; i < e_mean.size(); i++) {
					tmat.setValue(0, i, e_mean.get(i));
				}

				/***********************************
				 * Reverse Transformation
				 **********************************/
				t.reverseTransformation(tmat, false);

				for (int i = 0; i < e_mean.size(); i++) {
					e_mean.set(i, tmat.getValue(0, i));
				}
			}

			cv.getRMSECV_var().addRow(e_mean);

			/* RPDCV_var */
			DenseVector rpd = new DenseVector(yin.getK());
			// RPD = standard deviation of the full Y data / RMSECV. A single selected Y variable
			// reads its SD row through yindex. A zero RMSECV leaves 0.
			final AbstractMVmatrix yall = dataSet.getMatrix(2).subMatrix(manager,
					null, null, null);
			final MVmatrix yallSD = yall.getVariableStandardDeviation(manager, null);
			for (int i = 0; i < e_mean.size(); i++) {
				int pos1 = i;
				if (yindex >= 0) {
					pos1 = yindex;
				}
				final double rmse = e_mean.get(i);
				if (rmse > 0) {
					rpd.set(i, yallSD.getValue(pos1, 0) / rmse);
				}
			}
			cv.getRDPCV_var().addRow(rpd);

			if (cv.YcalcCV != null) {
				cv.YcalcCV.addMatrix(YcalcCVtotal);
			}

			/* Q2Y_var */
			cv.getQ2Y().addRow(calc_invert_cum(cv.getQ2Y_CUM().getLastRM(), q2y));
			cv.getQ2Y_VAR().addRow(calc_invert_cum(cv.getQ2Y_VAR_CUM().getLastRM(), q2yVar));
			cv.getQ2Y_CUM().addRow(q2y);
			cv.getQ2Y_VAR_CUM().addRow(q2yVar);

		} else {
			// Quick-mode values are per component, so cumulative Q2 is derived from the Q2Y
			// history.
			cv.getQ2Y_VAR().addRow(q2yVar);
			cv.getQ2Y().addRow(q2y);
			cv.getQ2Y_CUM().addRow(calc_cv_cum(cv.getQ2Y()));

			// Create DenseVector
			final DenseVector tmp = new DenseVector(q2yVar.size());
			// A zero row is appended first. Each entry is then written at row cv.getRound(), which
			// is that new row, because the round is incremented only later in calcModel.
			cv.getQ2Y_VAR_CUM().addRow(tmp);
			for (int i = 0; i < cv.getQ2Y_VAR().getK(); i++) {
				double cum = calc_cv_var_cum(q2yVar, i, cv.getQ2Y_VAR());
				cv.getQ2Y_VAR_CUM().setValue(cv.getRound(), i, cum);
			}
		}

		// Only full mode's xin and yin are separate copies. Otherwise they are the model's own X
		// and Y and must not be cleaned.
		if (isTypeFull()) {
			xin.cleanUp();
			yin.cleanUp();
			xin = null;
			yin = null;
		}

		// Confidence intervals for P and W are computed from the fold vectors, only when at least
		// one fold contributed.
		if (calc_ci && (ciVecList != null) && !ciVecList.isEmpty()) {
			calcConfidenceInterval(ciVecList, new ModelMatrix[] { cv.getP(), cv.getW() });
			ciVecList.clear();
			ciVecList = null;
		}
		manager.lockForChanges(false);
	}

	/**
	 * Get CVMatrix
	 * 
	 * @return CVMatrix
	 */
	protected AbstractMVmatrix getCvMatrix() {
		// Y is the matrix whose rows are split into cross-validation groups, as far as this
		// override reports.
		return Y;
	}

	/**
	 * Remove component by adding it back to the X and Y residual matrices
	 * 
	 * @param comp
	 *            component to be removed
	 * @throws Exception
	 */
	protected void removeComponentLocal(int comp) throws Exception {
		// Undoes the deflation of component comp by adding t·pᵀ back to X and t·cᵀ back to Y. The
		// stored rows must still be present.
		MatrixExtensions.plusEqualsTimesTransposeOf(X, mr[T].getRM(comp), mr[P].getRM(comp));
		MatrixExtensions.plusEqualsTimesTransposeOf(Y, mr[T].getRM(comp), mr[C].getRM(comp));
	}

	/**
	 * Repeat the calculation by resetting the Original X and Y matrices
	 * 
	 * @param mng
	 *            ProgressManager
	 * @param keepprediction
	 * @return true if success
	 */
	protected boolean resetModel(ProgressManager mng, boolean keepprediction) {
		// Rebuilds X and Y from the data set. For normal models, non-varying variables are
		// excluded first. The method returns false with a status-bar warning when either matrix
		// has no columns.
		super.resetModel(mng, keepprediction);
		/* Remove Varying */
		if (!isTemporaryModelForCrossValidation()) {
            dataSet.excludeNonVarying(mng,true,minvariance) ;
        }
		AbstractDataMatrix xin = dataSet.getMatrix(0);

		AbstractDataMatrix yin = dataSet.getMatrix(2);
		if ((xin.getK() <= 0) || (yin.getK() <= 0)) {
			Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,
					"Cannot recalculate model \"" + this + "\": X and Y matrix dimensions cannot be zero", 10);
			return false;
		}
		// Create matrices
		if (!usekeep || (keepX == null)) {
			// X is rebuilt from the Xindx and variable selections unless kept copies are in use. Y
			// takes Xindx for rows and Yindx for columns.
			X = xin.subMatrix(mng, X, Xindx, null, IniManager.getModelDataType());
			X.setName("Xres");
			X.setHtmlName("<html><b>X</b><sub>res</sub></html>");
			X.setMatrixInfo("Residual <b>X</b> matrix");
		}

		if (!usekeep || (keepY == null)) {
			Y = yin.subMatrix(Y, Xindx, Yindx, IniManager.getModelDataType());
			Y.setName("Yres");
			Y.setHtmlName("<html><b>Y</b><sub>res</sub></html>");
			Y.setMatrixInfo("Residual <b>Y</b> matrix");
		}
		resetModelLocal(mng);
		return true;
	}

	/**
	 * Overridden to true only by TemporaryPLSModelForCrossValidation. It gates non-varying
	 * exclusion, Hotelling T2 and VIP.
	 */
	protected boolean isTemporaryModelForCrossValidation() {
        return false;
    }
	
	
	/**
	 * Support Interface for PLS Model
	 * 
	 * @param s
	 *            DataTreeInterface
	 * @param type
	 *            Save type
	 * @return true if supported
	 */
	protected boolean supportInterface(DataTreeInterface s, AbstractModel.SaveType type) {
		// Save type
		if (!type.isComplete()) {
			// Decides which nodes a partial save includes. REDUCED also keeps T and DMODX. Every
			// non-complete save keeps W, P, C, B_scaled and B_scaled's children. All other nodes
			// are left to the base class.
			final PLSresults plsres = (PLSresults) res;
			if (type.equals(AbstractModel.SaveType.REDUCED)) {
				if (s.equals(plsres.getMR()[T]) || s.equals(plsres.getMR()[DMODX])) {
                    return true;
                }
			}
			if ((s.equals(plsres.getMR()[W])) || (s.equals(plsres.getMR()[P])) || (s.equals(plsres.getMR()[C]))
					|| (s.equals(plsres.B_scaled) || plsres.B_scaled.equals(s.getTreeParent()))) {
                return true;
            }
		}
		return super.supportInterface(s, type);
	}

    /*************************************************************************************
     * 
     * Static PLS methods
     * 
     *************************************************************************************/
	/**
	 * Create a DenseVector with wanted ref, incl. zero elements for missing
	 * elements
	 * 
	 * @param ref
	 *            Ref vector
	 * @param nref
	 *            Non Ref vector
	 * @param l
	 *            The current DenseVector
	 * @return DenseVector with added dummy elements
	 */
	private DenseVector createDenseVector(int[] ref, int[] nref, DenseVector l) {
		// Expands vector l, indexed by nref, onto the positions of ref, leaving zeros where a ref
		// entry is absent. nref must be sorted ascending for binarySearch. For example, ref {2, 5,
		// 7}, nref {2, 7} and l {a, b} give {a, 0, b}.
		DenseVector tmp = new DenseVector(ref.length);// DenseVector
		for (int r = 0; r < ref.length; r++) {
			int pos = Arrays.binarySearch(nref, ref[r]);
			if (pos >= 0) {
				tmp.set(r, l.get(pos));
			}
		}

		return tmp;
	}

	/**
	 * Get description of variables
	 * 
	 * @return Description of variables
	 */
	private String getVariablesDescription() {
		// Joins the C column descriptions with ", ". Text up to the first colon is cut only when
		// getModelName returns "PLS-DA", and this class returns "PLS".
		StringBuilder str = new StringBuilder();
		if (mr != null) {
			final ModelMatrix c = mr[C];
			if (c != null) {
				for (int i = 0; i < c.getK(); i++) {
					if (i > 0) {
						str.append(", ");
					}
					String s = c.getColumnDescription(i, 0);

					if (getModelName().equals("PLS-DA")) {
						int pos = s.indexOf(":");
						if (pos >= 0) {
							s = s.substring(pos + 1);
						}
					}
					str.append(s.trim());
				}
			}
		}
		return str.toString();
	}

	/**
	 * Reset model
	 * 
	 * @param manager
	 *            ProgressManager
	 */
	private void resetModelLocal(ProgressManager manager) {

		/****************************************
		 * Transformation
		 ***************************************/
		if (manager != null) {
			manager.setInfoText("Applying transformations");
		}
		// X and Y are each either restored from the kept copy or freshly transformed from the data
		// set. A fresh transform also refreshes the kept copy. Both are bracketed by begin and end
		// calculation calls.
		X.beginCalculations();
		Y.beginCalculations();
		if (usekeep && (keepX != null)) {
			keepX.cloneTo(manager, X, IniManager.getModelDataType());
		} else {
			dataSet.getMatrix(0).applyTransformations(X, manager);
			keepX = X.cloneTo(manager, keepX, IniManager.getModelDataType());
		}
		if (usekeep && (keepY != null)) {
			keepY.cloneTo(manager, Y, IniManager.getModelDataType());
		} else {
			dataSet.getMatrix(2).applyTransformations(Y, manager);
			keepY = Y.cloneTo(manager, keepY, IniManager.getModelDataType());
		}

		// Existing results are resized to the new X and Y, and mr is re-pointed at their array.
		if (res != null) {
			res.resetResults(this, X, Y);
			mr = res.getMR();
		}

		/****************************************
		 * Find original variance
		 ***************************************/
		ssx_var_orig = X.SumSQ(ssx_var_orig);
		ssy_var_orig = Y.SumSQ(ssy_var_orig);

		ssx_var_orig.beginCalculations();
		ssy_var_orig.beginCalculations();
		ssx_orig = ssx_var_orig.SumScalar();
		ssy_orig = ssy_var_orig.SumScalar();

		// w1 is created on the first reset from the X column references, and resized on later
		// resets.
		if (w1 == null) {
			w1 = new ModelMatrix(dataSet.getDataInfo()[1], X.getKref());
			w1.setVector(false);
		} else {
			w1.resize(X);
		}

		ssx_var_orig.endCalculations();
		ssy_var_orig.endCalculations();

		X.endCalculations();
		Y.endCalculations();
	}
	
	/**
	 * Submodel type built for each full-type cross-validation fold. Its one override skips
	 * non-varying exclusion in resetModel, and Hotelling T2 and VIP in calcModel.
	 */
	public static class TemporaryPLSModelForCrossValidation extends PLSModel {

        public TemporaryPLSModelForCrossValidation(ProgressManager manager, DataSet set, int[] o, int[] v,
                boolean predict) {
            super(manager, set, o, v, predict);
        }

        @Override
        protected boolean isTemporaryModelForCrossValidation() {
            return true;
        }
	    
	}
}
