package se.telsatia.map.main;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

/**
 * The preset continuous color scales of the plots. A scale is built by interpolating between
 * its anchor colors; the "Red", "Green" and "Blue" scales color one channel of an RGB image.
 */
public class ColorScalesHelper {
	/**
	 * Every scale has exactly this many colors. Index 0 is the first anchor and index 255 the
	 * last, whatever the number of anchors.
	 */
	private static final int COLORS_PER_SCALE = 256;
	private static ColorScalesHelper instance;

	private final List<PlotContinuousColor> colorScales = new ArrayList<PlotContinuousColor>();

	/**
	 * The instance is created lazily, on first use. The method is synchronized so that two threads
	 * calling it at once cannot build two helpers with separate scale lists.
	 */
	public static synchronized ColorScalesHelper getInstance() {
		if (instance == null) {
			instance = new ColorScalesHelper();
		}
		return instance;
	}

	private ColorScalesHelper() {
		// The order of the scales matters. "jet" must stay first because getColorScale(String)
		// falls back to index 0. The RGB scales come last, and getRgbIndex searches for them by
		// name.
		addScale("jet", new Color(0, 0, 128), Color.blue, Color.cyan, Color.yellow, Color.red, new Color(128, 0, 0));
		addScale("gray", Color.black, Color.white);
		addScale("hot", Color.black, Color.red, Color.yellow, Color.white);
		addScale("cool", Color.cyan, Color.magenta);
		addScale("hsv", Color.red, Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta, Color.red);
		// For i = 0, 1, 2 the end color is pure red, green or blue, so each of these scales runs
		// from black up to a single channel at full strength.
		for (int i = 0; i < 3; i++) {
			// Plot_GUI.RGB_NAMES must have at least three entries, because the loop indexes it
			// with 0 to 2.
			addScale(Plot_GUI.RGB_NAMES[i], Color.black, new Color(i == 0 ? 255 : 0, i == 1 ? 255 : 0, i == 2 ? 255 : 0));
		}
	}

	/**
	 * Needs at least two anchors. With a single anchor, low becomes -1 and indexing the array
	 * throws. Anchors are spaced evenly along the 256 colors.
	 */
	private void addScale(String name, Color... anchors) {
		PlotContinuousColor scale = new PlotContinuousColor(name);
		for (int i = 0; i < COLORS_PER_SCALE; i++) {
			// This maps the color index onto the anchor axis 0 .. anchors.length-1. For "jet",
			// with 6 anchors, i = 128 gives 128 / 255 * 5 ≈ 2.51, which lies between anchors 2 and
			// 3.
			double position = (double) i / (COLORS_PER_SCALE - 1) * (anchors.length - 1);
			// The clamp only matters for the last color. At i = 255, position equals
			// anchors.length-1, so low would point at the last anchor and low + 1 would run past
			// the array. Clamping to anchors.length-2 with a fraction of 1 yields the last anchor
			// exactly.
			int low = Math.min((int) position, anchors.length - 2);
			// The fraction lies in [0, 1]. For "gray", i = 128 gives 0.502, and each channel
			// becomes round(255 * 0.502) = 128.
			double fraction = position - low;
			Color a = anchors[low];
			Color b = anchors[low + 1];
			// Each channel is interpolated linearly and rounded. The result stays between the two
			// anchor values, so it is always a valid color component from 0 to 255.
			scale.addColor(new Color(
					(int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * fraction),
					(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * fraction),
					(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * fraction)));
		}
		colorScales.add(scale);
	}

	public List<PlotContinuousColor> getColorScales() {
		// Callers get a read-only view, because the index of a scale in this list is what
		// getRgbIndex reports and what the fallback in getColorScale relies on.
		return Collections.unmodifiableList(colorScales);
	}

	/**
	 * The scale with the name, compared without regard to case; the first scale ("jet") when no
	 * scale has the name.
	 */
	public PlotContinuousColor getColorScale(String name) {
		// A null name matches no scale, since equalsIgnoreCase(null) is false, so null also yields
		// the fallback.
		for (PlotContinuousColor scale : colorScales) {
			if (scale.getName().equalsIgnoreCase(name)) {
				return scale;
			}
		}
		// There is always at least one scale here, because the constructor adds eight, so this
		// index is safe.
		return colorScales.get(0);
	}

	/**
	 * A copy of the scale that the workflow setting names, reversed when it says so.
	 */
	public PlotContinuousColor getColorScale(VisualisationNode.ColorScale colorScale) {
		return colorScale.create();
	}

	/**
	 * The index in getColorScales of the scale of an RGB channel (0 red, 1 green, 2 blue), or -1.
	 */
	public int getRgbIndex(int channel) {
		// The name is compared with equals, which is case-sensitive, unlike getColorScale(String).
		// The channel must be a valid index into Plot_GUI.RGB_NAMES, or the array access throws.
		for (int i = 0; i < colorScales.size(); i++) {
			if (colorScales.get(i).getName().equals(Plot_GUI.RGB_NAMES[channel])) {
				return i;
			}
		}
		return -1;
	}
}
