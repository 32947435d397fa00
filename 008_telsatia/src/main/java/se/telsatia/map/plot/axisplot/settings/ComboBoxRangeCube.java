/*
 * Range settings for a cube plot, where every source row also gets a position in plot order that
 * serves as the axis value. Calculate sizes the indexToCoord table to the secondary coordinate
 * count before the shared rebuild fills it. That table is saved and loaded under "i2c". Leaves are
 * ZoneCube objects that also carry a depth slice, and ticks are computed for all three axes.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.cube3D.ZoneCube;

public class ComboBoxRangeCube extends ComboBoxRange {
	
	public ComboBoxRangeCube(AbstractAxisLayer layer) {
		super(layer);
		
	}
	
	public void Calculate() {
		
		int sz1=getCoordSizeSecondary();
		// A negative size drops the table. Otherwise it is reallocated only when its length
		// changes.
		if (sz1<0) indexToCoord=null;
		else if (indexToCoord==null||indexToCoord.length!=sz1)
			indexToCoord = new int[sz1];
		
		super.Calculate();
	}
	
	public double[] calculateMinmax(boolean aggresive) {
		// Stays {1, -1}, with min above max, if no finite, non-missing value is found.
		double[] minmax =new double[]{1.0,-1.0};
		boolean first = true;
		for (int i = 0; i < getCoordSizePrimary(); i++) {
			for (int j=0;j<getDescriptionSizePrimary();j++) {
				if (isMissing(i,j)) continue;
				double val = getCoord(i, j);
				if (Double.isInfinite(val)||Double.isNaN(val)) continue;
				if (first) {
					minmax[0]=val;
					minmax[1]=val;
					first = false;
				} else {
					if (minmax[0]>val) minmax[0]=val;
					if (minmax[1]<val) minmax[1]=val;
				}
			}
		}
		
		minmaxAxis=minmax;
		return minmax;
	}
	public double getAxisValue(byte axis, int dataIndex0, int dataIndex1, int dataIndex2){
		if (axis==2) return super.getAxisValue(axis, dataIndex0, dataIndex1, dataIndex2);
		
		int i = getOrigIndexSecondary(dataIndex1);
		// Axis 2 uses data values. Other axes use the row's plot position, or the raw row index if
		// there is no table or the index is negative.
		return (indexToCoord!=null&&i>=0)?indexToCoord[i]:i;
	}
	public int[] getIndexToCoord() { return indexToCoord; }
	public void LoadProperty(RandomInputStream stream,MapProperty property) throws IOException {
		super.LoadProperty(stream,property);
		if (property.hasProperty("i2c")) indexToCoord = property.getLVIntArray();
		
	}

	public final ZoneLeaf newLeaf(int j,int dz) { return new ZoneCube(layer,j,dz); }

	
	public void SaveProperty(RandomOutputStream stream) throws IOException {
		super.SaveProperty(stream);
		
		stream.writePropertyIntArray("i2c", indexToCoord);
	}
	
	protected void calculateAxisTicksGlobal(AbstractAxisPlot plot) {
		plot.calculateAxisTicksGlobal(0,true,true);
		plot.calculateAxisTicksGlobal(1,true,true);
		plot.calculateAxisTicksGlobal(2,true,true);
		plot.adjustToAspectRatioGlobal();
	}
	
}
