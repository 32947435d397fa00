/*
 * Opens two plots for a data set whose case is multi-layer: a folded Contour2D view and a Spectral
 * view of the data set's first matrix. createWindow creates both through named plot lookups and
 * adds each non-null window to the GUI. It then marks each window created in a second pass and
 * returns null, because the windows are registered with the GUI directly.
 */
package se.telsatia.image.plot.info;

import java.util.LinkedList;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;

public class ImageDataSetPlotInfo extends AbstractPlotInfo {

    /**
     * The resource is resolved relative to ImageModelPlotInfo, which is in this same package.
     */
    private final ImageIcon imageIcon = new ImageIcon(ImageModelPlotInfo.class.getResource("images/imagedataset.gif"));

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        PlotInit paxis = (PlotInit) init;
        // The shared init is retargeted from the data set to its matrix 0 before cloning, so both
        // plots show that matrix.
        init.setDataTreeInterface(((DataSet) init.getDataTreeInterface()).getMatrix(0));
        LinkedList<AbstractWindow> windowlist = new LinkedList<>();
        PlotInit pinit1 = (PlotInit) paxis.cloneCurrent();
        // Only the clone is folded, so the contour view is an image while the original init stays
        // unfolded for the spectral view.
        pinit1.dofold = true;
        windowlist.add(addPlotToWindow("Contour2D", gui, pinit1));
        windowlist.add(addPlotToWindow("Spectral", gui, paxis));
        for (AbstractWindow abstractw : windowlist) {
            if (abstractw != null) {
                gui.addWindow(abstractw, false, false);
            }
        }
        // Runs after every window has been added, so setCreated sees all of them already
        // registered with the GUI.
        for (AbstractWindow abstractw : windowlist) {
            if (abstractw != null) {
                abstractw.setCreated(gui, false);
            }
        }
        return null;
    }

    @Override
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    @Override
    public String getWizardInfo() {
        return "Creates a collection of useful plots for the chosen data set";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        if (dti instanceof DataSet) {
            Case case1 = ((DataSet) dti).getCase();
            // A data set without a case is not supported.
            return case1 != null && case1.isMultiLayer();
        }
        return false;
    }

    @Override
    public String toString() {
        return "Image DataSet Collection";
    }

    @Override
    protected AbstractInit createInit(DataTreeInterface dti) {
        return new PlotInit(dti);
    }
}
