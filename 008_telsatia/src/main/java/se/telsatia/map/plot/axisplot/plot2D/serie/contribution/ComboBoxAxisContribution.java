/*
 * Axis combo box for the contribution plot, used in three roles that one plot wires together. The
 * leading box computes each value from two weight boxes and a contribution box, which must be
 * supplied through setOtherContributionBoxes. The other boxes report fixed types, 14 for a weight
 * box and 11 otherwise. When a non-leading selection changes, the values are recalculated and the
 * plot is refreshed. Dropping a plot selection onto a box selects the item whose matrix reference
 * matches the dropped zone's index.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDropEvent;
import java.util.LinkedList;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;

/**
 * <p>
 * Title: ComboBoxAxisContribution
 * </p>
 * 
 */

public class ComboBoxAxisContribution extends ComboBoxAxis {
    private final boolean isLeading;
    private final boolean isWeight;
    private ComboBoxAxis boxContribution;
    private ComboBoxAxis boxWeights1;
    private ComboBoxAxis boxWeights2;
    /**
     * A zero minimum size lets layouts shrink the box freely.
     */
    private final Dimension minimumSize = new Dimension(0, 0);

    public ComboBoxAxisContribution(AbstractAxisLayer layer, byte axis, boolean isLeading, boolean isWeight,
            boolean addDescription) {
        super(layer, axis);
        this.isLeading = isLeading;
        this.isWeight = isWeight;
        indexWithDescription = addDescription;
    }

    /**
     * Handle drop events, only with one zone.
     * 
     * @param evt
     *            the drop event
     */
    @Override
    public void drop(DropTargetDropEvent evt) {
        // Drops onto axis 2 are refused outright.
        if (axis == 2) {
            dragExit(null);
            return;
        }
        try {
            if (evt.getTransferable().getTransferData(DataFlavor.imageFlavor) instanceof LinkedList) {
                LinkedList sel = (LinkedList) evt.getTransferable().getTransferData(DataFlavor.imageFlavor);
                // Only lists of size 1 or 3 are accepted, and only the first element is used to
                // choose the item.
                if (sel.isEmpty() || (sel.size() != 1 && sel.size() != 3)) {
                    dragExit(null);
                    return;
                }

                if (!(sel.get(0) instanceof ZoneArray)) {
                    handleZoneLeaf((ZoneLeaf) sel.get(0));
                } else {
                    // Only a single selected child can be handled
                    ZoneArray array = (ZoneArray) sel.get(0);
                    if (array.getSelectedChildCount() != 1) {
                        // A zone array with zero or several selected children leaves without
                        // rejecting the drop or calling dragExit.
                        return;
                    }
                    handleZoneArray((ZoneArray) sel.get(0));
                }
            }
        } catch (UnsupportedFlavorException ex) {
            // ignore
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
        // Reached after any handled drop as well: the selection has already been made through
        // setSelectedItem, and the drop is then rejected and the drag state cleared.
        evt.rejectDrop();
        dragExit(null);
    }

    /**
     * Returns the contribution value for data at index. The leading box
     * computes |weight1| * (|weight2|) * (contribution - own value).
     * 
     * @param index
     *            data index
     * @param selIndex
     *            selection index
     * @return double
     */
    @Override
    public double getAxisValueDataIndex(int index, int selIndex) {
        if (isLeading) {
            // Needs boxWeights1, boxContribution and boxWeights2 to be set first, otherwise a
            // NullPointerException is thrown. Example: weight1 = -2, own value = 3, contribution =
            // 5. When boxWeights2 has type 2 the result is |-2| * (5 - 3) = 4. Otherwise, with
            // weight2 = -0.5, it is 2 * 0.5 * 2 = 2.
            double cont = boxWeights1.getAxisValueDataIndex(index, selIndex);

            double sub = super.getAxisValueDataIndex(index, selIndex);

            double add = boxContribution.getAxisValueDataIndex(index, selIndex);
            if (boxWeights2.getCurType() == 2) {
                return Math.abs(cont) * (add - sub);
            } else {
                double mult = boxWeights2.getAxisValueDataIndex(index, selIndex);
                return Math.abs(cont) * Math.abs(mult) * (add - sub);
            }
        } else {
            return super.getAxisValueDataIndex(index, selIndex);
        }
    }

    /**
     * Get Minimum Size.
     * 
     * @return Dimension
     */
    @Override
    public Dimension getMinimumSize() {
        return minimumSize;
    }

    @Override
    public byte getType() {
        if (isLeading) {
            return super.getType();
        }
        // The leading box keeps the inherited type; a weight box reports 14 and any other box 11.
        return isWeight ? (byte) 14 : (byte) 11;
    }

    @Override
    public void setCreated(AbstractWindow_GUI parent, boolean listener) {
        // Only the leading box creates its companion boxes, and it does so before creating itself.
        // Missing companions are skipped.
        if (isLeading) {
            if (boxContribution != null) {
                boxContribution.setCreated(parent, listener);
            }
            if (boxWeights1 != null) {
                boxWeights1.setCreated(parent, listener);
            }
            if (boxWeights2 != null) {
                boxWeights2.setCreated(parent, listener);
                if (!listener) {
                    // On creation without a listener, the second weight box is preset with
                    // setSelected(2, 0).
                    boxWeights2.setSelected(2, 0);
                }
            }
        }
        super.setCreated(parent, listener);
    }

    /**
     * Sets the weight and contribution boxes used by the leading box.
     */
    public void setOtherContributionBoxes(ComboBoxAxis box1, ComboBoxAxis box2, ComboBoxAxis boxCont) {
        boxWeights1 = box1;
        boxWeights2 = box2;
        boxContribution = boxCont;
    }

    /**
     * If a new item is selected the listener must be notified.
     * 
     */
    @Override
    public void setSelectedChild() {
        if (isLeading) {
            super.setSelectedChild();
        } else {

            // A non-leading box recalculates its own values and then the contribution box's
            // min/max/missing values, so boxContribution must be set. Ticks and repainting are
            // skipped for sub-layers.
            Calculate();
            boxContribution.calculateMinMaxMissing();
            if (!layer.isSubLayer()) {
                AbstractAxisPlot plot = getAxisPlot();
                plot.calculateAxisTicksGlobal(axis, true, true);
                plot.repaintPlot((byte) 7);
            }
        }
    }

    private int getComboBoxIndex(int index) {
        // Linear search of the matrix references; returns the position of the first match, or -1
        // when the index is not among them.
        int[] nref = matrix.getNref();
        int k = nref.length;
        for (int i = 0; i < k; i++) {
            if (nref[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private void handleZoneArray(ZoneArray sel) {
        int k = sel.getNoChildren();
        for (int i = 0; i < k; i++) {
            // Only the first selected child is used, and the method returns after it whether or
            // not a match was found.
            if (sel.isSelected(i)) {
                int index = -1;
                if (matrix.isFoldable()) {
                    // For a foldable matrix the index combines both parts, for example primary 2,
                    // fold size 10 and secondary 3 give 23.
                    index = sel.getPrimaryIndex(i) * matrix.getFoldN() + sel.getSecondaryIndex();
                } else {
                    index = sel.getSecondaryIndex();
                }
                index = getComboBoxIndex(index);
                if (index != -1) {
                    // The matched position is offset by getMainItemCount() to reach the matching
                    // item in the box.
                    setSelectedItem(getItemAt(index + getMainItemCount()));
                }
                return;
            }
        }
    }

    private void handleZoneLeaf(ZoneLeaf leaf) {
        int index = getComboBoxIndex(leaf.getPrimaryIndex());
        if (index != -1) {
            setSelectedItem(getItemAt(index + getMainItemCount()));
        }
    }

}
