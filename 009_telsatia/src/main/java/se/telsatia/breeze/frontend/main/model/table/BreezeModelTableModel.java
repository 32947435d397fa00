/*
 * Turns model-table rows into cell vectors and column headers. For component rows, createVOVector
 * and getTableHeader walk the same sequence. First come the cumulative R2X, R2Y, Q2X and Q2Y
 * values, then per-variable R2YP from the local prediction. Next are RMSE, RMSECV and RDPCV from
 * the model, and finally RMSEP and RPDP from the prediction. Cells stay under their headers only
 * while both methods keep this order. Headers come from the first row alone, so every row must
 * share its model layout and showName flag. Runtime results are passed to
 * RuntimeModelPanel.RuntimeTableModel for that result's model type.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.RuntimeModelPanel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

public class BreezeModelTableModel extends DefaultBreezeTableImpl {
	@Override
	public Vector<?> createVOVector(Object obj) {
		Vector vector;

		vector = new Vector();
		// Any object that is neither a component row nor a runtime result gives an empty vector.
		if (obj instanceof ModelComponentRow) {
			ModelComponentRow row = (ModelComponentRow) obj;

			if (row.showName) {
				vector.add(row.model.getName());
			}
			// The component index is stored from zero but shown counting from one.
			vector.add(row.component + 1);

			// R2X_cum is always added, as 0 when the matrix is missing. The three values that
			// follow appear only when their matrix exists and is visible in the tree, the same
			// tests getTableHeader uses.
			vector.add(row.getValue("R2X_cum"));
			if (row.hasMatrix("R2Y_cum")) {
				vector.add(row.getValue("R2Y_cum"));
			}
			if (row.hasMatrix("Q2X_cum")) {
				vector.add(row.getValue("Q2X_cum"));
			}
			if (row.hasMatrix("Q2Y_cum")) {
				vector.add(row.getValue("Q2Y_cum"));
			}

            AbstractPrediction pred = row.model.getLocalPredictionNode();
			
			if (pred != null) {
				AbstractDataMatrix matrix = pred.getMatrixByName("R2YP_var_cum");
				if (matrix != null) {
					// Adds one cell per matrix column, taken from the row's component. For
					// example, 3 responses at component 1 add the values at (1,0), (1,1) and
					// (1,2).
					for (int i = 0; i < matrix.getK(); i++) {
						vector.add(matrix.getValue(row.component, i));
					}
				}
			}

			AbstractDataMatrix matrix = row.model.getMatrixByName("RMSE_var");
			if (matrix != null) {
				for (int i = 0; i < matrix.getK(); i++) {
					vector.add(matrix.getValue(row.component, i));
				}
			}
			matrix = row.model.getMatrixByName("RMSECV_var");
			if (matrix != null) {
				for (int i = 0; i < matrix.getK(); i++) {
					vector.add(matrix.getValue(row.component, i));
				}
			}
			matrix = row.model.getMatrixByName("RDPCV_var");
			if (matrix != null) {
				for (int i = 0; i < matrix.getK(); i++) {
					vector.add(matrix.getValue(row.component, i));
				}
			}

			if (pred != null) {
				matrix = pred.getMatrixByName("RMSEP_var");
				if (matrix != null) {
					for (int i = 0; i < matrix.getK(); i++) {
						vector.add(matrix.getValue(row.component, i));
					}
				}
				matrix = pred.getMatrixByName("RPDP_var");
				if (matrix != null) {
					for (int i = 0; i < matrix.getK(); i++) {
						vector.add(matrix.getValue(row.component, i));
					}
				}
			}
		} else if (obj instanceof AbstractRuntimeModel.RuntimeResult) {
		   // This returns the delegate's vector directly, and the local vector is dropped.
		   return new RuntimeModelPanel.RuntimeTableModel(((AbstractRuntimeModel.RuntimeResult) obj).modelType).createVOVector(obj);
		}
		
		return vector;
	}

	@Override
	public List<Object> getTableHeader(List content) {
		List<Object> header;

		header = new ArrayList<Object>();

		// An empty table gets no headers at all.
		if (!content.isEmpty()) {
			Object obj = content.get(0);
			if (obj instanceof ModelComponentRow) {
				ModelComponentRow row = (ModelComponentRow) obj;

				if (row.showName) {
					header.add("Model");
				}
				header.add("Component");
				header.add("R2X_cum");
				if (row.hasMatrix("R2Y_cum")) {
					header.add("R2Y_cum");
				}
				if (row.hasMatrix("Q2X_cum")) {
					header.add("Q2X_cum");
				}
				if (row.hasMatrix("Q2Y_cum")) {
					header.add("Q2Y_cum");
				}
				AbstractPrediction pred = row.model.getLocalPredictionNode();

				if (pred != null) {
					AbstractDataMatrix matrix = pred.getMatrixByName("R2YP_var_cum");
					if (matrix != null) {
						for (int i = 0; i < matrix.getK(); i++) {
							// Each per-variable header joins a prefix to that column's
							// description, in the same column order as the cells.
							header.add("R2YP_" + matrix.getColumnDescription(i, 0));
						}
					}
				}

				AbstractDataMatrix matrix = row.model.getMatrixByName("RMSE_var");
				if (matrix != null) {
					for (int i = 0; i < matrix.getK(); i++) {
						header.add("RMSEC_" + matrix.getColumnDescription(i, 0));
					}
				}

				matrix = row.model.getMatrixByName("RMSECV_var");
				if (matrix != null) {
					for (int i = 0; i < matrix.getK(); i++) {
						header.add("RMSECV_" + matrix.getColumnDescription(i, 0));
					}
				}
				matrix = row.model.getMatrixByName("RDPCV_var");
				if (matrix != null) {
					for (int i = 0; i < matrix.getK(); i++) {
						header.add("RPDCV_" + matrix.getColumnDescription(i, 0));
					}
				}

				if (pred != null) {
					matrix = pred.getMatrixByName("RMSEP_var");
					if (matrix != null) {
						for (int i = 0; i < matrix.getK(); i++) {
							header.add("RMSEP_" + matrix.getColumnDescription(i, 0));
						}
					}
					matrix = pred.getMatrixByName("RPDP_var");
					if (matrix != null) {
						for (int i = 0; i < matrix.getK(); i++) {
							header.add("RPDP_" + matrix.getColumnDescription(i, 0));
						}
					}
				}
			} else if (obj instanceof AbstractRuntimeModel.RuntimeResult) {
			   return new RuntimeModelPanel.RuntimeTableModel(((AbstractRuntimeModel.RuntimeResult) obj).modelType).getTableHeader(content);
			}
		}

		return header;
	}

	/**
	 * Links a model to one zero-based component index. showName is set only for SIMCA sub-model
	 * rows, where it adds a leading Model column.
	 */
	public static class ModelComponentRow {

		public AbstractModel model;
		public int component;
		public boolean showName = false;

		public ModelComponentRow(AbstractModel model, int component) {
			this.model = model;
			this.component = component;
		}

		/**
		 * A matrix counts only if it exists and is also visible in the tree.
		 */
		public boolean hasMatrix(String name) {
			AbstractDataMatrix matrix = model.getMatrixByName(name);
			return (matrix != null && matrix.isVisibleInTree());
		}

		/**
		 * Reads column 0 at this row's component and returns 0 when the matrix is missing. A named
		 * matrix that is not a ModelMatrix throws ClassCastException.
		 */
		public double getValue(String name) {
			ModelMatrix matrix = (ModelMatrix) model.getMatrixByName(name);
			if (matrix != null) {
				return matrix.getValue(component, 0);
			}
			return 0d;
		}

	}

}
