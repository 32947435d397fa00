/*
 * Exports a model's coefficient matrix and its scaling vectors as CSV files into a chosen folder.
 * export asks for a directory and runs saveParameters under a progress manager. saveParameters
 * computes the coefficients from the model's P, W and C matrices through calculateBprim and
 * pseudoInverse, then saves the stored centring and scaling vectors of Xres and, when present,
 * Yres.
 */
package se.telsatia.map.model;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SVD;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

public class ModelParameterExport
{
	public static void export(Component parent, final AbstractModel model)
	{
		final jopensaveDialog dialog = new jopensaveDialog("Export model data", parent);
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (dialog.saveshow())
		{
			ProgressManager pm = new ProgressManagerImpl()
			{
				public Object doWork()
				{
					saveParameters(getProgressManager(), model, dialog.getSelectedFile());
					return null;
				}
			};
			// No step count is known here, so progress is shown as indeterminate.
			pm.setIndeterminate(true);
			pm.invokeNow();
		}
	}
	
	public static void saveParameters(ProgressManager p, AbstractModel model, File resultfolder)
	{
		try
		{
			DenseMatrix m = calculateBprim(model);
			// calculateBprim returns the transpose, so transposing again writes W (PᵀW)⁺ Cᵀ to
			// B.csv.
			if (m != null)
				createMvmatrix(transpose(m)).save(p, new File(resultfolder, "B" + ".csv").getAbsolutePath(), "csv");
			AbstractDataMatrix adm = model.getMatrixByName("Xres");
			saveTransformation(p, resultfolder, adm, "Center", "Mean values of X");
			saveTransformation(p, resultfolder, adm, "UV Scale", "1 div (standard deviation of X)");

			// Xres must exist for the calls above; Yres is optional and is skipped when absent.
			adm = model.getMatrixByName("Yres");
			if (adm != null)
			{
				saveTransformation(p, resultfolder, adm, "Center", "Mean values of Y");
				saveTransformation(p, resultfolder, adm, "UV Scale", "1 div (standard deviation of Y)");
			}
		} catch (NotConvergedException e)
		{
			// A failed SVD convergence is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private static MVmatrix createMvmatrix(Matrix a)
	{
		MVmatrix m = new MVmatrix(a.numRows(), a.numColumns());
		// Copies element by element into the program's own matrix type so that its CSV save can be
		// used.
		for (int i2 = 0; i2 < a.numColumns(); i2++)
		{
			for (int i1 = 0; i1 < a.numRows(); i1++)
			{
				m.setValue(i1, i2, a.get(i1, i2));
			}
		}
		return m;
	}

	private static void saveTransformation(ProgressManager p, File resultfolder, AbstractDataMatrix adm, String name, String description)
	{
		DataTreeInterface dti = adm.getNodeByName(name);
		// The vector that is saved is the transformation node's second child (index 1). A missing
		// node, or one with fewer than two children, is skipped without error.
		if (dti != null && dti.getTreeNodeCount() >= 2)
		{
			((AbstractDataMatrix) dti.getTreeNodeAt(1)).save(p, new File(resultfolder, description + ".csv").getAbsolutePath(), "csv");
		}
	}

	public static DenseMatrix calculateBprim(AbstractModel model) throws NotConvergedException
	{
		DenseMatrix P = getModelData(model, "P");
		DenseMatrix W = getModelData(model, "W");
		DenseMatrix C = getModelData(model, "C");
		DenseMatrix tP = transpose(P);
		DenseMatrix temp = new DenseMatrix(tP.numRows(), W.numColumns());
		tP.mult(W, temp);
		tP = temp;
		DenseMatrix pinv = pseudoInverse(tP);
		DenseMatrix tC = transpose(C);
		temp = new DenseMatrix(pinv.numRows(), tC.numColumns());
		pinv.mult(tC, temp);
		pinv = temp;
		temp = new DenseMatrix(W.numRows(), pinv.numColumns());
		W.mult(pinv, temp);
		temp = transpose(temp);

		return temp;
	}

	public static DenseMatrix transpose(DenseMatrix a)
	{
		DenseMatrix temp = new DenseMatrix(a.numColumns(), a.numRows());
		a.transpose(temp);
		return temp;
	}

	public static DenseMatrix getModelData(AbstractModel model, String name)
	{
		// The named entry must be a ModelMatrix. Its double data is wrapped in an MVmatrix to get
		// the underlying DenseMatrix.
		return getModelData((ModelMatrix) model.get(name));
	}

	public static DenseMatrix getModelData(ModelMatrix mm)
	{
		double[][] data;

		data = mm.getDoubleData();
		return (DenseMatrix) new MVmatrix(data).getInternalMatrixPublic();
	}

	public static DenseMatrix pseudoInverse(DenseMatrix a) throws NotConvergedException
	{
		// Builds the pseudo-inverse as V Σ⁺ Uᵀ from the singular value decomposition.
		SVD svd = SVD.factorize(a.copy());
		DenseMatrix u = svd.getU();
		DenseMatrix vt = svd.getVt();
		double[] singularValues = svd.getS();

		int k = singularValues.length;
		DenseMatrix sigma_inv = new DenseMatrix(k, k);
		double failSaveLimit = 0.000001;

		for (int i = 0; i < k; i++)
		{
			// Singular values at or below 1e-6 keep a zero reciprocal instead of a huge one, which
			// drops near-degenerate directions. For example, 2.0 becomes 0.5 while 1e-9 becomes 0.
			if (singularValues[i] > failSaveLimit)
			{
				sigma_inv.set(i, i, 1.0 / singularValues[i]);
			}
		}

		DenseMatrix v = new DenseMatrix(vt.numColumns(), vt.numRows());
		vt.transpose(v);

		DenseMatrix temp1 = new DenseMatrix(v.numRows(), sigma_inv.numColumns());
		v.mult(sigma_inv, temp1);

		DenseMatrix temp2 = new DenseMatrix(temp1.numRows(), u.numRows());

		temp1.mult(u.transpose(), temp2);

		return temp2;
	}
}
