/*
 * Offers a stacked spectral line plot of a Manova's "Mean values" matrix, reached either from the
 * Manova node or from a matrix inside that container. createInit picks the matrix and stores a
 * title in the title field, and getScript later writes that field into the plot script. createInit
 * must therefore run before getScript, or the script sets the title "null".
 */
package se.telsatia.statistical.manova;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralStackedInfo;

public class ManovaLinePlotInfo extends SpectralStackedInfo {

    String title = null;

    @Override
    public String getScript() {
        StringBuilder script = new StringBuilder();
        script.append("plot.setTitle(\"").append(title).append("\");");
        script.append("plot.setColor(\"vector\", {\"colorscheme=hsv\"});");
        script.append("plot.setAxisLabel(\"identifier\");");
        script.append("plot.addLegend(\"color\", {\"title=Terms\"});");
        return script.toString();
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        if (dti instanceof AbstractDataMatrix) {
            // A matrix qualifies only when its parent is named exactly "Mean values" and sits
            // directly under a Manova.
            return dti.getTreeParent() != null && dti.getTreeParent().getTreeParent() instanceof Manova && dti.getTreeParent().toString().equals("Mean values");
        }
        return dti instanceof Manova;
    }

    @Override
    public String toString() {
        return "50-50 Manova - Line";
    }

    @Override
    protected AbstractInit createInit(DataTreeInterface dti) {
        try {
            AbstractDataMatrix matrix = null;
            if (dti instanceof Manova) {
                Manova manova = (Manova) dti;
                // From the Manova node, the first matrix in its "Mean values" container is
                // plotted.
                matrix = (AbstractDataMatrix) ((DataContainer) manova.get("Mean values")).getTreeNodeAt(0);
            } else {
                matrix = (AbstractDataMatrix) dti;
            }
            title = "50-50 Manova - Line\n" + matrix.toString();
            return super.createInit(matrix);
        } catch (Exception e) {
            // A failed cast or a missing container is reported, and the caller receives null
            // instead of an init.
            ErrorHandler.logAndReportException(e);
            return null;
        }
    }
}
