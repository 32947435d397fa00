/*
 * Opens a set of plot windows suited to an unfolded, unreduced model, and picks the set by model
 * name: PCA, or a name containing PLS, or a name containing SIMCA. For PCA it builds the windows
 * itself from the score matrix "T", the loading matrix "P" and the data set's first matrix, and it
 * prefers a "Loading Line" plot info from the MDA library when one is present. For the other two
 * kinds it looks plots up by name. Like the other collection infos, it adds the non-null windows,
 * then marks them created, and returns null.
 */
package se.telsatia.image.plot.info;

import java.util.LinkedList;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DynamicClass;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.DensityScatter2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralStackedInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;

public class ImageModelPlotInfo extends AbstractPlotInfo {

    private final ImageIcon imageIcon = new ImageIcon(ImageModelPlotInfo.class.getResource("images/imagemodel.gif"));

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        LinkedList<AbstractWindow> windowlist = new LinkedList<>();
        AbstractModel model = (AbstractModel) init.getDataTreeInterface();
        AbstractDataMatrix tmatrix = model.getMatrixByName("T");
        AbstractDataMatrix pmatrix = model.getMatrixByName("P");
        AbstractDataMatrix datamatrix = model.getDataSet().getMatrix(0);
        // PCA must match exactly, while PLS and SIMCA match as substrings, so any name containing
        // "PLS" takes the second branch.
        if (model.getModelName().equals("PCA")) {
            windowlist.add(addPlotToWindow("Model Overview", gui, init));
            DensityScatter2DInfo info = new DensityScatter2DInfo();
            AbstractInit init1 = info.getInit(tmatrix);
            // The caller's interaction flag is copied so each generated window behaves like the
            // requested one.
            init1.interactionFlag = init.interactionFlag;
            windowlist.add(info.createWindow(gui, init1));
            Contour2DInfo info1 = new Contour2DInfo();
            PlotInit p1init2 = (PlotInit) info1.getInit(tmatrix);
            p1init2.dofold = true;
            p1init2.interactionFlag = init.interactionFlag;
            // The score contour is folded back into image shape and drawn with color type 11.
            p1init2.ccolortype = 11;
            windowlist.add(info1.createWindow(gui, p1init2));
            SpectralStackedInfo info2 = null;
            PlotInit p2init = null;
            DynamicClass dc = ExtClassLoader.getLibFromSerial(ExtClassLoader.LicenseLibrary.MDA.getSerial());
            // With no MDA library the lookup yields null, and the default loading plot below is
            // used.
            if (dc != null) {
                AbstractPlotInfo aplotinfo[] = (AbstractPlotInfo[]) dc.getInfo(AbstractInfo.PLOT_INFO);
                if (aplotinfo != null) {
                    for (AbstractPlotInfo abstractplot : aplotinfo) {
                        // Infos are matched by display name, and if several match the last one
                        // wins; the cast requires the match to be a SpectralStackedInfo.
                        if (abstractplot.toString().equals("Loading Line")) {
                            info2 = (SpectralStackedInfo) abstractplot;
                            p2init = (PlotInit) info2.getInit(pmatrix);
                        }
                    }
                }
            }
            // Fallback used when the library is absent or has no matching info; only this path
            // sets the interaction flag and color type 18 with index 3.
            if (info2 == null) {
                info2 = new SpectralStackedInfo();
                p2init = (PlotInit) info2.getInit(pmatrix);
                p2init.interactionFlag = init.interactionFlag;
                p2init.ccolortype = 18;
                p2init.ccolorindex = 3;
            }
            windowlist.add(info2.createWindow(gui, p2init));
            QuickSpectralInfo info3 = new QuickSpectralInfo();
            AbstractInit init2 = info3.getInit(datamatrix);
            init2.interactionFlag = init.interactionFlag;
            AbstractWindow abstractw = info3.createWindow(gui, init2);
            // The quick spectral window bypasses windowlist and is added only if the GUI does not
            // already hold it, so it is left out of the setCreated pass below.
            if (!gui.hasWindow(abstractw, true)) {
                gui.addWindow(abstractw, false);
            }
        } else if (model.getModelName().contains("PLS")) {
            windowlist.add(addPlotToWindow("Model Overview", gui, init));
            windowlist.add(addPlotToWindow("Y Image", gui, init));
            windowlist.add(addPlotToWindow("Weights Line", gui, init));
            windowlist.add(addPlotToWindow("Score 2D Density", gui, init));
        } else if (model.getModelName().contains("SIMCA")) {
            windowlist.add(addPlotToWindow("Model Container Overview", gui, init));
            windowlist.add(addPlotToWindow("Cooman's Plot", gui, init));
            // This alters the caller's init itself, so the dofold setting carries into the Contour
            // 2D Prediction plot created next from the same init.
            PlotInit pinit1 = (PlotInit) init;
            pinit1.dofold = true;
            windowlist.add(addPlotToWindow("Contour 2D Prediction", gui, init));
        }
        // Named lookups that could not create a plot return null, and those entries are skipped.
        for (AbstractWindow abstractw : windowlist) {
            if (abstractw != null) {
                gui.addWindow(abstractw, false, false);
            }
        }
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
        return "Creates a collection of useful plots for the chosen model.";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        if (dti instanceof AbstractModel) {
            AbstractModel model = (AbstractModel) dti;
            // These are the same three name tests as in createWindow, so a supported model always
            // falls into one of its branches.
            return (model.getModelName().equals("PCA")
                    || model.getModelName().contains("PLS")
                    || model.getModelName().contains("SIMCA"))
                    && model.isUnfolded() && !model.isReduced();
        }
        return false;
    }

    @Override
    public String toString() {
        return "Image Model Collection";
    }

    @Override
    protected AbstractInit createInit(DataTreeInterface dti) {
        return new PlotInit(dti);
    }
}
