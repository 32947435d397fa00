/*
 * Builds the selection dialog for a plot as a set of tabs. A model page is added when the plot has
 * a data set and its data tree's string form is "T". A border-pixel page is added for Contour2D
 * plots or plots whose default title is "RGB Image". Panels from externally loaded panel-info
 * classes are added last. The built pages are kept in fields so cleanUpChild can clean them up and
 * release them.
 */
package se.telsatia.map.plot;

import javax.help.CSH;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.selection.AbstractSelectionDialog;
import se.telsatia.map.data.datasettable.BorderSelectionPage;
import se.telsatia.map.data.datasettable.RepresentativeSelectionPage;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;

public class PlotSelectionDialog extends AbstractSelectionDialog {

	private RepresentativeSelectionPage representativeSelectionPage;
	private BorderSelectionPage borderSelectionPage;
	
	public PlotSelectionDialog(AbstractPlot plot) {
		super(plot);
		
		// Any failure while building tabs is reported, and the dialog keeps the tabs already
		// added; the help ID is set in either case.
		try {
			DataSet dataSet = getDataSet(plot);
			DataTreeInterface tree = plot.getPlotInit().getDataTreeInterface();
			if (dataSet != null && tree != null && tree.toString().equals("T"))
				addTab("By Model", representativeSelectionPage = new RepresentativeSelectionPage(plot, dataSet, getModel(plot)));
			if (plot instanceof Contour2D || plot.hasDefaultTitle("RGB Image"))
				addTab("By Border Pixels", borderSelectionPage = new BorderSelectionPage(plot, dataSet));
			addExternTabs(plot);
					
			pack();
			setLocationRelativeTo(null);
		}
		catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
		CSH.setHelpIDString(this, "evincePlotselections");
	}

	@Override
	protected void cleanUpChild() {
		// The parent cleanup runs first; the null checks are needed because either page may never
		// have been created.
		super.cleanUpChild();
		if (representativeSelectionPage != null) {
			representativeSelectionPage.cleanUp();
			representativeSelectionPage = null;
		}
		if (borderSelectionPage != null) {
			borderSelectionPage.cleanUp();
			borderSelectionPage = null;
		}
	}
	
	private void addExternTabs(AbstractPlot plot) {
		for (AbstractInfo o : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.PANEL_INFO.byteValue())) {
			AbstractPanelInfo panelInfo = (AbstractPanelInfo)o;
			// Only panel infos of type 0 that accept this plot add a tab, titled with the info's
			// toString.
			if(panelInfo.getType() == 0 && panelInfo.supportObject(plot)){
				addTab(panelInfo.toString(),panelInfo.createPanel(plot));
			}
		}
	}
}
