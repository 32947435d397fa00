/*
 * Offers the Spectral Angle Mapper as a panel option: createPanel builds a SAMselectionPanel for
 * the plot window passed in, and toString supplies its display name. supportObject decides where
 * it applies. A plot window qualifies only when its first plot matrix is a FoldMatrix or a
 * LayerMatrix, and apart from a FoldMatrix over a DataSetMatrix, which is accepted at once, the
 * object must also be an RgbImagePlot, Contour2D or Contour3D.
 */
package se.telsatia.image.sam;

import javax.swing.JPanel;

import se.telsatia.image.plot.RgbImagePlot;
import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSetMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3D;

public class SamPanelInfo extends AbstractPanelInfo {

    @Override
    public JPanel createPanel(Object obj) {
        return new SAMselectionPanel((AbstractPlotBaseWindow) obj);
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public boolean supportObject(Object aThis) {
        // For a FoldMatrix, one over a DataSetMatrix is accepted at once, one over a non-original
        // matrix is refused, and one with no referenced matrix goes on to the type check. A
        // LayerMatrix must be an original matrix, and any other matrix type is refused.
        if (aThis instanceof AbstractPlotBaseWindow) {
            PlotInit pi = ((AbstractPlotBaseWindow) aThis).getPlotInit();
            if (pi == null || pi.getMatrix(0) == null) {
                return false;
            } else if (pi.getMatrix(0) instanceof FoldMatrix) {
                AbstractDataMatrix m = ((FoldMatrix)pi.getMatrix(0)).getReferencedMatrix();
                if(m instanceof DataSetMatrix) {
                    return true;
                }
                if (m != null && !m.isOrigMatrix()) {
                    return false;
                }
            } else if (pi.getMatrix(0) instanceof LayerMatrix) {
                LayerMatrix m = (LayerMatrix) pi.getMatrix(0);
                if (m == null || !m.isOrigMatrix()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return aThis instanceof RgbImagePlot || aThis instanceof Contour2D || aThis instanceof Contour3D;
    }

    @Override
    public String toString() {
        return "Spectral Angle Mapper";
    }
}
