package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;

import lombok.Getter;
import lombok.Setter;

/**
 * A table row value that can be included or excluded. The interval renderer draws included rows
 * as a bar in the interval colour, and greys it out when the parent row is excluded.
 */
public class BreezeIntervalClass {
    /**
     * Colour of the bar that marks included rows, also used to mark included bands in plots.
     */
    public static Color intervalColor = new Color(0, 174, 126);

    // A new row starts included.
    @Getter
    @Setter
    private boolean included = true;

    /**
     * The row this one depends on, or null for a row of its own.
     */
    public BreezeIntervalClass getParent() {
        // Always null here, so a row counts as standing on its own unless a subclass overrides
        // this.
        return null;
    }

    /**
     * Returns the one static colour, so changing intervalColor recolours every row and plot that
     * asks for it.
     */
    public Color getIntervalColor() {
        return intervalColor;
    }
}
