package se.telsatia.breeze.common.util;

import java.awt.Color;

import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

/**
 * The plot colours of the analysis library, with the rainbow table set up before the first colour
 * past the fixed palette is handed out.
 */
public class RtPerfectSpread extends PerfectSpread {

    static {
        // Runs once when the class loads, before any method of this class can hand out a colour.
        Setup();
    }

    public static Color generateColor(int i) {
        return PerfectSpread.generateColor(i);
    }

    public static String generateStringColor(int i) {
        return getColorToString(generateColor(i));
    }

    /**
     * No colour gives "NA", the colour string of a class without a colour.
     */
    public static String getColorToString(Color c) {
        return c != null ? PerfectSpread.getColorToString(c) : "NA";
    }

    public static Color withAlpha(Color c, int alpha) {
        return createTransparentColor(c, alpha);
    }
}
