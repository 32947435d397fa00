package se.telsatia.statistical.manova;

import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

/**
 * All terms in a MANOVA model inherits from the TermClass. This class is abstract.
 * <br>
 * Classes inheriting from it are:
 * <p>
 * TermClass.TermCategory represents a categorical term.
 * </p>
 * <p>
 * TermClass.TermXtr with use only one external variable. Multiple Xtr columns require one instance of this class for each
 * variable.
 * </p>
 * <p>
 * TermClass.TermInteraction represents an interaction term of two terms. Its value is the product of the values
 * of both terms.
 * </p>
 */
public abstract class TermClass {

    private final String name;

    public TermClass(String name) {
        this.name = name;
    }

    /**
     * Takes the term's name from the column and reads values as short codes from it. index is the
     * position reported by getRealIndex1.
     */
    public static class TermCategory extends TermClass {

        private final InnerColumnClass icc;
        private final int index;

        public TermCategory(InnerColumnClass icc, int index) {
            super(icc.getName());
            this.icc = icc;
            this.index = index;
        }

        @Override
        public int getRealIndex1() {
            return index;
        }

        @Override
        public int getValue(int row) {
            return icc.getValueShort(row);
        }
    }

    /**
     * Name comes from the first description of the chosen column. Values are cast to int, so
     * fractions are cut toward zero: 2.7 reads as 2.
     */
    public static class TermXtr extends TermClass {

        private final AbstractDataMatrix XTr;
        private final int columnIndex;
        private final int index;

        public TermXtr(AbstractDataMatrix XTr, int columnIndex, int index) {
            super(XTr.getColumnDescription(columnIndex, 0));
            this.XTr = XTr;
            this.columnIndex = columnIndex;
            this.index = index;
        }

        @Override
        public int getRealIndex1() {
            return index;
        }

        @Override
        public int getValue(int row) {
            return (int) XTr.getValue(row, columnIndex);
        }
    }

    /**
     * Name joins both names with " x ". Value is the product of both values per row. Index 1 and 2
     * come from each part's getRealIndex1, so a nested interaction in t1 only passes on its own
     * first index.
     */
    public static class TermInteraction extends TermClass {

        private final TermClass t1, t2;

        public TermInteraction(TermClass t1, TermClass t2) {
            super(t1.name + " x " + t2.name);
            this.t1 = t1;
            this.t2 = t2;
        }

        @Override
        public int getValue(int row) {
            return (t1.getValue(row) * t2.getValue(row));
        }

        @Override
        public int getRealIndex1() {
            return t1.getRealIndex1();
        }

        @Override
        public int getRealIndex2() {
            return t2.getRealIndex1();
        }

        @Override
        public boolean hasInteractionTerm() {
            return true;
        }
    }

    /**
     *
     * @return the index of the term itself or of the first part if the term contains an interaction part
     */
    public abstract int getRealIndex1();

    /**
     *
     * @return the index of the second part of the interaction term, if multiple interaction terms are used only return
     * the index of the first
     */
    public int getRealIndex2() {
        return -1;
    }

    /**
     * @param row the row to read
     * @return the value of the term for the given row
     */
    public abstract int getValue(int row);

    /**
     *
     * @return true if this term contains an interaction part
     */
    public boolean hasInteractionTerm() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
