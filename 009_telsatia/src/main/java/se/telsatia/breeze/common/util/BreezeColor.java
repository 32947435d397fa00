package se.telsatia.breeze.common.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class BreezeColor extends Color {
	
    /**
     * Keys are compared with Color.equals, which compares RGB and alpha. A color with the same RGB
     * but a different alpha maps to "Unknown".
     */
    private static final Map<Color, String> colorNameMap = new HashMap<>();

    // Define some example colors with descriptive names
    public static final Color LightBlue = new Color(173, 216, 230);
    public static final Color SkyBlue = new Color(135, 206, 235);
    public static final Color DeepSkyBlue = new Color(0, 191, 255);
    public static final Color SoftGreen = new Color(144, 238, 144);
    public static final Color Coral = new Color(255, 127, 80);
    public static final Color PaleYellow = new Color(255, 255, 204);
    public static final Color SoftPink = new Color(255, 182, 193);
    public static final Color CoolGray = new Color(128, 128, 128);
    public static final Color WarmOrange = new Color(255, 165, 0);

	static {
		 colorNameMap.put(LightBlue, "LightBlue");
		 colorNameMap.put(SkyBlue, "SkyBlue");
		 colorNameMap.put(DeepSkyBlue, "DeepSkyBlue");
		 colorNameMap.put(SoftGreen, "SoftGreen");
		 colorNameMap.put(Coral, "Coral");
		 colorNameMap.put(PaleYellow, "PaleYellow");
		 colorNameMap.put(SoftPink, "SoftPink");
		 colorNameMap.put(CoolGray, "CoolGray");
		 colorNameMap.put(WarmOrange, "WarmOrange");

		 // Standard java.awt.Color predefined colors
		 colorNameMap.put(Color.BLACK, "Black");
		 colorNameMap.put(Color.BLUE, "Blue");
		 colorNameMap.put(Color.CYAN, "Cyan");
		 colorNameMap.put(Color.DARK_GRAY, "DarkGray");
		 colorNameMap.put(Color.GRAY, "Gray");
		 colorNameMap.put(Color.GREEN, "Green");
		 colorNameMap.put(Color.LIGHT_GRAY, "LightGray");
		 colorNameMap.put(Color.MAGENTA, "Magenta");
		 colorNameMap.put(Color.ORANGE, "Orange");
		 colorNameMap.put(Color.PINK, "Pink");
		 colorNameMap.put(Color.RED, "Red");
		 colorNameMap.put(Color.WHITE, "White");
		 colorNameMap.put(Color.YELLOW, "Yellow");
	}

    public BreezeColor(Color color, int alpha) {

        super(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

	public static int toRGB(double val) {
		// Rounds to the nearest integer and then clamps to 0..255. Example: 0.5 * 255 = 127.5,
		// which rounds to 128.
		return Math.max(0, Math.min(255, (int) Math.round(val * 255)));
	}

	public static int toIndex(double val, int max) {
		// Example: 0.5 with max 10 gives 5, and values outside 0..1 are clamped to 0 or max.
		return Math.max(0, Math.min(max, (int) Math.round(val * max)));
	}
	/**
	 * Returns a descriptive name for the given color.
	 *
	 * @param color The color to look up
	 * @return The name of the color, or "Unknown" if not found
	 */
	public static String colorToName(Color color) {
		return colorNameMap.getOrDefault(color, "Unknown");
	}
    /**
     * Returns the hex string representation of the given Color.
     *
     * @param color The color to convert
     * @return Hex string in format "#RRGGBB"
     */
    public static String colorToHex(Color color) {
        // Alpha is left out of the string.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
