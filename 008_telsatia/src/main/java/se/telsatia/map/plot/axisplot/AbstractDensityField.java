/*
 * Holds a density measure over ZoneLeaf values. Subclasses store values through addValue and
 * answer getDensityAt. Reported densities go through convertValue, which applies the chosen
 * transformation (square root unless changed).
 */
package se.telsatia.map.plot.axisplot;

import java.util.List;

public abstract class AbstractDensityField {
	/***constants***/
    public static final byte NONE=0,
                             LOG=1,
                             SQRT=2;

    /**
     * The entries follow the byte codes, so NAMES[LOG] is "Log".
     */
    public static final String NAMES[]={"None",
                                        "Log",
                                        "Square Root"};
	/***Fields***/
	protected int maxDensity = 1;	
	private byte transformation = SQRT;
	
	/***Constructor***/
	public AbstractDensityField(){
		
	}
	public AbstractDensityField(AbstractAxisLayer abstractAxislayer) {
		this();
		this.addFromLayer(abstractAxislayer);
	}

	
	/***Methods***/
	/**
	 * Adds every leaf of the layer's root list to the density field
	 */
	public void addFromLayer(AbstractAxisLayer abstractAxislayer) {
		List rootList = abstractAxislayer.getRootList();
		// Every root list entry must be a ZoneLeaf, or the cast fails.
		for (int i = 0; i < rootList.size(); i++)
			addValue((ZoneLeaf) rootList.get(i));
	}
	public abstract void addValue(ZoneLeaf zleaf);
	
	public abstract double getDensityAt(ZoneLeaf leaf);
	
	public double getMaxDensity() {
		// maxDensity starts at 1, so before any values it reports 1 under SQRT or NONE and 0 under
		// LOG; a maximum of 16 under SQRT gives 4.
		return convertValue(maxDensity);
	}
		
	public byte getTranformation() {
		return transformation;
	}
	
	public void setTransformation(byte i) {
		transformation = i;
	}
	
	protected final double convertValue(double d) {
		switch (transformation) {
			case NONE: return d;
			case LOG: return Math.log(d);
			case SQRT: return Math.sqrt(d);		
		}
		// A code other than the three constants leaves the value unchanged.
		return d;
	}
}
