/*
 * Holds a summary list of identified objects together with a bounding box, an area, a reference
 * center, a grid total array and two distance limits. All of these values are set from outside
 * through the setters and read back through the getters. setDimensions derives the two extents
 * from the bounds. cleanUpChild releases the two arrays after the parent's cleanup, and the class
 * reports the IMAGE license library with node and tree type 0.
 */
package se.telsatia.image.count.algorithm;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class IdentifiedObjectListContinuesWithSummary extends IdentifiedObjectListWithSummary implements DataTreeExtLibInterface {
	private double[] reference_center;
	private double[] gridtot;
	private int xmin, xmax, xabs, ymin, ymax, yabs, area;
	private double maxdist, maxdistneg;

	public IdentifiedObjectListContinuesWithSummary(double nbrOfPixelMakros2, String layerName) {
		super(nbrOfPixelMakros2, layerName);
	}

	public IdentifiedObjectListContinuesWithSummary(RandomInputStream raf, MapProperty child)
			throws IOException {
		super(raf, child);
	}

	/**
	 * This method is called when an object should remove it self from memory allocated
	 * to reclaim memory to java.
	 */
	public void cleanUpChild() {
		super.cleanUpChild();

		// Only the array references are dropped; the int and double fields keep their last values
		// after cleanup.
		this.reference_center = null;
		this.gridtot = null;
	}

	public int getArea() {
		return area;
	}

	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	public double[] getGridtot() {
		return gridtot;
	}

	public double getMaxdist() {
		return maxdist;
	}

	public double getMaxdistneg() {
		return maxdistneg;
	}

	public byte getNodeType() {
		return 0;
	}

	public double[] getReference_center() {
		return this.reference_center;
	}

	public byte getTreeType() {
		return 0;
	}

	public int getXabs() {
		return xabs;
	}

	public int getXmax() {
		return xmax;
	}

	public int getXmin() {
		return xmin;
	}

	public int getYabs() {
		return yabs;
	}

	public int getYmax() {
		return ymax;
	}

	public int getYmin() {
		return ymin;
	}

	/**
	 * The extents are plain differences, so xmin 10 and xMax 25 give xabs 15. Nothing orders the
	 * bounds, so reversed bounds yield a negative extent.
	 */
	public void setDimensions(int area, int xmin, int xMax, int ymin, int yMax) {
		this.area = area;
		this.xmin = xmin;
		this.xmax = xMax;
		this.xabs = xMax - xmin;
		this.ymin = ymin;
		this.ymax = yMax;
		this.yabs = yMax - ymin;
	}

	/**
	 * The array is stored by reference, so later changes made by the caller show through
	 * getGridtot.
	 */
	public void setGridtot(double[] gridtot) {
		this.gridtot = gridtot;
	}

	public void setMaxdist(double maxdist) {
		this.maxdist = maxdist;
	}

	public void setMaxdistneg(double maxdistneg) {
		this.maxdistneg = maxdistneg;
	}

	/**
	 * Stored by reference as well; the caller's array and getReference_center share the same
	 * contents.
	 */
	public void setReference_center(double[] ref_center_tmp) {
		this.reference_center = ref_center_tmp;
	}

}
