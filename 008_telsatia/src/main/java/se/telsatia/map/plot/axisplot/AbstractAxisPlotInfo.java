/*
 * Prepares the setup of plots that map data to several axes. createWizard puts an AxisChooseWizard
 * first among the wizard pages, beginWizard feeds it the PlotInit and the axis labels, and
 * createWindow writes the chosen setup into the PlotInit. If the selected data node's parent is a
 * LayerMatrix, createWindow swaps in that whole matrix, or a FoldMatrix folded on the node's layer
 * when doFold is true. The wizard field stays null until createWizard runs, so the methods that
 * use it check for null first, and cleanUpChild releases it.
 */
package se.telsatia.map.plot.axisplot;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;

/**
 * Abstract class for generating plots initialization windows 
 * that use several axes (that are set using {@link AxisChooseWizard})
 */
public abstract class AbstractAxisPlotInfo extends AbstractPlotInfo {
	/**
	 * Wizard for defining axes data in multi-axes draw algorithms
	 */
	private AxisChooseWizard axisChooseWizard;
	
	public abstract int getAxisNumber();
	
	public void beginWizard(DataTreeInterface dataTreeInterface) {
		super.beginWizard(dataTreeInterface);
		// The wizard exists only after createWizard, so a wizard begun before that skips the axis
		// page.
		if (axisChooseWizard!=null) {
			axisChooseWizard.beginWizard((PlotInit)getInit(dataTreeInterface), getAxisNames());
		}
	}

	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		if (init instanceof PlotInit) {
			PlotInit plotInit = (PlotInit)init;
			// The start axis is stored on the init before the wizard saves its template.
			plotInit.setStartAxis(getStartAxis());
			if (axisChooseWizard != null)
				axisChooseWizard.saveTemplate();
			DataTreeInterface dataTreeInterface = plotInit.getDataTreeInterface();
			
			if (dataTreeInterface != null) {
				DataTreeInterface parent = dataTreeInterface.getTreeParent();
				if (parent instanceof LayerMatrix) {
					LayerMatrix layerMatrix = (LayerMatrix)parent;
					// layerNr is the node's position among the layer matrix's children.
					int layerNr = layerMatrix.indexOfTreeNode(dataTreeInterface);
					
					// doFold is false here, so only subclasses that override it get a FoldMatrix.
					if (doFold()) {
						FoldMatrix foldMatrix = new FoldMatrix(layerMatrix);
						foldMatrix.setFold(layerNr);
						plotInit.setDataTreeInterface(foldMatrix);
					}
					else {
						plotInit.setDataTreeInterface(layerMatrix);							
						// All three axes point at the same layer; a node at index 2 gives {2, 2,
						// 2}.
						plotInit.axisPos = new int[]{layerNr, layerNr, layerNr};
					}
				}
			}
		}
		// Returns null in every case; this method only prepares the PlotInit.
		return null;
	}

	public Vector<JComponent> createWizard() {
		Vector<JComponent> vector = super.createWizard();
		axisChooseWizard = new AxisChooseWizard(this, getAxisNumber(), getStartAxis());
		// Inserting at index 0 makes the axis page the first page ahead of those from the
		// superclass.
		vector.add(0, axisChooseWizard);
		return vector;
	}

	public boolean doFold() {
		return false;
	}
	
	protected AbstractInit createInit(DataTreeInterface dataTreeInterface){
		return new PlotInit(dataTreeInterface);
	}
	
	/**
	 * Labels of the axes shown in the axis wizard. Override this to change them.
	 */
	protected String[] getAxisNames() {
		return new String[]{"X Axis:", "Y Axis:", "Z Axis:"};
	}
	
	public int getStartAxis() {
		return 0;
	}
	
	public boolean supportData(DataTreeInterface dataTreeInterface) {
		if (dataTreeInterface instanceof AbstractDataMatrix) {
			AbstractDataMatrix adm = (AbstractDataMatrix)dataTreeInterface;
			// Only matrices with non-zero N and K are accepted, so an empty matrix or any
			// non-matrix data is rejected.
			return adm.getN()!=0 && adm.getK()!=0;
		}
		return false;
	}

	public boolean supportSecondaryIndex() {
		return false;
	}
	
	protected void cleanUpChild() {
		if (axisChooseWizard!=null) {
			axisChooseWizard.cleanUp();
			axisChooseWizard = null;
		}
	}
}
