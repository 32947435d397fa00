/*
 * Configures one spectral plot layer. It fills the settings combo boxes with their paint modes,
 * stores each in settingsBoxMap under its type, and lays their panels out in jbinit. Queries from
 * the plot about axis values and min/max go to boxRange when the plot has a global zone array and
 * to boxAxis otherwise, so InitLayerChild creates exactly one of the two. Object counts multiply
 * zones by the number of primary index entries. cleanUpChild drops the box references after the
 * superclass cleanup has run.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.map.common.ComplexName;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.Lines.LineStyle;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class SpectralLayer extends AbstractAxisLayer {

	/**
	 * Exactly one of boxRange and boxAxis is created, chosen by whether the plot has a global zone
	 * array; the getters test boxRange for null to tell which one applies.
	 */
	private ComboBoxRange boxRange;
	private ComboBoxAxis boxAxis;
	/**
	 * boxSize starts disabled and follows boxShape: it is enabled only while the shape box is on
	 * an item whose type is not 2, the NONESTRING item.
	 */
	private ComboBoxSize boxSize;
	private ComboBoxShape boxShape;
	private ComboBoxLines boxLines;

	/**
	 * Creates a live layer named "Spectral " plus its index, so index 2 gives "Spectral 2"; jbinit
	 * then adds panels for boxes that must already exist.
	 */
	public SpectralLayer(AbstractAxisPlot axisPlot, PlotInit plotInit, LeafList zoneList,
			LeafList rowRangeList, int index) {
		super(plotInit, axisPlot, zoneList, rowRangeList, index);

		layerName = "Spectral " + index;

		jbinit();
	}

	/** Will be used when created from a saved window*/
	public SpectralLayer(RandomInputStream inStream, MapProperty mapProperty) throws IOException {
		super(inStream, mapProperty);

		jbinit();
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList rowRangeList, int index,
			PlotInit plotInit) {
		// A sub layer shares this layer's plot and zone list but gets its own row range list and
		// index.
		AbstractAxisLayer subSpectral = new SpectralLayer(axisPlot, plotInit, zoneList, rowRangeList, index);

		return subSpectral;
	}

	/**
	 * @return a value from the range combobox, if there is one
	 */
	public double getAxisValue(byte axis, int z, int X, int Y) {
		// boxRange exists only on a plot with a global zone array, so other plots fall back to
		// the superclass, which ignores Y.
		if (boxRange != null) {
			return boxRange.getAxisValue(axis, z, X, Y);
		} else {
			return super.getAxisValue(axis, z, X);
		}
	}

	@Override
	public Font getDescriptionFont() {
		return null;
	}

	/**
	 * boxLines is null before InitLayerChild and after cleanUpChild, so this call is only valid
	 * between them.
	 */
	public LineStyle getLineStyle() {
		return boxLines.getDrawLineStyle();
	}

	@Override
	public double[] getMinmax(int col) {
		// When boxRange is null, boxAxis must be set or this throws; InitLayerChild creates
		// exactly one of them.
		if (boxRange != null) {
			// col plays no part here; the range comes from whichever of the two boxes exists.
			return boxRange.getMinmax();
		} else {
			return boxAxis.getMinmax();
		}
	}

	@Override
	public int getNrObjects() {
		// Counts one object per zone and primary variable: 5 zones with a 3-entry index array give
		// 15, and a null index array gives 0.
		if (zoneList != null) {
			int[] indexArray = getPrimaryIndexArray();
			int varCount = (indexArray == null) ? 0 : indexArray.length;
			return (zoneList.size() * varCount);
		} else {
			return 0;
		}
	}

	/**
	 * @return the number of plotted objects (leaves)
	 */
	@Override
	public int getNrVisibleObjects() {
		int nrObjects = 0;

		if (zoneList != null) {
			int[] indexArray = getPrimaryIndexArray();
			int varCount = (indexArray == null) ? 0 : indexArray.length;
			// Only visible zones add the variable count: with 5 zones, 2 of them visible, and 3
			// variables the result is 6, never more than getNrObjects.
			for (ZoneLeaf child : zoneList) {
				if (child.isVisible()) {
					nrObjects += varCount;
				}
			}
		}

		return nrObjects;
	}

	@Override
	public byte getTreeType() {
		return 3;
	}

	public final boolean hasShapes() {
		// Shapes are drawn for any selection except type 2, the NONESTRING item; boxShape must
		// exist.
		return (boxShape.getSelectedType() != 2);
	}

	@Override
	public void includePoints(List<ZoneLeaf> deleteList, AbstractAxisLayer axisLayer) {
		// For each zone array, every tagged index is moved to this layer by walking from
		// getFirstTagged until getNextTagged returns a negative value; checkLayerArray runs once
		// per array after its tags are done. The axisLayer argument is not used.
		for (int y = 0; y < deleteList.size(); y++) {
			// Every element must be a ZoneArray, or the cast throws ClassCastException.
			ZoneArray deleteArray = (ZoneArray) deleteList.get(y);

			int index = deleteArray.getFirstTagged();
			while (index >= 0) {
				deleteArray.setLayer(index, this);
				index = deleteArray.getNextTagged(index);
			}
			deleteArray.checkLayerArray();
		}

		// Calculations are redone afterwards, and the plot is repainted only once the layer is
		// created.
		updateCalculations(null, true);
		if (isCreated) {
			axisPlot.contentPaint((byte) 7);
		}
	}

	@Override
	public final void initLeaf(ZoneLeaf leaf) {
		// Applies the shape box and then the size box to a new leaf; both must exist.
		boxShape.initLeaf(leaf);
		boxSize.initLeaf(leaf);
	}

	public boolean isShowLines() {
		// Lines are never shown for this layer, whatever setShowLines is given.
		return false;
	}
	@Override
	public void setAxisRange() {
		// Setting the axis range only reselects the color box's child; neither boxRange nor
		// boxAxis is touched.
		boxColor.setSelectedChild();
	}
	@Override
	public void setShowLines(boolean showLines) {
		// no action
	}

	@Override
	public String toString() {
		return (layerName);
	}

	/** All content has been freed, clean surrounding values. */
	@Override
	protected void cleanUpChild() {

		// The superclass cleanup runs first, while the boxes are still set, and only then are the
		// references dropped.
		super.cleanUpChild();

		boxRange = null;
		boxAxis = null;
		boxSize = null;
		boxShape = null;
		boxLines = null;

		// boxStatistics is an inherited field, so it is cleared here too; boxColor and boxComment
		// are not cleared in this method.
		boxStatistics = null;

	}

	@Override
	protected void InitLayer() {
	    PlotInit plotInit = getPlotInit();
	    // plotType 1 swaps the roles: observation categories become primary and variable
	    // categories secondary.
	    boolean isTransposed = plotInit.plotType == 1;
	    ComplexName primaryCategory = isTransposed ? OBSCATEGORYSTRING : VARCATEGORYSTRING;
	    ComplexName secondaryCategory = isTransposed ? VARCATEGORYSTRING : OBSCATEGORYSTRING;
	    // The color and comment boxes read from the first matrix of the plot settings.
	    AbstractDataMatrix xMatrix = plotInit.getMatrix(0);

	    // Item types are the paint modes of the settings boxes
	    boxColor = new ComboBoxColor(xMatrix, this);
		boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
		boxColor.addItem(new ComboItem(INDEXSTRING, 4));
		boxColor.addItem(new ComboItem(VECTORSTRING, 18));
		boxColor.addItem(new ComboItem(VALUESTRING, 0));
		boxColor.addItem(new ComboItem(primaryCategory, 7));
		// The secondary-category item is offered only when isSecondaryMatrixTagObsVar holds, and
		// the prediction item only in the transposed layout.
		if (plotInit.isSecondaryMatrixTagObsVar()) {
			boxColor.addItem(new ComboItem(secondaryCategory, 101));
		}
		if (isTransposed) {
			boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		}
		boxColor.addItem(new ComboItem(AMPLITUDESTRING, 11));
		boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
		boxColor.setAltitudeAxis((byte) 1);

		// Each box is stored under its own type, so a second box of the same type would replace
		// the first.
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxComment = new ComboBoxComment(xMatrix, this);
		boxComment.addItem(new ComboItem(NONESTRING, 2));
		boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
		boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxComment.addItem(new ComboItem("%SEPARATOR#", 3));

		settingsBoxMap.put(boxComment.getType(), boxComment);

		// The layer-specific boxes are built after the shared color and comment boxes.
		InitLayerChild();
	}

	@Override
	protected void InitLayerChild() {
		PlotInit plotInit = this.getPlotInit();
		// This choice fixes which of boxRange and boxAxis the rest of the class uses.
		if (axisPlot.hasZoneArrayGlobal()) {
			// Sub layers get a range box too, but jbinit shows its panel only on a top layer.
			boxRange = new ComboBoxRange(this);
			boxRange.addItem(new ComboItem("[MATRIX]", 10));

			settingsBoxMap.put(boxRange.getType(), boxRange);
		} else {
			int axisType = plotInit.axisType;
			boxAxis = new ComboBoxAxis(this, (byte) 1);
			// Axis type 0 offers index, value, average and sum; any other axis type offers only
			// value.
			if (axisType == 0) {
				boxAxis.addItem(new ComboItem(INDEXSTRING, 4));
				boxAxis.addItem(new ComboItem(VALUESTRING, 0));
				boxAxis.addItem(new ComboItem(AVERAGESTRING, 12));
				boxAxis.addItem(new ComboItem(SUMSTRING, 13));
			} else {
				boxAxis.addItem(new ComboItem(VALUESTRING, 0));
			}
			boxAxis.addItem(new ComboItem("%SEPARATOR#", 3));

			settingsBoxMap.put(boxAxis.getType(), boxAxis);
		}


	    // The same category swap as in InitLayer is worked out again for the size and shape items.
	    boolean isTransposed = plotInit.plotType == 1;
	    ComplexName primaryCategory = isTransposed ? OBSCATEGORYSTRING : VARCATEGORYSTRING;
	    ComplexName secondaryCategory = isTransposed ? VARCATEGORYSTRING : OBSCATEGORYSTRING;

		boxSize = new ComboBoxSize(this, (byte) 0);
		boxSize.addItem(new ComboItem(FIXEDSTRING, 1));
		boxSize.addItem(new ComboItem(INDEXSTRING, 4));
		boxSize.addItem(new ComboItem(VALUESTRING, 0));
		boxSize.addItem(new ComboItem(primaryCategory, 7));
		if (plotInit.isSecondaryMatrixTagObsVar()) {
			boxSize.addItem(new ComboItem(secondaryCategory, 101));
		}
		if (isTransposed) {
			boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		}
		boxSize.addItem(new ComboItem("%SEPARATOR#", 3));
		// Sizes start at 1 at least, and the box starts disabled to match the shape box.
		boxSize.setMinValue(1);
		boxSize.setEnabled(false);

		settingsBoxMap.put(boxSize.getType(), boxSize);


		boxShape = new ComboBoxShape(this, (byte) 0);
		boxShape.addItem(new ComboItem(NONESTRING, 2));
		boxShape.addItem(new ComboItem(FIXEDSTRING, 1));
		boxShape.addItem(new ComboItem(primaryCategory, 7));
		if (plotInit.isSecondaryMatrixTagObsVar()) {
			boxShape.addItem(new ComboItem(secondaryCategory, 101));
		}
		if (isTransposed) {
			boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		}
		boxShape.addItem(new ComboItem("%SEPARATOR#", 3));

		settingsBoxMap.put(boxShape.getType(), boxShape);

		// The initial shape selection is made before the listener is added, so it does not change
		// boxSize.
		boxShape.setSelected(2, 0);

		// Size only applies when shapes are drawn
		boxShape.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
			    // A selection change also fires a DESELECTED event for the old item; only the
			    // newly selected item decides.
			    if (evt.getStateChange() != ItemEvent.SELECTED) {
			        return;
			    }
			    ComboItem item = ((ComboItem) evt.getItem());
				boxSize.setEnabled(item.getType() != 2);
			}
		});

		// Lines offer only the index mode.
		boxLines = new ComboBoxLines(this, (byte) 0);

		boxLines.addItem(new ComboItem(INDEXSTRING, 4));

		settingsBoxMap.put(boxLines.getType(), boxLines);


		// Statistics offer only the none mode.
		boxStatistics = new ComboBoxStatistics(this, (byte) 0);
		boxStatistics.addItem(new ComboItem(NONESTRING, 2));

		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);
	}

	/**
	 * Adds the panels in a fixed order: range or axis first, then color, size, shape, lines,
	 * comment and statistics. On a sub layer the axis box is shown disabled and no range panel is
	 * added.
	 */
	private void jbinit() {

		if (boxRange != null) {
			if (!isSubLayer()) {
				// Only a top layer shows a range panel; a sub layer takes its layer's range.
				add(SettingsBoxHelper.createRangePanel(boxRange));
			}
		} else {
			if (isSubLayer()) {
				boxAxis.setEnabled(false);
			}
			add(SettingsBoxHelper.createAxisPanel(null, boxAxis, null));
		}

		JPanel colorPanel = SettingsBoxHelper.createColorPanel(this.boxColor);
		add(colorPanel);
		JPanel sizePanel = SettingsBoxHelper.createSizePanel(this.boxSize);
		add(sizePanel);
		JPanel shapePanel = SettingsBoxHelper.createShapePanel(this.boxShape);
		add(shapePanel);
		JPanel linesPanel = SettingsBoxHelper.createLinesPanel(this.boxLines);
		add(linesPanel);
		JPanel commentPanel = SettingsBoxHelper.createCommentPanel(this.boxComment);
		add(commentPanel);
		JPanel statisticsPanel = SettingsBoxHelper.createStatisticsPanel(this.boxStatistics);
		add(statisticsPanel);
	}
}
