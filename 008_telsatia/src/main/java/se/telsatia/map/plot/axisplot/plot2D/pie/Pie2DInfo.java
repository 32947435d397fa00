package se.telsatia.map.plot.axisplot.plot2D.pie;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/**
* Description of the 2D pie chart plot.
*/
public class Pie2DInfo extends AbstractAxisPlotInfo {

    ImageIcon imageIcon;

// *********************************************************************
// * ModelInfoInterface
// *********************************************************************

	/**
	 * Creates a new instance of Pie2DInfo
	 */
	public Pie2DInfo() {
       // The icon is loaded relative to PlotGeneratorWizard's package, not this class's package.
       imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/pie.gif"));
	}


    /**
    * Instantiates the top level window for this plot.<br>
    * Must be overridden by all true plot windows.
    * @param windowGUI
    * @param init
    * @return the pie chart window
    */
    public AbstractWindow createWindow(AbstractWindow_GUI windowGUI,AbstractInit init) {
        super.createWindow(windowGUI,init);
        // The casts assume the wizard passes a Plot_GUI and a PlotInit.
        Pie2D wind = new Pie2D((Plot_GUI)windowGUI,(PlotInit)init);
        applySettings(wind);
        // assign aspect ratio.//
        wind.getAxisPlot().setKeepAspectRatio(true);
		return wind;
	}
    

    protected String [] getAxisNames() {
        // One axis name, matching getAxisNumber returning 1.
        String [] AXIS_NAMES = {"Range"};
        return AXIS_NAMES;
    }

    /**
    * @return the dimension of the data.
    *   <li>= 0 only on axis<br>
    *       = 1 the X-axis contains the y coordinates<br>
    *       = 2 the X-Y axis contains the y coordinates<br>
    *       = 3 the X-Y-Z axis contains the y coordinates<br>
    *   </li>
    *   Note that this is also the column size of a getMatrix(...)
    *   call using this dimension as parameter.
    */
	public int getAxisNumber() {return 1;}


    /**
    * The image used in the wizard.
    * @return the corresponding icon
    */
    public ImageIcon getWizardImage() { return imageIcon; }


    /**
    * @return the description of this plot shown in the wizard.
    */ 
    public String getWizardInfo() {
        return "Creates a Pie chart from the selected data. This plot is useful for plotting constitutional data.";
    }

    /**
    * Displays this info in list for selection.
    * @return a short description
    */
	public String toString() { return "Pie chart"; }

}
