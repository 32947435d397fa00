/*
 * Edits and draws a grid of index ranges over a matrix. X blocks split the primary coordinate
 * range into column spans and y blocks split the secondary range into row spans, each with an
 * inclusive min and max. New and split blocks take their bounds from neighbouring blocks in the
 * same list and from the axis sizes in ComboBoxRange. paint draws one cell for each x/y block pair
 * and highlights the selected pair; Save writes both lists as counted property keys. The add,
 * bound and paint methods all need the range box, so none of them may run after cleanUpChild.
 */
package se.telsatia.map.plot.axisplot.settings.Range;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;

public class RangePanel extends CleanUpPanel
{
    /**
     * A block has no axis of its own; toString finds it in xblock or yblock and prints its 1-based
     * position, so the second x block is "2. Block".
     */
    public class Block
    {
        public int min;
        public int max;

        @Override
        public String toString() {
            if (xblock.contains(this))
                return (xblock.indexOf(this) + 1) + ". Block";
            return (yblock.indexOf(this) + 1) + ". Block";
        }
    }

    private final ArrayList<Block> xblock = new ArrayList<>();
    private final ArrayList<Block> yblock = new ArrayList<>();

    private ComboBoxRange range;
    private Block selectedX = null;
    private Block selectedY = null;

    /**
     * Both lists start empty, so column and row sizes are 0 until blocks are added.
     */
    public RangePanel(ComboBoxRange range) {
        this.range = range;
    }

    public RangePanel(ComboBoxRange range, MapProperty property) {
        this.range = range;
        // Rebuilds the block lists from per-index min and max keys; the count for each list comes
        // from getLVInt.
        if (property.hasProperty("xb")) {
            int length = property.getLVInt();
            for (int i = 0; i < length; i++) {
                Block block = new Block();
                block.min = property.getPropertyInt("xbmin" + i);
                block.max = property.getPropertyInt("xbmax" + i);
                yblock.add(block);
            }
        } else
            if (property.hasProperty("ybl")) {
            int length = property.getLVInt();
            for (int i = 0; i < length; i++) {
                Block block = new Block();
                block.min = property.getPropertyInt("ybmin" + i);
                block.max = property.getPropertyInt("ybmax" + i);
                yblock.add(block);
            }
        }

        if (property.hasProperty("yb")) {
            int length = property.getLVInt();
            for (int i = 0; i < length; i++) {
                Block block = new Block();
                block.min = property.getPropertyInt("ybmin" + i);
                block.max = property.getPropertyInt("ybmax" + i);
                xblock.add(block);
            }
        } else
            if (property.hasProperty("xbl")) {
            int length = property.getLVInt();
            for (int i = 0; i < length; i++) {
                Block block = new Block();
                block.min = property.getPropertyInt("xbmin" + i);
                block.max = property.getPropertyInt("xbmax" + i);
                xblock.add(block);
            }
        }
    }

    /**
     * The block is appended before its bounds are computed, because getXprev and getXnext look it
     * up by index. Example: with primary size 100 and one block [0,49], the new block becomes
     * [50,99].
     */
    public Block addXblock() {
        Block block = new Block();
        xblock.add(block);
        block.min = getXprev(block);
        block.max = getXnext(block);
        return block;
    }

    public Block addYblock() {
        Block block = new Block();
        yblock.add(block);
        block.min = getYprev(block);
        block.max = getYnext(block);
        return block;
    }

    /**
     * Sums inclusive widths: blocks [0,4] and [7,9] give 5 + 3 = 8.
     */
    public int getMatrixColumnSize() {
        int size = 0;
        for (Block block : xblock) {
            size += block.max - block.min + 1;
        }
        return size;
    }

    public int getMatrixRowSize() {
        int size = 0;
        for (Block block : yblock) {
            size += block.max - block.min + 1;
        }
        return size;
    }

    /**
     * Returns the live list, so callers that change it change this panel.
     */
    public ArrayList<Block> getXBlocks() {
        return xblock;
    }

    /**
     * The last block runs to the end of the primary axis; any other block ends just before the
     * next one starts. The block must already be in the list.
     */
    public int getXnext(Block block) {
        int num = xblock.indexOf(block);
        if (num == xblock.size() - 1)
            return range.getCoordSizePrimary() - 1;
        return xblock.get(num + 1).min - 1;
    }

    /**
     * The first block starts at 0; any other block starts just after the previous one ends.
     */
    public int getXprev(Block block) {
        int num = xblock.indexOf(block);
        if (num == 0)
            return 0;
        else
            return xblock.get(num - 1).max + 1;
    }

    public ArrayList<Block> getYBlocks() {
        return yblock;
    }

    /**
     * Same rule as getXnext, on the secondary axis.
     */
    public int getYnext(Block block) {
        int num = yblock.indexOf(block);
        if (num == yblock.size() - 1)
            return range.getCoordSizeSecondary() - 1;
        return yblock.get(num + 1).min - 1;
    }

    public int getYprev(Block block) {
        int num = yblock.indexOf(block);
        if (num == 0)
            return 0;
        else
            return yblock.get(num - 1).max + 1;
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        int width = getWidth();
        int height = getHeight();

        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, width, height);
        for (Block blockx : xblock) {
            int sizex = range.getCoordSizePrimary();
            // Maps block indexes to pixels in proportion, and max + 1 makes the cell cover its
            // last index. With size 100 and width 200, block [50,99] spans x 100 to 200.
            int min_x = (int)(blockx.min / (double) sizex * width);
            int max_x = (int)((blockx.max + 1) / (double) sizex * width);
            for (Block blocky : yblock) {
                int sizey = range.getCoordSizeSecondary();
                int min_y = (int)(blocky.min / (double) sizey * height);
                int max_y = (int)((blocky.max + 1) / (double) sizey * height);
                // Identity compare: only the pair set by selectXblock and selectYblock is drawn
                // yellow.
                if (blockx == selectedX && blocky == selectedY)
                    g2d.setColor(Color.yellow);
                else
                    g2d.setColor(Color.darkGray);
                g2d.fillRect(min_x, min_y, max_x - min_x, max_y - min_y);
                g2d.setColor(Color.black);
                g2d.drawRect(min_x, min_y, max_x - min_x, max_y - min_y);
            }
        }
        g2d.setColor(Color.black);
        // The outline uses width - 1 and height - 1 so it stays inside the component.
        g2d.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * The block is removed from whichever list holds it. An emptied list gets a fresh block
     * covering its whole axis, because a lone block gets 0 from the prev rule and size - 1 from
     * the next rule, so each axis keeps at least one block.
     */
    public void removeBlock(Block block) {
        xblock.remove(block);
        yblock.remove(block);
        if (xblock.isEmpty())
            addXblock();

        if (yblock.isEmpty())
            addYblock();
    }

    /**
     * Writes the count under "xbl" or "ybl", then the min and max for each index, so block i is
     * stored under "xbmin" + i and "xbmax" + i.
     */
    public void Save(RandomOutputStream objut) throws IOException {
        objut.writePropertyInt("xbl", xblock.size());
        for (int i = 0; i < xblock.size(); i++) {
            Block block = xblock.get(i);
            objut.writePropertyInt("xbmin" + i, block.min);
            objut.writePropertyInt("xbmax" + i, block.max);
        }
        objut.writePropertyInt("ybl", yblock.size());
        for (int i = 0; i < yblock.size(); i++) {
            Block block = yblock.get(i);
            objut.writePropertyInt("ybmin" + i, block.min);
            objut.writePropertyInt("ybmax" + i, block.max);
        }
    }

    /**
     * Selection only affects highlighting in paint; a block that is in neither list is never
     * highlighted.
     */
    public void selectXblock(Block block) {
        selectedX = block;
    }

    public void selectYblock(Block block) {
        selectedY = block;
    }

    /**
     * Inclusive test against every x block; a column that falls in a gap between blocks gives
     * false.
     */
    public boolean showMatrixColumn(int column) {
        for (Block block : xblock) {
            if (column >= block.min && column <= block.max)
                return true;
        }
        return false;
    }

    public boolean showMatrixRow(int row) {
        for (Block block : yblock) {
            if (row >= block.min && row <= block.max)
                return true;
        }
        return false;
    }

    /**
     * A null or single-index block cannot be split and gives null. The new block goes right after
     * the selected one and takes the upper half. For [0,9] the sum is 9 and the new min is (9 + 1)
     * / 2 = 5, giving [0,4] and [5,9]; [3,4] gives [3,3] and [4,4].
     */
    public Block splitXblock(Block blockSelected) {
        if (blockSelected == null)
            return  null;
        if (blockSelected.min == blockSelected.max)
            return null;

        Block block = new Block();
        xblock.add(xblock.indexOf(blockSelected) + 1, block);
        block.max = blockSelected.max;
        int min = blockSelected.min + blockSelected.max;
        block.min = (min + 1) / 2;
        blockSelected.max = block.min - 1;
        return block;
    }

    /**
     * Same split on the y list; [0,10] gives a new min of 11 / 2 = 5, so [0,4] and [5,10].
     */
    public Block splitYblock(Block blockSelected) {
        if (blockSelected == null)
            return null;
        if (blockSelected.min == blockSelected.max)
            return null;
        Block block = new Block();
        yblock.add(yblock.indexOf(blockSelected) + 1, block);
        block.max = blockSelected.max;
        int min = blockSelected.min + blockSelected.max;
        block.min = (min + 1) / 2;
        blockSelected.max = block.min - 1;
        return block;
    }

    @Override
    protected void cleanUpChild() {
        range = null;
    }
}
