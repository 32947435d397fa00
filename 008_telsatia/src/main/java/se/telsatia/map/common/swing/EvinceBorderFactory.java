package se.telsatia.map.common.swing;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The borders the settings panels and tables share.
 */
public class EvinceBorderFactory {
    private static final Color LINE_COLOR = new Color(180, 180, 180);
    private static final Color MARKER_COLOR = new Color(0, 0, 200);

    /**
     * No instances: only the static factories are used.
     */
    private EvinceBorderFactory() {
    }

    /**
     * A thin line around a group of settings.
     */
    public static Border createEvinceBorder() {
        return BorderFactory.createLineBorder(LINE_COLOR);
    }

    /**
     * A thin line around a group of settings, with the title in its top left.
     */
    public static TitledBorder createEvinceBorder(String title) {
        return BorderFactory.createTitledBorder(createEvinceBorder(), title);
    }

    /**
     * Outlines one cell of a marked column: both sides always, the top on the first row and the
     * bottom on the last, so the cells together draw one frame round the column.
     */
    public static Border createMarkerBorder(boolean first, boolean last) {
        // Matte insets go top, left, bottom, right. A middle cell gets 0, 2, 0, 2 (sides only),
        // and a one-row column (first and last) gets a closed 2-pixel box.
        return BorderFactory.createMatteBorder(first ? 2 : 0, 2, last ? 2 : 0, 2, MARKER_COLOR);
    }
}
