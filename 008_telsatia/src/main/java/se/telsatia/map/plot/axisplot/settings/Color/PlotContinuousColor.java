/*
 * Holds a named, ordered list of colors used as a plot color scale, with a reversed flag, a
 * selection color and an optional visible-color count. The MapProperty constructor reads the same
 * properties, in the same order, that Save writes (cname, csize, each cc entry, reversed), so the
 * two must change together. getColor, setColor, getNrColors and createColorIndex resample the list
 * whenever the visible count is positive.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;

public class PlotContinuousColor implements ContinuousColorInterface {
	private int classIndex;
	private List<Color> colorArray = new ArrayList<Color>();
	private String name;
	private Color selectionColor;
	private boolean isReversed = false;
	/**
	 * When positive, callers see this many colors mapped onto the stored list; -1 uses the list as
	 * it is.
	 */
	private int noVisibleColors = -1;
	
	public PlotContinuousColor(MapProperty mp) {
		if (mp.hasProperty("cname")) {
			name = mp.getLVStringUTF();
		} else  {
			name = "NoName";
		}
		int csize = 0;
		if (mp.hasProperty("csize")) {
			csize = mp.getLVInt();
			for (int i = 0; i < csize; i++) {
				if (mp.hasProperty("cc" + i)) {
					// Alpha is kept; a missing cc entry is skipped, so the list can end up shorter
					// than csize.
					colorArray.add(new Color(mp.getLVInt(), true));
				}
			}
		} else {
			colorArray.add(Color.red);
		}
		isReversed = mp.getPropertyBoolean("reversed");
	}

	public PlotContinuousColor(String name, Color defaultColor) {
		this.name = name;
		this.colorArray.add(defaultColor);
	}
	
	public PlotContinuousColor(String name) {
		this.name = name;
	}
	
	public ContinuousColorInterface cloneColors() {
		PlotContinuousColor pcc = new PlotContinuousColor(this.toString());
		for (Color c: colorArray)
			pcc.addColor(c);
		pcc.setClassIndex(classIndex);
		pcc.setSelectionColor(selectionColor);
		pcc.setReversed(isReversed);
		pcc.setNoVisibleColors(noVisibleColors);
		return pcc;
	}
	
	public int[][] createColorIndex() { return createColorIndex(false); }
	/**
	 * One row per visible color; with transparent set, each row gets a fourth column of 255.
	 */
	public int[][] createColorIndex(boolean transparent) {
		int[][] index = new int[getNrColors()][transparent ? 4 : 3];
		for (int i = 0; i < index.length; i++) {
			Color c = getColor(i);
			index[i][0] = c.getRed();
			index[i][1] = c.getGreen();
			index[i][2] = c.getBlue();
			if (transparent)
				index[i][3] = 0x00000FF;
		}
		return index;
	}
	
	/**
	 * Two scales are equal when their names match, whatever their colors.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PlotContinuousColor)
			return name.equals(obj.toString());
		return super.equals(obj);
	}
	
	public String getName() {
		return name;
	}

	public int getClassIndex() {
		return classIndex;
	}
	
	/**
	 * Rescales i: with 10 stored colors and 4 visible, i from 0 to 3 maps to 0, 2, 5 and 7. The
	 * result is then clamped into the list; an empty list, as the name-only constructor leaves,
	 * makes get throw IndexOutOfBoundsException.
	 */
	public Color getColor(int i) {
		if (noVisibleColors > 0) {
			i = (int)(((double)i / (double)noVisibleColors) * colorArray.size());
		}
		if (i >= colorArray.size())
			i = colorArray.size()-1;
		if (i < 0)
			i = 0;
		return colorArray.get(i);
	}
	
	public int getNoVisibleColors() {
		return noVisibleColors;
	}

	public int getNrColors() {
		if (noVisibleColors > 0)
			return noVisibleColors;
		return colorArray.size();
	}

	public Color getSelectionColor() {
		return selectionColor;
	}
	
	public int getType() {
		if (this.name.equalsIgnoreCase("Fixed"))
			return 1;
		
		return 0;
	}

	public boolean isReversed() {
		return isReversed;
	}

	/**
	 * Unlike setReversed, this flips the flag and also reverses the stored list, so Save writes
	 * the reversed order along with the flag.
	 */
	public void reverseColors() {
		isReversed = !isReversed;
		List<Color> colorArray2 = new ArrayList<Color>();
		for (int i = 0; i < colorArray.size(); i++)
			colorArray2.add(colorArray.get(colorArray.size()-(i+1)));
		colorArray = colorArray2;
	}

	public void Save(RandomOutputStream ro) throws IOException {
		ro.writePropertyStringUTF("cname", name);
		ro.writePropertyInt("csize", colorArray.size());
		for (int i = 0; i < colorArray.size(); i++) {
			Color c = colorArray.get(i) != null ? colorArray.get(i) : Color.white;
			ro.writePropertyInt("cc" + i, c.getRGB());
		}
		ro.writePropertyBoolean("reversed", isReversed);
	}

	public void setAlpha(float alpha) {
		for (int i = 0; i < colorArray.size(); i++) {
			 colorArray.set(i, new Color(colorArray.get(i).getRed() / 255f, colorArray.get(i).getGreen() / 255f, colorArray.get(i).getBlue() / 255f, alpha));
		}
	}

	public void setClassIndex(int classIndex) {
		this.classIndex = classIndex;
	}

	public void addColor(Color c) {
		colorArray.add(c);
	}
	
	/**
	 * Same rescaling as getColor but without clamping; an i from 0 to the visible count minus 1
	 * lands inside the list.
	 */
	public void setColor(int i, Color col) {
		if (noVisibleColors > 0) {
			i = (int)(((double)i / (double)noVisibleColors) * colorArray.size());
		}			
		colorArray.set(i, col);
	}
	
	public void setNoVisibleColors(int noVisibleColors) {
		this.noVisibleColors = noVisibleColors;
	}

	public void setReversed(boolean isReversed) {
		this.isReversed = isReversed;
	}

	public void setSelectionColor(Color color) {
		this.selectionColor = color;
	}
	
	public String toString() {
		return name;
	}

	/**
	 * Packed ARGB ints of the stored list, ignoring the visible count.
	 */
	public int[] toRgbArray() {
		int[] rgba = new int[colorArray.size()];
		for (int i = 0; i < colorArray.size(); i++)
			rgba[i] = colorArray.get(i).getRGB();
		return rgba;
	}
}
