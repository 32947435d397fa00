/*
 * Range settings for an axis plot, which turn the layer's data matrix into the layer's zone list.
 * Calculate finds the axis limits, maps the visible columns to reference indices and builds one
 * leaf per visible row and depth slice. It copies layer assignments and missing flags into each
 * leaf, and redraws the interaction once the plot's content is ready. Selecting the box runs
 * Calculate, refreshes box type 3, recomputes axis ticks and redraws. Advanced settings, once
 * created, can hide columns and rows. Subclasses swap the leaf type and add a third coordinate.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DLayer;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DLayer;
import se.telsatia.map.plot.axisplot.settings.Range.RangeAdvanceFrame;

public class ComboBoxRange extends AbstractPlotSettingsBox {
	/**
	 * Maps each source row to its position in plot order. It stays null here and is allocated only
	 * by subclasses before they call Calculate.
	 */
	protected int[] indexToCoord = null;
	private boolean updatingIndexFromQuickSpectralPlot = false;
	
	public ComboBoxRange(AbstractAxisLayer layer) {
		super(layer.getPlotInit().getMatrix(1), layer);

	}
	public ComboBoxRange(AbstractDataMatrix matrix, AbstractAxisLayer layer) {
		super(matrix,layer);

	}

	@Override
	public void Calculate() {
		// Nothing is rebuilt while docalculate is positive or for a sublayer.
		if (docalculate>0||layer.isSubLayer()) return;
		matrix.beginCalculations();
		final int sz0=getCoordSizePrimary();
		final int sz1=getCoordSizeSecondary();
		final int sz2;
		// Only the cube subclass uses a third dimension. Other boxes build a single depth slice.
		if (this instanceof ComboBoxRangeCube) 
			sz2=getCoordSizeThirdly();
		else sz2=1;

		PlotInit init=getPlotInit();
		
		// Type 4 plots against the column number instead of data values, so the axis spans 1..sz0
		// and no missing check is done.
		if (curType == 4) {
			minmaxAxis[0] = 1;
			minmaxAxis[1] = sz0;
			axisIndex=-1;
			init.axisPos[0]=-2;
		} else {
			calculateMinMaxMissing();
			init.setAllMatrix(matrix);
		}

		// Indices of the visible columns, mapped to reference columns where needed
		final int[] visReference = new int[getMatrixColumnSize()] ;
		int colpos=0;
		for (int i=0;i<sz0;i++)
			if (showMatrixColumn(i)) visReference[colpos++]=i;
		
		// The old primary index array is captured before it is replaced, so old leaf layers can be
		// looked up by their old positions.
		final int[] primReference = layer.getPrimaryIndexArray();
		int rowpos=0;
		
		final int[] primaryReference =calculateReferencePrimary(visReference);
		
		layer.setPrimaryIndexArray(primaryReference);
		
		// The old zone list is kept until the new one is complete, so each new leaf can copy state
		// from the old leaf with the same secondary index.
		final ArrayList<ZoneLeaf> oldList = layer.getZoneList();
		final ArrayList<ZoneLeaf> leafList = layer.setZoneList(new LeafList());
		
		final boolean missingValues=hasMissing();
		int plotIndex = 0;
		
		for (int dz=0;dz<sz2;dz++)
			for (int j=0;j<sz1;j++) 
				if (showMatrixRow(j)) {
					final int j2=getReferenceIndexSecondary(j);
					
					@SuppressWarnings("unchecked")
					final ZoneArray leaf = (ZoneArray)newLeaf(j2,dz);
					final ZoneArray oldLeaf = (ZoneArray)getZoneArray(oldList,j2);
					
					leafList.add(leaf);
					
					rowpos=0;
					for (int l=0;l<sz0;l++) 
						if (showMatrixColumn(l)) {
							
							if (oldLeaf!=null&&oldLeaf.belongsToMultipleLayers()) {
								// Arrays.binarySearch needs primReference sorted in ascending
								// order. A negative result means the reference column was not in
								// the old list, and then no layer is copied.
								int ind = Arrays.binarySearch(primReference,primaryReference[rowpos]);
								if (ind>=0) leaf.setLayer(rowpos,oldLeaf.getLayer(ind));
							}
							if ((curType!=4)&&missingValues) 
								if (isMissing(l,j)) leaf.setMissing(rowpos, (byte)0, true);
			
							rowpos++;
						}
					
					// Gives the visible rows consecutive plot positions. For example, if row 1 of
					// rows 0 to 2 is hidden, row 0 gets 0 and row 2 gets 1, and row 1 is left
					// unchanged.
					if (indexToCoord!=null)
						indexToCoord[j]=plotIndex++;
				}
		matrix.endCalculations();
		
		// Cleared only after the new leaves have taken what they need from it.
		if (oldList!=null) oldList.clear();
		AbstractAxisPlot plot = getAxisPlot();
		if (!updatingIndexFromQuickSpectralPlot&&plot!=null&&plot.getParentBaseWindow().isContentReady())
			plot.redoInteraction();
	}


	/**
	 * Combo index = data index + 2, so data index 3 selects item 5. The flag is set only for this
	 * call, and while it is set Calculate skips redoInteraction.
	 */
	public void updateIndexFromQuickSpectral(int index) {
		updatingIndexFromQuickSpectralPlot = true;
		setSelectedIndex(index+2);
		updatingIndexFromQuickSpectralPlot = false;
	}
	
	/**
	 * Takes plot indices and maps them back to original matrix indices. In type 4 it returns the
	 * one-based column number.
	 */
	public double getAxisValue(byte axis, int dataIndex0, int dataIndex1, int dataIndex2){
		int i = getOrigIndexPrimary(dataIndex0);
		if (curType==4) return i+1;
		int j = getOrigIndexSecondary(dataIndex1);
		return getCoord(i, j);
	}
	/**
	 * Same as getAxisValue, but the indices are already original matrix indices, so no mapping is
	 * done.
	 */
	public double getAxisValueFromDataIndex(byte axis, int dataIndex0, int dataIndex1, int dataIndex2){
		int i= dataIndex0;
		if (curType==4) return i+1;
		return getCoord(i, dataIndex1);
	}
	public byte getType() { return 9; }
	public boolean hasMultiUpdate() { return true; }
	public boolean isMissing(byte axis,  int dataIndex0, int dataIndex1, int dataIndex2){
		int i = getOrigIndexPrimary(dataIndex0);
		// Column-number plotting has no missing values.
		if (curType==4) return false;
		int j = getOrigIndexSecondary(dataIndex1);
		return isMissing(i, j);
	}
	@SuppressWarnings("unchecked")
	public ZoneLeaf newLeaf(int j,int dz) {
		return new ZoneArray(layer,j);
	}
	public void setAllCreated() {    calculateMinMaxMissing(); }

	public void setMatrix(AbstractDataMatrix m,boolean updateDescription) {
		// Advanced settings are discarded only when the new matrix is not equal to the current
		// one. The column and row filters live in those settings.
		if (!m.equals(matrix)) {
			cleanUpAdvanceSettings();
		}
		super.setMatrix(m, updateDescription);
	}

	public void setSelectedChild() {
		if (matrix instanceof FoldMatrix) {
			FoldMatrix sm=(FoldMatrix)matrix;
			sm.setFold(axisIndex);
		}
		
		if (!layer.isSubLayer()) this.Calculate();
		layer.getSettingsBoxMap().get((byte) 3).updateCalculation(true);
		
		AbstractAxisPlot plot = getAxisPlot();
		// Sublayers and contour layers keep their current axis ticks.
		if (!layer.isSubLayer()&&!(layer instanceof Contour2DLayer)&&!(layer instanceof Contour3DLayer))
			calculateAxisTicksGlobal(plot);
		plot.contentPaint((byte) 7);//redraw lines
		plot.getPlotLayout().updateAllWindows();	
	}
	public String toString() { return "Range"; }
	public void updateCalculation(boolean forRemove) { }

	
	/**
	 * Inverse of the +2 offset in updateIndexFromQuickSpectral.
	 */
	public int getDataIndex() { return  this.getSelectedIndex()-2; }
	protected void calculateAxisTicksGlobal(AbstractAxisPlot plot) {
		plot.calculateAxisTicksGlobal(0,true,true);
		plot.calculateAxisTicksGlobal(1,true,true);
		plot.adjustToAspectRatioGlobal();
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty property) throws IOException {
		PlotInit init=getPlotInit();
		if (property!=null)
			return new RangeAdvanceFrame(property,this,init);
		else return new RangeAdvanceFrame(this,init);
	}
	/**
	 * Number of columns to plot
	 */
	protected int getMatrixColumnSize(){ 
		if (!this.isAdvanceSettingsCreated()) return getCoordSizePrimary();
		return getRangeAdvanceSettings().getMatrixColumnSize();
	}
	
	protected int getMatrixRowSize(){ //number of rows to plot
		if (!this.isAdvanceSettingsCreated()) return getCoordSizeSecondary();
		return getRangeAdvanceSettings().getMatrixRowSize();
	}
	protected boolean setComboItems(boolean createbyLoad, boolean lastCombo,boolean calculate) {
		setComboBoxWithData();
		
		if (!createbyLoad&&getPlotInit()!=null) {
			PlotInit init=getPlotInit();
			int selected = 0;
			// axisPos[3] is used only if the array is long enough. A negative value means nothing
			// was stored for this box.
			if (3<init.axisPos.length) selected = init.axisPos[3];

			if (matrix instanceof FoldMatrix) {
				// A fold matrix selects under group 10, using its current fold when nothing was
				// stored. Otherwise a stored value selects under group 0, and with no stored value
				// index 0 is selected without a true return.
				if (selected<0) setSelected(10, ((FoldMatrix) matrix).getFold(),calculate);
				else setSelected(10,selected,calculate);
				return true;
			} else if (selected>=0) { //load
				setSelected(0,selected,calculate);
				return true;
			} else setSelectedIndex(0);
		}
		return false;
	}
	protected boolean showMatrixColumn(int i){
		if (!this.isAdvanceSettingsCreated()) return true; 
		return getRangeAdvanceSettings().showMatrixColumn(i);
	}
	protected boolean showMatrixRow(int i){
		if (!this.isAdvanceSettingsCreated()) return true; 
		return getRangeAdvanceSettings().showMatrixRow(i);
	}

	/**
	 * With no reference table, the visible indices are returned unchanged. Otherwise each index is
	 * wrapped by the table length, so with a table of length 3, index 4 maps to reference[1].
	 */
	private int[] calculateReferencePrimary(int[] primaryIndex) {
		int[] reference=getReferencePrimary();
		if (reference==null||reference.length<1) {
			return primaryIndex;
		}
		
		final int[] primRef= new int[primaryIndex.length];
		for (int i=0;i<primRef.length;i++)
			primRef[i]=reference[primaryIndex[i]%reference.length];
		
		return primRef;
	}

	private RangeAdvanceFrame getRangeAdvanceSettings() { return (RangeAdvanceFrame)this.getAdvanceSettings(); }
	private ZoneLeaf getZoneArray(ArrayList<ZoneLeaf> oldList, int j2) {
		// Returns the first old leaf with a matching secondary index, or null.
		if (oldList!=null) for (ZoneLeaf l:oldList) if (l.getSecondaryIndex()==j2) return l;
		return null;
	}
}
