/*
 * Static factories for `GridBagConstraints` presets used when building form layouts. Each call
 * returns a new object, so a caller can change it without affecting other components. The variants
 * differ only in which of cell, weight, fill and anchor they set.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagHelper
{
    public static GridBagConstraints create()
    {
        return new GridBagConstraints();
    }
    /**
     * Sets every value it is given explicitly; anchor and span keep the `GridBagConstraints`
     * defaults.
     */
    public static GridBagConstraints create(int gridx, int gridy, double weightx, double weighty, int fill, Insets insets)
    {
    	GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.insets = insets;
        
        return gbc;
    }

    /**
     * Column 0, horizontal fill, no weight. With weightx 0 the component stretches only to the
     * column's width and claims no spare space.
     */
    public static GridBagConstraints create(final int gridY, Insets insets)
    {
        return create(0, gridY, insets);
    }

    public static GridBagConstraints create(final int gridX, final int gridY, Insets insets)
    {
    	GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gridX;
        gbc.gridy = gridY;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insets;

        return gbc;
    }
    /**
     * `gridx` stays RELATIVE. Weight 1 in both directions with BOTH fill makes this cell take all
     * leftover space, as a final row that pushes earlier rows up.
     */
    public static GridBagConstraints createLast(final int gridY, Insets insets)
    {
    	GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = gridY;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = insets;

        return gbc;
    }
    
    /**
     * Weight 1 with no fill: the column takes the extra width while the component keeps its
     * preferred size, pinned to the left (WEST).
     */
    public static GridBagConstraints createLeft(final int gridY, Insets insets)
    {
    	GridBagConstraints gbc = new GridBagConstraints();

        gbc.weightx = 1.0;
        gbc.gridy = gridY;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;

        return gbc;
    }

    /**
     * Row 0.
     */
    public static GridBagConstraints create(final int gridX, Insets insets, boolean withWeight)
    {
        return create(gridX,0,insets,withWeight);
    }
    /**
     * Without `withWeight` the cell keeps weightx 0 and stays at preferred width; with it, the
     * column shares spare width.
     */
    public static GridBagConstraints create(final int gridX, final int gridY, Insets insets, boolean withWeight)
    {
    	GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gridX;
        gbc.gridy = gridY;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        if (withWeight)
        {
            gbc.weightx = 1.0;
        }
        return gbc;
    }

	/**
	 * Builds on the HORIZONTAL-fill preset, adds weight 1 and spans the rest of the row
	 * (REMAINDER).
	 */
	public static GridBagConstraints createWithWeigthX1(final int gridY, Insets insets)
	{
		GridBagConstraints gbc = create(0,gridY,insets);
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		return gbc;
	}

}
