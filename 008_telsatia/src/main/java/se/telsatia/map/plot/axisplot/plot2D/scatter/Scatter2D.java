package se.telsatia.map.plot.axisplot.plot2D.scatter;

import java.io.IOException;
import java.util.Map;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComponent;

public class Scatter2D extends AbstractPlotBaseWindow {

    /**
     * Constructor for this window.
     * 
     * @param gui
     * @param init
     */
    public Scatter2D(Plot_GUI gui, PlotInit init) {

        // Call super constructor.
        super(gui, init);

        // Any failure while building the plot window is logged and shown in a dialog, so the
        // constructor still returns a window even when the plot could not be set up.
        try {
            FloatWindowScatter win;

            // Create main plot window and add it to this window.
            win = createWindow(init);
            // The window is stored in floatPlotWindow before addWindow so later interactions
            // forwarded through this field reach the same instance that is shown.
            floatPlotWindow = win;
            addWindow(floatPlotWindow, 0, 4);

            // Set title and axis labels.
            win.setTitle(init.title);
            // Axis 1 is labelled before axis 0; both indices must exist in init.axislable or the
            // exception handler takes over.
            win.setLabel((byte) 1, init.axislable[1]);
            win.setLabel((byte) 0, init.axislable[0]);
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    /**
     * Constructor used when opening the window from a file.
     * 
     * @param istream
     * @param property
     * @throws IOException
     */
    public Scatter2D(RandomInputStream istream, MapProperty property) throws IOException {

        // Call super constructor.
        super(istream, property);

        // Activate combo box interactions.
        setUpComboBoxConnection();
    }

    /**
     * Forwards a quick interaction to the plot window unless it originates
     * from this window.
     * 
     * @param interFace
     * @param index
     * @param indey
     * @param xoffs
     * @param yoffs
     */
    @Override
    public void doQuickInteraction(InteractionInterface interFace, int index, int indey, int xoffs, int yoffs) {
        // Interactions sent by this window itself are dropped, which stops a forwarded interaction
        // from coming back here in a loop.
        if (interFace != this) {
            if (floatPlotWindow instanceof InteractionInterface) {
                ((InteractionInterface) floatPlotWindow).doQuickInteraction(interFace, index, indey, xoffs, yoffs);
            }
        }
    }

    @Override
    public byte getTreeType() {
        return 0;

    }

    @SuppressWarnings("unchecked")
    public void setUpComboBoxConnection() {
        // in this case we assume we have two layers
        PlotAxisLayerPanel panel = (PlotAxisLayerPanel) getSettingsPanel();
        // The combo boxes are only linked when exactly two layers exist; any other count leaves
        // them independent.
        if (panel.getLayerCount() == 2) {
            try {
                ScatterLayer layer, sublayer;
                layer = (ScatterLayer) panel.getMainLayer(0);
                sublayer = (ScatterLayer) panel.getMainLayer(1);
                // Linking only makes sense when both layers were built with "ycalc", since only
                // then is the settings box under key 0 a ComboBoxComponent.
                if (layer.getPlotInit().plotSettings.contains("ycalc")
                        && sublayer.getPlotInit().plotSettings.contains("ycalc")) {
                    Map one = layer.getSettingsBoxMap();
                    Map two = sublayer.getSettingsBoxMap();

                    ComboBoxComponent comboone = (ComboBoxComponent) one.get((byte) 0);
                    ComboBoxComponent combotwo = (ComboBoxComponent) two.get((byte) 0);

                    // The two boxes point at each other with opposite flags, so the flag must stay
                    // true for the first and false for the second.
                    comboone.setOtherComponentBox(combotwo, true);
                    combotwo.setOtherComponentBox(comboone, false);

                    // Selecting the last entry applies the linked state to both layers at once.
                    comboone.setSelectedIndex(comboone.getItemCount() - 1);
                }
            }

            catch (Exception e) {
                // just ignore it
            }
        }
    }

    protected FloatWindowScatter createWindow(PlotInit init) {
        // The plot area spans the fractions 0.1 to 0.9 in each direction, leaving a tenth of the
        // window as margin on every side.
        return new FloatWindowScatter(this, init, 0.1, 0.1, 0.9, 0.9);
    }

    @Override
    protected String getDefaultTitle() {
        return "Scatter 2D";
    }

    @Override
    protected String getHelpID() {
        return "evinceScatter2d";
    }

}
