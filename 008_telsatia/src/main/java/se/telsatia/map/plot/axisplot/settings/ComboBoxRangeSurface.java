/*
 * Range settings for a 3D contour surface. They keep a plot-order table for rows, saved under
 * "i2c", and can also produce surface leaves with normals. With hasNormals set, the leaves are
 * ZoneSurface objects and the layer's normals are recomputed after every rebuild. Otherwise the
 * leaves are the base ZoneArray. Axis ticks are computed for three axes.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.ZoneSurface;

public class ComboBoxRangeSurface extends ComboBoxRange {
	/**
	 * When true, the layer must be a Contour3DLayer, or the cast in Calculate throws.
	 */
	private final boolean hasNormals;

	public ComboBoxRangeSurface(AbstractAxisLayer layer,boolean hasNormals) {
		super(layer);
		this.hasNormals=hasNormals;
	}

	public void Calculate() {
		
		int sz1=getCoordSizeSecondary();
		// The table must have one slot per secondary coordinate before the base rebuild writes
		// plot positions into it. A negative size sets it to null.
		if (sz1<0) indexToCoord=null;
		else if (indexToCoord==null||indexToCoord.length!=sz1)
			indexToCoord = new int[sz1];
		
		super.Calculate();
		// Normals are computed after the base rebuild, so they use the new leaves.
		if (hasNormals){
			((Contour3DLayer)layer).calculateNormals();
		} 
	}
	
	public double[] calculateMinmax(boolean aggresive) {
		// The values are skipped if missing, NaN or infinite. If none remain, the result stays {1,
		// -1}, with min above max.
		double[] minmax = new double[]{1.0,-1.0};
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
		// Non-depth axes return the row's plot position from the table, or the raw row index when
		// there is no table or the index is negative.
		return (indexToCoord!=null&&i>=0)?indexToCoord[i]:i;
	}
	public int[] getIndexToCoord() { return indexToCoord; }
	public void LoadProperty(RandomInputStream stream,MapProperty property) throws IOException {
		super.LoadProperty(stream,property);
		// A saved table replaces the one in memory. It is reallocated on the next Calculate if its
		// length does not match the secondary size.
		if (property.hasProperty("i2c")) indexToCoord = property.getLVIntArray();
		
	}

	public final ZoneLeaf newLeaf(int j,int dz) { 
		if (hasNormals) return new ZoneSurface(layer,j);
		else return super.newLeaf(j, dz);
	}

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
