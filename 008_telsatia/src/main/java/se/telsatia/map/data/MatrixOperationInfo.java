/*
 * Offered as an analysis only under a development license; it builds a one-column matrix from the
 * first two rows of the input matrix, adds it to that matrix's case and returns null.
 */
package se.telsatia.map.data;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class MatrixOperationInfo extends AbstractAnalysisInfo
{

    @Override
	public Object performAnalysis(ProgressManager pm, Object[] params,
            Properties p)
    {
        AbstractDataMatrix m = (AbstractDataMatrix) params[0];
        
        // The name is "Op" followed by the input matrix's toString.
        MVmatrix newMat = new MVmatrix(m.getK(), 1, "Op" + m);
        
        // Sums the first two rows into a single column of the new matrix
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < m.getK(); ++j) {
                // Entry j holds the sum of rows 0 and 1 at column j, e.g. rows (1, 2) and (3, 4)
                // give 4 and 6.
                newMat.setValue(j, 0, m.getValue(0, j) + m.getValue(1, j));
            }
        }

        newMat.setFoldN(m.getFoldN());
        newMat.setNref(m.getKref());
        m.getCase().addData(newMat);
        return null;
    }

    @Override
	public boolean supportParam(Object[] params)
    {
    	return RegisterKeyManager.isTelsatiaDevelopmentLicense();
    }

    @Override
	public String toString()
    {
        return "MatrixOperation";
    }

}
