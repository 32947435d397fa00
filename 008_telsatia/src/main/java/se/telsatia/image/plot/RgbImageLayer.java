/*
 * Layer of an RGB image plot that sets up the layer's settings combo boxes in place of the contour
 * layer's. InitLayer reads the plot setup, chooses whether observations or variables form the
 * primary category, fills color, comment and statistics boxes, registers each in settingsBoxMap by
 * its type, and finally calls InitLayerChild.
 */
package se.telsatia.image.plot;

import java.io.IOException;

import se.telsatia.map.common.ComplexName;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DLayer;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;

/**
 * Layer of an RGB image plot.
 * 
 */

public class RgbImageLayer extends Contour2DLayer implements DataTreeExtLibInterface {
	
	/**
	 * Constructs a derived object from superclass constructor. Works as constructor superclass, see documentation
	 * {@link Contour2DLayer#Contour2DLayer(AbstractAxisPlot, PlotInit, LeafList, LeafList, int)}
	 * 
	 */
	public RgbImageLayer(AbstractAxisPlot plot, PlotInit plotInit, LeafList xList, LeafList yList, int layer) {
		super(plot, plotInit, xList, yList, layer);
	}
	
	public RgbImageLayer(RandomInputStream inputStream, MapProperty mapProperty) throws IOException {
		super(inputStream, mapProperty);
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 3;
	}
		
	@Override
	protected void InitLayer() {
		PlotInit plotInit = getPlotInit();
		// Plot type 1 or a folded plot swaps the roles of observation and variable categories and
		// adds the prediction category choice.
		boolean hasVisualizationOverlay = (plotInit.plotType == 1 || plotInit.dofold);
		ComplexName primaryCategoryName = hasVisualizationOverlay ? OBSCATEGORYSTRING : VARCATEGORYSTRING;
		ComplexName secondaryCategoryName = hasVisualizationOverlay ? VARCATEGORYSTRING : OBSCATEGORYSTRING;
		// The first matrix supplies data for the color and comment boxes.
		AbstractDataMatrix mainMatrix = plotInit.getMatrix(0);
		boxColor = new ComboBoxColor(mainMatrix, this);
		boxColor.addItem(new ComboItem(AMPLITUDESTRING, 11));
		DataTreeInterface dataTreeInterface = plotInit.getDataTreeInterface();
		Case theCase = (Case) DataTreeManager.getAncestorNull(dataTreeInterface, Case.class);
		AbstractModel amd = (AbstractModel) DataTreeManager.getAncestorNull(dataTreeInterface, AbstractModel.class);
		// When the data has a Case ancestor with calibration type 1 and no model ancestor, the
		// color box is forced to reflectance.
		if ( amd == null && theCase != null && theCase.getCalibrationType() == 1 )
			boxColor.forceReflectance();
		// Unfolded plots offer the primary category, plus the secondary one only when the
		// secondary matrix is tagged by observation or variable; folded plots offer one generic
		// category.
		if ( !plotInit.dofold ) {
			boxColor.addItem(new ComboItem(primaryCategoryName, 7));
			if (plotInit.isSecondaryMatrixTagObsVar())
				boxColor.addItem(new ComboItem(secondaryCategoryName, 101));
		} else 
			boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
		if ( hasVisualizationOverlay )
			boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
		// Axis 2 is set as the altitude axis of the color box.
		boxColor.setAltitudeAxis((byte) 2);
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxComment = new ComboBoxComment(mainMatrix, this);
		boxComment.addItem(new ComboItem(NONESTRING, 2));
		boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
		boxComment.addItem(new ComboItem(CATEGORYSTRING, 101));
		boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxComment.getType(), boxComment);
		
		// Statistics offer only the none choice.
		boxStatistics = new ComboBoxStatistics(this, (byte) 0);
		boxStatistics.addItem(new ComboItem(NONESTRING, 2));
		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);

		// Runs after all boxes are registered in settingsBoxMap.
		InitLayerChild();
	}

}
