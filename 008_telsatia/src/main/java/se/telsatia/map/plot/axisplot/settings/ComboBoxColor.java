/*
 * Colors the zones of one axis-plot layer and describes that coloring in legends and scripts.
 * Calculate walks the layer's root leaves and passes each one to initLeaf. initLeaf either paints
 * a fixed color or asks the lazily built ContinuousColorHelper to turn a value, index, class or
 * density into a position in the color scale held by the ColorAdvanceFrame. The helper captures
 * the scale range and sizes for the current curType when it is built, so Calculate discards it
 * first to pick up changed settings. collectLegendValues reads the same settings to fill a
 * LegendWindow, and getScript turns them into a setColor call.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.ProjectProperties;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.Color.ColorAdvanceFrame;
import se.telsatia.map.plot.axisplot.settings.Color.ColorSettings;
import se.telsatia.map.plot.axisplot.settings.Color.FixedColorChangedInterface;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;
import se.telsatia.map.plot.axisplot.settings.Shape.ContinuesShape;
import se.telsatia.map.plot.axisplot.windows.LegendHelper;
import se.telsatia.map.plot.axisplot.windows.LegendHolderInterface;
import se.telsatia.map.plot.axisplot.windows.LegendInterface;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;

/**
 * Settings box of type 3 for a layer; the inherited curType selects the coloring mode and
 * axisIndex the data column it reads.
 */
public class ComboBoxColor extends AbstractPlotSettingsBox implements LegendInterface, FixedColorChangedInterface {

	/**
	 * Holds the continuous scale and the fixed color shown for the layer; set to null in
	 * cleanUpChild.
	 */
	private ScalePanel layerColor;
	/**
	 * Turns one zone's data into an index into continuesColor; the scale methods compute (value -
	 * min) / (max - min) * number of colors, and the setters clamp the result into 0 to colors -
	 * 1.
	 */
	private class ContinuousColorHelper {
		private final ContinuousColorInterface continuesColor;
		/**
		 * Number of colors in the scale, kept as a double so the scale arithmetic stays in
		 * floating point; also the exclusive upper bound of valid color indexes.
		 */
		private final double minmaxabs;
		private double minmax[];
		/**
		 * Width of the range, max minus min; most scale methods return index 0 when it is zero,
		 * which avoids dividing by zero.
		 */
		private double sizeabs;
		/**
		 * Count of primary or secondary coordinates, used both to bound indexes and to normalize
		 * index-based coloring.
		 */
		private int maxsize;
		private AbstractDensityField density;
		/**
		 * Set only for the class types by getColorHelper; when it stays null every class lookup
		 * yields 0.
		 */
		private AbstractInnerColumn classcolumn = null;
		public ContinuousColorHelper(ContinuousColorInterface continuesColor) {
			this.continuesColor = continuesColor;
			minmaxabs = continuesColor.getNrColors();			
		}
		/**
		 * Colors the children of an array that belong to this box's layer; children owned by other
		 * layers are left to their own boxes.
		 */
		public final void setArrayColor(ZoneArray array) {
			if(array == null)
				return;
			if(layer == null)
				return;
			int size = array.getNoChildren();
			// Type 11 reads values straight from the matrix of the settings box under key 9, using
			// the original reference indexes of the array's secondary index and of each child's
			// primary index, with row and column roles swapped by isRowPrimary.
			if(curType == 11) { //Altitude
				AbstractDataMatrix mat = ((AbstractSettingsBox)layer.getSettingsBoxMap().get((byte)9)).getMatrix();
				int secIndex = array.getSecondaryIndex();
				int nref = isRowPrimary ? mat.getKrefOrig(secIndex) : mat.getNrefOrig(secIndex);
				for(int z = 0; z < size; z++) {
					if(array.getLayer(z) == layer) {
						int primary = array.getPrimaryIndex(z);
						int colorscale = getAltitudeColorScale(array, mat, isRowPrimary ? mat.getNrefOrig(primary) : mat.getKrefOrig(primary) , nref);
						// With 256 colors, a value equal to the maximum gives 256, which is
						// clamped to 255; values below the minimum give negatives, which are
						// clamped to 0.
						if(colorscale >= minmaxabs)
							colorscale = (int)minmaxabs - 1;
						if(colorscale < 0)
							colorscale = 0;
						array.setColor(z, continuesColor.getColor(colorscale));
					}
				}
			}
			else if(curType == 101) {
				int val = getClassColorScale(array);
				Color tmpcolor = continuesColor.getColor(val);
				if(tmpcolor != null)
					array.setColor(tmpcolor.getRGB());
			}
			else {
				for(int z = 0; z < size; z++) {
					if(array.getLayer(z) == layer)
						setLeafColor(array, z);
				}
			}
		}
		public void setClassColumn(AbstractInnerColumn column) {
			this.classcolumn = column;						
		}
		public void setDensity(AbstractDensityField color) {
			this.density = color;			
		}
		/**
		 * Chooses the scale method for child z by curType; any type not listed returns without
		 * touching the color. A class value of 0 marks that some zone had no class, which is saved
		 * with the settings.
		 */
		public void setLeafColor(ZoneArray array, int z) {
			int colorscale = 0;
			switch(curType) {
			case 11:
				colorscale = getAltitudeColorScale(array, z);
				break;
			case 4:
				colorscale = getNumbersColorScale(array, z);
				break;
			case 0:
				colorscale = getContinuousColorScale(array, z);
				break;
			case 100:
				colorscale = getContinuousColorScale(array, z);
				break;
			case 7:
				colorscale = getClassColorScale(array, z);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			case 19:
				colorscale = getClassColorScale(array, z);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			case 18:
				colorscale = getNumbersColorScale(array);
				break;
			case 14:
				colorscale = getMissingColorScale(array, z);
				break;
			case 101:
				// With a folded matrix the class is looked up per child; otherwise the array's
				// secondary index decides for every child.
				if(ComboBoxColor.this.matrix.getFoldN() > 0)
					colorscale = getClassColorScale(array, z);
				else
					colorscale = getClassColorScale(array);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			default:
				return;
			}

			if(colorscale >= minmaxabs)
				colorscale = (int)minmaxabs - 1;
			if(colorscale < 0)
				colorscale = 0;
			array.setColor(z, continuesColor.getColor(colorscale));
		}
		/**
		 * Same type dispatch for a single leaf, which also supports density type 8 and maps type
		 * 18 through the secondary index; a null color from the scale leaves the leaf unchanged.
		 */
		public void setLeafColor(ZoneLeaf leaf) {
			int colorscale = 0;
			switch(curType) {
			case 11:
				colorscale = getAltitudeColorScale(leaf);
				break;
			case 4:
				colorscale = getNumbersColorScale(leaf);
				break;
			case 8:
				colorscale = getDensityColorScale(leaf);
				break;
			case 0:
				colorscale = getContinuousColorScale(leaf);
				break;
			case 100:
				colorscale = getContinuousColorScale(leaf);
				break;
			case 7:
				colorscale = getClassColorScale(leaf);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			case 19:
				colorscale = getClassColorScale(leaf);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			case 18:
				colorscale = getSecondIndexColorScale(leaf);
				break;
			case 14:
				colorscale = getMissingColorScale(leaf);
				break;
			case 101:
				colorscale = getClassColorScale(leaf);
				if(colorscale == 0)
					ComboBoxColor.this.hasClassless = true;
				break;
			default:
				return;
			}

			if(colorscale >= minmaxabs)
				colorscale = (int)minmaxabs - 1;
			if(colorscale < 0)
				colorscale = 0;
			Color tmpcolor = continuesColor.getColor(colorscale);
			if(tmpcolor != null)
				leaf.setColor(tmpcolor.getRGB());
		}
		public void setMaxSize(int size) {
			this.maxsize = size;
		}
		/**
		 * Must run before any scale method, since they all read minmax and sizeabs; the array is
		 * held by reference, and collectLegendValues reads the same one for the density legend.
		 */
		public void setMinMax(double[] minmax) {
			this.minmax = minmax;
			sizeabs = minmax[1] - minmax[0];
		}
		/**
		 * Example: a range of 0 to 100 with 256 colors and a value of 25 gives 25 / 100 * 256 =
		 * 64.
		 */
		private int getAltitudeColorScale(ZoneArray array, AbstractDataMatrix mat, int index, int nref) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;
			double val = isRowPrimary ? mat.getValue(index, nref) : mat.getValue(nref, index);
			// When forced, values below 10 become 10 to the power of minus the value, the same
			// conversion calculateMinMaxMissingFullPlot applies, so values and range stay
			// comparable.
			if(forceReflectance && val < 10)
				val = Math.exp(-val * log10);
			return (int)(((val - minmax[0]) / sizeabs) * minmaxabs);
		}
		private int getAltitudeColorScale(ZoneArray array, int z) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;			
			double val = array.getValue(z, altitudeAxis);
			return (int)(((val - minmax[0]) / sizeabs) * minmaxabs);
		}		
		private int getAltitudeColorScale(ZoneLeaf leaf) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;			
			double val = leaf.getValue(altitudeAxis);
			return (int)(((val - minmax[0]) / sizeabs) * minmaxabs);
		}
		/**
		 * Returns the class number stored in the class column at that row, or 0 when there is no
		 * column or the cell is not an Integer; callers treat 0 as classless.
		 */
		private int getClassColorScale(final int pind) { 
			if(classcolumn != null) {
				Object obj = classcolumn.getValue(pind);
				if(obj instanceof Integer)
					return (Integer)obj;
			}
			return 0;							
		}

		private int getClassColorScale(ZoneArray array) {
			int ind = array.getSecondaryIndex();
			return getClassColorScale(ind); 							
		}
		/**
		 * For folded matrices the row is rebuilt from the array's secondary index, the child
		 * position and the first Kref offset. Example with fold 4, Kref[0] 10, secondary 2 and
		 * child 1: rotated gives 2 * 4 + 1 + 10 = 19, unrotated gives (1 + 10) * 4 + 2 = 46.
		 */
		private int getClassColorScale(ZoneArray array, int z) {						
			if(ComboBoxColor.this.matrix.getFoldN() > 0) {
				int ind;
				if(ComboBoxColor.this.matrix.isRotate())
					ind = array.getSecondaryIndex() * ComboBoxColor.this.matrix.getFoldN() + z + (ComboBoxColor.this.matrix.getKref() != null ? ComboBoxColor.this.matrix.getKref()[0]: 0);
				else {
					ind = (z + (ComboBoxColor.this.matrix.getKref() != null ? ComboBoxColor.this.matrix.getKref()[0]: 0)) * ComboBoxColor.this.matrix.getFoldN() + array.getSecondaryIndex();
					
				}
				return getClassColorScale(ind);
			}
			else {
				int ind = array.getPrimaryIndex(z);
				return getClassColorScale(ind);
			}				
		}
		private int getClassColorScale(ZoneLeaf leaf) {
			int ind = leaf.getPrimaryIndex();
			return getClassColorScale(ind);			
		}
		/**
		 * Type 0 reads the primary coordinate of the child and type 100 the secondary coordinate
		 * of the array; an index out of range or marked missing falls back to the minimum, which
		 * yields color 0.
		 */
		private int getContinuousColorScale(ZoneArray array, int z) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;
			int ind;
			double val = 0;
			switch(curType) {
			case 0:								
				ind = array.getPrimaryIndex(z);
				val = (ind < 0 || ind >= maxsize || isMissingPrimary(ind)) ? minmax[0] : getCoordPrimary(ind);
				break;
			case 100:
				ind = array.getSecondaryIndex();
				val = (ind < 0 || ind >= maxsize || isMissingSecondary(ind)) ? minmax[0] : getCoordSecondary(ind);
				break;
			}
			return (int)(((val - minmax[0]) / sizeabs) * minmaxabs);
		}
		/**
		 * Unlike the array version, leaf indexes are first mapped to original indexes before the
		 * range check.
		 */
		private int getContinuousColorScale(ZoneLeaf leaf) {		
			if(Double.compare(sizeabs, 0) == 0)
				return 0;
			int ind;
			double val = 0;
			switch(curType) {
			case 0:
				ind = getOrigIndexPrimary(leaf.getPrimaryIndex());
				val = (ind < 0 || ind >= maxsize || isMissingPrimary(ind)) ? minmax[0] : getCoordPrimary(ind);
				break;
			case 100:
				ind = getOrigIndexSecondary(leaf.getSecondaryIndex());
				val = (ind < 0 || ind >= maxsize || isMissingSecondary(ind)) ? minmax[0] : getCoordSecondary(ind);
				break;
			}
			return (int)(((val - minmax[0]) / sizeabs) * minmaxabs);			
		}
		/**
		 * Density is scaled against the range set by getColorHelper, which with automatic scaling
		 * runs from 0 to the layer's maximum density.
		 */
		private int getDensityColorScale(ZoneLeaf leaf) {
			if(density != null) {
				double d = density.getDensityAt(leaf);
				return (int)(((d - minmax[0]) / sizeabs) * minmaxabs);
			}
			return 0;			
		}
		/**
		 * Uses two colors only: the last color for missing values and the first for present ones.
		 */
		private int getMissingColorScale(ZoneArray array, int z) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;			
			return array.isMissing(z) ? (int)(minmaxabs - 1) : 0;
		}
		private int getMissingColorScale(ZoneLeaf leaf) {
			if(Double.compare(sizeabs, 0) == 0)
				return 0;			
			return leaf.isMissing() ? (int)(minmaxabs - 1) : 0;
		}
		/**
		 * Scales by position among all coordinates rather than by value. Example: original index 5
		 * of 20 with 256 colors gives 5 / 20 * 256 = 64.
		 */
		private int getNumbersColorScale(ZoneArray array, int z) {			
			int ind = array.getPrimaryIndex(z);
			return (int)((double)getOrigIndexPrimary(ind) / maxsize * minmaxabs);			
		}
		private int getNumbersColorScale(ZoneLeaf leaf) {
			int ind = leaf.getPrimaryIndex();
			return (int)((double)getOrigIndexPrimary(ind) / maxsize * minmaxabs);
		}
		private int getSecondIndexColorScale(ZoneLeaf leaf) {
			int ind = leaf.getSecondaryIndex();
			return (int)((double)getOrigIndexSecondary(ind) / maxsize * minmaxabs);
		}				
	};
	/**
	 * Axis passed to getValue for type 11 coloring and for the full-plot range; changed through
	 * setAltitudeAxis.
	 */
	private byte altitudeAxis = 1;
	/**
	 * Built lazily by getColorHelper and dropped by Calculate and cleanUpChild, so the next use
	 * rebuilds it for the current type and scale.
	 */
	private ContinuousColorHelper colorHelper = null;
	/**
	 * Set during coloring when any zone gets class 0; reset at the start of Calculate and
	 * persisted as hCl.
	 */
	private boolean hasClassless = false;
	/**
	 * Natural log of 10, so exp(-v * log10) equals 10 to the power -v.
	 */
	private final double log10 = Math.log(10);
	private boolean forceReflectance = false;
	/**
	 * The scale panel starts without a color scale; setCreated and setFromInit supply one.
	 */
	public ComboBoxColor(AbstractDataMatrix matrix, AbstractAxisLayer layer) {
		super(matrix, layer);		
		layerColor = new ScalePanel(null, ComboBoxColor.this);
	}

	@Override
	public void Calculate() {
		// Skips all work while docalculate is raised, as during setCreated; otherwise every root
		// leaf is recolored between beginCalculations and endCalculations.
		if(docalculate > 0)
			return;
		hasClassless = false;
		colorHelper = null; //Always initialize
		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv == null)
			return;
		matrix.beginCalculations();
		// Type 0 first synchronizes the advanced frame's combo box with the current axis, before
		// its scale is read.
		if(curType == 0)
			adv.SyncronizeComboBox(matrix, curType, axisIndex);

		ContinuousColorInterface continuesColor = adv.getContinuesColor();
		layerColor.setContinuesColor(continuesColor);
		getAxisPlot().updateLayerPanel();

		// Type 26 on a ModelMatrix takes red, green and blue from the three rows of the component
		// vectors, matched to the root leaves by position; other matrices leave the colors as they
		// are.
		if(curType == 26) {
			AbstractDataMatrix x = getMatrix();
			if(x instanceof ModelMatrix) {
				int[][] layerVectors = x.createComponentVector();
				int counter = 0;
				List<ZoneLeaf> zl = layer.getRootList();
				for(int y = 0; y <  zl.size(); y++) {
					ZoneLeaf tmpleaf = zl.get(y);
					int red = layerVectors[0][counter];
					int green = layerVectors[1][counter];
					int blue = layerVectors[2][counter];				
					tmpleaf.setColor(new Color(red, green, blue));
					counter++;
				}
			}
		}
		else {
			List<ZoneLeaf> zl = layer.getRootList();
			for(int z = 0; z < zl.size(); z++) {
				initLeaf(zl.get(z));
			}
		}
		
		matrix.endCalculations();
	}
	/**
	 * 
	 * @return MinMax double array with minmax[0] as min and minmax[1] as max. 
	 * Unless all values are missing both minmax[0] and minmax[1] will be set, otherwise, minmax[1] will be -1
	 */
	public double[] calculateMinMaxMissingFullPlot() {
		// A layer without a root list falls back to the inherited range calculation.
		List<ZoneLeaf> zl = layer.getRootList();
		if(zl == null)
			return super.calculateMinmax(true);
		// Starting at {1, -1} marks the empty case: if no value is found, max stays below min. The
		// first value found seeds both ends as it is; later infinite or NaN values are skipped.
		double newminmax[] = new double[]{1, -1};
		boolean calcFirst = true;
		for(int z = 0; z < zl.size(); z++) {
			ZoneLeaf leaf = zl.get(z);
			// Arrays contribute each non-missing child on altitudeAxis, with the same reflectance
			// conversion used for coloring; plain leaves contribute their axis 1 value without a
			// missing check.
			if(leaf instanceof ZoneArray) {
				ZoneArray array = (ZoneArray)leaf;
				int size = array.getNoChildren();
				for(int y = 0; y < size; y++) {
					if(!array.isMissing(y)) {
						double value = array.getValue(y, altitudeAxis);
						if(forceReflectance && value < 10)
							value = Math.exp(-value * log10);
						if(calcFirst) {
							newminmax[0] = value;
							newminmax[1] = value;
							calcFirst = false;
						}
						else if(!Double.isInfinite(value) && !Double.isNaN(value)) {
							if(newminmax[0] > value)
								newminmax[0] = value;
							if(newminmax[1] < value)
								newminmax[1] = value;
						}			
					}					
				}				
			}
			else {				
				double value = leaf.getValue((byte)1);
				if(calcFirst) {
					newminmax[0] = value;
					newminmax[1] = value;
					calcFirst = false;
				}
				else if(!Double.isInfinite(value) && !Double.isNaN(value)) {
					if(newminmax[0] > value)
						newminmax[0] = value;
					if(newminmax[1] < value)
						newminmax[1] = value;
				}
			}
		}
		// Stored in the inherited minmaxAxis field as well as returned.
		minmaxAxis = newminmax;
		return newminmax;
	}
	@Override
	public void collectLegendValues(LegendWindow legendwindow) {
		// Fills the legend according to curType and to the shape box under key 5. A scale range
		// set in the advanced frame replaces the calculated one.
		if(isCleaned())
			return;
		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv == null)
			return;
		ContinuousColorInterface continuesColor = adv.getContinuesColor();
		double minmax[] = getMinmax();
		byte priority = legendwindow.getPriority();
		
		//If Scale is set then adjust values
		if(adv.getContinuesMinMax() != null)
			minmax = adv.getContinuesMinMax();

		legendwindow.setTitle(getLegendType());
		int shapedrawn = 2;			
		int shapeAxisIndex = 0;
		ComboBoxShape shapebox = (ComboBoxShape)layer.getComboBox((byte)5);
		if(shapebox != null) {
			shapedrawn = shapebox.getCurType();
			shapeAxisIndex = shapebox.getAxisIndex();
		}

		// At legend priority 1 the continuous types 0 and 100 are listed as classes, as type 7,
		// instead of a gradient.
		int type = curType;
		if((type == 0 || type == 100) && priority == 1)
			type = 7;
		legendwindow.setClassColumn(null);
		// A fixed color (type 1) with shape type 1, 2 or 21, where 2 is also the default when
		// there is no shape box, or priority 2 lists layers: the sub-layers when the plot has a
		// single main layer with tree nodes, otherwise every main layer, each shown in color 0 of
		// its own color box.
		if((type == 1 && (shapedrawn == 1 || shapedrawn == 2 || shapedrawn == 21)) || legendwindow.getPriority() == 2) {
			PlotAxisLayerPanel plotlayerpanel = getAxisPlot().getSettingsPanel();
			if(plotlayerpanel.getMainLayerCount() == 1 && layer.getTreeNodeCount() > 0) {
				for(int z = 0; z <  layer.getTreeNodeCount(); z++) {
					if(layer.getTreeNodeAt(z) instanceof AbstractAxisLayer sublayer) {
						byte shape = getFixedShapeFromLayer(sublayer);
						ComboBoxColor colorsettings = (ComboBoxColor)sublayer.getSettingsBoxMap().get((byte)3);
											
						legendwindow.addItem(new ZoneLeaf(colorsettings.getContinuesColor().getColor(0), shape, 0, 0, null), sublayer.toString());
					}
				}
				legendwindow.setTitle("Sub-layers");
			}
			else {				
				for(int z = 0; z <  plotlayerpanel.getMainLayerCount(); z++) {
					final AbstractAxisLayer sublayer = plotlayerpanel.getMainLayer(z);
					byte shape = getFixedShapeFromLayer(sublayer);
					ComboBoxColor colorsettings = (ComboBoxColor)sublayer.getSettingsBoxMap().get((byte)3);

					legendwindow.addItem(new ZoneLeaf(colorsettings.getContinuesColor().getColor(0), shape, 0, 0, null), sublayer.toString());					
				}	
				legendwindow.setTitle("Layers");
			}	
		}
		else if(type == 4) {			
			// Fewer than 10 primary coordinates are listed with one entry per zone; more are shown
			// as a gradient from the first to the last reference index, both shifted to count from
			// 1.
			int sizep = getCoordSizePrimary();
			if(sizep < 10) {
				legendwindow.setTitle("Index");
				List<ZoneLeaf> zl = layer.getZoneList();
				for(ZoneLeaf leaf: zl) {
					int ind = leaf.getPrimaryIndex();
					String descr = getDescriptionSecondary(ind);
					legendwindow.addItem(new ZoneLeaf(leaf.getColor(), (byte)0, 0, ind, null), descr);				
				}
			}
			else {
				legendwindow.setDescr("Index");
				minmax[0] = getReferenceIndexPrimary(0) + 1;
				minmax[1] = getReferenceIndexPrimary(sizep - 1) + 1;	
				legendwindow.setContinuesColor(continuesColor, minmax[0], minmax[1]);	
			}
		}
		else if(type == 18) {			
			// Same split for type 18 on secondary coordinates; the gradient then runs from 1 to
			// the secondary count.
			int sizes = getCoordSizeSecondary();
			if(sizes < 10) {
				legendwindow.setTitle("Vector");
				List<ZoneLeaf> zl = layer.getZoneList();
				for(ZoneLeaf leaf: zl) {
					int ind = leaf.getSecondaryIndex();
					String label = getDescriptionPrimary(ind);
					legendwindow.addItem(new ZoneLeaf(leaf.getColor(), (byte)0, 0, ind, null), label);				
				}	
			}
			else {
				legendwindow.setDescr("Vector");
				minmax[0] = 1;
				minmax[1] = sizes;	
				legendwindow.setContinuesColor(continuesColor, minmax[0], minmax[1]);
			}
		}
		else if(type == 0 || type == 100) {
			legendwindow.setDescr("Value");
			if(type == 0) 
				legendwindow.setTitle(getDescriptionPrimary(axisIndex));
			else
				legendwindow.setTitle(getDescriptionSecondary(axisIndex));
			legendwindow.setContinuesColor(continuesColor, minmax[0], minmax[1]);
		}
		else if(type == 11) {
			legendwindow.setDescr("Amplitude");
			legendwindow.setContinuesColor(continuesColor, minmax[0], minmax[1]);
		}
		else if(type == 14) {
			legendwindow.setDescr("Missing Values");
			legendwindow.setContinuesColor(continuesColor, minmax[0], minmax[1]);
		}
		else if(type == 8) {
			// The density legend uses the range held by the helper, so it shows no gradient until
			// a Calculate has built one.
			legendwindow.setDescr("Density");
			if(colorHelper != null && colorHelper.minmax != null)
				legendwindow.setContinuesColor(continuesColor, colorHelper.minmax[0], colorHelper.minmax[1]);
		}
		else if(type == 7 || type == 101 || type == 19 || shapedrawn == 7 || shapedrawn == 101 || shapedrawn == 19) {
			// This box's class column is used when its own type is a class type and either the
			// priority is 0 or shapes are not drawn by class; otherwise the shape box's column and
			// shape type are used.
			boolean isClass = (shapedrawn == 7 || shapedrawn == 101 || shapedrawn == 19);
			InnerColumnClass column;
			int typeUsed = type;
			if((type == 7 || type == 101 || type == 19) && (legendwindow.getPriority() == 0 || !isClass)) {
				column = getClassColumn();
			} else { 
				column = shapebox.getClassColumn();
				typeUsed = shapedrawn;
			}
			boolean isShapeAxis = (axisIndex == shapeAxisIndex);
			if(column == null)
				return;
			HashMap<String, Integer> classes = LegendHelper.getIncludedClasses(column, getIncExcColumn(), getLayer(), typeUsed);
			legendwindow.setTitle(column.toString());

			String classesString[] = LegendHelper.toStringArray(classes);

			// When NiceDataFormat.toNumber gives a number for both labels they compare by value,
			// for example 2 before 10 where text order would put 10 first; other pairs compare as
			// text ignoring case. Without sorting the column's own class order is used.
			if(legendwindow.isSort()) {
				Comparator<String> cmp = (first, second) -> {
					double va = NiceDataFormat.toNumber(first);
					double vb = NiceDataFormat.toNumber(second);
					if(!Double.isNaN(va) && !Double.isNaN(vb))
						return Double.compare(va, vb);
					else
						return first.compareToIgnoreCase(second);
				};
				Arrays.sort(classesString, cmp);
			}
			else
				column.getObject().sortStringListToClassOrder(classesString);
			
			ContinuesShape continesshape = null;
			// Class shapes are taken from the shape box only when both boxes select the same item,
			// the color item has type 1, or the priority is 1.
			if(shapedrawn == 7 || shapedrawn == 101 || shapedrawn == 19) {
				ComboItem shapeitem = shapebox.getSelectedComboItem();
				ComboItem coloritem = getSelectedComboItem();
				if(coloritem != null && (coloritem.equals(shapeitem) || coloritem.getType() == 1 || legendwindow.getPriority() == 1)) {
					continesshape = shapebox.getShapeAdvanceSettings().getContinuesShape();
				}
			}
			legendwindow.setClassColumn(column);
			for(int z = 0; z < classesString.length; z++) {
				Integer value = classes.get(classesString[z]);
				byte shape = 0;
				if(shapedrawn == 1) {
					shape = getFixedShapeFromLayer(layer);
				}
				else if(continesshape != null)
					shape = continesshape.getShape(value);
				// When class shapes are in use and this box is on a different axis from the shape
				// box, entries are drawn orange and only the shape tells the classes apart.
				Color c = Color.orange;
				if(continesshape == null || isShapeAxis)
					c = continuesColor.getColor(value);				
				legendwindow.addItem(new ZoneLeaf(c, shape, value, value, null), classesString[z]);
			}			
		}		
	}	
	/**
	 * Only type 19 supplies text, the class description for the value cut to an int; every other
	 * type returns null.
	 */
	public String formatTooltipOrNull(double value) {
		String res = null;
		if(curType == 19) {
			InnerColumnClass clcolumn = getClassColumn();
			res = clcolumn.getHoldObject().getTypeDescriptionNull((int)value);
		}
		return res;
	}
	@Override
	public void copySettingsFrom(AbstractPlotSettingsBox from) {
		// Clones the other box's color scale; then, if the other box built its advanced settings,
		// carries over its fixed color. When this box lacks the other's type, the fixed color
		// comes from the other box if it offers type 1, and is red otherwise.
		super.copySettingsFrom(from);
		ComboBoxColor other = (ComboBoxColor)from;
		setContinuesColor(other.getContinuesColor().cloneColors());

		if(!from.isAdvanceSettingsCreated())
			return;

		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv == null)
			return;

		if(other.getSelectedType() == 1)
			adv.changeFixedColor(other.getFixedColor());

		if(!hasMainType(other.getSelectedType())) {
			if(other.hasMainType(1))
				adv.changeFixedColor(other.getFixedColor());
			else
				adv.changeFixedColor(Color.red);
		}
		SyncronizeComboBox();
		adv.copySettings(from.getAdvanceSettings());
	}
	@Override
	public void FixedColorChanged(Color c) {
		// Ignored while the advanced settings window is showing; otherwise notifies the layer and
		// reselects the current type and axis.
		if(isAdvanceSettingsShowing())
			return;
		layer.SettingsBoxChangeEvent(this, true);
		SyncronizeComboBox();
		setSelected(curType, axisIndex);
	}
	public void forceReflectance() {
		forceReflectance = true;
	}
	public ContinuousColorInterface getContinuesColor() {
		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv == null)
			return null;
		return adv.getContinuesColor();
	}
	/**
	 * Goes through getColorHelper, so it builds the helper when none exists, and returns the index
	 * without clamping.
	 */
	public int getDensityColorScale(ZoneLeaf leaf) {		
		return getColorHelper().getDensityColorScale(leaf);
	}
	public Color getFixedColor() {
		return layerColor.getFixedColor();
	}
	@Override
	public LegendHolderInterface getLegendHolder() {
		return layer;
	}
	@Override
	public String getLegendType() {
		return "Color";
	}

	public Properties getProperties() {
		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv == null)
			return null;
		return adv.getProperties();
	}
	public ScalePanel getScalePanel() {
		return layerColor;
	}
	@Override
	public String getScript(boolean updateperplot) {
		// Produces setColor("type", "#RRGGBB"); for a fixed color, defaulting to red; for example
		// RGB 255, 128, 0 gives #FF8000. Other types get the 1-based axis number followed by the
		// advanced settings as generated text.
		StringBuilder builder = new StringBuilder();		
		builder.append("setColor(\"");
		builder.append(getTypeName());
		builder.append("\", ");
		if(curType == 1) {
			Color c = getFixedColor();
			if(c == null)
				c = Color.red;
			builder.append("\"");
			builder.append(String.format("#%02X%02X%02X",
					c.getRed(),
					c.getGreen(),
					c.getBlue()));
			builder.append("\"");
		}
		else {
			builder.append(axisIndex + 1);
			builder.append(ScriptHelper.generateString(getProperties()));
		}
		builder.append(");");
		return builder.toString();
	}
	@Override
	public AbstractSettings getSettings() {
		return new ColorSettings();
	}
	@Override
	public byte getType() {
		return 3;
	}
	@Override
	public boolean hasMultiUpdate() {
		return false;
	}
	@Override
	public final void initLeaf(ZoneLeaf leaf) {
		// Does nothing until the box is created. Type 1 paints the fixed color; an array shared by
		// several layers gets each child's own layer fixed color.
		if(!isCreated() || leaf == null)
			return;
		if(curType == 1) {
			Color selcolor = getFixedColor();
			if(leaf.getType() != 0 && ((ZoneArray)leaf).belongsToMultipleLayers()) {
				ZoneArray array = (ZoneArray)leaf;
				for(int y = 0; y < array.getNoChildren(); y++)
					array.setColor(y, array.getLayer(y).getFixedColor());
			}
			else if(leaf.getLayer() == layer)
				leaf.setColor(selcolor);
			return;
		}
		
		ContinuousColorHelper colorhelper = getColorHelper();
		if(colorhelper == null)
			return;
		
		// For these types a leaf whose type is not 0 is handled as an array and colored per child;
		// other types, and leaves of type 0, are colored as one leaf, and only when they belong to
		// this layer.
		if((curType == 11 || curType == 0 || curType == 7 || curType == 19 || curType == 101 || curType == 14 || curType == 4) &&
				leaf.getType() != 0) {
			colorhelper.setArrayColor((ZoneArray)leaf);
		}
		else if(leaf.getLayer() == layer)
			colorhelper.setLeafColor(leaf);
	}
	@Override
	public void LoadProperty(RandomInputStream data, MapProperty property) throws IOException {
		super.LoadProperty(data, property);
		hasClassless = property.getPropertyBoolean("hCl");				
	}
	@Override
	public void SaveProperty(RandomOutputStream data) throws IOException {
		super.SaveProperty(data);
		// hCl is written only when true.
		if(hasClassless)
			data.writePropertyBoolean("hCl", hasClassless);			
	}
	public void setAltitudeAxis(byte axis) {
		this.altitudeAxis = axis;
	}
	public void setContinuesColor(ContinuousColorInterface continuesColor) {
		layerColor.setContinuesColor(continuesColor);
	}
	@Override
	public void setCreated(AbstractWindow_GUI win, boolean calledFromCopy) {
		// Raises docalculate so that any Calculate reached from setFromInit or the parent's
		// setCreated does nothing, then lowers it and runs Calculate once. Copies only fill in a
		// missing color scale and do no calculation.
		if(isCreated() || win == null)
			return;
		if(!calledFromCopy)
			docalculate++;
		
		if(layer != null && layer.isSubLayer() && !calledFromCopy)
			setFromInit();
		
		super.setCreated(win, calledFromCopy);
		
		if(calledFromCopy) {
			if(layerColor.getContinuesColor() == null)
				layerColor.setContinuesColor(getContinuesColor());
		}
		else {
			setFromInit();
			docalculate--;
			Calculate();
		}
	}
	public void setFixedColor(Color homeColor) {
		layerColor.setFixedColor(homeColor);
		SyncronizeComboBox();
	}
	public void setFromInit() {
		PlotInit init = getPlotInit();
		// Applies the initial color type from PlotInit when it is set and offered by this box:
		// image matrices get a 0 to 255 scale except for type 8, and a chosen scale index is
		// applied, with failures reported rather than thrown. Otherwise an already created box
		// just reloads the frame's scale into the panel.
		if(init.ccolortype >= 0 && hasMainType(init.ccolortype)) {
			ColorAdvanceFrame adv = getColorAdvanceSettings();
			final AbstractDataMatrix matrix = getMatrix();
			if(matrix.isImage() && init.ccolortype != 8 && adv != null)
				adv.setScale(init.ccolortype, false, 0, 255);
			if(init.ccolorindex >= 0 && adv != null) {
				try {
					adv.setContinuousColor(init.ccolortype, init.ccolorindex);
				}catch(Exception e) {
					ErrorHandler.logAndReportException(e);
				}
			}
			setSelected(init.ccolortype, 0, false);
		}
		else if(isCreated()) {
			ColorAdvanceFrame adv = getColorAdvanceSettings();
			if(adv != null)
				layerColor.setContinuesColor(adv.getContinuesColor());
		}
	}
	@Override
	public void setOption(Object[] properties_names, Properties prop) {
		AbstractAxisPlot axisplot = getAxisPlot();
		// Wrapped in beginUpdate and endUpdate so the plot treats all the changes as one update; a
		// forcereflectance key sets the conversion used by later range and color calculations.
		axisplot.beginUpdate();
		super.setOption(properties_names, prop);
		if(prop != null) {
			SyncronizeComboBox();
			ColorAdvanceFrame adv = getColorAdvanceSettings();
			if(adv != null)				
				adv.setProperties(prop);
			if(ScriptHelper.hasKey(prop, "forcereflectance"))
					forceReflectance = ScriptHelper.getPropertyBool(prop, "forcereflectance");
		}
		axisplot.endUpdate((byte)7);
	}
	@Override
	public void setSelectedChild() {
		Calculate();
		repaintLegends();
	}
	@Override
	public String toString() {
		return "by " + getLegendType();
	}

	@Override
	public void updateCalculation(boolean totalCalc) {
		if(!isCreated())
			return;
		// Partial updates still recalculate type 8, whose range comes from the layer's density.
		if(totalCalc || curType == 8)
			Calculate();
	}
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		layerColor = null;
		colorHelper = null;
	}
	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty property) throws IOException {		
		// Restores from a saved property when one is given; otherwise starts from the project's
		// colorScale and reverseColorScale settings, defaulting to jet, not reversed.
		List colorScales = Plot_GUI.getColorScales();
		PlotInit init = getPlotInit();
		if(property != null) {
			return new ColorAdvanceFrame(property, this, init, colorScales);
		}
		else {
			ProjectProperties props = getProjectProperties();
			return new ColorAdvanceFrame(ComboBoxColor.this, init, colorScales, layer.getLayerNr(),
					props != null ? props.getPropertyValue("colorScale", "jet") : "jet",
					props != null ? props.getPropertyValue("reverseColorScale", false) : false);				
		}
	}
	private ProjectProperties getProjectProperties() {
		// Walks from the plot to the plot GUI to the project GUI, returning null when any link is
		// missing.
		AbstractAxisPlot plot = getAxisPlot();
		if(plot != null) {
			Plot_GUI plot_gui = plot.getPlotGui();
			if(plot_gui != null) {
				Project_GUI project_gui = plot_gui.getProject_GUI();
				if(project_gui != null)
					return project_gui.getProperties();
			}
		}
		return null;
	}
	@Override
	protected void dataMatrixChanged() {
		ColorAdvanceFrame adv = getColorAdvanceSettings();
		if(adv != null)
			adv.pageShown();
	}
	@Override
	protected boolean setComboItems(boolean onlyNonFlat, boolean addAxisItems, boolean addLayerItems) {
		setComboBoxWithData();
		return false;
	}
	@Override
	protected void setFixedOption(Object x) {
		// Accepts a Color, or any value whose text PerfectSpread can turn into a color; a value it
		// cannot turn into a color leaves the fixed color unchanged.
		Color c = null;
		if(x instanceof Color)
			c = (Color)x;
		else
			c = PerfectSpread.getColorFromString(String.valueOf(x));
		if(c == null)
			return;
		setFixedColor(c);		
	}
	@Override
	protected void SyncronizeComboBox() {
		// Also refreshes the plot's layer panel so it shows the new selection.
		super.SyncronizeComboBox();
		AbstractAxisPlot plot = getAxisPlot();
		if(plot != null)
			plot.updateLayerPanel();
	}
	private ColorAdvanceFrame getColorAdvanceSettings() {
		return (ColorAdvanceFrame)getAdvanceSettings();
	}
	private ContinuousColorHelper getColorHelper() {
		// Builds the helper once per Calculate. Types 0, 11 and 100 use an automatic range from
		// the data, written back to the frame, or else the frame's fixed scale; type 14 uses 0 to
		// 1; type 8 uses 0 to the maximum density; the class types use 0 to the number of classes.
		if(colorHelper == null)  {
			ColorAdvanceFrame adv = getColorAdvanceSettings();
			if(adv == null)
				return null;
			ContinuousColorInterface continuesColor = adv.getContinuesColor();
			colorHelper = new ContinuousColorHelper(continuesColor);
			double minmax[] = new double[2];
			if(curType == 0 || curType == 11 || curType == 100) { 
				if(getColorAdvanceSettings().hasAutoScale()) {
					if(curType == 11)
						minmax = calculateMinMaxMissingFullPlot();
					else
						minmax = calculateMinMaxMissing(curType != 100);
					adv.setScale(minmax[0], minmax[1]);
				}
				else {
					minmax[0] = adv.getMinScale();
					minmax[1] = adv.getMaxScale();					
				}				
			}
			else if(curType == 14) {
				minmax[0] = 0;						
				minmax[1] = 1;
			}
			else if(curType == 8) {
				AbstractDensityField density = layer.calcDensity();
				if(getColorAdvanceSettings().hasAutoScale()) {
					if(density == null)
						minmax[1] = 1;
					else
						minmax[1] = density.getMaxDensity();
					minmax[0] = 0;
					adv.setScale(minmax[0], minmax[1]);
				}
				else {
					minmax[0] = adv.getMinScale();
					minmax[1] = adv.getMaxScale();					
				}
				colorHelper.setDensity(density);
			}
			else if(curType == 7 || curType == 19 || curType == 101) {
				minmax[0] = 0;
				InnerColumnClass classcolumn = getClassColumn();
				if(classcolumn != null && classcolumn.getObject() != null) {
					colorHelper.setClassColumn(classcolumn);
					minmax[1] = classcolumn.getObject().size();
				}
			}
			colorHelper.setMinMax(minmax);
			// Types 18 and 100 normalize by the secondary coordinate count, all others by the
			// primary count.
			int size = (curType == 18 || curType == 100) ? getCoordSizeSecondary() : getCoordSizePrimary();
			colorHelper.setMaxSize(size);
		}		
		return colorHelper;
	}
	/**
	 * Returns the first shape of the layer's shape scale when its shape box is on type 1, and
	 * shape 0 otherwise.
	 */
	private byte getFixedShapeFromLayer(AbstractAxisLayer sublayer) {
		byte shape = 0;
		ComboBoxShape shapebox = (ComboBoxShape)sublayer.getComboBox((byte)5);
		if(shapebox != null && shapebox.getCurType() == 1) {
			ContinuesShape continesShape = shapebox.getShapeAdvanceSettings().getContinuesShape();
			if(continesShape.getNrShapes() >= 1)
				shape = continesShape.getShape(0);				
		}
		return shape;
	}
}
