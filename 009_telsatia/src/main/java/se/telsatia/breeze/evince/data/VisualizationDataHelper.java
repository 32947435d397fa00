/*
 * Supplies input data for visualizations. It creates placeholder data sets of fixed size and
 * recognizes them again by that size. getInData routes a job's entry object to the helper that
 * knows how to turn that entry type into a matrix or model. The checks in getInData run in order
 * and the first matching type decides the result.
 */
package se.telsatia.breeze.evince.data;

import java.util.Random;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.EmptyModel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.model.table.PredictionTableViewContainer;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.SpectralReferences;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;

@SuppressWarnings("deprecation")
public class VisualizationDataHelper implements DataTypeInterface {

	/**
	 * Both dimensions of every placeholder matrix. isBreezeMatrix and isBreezeModelMatrix rely on
	 * this size to recognize placeholders.
	 */
	private static final int DEFAULT_MATRIX_DIMENSION = 12;

	/**
	 * Creates default data for the given entry type: an empty model for
	 * "modelnode", a random model matrix for model and analyse types, otherwise
	 * a random matrix with name "Xtraining". Matrix size is defined by
	 * DEFAULT_MATRIX_DIMENSION.
	 * 
	 * @param entryCase
	 *            case the created data is added to, may be null
	 * @param entryType
	 * @param breezeDataType
	 * @return
	 */
	public static Object createDefaultData(Case entryCase, String entryType, String breezeDataType) {
		Random seed = new Random();
		int N = DEFAULT_MATRIX_DIMENSION;
		int K = N;
		// This early return adds the model to entryCase without the null check used at the end of
		// the method.
		if (entryType.equalsIgnoreCase("modelnode")) {
			EmptyModel model = new EmptyModel();
			entryCase.addData(model);
			return model;
		}
		AbstractDataMatrix matrix;
		// Row type is chosen by suffix. "_var_cum" gives 2, any other "_cum" gives 4, "_P" gives 2
		// and everything else gives 1. The column type is always 8.
		if (entryType.startsWith("model") || entryType.equals("analyse")) {
			ModelMatrix modelMatrix = new ModelMatrix(null, (int[]) null);
			if (entryType.endsWith("_cum")) {
				if (entryType.endsWith("_var_cum")) {
					modelMatrix.setRowType(2);
				} else {
					modelMatrix.setRowType(4);
				}
			} else if (entryType.endsWith("_P")) {
				modelMatrix.setRowType(2);
			} else {
				modelMatrix.setRowType(1);
			}
			modelMatrix.setColumnType(8);
			for (int i = 0; i < N; i++) {
				modelMatrix.addRow(new DenseVector(N));
			}

			matrix = modelMatrix;
			// The name is the text after the first underscore, e.g. "model_var_cum" is named
			// "var_cum", and "analyse" with no underscore falls back to "T".
			int partIndex = entryType.indexOf("_");
			String partName = "T";
			if (partIndex >= 0) {
				partName = entryType.substring(partIndex + 1);

			}
			matrix.setName(partName);
		} else {
			matrix = new MVmatrix(N, K);
			matrix.setName("Xtraining");
		}
		// Row and column IDs are 1-based strings. Cells are filled with random values from
		// Random.nextDouble, in [0, 1).
		Description columnDesc = new Description(matrix.getK());
		columnDesc.addStringColumn("ID1");
		matrix.setColumnDescription(columnDesc);
		Description rowDesc = new Description(matrix.getN());
		rowDesc.addStringColumn("ID1");
		matrix.setRowDescription(rowDesc);
		for (int c = 0; c < matrix.getK(); c++) {
			columnDesc.setValue(c, 0, String.valueOf(c + 1));
			for (int r = 0; r < matrix.getN(); r++) {
				if (c == 0) {
					rowDesc.setValue(r, 0, String.valueOf(r + 1));
				}
				matrix.setValue(r, c, seed.nextDouble());
			}
		}
		// Model placeholders are wrapped in an EmptyModel before being added to the case. Other
		// types are added as the bare matrix. The matrix itself is returned either way.
		if (entryCase != null) {
			if (entryType.startsWith("model")) {
				EmptyModel model = new EmptyModel();
				model.addTreeNode(matrix);
				entryCase.addData(model);
			} else {
				entryCase.addData(matrix);
			}
		}
		return matrix;
	}

	/**
	 * Any MVmatrix that is exactly 12 x 12 counts as a placeholder, whether or not
	 * createDefaultData built it.
	 */
	public static boolean isBreezeMatrix(DataTreeInterface data) {
		if (data instanceof MVmatrix) {
			MVmatrix matrix = (MVmatrix) data;
			return matrix.getK() == DEFAULT_MATRIX_DIMENSION && matrix.getN() == DEFAULT_MATRIX_DIMENSION;
		} else {
			return false;
		}
	}

	public static boolean isBreezeModelMatrix(DataTreeInterface data) {
		if (data instanceof ModelMatrix) {
			ModelMatrix matrix = (ModelMatrix) data;
			return matrix.getK() == DEFAULT_MATRIX_DIMENSION && matrix.getN() == DEFAULT_MATRIX_DIMENSION;
		} else {
			return false;
		}
	}

	/**
	 * index is used only for DataContainer entries, to choose the tree node. Returns null when no
	 * branch matches.
	 */
	public static Object getInData(Project_GUI controller, BreezeProgressManager progress, UpdateVisualizationJob job,
			String fullType, Analyse analyse, int index) throws Exception {
		Object entryData = job.getEntryData();
		// Matrices and models are already displayable and pass through untouched.
		if (entryData instanceof AbstractMVmatrix || entryData instanceof AbstractModel) {
			return entryData;
		}
		if (entryData instanceof DataContainer) {
			return ((DataContainer) entryData).getTreeNodeAt(index);
		}
		// For a measurement, a GroupExplorePanel view goes to the workflow-level helper. Every
		// other view goes to per-pixel data.
		if (entryData instanceof Measurement) {
			if (job.getVisualizationPanel().getViewPanel() instanceof GroupExplorePanel) {
				return MeasurementDataHelper.getInmatrix(controller, progress, job, Workflow.getWorkflow(entryData),
						fullType);
			}
			return PixelDataHelper.getInmatrix(controller, progress, analyse, fullType,
					(Measurement) job.getEntryData());
		}
		if (entryData instanceof Sample) {
			return PixelDataHelper.getInmatrix(controller, progress, analyse, fullType, (Sample) job.getEntryData());
		}
		if (entryData instanceof Analyse) {
			return AnalyseDataHelper.getInmatrix(controller, progress, (Analyse) entryData, fullType,
					PredictionTableViewContainer.ClassificationViewType.Train);
		}
		if (entryData instanceof Workflow) {
			return MeasurementDataHelper.getInmatrix(controller, progress, job, (Workflow) entryData, fullType);
		}
		if (entryData instanceof Group) {
			return MeasurementDataHelper.getInmatrix(controller, progress, job, Workflow.getWorkflow(entryData),
					fullType);
		}
		// A ViewClass whose value is not a PPClass falls through to the remaining checks.
		if (entryData instanceof ViewClass) {
			ViewClass viewClass = (ViewClass) entryData;
			if (viewClass.getValue() instanceof PPClass) {
				PPClass breezePPClass = (PPClass) viewClass.getValue();
				return breezePPClass.getInData(progress, job, fullType);
			}
		}
		if (entryData instanceof RuntimeWorkflow) {
			return RuntimeDataHelper.getInmatrix(controller, progress, fullType, (RuntimeWorkflow) entryData);
		}
		if (entryData instanceof SpectralReferences) {
			return ((SpectralReferences) entryData).getInmatrix(controller, progress, fullType);
		}
		return null;
	}

}
