package se.telsatia.map.dataimport.arff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Class that implements the table model for ARFF files.
 *
 *
 */
public class ArffDataSource extends CellIdentifierModel {

    /**
     * Relation class, one per file.
     *
     *
     */
    private static class Relation {

        /**
         * Relation name.
         */
        private String name;

        /**
         * Constructor.
         *
         * @param line Parse this line.
         */
        public Relation(String line) {
            // Splits on single spaces only, so a tab-separated or quoted relation name is not read
            // and the name stays null.
            String[] tmp = line.split(" ");
            if (tmp.length >= 2) {
                name = tmp[1];
            }
        }

        /**
         * Get the name of the relation.
         *
         * @return The name.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Attribute class.
     *
     *
     */
    private static class Attribute {

        /**
         * The name of the attribute.
         */
        private String name;
        /**
         * The index of the attribute.
         */
        private final int index;
        /**
         * The id, i.e Nominal or Numeric.
         */
        private byte id;

        /**
         * Constructor.
         *
         * @param line Parse this line.
         * @param index The index.
         */
        public Attribute(String line, int index) {
            this.index = index;
            // Tabs become spaces first, and runs of separators are treated as one.
            String[] tmp = line.replace("\t", " ").trim().split(" +");

            if (tmp.length >= 3) {
                name = tmp[1];
                // Numeric, real and integer are tagged 4; any other type, such as string, is
                // tagged as nominal (3).
                if (tmp[2].equalsIgnoreCase("numeric") || tmp[2].equalsIgnoreCase("real")
                        || tmp[2].equalsIgnoreCase("integer")) {
                    id = 4;
                } else {
                    //Nominal.
                    id = 3;
                }
            }
        }

        /**
         * Get the name of the attribute.
         *
         * @return Name of the attribute.
         */
        public String getName() {
            return name;
        }

        /**
         * Get the ID of the attribute.
         *
         * @return ID of the attribute.
         */
        public byte getId() {
            return id;
        }

        /**
         * Get the index of this attribute.
         *
         * @return The index.
         */
        public int getIndex() {
            return index;
        }
    }

    /**
     * DataRow class, one per row/data.
     */
    private static class DataRow {

        /**
         * Contains all data from this row as string.
         */
        private final String[] split;

        /**
         * Constructor.
         *
         * @param line Split this line with comma.
         */
        public DataRow(String line) {
            // Plain comma split: quoted values containing commas and sparse rows are not handled,
            // and trailing empty values are dropped.
            split = line.split(",");
        }

        /**
         * Get number of columns in this line. Number of values. CSV should have
         * equal number of values.
         *
         * @return Number of columns.
         */
        public int getColumns() {
            return split.length;
        }

        /**
         * Get value as decimal.
         *
         * @param idx Get this index value.
         * @return The double value.
         */
        public double getDataValue(int idx) {
            return NiceDataFormat.toNumber(getValue(idx));
        }

        /**
         * Get value as object.
         *
         * @param idx Get this index value.
         * @return The value.
         */
        public String getValue(int idx) {
            if (idx < split.length) {
                return split[idx];
            }
            // A short row reads as empty text for missing columns instead of throwing.
            return "";
        }
    }

    /**
     * List of the relation.
     */
    private final List<Relation> relations = new ArrayList<>();

    /**
     * List of attributes.
     */
    private final List<Attribute> attributes = new ArrayList<>();
    /**
     * List of data.
     */
    private final List<DataRow> datas = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param files The files to read.
     * @param ii ImportInterface.
     * @throws IOException Thrown for IO Exception.
     * @throws IndexOutOfBoundsException Thrown when move outside the matrix.
     */
    public ArffDataSource(File[] files, ImportInterface ii) throws IOException, IndexOutOfBoundsException {
        super(0, 0);
        try (BufferedReader module_infoBf = new BufferedReader(new FileReader(files[0]))) {
            String line;
            // Header keywords are matched case-insensitively, and lines before @data that match
            // none of them, such as comments, are skipped.
            while ((line = module_infoBf.readLine()) != null) {
                String low = line.toLowerCase();
                if (low.startsWith("@relation")) {
                    relations.add(new Relation(line));
                } else if (low.startsWith("@attribute")) {
                    attributes.add(new Attribute(line, attributes.size()));
                } else if (low.startsWith("@data")) {
                    String line2;
                    // Everything after @data is data; empty lines are skipped and this loop
                    // exhausts the reader so the outer loop ends too.
                    while ((line2 = module_infoBf.readLine()) != null) {
                        if (!line2.isEmpty()) {
                            datas.add(new DataRow(line2));
                        }
                    }
                }
            }
        }

        // Row 0 holds the attribute names, so data row i sits at table row i + 1.
        rows = 1 + datas.size();
        if (datas.isEmpty() == false) {
            // Column count comes from the first data row only; with no data rows it stays 0.
            columns = datas.get(0).getColumns();
        }
    }

    @Override
    public void autoIdentifyData(ProgressManager pm, int type) {
        // Row 0 is marked as the header row and the primary row, so its names label the columns.
        addInterval(0, 0, (byte) 0);
        setPrimaryRow(0);
        for (Attribute a : attributes) {
            // Each attribute column gets an interval tagged with its numeric or nominal id.
            addInterval(1, a.getIndex(), a.getId());
        }
    }

    @Override
    public FastDecimal getDoubleAt_Transpose(int row, int col, FastDecimal d) {
        if (row == 0) {
            // The header row has no numeric value.
            return d.error();
        }
        return d.setValue(datas.get(row - 1).getDataValue(col));
    }

    @Override
    public Object getValueAt_Transpose(int row, int col) {
        if (row == 0) {
            // Assumes at least as many attributes as columns in the first data row; otherwise this
            // throws.
            return attributes.get(col).getName();
        }
        return datas.get(row - 1).getValue(col);
    }
}
