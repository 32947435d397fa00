/*
 * Builds a t-SNE embedding of a data set's first matrix and keeps it as a model node in the data
 * tree. The script constructor runs resetModel to build the transformed matrix X, then hangs X,
 * the score matrix and a transformed-data container under the model. The stream constructor
 * restores the same settings and nodes as written by SavePropertyLocal. doUpdateLocal copies X
 * into a plain array, runs the parallel Barnes-Hut t-SNE from the jujutsu library and stores the
 * output as score rows. Many model hooks for predictions, results, tables and reverse transforms
 * return null or do nothing.
 */
package se.telsatia.mda.model.tSNE;

import com.jujutsu.tsne.TSne;
import com.jujutsu.tsne.barneshut.ParallelBHTsne;
import com.jujutsu.utils.MatrixOps;
import com.jujutsu.utils.MatrixUtils;
import com.jujutsu.utils.TSneUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelResults;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.ModelException;
import se.telsatia.mda.model.PCA.PCAModel;

public class TSNEModel extends AbstractModel implements DataTreeExtLibInterface {

	// t-SNE algoritm settings
	private int outputDims = 2; //2 or 3
	/**
	 * Iteration count handed to t-SNE; stays 100 unless the script has a max_iter key.
	 */
	private int max_iter = 100;
	/**
	 * Read from the required script key initial_dims; the wizard always sends 55.
	 */
	private final int initial_dims;
	private final double perplexity;
	/**
	 * True when the wizard's data source is PCA; forwarded to the library config and shown as the
	 * Source row of getInformation.
	 */
	private final boolean usePca;

	private final boolean usePcaFromEvince = false;
	
	private AbstractMVmatrix X = null; //Input data matrix, after transformations applied
	/**
	 * Index array passed to subMatrix together with the current X whenever resetModel rebuilds X.
	 */
	private int[] Xindx;
	private final ModelMatrix result; //t-SNE output scores
	/**
	 * Both constructors attach this listener to the data set through init.
	 */
	private final AbstractMDAModel.MDAModelListener modelListener = new AbstractMDAModel.MDAModelListener(this);

	private DataContainer transformedContainer = new DataContainer("Transformed X and Y", (byte) 6, false);

	/**
	 * resetModel must run first, because it creates the X that the score matrix and the
	 * transformed node are built from. The outputdims and max_iter script keys are optional, with
	 * defaults of 2 and 100. The initial_dims, perplexity and usepca keys are read
	 * unconditionally.
	 */
	public TSNEModel(ProgressManager manager, DataSet dataSet, Properties script) {
		super(dataSet);
		if(!resetModel(manager)) {
			// Thrown when the first matrix has no columns, so no model is created without data.
			throw new ModelException.ModelNoDataException("X and Y matrix dimensions cannot be zero");
		}
		addTreeNode(X);

		init(dataSet);
		
		result = new ModelMatrix(dataSet.getObsDataInfo(), X);
		result.setName("T");
		result.setMatrixInfo("Scores in <b>X</b>");
		addTreeNode(result);

		addTreeNode(transformedContainer);
		transformedContainer.addTreeNode(dataSet.createTransformed((byte) 0, X, X));

        if(ScriptHelper.hasKey(script, "outputdims")) {
            this.outputDims = ScriptHelper.getPropertyInt(script, "outputdims");
        }
		this.initial_dims = ScriptHelper.getPropertyInt(script, "initial_dims");
		this.perplexity = ScriptHelper.getPropertyDouble(script, "perplexity");
        if(ScriptHelper.hasKey(script, "max_iter")) {
            this.max_iter = ScriptHelper.getPropertyInt(script, "max_iter");
        }
		this.usePca = ScriptHelper.getPropertyBool(script, "usepca");

	}


	
	/**
	 * Restores a saved model. The camelCase keys and the node names X, scores and trfC must match
	 * those written by SavePropertyLocal. Unlike the script constructor, this reads every setting
	 * unconditionally.
	 */
	public TSNEModel(RandomInputStream dis, MapProperty script) throws IOException {
		super(dis, script);
        outputDims = script.getPropertyInt("outputDims");
		initial_dims = script.getPropertyInt("initial_dims");
		perplexity = script.getPropertyDouble("perplexity");
		max_iter = script.getPropertyInt("max_iter");
		usePca = script.getPropertyBoolean("usePca");
		
		X = (AbstractMVmatrix) script.resolveNodeFromName(dis,"X");
		result = (ModelMatrix) script.resolveNodeFromName(dis,"scores");
		transformedContainer = (DataContainer) script.resolveNodeFromName(dis,"trfC");
		init(getDataSet());

	}
	
	private void init(DataSet ds) {
		if (ds != null)
			ds.addDataTreeChangeListener(modelListener);
	}
	
	/**
	 * Writes the settings and the three child nodes by name. The stream constructor reads them
	 * back in exactly this form, so any change here needs the same change there.
	 */
	@Override
	public void SavePropertyLocal(RandomOutputStream dos) throws IOException {
        super.SavePropertyLocal(dos);
        dos.writePropertyInt("outputDims", outputDims);
        dos.writePropertyInt("initial_dims", initial_dims);
        dos.writePropertyDouble("perplexity", perplexity);
        dos.writePropertyInt("max_iter", max_iter);
        dos.writePropertyBoolean("usePca", usePca);
        dos.writePropertyNode("X", X);
        dos.writePropertyNode("scores", result);
        dos.writePropertyNode("trfC", transformedContainer);
    }
	
	/**
	 * Excludes non-varying variables and rebuilds X from the data set's first matrix. When that
	 * matrix has no columns, it returns false with a status-bar warning and X is left as it was.
	 */
	protected boolean resetModel(ProgressManager manager) {
		dataSet.excludeNonVarying(manager, false);
		AbstractDataMatrix originalX = dataSet.getMatrix(0);

		if (originalX.getK()<=0) {
			Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,"Cannot recalculate model \"" + this + "\": X matrix dimensions cannot be zero",10);
			return false;
		} else {
			X = originalX.subMatrix(manager, X, Xindx, null, IniManager.getModelDataType());
			X.setName("Xres");
			X.setHtmlName("<html><b>X</b><sub>res</sub></html>");
			X.setMatrixInfo("Residual <b>X</b> matrix");

			if(manager!=null ) {
				manager.setInfoText("Applying transformations");				
			}
			// The transformations are written into X between beginCalculations and
			// endCalculations, so X holds the transformed values that t-SNE will read.
			X.beginCalculations();
			originalX.applyTransformations(X, manager);
			X.endCalculations();
			return true;
		}
	}

	@Override
	public ModelMatrix getScores() {
		return result;
	}

	/**
	 * The library returns an n-by-outputDims array. Each output column becomes one score row of n
	 * values, so 500 observations embedded in 2 dimensions give two rows of 500. The 0.5 and the
	 * two trailing flags are fixed config arguments.
	 */
	@Override
	protected void doUpdateLocal(ProgressManager manager) {
		manager.setInfoText("Calculating "+getModelName());

		TSne tSne = new ParallelBHTsne();

		double[][] results = tSne.tsne(TSneUtils.buildConfig(getInputMatrix(), outputDims, initial_dims, perplexity, max_iter, usePca, 0.5, false, true)); 

		result.resize(X);
		for(int j = 0; j< results[0].length;j++){
			DenseVector d = new DenseVector(results.length);
			for(int i = 0; i< results.length; i++){
				d.set(i, results[i][j]);
			}
			result.addRow(new DenseVector(d));
		}
	}

	private double[][] getInputMatrix() {
		return toDoubleMatrix(X);
	}

	/**
	 * Returns the first child of the data set that is a PCAModel, or null if there is none.
	 */
	@SuppressWarnings("unused")
	private PCAModel getPcaModel(DataSet dataSet) {
		PCAModel pcaModel = null;
		for (int i = 0; i < dataSet.getTreeNodeCount(); i++)
			if (dataSet.getTreeNodeAt(i) instanceof PCAModel) {
				pcaModel = (PCAModel) dataSet.getTreeNodeAt(i);
				break;
			}
		return pcaModel;
	}
	
    /**
     * Copies the N-by-K matrix cell by cell through getValue into a row-major array, giving N rows
     * of K values; an empty matrix gives a zero-length array.
     */
    private double[][] toDoubleMatrix(AbstractDataMatrix abstractDataMatrix) {
        double[][] dataValues = new double[abstractDataMatrix.getN()][abstractDataMatrix.getK()];
        for (int i = 0; i < abstractDataMatrix.getN(); i++) {
            for (int q = 0; q < abstractDataMatrix.getK(); q++) {
                dataValues[i][q] = abstractDataMatrix.getValue(i, q);
            }
        }
        return dataValues;
    }
	
	/**
	 * Applies the transformations stored on X to another matrix, so that matrix gets the same
	 * preprocessing; nothing happens while X is null.
	 */
	@Override
	public void applyTransformationX(AbstractDataMatrix data) {
		if(X!=null)
			X.applyTransformations(data, null, false);
	}

	@Override
	public void applyTransformationY(AbstractDataMatrix data) {
		// No Y to be transformed
	}

	/**
	 * Builds the HTML summary: model name, the case row only when a case exists, the data set or
	 * N/A, and each t-SNE setting, with the source shown as PCA or X-Train according to usePca.
	 */
	@Override
	public String getInformation() {
		StringBuilder ret=new StringBuilder(420);
		ret.append("<HTML><BODY>");
		ret.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		ret.append("<TR><TD>Model:</TD><TD>").append(getModelName()).append("</TD></TR>");
		if (getCase()!=null) {ret.append("<tr><td></td><td>").append(getCase()).append("</td></tr>");}
		ret.append("<TR><TD>DataSet:</TD><TD>").append(dataSet!=null?dataSet:"N/A").append("</TD></TR>");
		ret.append("<TR><TD>Output dims:</TD><TD>").append(NiceDataFormat.toString(outputDims)).append("</TD></TR>");
		ret.append("<TR><TD>Initial dims:</TD><TD>").append(NiceDataFormat.toString(initial_dims)).append("</TD></TR>");
		ret.append("<TR><TD>Perplexity:</TD><TD>").append(NiceDataFormat.toString(perplexity)).append("</TD></TR>");
		ret.append("<TR><TD>Max iterations:</TD><TD>").append(NiceDataFormat.toString(max_iter)).append("</TD></TR>");
		ret.append("<TR><TD>Source:</TD><TD>").append(usePca ? "PCA": "X-Train").append("</TD></TR>");
		
		ret.append("</TABLE></BODY></HTML>");
		return ret.toString();
	}

	@Override
	public String getComponentDescription(int i) {
		return null;
	}

	@Override
	public AbstractPrediction getLocalPredictionNode() {
		return null;
	}

	@Override
	public int[] getYindx() {
		return null;
	}

	@Override
	public AbstractModelResults getResults() {
		return null;
	}

	@Override
	public AbstractTModel createTableModel() {
		return null;
	}
	
	@Override
    public String getModelName() {
        return "t-SNE";
    }

	@Override
	protected void setProtectedLocal(ProgressManager manager, boolean b) {		
	}

	@Override
	public AbstractPrediction createPredictionLocal(ProgressManager manager, DataSet dataSet, Properties properties) {
		return null;
	}

	@Override
	public AbstractDataMatrix getMatrixByName(String s) {
		return null;
	}

	@Override
	public void reverseTransformationsX(DenseMatrix denseMatrix, int[] ints, boolean b) {
		
	}

	@Override
	public void reverseTransformationsY(DenseMatrix denseMatrix, int[] ints, boolean b) {
		
	}
	
	@Override
	public byte getNodeType(){
		return 5;
	}
	
	@Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.MDA;
    }
	
	@Override
	public byte getTreeType() {
		return 20;
	}
	
	/**
	 * Reads a matrix separated by three spaces from a file and prints a preview. It then runs
	 * t-SNE with 2 output dims, 55 initial dims, perplexity 20 and 100 iterations, and the result
	 * is not kept.
	 */
	public static void main(String[] args) {

		double[][] input = MatrixUtils.simpleRead2DMatrix(new File("C:/Data/mnist2500_X.txt"), "   ");
		System.out.println(MatrixOps.doubleArrayToPrintString(input, ", ", 50, 10));

		TSne tSne = new ParallelBHTsne(); //BHTsne is single-threaded version

		tSne.tsne(TSneUtils.buildConfig(input, 2, 55, 20.0, 100));

	}
}
