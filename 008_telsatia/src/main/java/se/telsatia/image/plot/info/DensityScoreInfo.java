/*
 * Offers a density-colored 2D scatter of a model's score matrix: supportData accepts only unfolded
 * models with a child named "T", and createInit redirects the init from the model to that "T"
 * matrix with a score title and plot type 1.
 */
package se.telsatia.image.plot.info;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.DensityScatter2DInfo;

public class DensityScoreInfo extends DensityScatter2DInfo {

    @Override
    public AbstractInit createInit(DataTreeInterface dti) {
        PlotInit plotinit = (PlotInit) super.createInit(dti);
        // The cast relies on supportData having admitted only AbstractModel items.
        AbstractModel model = (AbstractModel) dti;
        plotinit.title = "$model - Score\n$dataset";
        plotinit.plotType = 1;
        // The init that the superclass built for the model node is retargeted to the score matrix,
        // so the plot shows scores.
        plotinit.setDataTreeInterface(model.getMatrixByName("T"));
        return plotinit;
    }

    @Override
    public String getWizardInfo() {
        return "Creates a Score 2D Density plot from two vectors of the selected data."
                + " This plot is colored according to how tightly the objects are grouped.";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        if (dti instanceof AbstractModel) {
            AbstractModel model = (AbstractModel) dti;
            return model.isUnfolded() && model.hasChildWithName("T");
        }
        return false;
    }

    @Override
    public String toString() {
        return "Score 2D Density";
    }
}
