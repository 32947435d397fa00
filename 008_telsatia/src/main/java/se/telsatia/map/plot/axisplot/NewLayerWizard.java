package se.telsatia.map.plot.axisplot;

import java.awt.Dimension;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardBrowserPage;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotInit;

/**
 * New Layer wizard actual contains only one page.
 *
 */
public class NewLayerWizard extends AbstractWizard {

	protected WizardBrowserPage dataSelectPage;
	private final AbstractAxisPlot plot;
	private final PlotInit origInit;

	private boolean createAsVisible = true;

	/**
	 * Layer created when the wizard finished, use getter below to get it.
	 */
	private AbstractAxisLayer createdLayer = null;

	/**
	 * Creates a new object.
	 *
	 * @param plot            the plot
	 * @param origInit        the param
	 * @param createAsVisible whether the new layer is created visible
	 */
	public NewLayerWizard(AbstractAxisPlot plot, PlotInit origInit, boolean createAsVisible) {
		super("New Layer Wizard");
		this.plot = plot;
		this.origInit = origInit;
		this.createAsVisible = createAsVisible;

		Project_GUI rootParent = plot.getPlotGui().getProject_GUI();

		dataSelectPage = new WizardBrowserPage(this, rootParent, origInit.getDataTreeInterface(),
				false);
		dataSelectPage.showPage();
		addPage(dataSelectPage, "Page2");
	}

	@Override
	public int executeWizard() {
		this.setPreferredSize(new Dimension(450, 400));
		wizardWindow = new WizardDialog("New Layer Wizard", this, true, true, false);
		int retVal = wizardWindow.executeWizard();
		return retVal;
	}

	@Override
	public boolean finished() {

		if (this.canFinish()) {
			// Create the layer!
			PlotAxisLayerPanel settingsPanel = plot.getSettingsPanel();
			DataTreeInterface newNode = dataSelectPage.getSelected();

			// The layer is named after the selected node's string form; a null selection gives the
			// name "null".
			String layerName = String.valueOf(newNode);

			// Another data node was chosen: use a copy of the init pointing at it
			boolean changedData = newNode != this.origInit.getDataTreeInterface();
			PlotInit initToUse = origInit;
			if (changedData) {
				// Cloning keeps the original init pointing at its own node for the existing
				// layers.
				initToUse = (PlotInit) origInit.cloneCurrent();
				initToUse.setDataTreeInterface(newNode);
			}

			createdLayer = settingsPanel.addLayer(createAsVisible, initToUse, layerName);
			// Axes are recalculated after the layer is added so the new data is included in the
			// ranges.
			plot.calculateAndRepaintSetAxis(true, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the layer created as a result of pressing the okay-button in this
	 * dialog.
	 *
	 * @return the created layer
	 */
	public AbstractAxisLayer getCreatedLayer() {
		return createdLayer;
	}

	@Override
	public String getDescription() {
		return "New Layer";
	}

	@Override
	public ImageIcon getIcon() {
		return AbstractPlot.plotIcon;
	}

	@Override
	protected String getHelpID() {
		return "evincePlotlayers";
	}

	@Override
	protected void pageChangedLocal(WizardPageClass wpc, int pageIndex) {
	}

}
