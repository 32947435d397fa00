/*
 * Replaces a matrix's values with PLS X residuals, using as the second block the column means of a
 * boolean-marked group of rows. calculateIntermediateMatrix averages each column over the rows
 * whose flag in ic is true, which gives a k by 1 profile. applyTransformationLocal puts the
 * transposed values and that profile into a fresh Case dataset, centers and unit-variance scales
 * the variables, fits a three-component PLS model and writes its X residuals back into values. The
 * per-value hook passes values through unchanged, so every change comes from this two-step path.
 */
package se.telsatia.mda.model.transform;

import java.util.Properties;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.mda.model.PLS.PLSModel;

public class PropertyTransform extends AbstractDataTransform
{

    public PropertyTransform(AbstractDataInfo ic,boolean isObs) 
    {
        super(ic, isObs);
    }
    
    public PropertyTransform(Transformations transformations,
            AbstractDataTransform original) 
    {
        super(transformations, original);
    }

    @Override
    protected byte changeEffects() {
        return 6;
    }

    @Override
    public AbstractTransform<Boolean> cloneThis(Transformations transformations) {
        return new PropertyTransform(transformations, this);
    }

    @Override
    public String getName() {
        return "Remove Property";
    }

    @Override
    public int getDefaultPriority() {
        return 50;
    }

    @Override
    public String getShortName() {
        return "Remove Property";
    }

    @Override
    public byte getTreeType() {
        return 12;
    }

    @Override
    public boolean isObservation() {
        return !isObs;
    }

    /**
     * A null Properties object is ignored, which leaves earlier extra arguments in place instead
     * of passing null to the superclass.
     */
    @Override
    public void setExtraArgument(Properties properties) {
        if(properties != null)
            super.setExtraArgument(properties);
    }

    /**
     * Identity per value: the actual change is made to the whole matrix in
     * applyTransformationLocal.
     */
    @Override
    public double transformValue(AbstractDataMatrix matrix, int row, int var, int nr, int size, double val) 
    {
        return val;
    }

    @Override
    protected void calculateIntermediateMatrix(ProgressManager progress, AbstractDataMatrix input, boolean onlyTestSet)
        throws Exception
    {
        int k = input.getK();
        int n = input.getN();
        // On a full run, an intermediate matrix with at least k rows is reused; the progress
        // counter still advances by n*k, so totals match a run that does the work.
        if(!onlyTestSet && intermediateMatrix != null && intermediateMatrix.getN() >= k)
        {
            if(progress != null)
                progress.incStep(n*k);
            return;
        }
        createIntermediateMatrix(input, "Mean spectrum of " + input, !isObs);
        input.beginCalculations();
        final InnerColumnBoolean ic = (InnerColumnBoolean) this.ic;

        intermediateMatrix.beginCalculations();
        // Checked once, so isMissing is called per cell only when the input has missing values.
        final boolean hasMissing = input.hasMissing();
        final Matrix iresults = intermediateMatrix.getInternalMatrixPublic();
        // Threader splits the k columns into ranges [col, max), so each task writes only its own
        // rows of iresults.
        new Threader() 
        {
            @Override
            protected void doOp(boolean lower, int col, int max) {
                for (int j = col; j < max; j++) 
                {
                    // Only flagged rows that are present are counted. For example, flagged rows
                    // holding 4 and 6 plus one missing cell sum to 10 over a count of 2, so the
                    // mean is 5.
                    int count = 0;
                    for (int i = 0; i < n; i++) 
                    {
                        if(ic.getValueBool(i))
                        {
                            // TODO: Add weight
                            if(!hasMissing || !input.isMissing(i,j))
                            {
                                double val = input.getValue(i, j);
                                iresults.add(j, 0, val);
                                count++;
                            }
                        }
                    }
                    // A column with no usable row gets 0.0 through setValue with the extra flag
                    // set, rather than a division by zero.
                    if(count == 0)
                        intermediateMatrix.setValue(j, 0, 0.0, true);
                    else
                        iresults.set(j, 0, iresults.get(j, 0)/count);
                }
            }
        }.execute(k);
        intermediateMatrix.endCalculations();
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
    }

    @Override
    protected boolean hasResultMatrix() {
        return false;
    }

    @Override
    protected void setIcDefault() {
        setIcDefault(false);
    }

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix input,
			Matrix values, ProgressManager progress) throws Exception {
		// Values are transposed first, so a 5 by 3 values matrix enters the dataset as 3 by 5.
		MVmatrix t = transpose(values);
		Case case1 = new Case(t.getN(), t.getK()+1);
        DataSet originalDataSet = case1.getOriginalDataSet();
        
        // With no original dataset or an empty matrix, the PLS step is skipped and values keep
        // their contents.
        if (originalDataSet != null && t.getMatrixSize() > 0) {
            originalDataSet.setMatrix(0, t);
            originalDataSet.setMatrix(2, intermediateMatrix);
            originalDataSet.setMatrix(1, new MVmatrix(0, 0));
            originalDataSet.setMatrix(3, new MVmatrix(0, 0));
            
            // Centering runs before unit-variance scaling, so each variable is scaled after its
            // mean is removed.
            originalDataSet.createModification(progress, "var", "center");
            originalDataSet.createModification(progress, "var", "uvscale");

            PLSModel plsModel = new PLSModel(progress, originalDataSet, null, null, false);
            // Fits three components; the residual matrix has the transposed shape, which is why it
            // is transposed again into values.
            plsModel.calcModel(progress, 3);
            
            // write the X residuals back into the values
            ((AbstractMVmatrix) plsModel.get("xres")).getInternalMatrixPublic().transpose(values);
        }
            
        input.endCalculations();
        return results;
	}

	/**
	 * Allocates a columns-by-rows DenseMatrix, lets MTJ write the transpose into it and wraps the
	 * result in an MVmatrix.
	 */
	private MVmatrix transpose(Matrix results) {
		Matrix tmp = new DenseMatrix(results.numColumns(), results.numRows());
		results.transpose(tmp);
		return new MVmatrix(tmp,true);
	}

	@Override
	public AbstractTransform.Type getTransformationType() {
		return AbstractTransform.Type.localUpdate;
	}
}
