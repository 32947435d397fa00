/*
 * Helper routines shared by the select panels that turn a BreezeTable into candidate row index
 * lists, filter or thin those lists, and apply the result as the table's selection. A panel
 * usually calls getIncluded or getAll first, narrows the result with getInterval, getValueIndex or
 * getRandom, and passes it to select. ValueWithinRange holds the lower and upper bound tests that
 * getValueIndex applies to a sample's variable or function value.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.ListSelectionModel;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;

public class SelectHelper {

    public static List<Integer> getIncluded(BreezeTable table) {
        return get(table, true);
    }

    /**
     * Reads column 0 of each row. Rows holding a BreezeIntervalClass are kept only when their
     * included flag equals the argument, and all other rows are kept whatever the argument is. The
     * result is in ascending row order.
     */
    public static List<Integer> get(BreezeTable table, boolean included) {
        List<Integer> list = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getValueAt(row, 0) instanceof BreezeIntervalClass) {
                BreezeIntervalClass breezeIntervalClass = (BreezeIntervalClass) table.getValueAt(row, 0);
                if (breezeIntervalClass.isIncluded() == included) {
                    list.add(row);
                }
            } else {
                // rows without an interval class are always added
                list.add(row);
            }
        }
        return list;
    }

    public static List<Integer> getAll(BreezeTable table) {
        List<Integer> list = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            list.add(row);
        }
        return list;
    }

    /**
     * index and interval count positions in the given list, not table rows. For the list [0, 2, 4,
     * 6, 8, 10], index 1 and interval 2, it takes positions 1, 3 and 5, which gives rows 2, 6 and
     * 10. A negative index starts at 0, and an interval below 1 gives an empty list.
     */
    public static List<Integer> getInterval(List<Integer> list, int index, int interval) {
        List<Integer> matches = new ArrayList<>();
        if (interval < 1) {
            return matches;
        }
        for (int i = Math.max(index, 0); i < list.size(); i += interval) {
            matches.add(list.get(i));
        }
        return matches;
    }

    /**
     * Keeps the rows whose sample value falls within the range, in the order of the input list. A
     * Factor is read as a sample variable and a DescriptorTreeNode as a function result found by
     * its uid. Rows with no sample, a null value or any other item type are skipped.
     */
    public static List<Integer> getValueIndex(BreezeTable table, List<Integer> list, FactorOrDescriptor factorOrDescriptor, ValueWithinRange valueWithinRange) {
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            int row = list.get(i);
            Sample sample = Sample.getSample(table.getValueAt(row, 0));
            if (sample != null) {
                if (factorOrDescriptor instanceof Factor) {
                    Float value = sample.getVariableValue((Factor)factorOrDescriptor);
                    if (value != null) {
                        if (valueWithinRange.within(value)) {
                            matches.add(row);
                        }
                    }
                } else if (factorOrDescriptor instanceof DescriptorTreeNode) {
                    FunctionResult functionResult = sample.getFunctionResult(((DescriptorTreeNode)factorOrDescriptor).getUid());
                    if (functionResult != null) {
                        if (valueWithinRange.within(functionResult.getValue())) {
                            matches.add(row);
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * The fraction is clamped to [0, 1] and the count is truncated: 7 rows at 50% give 3.5, so 3
     * rows. The input is copied before shuffling, so the caller's list is left untouched. The
     * returned list is sorted ascending and cannot be modified.
     */
    public static List<Integer> getRandom(List<Integer> list, double percent) {
        double m = Math.max(Math.min(percent / 100.0, 1.0), 0.0);
        int n = (int)((double)list.size() * m);
        list = new ArrayList<>(list);
        Collections.shuffle(list, ThreadLocalRandom.current());
        return list.subList(0, n).stream().sorted().toList();
    }

    /**
     * Replaces the table's current selection with exactly the listed rows. The first listed row
     * sets the selection and the rest are added to it. An empty list leaves nothing selected.
     */
    public static void select(BreezeTable table, List<Integer> list) {
        table.clearSelection();

        ListSelectionModel listSelectionModel = table.getSelectionModel();
        int index2 = 0;
        boolean firstRow = true;
        // Marking the model as adjusting lets listeners treat the many single-row additions as one
        // change.
        listSelectionModel.setValueIsAdjusting(true);
        for (int i = 0; i < list.size(); i++) {
            int index = list.get(i);
            if (firstRow) {
                index2 = index;
                listSelectionModel.setSelectionInterval(index, index);
                firstRow = false;
            } else {
                listSelectionModel.addSelectionInterval(index, index);
            }
        }
        listSelectionModel.setValueIsAdjusting(false);

        // Scrolls to the first row in the list, which is the lowest one for sorted input. With an
        // empty list it scrolls toward row 0.
        table.scrollRectToVisible(new Rectangle(table.getCellRect(index2, 0, true)));
    }

    /**
     * A value test with up to two bounds. A bound whose type is None is ignored.
     */
    public static class ValueWithinRange {
        public float min;
        public float max;
        private final RangeType minType;
        private final RangeType maxType;

        public enum RangeType {
            None ("Not used"),
            Equals ("="),
            Less ("<"),
            LessEquals ("<="),
            Greater (">"),
            GreaterEquals (">=");

            private final String description;

            RangeType(String description) {
                this.description = description;
            }

            /**
             * Only None turns a bound off; all other types take part in the test.
             */
            public boolean included() {
                return !equals(None);
            }

            @Override
            public String toString() {
                return description;
            }
        }

        public ValueWithinRange(float min, RangeType minType) {
            this(min, minType, 0f, RangeType.None);
        }

        public ValueWithinRange(float min, RangeType minType, float max, RangeType maxType) {
            this.min = min;
            this.minType = minType;
            this.max = max;
            this.maxType = maxType;
        }

        /**
         * When both bounds are used they must both hold. For min 10 with Greater and max 20 with
         * LessEquals, 15 and 20 pass while 10 fails. One active bound decides alone, and with
         * neither active no value matches.
         */
        public boolean within(float value) {
            if (minType.included()) {
                boolean minMatch = compare(value, min, minType);
                if (maxType.included()) {
                    return minMatch && compare(value, max, maxType);
                } else {
                    return minMatch;
                }
            } else if (maxType.included()) {
                return compare(value, max, maxType);
            } else {
                return false;
            }
        }

        private boolean compare(float value, float reference, RangeType rangeType) {
            boolean b;
            switch (rangeType) {
                case Equals -> b = value == reference;
                case Less -> b = value < reference;
                case LessEquals -> b = value <= reference;
                case Greater -> b = value > reference;
                case GreaterEquals -> b = value >= reference;
                // None never reaches this switch, because within only calls compare for bounds
                // whose type is included.
                default -> throw new IllegalArgumentException("Unknown RangeType: " + rangeType);
            }
            return b;
        }
    }
}
