/*
 * Plot descriptor for the line-plot wizard. createWizard adds one SettingsSpectralPanel, created
 * lazily and then reused, and beginWizard and createWindow forward to it only once it exists.
 * createWindow builds a Spectral2D whose stacked mode comes from isStacked, then applies the
 * general settings followed by the panel's changes to the inner FloatWindowSpectral.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.properties.SettingsSpectralPanel;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class SpectralInfo extends AbstractAxisPlotInfo{
	private final ImageIcon imageIcon=new ImageIcon(PlotGeneratorWizard.class.getResource("image/spectral2Dplot.gif"));
	protected SettingsSpectralPanel settingsSpectralPanel;
	public SpectralInfo() {
		super();
	}
	public void beginWizard(DataTreeInterface dti) {
		super.beginWizard(dti);
		// The panel exists only after createWizard has run, so beginWizard skips it before then.
		if(settingsSpectralPanel!=null){
			settingsSpectralPanel.beginWizard((PlotInit)getInit(dti));
		}
	}
	public AbstractWindow createWindow(AbstractWindow_GUI parent, AbstractInit initParam) {
		super.createWindow(parent, initParam);
		Spectral2D spectral2D=new Spectral2D((Plot_GUI)parent,(PlotInit)initParam, isStacked());
		applySettings(spectral2D);
		if(settingsSpectralPanel!=null){
			// The cast assumes the window's axis plot is a FloatWindowSpectral, which Spectral2D
			// builds when it succeeds.
			settingsSpectralPanel.applyChanges((FloatWindowSpectral)spectral2D.getAxisPlot());
		}
		return spectral2D;
	}
	public Vector<JComponent> createWizard() {
		Vector<JComponent> panels=super.createWizard();
		if(settingsSpectralPanel==null){
			settingsSpectralPanel=new SettingsSpectralPanel();
		}
		panels.add(settingsSpectralPanel);
		return panels;
	}

	public int getAxisNumber() {
		return 0;
	}

	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Line plot from all vectors of the selected data. A separate line is drawn "
				+ "for each vector. This plot shows the oscillation for the plotted vectors and is "
				+ "especially useful for spectroscopic data.";
	}
	public boolean supportSecondaryIndex() {
		return true;
	}

	public String toString() {
		return "Line";
	}
	protected AbstractInit createInit(DataTreeInterface data) {
		PlotInit init = (PlotInit) super.createInit(data);
		if (data instanceof AbstractDataMatrix) {
			AbstractDataMatrix matData = (AbstractDataMatrix) data;
			// True when the matrix is a MatrixContainer, directly or as the deepest target of a
			// ReferenceMatrix.
			boolean ref = ((matData instanceof MatrixContainer)
					|| (matData instanceof ReferenceMatrix && ((ReferenceMatrix)matData).getDeepestReference() instanceof MatrixContainer));
			// Both low tag bits must be set. For example, tag 7 gives 7&3=3 and sets plotType to
			// 2, while tag 5 gives 1 and keeps the default.
			if (ref == false && (matData.getMatrixTag() & 3) == 3) {
				init.plotType = 2;
			}
		}
		return init;
	}
	protected boolean isStacked(){
		// Returning false makes createWindow build a FloatWindowSpectralSingle. A subclass can
		// return true to get the stacked plot.
		return false;
	}
}
