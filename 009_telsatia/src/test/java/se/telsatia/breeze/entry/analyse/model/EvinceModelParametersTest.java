package se.telsatia.breeze.entry.analyse.model;

import static org.junit.Assert.assertEquals;

import org.jblas.FloatMatrix;
import org.junit.Test;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

/**
 * The regression coefficients that the workflow and model parameter exports write (bprim) are
 * computed with jblas's native code; the transformation vectors they write name their variables.
 */
public class EvinceModelParametersTest extends EvinceTestSetUp {

    @Test
    public void bprimOfAPlsModelHasOneRowPerResponseAndOneColumnPerVariable() {
        FloatMatrix bprim = EvinceModelParameters.calculateBprim(createPlsModel());

        // The demo data has 3 responses and 67 variables. bprim is responses by variables, not the
        // transpose.
        assertEquals(3, bprim.rows);
        assertEquals(67, bprim.columns);
    }

    @Test
    public void meanOfXThatModelParametersExportWritesIsLabelledByItsVariable() {
        AbstractDataMatrix x = (AbstractDataMatrix) createPlsModel().getMatrixByName("Xres");
        // The mean is child 1 of the Center node. Its rows are the X variables, so row 0 must
        // carry the description of X's column 0.
        AbstractDataMatrix mean = (AbstractDataMatrix) x.getNodeByName("Center").getTreeNodeAt(1);

        assertEquals(x.getColumnDescription(0, 0), mean.getRowDescription(0, 0));
    }

    /** A PLS model of the demo powder quantification data. */
    private static AbstractModel createPlsModel() {
        Analyse analyse = new QuantificationModelTest().createAnalyseWithMeasurement(7, 0);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);
        // The workflow's property factors are the model's responses.
        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());
        return quantificationModel.getModel();
    }
}
