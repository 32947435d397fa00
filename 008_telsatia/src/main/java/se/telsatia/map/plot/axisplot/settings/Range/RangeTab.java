/*
 * Builds a settings tab where the user divides the X and Y axes into blocks and sets each block's
 * min and max index through combo boxes, next to a RangePanel that draws the blocks. The block
 * combos pick the current X and Y block, and BlockListener copies that choice into
 * curXBlock/curYBlock and the panel. MinMaxListener writes the chosen min and max indices back
 * into the current blocks. setDescription then rebuilds the min/max lists from each block's
 * bounds. The beginupdate flag silences both listeners while the code refills combos itself, and
 * Split, Delete and Save all go through rangePanel.
 */
package se.telsatia.map.plot.axisplot.settings.Range;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;
import se.telsatia.map.plot.axisplot.settings.Range.RangePanel.Block;

public class RangeTab extends CleanUpPanel {
    private RangePanel rangePanel;
    private final JComboBox boxXblock = new JComboBox();

    private final JComboBox boxXmin = new JComboBox();
    private final JComboBox boxXmax = new JComboBox();

    private final JComboBox boxYblock = new JComboBox();

    private final JComboBox boxYmin = new JComboBox();
    private final JComboBox boxYmax = new JComboBox();

    private final JComboBox boxShow = new JComboBox();

    private Block curXBlock = null;
    private Block curYBlock = null;

    /**
     * Set true while combos are filled or selected by code so MinMaxListener and BlockListener
     * ignore the SELECTED events this fires; without it, refilling a list would write half-built
     * selections into the current block or re-enter setDescription.
     */
    private boolean beginupdate = false;

    /**
     * Read by ItemWrapper.toString at every repaint: true shows the description text, false shows
     * a one-based number; boxShow's listener sets it.
     */
    private boolean displaydescription = true;
    /**
     * Supplies the item texts: secondary descriptions for the X lists, primary descriptions for
     * the Y lists.
     */
    private final ComboBoxRange rangeBox;

    /**
     * rangePanel must exist before jbInit, because jbInit places it in the grid; the panel then
     * supplies one X and one Y block, which become current through
     * addXblock(Block)/addYblock(Block). Any exception is logged and reported, leaving the tab
     * only partly built.
     */
    public RangeTab(ComboBoxRange dd) {
        rangeBox = dd;
        try {
            rangePanel = new RangePanel(dd);

            jbInit();

            Block b = rangePanel.addXblock();
            addXblock(b);

            b = rangePanel.addYblock();
            addYblock(b);
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    /**
     * Loads blocks from pon through RangePanel and adds one block to an axis that has none, so
     * each block combo gets at least one entry. remakeXitems/remakeYitems run before jbInit
     * attaches listeners, so their selection events go unhandled here; with both current blocks
     * still null they select the first block unless a later one equals null under Block.equals.
     */
    public RangeTab(ComboBoxRange dd, MapProperty pon) {
        rangeBox = dd;

        try {
            rangePanel = new RangePanel(dd, pon);

            if (rangePanel.getXBlocks().size() == 0) {
                rangePanel.addXblock();
            }
            if (rangePanel.getYBlocks().size() == 0) {
                rangePanel.addYblock();
            }

            remakeXitems();
            remakeYitems();

            jbInit();
            setDescription(true, true);

            rangePanel.selectXblock(curXBlock);
            rangePanel.selectYblock(curYBlock);

            rangePanel.repaint();
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    /**
     * Entry in the min/max combos: number is the zero-based index stored in Block.min/max,
     * description the text from rangeBox. Because the combos are editable, toString is also the
     * text shown in the editor; in number mode number 4 shows as "5".
     */
    private class ItemWrapper {
        public String description;
        public int number;

        public ItemWrapper(String desc, int spec_no) {
            description = desc;
            number = spec_no;
        }

        @Override
        public String toString() {
            return (displaydescription ? description : String.valueOf(number + 1)); // Description or number?
        }
    }

    /**
     * split X block
     */
    public void addXblock() {
        Block newBlock = rangePanel.splitXblock(curXBlock);

        if (newBlock != null) {
            addXblock(newBlock);
        }
    }

    /**
     * split Y block
     */
    public void addYblock() {
        Block newBlock = rangePanel.splitYblock(curYBlock);

        if (newBlock != null) {
            addYblock(newBlock);
        }
    }

    /**
     * Get number of columns in the matrix
     *
     * @return int
     */
    public int getMatrixColumnSize() {
        return rangePanel.getMatrixColumnSize();
    }

    /**
     * Get number of rows in the matrix
     *
     * @return int
     */
    public int getMatrixRowSize() {
        return rangePanel.getMatrixRowSize();
    }

    /**
     * remove X block
     */
    public void removeXblock() {
        // After removal, remakeXitems keeps curXBlock selected only if a listed block still equals
        // it, otherwise it selects the first block. Only the X min/max lists are rebuilt. Since
        // remakeXitems runs with beginupdate false, the selections it makes can also reach
        // BlockListener.
        rangePanel.removeBlock(curXBlock);
        remakeXitems();
        curXBlock = (Block) boxXblock.getSelectedItem();
        rangePanel.selectXblock(curXBlock);
        rangePanel.repaint();
        setDescription(true, false);
    }

    /**
     * remove Y block
     */
    public void removeYblock() {

        // Same steps as removeXblock, for the Y axis.
        rangePanel.removeBlock(curYBlock);
        remakeYitems();
        curYBlock = (Block) boxYblock.getSelectedItem();
        rangePanel.selectYblock(curYBlock);
        rangePanel.repaint();
        setDescription(false, true);
    }

    /**
     * Save block range
     *
     * @throws IOException
     */
    public void Save(RandomOutputStream pon) throws IOException {
        rangePanel.Save(pon);
    }

    /**
     * Resolves text typed into an editable combo: the selected item is then a String, and it is
     * matched, ignoring case, against each item's toString. For example, in number mode typing "3"
     * selects the item whose number is 2, wherever it sits in the list. With no match, index 0 is
     * selected and 0 returned; a selected ItemWrapper just yields its index.
     */
    private static int selectItem(JComboBox combo) {
        if (combo.getSelectedItem() instanceof String) {

            String comp = (String) combo.getSelectedItem();

            for (int i = 0; i < combo.getItemCount(); i++) {
                String str = combo.getItemAt(i).toString();
                if (str.equalsIgnoreCase(comp)) {
                    combo.setSelectedIndex(i);
                    return i;
                }
            }

            combo.setSelectedIndex(0);
        } else {
            return combo.getSelectedIndex();
        }
        return 0;
    }

    private class MinMaxListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent ie) {
            // Any change in any of the four min/max boxes rewrites min and max of both current
            // blocks from the combos. Both lists are then rebuilt, because each list's range
            // depends on the block's other bound.
            if (!beginupdate && ie.getStateChange() == ItemEvent.SELECTED) {
                if (curXBlock != null) {
                    selectItem(boxXmin);
                    selectItem(boxXmax);
                    ItemWrapper max = (ItemWrapper) boxXmax.getSelectedItem();
                    ItemWrapper min = (ItemWrapper) boxXmin.getSelectedItem();
                    curXBlock.max = max.number;
                    curXBlock.min = min.number;
                }

                if (curYBlock != null) {
                    selectItem(boxYmin);
                    selectItem(boxYmax);
                    ItemWrapper max = (ItemWrapper) boxYmax.getSelectedItem();
                    ItemWrapper min = (ItemWrapper) boxYmin.getSelectedItem();
                    curYBlock.max = max.number;
                    curYBlock.min = min.number;
                }
                rangePanel.repaint();
                setDescription(true, true);
            }
        }
    }

    private class BlockListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent ie) {
            // Shared by both block combos, so a change in either re-reads both selections and
            // refreshes both axes.
            if (!beginupdate && ie.getStateChange() == ItemEvent.SELECTED) {
                curXBlock = (Block) boxXblock.getSelectedItem();
                curYBlock = (Block) boxYblock.getSelectedItem();
                rangePanel.selectXblock(curXBlock);
                rangePanel.selectYblock(curYBlock);
                rangePanel.repaint();
                setDescription(true, true);
            }
        }
    }

    public boolean showMatrixColumn(int x) {
        return rangePanel.showMatrixColumn(x);
    }

    public boolean showMatrixRow(int y) {
        return rangePanel.showMatrixRow(y);
    }

    @Override
    protected void cleanUpChild() {
        // Clearing the field makes a second clean-up call do nothing.
        if (rangePanel != null) {
            rangePanel.cleanUp();
            rangePanel = null;
        }
    }

    /**
     * curXBlock is set before remakeXitems so the rebuilt list keeps the new block selected, and
     * beginupdate covers the rebuild and selection so BlockListener stays silent. setDescription
     * is called after the flag is cleared because it sets and clears the flag itself.
     */
    private void addXblock(Block curBlock) {
        beginupdate = true;
        curXBlock = curBlock;
        remakeXitems();
        boxXblock.setSelectedItem(curBlock);
        rangePanel.selectXblock(curBlock);
        beginupdate = false;
        setDescription(true, false);
        rangePanel.repaint();
    }

    private void addYblock(Block curBlock) {
        beginupdate = true;
        curYBlock = curBlock;
        remakeYitems();
        boxYblock.setSelectedItem(curBlock);
        rangePanel.selectYblock(curBlock);
        beginupdate = false;
        setDescription(false, true);
        rangePanel.repaint();
    }

    /**
     * Builds the grid layout and wires listeners; the min/max combos are editable so a description
     * or number can be typed and then resolved by selectItem.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        JPanel XRangepanel = new JPanel(new GridBagLayout());
        JPanel YRangepanel = new JPanel(new GridBagLayout());

        MinMaxListener mml = new MinMaxListener();
        BlockListener bl = new BlockListener();

        boxXmin.setEditable(true);
        boxXmax.setEditable(true);
        boxYmin.setEditable(true);
        boxYmax.setEditable(true);

        boxXmin.setPreferredSize(new Dimension(80, 19));
        boxXmin.addItemListener(mml);
        boxXmax.setPreferredSize(new Dimension(80, 19));
        boxXmax.addItemListener(mml);
        boxXblock.setPreferredSize(new Dimension(80, 19));
        boxXblock.addItemListener(bl);

        boxYblock.setPreferredSize(new Dimension(80, 19));
        boxYblock.addItemListener(bl);
        boxYmin.setPreferredSize(new Dimension(80, 19));
        boxYmin.addItemListener(mml);
        boxYmax.setPreferredSize(new Dimension(80, 19));
        boxYmax.addItemListener(mml);

        JPanel globalPanel = new JPanel(new GridBagLayout());
        boxShow.setPreferredSize(new Dimension(80, 19));
        boxShow.addItem("Description");
        boxShow.addItem("Number");
        // Switching editable off and on again makes each combo set up its editor again, so the
        // editor text is taken afresh from ItemWrapper.toString in the new display mode; repaint
        // updates the drop-down items.
        boxShow.addItemListener(ie -> {
            displaydescription = boxShow.getSelectedIndex() == 0;
            boxXmin.setEditable(false);
            boxXmin.setEditable(true);
            boxXmax.setEditable(false);
            boxXmax.setEditable(true);
            boxYmin.setEditable(false);
            boxYmin.setEditable(true);
            boxYmax.setEditable(false);
            boxYmax.setEditable(true);

            boxXmin.repaint();
            boxXmax.repaint();
            boxYmin.repaint();
            boxYmax.repaint();
        });

        globalPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Global"));
        XRangepanel.setBorder(EvinceBorderFactory.createEvinceBorder("X axis range"));
        YRangepanel.setBorder(EvinceBorderFactory.createEvinceBorder("Y axis range"));

        JPanel XBlockPanel = new JPanel(new GridBagLayout());
        XBlockPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), "X axis block"));

        JPanel YBlockPanel = new JPanel(new GridBagLayout());
        YBlockPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), "Y axis range"));

        JButton btnYaddBlock = new JButton("Split");
        btnYaddBlock.addActionListener(e -> addYblock());
        JButton btnYremoveBlock = new JButton("Delete");
        btnYremoveBlock.addActionListener(e -> removeYblock());

        JButton btnXaddBlock = new JButton("Split");
        btnXaddBlock.addActionListener(e -> addXblock());

        JButton btnXremoveBlock = new JButton("Delete");
        btnXremoveBlock.addActionListener(e -> removeXblock());

        globalPanel.add(new JLabel("Show by:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        globalPanel.add(boxShow, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        add(XBlockPanel,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(YBlockPanel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        // YRangepanel gets the extra vertical space (weighty 1) and XRangepanel the extra
        // horizontal space (weightx 1), while rangePanel spans two columns and two rows starting
        // at cell (1,1).
        add(YRangepanel,
                new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(XRangepanel, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(rangePanel,
                new GridBagConstraints(1, 1, 2, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(globalPanel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        YRangepanel.add(new JLabel("Min"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        YRangepanel.add(boxYmin, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        YRangepanel.add(new JLabel("Max"),
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        YRangepanel.add(boxYmax, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        XRangepanel.add(new JLabel("Min"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        XRangepanel.add(boxXmin, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        XRangepanel.add(new JLabel("Max"),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        XRangepanel.add(boxXmax, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        XBlockPanel.add(new JLabel("X blocks"), new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        XBlockPanel.add(boxXblock, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        XBlockPanel.add(btnXremoveBlock, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        YBlockPanel.add(btnYaddBlock, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 21, 0));
        YBlockPanel.add(new JLabel("Y blocks"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 32, 0));
        YBlockPanel.add(boxYblock, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        YBlockPanel.add(btnYremoveBlock, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 3, 0));

        XBlockPanel.add(btnXaddBlock, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Rebuilds the X block list in rangePanel's order. For blocks A, B, C with curXBlock equal to
     * B, B is selected again; if no block equals curXBlock, A is chosen. An empty list leaves the
     * combo empty and curXBlock unchanged.
     */
    private void remakeXitems() {
        boxXblock.removeAllItems();

        ArrayList xblocks = rangePanel.getXBlocks();
        Block last = null;
        for (Iterator iterator = xblocks.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            boxXblock.addItem(block);

            if (last == null || block.equals(curXBlock)) {
                last = block;
            }
        }
        if (last != null) {
            boxXblock.setSelectedItem(curXBlock = last);
        }
    }

    /**
     * Same rule as remakeXitems, for the Y blocks and curYBlock.
     */
    private void remakeYitems() {
        boxYblock.removeAllItems();

        ArrayList yblocks = rangePanel.getYBlocks();
        Block last = null;
        for (Iterator iterator = yblocks.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            boxYblock.addItem(block);

            if (last == null || block.equals(curYBlock)) {
                last = block;
            }
        }
        if (last != null) {
            boxYblock.setSelectedItem(curYBlock = last);
        }
    }

    /**
     * Refills the min/max lists of the axes whose flag is true. The min list runs from the index
     * rangePanel.getXprev returns up to the block's max, and the max list runs from the block's
     * min up to getXnext. Each selected index is the stored value minus the list's start.
     */
    private void setDescription(boolean X, boolean Y) {
        beginupdate = true;
        if (X) {
            boxXmin.removeAllItems();
            boxXmax.removeAllItems();
            if (curXBlock != null) {
                // Example: xprev 3, min 5, max 8, xnext 12: the min list holds 3 to 8 with index 2
                // (value 5) selected, and the max list holds 5 to 12 with index 3 (value 8)
                // selected.
                int xprev = rangePanel.getXprev(curXBlock);
                for (int i = xprev; i <= curXBlock.max; i++) {
                    boxXmin.addItem(new ItemWrapper(rangeBox.getDescriptionSecondary(i), i));
                }
                boxXmin.setSelectedIndex(curXBlock.min - xprev);

                int min = curXBlock.min;
                int xnext = rangePanel.getXnext(curXBlock);
                for (int i = min; i <= xnext; i++) {
                    boxXmax.addItem(new ItemWrapper(rangeBox.getDescriptionSecondary(i), i));
                }
                boxXmax.setSelectedIndex(curXBlock.max - min);
            }
        }
        if (Y) {
            boxYmin.removeAllItems();
            boxYmax.removeAllItems();
            if (curYBlock != null) {
                int yprev = rangePanel.getYprev(curYBlock);
                for (int i = yprev; i <= curYBlock.max; i++) {
                    boxYmin.addItem(new ItemWrapper(rangeBox.getDescriptionPrimary(i), i));
                }
                boxYmin.setSelectedIndex(curYBlock.min - yprev);

                int min = curYBlock.min;
                int ynext = rangePanel.getYnext(curYBlock);
                for (int i = min; i <= ynext; i++) {
                    boxYmax.addItem(new ItemWrapper(rangeBox.getDescriptionPrimary(i), i));
                }
                boxYmax.setSelectedIndex(curYBlock.max - min);
            }
        }
        // Resets the flag to false rather than its earlier value, so it ends cleared even when a
        // caller had set it.
        beginupdate = false;
    }

}
