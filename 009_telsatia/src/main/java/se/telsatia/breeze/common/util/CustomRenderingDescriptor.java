/*
 * Describes how a table draws custom cells. It decides per index whether a cell is custom-rendered
 * and whether it has a thumbnail, draws a sample at a position and scale, and supplies each
 * column's text with an optional box colour.
 */
package se.telsatia.breeze.common.util;

import java.awt.Graphics;
import java.util.Optional;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.entry.sample.Sample;

public interface CustomRenderingDescriptor
{
    public boolean renderCellAt(int index);

    public void renderCell(Sample sample, float scaleFactor, Graphics g2d, int x, int y, int index);

    public boolean hasThumbnail(int index);

    public RenderData getStringValueAndOptionalBoxColor(String colId, FunctionResult row);

    /**
     * By default the sub-value is the same as the main value for that column and row.
     */
    default RenderData getSubStringValueAndOptionalBoxColor(String colId, FunctionResult row)
    {
        return getStringValueAndOptionalBoxColor(colId, row);
    }

    /**
     * Pairs the cell text with an optional box colour and a percent flag; the shorter constructors
     * default to no colour and not a percent.
     */
    public static record RenderData(String Value, Optional<String> BoxColor, boolean IsPercent)
    {
        public RenderData(String value, Optional<String> boxColor)
        {
            this(value, boxColor, false);
        }

        public RenderData(String value)
        {
            this(value, Optional.empty(), false);
        }
    };
}
