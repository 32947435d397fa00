/*
 * Opens one contour image window per column of the last matrix in the Ypred container found for
 * the selected item. Each window gets its own folded clone of the init that points at one column.
 * The window is created by the name that getPlotName returns, which subclasses replace. All
 * windows are then added and marked created in two passes, and null is returned because the GUI
 * holds them directly.
 */
package se.telsatia.image.plot.info;

import java.util.LinkedList;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class SingleYPredContourPlotInfo extends AbstractPlotInfo
{
    private static ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/contour2dplot_multiple.gif"));

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init)
    {
        // supportData admits an item only when getYpred returns a non-null, unfolded result for
        // it.
        MatrixContainer container = YPredContourPlotInfo.getYpred(init.getDataTreeInterface());
        LinkedList<AbstractWindow> windowlist = new LinkedList<AbstractWindow>();
        // The container's last matrix is used; with three matrices that is index 2.
        AbstractDataMatrix matrix = container.getMatrixAt(container.getMatrixCount() - 1);
        for (int i = 0; i < matrix.getK(); i++)
        {
            // Each column gets its own clone, so settings for one window do not carry into the
            // next.
            PlotInit pinit1 = (PlotInit) init.cloneCurrent();
            pinit1.dofold = true;
            // axisPos[3] selects column i, so a matrix with K equal to 4 gives four windows for
            // columns 0 through 3.
            pinit1.axisPos[3] = i;
            pinit1.title = "Ypred Contour 2D Image\n" + matrix.getColumnDescription(i, 0);
            // The whole init is pointed at the Ypred matrix rather than at the item the wizard was
            // opened on.
            pinit1.setAllMatrix(matrix);
            windowlist.add(addPlotToWindow(getPlotName(), gui, pinit1));
        }

        for (AbstractWindow abstractw : windowlist)
        {
            if (abstractw != null)
                gui.addWindow(abstractw, false, false);
        }
        for (AbstractWindow abstractw : windowlist)
        {
            if (abstractw != null)
                abstractw.setCreated(gui, false);
        }
        return null;
    }

    @Override
    public ImageIcon getWizardImage()
    {
        return imageIcon;
    }

    @Override
    public String getWizardInfo()
    {
        return "Creates a collection of Contour 2D Images of Ypred for each variable/class.";
    }

    @Override
    public boolean supportData(DataTreeInterface dti)
    {
        AbstractDataMatrix matrix = YPredContourPlotInfo.getYpred(dti);
        return matrix != null && matrix.isUnFolded();
    }

    @Override
    public String toString()
    {
        return "Multiple Ypred Contour 2D Images";
    }

    @Override
    protected AbstractInit createInit(DataTreeInterface dti)
    {
        return new PlotInit(dti);
    }
    
    // To be overridden
    protected String getPlotName()
    {
        // createWindow passes this name to addPlotToWindow for every column window.
        return "Ypred Contour 2D Image";
    }
}
